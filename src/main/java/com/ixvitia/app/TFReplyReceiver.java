/*
 * Handles the notification's reply action. It posts the typed text, the stored reply key and the
 * target uid as JSON to the server's reply endpoint on a background thread. A 200 response cancels
 * the notification by its tag. Any other outcome re-posts the notification through TFNotify with a
 * message chosen from the status code.
 */
package com.ixvitia.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.RemoteInput;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONObject;

/** يستقبل الردّ من شريط الإشعارات ويرسله سيرفريًّا عبر /push/reply؛ يلغي الإشعار عند النجاح أو يعرض سبب الفشل. */
public class TFReplyReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent in) {
        Bundle r = RemoteInput.getResultsFromIntent(in);
        final String text = (r != null && r.getCharSequence("tf_text") != null) ? r.getCharSequence("tf_text").toString().trim() : "";
        // Empty or whitespace-only text does nothing and leaves the notification as it is.
        if (text.isEmpty()) return;
        // goAsync keeps the broadcast alive after onReceive returns, until pr.finish is called.
        final PendingResult pr = goAsync();
        new Thread(new Runnable() { @Override public void run() {
            // The default message covers network errors and any status code not handled below.
            boolean ok = false; String fail = "تعذر إرسال الرد، افتح التطبيق وجرّب";
            HttpURLConnection c = null;
            try {
                SharedPreferences sp = ctx.getSharedPreferences("tf", Context.MODE_PRIVATE);
                JSONObject b = new JSONObject();
                b.put("k", sp.getString("rk", "")); b.put("to", in.getStringExtra("to")); b.put("text", text);
                c = (HttpURLConnection) new URL("https://api.chatapp.example/push/reply").openConnection();
                c.setRequestMethod("POST"); c.setConnectTimeout(12000); c.setReadTimeout(15000); c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream os = c.getOutputStream(); os.write(b.toString().getBytes("UTF-8")); os.close();
                // Only 200 counts as success. A 403 or 401 replaces the default message with a
                // more specific one.
                int code = c.getResponseCode(); ok = (code == HttpURLConnection.HTTP_OK);
                if (code == HttpURLConnection.HTTP_FORBIDDEN) fail = "ما بتقدر ترد على هالشخص من هون (حظر، أو الخاص مقفول، أو فيها رابط)";
                if (code == HttpURLConnection.HTTP_UNAUTHORIZED) fail = "افتح التطبيق مرة لتقدر ترد من الإشعار";
            } catch (Exception e) { /* تعذّر الاتصال ⇒ تُعرض رسالة الفشل */ }
            finally { if (c != null) c.disconnect(); }
            try {
                if (ok) { NotificationManagerCompat.from(ctx).cancel(in.getStringExtra("tag"), 0); }
                else {
                    // TFNotify stored this extra as a HashMap. When it is missing, no failure
                    // notification is shown.
                    HashMap<String, String> d = (HashMap<String, String>) in.getSerializableExtra("d");
                    if (d != null) TFNotify.show(ctx, d, null, fail);
                }
            } catch (Exception e) {}
            // Both blocks catch their exceptions, so finish is always reached and the async
            // broadcast is released.
            pr.finish();
        }}).start();
    }
}
