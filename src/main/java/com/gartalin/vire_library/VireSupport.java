/*
 * Builds and drives the full-screen WebView that shows ads, then hands control back to Unity.
 * makeWebView configures a black, immersive, JavaScript-enabled view. loadUrl composes the ad URL
 * through adRoomUrl, starts a timeout timer and posts the load to the main thread, and
 * executeJavascript posts scripts into the same view. startUnityApplication reports the AdResult
 * to Unity and launches UnityPlayerActivity between the interface's pre and post hooks. The Timer
 * from loadUrl calls pageLoadFailed after the configured delay unless the caller cancels it, so
 * cancelling it is the caller's job.
 */
package com.gartalin.vire_library;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Support methods for VIRE
 *
 */

class VireSupport {
    private static final String TAG = "VIRE_Support";

    /**
     * Creates the view on the interface's context with JavaScript and DOM storage on, and exposes
     * that context to page script under the name Vire; the caller still has to attach the returned
     * view to a layout.
     */
    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    static WebView makeWebView(VireInterface vire) {

        WebView webview = new WebView(vire.getContext());

        webview.getSettings().setJavaScriptEnabled(true);
        // Autoplay without a user tap is only switched on above Jelly Bean, so older devices keep
        // the default gesture requirement.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN)
            webview.getSettings().setMediaPlaybackRequiresUserGesture(false);
        webview.getSettings().setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Log.w(TAG, "Enabling webview-debugging");
            WebView.setWebContentsDebuggingEnabled(true);
        }
        webview.addJavascriptInterface(webview.getContext(), "Vire");
        webview.getSettings().setBuiltInZoomControls(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From Lollipop, compatibility mode lets an HTTPS page load some HTTP subresources
            // instead of blocking all of them.
            webview.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        // Only onReceivedError acts, by logging code, URL and description; URL overriding keeps
        // the default and onPageFinished is empty, so nothing here cancels the load timer.
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return super.shouldOverrideUrlLoading(view, url);
            }
            @Override
            public void onPageFinished(WebView view, String url) {
            }
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.e(TAG, String.format(Locale.US, "onReceivedError: (%d) %s: %s", errorCode, failingUrl, description));
            }
        });


        int flags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;

        // IMMERSIVE keeps the hidden status and navigation bars hidden until the user swipes from
        // an edge, rather than bringing them back on the first touch.
        flags |= View.SYSTEM_UI_FLAG_IMMERSIVE;

        webview.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webview.setSystemUiVisibility(flags);
        webview.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        webview.setBackgroundColor(Color.parseColor("#000000"));
        return webview;
    }

    /**
     * Runs on the main looper. Exceptions from preUnityHook are logged and swallowed so the
     * hand-off still happens, and the result string goes to the Unity object VIRE via
     * VIRE_AD_Finished before the activity starts. UnityPlayerActivity is started only if it
     * resolves, but postUnityHook runs either way and its exceptions are not caught.
     */
    static void startUnityApplication(final VireInterface vire, final AdResult result) {
        Log.i(TAG, "Starting Unity");
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    vire.preUnityHook();
                } catch(Exception e) {
                    Log.e(TAG, "Error in preUnityHook: " + e.getMessage());
                }
                UnityPlayer.UnitySendMessage("VIRE", "VIRE_AD_Finished", result.toString());
                Intent intent = new Intent(vire.getContext(), UnityPlayerActivity.class);
                ActivityInfo activityInfo = intent.resolveActivityInfo(vire.getContext().getPackageManager(), 0);
                if (activityInfo != null){
                    vire.getContext().startActivity(intent);
                } else {
                    Log.e(TAG, "Couldn't find UnityPlayerActivity");
                }
                vire.postUnityHook();
            }
        });
    }

    /**
     * Returns the ad URL as text. With a mode other than Background it carries only api-version
     * and data, while Background adds android-webview-mode=background. On a JSONException the data
     * parameter is left out and the URL is still returned.
     */
    private static String adRoomUrl(Context context, VireSettings settings, AdSettings adSettings, AppMode mode) {
        // Builds the ad URL with the api version, the webview mode and the device data as a JSON query parameter

        Uri.Builder  builder = Uri.parse(settings.adUrl).buildUpon();
        builder.appendQueryParameter("api-version", String.valueOf(VIRE.API_VERSION));
        if (mode == AppMode.Background) {
            builder.appendQueryParameter("android-webview-mode", "background");
        }
        JSONObject json = new JSONObject();
        try {
            final DisplayMetrics displayMetrics = new DisplayMetrics();
            WindowManager windowManager = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
            windowManager.getDefaultDisplay().getMetrics(displayMetrics);

            PackageManager packageManager = context.getPackageManager();

            boolean gyroExists = packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE);
            String deviceID = Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);

            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                // Physical display size, reported as the larger side for width and the smaller side for height
                Display display = windowManager.getDefaultDisplay();
                Display.Mode displayMode = display.getMode();
                // Example: a display mode of 1080 by 2340 gives width 2340 and height 1080,
                // whatever the current orientation.
                long phys_screen_width = Math.max(displayMode.getPhysicalWidth(), displayMode.getPhysicalHeight());
                long phys_screen_height = Math.min(displayMode.getPhysicalWidth(), displayMode.getPhysicalHeight());
                json.put("phys_screen_width", phys_screen_width );
                json.put("phys_screen_height", phys_screen_height );
            }

            ActivityManager actManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
            actManager.getMemoryInfo(memInfo);

            // Divides by ten to the ninth, giving decimal gigabytes: a totalMem of 4,000,000,000
            // bytes is sent as 4.0.
            float memoryInGB = memInfo.totalMem / 1000000000.f;

            // Without adSettings, disable_vr and vr_sdk are left out of the JSON, and the other
            // fields are still sent.
            if(adSettings != null)
            {
                json.put("disable_vr", !adSettings.vrEnabled);
                json.put("vr_sdk", VIRE.adSettings.vrLoadedDeviceName);
            }



            json.put("device_id", deviceID);
            json.put("app_uuid", settings.app_id);

            json.put("model", Build.MODEL );
            json.put("sdk" , Build.VERSION.SDK_INT );
            json.put("screen_width" , displayMetrics.widthPixels );
            json.put("screen_height" , displayMetrics.heightPixels );
            json.put("density_dpi" , displayMetrics.densityDpi );
            json.put("scaled_density" , displayMetrics.scaledDensity );
            json.put("device_memory" , memoryInGB );
            json.put("gyroscope" , gyroExists );

            json.put("bundle_id" , settings.bundleId );
            json.put("version_name" , settings.app_version );

            json.put("advertising_id", settings.advertisingId );
            // The whole JSON object travels in this one query parameter, which Uri.Builder
            // percent-encodes.
            builder.appendQueryParameter("data", json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            Log.wtf(TAG, "Json is broken", e);
        }
        return builder.build().toString();
    }

    /**
     * Runs pageLoadFailed once for url after millis milliseconds, on the Timer's own background
     * thread rather than the main thread; the returned Timer is the only handle for cancelling it.
     */
    private static Timer startPageLoadTimer(final VireInterface vire, final String url, long millis) {
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Log.e(TAG, "Timeout for loading URL: " + url);
                vire.pageLoadFailed(url);
            }
        }, millis);
        return timer;
    }

    /**
     * The URL is built and the timer started on the calling thread before the load is posted, so
     * the timeout also covers the wait for the main looper. The returned timer must be cancelled
     * once loading succeeds, or pageLoadFailed still fires.
     */
    static Timer loadUrl(final VireInterface vire,
                         final WebView webView,
                         final VireSettings settings,
                         final AdSettings adSettings,
                         final AppMode mode) {
        final String url = adRoomUrl(vire.getContext(), settings, adSettings, mode);
        Timer timer = startPageLoadTimer(vire, url, settings.pageLoadTimeoutMillis);
        // Unlike the other posts, this handler takes its looper from the context, which gives the
        // same main thread.
        Handler mainHandler = new Handler(vire.getContext().getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(url);
            }
        });
        return timer;
    }

    /**
     * Opens url in whatever app handles ACTION_VIEW; if none does, startActivity throws
     * ActivityNotFoundException to the caller.
     */
    static void startBrowser(VireInterface vire, String url) {
        Log.i(TAG, "startBrowser " + url);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        vire.getContext().startActivity(intent);
    }

    /**
     * Posts s to the main thread and evaluates it without a result callback. At API level 18 and
     * below, the script is logged but never run.
     */
    static void executeJavascript(final WebView webView, final String s) {
        Log.i(TAG, "Evaluating javascript: " + s);
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    webView.evaluateJavascript(s, null);
                }
            }
        });
    }
}
