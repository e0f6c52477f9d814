package com.gartalin.vire_library;

import android.content.Context;

/**
 * What VireSupport needs from the owner of a VIRE webview (VIRE_Service and VIRE_Activity)
 */
interface VireInterface {
	/// context to build the webview with and to start activities from
	Context getContext();

	/// the page didn't call jsReady() in time
	void pageLoadFailed( String url );

	/// called before returning to unity
	void preUnityHook();

	/// called after returning to unity
	void postUnityHook();

	/// called from JS when the page is ready
	void jsReady();
}
