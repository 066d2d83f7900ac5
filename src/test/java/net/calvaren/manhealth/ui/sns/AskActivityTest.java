/*
 * Tests AskActivity, the ask-a-doctor form. A test fills in age and question, adds photos from the
 * gallery or camera through SnsTest helpers, and submits. The published topic is then read back
 * through MHealthApi.snsTopicList, and its photos are downloaded from FileService's remote
 * address. One test makes a single upload fail by swapping the JVM's default ProxySelector, which
 * sends that photo's first request to a local HttpServer answering 503. Committing again must then
 * publish each photo exactly once. Others cover the five-photo limit, a gallery row with no path,
 * a camera result after recreation, and the form's validation and login check.
 */
package net.calvaren.manhealth.ui.sns;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import net.calvaren.manhealth.R;
import net.calvaren.manhealth.api.MHealthApi;
import net.calvaren.manhealth.service.FileService;
import net.calvaren.manhealth.service.MainService;
import net.calvaren.manhealth.ui.MainActivity;
import net.calvaren.manhealth.ui.user.LoginActivity;
import net.calvaren.manhealth.utils.HashUtil;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
        // The age comes back from the parsed JSON map as a Double and is narrowed to int to
        // compare.
        assertEquals(35, ((Double) topic.get("age")).intValue());
        List<String> photos = (List<String>) topic.get("attachment");
        assertEquals(1, photos.size());
        // Decoding a bitmap from that address shows the name stored on the topic leads to an
        // uploaded image.
        assertTrue("photo at the object store's public address", BitmapFactory.decodeStream(new URL(FileService
                .getInstance().getRemoteUrl("sns", photos.get(0))).openStream()) != null);
    }

    /** The second photo's upload meets an unavailable object store once; committing again publishes both photos. */
    @Test
    @SuppressWarnings("unchecked")
    public void commitAgainAfterFailedUploadPublishesEachPhotoOnce() throws IOException {
        loginNewUser();
        AskActivity ask = Robolectric.buildActivity(AskActivity.class).setup().get();
        type(ask, R.id.age_et, "40");
        type(ask, R.id.question_et, "手背上起了两块红斑");
        File wide = newImage();
        File tall = File.createTempFile("photo", ".png");
        tall.deleteOnExit();
        // A 30×40 image whose bytes differ from newImage's, so it uploads under its own name; the
        // final width check needs newImage's picture to be 40 wide.
        ImageIO.write(new BufferedImage(30, 40, BufferedImage.TYPE_INT_RGB), "png", tall);
        view(ask, R.id.photo1_iv).performClick();
        pickFromGallery(ask, wide);
        view(ask, R.id.photo2_iv).performClick();
        pickFromGallery(ask, tall);

        // The name is computed from the file's bytes as the upload path holds it; the check that
        // failed[0] is true below shows the selector did see it.
        String tallName = HashUtil.md5(Files.readAllBytes(tall.toPath()), 2, 1);
        HttpServer unavailable = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        unavailable.createContext("/", ex -> {
            // The request body is drained before answering 503 with no response body (length -1).
            ex.getRequestBody().readAllBytes();
            ex.sendResponseHeaders(503, -1);
            ex.close();
        });
        unavailable.start();
        ProxySelector device = ProxySelector.getDefault();
        // A one-element array lets the anonymous selector set the flag, since inner classes can
        // only capture effectively final locals.
        boolean[] failed = {false};
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Only the first request whose path names the tall photo is diverted; every later
                // request, including its retry, goes through the original selector.
                if (uri.getPath().contains(tallName) && !failed[0]) {
                    failed[0] = true;
                    // Sending the request through an HTTP proxy at the local server makes it
                    // receive the 503 instead of the object store's answer.
                    return Collections.singletonList(new Proxy(Proxy.Type.HTTP, unavailable.getAddress()));
                }
                return device.select(uri);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException e) {
                device.connectFailed(uri, sa, e);
            }
        });
        try {
            click(ask, "提交问题");
            waitUntil("upload failed", () -> "抱歉，上传图片失败, 请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            // The default selector is JVM-wide, so it and the local server are put back and
            // stopped even if the wait above fails.
            ProxySelector.setDefault(device);
            unavailable.stop(0);
        }
        assertTrue(failed[0]);

        // Committing again must publish the question, with the failed photo uploaded this time.
        click(ask, "提交问题");
        waitUntil("question published", ask::isFinishing);
        Map<String, Object> p = new HashMap<>();
        p.put("offset", 0);
        List<Map<String, Object>> topics = (List<Map<String, Object>>)
                api(MHealthApi.snsTopicList(MainService.apiBaseParam, p)).get("topics");
        List<String> photos = (List<String>) ((Map<String, Object>) topics.get(0).get("topic")).get("attachment");
        List<Integer> widths = new ArrayList<>();
        for (String photo : photos) {
            Bitmap b = BitmapFactory.decodeStream(new URL(FileService.getInstance().getRemoteUrl("sns", photo)).openStream());
            widths.add(b.getWidth());
        }
        // Sorting removes any dependence on attachment order; exactly [30, 40] means two photos,
        // one from each image.
        Collections.sort(widths);
        assertEquals(List.of(30, 40), widths);
    }

    @Test
    public void fivePhotosLeaveNoChooserForASixth() {
        AskActivity ask = Robolectric.buildActivity(AskActivity.class).setup().get();
        for (int slot : new int[]{R.id.photo1_iv, R.id.photo2_iv, R.id.photo3_iv, R.id.photo4_iv, R.id.photo5_iv}) {
            view(ask, slot).performClick();
            pickFromGallery(ask, newImage());
        }
        // Keeping the latest dialog lets the next click show that no new chooser dialog appeared.
        AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
        view(ask, R.id.photo3_iv).performClick();
        assertSame(last, ShadowAlertDialog.getLatestAlertDialog());
    }

    /** A gallery whose row holds no file path gives no photo: the first slot still offers "add". */
    @Test
    public void galleryRowWithoutPathAddsNoPhoto() {
        AskActivity ask = Robolectric.buildActivity(AskActivity.class).setup().get();
        view(ask, R.id.photo1_iv).performClick();
        pickFromGallery(ask, null);
        // photo2 stays hidden because the first slot received no photo.
        assertEquals(View.GONE, view(ask, R.id.photo2_iv).getVisibility());
    }

    /** The camera's photo comes back to a screen that was recreated while the camera was in front. */
    @Test
    public void cameraPhotoReachesAskRecreatedMeanwhile() {
        ActivityController<AskActivity> controller = Robolectric.buildActivity(AskActivity.class).setup();
        view(controller.get(), R.id.photo1_iv).performClick();
        pickFromGallery(controller.get(), newImage());
        view(controller.get(), R.id.photo2_iv).performClick();
        // The camera intent is captured before recreation, as when a configuration change happens
        // while the camera is in front.
        Intent camera = takePhoto(controller.get());
        controller.recreate();
        AskActivity ask = controller.get();
        // The result goes to the new instance; two photos shown means the recreated screen still
        // placed the camera photo.
        shadowOf(ask).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, view(ask, R.id.photo3_iv).getVisibility());   // two photos, the third slot offers "add"
        assertEquals(View.GONE, view(ask, R.id.photo4_iv).getVisibility());
    }

    @Test
    public void refusesMissingOrBadAgeAndEmptyQuestionThenAsksForLogin() {
        AskActivity ask = Robolectric.buildActivity(AskActivity.class).setup().get();
        String badAge = ask.getString(R.string.tip_ask_invalid_age);
        click(ask, "提交问题");
        // With no age entered, the age tip is shown.
        assertEquals(badAge, ShadowToast.getTextOfLatestToast());
        type(ask, R.id.age_et, "101");
        click(ask, "提交问题");
        // 101 is refused with the same tip, while 18 passes on to the question check.
        assertEquals(badAge, ShadowToast.getTextOfLatestToast());
        type(ask, R.id.age_et, "18");
        click(ask, "提交问题");
        assertEquals(ask.getString(R.string.tip_ask_invalid_content), ShadowToast.getTextOfLatestToast());
        // None of the refusals start another screen.
        assertEquals(null, peekStarted());

        type(ask, R.id.question_et, "头痛");
        click(ask, "提交问题");
        // Valid input from a logged-out user starts LoginActivity instead of publishing.
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
