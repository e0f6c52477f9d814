package com.gartalin.vire_library;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.webkit.WebView;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The game's activity and the system's part: VIRE_Service ready to be bound, VIRE's static state reset
 */
@RunWith(RobolectricTestRunner.class)
public abstract class VireTestCase {
	Application app;
	Activity game;
	VIRE_Service service;
	List<VIRE_Activity> shown = new ArrayList<>();

	@Before
	public void setUpGame() throws Exception {
		for (String name : new String[] { "service", "settings", "adSettings", "adRequestEnqueued" }) {
			Field f = VIRE.class.getDeclaredField( name );
			f.setAccessible( true );
			f.set( null, f.getType() == boolean.class ? false : null );
		}
		UnityPlayer.messages.clear();
		app = RuntimeEnvironment.getApplication();
		game = Robolectric.buildActivity( UnityPlayerActivity.class ).setup().get();
		service = Robolectric.buildService( VIRE_Service.class ).create().get();
		shadowOf( app ).setComponentNameAndServiceForBindService( new ComponentName( app, VIRE_Service.class ), service.onBind( null ) );
	}

	/// no page-load timer outlives its test
	@After
	public void stopPageTimers() {
		service.onUnbind( null );
		for (VIRE_Activity activity : shown) activity.preUnityHook();
		idle();
	}

	/// runs what was posted to the main thread
	static void idle() {
		shadowOf( Looper.getMainLooper() ).idle();
	}

	/// the webview that VIRE_Service or VIRE_Activity made
	static WebView webviewOf( Object owner ) throws Exception {
		Field f = owner.getClass().getDeclaredField( "webview" );
		f.setAccessible( true );
		return (WebView) f.get( owner );
	}

	/// the `Vire` interface that the page calls
	@SuppressWarnings("unchecked")
	static <T> T page( Object owner ) throws Exception {
		return (T) shadowOf( webviewOf( owner ) ).getJavascriptInterface( "Vire" );
	}

	/// the game starts the service and requests an ad; the page gets ready
	VIRE_Service requestAd( String adSettingsJson ) throws Exception {
		VIRE.start_VIRE_Service( game, "app-1", "adv-1", "1.2" );
		VIRE.requestAd( adSettingsJson );
		idle();
		VIRE_Service page = page( service );
		page.jsReady();
		idle();
		return page;
	}

	/// the game shows the ad; VIRE_Activity is created from the started intent
	ActivityController<VIRE_Activity> showAd( String adSettingsJson ) throws Exception {
		VIRE.showAd( game, adSettingsJson );
		ActivityController<VIRE_Activity> controller = Robolectric.buildActivity( VIRE_Activity.class, shadowOf( game ).getNextStartedActivity() ).setup();
		idle();
		shown.add( controller.get() );
		return controller;
	}
}
