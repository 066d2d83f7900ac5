/*
 * Drives AskChatActivity through SnsTest's helpers: each test logs in a new user, posts a question
 * at the backend, opens its chat through my questions, acts on the screen and reads the question's
 * replies back from the backend. The chat list puts the question in row 0, so message n sits in
 * row n+1 and adapter counts are taken minus one. A send is checked on both sides: the bubble
 * shown on screen and the reply list, which already holds one reply when the chat opens.
 */
package net.calvaren.manhealth.ui.sns;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import net.calvaren.manhealth.R;
import net.calvaren.manhealth.api.MHealthApi;
import net.calvaren.manhealth.service.MainService;
import net.calvaren.manhealth.ui.common.ImageViewerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The chat about a question: the doctor's and the user's messages, text and images sent, images viewed full size. */
public class AskChatActivityTest extends SnsTest {

    /**
     * The typed text becomes reply 1 after the reply already present, so the wait is for a list of
     * two and its failure mark stays hidden.
     */
    @Test
    public void chatShowsReplyAndSendsText() {
        loginNewUser();
        int topic = ask("最近总是失眠头痛");
        AskChatActivity chat = openChat();
        String reply = (String) reverts(topic).get(0).get("content");
        // Row 0 of the chat list is the question itself, while bubble 0 is row 1, the first reply.
        assertEquals("最近总是失眠头痛", ((TextView) row(view(chat, R.id.chat_lv), 0).findViewById(R.id.content_tv)).getText().toString());
        assertEquals(reply, ((TextView) bubble(chat, 0).findViewById(R.id.content_tv)).getText().toString());

        type(chat, R.id.content_et, "需要做什么检查？");
        view(chat, R.id.send_btn).performClick();
        waitUntil("text sent", () -> reverts(topic).size() == 2);
        assertEquals("需要做什么检查？", reverts(topic).get(1).get("content"));
        assertEquals(View.GONE, bubble(chat, 1).findViewById(R.id.send_fail_iv).getVisibility());
    }

    /** A photo sent goes to the object store; the chat opened again downloads it and opens it full size. */
    @Test
    public void imageSentComesBackDownAndOpensFullSize() {
        loginNewUser();
        int topic = ask("背上起了红疹");
        AskChatActivity sending = openChat();
        click(sending, "图片");
        pickFromGallery(sending, newImage());
        // Checked before the wait, so the picked image shows in bubble 1 before the backend has
        // it.
        assertEquals(View.VISIBLE, bubble(sending, 1).findViewById(R.id.image_iv).getVisibility());
        waitUntil("image sent", () -> reverts(topic).size() == 2);
        @SuppressWarnings("unchecked")
        List<String> sent = (List<String>) reverts(topic).get(1).get("attachments");
        assertEquals(1, sent.size());
        String name = sent.get(0);

        // A fresh chat builds its bubbles from the backend, so this image can only come from
        // downloading the stored attachment by name.
        AskChatActivity chat = openChat();
        waitUntil("image downloaded", () -> ((android.widget.ImageView) bubble(chat, 1).findViewById(R.id.image_iv))
                .getDrawable() != null);
        bubble(chat, 1).findViewById(R.id.image_iv).performClick();
        ImageViewerActivity viewer = open(ImageViewerActivity.class);
        String[] shown = viewer.getIntent().getStringArrayExtra("local-image-arr");
        // The viewer is given local files: the first path must end with the attachment's name and
        // exist on disk.
        assertTrue(shown[0], shown[0].endsWith(name) && new java.io.File(shown[0]).isFile());
        assertEquals(1, ((android.support.v4.view.ViewPager) view(viewer, R.id.pager)).getAdapter().getCount());
    }

    /** A second text sent before the first is answered gets its own bubble, and each is sent once. */
    @Test
    public void secondTextSentBeforeFirstIsAnsweredGetsItsOwnBubble() {
        loginNewUser();
        int topic = ask("膝盖疼");
        AskChatActivity chat = openChat();
        type(chat, R.id.content_et, "上楼时更疼");
        view(chat, R.id.send_btn).performClick();
        type(chat, R.id.content_et, "早上起床也疼");
        view(chat, R.id.send_btn).performClick();
        // Taken right after both clicks: 4 rows less the question row leaves 3, the reply plus
        // both texts, before either send has finished.
        assertEquals(3, ((ListView) view(chat, R.id.chat_lv)).getAdapter().getCount() - 1);
        waitUntil("both sent", () -> reverts(topic).size() == 3);
        assertEquals("早上起床也疼", reverts(topic).get(2).get("content"));
        assertEquals("早上起床也疼", ((TextView) bubble(chat, 2).findViewById(R.id.content_tv)).getText().toString());
    }

    /** The camera's photo is sent from a chat that was recreated while the camera was in front. */
    @Test
    public void cameraPhotoIsSentFromChatRecreatedMeanwhile() {
        loginNewUser();
        int topic = ask("脚踝扭伤后肿了");
        ActivityController<AskChatActivity> controller =
                Robolectric.buildActivity(AskChatActivity.class, openChat().getIntent()).setup();
        waitUntil("chat loaded", () -> view(controller.get(), R.id.content_layout).isShown());
        click(controller.get(), "图片");
        Intent camera = takePhoto(controller.get());
        // Rebuilds the activity while the camera is in front; controller.get() now returns the new
        // instance, which receives the camera's result, so the photo's path has to reach it across
        // the recreation.
        controller.recreate();
        AskChatActivity chat = controller.get();
        waitUntil("chat loaded again", () -> view(chat, R.id.content_layout).isShown());
        shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, null);
        waitUntil("photo sent", () -> reverts(topic).size() == 2);
        assertEquals(View.VISIBLE, bubble(chat, 1).findViewById(R.id.image_iv).getVisibility());
    }

    /** A gallery whose row holds no file path gives nothing to send. */
    @Test
    public void galleryRowWithoutPathSendsNothing() {
        loginNewUser();
        ask("手腕酸痛");
        AskChatActivity chat = openChat();
        click(chat, "图片");
        // The gallery answers with a row whose DATA column is null.
        pickFromGallery(chat, null);
        assertEquals(1, ((ListView) view(chat, R.id.chat_lv)).getAdapter().getCount() - 1);
    }

    /**
     * A text of only spaces adds no bubble; a text sent to a question removed at the backend shows
     * the failure mark.
     */
    @Test
    public void blankTextIsNotSentAndRefusedSendIsMarkedFailed() {
        loginNewUser();
        int topic = ask("牙龈出血");
        AskChatActivity chat = openChat();
        type(chat, R.id.content_et, "   ");
        view(chat, R.id.send_btn).performClick();
        // Still one message once the question row is subtracted: the blank text made no bubble.
        assertEquals(1, ((ListView) view(chat, R.id.chat_lv)).getAdapter().getCount() - 1);

        Map<String, Object> p = new HashMap<>();
        p.put("topic_id", topic);
        api(MHealthApi.snsTopicRemove(MainService.apiBaseParam, p));   // deleted from another phone
        type(chat, R.id.content_et, "还在吗？");
        view(chat, R.id.send_btn).performClick();
        // The blank text added nothing, so the refused text is message 1.
        waitUntil("send refused", () -> bubble(chat, 1).findViewById(R.id.send_fail_iv).getVisibility() == View.VISIBLE);
    }
}
