/*
 * Drives one playlist screen over several services. AudioService plays the tracks,
 * AudioCacheService tracks downloads, and Audio270099_PlaylistManager loads, expands and saves the
 * playlist file and answers by broadcast. When the service already plays a matching list, the
 * activity adopts that instance, so both share one current index. Lists pass to and from the
 * manager through its static setPlaylist and getPlaylist, so the static must be set before
 * startService. Setting a sound runs a write-settings step, then a storage step, with the request
 * parked in pendingKind and pendingIndex between them.
 */
package com.mivorio.dev662530.app753284;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Playlist screen with transport controls. The activity binds to AudioService in onStart and
 * unbinds in onStop, and registers and unregisters its broadcast receivers in the same pair of
 * callbacks. Track commands go to the service through startService intents. Its state comes back
 * through broadcasts that are ignored unless the service is playing this activity's playlist.
 */
public class Audio270099
                   extends MivorioActivity implements View.OnClickListener,
                                                      TrackAdapter.OnTrackClickListener,
                                                      TrackAdapter.OnTrackContextMenuListener {

    private static boolean initialized = true;
    /**
     * Shared by every instance. isParentReachable delegates to it with the fixed key material.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * The last swatch color received in onToolbarSwatchReady. It is written only there and used
     * only to paint the background of the controls.
     */
    private int toolbarColor;
    /**
     * Mirrors the title last passed to setTrackTitle. It is saved under StatusText and shown again
     * in onCreate. The Stopped and NOW_PLAYING_TEXT_CHANGED handlers compare it with the no_track
     * string to decide whether the title must be blanked.
     */
    private String statusText;

    /**
     * Taken from the binder in onServiceConnected and set to null only in onDestroy. After onStop
     * unbinds, it keeps the old reference until a new connection replaces it, so serviceBound, not
     * this field, tells whether a connection is live.
     */
    private AudioService audioService;
    /**
     * Set only by cacheConnection. Downloading and deleting fall back to AudioCacheService intents
     * when it is null. Cancelling a download and resetting progress have no intent path and do
     * nothing without it.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Each receiver field is non-null exactly while its receiver is registered. onStart creates
     * and registers one only when the field is null, and onStop unregisters it and clears the
     * field. Repeated start and stop pairs therefore never register twice or unregister a receiver
     * that is not registered.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and cleared in onStop. While it runs, its doInBackground reads this activity's
     * playlist and both services.
     */
    private CacheStatusTask cacheStatusTask;
    /**
     * The content view of dialog 2, inflated in onCreateDialog. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset. It stays null until dialog 2 is first created,
     * and both readers check for that.
     */
    private View trackInfoView;
    /**
     * The offset restored into the info dialog's ScrollView after layout. showTrackInfo sets it to
     * 0, onSaveInstanceState captures it, and onCreate reads it back.
     */
    int trackInfoScrollY;
    /**
     * The section texts of the info dialog. fillTrackInfo writes them from the item and its
     * metadata, and onCreate restores them from the saved state. onPrepareDialog hides each
     * section except the title when its text is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. onContextItemSelected sets it before showDialog(3), so
     * onPrepareDialog knows what to fetch. It is saved as GettingTrackInfo. It is cleared when the
     * info is shown, when the loading dialog is cancelled, when the asset fails to open, and in
     * onDestroy.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch. The loading dialog's cancel listener and onDestroy cancel it with
     * interruption allowed. showTrackInfo and the asset failure path only drop the reference.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with item URLs by isNewBadHtml. A live item whose URL equals this value skips the
     * metadata fetch and gets an empty info dialog. The value survives recreation under the key
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * The result of Playlist.isExpandable for the track type and file arrays, or the saved
     * PlaylistIsExpandable value after recreation. It decides whether the manager loads the list
     * in onCreate, whether onRestart reloads or expands it, and whether onStop saves it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is started once a playlist and the service are both available.
     * onCreate always resets it to false.
     */
    private boolean needsRefresh;
    /**
     * Set while the activity is being retained across a configuration change, and cleared again in
     * onPause.
     */
    private boolean retainingInstance;
    /**
     * Both are created in onCreate and never cleared. playTrack, the prev and next buttons, group
     * 18 and the STATE_CHANGED handler call recyclerView.getAdapter without a null check, so they
     * rely on onCreate having found R.id.recycler.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Holds the refresh item found by the last onCreateOptionsMenu while needRefreshAction was
     * true, and null otherwise. Expanding its action view starts the refresh animation and
     * collapsing it ends the animation.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation requested before the refresh menu item existed.
     * onCreateOptionsMenu replays it once the item is available.
     */
    private boolean startProgressWhenReady;
    /**
     * The refresh menu item is kept only while this is true. Otherwise onCreateOptionsMenu removes
     * it.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is open. The dialog's button and cancel listeners clear it.
     */
    boolean showingTrackInfo;

    /**
     * The activity's current list. onServiceConnected may replace it with the service's instance,
     * PLAYLIST_LOADED and PLAYLIST_EXPANDED replace it with the manager's list, and onCreate
     * builds it directly for a non-expandable list. Code should read the field each time rather
     * than keep its own copy.
     */
    private Playlist playlist;
    private CacheBinding cacheBinding;
    /**
     * These views are looked up lazily by their setters and by updateSeekBar. onStop sets seekBar
     * and titleView to null, so the next update finds them again and, for the title, fetches the
     * text from the service.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Passed to ColorResolver.resolve to build the share text used when the real text is empty.
     * This class never changes it from -1.
     */
    int accentColor = -1;

    // Ringtone kind and track index waiting for a permission result.
    private int pendingKind = -1;
    /**
     * -1 means nothing is pending. The kind is 1 for ringtone, 2 for notification and 3 for alarm.
     * It is also used as the permission request code, which is how onRequestPermissionsResult
     * knows which sound to set. Both values are cleared together on every exit path.
     */
    private int pendingIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;

    /**
     * activeColor tints the transport buttons, the title and both times. inactiveColor tints the
     * shuffle and repeat indicators while their mode is off. applyToolbarColors replaces both, and
     * the indicator updates choose between them.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * serviceBound is set only once the connection arrives. bindRequested stops onStart from
     * binding a second time while an earlier bind is still pending. onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Each flag is checked twice: onCreateTrackContextMenu checks it before adding the entry, and
     * onContextItemSelected checks it again before acting. The ringtone entry also needs hasPhone
     * to be true.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    /**
     * Read in onCreateOptionsMenu. True keeps the share item as an always-shown toolbar action
     * with the share icon. False removes the item from the menu.
     */
    private boolean showShareAction = false;

    /**
     * The visibility that the next blink tick applies: true shows the current time and false hides
     * it. It starts false, so the first tick hides the time.
     */
    private boolean blinkOn = false;

    /**
     * Created on the thread that constructs the activity, so runnables posted here run on the UI
     * thread even when they are posted from background callbacks.
     */
    private final Handler handler = new Handler();

    /**
     * The rotation of the default display, read once in onCreate. It stays -1 when no display is
     * returned.
     */
    private int displayRotation = -1;

    /**
     * Receives the AudioService binder. It then brings the seek bar, the blink state and the
     * playlist in line with whatever the service already holds, and refreshes the mode indicators
     * last.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The cast assumes the service's onBind returns a ServiceBinder whose reference holds
            // the AudioService itself.
            audioService = (AudioService)((ServiceBinder)service).reference.get();
            serviceBound = true;
            // At connect time this sets the bar's range and position, sets the title if none is
            // shown yet, and starts the one-second poll when the service is already playing.
            updateSeekBar();
            logSeekBarState();
            // This covers a service that was already paused when the activity bound. It matches
            // what the Paused broadcast does in AudioServiceReceiver.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }
            // If the service already plays a non-empty playlist that matches ours, the activity
            // adopts the service's instance, so both share one current index and state. If the
            // service holds an unrelated non-empty playlist, it is left alone. Only an empty or
            // missing one is replaced with ours.
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    if (playlist.isSameAs(currentPlaylist)) {
                        playlist = currentPlaylist;
                        audioService.startIndex = 0;
                        // refreshCacheStatus returns false, so the service is told not to start
                        // playing when the playlist loads.
                        audioService.setAutoPlay(refreshCacheStatus());
                        refreshCacheStatus();
                        // The adapter is switched to the adopted instance, so its rows are drawn
                        // from the same list object the service works on.
                        TrackAdapter adapter = (TrackAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    // The service's list is missing or empty, so ours is handed over. The
                    // auto-play call below then turns auto-play off.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(refreshCacheStatus());
                }
                refreshCacheStatus();

                // A refresh requested before the service connected is carried out here by starting
                // the first track. The flag is then cleared, so this happens only once.
                if (needsRefresh) {
                    // playTrack reads the item from the adapter, so this depends on updateList
                    // having set one up. Without an adapter, only our current index moves.
                    playTrack(0);
                    needsRefresh = false;
                }
            }
            // Runs even without a playlist, so the shuffle and repeat icons show the stored modes
            // as soon as the service connects.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. audioService keeps its old reference, and onStop still
            // unbinds because bindRequested stays set after a connection.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The binder has the same shape as for playerConnection: the reference inside
            // ServiceBinder must hold an AudioCacheService.
            cacheService = (AudioCacheService)((ServiceBinder)service).reference.get();
            cacheBound = true;
            // Asks the cache service to load the data file kept for this activity's cache before
            // the status is refreshed.
            cacheService.queueLoad("Audio270099_cache.dat");
            refreshCacheStatus();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // The binding is dropped together with the flag, so no stale cache service state
            // remains after a disconnect.
            cacheBinding = null;
            refreshCacheStatus();
        }
    };

    // Toggles the current time view to make it blink.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each run flips visibility and records the opposite state for the next run. Nothing
            // toggles while the time view has not been looked up yet.
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkOn = !blinkOn;
            }
        }
    });

    // Updates the seek bar once a second while playing.
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // The position is in the same unit as getDuration, which updateSeekBar used
                    // for the bar's maximum, and as seekTo. TimeFormatter turns it into the shown
                    // time text.
                    int position = audioService.getPosition();
                    // A position of -1 means the service has no position. The time text then shows
                    // "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        // -1 goes to setProgress unchanged. The bar clamps it into its range, so
                        // the thumb sits at the start.
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // The poll reschedules itself every 1000 ms only while playing. Once playback
                    // pauses or stops, the chain ends until updateSeekBar posts it again.
                    if (audioService.isPlaying()) {
                        // postDelayed on the view queues the runnable on the UI thread, so the
                        // next poll touches the bar and the time text from that thread.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    logSeekBarState();
                }
            }
        }
    };

    /**
     * Builds the "listening to" text for an item. Title "Song", artist "A" and year "1999" give
     * "Song (A, 1999)". An item with a title and only an album gives "Song (Album)". With no
     * title, the URL alone is used. A null item still goes through the listening_to string, with
     * empty text.
     */
    private String nowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            text = item.title;
            if (text != null && text.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    // Artist leads, and album and year follow, each after a comma: artist A, album
                    // B and year 1999 give "Song (A, B, 1999)". Without an artist, album B and
                    // year 1999 give "Song (B, 1999)", and a year alone gives "Song (1999)".
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text+= ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            text += album;
                            if (hasYear) {
                                text += ", " + year;
                            }
                        } else if (hasYear) {
                            text += year;
                        }
                    }
                    text += ")";
                }
                // Items that show their URL get it appended after a single space.
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    // Example: a remote item titled Song by artist A becomes "Song (A)", then a
                    // space, then its URI. A remote item with no title takes the branch below and
                    // shows its URI once.
                    text += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    // With no title, the URI is used alone whether or not the item is remote, and
                    // an item with neither gives empty text.
                    text = item.uri;
                } else {
                    text = "";
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Stores the request as pending, then either acts at once when storage access is already
     * granted, or asks for it. The kind doubles as the request code. When a rationale is due, the
     * user sees the explanation dialog first and the system prompt only after agreeing.
     */
    private void requestStoragePermission(final int kind, final int index) {
        // Stored before any branch runs, because the rationale dialog and
        // onRequestPermissionsResult read them later. The granted path below clears them again
        // after acting.
        pendingKind = kind;
        pendingIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // The rationale is due when the user has refused once before without asking not to be
            // asked again. On a first request it is false, and the system prompt comes at once.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showChoiceDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which){
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingKind = -1;
                                    pendingIndex = -1;
                                    break;

                                case DialogInterface.BUTTON_POSITIVE:
                                    // pendingKind still holds the kind passed in unless another
                                    // request replaced it while the dialog was open. Either way
                                    // the request code and pendingIndex stay consistent.
                                    ActivityCompat.requestPermissions(Audio270099.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingKind);
                                    break;

                                default:
                                    pendingKind = -1;
                                    pendingIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingKind = -1;
                            pendingIndex = -1;
                        }
                    });
            } else {
                // Example: a notification request, kind 2, comes back with requestCode 2, so
                // onRequestPermissionsResult sets TYPE_NOTIFICATION for the track in pendingIndex.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        kind);
            }
        } else {
            // Only kinds 1 to 3 set a sound. Any other kind is dropped, and the pending request is
            // still cleared.
            switch (kind) {
                case 1:
                    // The permission is already granted, so the sound is set at once. setAsSound
                    // still checks storage, the index and the item itself.
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingKind = -1;
            pendingIndex = -1;
        }
    }

    /**
     * The playlist manager service loads the saved playlist file and reports the outcome by
     * broadcast. A file older than maxFileAgeInMilliseconds is not used. In that case
     * PLAYLIST_NOT_LOADED arrives and the playlist is expanded from resources instead. A limit of
     * 0 forces that path.
     */
    private void loadPlaylist(long maxFileAgeInMilliseconds) {
        // The manager is a started service chosen by action. The FILENAME extra must match the one
        // expandPlaylist and savePlaylist use, so loading, expanding and saving all work on one
        // file.
        Intent playlistServiceIntent = new Intent("com.mivorio.dev662530.app753284.Audio270099.PlaylistManager.action.LOAD",
                null, this, Audio270099_PlaylistManager.class);
        playlistServiceIntent.putExtra("com.mivorio.dev662530.app753284.PlaylistManager.extra.FILENAME",
                "Audio270099_playlist.json");
        // Example: DateUtils.DAY_IN_MILLIS, which is 86,400,000 ms, accepts a file written up to
        // one day ago. onCreate passes 0 when track info was showing or being fetched before
        // recreation.
        playlistServiceIntent.putExtra("com.mivorio.dev662530.app753284.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxFileAgeInMilliseconds);
        startService(playlistServiceIntent);
    }

    /**
     * Fills the dialog fields for one item. Example: item title Radio with metadata title Now
     * gives Radio, two line separators, then Now. Without metadata, only the item title is used
     * and the stream section stays empty.
     */
    private void fillTrackInfo(AudioItem item, MediaInfo mediaInfo) {
        // Compared by reference, so only the very instance returned by MediaInfo.empty() counts as
        // no metadata.
        if (mediaInfo != null && mediaInfo != MediaInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (mediaInfo.getTitle().length() > 0) {
                // Title and description are separated by one blank line, using the platform line
                // separator.
                trackInfoTitle = item.title + lineSeparator + lineSeparator + mediaInfo.getTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // Any non-zero online value counts as online.
            String statusString = mediaInfo.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
            // metadata_current_listeners takes two arguments, current listeners and then unique
            // listeners. Each of the other strings takes one value.
            String currentListenersString = getString(R.string.metadata_current_listeners, mediaInfo.currentListeners, mediaInfo.uniqueListeners);
            String peakListenersString = getString(R.string.metadata_peak_listeners, mediaInfo.peakListeners);
            String maxListenersString = getString(R.string.metadata_max_listeners, mediaInfo.maxListeners);
            String bitrateString = getString(R.string.metadata_bitrate, mediaInfo.bitrate);
            // The stream section has five lines in a fixed order: status, current and unique
            // listeners, peak, maximum, then bitrate.
            trackInfoShoutcast = statusString + lineSeparator + currentListenersString + lineSeparator + peakListenersString + lineSeparator + maxListenersString + lineSeparator + bitrateString;
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always cleared, so onPrepareDialog hides those sections. Only
        // title, stream details and description can appear.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Ends a track info fetch and opens the info dialog. The task and pending item are cleared
     * first, so a late cancel on the loading dialog no longer cancels anything.
     */
    void showTrackInfo(final AudioItem item, final MediaInfo mediaInfo) {
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            // The dialog calls are posted to the UI thread because this can be reached from a
            // fetch callback.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog discards the loading dialog instead of only hiding it, so a
                    // later showDialog(3) builds a fresh one.
                    removeDialog(3);
                    fillTrackInfo(item, mediaInfo);
                    // New info always opens at the top. A saved scroll offset applies only to a
                    // dialog restored after recreation.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) runs onPrepareDialog, which reads the fields fillTrackInfo
                    // just wrote and fills nothing unless showingTrackInfo is true. Both therefore
                    // have to be set before this call.
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * The indicator is looked up on every call, so nothing here depends on an earlier lookup, and
     * a layout without the indicator is simply skipped.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleImageView = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null) {
            // SHUFFLE only tints whatever icon is already set. SEQUENTIAL also resets the icon.
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                default:
                    shuffleImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to both our playlist and the service's playlist, updates the indicator, and
     * stores the mode name under PLAYLIST_MODE, where getShuffleMode reads it back.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, String toastText) {
        // Our list is shuffled first. Choosing SEQUENTIAL only changes the flag, and nothing in
        // this method puts the tracks back in order.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }

        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is not shuffled again when it has the same content as ours,
                // which was just shuffled above.
                if (playlist == null || !audioServicePlaylist.sameTracks(playlist)) {
                    audioServicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // This preference file and its keys are shared with getShuffleMode and getRepeatMode.
        // Renaming either side loses the stored modes.
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev662530.app753284.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // commit writes synchronously, so the stored mode is in place before the
                // indicators or menus read it again.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // The toolbar toggle passes a message. The options menu passes null, so a change made from
        // the menu shows no toast.
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        ImageView repeatImageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            // ALL_TRACKS and OFF use the same repeat icon and differ only in tint, while ONE_TRACK
            // has an icon of its own.
            switch (repeatMode) {
                case ALL_TRACKS:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                default:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the service and to our playlist, updates the indicator, and stores the
     * mode name under REPEAT_MODE for getRepeatMode.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastText) {
        // The service gets the mode through AudioService.setRepeatMode, while our list's field is
        // set directly. setShuffleMode, by contrast, writes the mode onto the service's playlist.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences settings = getSharedPreferences("com.mivorio.dev662530.app753284.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // Stored as the constant's name, which getRepeatMode parses with valueOf. Renaming
                // a RepeatMode constant makes an old stored value throw on the next read.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Callers handle both buttons in one listener by checking the which argument, and reset their
     * pending state in the cancel listener.
     */
    private void showChoiceDialog(String message,
                              DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // Built and shown directly instead of through showDialog. Unlike dialogs 2 and 3, it does
        // not come back after the activity is recreated, and pendingKind and pendingIndex are not
        // saved in the instance state either.
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message).setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The controls show "playing" only when the service is playing this activity's playlist.
     * Exactly one of the play and pause buttons is visible at a time.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Example: the service is playing a list that isSameAs rejects and the caller passes true.
        // The result is false, so play shows and pause hides.
        playing = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private static boolean shouldUpdateSeekBar() {
        return true;
    }

    /**
     * False when no cache service is bound, or when the URL is null or empty.
     */
    private boolean cachedFileExists(String url) {
        // Only the presence of a file at cacheService.getPath(url) is checked, not its size or
        // content.
        return cacheService != null && url != null && url.length() > 0
            && new File(cacheService.getPath(url)).exists();
    }

    /**
     * A null URL never counts as new. Any other URL counts as new while it differs from
     * lastBadHtml, including while lastBadHtml is null.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Opens the system screen for modifying settings for this package. The result returns with
     * request code 50 to onActivityResult, which moves on to the storage permission step using the
     * stored pending values.
     */
    private void requestWriteSettings(final int kind, final int index) {
        // Saved before the dialog, because the user's choice returns through onActivityResult
        // after the settings screen closes, and that method reads these values back.
        pendingKind = kind;
        pendingIndex = index;

        showChoiceDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which){
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingKind = -1;
                            pendingIndex = -1;
                            break;

                        case DialogInterface.BUTTON_POSITIVE:
                          Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                          // The package URI opens this app's own entry in the write-settings
                          // screen, so it must name this application id.
                          intent.setData(Uri.parse("package:com.mivorio.dev662530.app753284"));
                          // The result code is ignored: onActivityResult checks canWriteSettings
                          // again and decides from that.
                          startActivityForResult(intent, 50);
                          break;

                        default:
                            pendingKind = -1;
                            pendingIndex = -1;
                            break;
                      }
                  }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingKind = -1;
                    pendingIndex = -1;
                }
        });
    }

    // Hands the loaded playlist to the audio service, keeping the current track where possible.
    private void mergePlaylist(Playlist newPlaylist) {
        // Without a service or a new list, nothing changes and the service keeps its current
        // playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.clear();
                // When the service already holds a playlist other than ours, its current track is
                // carried over only if isSameAs accepts the new list. Any other playlist is
                // left playing in the service, and the return skips setPlaylist.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only when it still points at the item the
                    // service reports as current. Otherwise the current item is looked up again in
                    // the new list.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                // Falls back to matching by URL when indexOf finds no equal item.
                                // A result of -1 is rejected by isValidIndex below, and the new
                                // list keeps its own index.
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // Example: if the service's current item sits at index 3 of the new list, the
                    // new list's current index becomes 3. If neither the item nor its URL matches,
                    // index stays -1 and the new list keeps its own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state, so list rows show the same
                // state as the player.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached when the service has no playlist, or when the checks above accepted the new
            // one.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * A single Toast is reused, so rapid mode changes replace the text shown instead of queuing
     * several toasts.
     */
    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    private static boolean logSeekBarState() {
        return false;
    }

    /**
     * A color of -1 means the colors are derived from the toolbar theme. Otherwise the given color
     * is used. The inactive color falls back to the active color when the theme attribute does not
     * resolve. Shuffle and repeat start in the inactive color until their indicators are updated.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                // The text color is read through a context wrapped with the toolbar theme, so the
                // controls take the color of text drawn on the toolbar.
                activeColor = ThemeUtils.getTextColor(ThemeUtils.themedContext(this, resId));
            }
        } else {
            activeColor = color;
        }
        // Example: with color -1 and no toolbar_theme attribute, resId is 0. activeColor then
        // keeps its earlier value, 0xdfffffff on first use, and inactiveColor equals it.
        inactiveColor = activeColor;
        int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.themedContext(this, resId), activeColor);
        }

        // The transport buttons, the title and both times take the active color. Each lookup
        // tolerates a missing view, so a layout without some of these controls still works.
        ImageView playImageView = (ImageView)findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = (ImageView)findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }

        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }

        ImageView prevImageView = (ImageView)findViewById(R.id.prev);
        if (prevImageView != null) {
            prevImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImageView = (ImageView)findViewById(R.id.next);
        if (nextImageView != null) {
            nextImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleImageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null) {
            shuffleImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            repeatImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * Checks happen in this order: external storage mounted, playlist present, valid index, not a
     * live stream, and phone available for ringtones. Each failure shows its own toast.
     * SetRingtoneService does the actual work and reports back by broadcast.
     */
    private void setAsSound(int position, int type) {
        // Any state other than MEDIA_MOUNTED, a read-only mount included, refuses with the
        // no-external-storage toast.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                // An invalid position leaves item null and leads to the
                // could-not-get-selected-item toast.
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    // A live stream cannot become a sound, and a ringtone needs telephony.
                    if (item.type.isLive()) {
                        // soundTypeName throws IllegalArgumentException for any other type, so
                        // callers must pass one of the three RingtoneManager constants, even when
                        // the result is only an error toast.
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, soundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The item goes as a parcelable extra, together with the playlist folder
                        // and the RingtoneManager type. The outcome comes back as a RINGTONE_SET
                        // or ERROR broadcast to SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev662530.app753284.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev662530.app753284.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev662530.app753284.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                        .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)),
                    Toast.LENGTH_LONG)
                .show();
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private static boolean shouldUpdateNowPlaying() {
        return true;
    }

    /**
     * Moves our playlist to the position, then hands it to the service and starts that track. The
     * item is read from the adapter, so adapter positions must match playlist positions.
     * recyclerView must already exist. If the service is not bound yet, binding is requested here.
     */
    private void playTrack(int position) {
        // Our index moves first, even when no item or service is found. In that case nothing is
        // sent to the service.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        TrackAdapter adapter = (TrackAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(position);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent startIntent = new Intent(audioService.getPlayAction(), null, this,
                audioService.getClass());
            // The service is started, not only bound, so it keeps running after the activity
            // unbinds in onStop.
            startIntent.putExtra("com.mivorio.dev662530.app753284.extra.TRACK_INDEX", position);
            startService(startIntent);
            // Clearing the cached title view makes the next updateSeekBar call fetch the title
            // from the service, because updateSeekBar sets the title only while titleView is null.
            titleView = null;
            if (!serviceBound) {
                bindRequested = true;
                // The service has been started but is not connected yet. onServiceConnected will
                // call updateSeekBar, which then also fetches the title because titleView was just
                // cleared.
                bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private static boolean refreshCacheStatus() {
        return false;
    }

    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only the three RingtoneManager types have names. Any other type throws
     * IllegalArgumentException.
     */
    private String soundTypeName(int soundType) {
        String name;

        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return name;
    }

    private void setTrackTitle(String title) {
        // Kept so the title can be saved and restored across recreation.
        statusText = title;
        // The view is found lazily, and onStop clears the field, so the first call after a restart
        // looks it up again.
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Rebuilds the playlist from the track resource arrays in the playlist manager service. The
     * expander is built with the same key as in onCreate and handed over through a static before
     * the service starts, so the service finds it. The result is saved to the playlist file, and
     * PLAYLIST_EXPANDED reports completion.
     */
    private void expandPlaylist() {
        Intent playlistServiceIntent = new Intent("com.mivorio.dev662530.app753284.Audio270099.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio270099_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio270099/playlist_753284_662530_270099";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // The stored modes go into the template, so the expanded list starts with the user's
        // shuffle and repeat choice.
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio270099_PlaylistManager.setPlaylist(expander.build());
        // The extras name the four track resource arrays, the file, and whether to save. The
        // result arrives as PLAYLIST_EXPANDED or as ERROR to PlaylistManagerReceiver.
        playlistServiceIntent.putExtra("com.mivorio.dev662530.app753284.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio270099_track_files);
        playlistServiceIntent.putExtra("com.mivorio.dev662530.app753284.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio270099_track_titles);
        playlistServiceIntent.putExtra("com.mivorio.dev662530.app753284.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio270099_track_descriptions);
        playlistServiceIntent.putExtra("com.mivorio.dev662530.app753284.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio270099_track_types);
        playlistServiceIntent.putExtra("com.mivorio.dev662530.app753284.PlaylistManager.extra.FILENAME",
            "Audio270099_playlist.json");
        playlistServiceIntent.putExtra("com.mivorio.dev662530.app753284.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistServiceIntent);

        // If the menu is not ready yet, the animation is deferred until onCreateOptionsMenu.
        startRefreshAnimation();
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then restores the scroll
     * position stored by saveScrollState.
     */
    private void updateList() {
        if (recyclerView != null) {
            // The adapter is created once, with this activity as its listener and the row layout.
            // Later lists only replace its playlist, so the same adapter instance stays on the
            // RecyclerView.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new TrackAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio270099));
            } else {
                TrackAdapter adapter = (TrackAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                // The row saved by saveScrollState lives in this activity's own preferences, not
                // in the shared mode file, and is 0 when nothing was saved.
                int listIndex = settings.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // Needs both a playlist and a connected service. Otherwise needsRefresh stays set, and
            // onServiceConnected acts on it later.
            if (needsRefresh && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Starts from the first track only when the service is stopped, or when it is
                // paused on a different playlist. Playback of our own paused list is left alone.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }

                // Cleared even when no track was started, so one request leads to this check at
                // most once.
                needsRefresh = false;
            }
        }
    }

    /**
     * The preference file is read on every call, so the result always follows the last
     * setRepeatMode, and getShuffleMode works the same way for shuffle.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev662530.app753284.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            // The stored name defaults to OFF, so the fallbacks below apply only when the
            // preferences object is null. A stored string that is not a constant name makes
            // valueOf throw IllegalArgumentException.
            repeatMode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev662530.app753284.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            // The same rule applies as for the repeat mode: the default is SEQUENTIAL, and an
            // unknown stored name throws.
            shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Saves the first fully visible row for updateList. When no row is fully visible, including
     * for an empty list, position 0 is stored. This also records the player state and current
     * track.
     */
    private void saveScrollState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes before it returns, so the values are stored by the time
                    // onPause finishes.
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when a service is bound, we have a playlist, and the service's playlist is the
     * same one.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null
            && playlist != null
            && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // From Android 6.0 (API 23) the user must grant the write-settings permission separately.
        // Earlier versions grant it at install, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    // Shows the current time steadily again.
    private void stopBlink() {
        // Does nothing before the time view has been looked up. Once stopped, the view is forced
        // visible, because the timer may have stopped during a hidden phase.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean hasPhone() {
        TelephonyManager telephonyManager =
            (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service is treated as a phone, so ringtones are only refused when
        // the phone type is PHONE_TYPE_NONE.
        return telephonyManager == null
            || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            // No menu item exists yet, so the request is remembered for onCreateOptionsMenu.
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // A deferred request is dropped as well, so a menu built after this call does not start
        // animating.
        startProgressWhenReady = false;
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void updateSeekBar() {
        // Always looked up again, because onStop clears the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Seeking is enabled only while the service plays our playlist. Otherwise the bar is
            // disabled and left as it is.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack()) {
                    // The bar's maximum is the duration in the same unit as getPosition, seekTo
                    // and the SEEK_POSITION extra.
                    seekBar.setMax(audioService.getDuration());

                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    // Starts the once-per-second position poll.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the previous one on every call, so repeated updates
                // never stack listeners.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar,
                            int progress, boolean fromUser) {
                        // Only user drags seek, and only on our own playlist. Otherwise the time
                        // text follows the thumb without moving playback.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {}
                });

                // The buttons are updated after the bar, so both reflect the same service state.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The playlist is handed over through a static before the service starts, because the intent
     * carries only the file name.
     */
    private void savePlaylist() {
        Intent playlistServiceIntent = new Intent("com.mivorio.dev662530.app753284.Audio270099.PlaylistManager.action.SAVE",
                null, this, Audio270099_PlaylistManager.class);
        playlistServiceIntent.putExtra("com.mivorio.dev662530.app753284.PlaylistManager.extra.FILENAME",
                "Audio270099_playlist.json");
        // Must be set before startService, or the service may save a previous list.
        Audio270099_PlaylistManager.setPlaylist(playlist);
        startService(playlistServiceIntent);
    }

    // Makes the current time blink while paused.
    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void updateModeIndicators() {
        // Both modes come from the preference file, so the icons show the stored choice even if
        // the service's playlist holds another mode.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0) {
            playTrack(position);
            eventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The group id selects the action and the item id carries the track position.
     * onContextItemSelected decodes both. Group 6 is track info, 1 ringtone, 2 notification, 3
     * alarm and 4 share.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // An invalid position adds nothing, so no menu is built for rows outside the playlist.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Only track info needs the item. The sound and share entries are added even when
                // getItem returned null, and their handlers then report that the item could not be
                // read.
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtones can only be set on devices with a phone.
            if (ringtoneEnabled && hasPhone()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio270099_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes from requestWriteSettings. When the permission is still missing on
        // return, the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both values must still be set, so a request cleared by another exit path is not
                // resumed.
                if (pendingKind != -1 && pendingIndex != -1) {
                    // Continues with the storage step, which may ask again or set the sound at
                    // once.
                    requestStoragePermission(pendingKind, pendingIndex);
                }
            } else {
                pendingKind = -1;
                pendingIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Play always hands our playlist to the service and resumes our current index,
                    // which is 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    // The action comes from the service itself, and the intent targets the
                    // service's own class, so the command reaches the same service that is bound.
                    Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int currentIndex = 0;
                    if (playlist != null) {
                        currentIndex = playlist.getCurrentIndex();
                    }
                    startIntent.putExtra("com.mivorio.dev662530.app753284.extra.TRACK_INDEX", currentIndex);
                    // PLAYER_TYPE 0 is the same value onStart sends with its bind intent.
                    startIntent.putExtra("com.mivorio.dev662530.app753284.extra.PLAYER_TYPE", 0);
                    startService(startIntent);
                    eventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                // When the service plays another list, only our own current index moves. The list
                // is redrawn without starting playback.
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Works as a two-state toggle: SEQUENTIAL turns shuffle on, and any other stored
                // mode turns it off.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Each tap cycles the repeat mode: OFF, then ONE_TRACK, then ALL_TRACKS, then back
                // to OFF.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Known groups with a real position return true even when their checks fail and nothing
        // happens.
        boolean handled = true;

        // The item id is the track position set in onCreateTrackContextMenu. An id of -1 goes to
        // the superclass.
        int position = menuItem.getItemId();
        if (position != -1) {
            // Sound actions first check the write-settings permission, then storage, and both
            // steps keep the kind and index pending.
            switch (menuItem.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, position);
                        } else {
                            requestWriteSettings(1, position);
                        }
                    }
                    break;

                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, position);
                        } else {
                            requestWriteSettings(2, position);
                        }
                    }
                    break;

                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, position);
                        } else {
                            requestWriteSettings(3, position);
                        }
                    }
                    break;

                case 4:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        String shareText;
                        if (playlist != null) {
                            // getItem is called without isValidIndex, because the position comes
                            // from onCreateTrackContextMenu, which adds entries only for a valid
                            // index.
                            AudioItem item = playlist.getItem(position);
                             if (item != null) {
                                shareText = nowPlayingText(item);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                        ColorResolver.resolve(this, accentColor));
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                             } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                    .show();
                             }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                case 6:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            item.type.isLive();
                            // The track info fetch itself starts in onPrepareDialog for dialog 3,
                            // which reads pendingItem.
                            pendingItem = item;
                            showDialog(3);
                        }
                    }
                    break;

                // Group 11 downloads and then plays, and group 12 only downloads. The bound cache
                // service is called directly. Without it, the same request goes by intent.
                case 11:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null && item.isDownloadable() && !item.type.isLive()) {
                            if (cacheService != null) {
                                // The third download argument matches the AUTOPLAY extra on the
                                // intent path: true here and false for group 12.
                                cacheService.download(item.uri, false, true);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev662530.app753284.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev662530.app753284.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.mivorio.dev662530.app753284.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                            eventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case 12:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null && item.isDownloadable() && !item.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(item.uri, false, false);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev662530.app753284.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev662530.app753284.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.mivorio.dev662530.app753284.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancelling needs the bound service, and without it this group does nothing.
                    if (playlist != null && cacheService != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            cacheService.cancelDownload(item.uri);
                        }
                    }
                    break;

                case 14:
                    // Groups 14 and 15 both play the chosen track, just as a row tap does.
                    playTrack(position);
                    eventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15:
                    playTrack(position);
                    eventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16:
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only on the track the service is currently playing
                        // from our playlist.
                        if (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {

                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {

                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;

                // Resets the stored progress of a track to zero. For the track currently playing,
                // playback also seeks to the start. The list is redrawn only when something was
                // reset.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean reset = false;
                        if (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {

                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }
                            reset = true;
                        } else {
                            // A track that is not current only has its stored progress reset,
                            // which needs the cache service. Without it, nothing is reset and the
                            // list is not redrawn.
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                                reset = true;
                            }
                        }
                        if (reset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            // Deletion uses the bound service when there is one, and otherwise
                            // sends a DELETE intent for the same URI.
                            if (cacheService != null) {
                                cacheService.deleteFile(item.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.mivorio.dev662530.app753284.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev662530.app753284.extra.FROM_URI", item.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;

                // Unknown groups return the superclass result directly.
                default:
                    return super.onContextItemSelected(menuItem);
            }
        } else {
            handled = super.onContextItemSelected(menuItem);
        }

        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio270099_activity_title);

        // The controls live in the stub's layout, so it must be inflated before the button lookups
        // below.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id declared in its own layout.
            stub.setInflatedId(View.NO_ID);
            // inflate returns the inflated root. A null result hides the stub, so no space is kept
            // for controls that do not exist.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            // Every control routes to onClick, which tells them apart by view id.
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler: the next line uses it without a null check, and
        // later handlers assume it exists.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // A fixed size lets RecyclerView skip measuring itself again when only the rows' contents
        // change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True when track info is shown or being fetched; the playlist is then reloaded regardless of age.
        boolean showingOrFetchingInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            showingOrFetchingInfo = pendingItem != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored title is shown at once, before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Restoring these flags lets a refresh started before recreation animate again once
            // the menu exists, and keeps the refresh item offered.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        needsRefresh = false;

        // While the playlist manager is already loading or expanding, no new request is started.
        // Its result arrives through the receiver registered in onStart.
        if(!Audio270099_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandable playlists are loaded by the playlist manager; others are built here.
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio270099_track_types,
                R.array.Audio270099_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: a fresh start passes DAY_IN_MILLIS, so a file up to one day old is
                // used. A recreation with the info dialog open or a fetch pending passes 0.
                loadPlaylist(!showingTrackInfo && !showingOrFetchingInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio270099/playlist_753284_662530_270099";
                Playlist.PlaylistExpander tracksExpander = expander.withResources(this,
                        R.array.Audio270099_track_files,
                        R.array.Audio270099_track_titles,
                        R.array.Audio270099_track_descriptions,
                        R.array.Audio270099_track_types);
                tracksExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksExpander.shuffleMode = getShuffleMode();
                tracksExpander.repeatMode = getRepeatMode();
                tracksExpander.className = getClass().getName();
                // Built synchronously from the resource arrays, so updateList runs at once.
                // needRefreshAction is not set on this path, so no refresh item is offered here.
                playlist = tracksExpander.build();
                updateList();
            }
        } else {
            // After recreation the flags come from the saved state instead.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio270099_track_types,
                    R.array.Audio270099_track_files);
            }
            // Only an expansion starts the animation, and a load in progress shows none.
            if (Audio270099_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys then change the music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The content ad slot is the LinearLayout with id contentAdLayout.
        AdManager.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means the control colors are derived from the toolbar theme until the swatch is
        // ready.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // Kept for onPrepareDialog and for saving the scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;

            // Dialog 3 is the indeterminate progress shown while track info is fetched.
            case 3:
                ProgressDialog loadingDialog = new ProgressDialog(this);
                dialog = loadingDialog;
                loadingDialog.setMessage(getString(R.string.getting_track_info));
                loadingDialog.setIndeterminate(true);
                loadingDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            // Cancelling the progress dialog aborts a running fetch and clears its
                            // state. Once showTrackInfo has cleared the task, cancelling does
                            // nothing.
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingItem = null;
                                removeDialog(3);
                            }
                        }
                    });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh action exists only for expandable playlists. A refresh requested earlier
        // starts animating now that the item exists.
        if (needRefreshAction) {
            // The item is looked up again on every menu build, so the field always points at the
            // item of the current menu.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // An outstanding track info task is cancelled with interruption allowed, and the pending
        // item is dropped.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;

        // The connection itself was already released in onStop. Clearing the reference here means
        // the destroyed activity no longer holds the service object.
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This screen never jumps to a track. The item only reports that there is no
                // current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved first, so updateList can restore it when the
                // expanded list arrives.
                saveScrollState();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                // The repeat items need a playlist. Without one, handled stays false and the
                // superclass receives the item.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.share: {
                String shareText = "";
                // The service's text is preferred. Without a current track there, our own current
                // item is described through nowPlayingText instead.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The service's placeholder title is not shared.
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {

                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    // A remote item adds its URI after a space, as nowPlayingText does for rows.
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = nowPlayingText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ColorResolver.resolve(this, accentColor));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // handled stays false for both shuffle items, so the superclass also receives them
                // after the mode change.
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            default:
                break;
        }

        // The superclass sees only the items not marked handled.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stores the list position before the activity leaves the foreground.
        saveScrollState();
        retainingInstance = false;
    }

    /**
     * Dialog 2 fills each section and hides any section whose text is empty. Dialog 3 starts the
     * fetch for pendingItem, using a metadata fetch for live streams, an asset or file reader
     * otherwise, and an error runnable when there is no item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Both conditions must hold. Otherwise the dialog keeps whatever text it showed
            // before.
            if (showingTrackInfo && trackInfoView != null) {
                TextView view = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (view != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        view.setText(trackInfoTitle);
                    } else {
                        // An empty title shows track_has_no_title instead of hiding the section,
                        // so the title section is always present.
                        view.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                view = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, stream details and description all follow one pattern: the
                // heading, the divider line and the text are made visible together, or all are set
                // to GONE.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoArtist);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                view = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoAlbum);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                view = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoYear);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                view = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoShoutcast);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                view = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoDescription);
                        view.setVisibility(View.VISIBLE);

                        final ScrollView scrollView =
                            (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted, because scrolling before layout has no effect.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    // Restore the saved scroll position.
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // The item set by onContextItemSelected before showDialog(3), or the one restored from
            // GettingTrackInfo after recreation.
            AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLive()) {
                    // A live URL equal to lastBadHtml skips the network fetch and shows empty
                    // info.
                    if (isNewBadHtml(item.uri)) {
                        // Set again although it is unchanged, so pendingItem holds the item for
                        // the whole fetch and is saved if the activity is recreated meanwhile.
                        pendingItem = item;
                        Audio270099LookupListener listener = new Audio270099LookupListener(this, item);
                        MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                        trackInfoTask = fetchTask;
                        // The fetch runs as an AsyncTask with the stream URI as its only argument,
                        // and its listener holds this activity and the item.
                        fetchTask.execute(new String[]{item.uri});
                    } else {
                        // showTrackInfo posts its work to the handler, so dialog 2 opens only
                        // after this onPrepareDialog returns.
                        showTrackInfo(item, MediaInfo.empty());
                    }
                } else {
                    pendingItem = item;
                    TrackInfoCallback callback = new Audio270099TrackInfoCallback(this, item);
                    // The asset is opened here on the UI thread, and AssetTrackInfoTask closes the
                    // descriptor once it has read the tags.
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String name = item.uri;
                            String folder = playlist.folder;
                            // Folder "sounds" and name "a.mp3" give "sounds/a.mp3". A null or
                            // empty folder gives the name alone.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + name : name;
                            // openFd throws an IOException, such as FileNotFoundException, when
                            // the asset is missing or stored compressed, and the catch below
                            // handles that.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            // The failure path clears the same state as showTrackInfo, then posts
                            // Audio270099ShowTrackInfoRunnable for this item on the UI thread.
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio270099ShowTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        FileInfoTask fileTask = new FileInfoTask(callback);
                        trackInfoTask = fileTask;
                        // Items that are neither live streams nor assets are read through
                        // FileInfoTask using their URI.
                        fileTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                if(handler != null) {
                    // Reached when dialog 3 is prepared with no pending item, for example after
                    // recreation without GettingTrackInfo. The failure runnable is posted instead
                    // of a fetch.
                    handler.post(new Audio270099TrackInfoFailedRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Checks the radio item that matches the stored mode.
                MenuItem shuffleModeItem = shuffleMenu.findItem((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                int repeatItemId;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Maps the stored mode to its radio item, and an unexpected value checks the off
                // item.
                switch (repeatMode) {
                    case OFF:
                        repeatItemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;

                    default:
                        repeatItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem menuItem = repeatMenu.findItem(repeatItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        // The request code is the pending kind, so codes 1, 2 and 3 map to ringtone, notification
        // and alarm. The index comes from pendingIndex, not from the result.
        switch (requestCode) {
            case 1:
                // An empty grantResults means the request was interrupted. It counts as a denial,
                // and nothing is set.
                if (grantResults.length > 0
                   && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                   && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                   && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared on grant, on denial and on unknown codes. A later result
        // can therefore never act on a stale index.
        pendingKind = -1;
        pendingIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();

            // Only expandable playlists are refreshed. An expanded status expands again, and a
            // saved status reloads the file if it is at most one day old.
            PlaylistStatus status = Audio270099_PlaylistManager.getStatus(this);
            // Any other status starts nothing here.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only a pending fetch writes GettingTrackInfo. Without it, onCreate reads null and does
        // not count the screen as fetching.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the dialog is open. Otherwise the last value
        // stays.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                // Written only while the dialog is open. Otherwise onCreate reads the default 0
                // after recreation.
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // These keys must match the ones read in onCreate.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // Binding alone does not start playback.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // bindService with BIND_AUTO_CREATE creates the service if needed, but it does not
            // deliver this intent to onStartCommand. The START action and the PLAYER_TYPE extra
            // are therefore not processed as a command.
            Intent startIntent = new Intent("com.mivorio.dev662530.app753284.audio.action.START", null, this,
                AudioService.class);
            startIntent.putExtra("com.mivorio.dev662530.app753284.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered once per start, and onStop unregisters it.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev662530.app753284.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev662530.app753284.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev662530.app753284.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev662530.app753284.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev662530.app753284.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev662530.app753284.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev662530.app753284.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev662530.app753284.Audio270099.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev662530.app753284.Audio270099.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev662530.app753284.Audio270099.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev662530.app753284.Audio270099.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev662530.app753284.Audio270099.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // With no known service, this only disables the seek bar. onServiceConnected calls
        // updateSeekBar again once connected.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Expandable playlists are saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable &&
            !Audio270099_PlaylistManager.isSavingOrExpanding(this)) {

            savePlaylist();
        }

        // cancel(true) makes the loop stop at its next isCancelled check, and AsyncTask then calls
        // onCancelled instead of onPostExecute, so no redraw follows.
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        // bindRequested also covers a bind whose connection has not arrived yet, so that binding
        // is released too.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // The time shows steadily while stopped; the next connection blinks it again for a paused
        // service.
        stopBlink();

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The same reason applies here: the next updateSeekBar looks up both views again and
        // refreshes the title from the service.
        titleView = null;
        seekBar = null;

        // Stop the menu refresh animation if it is still running.
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int contrastingToolbarColor) {
        // -1 means no swatch color, and the player background is left unchanged.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            // The inflated stub keeps the id from its own layout file, so that file's root must
            // carry music_controls and be a LinearLayout for this lookup to find it.
            LinearLayout playerLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (playerLayout != null) {
                playerLayout.setBackgroundColor(toolbarColor);
            }
        }

        // Called even without a swatch, so the contrasting color always reaches the controls.
        applyToolbarColors(contrastingToolbarColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        // The layout must supply recycler, the music_controls stub, contentAdLayout, and the title
        // and time views the class looks up.
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev662530.app753284.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev662530.app753284.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Acts on the manager's results. A loaded or expanded list replaces ours and is merged into
     * the service, a missing or old file leads to an expansion, and an expansion error stops the
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev662530.app753284.Audio270099.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old list, before it is replaced. Example: no service gives
                // false, a service with no playlist gives true, and a service holding a list that
                // isSameAs rejects gives false.
                boolean playingSamePlaylist = !(audioService == null
                    || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands the loaded list over through a static. The stored repeat and
                // shuffle modes override the ones in the file.
                Playlist loadedPlaylist = Audio270099_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // mergePlaylist may already hand the list to the service. The setPlaylist
                    // below repeats that only when the service was on our old list or had none.
                    mergePlaylist(playlist);
                    updateList();
                    updateModeIndicators();
                    // Saving at once stores the list with the modes just copied from preferences.
                    savePlaylist();
                    // audioService is non-null here because playingSamePlaylist is false whenever
                    // audioService is null.
                    if (playingSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    shouldUpdateSeekBar();
                    updateSeekBar();
                    logSeekBarState();

                    // Same blink rule as onServiceConnected: a paused service on our list makes
                    // the time blink.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                    refreshCacheStatus();
                }
            } else if ("com.mivorio.dev662530.app753284.Audio270099.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The saved file is missing or too old, so the list is built from resources.
                expandPlaylist();
            } else if ("com.mivorio.dev662530.app753284.Audio270099.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingSamePlaylist = !(audioService == null
                    || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio270099_PlaylistManager.getPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    updateList();
                    updateModeIndicators();
                    if (playingSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshCacheStatus();
                }

                // The animation stops even when no expanded list was returned.
                stopRefreshAnimation();
            } else if (!"com.mivorio.dev662530.app753284.Audio270099.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev662530.app753284.Audio270099.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status comes as the constant's name in a string extra, and nothing happens
                // without it.
                String statusString = intent.getStringExtra("com.mivorio.dev662530.app753284.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a status that is not a constant
                    // name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshCacheStatus();
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service is playing this activity's playlist.
            if (isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev662530.app753284.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev662530.app753284.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev662530.app753284.extra.PLAYER_TYPE", 0);

                    // A missing or unknown STATE makes valueOf throw, so the service must send a
                    // PlaybackState name.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            // Preparing counts as playing for the buttons, and the time restarts
                            // at 0:00 before the first position arrives.
                            updatePlayPauseButtons(true);
                            stopBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;

                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlink();
                            // Stopping clears the title unless the no-track placeholder is already
                            // shown.
                            if (statusText != null && !statusText.equals(
                                    getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        case Playing:
                            shouldUpdateSeekBar();
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlink();
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlink();
                            break;

                        default:
                            break;
                    }

                    // The rows are redrawn after every state change, so their play state matches
                    // the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev662530.app753284.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // SEEK_POSITION defaults to 0 when the extra is missing.
                        int seekPosition = intent.getIntExtra("com.mivorio.dev662530.app753284.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        logSeekBarState();
                    }
                } else if ("com.mivorio.dev662530.app753284.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    shouldUpdateNowPlaying();
                    String title = intent.getStringExtra("com.mivorio.dev662530.app753284.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the placeholder. Non-empty text received while stopped is
                    // blanked, unless the placeholder is shown.
                    if (title != null && title.length() != 0) {
                        if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {

                            title = "";
                        }
                    } else {
                        title = getString(R.string.no_track);
                    }

                    setTrackTitle(title);
                } else if (!"com.mivorio.dev662530.app753284.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev662530.app753284.broadcast.ERROR".equals(action)) {
                    // The service's error text replaces the title, and a missing message leaves
                    // the title as it was.
                    String error = intent.getStringExtra("com.mivorio.dev662530.app753284.extra.ERROR_MESSAGE");
                    if (error != null) {
                        setTrackTitle(error);
                    }
                }
            }
        }
    }

    // Brings the cache status of each playlist item in line with the player.
    final class CacheStatusTask extends AsyncTask {
        /**
         * Must be set before execute. doInBackground reads it without a null check.
         */
        Audio270099 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean changed = false;

            if (activity.playlist != null && activity.cacheService != null) {
                // Both preferences are read once per run, so a change made during a run applies to
                // the next one.
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownload();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // For another playlist, an empty item is compared instead, so no row counts as
                    // the current track.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    // Cancellation is checked before each item, so the cancel in onStop ends the
                    // loop early.
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean sameTrack = item.isSameAs(currentItem);
                            if (activity.cacheService.contains(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // Example: an item marked downloaded whose cache file is gone, or
                                // any downloaded item while caching is disabled, is reset to not
                                // downloaded.
                                if (cacheItem.downloaded && !(cacheEnabled && activity.cachedFileExists(url))) {
                                    activity.cacheService.setDownloaded(url, false);
                                    changed = true;
                                }

                                CacheItem.CacheStatus status = cacheItem.status;
                                // Queued items start downloading when auto-download is on, except
                                // for live streams and items that cannot be downloaded.
                                if (autoDownload && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) && !(samePlaylist && sameTrack)) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's status follows the player: STREAMING or PLAYING
                            // while playing, and PAUSED while paused.
                            if (samePlaylist && sameTrack) {
                                // The status is written on every run while the service plays or is
                                // paused, so changed is true then even if the status was already
                                // the same.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheStatus.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheStatus.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the downloaded flags are checked.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.contains(url) && activity.cacheService.getItem(url).downloaded
                                    && !(cacheEnabled && activity.cachedFileExists(url))) {
                                activity.cacheService.setDownloaded(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            }

            // Boxed because the raw AsyncTask hands onPostExecute an Object, which is cast back
            // there.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object obj) {
            boolean changed = ((Boolean) obj).booleanValue();
            // The list is redrawn only when something changed and the task was not cancelled.
            if (!isCancelled()) {
                if (changed) {
                    // The redraw runs in onPostExecute on the UI thread and skips a missing list
                    // view or adapter.
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
}
