package com.gartalin.vire_library;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Date;
import java.util.Timer;

/**
 * VIRE Activity covers your entire app, the fullscreen webview we show, and handles redirects to the application
 */
public class VIRE_Activity extends Activity implements VireInterface {

	private final static String TAG = "VIRE_Activity";
	public final static String VIRE_SETTINGS = "com.gartalin.VIRE_SETTINGS";
	public final static String VIRE_AD_SETTINGS = "com.gartalin.VIRE_AD_SETTINGS";

	private boolean appWasStopped = false;
	private boolean startUnityOnResume = false;

	private AdSettings adSettings = null;

	private Timer pageLoadTimer = null;
	private WebView webview = null;

	boolean didVisitWebsite = false;

	@Override
	public Context getContext() { return this; }

	@Override
	public void pageLoadFailed( String url ) {
		VireSupport.startUnityApplication( this, AdResult.Failed );
	}

	@Override
	public void preUnityHook() {
		// cancel the timer and tear down the webview on the main thread
		Handler mainHandler = new Handler(Looper.getMainLooper());
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (pageLoadTimer != null) pageLoadTimer.cancel();
				pageLoadTimer = null;

				if (webview != null) webview.destroy();
				webview = null;
			}
		});
	}

	@Override
	public void postUnityHook() { this.finish(); }

	/// called from JS
	@Override
	@JavascriptInterface
	public void jsReady() {
		// all good, cancel timed out timer
		if (pageLoadTimer != null) pageLoadTimer.cancel();
		pageLoadTimer = null;

		// do we have an adSettings?
		if (adSettings != null && adSettings.adData != null) {
			// play our ad
			String fncall = "vire.ad.room.android.showWorkerAd('" +
					Base64.encodeToString(adSettings.adData.getBytes(), Base64.NO_WRAP) + "');";
			VireSupport.executeJavascript( webview, fncall );

		} else {
			// we have no ad; return to unity
			Log.w(TAG, "Got no AdSettings or no adData, returning to Unity" );
			VireSupport.startUnityApplication( this, AdResult.NoAd );
		}
	}


	@Override
	protected void onResume() {
		super.onResume();
		Log.i(TAG,"onResume");

		// true if JS asked to return on back button or if the activity was stopped before
		if (startUnityOnResume || appWasStopped) {
			// decide if user played to the end or not, return to unity with appropriate status
			if (didVisitWebsite) {
				VireSupport.startUnityApplication( this, AdResult.Finished );
			} else {
				VireSupport.startUnityApplication( this, AdResult.Failed );
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.i(TAG,"onStop");

		// this will be true if user left the activity, e.g. pressed home or back
		appWasStopped = true;
	}


	@Override
	protected void onDestroy() {
		Log.i(TAG,"OnDestroy");

		super.onDestroy();
	}

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate(savedInstanceState);
		Log.i(TAG,"VIRE_Activity starts");

		VireSettings vireSettings = getIntent().getParcelableExtra( VIRE_SETTINGS );

		adSettings = getIntent().getParcelableExtra( VIRE_AD_SETTINGS );
		if (vireSettings == null) {
			Log.e(TAG, "Didn't get VireSettings from caller. Aborting");
			VireSupport.startUnityApplication( this, AdResult.Failed );
			return;
		}

		if (adSettings == null) {
			Log.e(TAG, "Didn't get AdSettings from caller. Aborting");
			VireSupport.startUnityApplication( this, AdResult.Failed );
			return;
		}

		if (adSettings.adData == null) {
			Log.e(TAG, "Didn't get adSettings.adData from caller. Aborting");
			VireSupport.startUnityApplication( this, AdResult.Failed );
			return;
		}

		Log.i(TAG, "Got VireSettings: " + vireSettings.toString() );
		Log.i(TAG, "Got AdSettings: " + adSettings.toString() );

		// prepare our webview
		webview = VireSupport.makeWebView( this );

		// *** fullscreen stuff ***
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// start loading url
		setContentView( webview);

		// start loading and keep the page load timer
		pageLoadTimer = VireSupport.loadUrl( this, webview, vireSettings, adSettings, AppMode.Foreground );
	}

	// called from JS
	@JavascriptInterface
	public void startBrowser(final String url) {
		didVisitWebsite = true;

		// don't start browser with oculus device
		if (VIRE.adSettings.vrLoadedDeviceName.equals("oculus")) {
			Log.w(TAG,"Not starting browser because vr device is oculus");
			return;
		}

		VireSupport.startBrowser( this, url );
	}

	//called from JS
	@JavascriptInterface
	public void sendNotification(final String url, final String icon, final String title, final String text) {
		Log.i(TAG,"sendNotification + url " + url + " icon " + icon + " title " + title + " text " + text );

		new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap ad_bitmap = getAdBitmap(icon);

                // finally send the prepared notification
                if (ad_bitmap != null) {
                    NotificationManager nManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

                    // on click our url is opened
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    PendingIntent pIntent = PendingIntent.getActivity(getApplicationContext(), (int) System.currentTimeMillis(), intent, 0);
                    Notification.Builder nb = new Notification.Builder(getApplicationContext()).
                            setContentTitle(title).
                            setContentText(text).
                            setContentIntent(pIntent);
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) { // Icon needs API 23
                        Icon ad_icon = Icon.createWithBitmap(ad_bitmap);
                        nb = nb.
                                setSmallIcon(ad_icon).
                                setLargeIcon(ad_bitmap);
                    } else {
                        Log.i(TAG, "LOLLIPOP Notification - Test");
                        nb = nb.
                                setSmallIcon(getApplicationInfo().icon).
                                setLargeIcon(ad_bitmap);
                    }
                    try {
                        Notification notification = nb.build();
                        notification.flags |= Notification.FLAG_AUTO_CANCEL; // cancel if user clicks

                        // id from the current time in seconds, kept within int range
                        int notification_ID = (int) (((new Date()).getTime() / 1000L) % Integer.MAX_VALUE);
                        nManager.notify(notification_ID, notification);
                    } catch (IllegalArgumentException e) {
                        Log.e(TAG, "Failed to show notification:" + e.getMessage() );
                    }
                }
            }
        }).start();
	}

	private Bitmap getAdBitmap(String icon) {
		Log.i(TAG,"Loading icon as adSettings-bitmap: " + icon);

		// online version
		Bitmap ad_bitmap = null;
		try {
			URL url = new URL(icon);
			InputStream inputStream = url.openConnection().getInputStream();

			if (inputStream != null) {
				Log.i(TAG,"Load adSettings icon from server.");
				ad_bitmap = BitmapFactory.decodeStream(inputStream);
				inputStream.close();
				if (ad_bitmap != null) return ad_bitmap;
			}
		} catch (IOException e) {
			Log.i(TAG,"Icon from server storage error - " + e);
		}

		// local version
		if (ad_bitmap == null) {
			try {
				InputStream default_inputStream = getApplicationContext().getAssets().open("VIRE/ic_vire_notification.png");
				if (default_inputStream != null) {
					ad_bitmap = BitmapFactory.decodeStream(default_inputStream);
					default_inputStream.close();
				}
			} catch (IOException e) {
				Log.i(TAG, "Icon from local storage error - " + e);
			}
		}
		return ad_bitmap;
	}

	// called from JS
	@JavascriptInterface
	public void noAdAvailable() {
		Log.i(TAG, "No adSettings available, starting Unity");
		VireSupport.startUnityApplication( this, AdResult.NoAd );
	}

	// called from JS
	@JavascriptInterface
	public void adFinished() {
		Log.i(TAG, "adFinished ");
		VireSupport.startUnityApplication( this, AdResult.Finished );
	}

	// called from JS
	@JavascriptInterface
	public void skipAd() {
		Log.i(TAG, "skipAd");
		VireSupport.startUnityApplication( this, AdResult.Skipped );
	}

	// called from JS
	// to return back into Unity when the VR-view is terminated and returns back into this app.
	@JavascriptInterface
	public void startUnityOnBackButton() {
		Log.i(TAG, "startUnityOnBackButton");
		startUnityOnResume = true;
	}

	@Override
	public void onBackPressed() {
		// return to Unity with Skipped
		VireSupport.startUnityApplication( this, AdResult.Skipped );
	}
}
