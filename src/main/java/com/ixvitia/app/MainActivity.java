/*
 * Hosts the Capacitor web app and exposes a JavaScript object named TFSecure to page code. Through
 * it the page can toggle screen-capture blocking and keep-screen-on, read the device id, and store
 * the reply user id and key in the "tf" preferences, which the notification classes read later.
 * onCreate waits for the bridge to build its WebView, then widens the viewport and registers the
 * bridge. It also installs an insets listener that turns system bars, cutout and keyboard insets
 * into WebView margins. Each step sits in its own try, so a failure skips only that step.
 */
package com.ixvitia.app;

import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    /** جسر JS: تشغيل/إلغاء FLAG_SECURE (منع لقطات الشاشة/التسجيل) من واجهة الويب، ويُنفَّذ على الخيط الرئيسي. */
    public class SecureBridge {
        @JavascriptInterface
        public void set(final boolean on) {
            // JavascriptInterface calls arrive on a WebView background thread, so the window-flag
            // change is posted to the UI thread.
            runOnUiThread(new Runnable() { @Override public void run() {
                if (on) getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
            }});
        }
        /** معرّف الجهاز (android_id)، أو نص فارغ عند الفشل. */
        @JavascriptInterface
        public String deviceId() {
            // Any exception becomes an empty string, so the page gets "" instead of a JavaScript
            // error.
            try { return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID); } catch (Exception e) { return ""; }
        }
        // يحفظ معرّف المستخدم ومفتاح الردّ ليستعملهما TFNotify وTFReplyReceiver عند «الردّ من الإشعار».
        @JavascriptInterface
        public void setReplyKey(String uid, String key) {
            // Null arguments are stored as "", and TFNotify treats an empty "rk" as no reply key.
            getSharedPreferences("tf", MODE_PRIVATE).edit().putString("ru", uid == null ? "" : uid).putString("rk", key == null ? "" : key).apply();
        }
        @JavascriptInterface
        public String replyUid() { return getSharedPreferences("tf", MODE_PRIVATE).getString("ru", ""); }
        @JavascriptInterface
        public String replyKey() { return getSharedPreferences("tf", MODE_PRIVATE).getString("rk", ""); }
        // منع نوم الشاشة (FLAG_KEEP_SCREEN_ON) من واجهة الويب، ويُنفَّذ على الخيط الرئيسي.
        @JavascriptInterface
        public void awake(final boolean on) {
            runOnUiThread(new Runnable() { @Override public void run() {
                if (on) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }});
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must run before the code below, which reads the bridge's WebView.
        super.onCreate(savedInstanceState);
        // viewport واسع مع ملاءمة المحتوى لعرض الشاشة.
        try { WebSettings s = getBridge().getWebView().getSettings();
              s.setUseWideViewPort(true); s.setLoadWithOverviewMode(true); } catch (Exception e) {}
        // جسر TFSecure لواجهة الويب.
        try { getBridge().getWebView().addJavascriptInterface(new SecureBridge(), "TFSecure"); } catch (Exception e) {}
        // هامش للـ WebView بقدر أشرطة النظام والقطع ولوحة المفاتيح، كي لا يختفي المحتوى تحتها.
        try { final WebView wv = getBridge().getWebView();
            ViewCompat.setOnApplyWindowInsetsListener(wv, new OnApplyWindowInsetsListener() {
                @Override
                public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat i) {
                    // Per side, the combined mask gives the largest of the three inset types. For
                    // example, a 48 bottom navigation bar plus a 300 keyboard gives a bottom of
                    // 300.
                    Insets sys = i.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout() | WindowInsetsCompat.Type.ime());
                    ViewGroup.MarginLayoutParams mp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
                    // Margins are only reset when they change, because setLayoutParams requests a
                    // new layout that can lead to another insets pass.
                    if (mp.leftMargin != sys.left || mp.topMargin != sys.top || mp.rightMargin != sys.right || mp.bottomMargin != sys.bottom) {
                        mp.setMargins(sys.left, sys.top, sys.right, sys.bottom);
                        v.setLayoutParams(mp);
                    }
                    // Returning CONSUMED keeps child views from adding the same insets a second
                    // time.
                    return WindowInsetsCompat.CONSUMED;
                }
            });
            // Requests the first insets pass now instead of waiting for the next change.
            ViewCompat.requestApplyInsets(wv); } catch (Exception e) {}
    }
}
