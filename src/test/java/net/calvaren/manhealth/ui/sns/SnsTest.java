package net.calvaren.manhealth.ui.sns;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import net.calvaren.manhealth.AppTest;
import net.calvaren.manhealth.R;
import net.calvaren.manhealth.api.ApiResponseResult;
import net.calvaren.manhealth.api.MHealthApi;
import net.calvaren.manhealth.service.MainService;
import net.calvaren.manhealth.ui.MainActivity;
import net.calvaren.manhealth.ui.personal.MyAskListActivity;
import net.calvaren.manhealth.ui.personal.PersonalCenterActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** What the ask-a-doctor and push tests share: the home screen, the gallery's answer, questions at the backend. */
public abstract class SnsTest extends AppTest {

    /** MainActivity with its home tab filled from the backend, as the launcher leaves it. */
    protected static MainActivity startMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil("home content", () -> main.findViewById(R.id.content_layout) != null
                && main.findViewById(R.id.content_layout).isShown());
        return main;
    }

    /** Home's personal-centre icon → PersonalCenterActivity → "my questions", filled from the backend. */
    protected static MyAskListActivity openMyQuestions() {
        MainActivity main = startMain();
        view(main, R.id.left_single_iv).performClick();
        PersonalCenterActivity pc = open(PersonalCenterActivity.class);
        view(pc, R.id.my_ask_layout).performClick();
        MyAskListActivity list = open(MyAskListActivity.class);
        waitUntil("my questions", () -> !view(list, R.id.loading_pbar).isShown());
        return list;
    }

    /** My questions → the answered question's chat, loaded from the backend. */
    protected static AskChatActivity openChat() {
        MyAskListActivity list = openMyQuestions();
        ListView lv = view(list, R.id.my_ask_lv);
        lv.performItemClick(row(lv, 0), 0, 0);
        AskChatActivity chat = open(AskChatActivity.class);
        waitUntil("chat loaded", () -> view(chat, R.id.content_layout).isShown());
        return chat;
    }

    /** The chat's bubble for a message (the list's first row is the question). */
    protected static View bubble(AskChatActivity chat, int message) {
        return row(view(chat, R.id.chat_lv), message + 1);
    }

    /** The rows a ListView shows, laid out as Android would. */
    protected static View row(ListView lv, int position) {
        shadowOf(lv).populateItems();
        return lv.getChildAt(position);
    }

    /** Clicks the view showing this text (buttons wired by android:onClick carry no id). */
    protected static void click(Activity a, String label) {
        withText(a, label).performClick();
    }

    /** A small PNG photo on the device. */
    protected static File newImage() {
        try {
            File f = File.createTempFile("photo", ".png");
            f.deleteOnExit();
            ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", f);
            return f;
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Chooses the photo-picker's "album" item and answers the gallery's ACTION_PICK as the gallery would:
     * a content Uri of MediaStore whose DATA column is the image's path (none for a null image).
     */
    protected static void pickFromGallery(Activity a, File image) {
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no photo chooser", chooser);
        shadowOf(chooser).clickOnItem(1);
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        nextStarted();
        ShadowContentResolver.registerProviderInternal("media", new Gallery(image == null ? null : image.getPath()));
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/1")));
    }

    /**
     * Chooses the photo-picker's "camera" item and takes a photo as the camera would: it writes the image to the
     * file the app gave it. Returns the camera's request, to be answered once the app is back in front.
     */
    protected static Intent takePhoto(Activity a) {
        Robolectric.buildContentProvider(Gallery.class).create("media");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent camera = shadowOf(a).getNextStartedActivityForResult().intent;
        nextStarted();
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try {
            ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", new File(output.getPath()));
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        return camera;
    }

    /** The logged-in user's question, posted at the backend; returns its id. */
    protected static int ask(String content) {
        Map<String, Object> p = new HashMap<>();
        p.put("group_id", 10000);
        p.put("type", 1);
        p.put("title", content);
        p.put("content", content);
        p.put("age", 30);
        p.put("doctor_id", 0);
        return ((Double) api(MHealthApi.snsPublishTopic(MainService.apiBaseParam, p)).get("topic_id")).intValue();
    }

    /** The replies of a question at the backend, in order. */
    @SuppressWarnings("unchecked")
    protected static List<Map<String, Object>> reverts(int topicId) {
        Map<String, Object> p = new HashMap<>();
        p.put("topic_id", topicId);
        return (List<Map<String, Object>>) api(MHealthApi.snsTopicRevertList(MainService.apiBaseParam, p)).get("reverts");
    }

    protected static Map<String, Object> api(ApiResponseResult r) {
        if (r == null || r.getResult() != 0) {
            fail("backend refused: " + (r == null ? null : r.getMsg()));
        }
        return r.getData();
    }

    /**
     * The device's MediaStore: for the gallery, one image row with its DATA path; for the camera's request, a file
     * scanned keeps its file address.
     */
    public static class Gallery extends ContentProvider {
        private final String path;

        public Gallery() {
            this(null);
        }

        Gallery(String path) {
            this.path = path;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            c.addRow(new Object[]{path});
            return c;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
