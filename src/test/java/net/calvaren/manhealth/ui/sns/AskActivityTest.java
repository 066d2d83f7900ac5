package net.calvaren.manhealth.ui.sns;

import android.graphics.BitmapFactory;
import android.view.View;

import net.calvaren.manhealth.R;
import net.calvaren.manhealth.api.MHealthApi;
import net.calvaren.manhealth.service.FileService;
import net.calvaren.manhealth.service.MainService;
import net.calvaren.manhealth.ui.MainActivity;
import net.calvaren.manhealth.ui.user.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Asking a doctor: age, question and a photo from the gallery, uploaded to the object store, then published. */
public class AskActivityTest extends SnsTest {

    @Test
    @SuppressWarnings("unchecked")
    public void quickAskWithGalleryPhotoPublishesQuestion() throws IOException {
        loginNewUser();
        MainActivity main = startMain();
        view(main, R.id.quick_ask_layout).performClick();
        AskActivity ask = open(AskActivity.class);
        type(ask, R.id.age_et, "35");
        type(ask, R.id.question_et, "最近腰酸，晚上尿频");
        view(ask, R.id.photo1_iv).performClick();
        pickFromGallery(ask, newImage());
        assertEquals(View.VISIBLE, view(ask, R.id.photo2_iv).getVisibility());   // the next slot offers "add"

        click(ask, "提交问题");
        waitUntil("question published", ask::isFinishing);
        assertEquals(ask.getString(R.string.tip_ask_publish_question_succ), ShadowToast.getTextOfLatestToast());

        Map<String, Object> p = new HashMap<>();
        p.put("offset", 0);
        List<Map<String, Object>> topics = (List<Map<String, Object>>)
                api(MHealthApi.snsTopicList(MainService.apiBaseParam, p)).get("topics");
        Map<String, Object> topic = (Map<String, Object>) topics.get(0).get("topic");
        assertEquals("最近腰酸，晚上尿频", topic.get("content"));
        assertEquals(35, ((Double) topic.get("age")).intValue());
        List<String> photos = (List<String>) topic.get("attachment");
        assertEquals(1, photos.size());
        assertTrue("photo at the object store's public address", BitmapFactory.decodeStream(new URL(FileService
                .getInstance().getRemoteUrl("sns", photos.get(0))).openStream()) != null);
    }

    @Test
    public void refusesMissingOrBadAgeAndEmptyQuestionThenAsksForLogin() {
        AskActivity ask = Robolectric.buildActivity(AskActivity.class).setup().get();
        String badAge = ask.getString(R.string.tip_ask_invalid_age);
        click(ask, "提交问题");
        assertEquals(badAge, ShadowToast.getTextOfLatestToast());
        type(ask, R.id.age_et, "101");
        click(ask, "提交问题");
        assertEquals(badAge, ShadowToast.getTextOfLatestToast());
        type(ask, R.id.age_et, "18");
        click(ask, "提交问题");
        assertEquals(ask.getString(R.string.tip_ask_invalid_content), ShadowToast.getTextOfLatestToast());
        assertEquals(null, peekStarted());

        type(ask, R.id.question_et, "头痛");
        click(ask, "提交问题");
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
