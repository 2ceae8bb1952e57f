/*
 * Hosts a WebView screen that loads a bundled HTML page, or an asset page named by the launching
 * intent, and decides for each link whether to hand it to another app, an external browser or the
 * WebView itself. PageClient keeps the loading flag and drives the refresh menu item's action
 * view, while ChromeClient answers storage-quota and geolocation prompts, parking a geolocation
 * callback in geoCallback and geoOrigin until onRequestPermissionsResult answers it. onCreate
 * creates the cookie sync instance and wires the WebView before any page loads, and
 * onSaveInstanceState stores the WebView history that onCreate restores when no page is named.
 */
package com.mivorio.dev662530.app753284;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Html76295 extends MivorioActivity
{
	WebView webView;
	MenuItem refreshItem;

    /**
     * -1 marks the theme as not yet resolved, so onCreate resolves it once per instance.
     */
    int themeId = -1;

	private int pendingState = -1;
	/**
	 * When true, links not claimed by the scheme checks go to an external browser unless they are
	 * asset URLs.
	 */
	private boolean openExternally = true;
	/**
	 * Set by page start and finish, and read by onCreateOptionsMenu so a menu created mid-load
	 * still shows the refresh animation.
	 */
	private boolean loading = false;
	/**
	 * Controls both the WebView geolocation setting in onCreate and whether ChromeClient grants or
	 * refuses location prompts.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Feeds built-in zoom, zoom support, overview mode and wide viewport together in onCreate.
	 */
	private boolean zoomEnabled = true;
	//while the location permission is being requested, the pending GeolocationPermissions.Callback is stored here
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;
	// WebViewClient that routes links to the matching handler
    private final class PageClient extends WebViewClient {
		/**
		 * Last URL this client navigated to or handed off; starts empty and is reloaded when a
		 * page navigates to about:blank.
		 */
		String lastUrl = "";
		@Override
		public void onLoadResource(WebView view, String url)
		{
			return;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			return;
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			// refreshItem stays null until the options menu is inflated, hence the null check
			// before collapsing it.
			loading = false;
            if (refreshItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			// Flushes cookies after each page through the sync instance created in onCreate.
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			loading = true;
			startRefreshAnimation();
		}

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url)
        {
            return super.shouldInterceptRequest(view, url);
        }

		/**
		 * Returns true when the link was handled here, by another app or by an explicit loadUrl,
		 * and false to let the WebView load it itself.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			boolean result = false;
			if (url != null && !url.equals(""))
			{
				// parse the urls scheme
				Uri uri = Uri.parse(url);
				String scheme = null;
				if (uri != null)
				{
					scheme = uri.getScheme();
				}
				
				// Special links are tried first; if AppUtils declines one, the scheme checks below
				// still run.
				if (AppUtils.isSpecialLink(url) && AppUtils.openSpecialLink(Html76295.this, url))
				{
					result = true;
				}
				else if (scheme != null)
				{
					// Opens the dialer without placing a call; with no dialer the result is still
					// true so the WebView never tries to load the tel URL.
					if (scheme.equals("tel")) // it is a phone number call it
					{
						try
						{
							startActivity(new Intent("android.intent.action.DIAL", Uri.parse(url)));
							lastUrl = url;
							result = true;
						}
						catch (Exception e)
						{
							// no dialer available, tell the user
							Toast.makeText(getApplicationContext(), R.string.dialer_not_available, Toast.LENGTH_SHORT).show();
							result = true;
						}
					}
					else if (scheme.equals("mailto") || scheme.equals("geo") || scheme.equals("market"))
					{
						try
						{
						 startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
						 lastUrl = url;
						  result = true;
						}
						catch (Exception e)
						{
							view.loadUrl(url);
							lastUrl = url;
							result = true;
						}
					}
					else if (scheme.equals("vnd.youtube"))
					{
						try
						{
							Intent youtube = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							startActivity(youtube);
							lastUrl = url;
							result = true;
						}
						catch (Exception e)
						{
							view.loadUrl(url);
							lastUrl = url;
							result = true;
						}
					}
				}
			}
			// Fallback for links no earlier branch handled, including empty URLs.
			if(!result)
			{
				if (openExternally)
				{
					try
					{
						// Non-asset pages open in the external browser, while asset pages, or any
						// failure to launch the browser, load inside the WebView.
						if (!URLUtil.isAssetUrl(url))
						{
							try
							{
								AppUtils.openInBrowser(view.getContext(), url);
								lastUrl = url;
								result = true;
							}							
							catch (ActivityNotFoundException e)
							{
								view.loadUrl(url);
								lastUrl = url;
								result = true;
							}
						}
						else
						{
							view.loadUrl(url);
							lastUrl = url;
							result = true;
						}
					}
					catch (Exception e)
					{
						view.loadUrl(url);
						lastUrl = url;
						result = true;
					}
				}
				else if (url.equals("file:///android_asset/webkit/"))
				{
					// return false, we don't want to handle this link
				}
				else if (url.equals("about:blank"))
				{
					// lastUrl is not updated here, so repeated about:blank navigations keep
					// returning to the same page.
					view.loadUrl(lastUrl);
					result = true;
				}
				else
				{
					view.loadUrl(url);
					lastUrl = url;
					result = true;
				}
			}
			return result;
		}
    }
    // WebChromeClient handling database quota and geolocation prompts
    private final class ChromeClient extends WebChromeClient {

		@Override
    	public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
    	{
    		// Grants twice the estimate, so an estimated 5 MB database gets a 10 MB quota.
    		quotaUpdater.updateQuota((estimatedSize * 2));
    	}

		/**
		 * Disabled geolocation is refused at once, an already granted permission is allowed, and
		 * otherwise the callback is stored and the system permission is requested with code 1,
		 * after a rationale dialog when the system asks for one.
		 */
		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback)
        {
            if(geolocationEnabled == true)
            {
                if(ContextCompat.checkSelfPermission(Html76295.this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED)
                {
                    // Kept so onRequestPermissionsResult or the dialog's cancel paths can answer
                    // the prompt later.
                    geoCallback = callback;
                    geoOrigin = origin;

                    if(ActivityCompat.shouldShowRequestPermissionRationale(Html76295.this,
                            android.Manifest.permission.ACCESS_FINE_LOCATION))
                    {
                        DialogInterface.OnClickListener clickListener =
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch(which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The outcome arrives in onRequestPermissionsResult under
                                        // request code 1.
                                        ActivityCompat.requestPermissions(Html76295.this,
                                                new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                                                1);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;

                                    default:
                                        break;
                                }
                            }
                        };

                        DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };

                        AlertDialog.Builder builder = new AlertDialog.Builder(Html76295.this);
                        builder.setMessage(getString(R.string.location_permission_request))
                               .setPositiveButton(android.R.string.ok, clickListener)
                               .setNegativeButton(android.R.string.cancel, clickListener)
                               .setOnCancelListener(cancelListener);

                        builder.create().show();
                    }
                    else
                    {
                       ActivityCompat.requestPermissions(Html76295.this,
                               new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                               1);
                    }
                }
                else
                {
                   // The false third argument means the grant is not retained, so the page is
                   // asked again on its next request.
                   callback.invoke(origin, true, false);
                }
            }
            else
            {
               callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * Does nothing until the menu exists; onCreateOptionsMenu calls it again if a load is already
     * under way.
     */
    protected final void startRefreshAnimation()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

	/**
	 * Looks up a public no-argument WebView method by name and calls it through reflection; a
	 * missing method or a failed call is silently ignored, and a null webView skips the call.
	 */
	@SuppressWarnings({ "PMD.EmptyCatchBlock" })
	private void invokeWebViewMethod(String method)
	{
		if (webView != null)
		{
			try
			{
				Method wmethod = WebView.class.getMethod(method);
				wmethod.invoke(webView);
			}
			catch (NoSuchMethodException nsme)
			{
			}
			catch (IllegalAccessException iae)
			{
			}
			catch (InvocationTargetException ite)
			{
			}
		}
	}

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Html76295_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "HTML Archive";
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

        if(themeId == -1)
        {
            themeId = ColorResolver.resolve(this);
        }

        setToolbarTitle(R.string.Html76295_activity_title);

		// Must run before PageClient, onPause or onResume call CookieSyncManager.getInstance.
		CookieSyncManager.createInstance(this);

		webView = (WebView)findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());
		// Only turns the WebView setting on; when the flag is false ChromeClient also refuses
		// every prompt.
		if (geolocationEnabled)
		{
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new PageClient());

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);

		webView.getSettings().setDatabaseEnabled(true);
		// Database files go under the app's private data directory built from the package name.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");

		webView.getSettings().setDomStorageEnabled(true);

		//Android 5.0+ settings
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			// On API 21 and up, mixed content uses compatibility mode and third-party cookies are
			// accepted for this WebView.
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
		{
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// On-screen zoom buttons stay hidden even when built-in zoom is on.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		// Downloads go to any app that views the URL with its MIME type, falling back to the
		// browser when none exists.
		webView.setDownloadListener(new DownloadListener()
		{
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
			{
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
				try
				{
					startActivity(i);
				}
				catch (ActivityNotFoundException e)
				{
					AppUtils.openInBrowser(webView.getContext(), url);
				}
			}
		});

		String pageName = "";
		// get the page to open from the intent
		Intent intent = getIntent();

		if (intent != null)
		{
			pageName = intent.getStringExtra("com.mivorio.dev662530.app753284.NAVIGATION_PAGE");
		}
		// getStringExtra gives null when the extra is absent, so null and empty both mean no page
		// was named.
		if (pageName == null || pageName.equals(""))
		{
			if(savedInstanceState != null)
			{
				// Restores the history saved by onSaveInstanceState instead of reloading the
				// default page.
				webView.restoreState(savedInstanceState);
			}
			else
			{
				webView.loadUrl(getString(R.string.Html76295_webview_content));
			}
		}
		else
		{
			webView.loadUrl("file:///android_asset/" + "Html76295" + pageName);
		}

		AdManager.load(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.Slot.CONTENT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
    {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
        // Stored for the page clients' animation calls; if a page is already loading the animation
        // starts now.
        refreshItem = menu.findItem(R.id.refresh);
		if (loading)
        {
            startRefreshAnimation();
        }
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean result = false;
		// Check if the key event was the Back button and if there's history
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack())
		{
			webView.goBack();
			result = true;
		}
		else
		{
			// If it wasn't the Back key or there's no web page history, bubble up to the default
			// system behavior (probably exit the activity)
			result = super.onKeyDown(keyCode, event);
		}
	    return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = false;
		switch (item.getItemId())
		{
			case R.id.refresh:
			{
				if(webView != null)
				{
					// Reloading fires onPageStarted, which starts the refresh animation.
					webView.reload();
				}
				result = true;
				break;
			}
			default:
			{
				// If we got here, the user's action was not recognized.
				// Invoke the superclass to handle it.
				result = super.onOptionsItemSelected(item);
				break;
			}
		}
		return result;
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onStop()
	{
	    super.onStop();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Pauses the WebView and stops cookie syncing after the superclass; onResume reverses
		// both.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				// An empty grantResults counts as denied, and the stored callback and origin are
				// cleared after answering so a later result cannot reuse them.
				if(geoCallback != null && geoOrigin != null)
				{
					// If request is cancelled, the result arrays are empty.
					boolean granted = grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED;

					geoCallback.invoke(geoOrigin, granted, false);
					geoCallback = null;
					geoOrigin = null;
					break;
				}
				// no pending callback: falls through to the default handling
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

	}

	@Override
	protected void onResume()
	{
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	@Override
	protected void setContentView()
	{
		// The layout must contain webView1 and contentAdLayout, which onCreate looks up.
		setContentView(R.layout.webview_main);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Saves the WebView back/forward state into the bundle that onCreate restores from.
		webView.saveState(outState);
	}
	
}
