package com.gartalin.vire_library;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * VIRE Service loads our webview in the background and manages it.
 */
public class VIRE_Service extends Service implements VireInterface {
	public static final String TAG = "VIRE_Service";

	// delay (after a failed pageLoad) before retrying
	private static final long RETRY_TIMER = 2000;

	@Override
	public Context getContext() {
		return this;
	}

	@Override
	public void pageLoadFailed( String url ) {
		Log.w( TAG, "pageLoadFailed, setting AdState.Unavailable");
		adAvailability.state = AdState.Unavailable;

		// whenever a previous pageLoadTimer's still going, cancel it
		if (pageLoadTimer != null) pageLoadTimer.cancel();

		// retry
		final Timer reloadTimer = new Timer();
		reloadTimer.schedule( new TimerTask() {
			@Override
			public void run() {
				reloadTimer.cancel();

				// whenever a previous pageLoadTimer's still going, cancel it and start a new timer
				if (pageLoadTimer != null) pageLoadTimer.cancel();
				pageLoadTimer = VireSupport.loadUrl( VIRE_Service.this, webview, settings, null, AppMode.Background );
			}
		}, RETRY_TIMER);

		// until the retry, requestAd() waits for the page and onUnbind() cancels the retry
		pageLoadTimer = reloadTimer;
	}

	private WebView webview = null;
	private IBinder binder = new VIRE_Binder();
	private Timer pageLoadTimer = null;
	private VireSettings settings = null;

	/// current availability of ads
	VireAdAvailability adAvailability = new VireAdAvailability();

	/// only one request at a time
	private boolean adRequestInProgress = false;

	/// if this is set, an ad request came in while the service wasn't ready (probably first time)
	/// requestAd is then called upon calling of jsReady()
	private boolean requestAdOnServiceInit = false;

	public void initialize( VireSettings _settings ) {

		if (_settings == null)
			throw new RuntimeException( "VireSettings is null");

		Log.i( TAG, "Initializing webview in background service " + _settings);

		settings = _settings;
		webview = VireSupport.makeWebView( this );

		// start new timer
		pageLoadTimer = VireSupport.loadUrl( this, webview, settings, null, AppMode.Background );
	}

	@Override
	public void preUnityHook() {
	}

	@Override
	public void postUnityHook() {
	}

	/// called from JS
	@Override
	@JavascriptInterface
	public void jsReady() {
		Log.i( TAG, "jsReady");

		// all good, cancel timed out timer
		if (pageLoadTimer != null) pageLoadTimer.cancel();
		pageLoadTimer = null;

		if (requestAdOnServiceInit) {
			if (VIRE.adSettings != null) {
				Log.i( TAG, "jsReady(): requesting ad after enqueuing it earlier");
				requestAdOnServiceInit = false;
				requestAd( settings.adTimeoutMillis );
			}
		}
	}

	@JavascriptInterface
	/// called from JS - no ad is available
	public void noAdAvailable() {
		Log.i(TAG, "No ad available");

		adRequestInProgress = false;
		adAvailability.state = AdState.Unavailable;
		VIRE.noAdReady();
	}

	@JavascriptInterface
	/// called from JS - ad is available
	public void adAvailable( String adEdn ) {

		adRequestInProgress = false;

		Log.i( TAG, "Got AdSettings.adData: " + adEdn );

		adAvailability.state = AdState.Available;

		VIRE.adSettings.adData = adEdn;
		VIRE.adReady();
	}

	/// starts the ad-request
	public void requestAd( long timeoutMillis ) {

		// TODO: support queueing but then we'd also need to pass a valid adTimeoutMillis
		if (VIRE.adSettings == null) {
			Log.e(TAG, "requestAd(timeoutMillis) called without VIRE.adSettings being set");
			return;
		} else if (pageLoadTimer != null) {
			// worker is still loading
			Log.w(TAG, "requestAd(): Background worker isn't ready, waiting for service");
			requestAdOnServiceInit = true;
			return;
		}

		if (adRequestInProgress) {
			Log.w( TAG, "Ad request is already in progress");
			return;
		}

		adRequestInProgress = true;

		String js = String.format( Locale.US, "vire.ad.room.android.startAdRequest(%d)", timeoutMillis );
		VireSupport.executeJavascript( webview, js );
	}

	@Override
	public void onCreate(){
		Log.i( TAG, "onCreate Service");
	}

	@Override
	public IBinder onBind( Intent intent ){
		Log.v( TAG, "onBind Service");
		return binder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Log.v( TAG, "onUnbind Service");

		if (pageLoadTimer != null) pageLoadTimer.cancel();
		pageLoadTimer = null;

		if (webview != null) webview.destroy();

		return true; // true => call onRebind() on rebind
	}

	class VIRE_Binder extends Binder {
		VIRE_Service getService(){
			return VIRE_Service.this;
		}
	}
}
