package com.gartalin.vire_library;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

/**
 * VIRE static API
 */

public class VIRE {
	private static final String TAG = "VIRE";

	static long API_VERSION = 2;

	private static VIRE_Service service = null;

	private static VireSettings settings = null;

	// use enqueuing because unity asynchronously triggers requestAd()
	private static boolean adRequestEnqueued = false;

	public final static String AD_READY_BROADCAST = "vire.ad.ready";

	/// the adSettings of our next ad
	static AdSettings adSettings = null;

	/// simple start with plain values
	public static void start_VIRE_Service( Activity mainActivity, String vire_app_id, String advertising_id, String app_version ) {
		if (!apiLevelSupported()) return;

		VireSettings settings = new VireSettings();
		settings.app_id = vire_app_id;
		settings.app_version = app_version;
		settings.advertisingId = advertising_id;
		settings.bundleId = mainActivity.getPackageName();

		start_VIRE_Service( mainActivity, settings );
	}

	private static boolean apiLevelSupported(){
		if ( Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2 ) return true;
		Log.e(TAG,"Android API LEVEL is to old. - " + Build.VERSION.SDK_INT + " <= 18");
		return false;
	}

	public static void start_VIRE_Service( Activity mainActivity, VireSettings settings_ ) {
		settings = settings_;

		// workaround static to non-static: bind the service through the activity
		Intent service2run = new Intent(mainActivity.getBaseContext(), VIRE_Service.class);
		mainActivity.bindService(service2run, serviceConnection, Context.BIND_AUTO_CREATE);
	}

	public static void stop_VIRE_Service( Activity mainActivity ) {
		if (VIREServiceRunning( mainActivity, VIRE_Service.class)) {
			Log.i( TAG, "Unbind VIRE Service" );
			mainActivity.unbindService( serviceConnection );
			service = null;
		} else {
			Log.i( TAG, "VIRE Service is not running" );
		}
	}


	/// (async ad-state fetch via unity)
	public static void requestAd( String adSettingsJson ) {

		if (settings == null) {
			Log.e( TAG, "Tried to request an adSettings without assigning `settings` first");
			adFailed();
			return;
		}

		AdSettings asObj = new AdSettings( adSettingsJson );
		requestAdImpl( settings.adTimeoutMillis, asObj );
	}

	/// (async ad-state fetch via unity)
	public static void requestAd( AdSettings asObj ) {

		if (settings == null) {
			Log.e( TAG, "Tried to request an adSettings without assigning `settings` first");
			adFailed();
			return;
		}

		requestAdImpl( settings.adTimeoutMillis, asObj );
	}

	/// (async ad-state fetch via unity)
	public static void requestAd(long timeoutMillis, String adSettingsJson ) {

		AdSettings asObj = new AdSettings(adSettingsJson);
		requestAdImpl( timeoutMillis, asObj );
	}

	/// (async ad-state fetch via unity)
	public static void requestAd( long timeoutMillis, AdSettings asObj ) {
		requestAdImpl( timeoutMillis, asObj );
	}

	/// implementation
	static public void requestAdImpl( long timeoutMillis, AdSettings asObj ) {

		adSettings = asObj;

		if (service == null) {
			Log.e(TAG, "Tried to request an adSettings while service isn't running");
			adRequestEnqueued = true;
			return;
		}

		// don't send json since this function might be called alone via usual C# API
		Log.i( TAG, "requestAd, timeout: " + timeoutMillis + " adSettings: " + asObj.toString() );

		service.requestAd( timeoutMillis);
	}

	private static ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.i( TAG, "onServiceDisconnected " + name );
			service = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder iBinder) {
			Log.i( TAG, "onServiceConnected " + name );

			VIRE_Service.VIRE_Binder localBinder = (VIRE_Service.VIRE_Binder)iBinder;
			VIRE_Service vireService = localBinder.getService();

			// initialize service
			vireService.initialize( settings );
			service = vireService;

			// if requested ad while service wasn't running (probably first time), we have
			//  to request the ad now that the service is ready
			if (adRequestEnqueued) {
				if (adSettings != null) {
					Log.i( TAG, "Service initialized and adRequest is enqueued. Running requestAd()" );

					adRequestEnqueued = false;
					requestAd( adSettings );
				}
			}
		}
	};

	/**
	 * showAd - shows an ad
	 * @param callerActivity The caller activity that wants to launch VIRE
	 */
	public static void showAd( Activity callerActivity ) {
		showAd( callerActivity, null );
	}

	/**
	 * showAd - shows an ad
	 * @param callerActivity 	The caller activity that wants to launch VIRE
	 * @param adSettingsJson 	Optional AdSettings json; its vrEnabled and vrLoadedDeviceName override the current values
	 */
	public static void showAd( Activity callerActivity, String adSettingsJson ) {
		if (!apiLevelSupported()) return;

		Log.i( TAG, "Triggering ad" );

		if (service == null) {
			Log.e(TAG, "Tried to trigger ad while service isn't running");
			return;
		}

		if (service.adAvailability.state != AdState.Available) {
			Log.w(TAG, "No ad available, skipping");
			return;
		}

		if (adSettings == null) {
			Log.e( TAG, "Tried to trigger ad without prior calling `VIRE.requestAd()`");
			return;
		}

		// - override some adSettings with updated values, e.g. vrEnabled which gets refreshed a lot
		if (adSettingsJson != null) {
			AdSettings newAdSettings = new AdSettings(adSettingsJson);
			adSettings.vrEnabled = newAdSettings.vrEnabled;
			adSettings.vrLoadedDeviceName = newAdSettings.vrLoadedDeviceName;
		}

		// - launch our webview and show fullscreen ad
		Intent intent = new Intent( callerActivity, VIRE_Activity.class );
		intent.putExtra( VIRE_Activity.VIRE_AD_SETTINGS, adSettings );
		intent.putExtra( VIRE_Activity.VIRE_SETTINGS, settings );
		callerActivity.startActivity(intent);
	}

	private static boolean VIREServiceRunning(Activity mainActivity, Class<?> serviceClass) {
		ActivityManager manager = (ActivityManager) mainActivity.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo runningService : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(runningService.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * adReady - called when ad is ready to show
	 * - send callback to C# with information about ad
	 */
	static void adReady() {
		Log.i( TAG, "adReady" );

		adRequestEnqueued = false;

		// TODO: convert info back into json and send?
		UnityPlayer.UnitySendMessage("VIRE", "VIRE_AD_Callback", AdResult.HasAd.toString());

		// broadcast that the ad is ready
		Intent VIREAdReadyIntent = new Intent();
		VIREAdReadyIntent.setAction( AD_READY_BROADCAST );
		service.getContext().sendBroadcast(VIREAdReadyIntent);
	}

	/**
	 * noAdReady - called when no ad is available
	 */
	static void noAdReady() {
		Log.e(TAG, "noAdReady");

		adRequestEnqueued = false;

		UnityPlayer.UnitySendMessage("VIRE", "VIRE_AD_Finished", AdResult.NoAd.toString());
	}

	/**
	 * adFailed - called when an ad request fails
	 */
	static void adFailed() {
		Log.e(TAG, "adFailed");

		adRequestEnqueued = false;

		UnityPlayer.UnitySendMessage("VIRE", "VIRE_AD_Finished", AdResult.Failed.toString());
	}
}
