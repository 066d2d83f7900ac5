/*
 * Runs the app's push path under Robolectric: a message is wrapped as a push client would hand it
 * over and run through PushIntentService, then the tests read the shadow NotificationManager and
 * the chat screens. Doctor replies are built from a real reply to a question asked first, so
 * title, text and ids match what the backend holds. A reply is expected to post a notification
 * under PushNotificationManager.NOTIFY_ID_MSG_PUSH, unless inFront has marked its own chat as the
 * task's top screen, in which case it must land in the open list and post nothing.
 */
package net.calvaren.manhealth.service.push;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;

import net.calvaren.manhealth.R;
import net.calvaren.manhealth.ui.MainActivity;
import net.calvaren.manhealth.ui.SplashActivity;
import net.calvaren.manhealth.ui.sns.AskChatActivity;
import net.calvaren.manhealth.ui.sns.SnsTest;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppTask;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** A doctor's reply arriving as a push message: the notification, the chat it opens, the open chat it reaches. */
public class PushTest extends SnsTest {

    /**
     * Looked up on each call, so every check reads the notifications posted so far.
     */
    private static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** The host's part: the push client delivers the message to the app's PushIntentService. */
    private static void deliver(JSONObject body) {
        try {
            // Each delivery gets its own msg_id from System.nanoTime(), so two messages in one
            // test never share an id. The message is nested in the outer JSON, and the whole thing
            // travels as one string extra named body.
            Intent message = new Intent().putExtra("body", new JSONObject().put("msg_id", "m" + System.nanoTime())
                    .put("body", body).toString());
            // Creating the service and calling startCommand with flags 0 and start id 1 hands it
            // this intent as the system would, so onStartCommand runs with the message.
            Robolectric.buildService(PushIntentService.class, message).create().startCommand(0, 1);
        } catch (JSONException e) {
            // JSONException is checked, and wrapping it fails the test without every caller having
            // to declare it.
            throw new AssertionError(e);
        }
    }

    /** A doctor-reply message: custom data with svc_type 1500 and the reply, as the backend holds it. */
    private static void deliverReply(Map<String, Object> revert) {
        Map<String, Object> custom = new HashMap<>();
        custom.put("svc_type", 1500);
        custom.put("revert", revert);
        try {
            // Gson turns the map into JSON text, so custom arrives as a string value that the
            // receiver parses again, not as a nested object.
            deliver(new JSONObject().put("custom", new Gson().toJson(custom)));
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    private static Notification replyNotification() {
        // Waits until a notification exists under the reply id, then fetches it, because the
        // condition only reports presence.
        waitUntil("notification", () -> notifications().getNotification(PushNotificationManager.NOTIFY_ID_MSG_PUSH) != null);
        return notifications().getNotification(PushNotificationManager.NOTIFY_ID_MSG_PUSH);
    }

    @Test
    public void doctorReplyPostsNotification() {
        loginNewUser();
        Map<String, Object> reply = reverts(ask("小腹隐痛两天了")).get(0);
        deliverReply(reply);
        Notification n = replyNotification();
        assertEquals(reply.get("user_name"), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(reply.get("content"), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void tappingNotificationOpensChatThroughSplash() throws Exception {
        loginNewUser();
        int topic = ask("手脚冰凉怎么办");
        Map<String, Object> reply = reverts(topic).get(0);
        deliverReply(reply);
        // Sending the content PendingIntent does what tapping the notification does.
        replyNotification().contentIntent.send();

        // The tap is expected to go through SplashActivity first. Each check idles 1.5 seconds so
        // the splash's delay can run out and start the next screen.
        open(SplashActivity.class);
        waitUntil("splash to go on", () -> {
            idleFor(1500);
            return peekStarted() != null;
        });
        open(MainActivity.class);
        AskChatActivity chat = open(AskChatActivity.class);
        waitUntil("chat loaded", () -> view(chat, R.id.content_layout).isShown());
        assertEquals(reply.get("user_name"), text(chat, R.id.title_tv));
        // Row 0 holds the question itself and bubble 0 the doctor's reply.
        assertEquals("手脚冰凉怎么办", ((TextView) row(view(chat, R.id.chat_lv), 0).findViewById(R.id.content_tv)).getText().toString());
        assertEquals(reply.get("content"), ((TextView) bubble(chat, 0).findViewById(R.id.content_tv)).getText().toString());
    }

    @Test
    public void openChatGetsPushedReply() {
        loginNewUser();
        int topic = ask("运动后膝盖疼");
        AskChatActivity chat = openChat();
        // Without this, the app would not find the chat on top of its task and would post a
        // notification instead.
        inFront(chat);
        // A copy, so the map from reverts stays as it was. The id is moved past the real ones
        // (topic 42 gives 100042), so the follow-up counts as a new reply.
        Map<String, Object> followUp = new HashMap<>(reverts(topic).get(0));
        followUp.put("id", 100000 + topic);
        followUp.put("content", "拍片结果出来后请再告诉我");
        deliverReply(followUp);
        ListView lv = view(chat, R.id.chat_lv);
        // Three rows: the question, the first reply loaded with the chat, and the pushed
        // follow-up, which bubble 1 holds.
        waitUntil("reply in the chat", () -> lv.getAdapter().getCount() == 3);
        assertEquals("拍片结果出来后请再告诉我", ((TextView) bubble(chat, 1).findViewById(R.id.content_tv)).getText().toString());
        assertNull("no notification for the chat in front", notifications().getNotification(PushNotificationManager.NOTIFY_ID_MSG_PUSH));
    }

    /** The host's part: the app's task as Android lists it, with this screen on top (launched from Splash, not an alias). */
    private static void inFront(Activity top) {
        ActivityManager.RecentTaskInfo info = new ActivityManager.RecentTaskInfo();
        info.topActivity = top.getComponentName();
        ActivityManager.AppTask task = ShadowAppTask.newInstance();
        shadowOf(task).setTaskInfo(info);
        // This single AppTask, with the chat as topActivity, becomes the whole list that
        // ActivityManager.getAppTasks() returns.
        shadowOf((ActivityManager) top.getSystemService(Context.ACTIVITY_SERVICE)).setAppTasks(Collections.singletonList(task));
    }

    @Test
    public void replyToAnotherQuestionStaysOutOfOpenChat() {
        loginNewUser();
        int other = ask("脱发严重");
        ask("口腔溃疡反复");
        AskChatActivity chat = openChat();   // the newest question's chat
        deliverReply(reverts(other).get(0));
        // The reply still posts a notification. idleFor then gives it time to reach the list if it
        // were routed into the wrong chat.
        replyNotification();
        idleFor(100);
        // The count of 2 is the question and its own reply, so the other question's reply was not
        // added.
        assertEquals(1, ((ListView) view(chat, R.id.chat_lv)).getAdapter().getCount() - 1);
    }

    @Test
    public void messageWithoutCustomDataGoesToPushClientsNotification() throws JSONException {
        deliver(new JSONObject().put("title", "健康提醒").put("text", "今天记得多喝水"));
        waitUntil("notification", () -> notifications().size() == 1);
        Notification n = notifications().getAllNotifications().get(0);
        assertEquals("健康提醒", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The one notification shown does not use the app's reply id, so it was not posted as a
        // doctor reply.
        assertEquals(null, notifications().getNotification(PushNotificationManager.NOTIFY_ID_MSG_PUSH));
    }
}
