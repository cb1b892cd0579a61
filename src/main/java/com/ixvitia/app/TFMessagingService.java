/*
 * Lets every FCM message reach Capacitor's own handling first. It then posts a local notification
 * through TFNotify only for data-only messages flagged tf_n "1" while the app is not in the
 * foreground.
 */
package com.ixvitia.app;

import android.app.ActivityManager;

import com.capacitorjs.plugins.pushnotifications.MessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * خدمة FCM تعرض إشعار TFNotify لرسائل البيانات (tf_n=1) حين لا يكون التطبيق في الواجهة.
 */
public class TFMessagingService extends MessagingService {
    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message); // السلوك الافتراضي (Capacitor listeners)
        try {
            Map<String, String> d = message.getData();
            // Messages without the flag get only Capacitor's default handling.
            if (d == null || !"1".equals(d.get("tf_n"))) return;
            // إن وصلت الرسالة كإشعار (notification) فالنظام يعرضها تلقائيًّا — لا نُكرّر.
            if (message.getNotification() != null) return;
            // أثناء وجود التطبيق في الواجهة لا نعرض إشعارًا.
            ActivityManager.RunningAppProcessInfo pi = new ActivityManager.RunningAppProcessInfo();
            ActivityManager.getMyMemoryState(pi);
            // getMyMemoryState fills in this process's importance.
            if (pi.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) return;
            // A null failTxt makes TFNotify post a normal, alerting notification.
            TFNotify.show(this, d, message.getMessageId(), null);
        } catch (Exception e) {}
    }
}
