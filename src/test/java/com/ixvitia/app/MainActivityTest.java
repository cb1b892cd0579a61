/*
 * Exercises the app's launcher activity under Robolectric: before each test it is built and fully
 * set up, its WebView is taken from the activity's bridge, and the JavaScript object registered
 * under "TFSecure" is pulled from that WebView's shadow. Tests then call the bridge's methods
 * directly and check the WebView settings, the page served for the local origin, window flags, the
 * stored reply values, the device id and how window insets become margins. Flag changes are posted
 * to the main looper, so each such call must be followed by idling it before asserting.
 */
package com.ixvitia.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.provider.Settings;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    MainActivity activity;
    WebView webView;
    MainActivity.SecureBridge bridge;

    /** Starts the activity that the manifest's launcher intent names, as the launcher would. */
    @Before
    public void start() throws Exception {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.android.webview";
        webViewPackage.versionName = "120.0";
        // The current WebView package is registered before the activity is built, so a lookup of
        // it during setup returns this package rather than nothing.
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        Context ctx = RuntimeEnvironment.getApplication();
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        // Taking the class from the launch intent tests whatever the manifest declares as
        // launcher; asSubclass throws ClassCastException if that class is not a MainActivity.
        Class<? extends MainActivity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(MainActivity.class);
        activity = Robolectric.buildActivity(cls, launch).setup().get();
        webView = activity.getBridge().getWebView();
        // Yields null if no interface of that name was added, which the first test asserts
        // against.
        bridge = (MainActivity.SecureBridge) shadowOf(webView).getJavascriptInterface("TFSecure");
    }

    @Test
    public void startHostsWebAppWithWideViewportAndBridge() {
        assertTrue(webView.getSettings().getUseWideViewPort());
        assertTrue(webView.getSettings().getLoadWithOverviewMode());
        assertNotNull(bridge);
        assertEquals("https://localhost", shadowOf(webView).getLastLoadedUrl());
        WebResourceRequest page = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("https://localhost/"); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
        // The request for the root of the local origin goes through the WebView client's
        // interceptor, which must answer with the bundled page; the "\\A" delimiter makes next()
        // return the whole stream.
        WebResourceResponse served = shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, page);
        assertTrue(new Scanner(served.getData(), "UTF-8").useDelimiter("\\A").next().contains("<title>تعارفنا</title>"));
    }

    @Test
    public void setAndAwakeToggleWindowFlagsOnUiThread() {
        int secure = WindowManager.LayoutParams.FLAG_SECURE, awake = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        bridge.set(true);
        bridge.awake(true);
        // Without idling, the flags are still unchanged here because the bridge applies them on
        // the UI thread.
        ShadowLooper.idleMainLooper();
        // Masking with both flags ignores any other flags the window carries; after set(false)
        // only the keep-on bit remains, and after awake(false) the masked value is 0.
        assertEquals(secure | awake, activity.getWindow().getAttributes().flags & (secure | awake));
        bridge.set(false);
        ShadowLooper.idleMainLooper();
        assertEquals(awake, activity.getWindow().getAttributes().flags & (secure | awake));
        bridge.awake(false);
        ShadowLooper.idleMainLooper();
        assertEquals(0, activity.getWindow().getAttributes().flags & (secure | awake));
    }

    @Test
    public void deviceIdIsAndroidId() {
        // Writing the id after the activity has started shows that deviceId reads ANDROID_ID on
        // each call.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals("a1b2c3", bridge.deviceId());
    }

    @Test
    public void replyKeyIsStoredAndNullBecomesEmpty() {
        bridge.setReplyKey("u1", "k1");
        assertEquals("u1", bridge.replyUid());
        assertEquals("k1", bridge.replyKey());
        bridge.setReplyKey(null, null);
        assertEquals("", bridge.replyUid());
        assertEquals("", bridge.replyKey());
    }

    @Test
    public void largestInsetPerSideBecomesWebViewMargin() {
        WindowInsetsCompat insets = new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 24, 0, 48))
                .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 300)).build();
        // The insets listener must report the insets as consumed.
        assertTrue(ViewCompat.dispatchApplyWindowInsets(webView, insets).isConsumed());
        ViewGroup.MarginLayoutParams mp = (ViewGroup.MarginLayoutParams) webView.getLayoutParams();
        assertEquals(24, mp.topMargin);
        assertEquals(300, mp.bottomMargin);
        assertEquals(0, mp.leftMargin);
    }
}
