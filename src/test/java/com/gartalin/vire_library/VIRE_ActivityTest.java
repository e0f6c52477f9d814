/*
 * Covers VIRE_Activity, which VIRE.showAd starts. The tests check how the ad-settings JSON becomes
 * the foreground page's URL data, how the ad is handed to the page once it is ready, and each way
 * back to the game. Most tests first make an ad available through the background page, since
 * showAd starts nothing before that. assertBackInGame holds the checks every exit shares: the last
 * message, UnityPlayerActivity started again and the activity finishing.
 */
package com.gartalin.vire_library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.webkit.WebView;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * The ad shown in VIRE_Activity, the foreground page's calls and the ways back to the game
 */
public class VIRE_ActivityTest extends VireTestCase {

	/// the last message the game got, and the game's activity started again
	void assertBackInGame( String result, VIRE_Activity activity ) {
		// Runs what was posted to the main thread before the checks.
		idle();
		// Only the last message counts, so earlier exits in the same test don't interfere.
		assertEquals( "VIRE.VIRE_AD_Finished(" + result + ")", UnityPlayer.messages.get( UnityPlayer.messages.size() - 1 ) );
		// getNextStartedActivity consumes the intent, so each restart is seen once across repeated
		// calls.
		Intent started = shadowOf( app ).getNextStartedActivity();
		assertEquals( UnityPlayerActivity.class.getName(), started.getComponent().getClassName() );
		assertTrue( activity.isFinishing() );
	}

	@Test
	public void showAdPlaysTheAvailableAd() throws Exception {
		VIRE_Service servicePage = requestAd( "{}" );
		VIRE.showAd( game );
		// No ad is available yet, so showAd starts no activity.
		assertNull( shadowOf( app ).getNextStartedActivity() );

		servicePage.adAvailable( "ad-data" );
		// vrEnabled false becomes disable_vr true, and vrLoadedDeviceName is passed on as vr_sdk.
		VIRE_Activity activity = showAd( "{\"vrEnabled\":false,\"vrLoadedDeviceName\":\"cardboard\"}" ).get();
		WebView webview = webviewOf( activity );
		JSONObject data = new JSONObject( Uri.parse( shadowOf( webview ).getLastLoadedUrl() ).getQueryParameter( "data" ) );
		assertEquals( true, data.getBoolean( "disable_vr" ) );
		assertEquals( "cardboard", data.getString( "vr_sdk" ) );

		VIRE_Activity page = page( activity );
		page.jsReady();
		idle();
		// The ad data from adAvailable is Base64-encoded without line wraps and quoted into
		// showWorkerAd.
		assertEquals( "vire.ad.room.android.showWorkerAd('" + Base64.encodeToString( "ad-data".getBytes(), Base64.NO_WRAP ) + "');",
				shadowOf( webview ).getLastEvaluatedJavascript() );
	}

	@Test
	public void activityWithoutSettingsFails() {
		// A bare intent, not one built by VIRE.showAd, so the activity has no settings.
		VIRE_Activity activity = Robolectric.buildActivity( VIRE_Activity.class, new Intent( app, VIRE_Activity.class ) ).setup().get();
		assertBackInGame( "Failed", activity );
	}

	@Test
	public void eachWayBackReachesTheGame() throws Exception {
		// One available ad serves all five showings below, with no fresh adAvailable between them.
		requestAd( "{}" ).adAvailable( "ad-data" );

		VIRE_Activity page = page( showAd( null ).get() );
		page.adFinished();
		assertBackInGame( "Finished", page );

		page = page( showAd( null ).get() );
		page.skipAd();
		assertBackInGame( "Skipped", page );

		page = page( showAd( null ).get() );
		// The back button ends the ad as Skipped, just as skipAd does.
		page.onBackPressed();
		assertBackInGame( "Skipped", page );

		ActivityController<VIRE_Activity> controller = showAd( null );
		page = page( controller.get() );
		page.startBrowser( "https://advertiser.example/" );
		// Drops the browser intent so that assertBackInGame sees the game's restart.
		shadowOf( app ).getNextStartedActivity();
		// Returning from the browser through restart and resume ends the ad as Finished.
		controller.pause().stop().restart().start().resume();
		assertBackInGame( "Finished", page );

		controller = showAd( null );
		page = page( controller.get() );
		page.startUnityOnBackButton();
		// After startUnityOnBackButton, a pause and resume ends the ad as Failed.
		controller.pause().resume();
		assertBackInGame( "Failed", page );
	}

	@Test
	public void startBrowserOpensTheSiteExceptOnOculus() throws Exception {
		requestAd( "{}" ).adAvailable( "ad-data" );
		VIRE_Activity page = page( showAd( null ).get() );
		page.startBrowser( "https://advertiser.example/" );
		Intent browser = shadowOf( app ).getNextStartedActivity();
		assertEquals( Intent.ACTION_VIEW, browser.getAction() );
		assertEquals( "https://advertiser.example/", browser.getDataString() );

		// With the device name oculus, startBrowser starts no activity.
		page = page( showAd( "{\"vrLoadedDeviceName\":\"oculus\"}" ).get() );
		page.startBrowser( "https://advertiser.example/" );
		assertNull( shadowOf( app ).getNextStartedActivity() );
	}

	@Test
	public void sendNotificationUsesIconFromUrlOrBundledIcon() throws Exception {
		requestAd( "{}" ).adAvailable( "ad-data" );
		VIRE_Activity page = page( showAd( null ).get() );
		File icon = File.createTempFile( "icon", ".png" );
		icon.deleteOnExit();
		// The 20-pixel width tells this icon apart from the bundled fallback, which is 48 pixels
		// wide.
		ImageIO.write( new BufferedImage( 20, 10, BufferedImage.TYPE_INT_RGB ), "png", icon );

		assertEquals( 20, notification( page, icon.toURI().toString() ).getLargeIcon().getBitmap().getWidth() );
		// An unreadable file URL falls back to the bundled icon.
		Notification fallback = notification( page, "file:/no/such/icon.png" );
		assertEquals( 48, fallback.getLargeIcon().getBitmap().getWidth() );
		assertEquals( "Title", fallback.extras.getCharSequence( Notification.EXTRA_TITLE ).toString() );
		assertEquals( "Text", fallback.extras.getCharSequence( Notification.EXTRA_TEXT ).toString() );
		// The notification's content intent opens the URL given as the first argument.
		assertEquals( "https://advertiser.example/", shadowOf( fallback.contentIntent ).getSavedIntent().getDataString() );
	}

	/// the page asks for a notification; it is posted from another thread
	Notification notification( VIRE_Activity page, String icon ) throws Exception {
		NotificationManager manager = app.getSystemService( NotificationManager.class );
		// Cancels earlier notifications so that posted.get(0) is this call's.
		manager.cancelAll();
		page.sendNotification( "https://advertiser.example/", icon, "Title", "Text" );
		long start = System.currentTimeMillis();
		List<Notification> posted = shadowOf( manager ).getAllNotifications();
		// Polls for up to 5000 ms; if nothing is posted by then, get(0) throws.
		while (posted.isEmpty() && System.currentTimeMillis() - start < 5000) {
			Thread.sleep( 20 );
			posted = shadowOf( manager ).getAllNotifications();
		}
		return posted.get( 0 );
	}
}
