/*
 * Builds and posts one notification from a string map. It is used for incoming messages and to
 * re-post a notification with failure text after a failed reply. The tag names both the
 * notification slot and the PendingIntent request code, so a new notification with the same tag
 * replaces the old one and its intents. The full map travels inside the reply intent so
 * TFReplyReceiver can rebuild the same notification.
 */
package com.ixvitia.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.RemoteInput;

import java.util.HashMap;
import java.util.Map;

/** إشعار موحّد مع زر «رد»؛ يُستخدم من TFMessagingService، ومن TFReplyReceiver لعرض رسالة الفشل (failTxt). */
public class TFNotify {
    /**
     * Missing keys read as "", so later code never has to handle null.
     */
    static String val(Map<String, String> d, String k) { String v = d.get(k); return v == null ? "" : v; }

    public static void show(Context ctx, Map<String, String> d, String msgId, String failTxt) {
        String title = val(d, "title");
        String body  = val(d, "body");
        String tag   = val(d, "tag");
        // With no tag, all notifications share the single "tf" slot and replace each other.
        if (tag.isEmpty()) tag = "tf";

        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is only created on API 26 and above, and only once; later calls reuse
            // it.
            if (nm != null && nm.getNotificationChannel("main") == null) {
                NotificationChannel ch = new NotificationChannel("main", "تعارفنا", NotificationManager.IMPORTANCE_HIGH);
                ch.setDescription("الرسائل والإشعارات");
                nm.createNotificationChannel(ch);
            }
        }

        // الضغط يفتح التطبيق مع بيانات الإشعار كـ extras
        int reqKey = tag.hashCode();
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        // Without a launch intent nothing is posted.
        if (launch == null) return;
        // Reuses a running activity instance instead of stacking a new one on top.
        launch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        for (Map.Entry<String, String> e : d.entrySet()) launch.putExtra(e.getKey(), e.getValue());
        // When no message id is given (the failure path), "tf" followed by the current time in
        // milliseconds stands in.
        launch.putExtra("google.message_id", msgId != null ? msgId : "tf" + System.currentTimeMillis());
        // The request code is the tag's hashCode. With FLAG_UPDATE_CURRENT, a later notification
        // with the same tag overwrites the extras of the existing PendingIntent.
        PendingIntent content = PendingIntent.getActivity(ctx, reqKey, launch, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The resource is looked up by name and returns 0 when absent, in which case the app icon
        // is used.
        int icon = ctx.getResources().getIdentifier("ic_stat_notify", "drawable", ctx.getPackageName());
        if (icon == 0) icon = ctx.getApplicationInfo().icon;

        // The failure text replaces the body in both the collapsed and the expanded view.
        String text = failTxt != null ? failTxt : body;
        NotificationCompat.Builder nb = new NotificationCompat.Builder(ctx, "main")
                .setSmallIcon(icon).setColor(0xFF1EB0E9)
                .setContentTitle(title).setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setContentIntent(content);
        // رنة واهتزاز وضوء (DEFAULT_ALL) للإشعار العادي.
        if (failTxt == null) nb.setDefaults(NotificationCompat.DEFAULT_ALL);
        else nb.setOnlyAlertOnce(true); // إشعار فشل: بلا تنبيه صاخب مكرر

        // زر «رد» يظهر فقط إن وُجد مفتاح الردّ والمرسل (chatUid)، وكان المستخدم المحفوظ (ru) هو المستلم (me).
        SharedPreferences sp = ctx.getSharedPreferences("tf", Context.MODE_PRIVATE);
        // These values come from SecureBridge.setReplyKey.
        String rk = sp.getString("rk", ""); String ru = sp.getString("ru", "");
        String to = val(d, "chatUid"); String me = val(d, "me");
        // For example, with ru "u1", me "u1" and chatUid "u2", the notification gets a reply
        // action that will send to "u2". If me differs from the stored user, there is no action.
        if (!rk.isEmpty() && !to.isEmpty() && ru.equals(me)) {
            RemoteInput ri = new RemoteInput.Builder("tf_text").setLabel("اكتب ردك…").build();
            Intent replyIntent = new Intent(ctx, TFReplyReceiver.class);
            replyIntent.putExtra("to", to); replyIntent.putExtra("tag", tag); replyIntent.putExtra("d", new HashMap<>(d));
            // On API 31 and above the mutability flag must be given explicitly. The intent must
            // stay mutable so RemoteInput can add the typed text.
            int mut = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
            // This is a broadcast PendingIntent, so it shares reqKey with the activity intent
            // without colliding.
            PendingIntent pri = PendingIntent.getBroadcast(ctx, reqKey, replyIntent, PendingIntent.FLAG_UPDATE_CURRENT | mut);
            nb.addAction(new NotificationCompat.Action.Builder(icon, "رد", pri).addRemoteInput(ri).setAllowGeneratedReplies(true).build());
        }

        // A SecurityException from posting is ignored, so the caller keeps running.
        try { NotificationManagerCompat.from(ctx).notify(tag, 0, nb.build()); } catch (SecurityException se) {}
    }
}
