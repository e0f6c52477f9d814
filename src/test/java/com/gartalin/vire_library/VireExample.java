package com.gartalin.vire_library;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start: the game's part, as a Unity game calls VIRE, with the ad-room page's answers played
 * through the `Vire` interface. Prints each URL loaded, each JavaScript evaluated and each message the game got.
 * Run: mvn -B test -Dtest=VireExample
 */
public class VireExample extends VireTestCase {
	private String url = null;
	private String js = null;
	private int messages = 0;

	@Test
	public void showOneAd() throws Exception {
		VIRE.start_VIRE_Service( game, "example-app", "example-advertising-id", "1.0" );
		VIRE.requestAd( "{\"vrEnabled\":false}" );
		idle();
		WebView background = webviewOf( service );
		print( background );

		VIRE_Service backgroundPage = page( service );
		backgroundPage.jsReady();
		idle();
		print( background );
		backgroundPage.adAvailable( "{:ad \"example\"}" );
		print( background );

		// VIRE.showAd( game ), and VIRE_Activity created from the intent it started
		VIRE_Activity activity = showAd( null ).get();
		WebView foreground = webviewOf( activity );
		print( foreground );

		VIRE_Activity foregroundPage = page( activity );
		foregroundPage.jsReady();
		idle();
		print( foreground );
		foregroundPage.adFinished();
		idle();
		print( foreground );
	}

	/// prints what is new: the URL loaded, the JavaScript evaluated, the messages the game got
	private void print( WebView webview ) {
		ShadowWebView shadow = shadowOf( webview );
		if (shadow.getLastLoadedUrl() != null && !shadow.getLastLoadedUrl().equals( url )) System.out.println( "URL:        " + shadow.getLastLoadedUrl() );
		if (shadow.getLastEvaluatedJavascript() != null && !shadow.getLastEvaluatedJavascript().equals( js )) System.out.println( "JavaScript: " + shadow.getLastEvaluatedJavascript() );
		url = shadow.getLastLoadedUrl();
		js = shadow.getLastEvaluatedJavascript();
		while (messages < UnityPlayer.messages.size()) System.out.println( "Game got:   " + UnityPlayer.messages.get( messages++ ) );
	}
}
