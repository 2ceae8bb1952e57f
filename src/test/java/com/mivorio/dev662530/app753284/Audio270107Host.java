package com.mivorio.dev662530.app753284;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The host's part for the Audio270107 tests: opens the screen from the home screen and runs what it
 * starts (its playlist manager's intents, the playback service's actions and binding).
 */
public abstract class Audio270107Host
{

	final Application app = RuntimeEnvironment.getApplication();
	/** The manager's actions run so far, with their broadcasts: "LOAD", "NOT_LOADED", … */
	final List<String> actions = new ArrayList<String>();
	ServiceController<AudioService> audio;
	ActivityController<Audio270107> controller;
	Audio270107 screen;

	@Before
	public void setUpHost()
	{
		// Every track lasts 3 s.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		Intent bind = new Intent(AudioService.ACTION_START, null, app, AudioService.class);
		audio = Robolectric.buildService(AudioService.class, bind).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.get().onBind(bind));
	}

	/** Runs what the screen started (the manager's intents, the service's actions) until nothing is left. */
	void pump()
	{
		for (int id = 1; ; id++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent == null)
				return;
			String action = intent.getAction();
			if (intent.getComponent().getClassName().equals(AudioService.class.getName()))
				audio.withIntent(intent).startCommand(0, id);
			else if (intent.getComponent().getClassName().equals(Audio270107_PlaylistManager.class.getName()))
			{
				actions.add(action.substring(action.lastIndexOf('.') + 1));
				Robolectric.buildIntentService(Audio270107_PlaylistManager.class, intent).create().handleIntent();
			}
		}
	}

	/** Opens the screen from the home screen. */
	Audio270107 start()
	{
		Intent intent = HomeTest.click(Robolectric.setupActivity(Activity000.class), "Audio 270107");
		controller = Robolectric.buildActivity(Audio270107.class, intent).setup();
		screen = controller.get();
		pump();
		return screen;
	}

	RecyclerView list()
	{
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		return list;
	}

	String text(View parent, int id)
	{
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	String text(int id)
	{
		return text(screen.getWindow().getDecorView(), id);
	}

	void click(int id)
	{
		screen.findViewById(id).performClick();
		pump();
	}

	void tap(int position)
	{
		list().getChildAt(position).performClick();
		pump();
	}

	String pref(String key)
	{
		return app.getSharedPreferences("com.mivorio.dev662530.app753284.AudioActivity", Context.MODE_PRIVATE).getString(key, null);
	}

	AudioService service()
	{
		return audio.get();
	}

}
