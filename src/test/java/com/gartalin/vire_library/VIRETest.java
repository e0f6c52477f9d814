/*
 * Drives the game's static VIRE calls against the VIRE_Service that VireTestCase binds, then plays
 * the background page's answers through its "Vire" interface. Each test checks what came out: the
 * URL loaded, the JavaScript evaluated, the messages UnityPlayer got, the broadcasts and the
 * service bindings. Each test relies on VireTestCase having reset VIRE's static fields, and on
 * idle() to run what was posted to the main thread before checking.
 */
package com.gartalin.vire_library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.net.Uri;
import android.webkit.WebView;

import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;

/**
 * The game's calls to VIRE and the background page's answers
 */
public class VIRETest extends VireTestCase {

	@Test
	public void startServiceLoadsBackgroundAdRoom() throws Exception {
		VIRE.start_VIRE_Service( game, "app-1", "adv-1", "1.2" );
		idle();

		// The query carries the API version, the webview mode and a JSON "data" parameter, whose
		// bundle_id must be the app's own package name.
		Uri url = Uri.parse( shadowOf( webviewOf( service ) ).getLastLoadedUrl() );
		assertEquals( "2", url.getQueryParameter( "api-version" ) );
		assertEquals( "background", url.getQueryParameter( "android-webview-mode" ) );
		JSONObject data = new JSONObject( url.getQueryParameter( "data" ) );
		assertEquals( "app-1", data.getString( "app_uuid" ) );
		assertEquals( "adv-1", data.getString( "advertising_id" ) );
		assertEquals( "1.2", data.getString( "version_name" ) );
		assertEquals( app.getPackageName(), data.getString( "bundle_id" ) );
	}

	@Test
	public void requestAdRunsOncePageIsReadyAndReportsTheAnswer() throws Exception {
		requestAd( "{}" );
		// The request is evaluated only once the page is ready, which VireTestCase.requestAd
		// brings about by calling jsReady.
		assertEquals( "vire.ad.room.android.startAdRequest(3000)", shadowOf( webviewOf( service ) ).getLastEvaluatedJavascript() );

		VIRE_Service page = page( service );
		page.adAvailable( "ad-data" );
		// HasAd goes to VIRE_AD_Callback, while NoAd below goes to VIRE_AD_Finished, and the first
		// broadcast carries the ad-ready action.
		assertEquals( Arrays.asList( "VIRE.VIRE_AD_Callback(HasAd)" ), UnityPlayer.messages );
		assertEquals( VIRE.AD_READY_BROADCAST, shadowOf( app ).getBroadcastIntents().get( 0 ).getAction() );

		// A second request on the same ready page; its answer is the second message, at index 1.
		VIRE.requestAd( "{}" );
		page.noAdAvailable();
		assertEquals( "VIRE.VIRE_AD_Finished(NoAd)", UnityPlayer.messages.get( 1 ) );
		assertEquals( AdState.Unavailable, service.adAvailability.state );
	}

	@Test
	public void requestAdWithoutSettingsFails() {
		// No start_VIRE_Service call came first, so there are no settings and Failed arrives
		// without any idle().
		VIRE.requestAd( "{}" );
		assertEquals( Arrays.asList( "VIRE.VIRE_AD_Finished(Failed)" ), UnityPlayer.messages );
	}

	@Test
	public void pageNotReadyInTimeIsLoadedAgain() throws Exception {
		VireSettings settings = new VireSettings();
		settings.pageLoadTimeoutMillis = 1000;
		VIRE.start_VIRE_Service( game, settings );
		idle();
		// Forced to Available so that its reset to Unavailable shows the 1000 ms timeout fired.
		service.adAvailability.state = AdState.Available;
		WebView webview = webviewOf( service );
		String url = shadowOf( webview ).getLastLoadedUrl();
		// The blank page never calls jsReady, and the timeout runs on the real clock, hence the
		// polling with Thread.sleep below.
		webview.loadUrl( "about:blank" );

		long start = System.currentTimeMillis();
		while (service.adAvailability.state == AdState.Available && System.currentTimeMillis() - start < 3000) Thread.sleep( 20 );
		assertEquals( AdState.Unavailable, service.adAvailability.state );

		// an ad requested before the retry waits for the reloaded page
		VIRE.requestAd( "{}" );
		idle();
		// Nothing is evaluated while the page isn't ready; the request is held.
		assertNull( shadowOf( webview ).getLastEvaluatedJavascript() );
		while (shadowOf( webview ).getLastLoadedUrl().equals( "about:blank" ) && System.currentTimeMillis() - start < 6000) {
			Thread.sleep( 20 );
			idle();
		}
		VIRE_Service page = page( service );
		page.jsReady();
		idle();
		assertEquals( url, shadowOf( webview ).getLastLoadedUrl() );
		// The reload is expected no sooner than 2000 ms after the polling began.
		assertTrue( System.currentTimeMillis() - start >= 2000 );
		// The held request runs on the reloaded page once it is ready.
		assertEquals( "vire.ad.room.android.startAdRequest(3000)", shadowOf( webview ).getLastEvaluatedJavascript() );
	}

	@Test
	public void stopUnbindsRunningService() {
		VIRE.start_VIRE_Service( game, "app-1", "adv-1", "1.2" );
		idle();
		// ActivityManager reports no running VIRE_Service here, so stopping unbinds nothing.
		VIRE.stop_VIRE_Service( game );
		assertTrue( shadowOf( app ).getUnboundServiceConnections().isEmpty() );

		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName( app, VIRE_Service.class );
		// Once VIRE_Service is listed as running, stopping unbinds exactly one connection.
		shadowOf( (ActivityManager) app.getSystemService( ActivityManager.class ) ).setServices( Collections.singletonList( running ) );
		VIRE.stop_VIRE_Service( game );
		assertEquals( 1, shadowOf( app ).getUnboundServiceConnections().size() );
	}
}
