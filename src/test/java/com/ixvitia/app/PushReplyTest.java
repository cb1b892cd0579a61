/*
 * Drives the path from a push message to a notification and on to a reply sent to a local HTTPS
 * ReplyServer. Before each test the process is marked as cached and the preferences file "tf"
 * holds user "u1" under "ru" and a key the server issued for that user under "rk". receive hands a
 * data message to the service the manifest registers for the messaging event action and returns
 * the notification under tag "chat-u2" and id 0. reply fills that notification's remote input,
 * fires its action and waits for the receiver's background work to end. The server's delivered
 * list shows what reached it, and the server is stopped after each test so the next one can bind
 * the port again.
 */
package com.ixvitia.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import chat.ReplyServer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PushReplyTest {
    Application app = RuntimeEnvironment.getApplication();
    NotificationManager nm = app.getSystemService(NotificationManager.class);
    ReplyServer server;

    @Before
    public void inBackgroundWithReplyKey() throws Exception {
        // Cached importance makes the app look backgrounded, the state in which a flagged message
        // is shown.
        setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        server = new ReplyServer(443);
        setReplyKey(server.issueKey("u1"));
    }

    @After
    public void stop() { server.stop(); }

    void setImportance(int importance) {
        // setProcesses replaces the whole list, so this single entry with the test's own pid is
        // what the activity manager reports.
        ActivityManager.RunningAppProcessInfo me = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), Process.myPid(), null);
        me.importance = importance;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(List.of(me));
    }

    /**
     * apply() updates the in-memory preferences at once, so the receiver in the same process sees
     * the new key without waiting for the disk write.
     */
    void setReplyKey(String key) { app.getSharedPreferences("tf", 0).edit().putString("ru", "u1").putString("rk", key).apply(); }

    /** Hands a push message to the messaging service that the manifest registers; returns the chat's notification. */
    Notification receive(String me, boolean flagged) throws Exception {
        // "me" is compared with the stored user "u1": a match adds the reply action and "u3" does
        // not; "tf_n" set to "1" marks the message as one to show.
        Map<String, String> data = new HashMap<>(Map.of("title", "سارة", "body", "مرحبا", "tag", "chat-u2", "chatUid", "u2", "me", me));
        if (flagged) data.put("tf_n", "1");
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        Class<? extends Service> cls = Class.forName(app.getPackageManager().resolveService(event, 0).serviceInfo.name).asSubclass(Service.class);
        FirebaseMessagingService service = (FirebaseMessagingService) Robolectric.buildService(cls).create().get();
        service.onMessageReceived(new RemoteMessage.Builder("1@fcm.googleapis.com").setMessageId("m1").setData(data).build());
        // Returns null when the service posted nothing.
        return shadowOf(nm).getNotification("chat-u2", 0);
    }

    /** Types a reply into the notification's action and waits until the receiver has finished. */
    void reply(Notification n, String text) throws Exception {
        // Only the first action and its first remote input are used, which matches the single
        // action the first test expects.
        RemoteInput[] inputs = n.actions[0].getRemoteInputs();
        Bundle typed = new Bundle();
        typed.putCharSequence(inputs[0].getResultKey(), text);
        Intent fillIn = new Intent();
        RemoteInput.addResultsToIntent(inputs, fillIn, typed);
        n.actions[0].actionIntent.send(app, 0, fillIn);
        // Idling delivers the broadcast made by sending the pending intent, with the typed text
        // merged in through the fill-in intent.
        ShadowLooper.idleMainLooper();
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            // A receiver that called goAsync finishes on another thread; waiting up to 30 seconds
            // on its pending result lets assertions see the server's outcome. A receiver that did
            // not go async had already finished in onReceive.
            if (w.broadcastReceiver instanceof TFReplyReceiver && shadowOf(w.broadcastReceiver).wentAsync()) {
                shadowOf(shadowOf(w.broadcastReceiver).getOriginalPendingResult()).getFuture().get(30, TimeUnit.SECONDS);
            }
        }
    }

    @Test
    public void dataMessagePostsNotificationWithReplyAction() throws Exception {
        Notification n = receive("u1", true);
        assertEquals("main", n.getChannelId());
        assertNotNull(nm.getNotificationChannel("main"));
        assertEquals("سارة", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("مرحبا", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("ic_stat_notify", app.getResources().getResourceEntryName(n.getSmallIcon().getResId()));
        // Tapping the notification opens MainActivity on the chat with "u2".
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("u2", open.getStringExtra("chatUid"));
        assertEquals(1, n.actions.length);
        assertEquals("رد", n.actions[0].title);
        assertEquals("tf_text", n.actions[0].getRemoteInputs()[0].getResultKey());
        // The reply action targets TFReplyReceiver and carries the chat's uid as "to".
        Intent replyTo = shadowOf(n.actions[0].actionIntent).getSavedIntent();
        assertEquals(TFReplyReceiver.class.getName(), replyTo.getComponent().getClassName());
        assertEquals("u2", replyTo.getStringExtra("to"));
    }

    @Test
    public void messageForAnotherUserHasNoReplyAction() throws Exception {
        // The notification is still posted for another user, but with no actions.
        assertNull(receive("u3", true).actions);
    }

    @Test
    public void unflaggedOrForegroundMessagePostsNothing() throws Exception {
        // An unflagged message is not shown, and a flagged one is not shown either while the app
        // is in the foreground.
        assertNull(receive("u1", false));
        setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        assertNull(receive("u1", true));
    }

    @Test
    public void replyIsDeliveredAndCancelsNotification() throws Exception {
        // The text "  hi back " arrives trimmed, and the sender "u1" comes from the server's
        // lookup of the stored key.
        reply(receive("u1", true), "  hi back ");
        assertEquals(List.of(new ReplyServer.Message("u1", "u2", "hi back")), server.delivered);
        assertNull(shadowOf(nm).getNotification("chat-u2", 0));
    }

    @Test
    public void refusedReplyRepostsNotificationWithReason() throws Exception {
        // A link makes the server answer 403; the notification is posted again with the same title
        // and a refusal text.
        reply(receive("u1", true), "see https://example.org");
        Notification n = shadowOf(nm).getNotification("chat-u2", 0);
        assertEquals("سارة", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("ما بتقدر ترد على هالشخص من هون (حظر، أو الخاص مقفول، أو فيها رابط)", n.extras.getString(Notification.EXTRA_TEXT));
        // An unknown key gets 401, which leads to a different text asking the user to open the app
        // first.
        setReplyKey("unknown");
        reply(n, "hi");
        assertEquals("افتح التطبيق مرة لتقدر ترد من الإشعار", shadowOf(nm).getNotification("chat-u2", 0).extras.getString(Notification.EXTRA_TEXT));
        assertTrue(server.delivered.isEmpty());
    }

    @Test
    public void blankReplySendsNothing() throws Exception {
        Notification n = receive("u1", true);
        reply(n, "   ");
        // assertSame shows that a whitespace-only reply leaves the original notification in place
        // and sends no request.
        assertSame(n, shadowOf(nm).getNotification("chat-u2", 0));
        assertTrue(server.delivered.isEmpty());
    }
}
