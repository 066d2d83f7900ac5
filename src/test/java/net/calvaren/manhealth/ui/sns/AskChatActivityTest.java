package net.calvaren.manhealth.ui.sns;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import net.calvaren.manhealth.R;
import net.calvaren.manhealth.api.MHealthApi;
import net.calvaren.manhealth.service.MainService;
import net.calvaren.manhealth.ui.common.ImageViewerActivity;

import org.junit.Test;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The chat about a question: the doctor's and the user's messages, text and images sent, images viewed full size. */
public class AskChatActivityTest extends SnsTest {

    @Test
    public void chatShowsReplyAndSendsText() {
        loginNewUser();
        int topic = ask("最近总是失眠头痛");
        AskChatActivity chat = openChat();
        String reply = (String) reverts(topic).get(0).get("content");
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
        assertEquals(View.VISIBLE, bubble(sending, 1).findViewById(R.id.image_iv).getVisibility());
        waitUntil("image sent", () -> reverts(topic).size() == 2);
        @SuppressWarnings("unchecked")
        List<String> sent = (List<String>) reverts(topic).get(1).get("attachments");
        assertEquals(1, sent.size());
        String name = sent.get(0);

        AskChatActivity chat = openChat();
        waitUntil("image downloaded", () -> ((android.widget.ImageView) bubble(chat, 1).findViewById(R.id.image_iv))
                .getDrawable() != null);
        bubble(chat, 1).findViewById(R.id.image_iv).performClick();
        ImageViewerActivity viewer = open(ImageViewerActivity.class);
        String[] shown = viewer.getIntent().getStringArrayExtra("local-image-arr");
        assertTrue(shown[0], shown[0].endsWith(name) && new java.io.File(shown[0]).isFile());
        assertEquals(1, ((android.support.v4.view.ViewPager) view(viewer, R.id.pager)).getAdapter().getCount());
    }

    @Test
    public void blankTextIsNotSentAndRefusedSendIsMarkedFailed() {
        loginNewUser();
        int topic = ask("牙龈出血");
        AskChatActivity chat = openChat();
        type(chat, R.id.content_et, "   ");
        view(chat, R.id.send_btn).performClick();
        assertEquals(1, ((ListView) view(chat, R.id.chat_lv)).getAdapter().getCount() - 1);

        Map<String, Object> p = new HashMap<>();
        p.put("topic_id", topic);
        api(MHealthApi.snsTopicRemove(MainService.apiBaseParam, p));   // deleted from another phone
        type(chat, R.id.content_et, "还在吗？");
        view(chat, R.id.send_btn).performClick();
        waitUntil("send refused", () -> bubble(chat, 1).findViewById(R.id.send_fail_iv).getVisibility() == View.VISIBLE);
    }
}
