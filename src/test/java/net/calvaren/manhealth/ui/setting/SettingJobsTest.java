/*
 * Covers the settings screen's version check, its feedback form, and the lock pattern view opened
 * from the secret password entry. The version test reads the server's private store by reflection
 * and bumps the stored version code. It puts the original back in a finally block, so later tests
 * still see an up-to-date app. The pattern test feeds raw touch events into LockPatternView. It
 * compares the listener callbacks that LockActivity logs with the expected sequence.
 */
package net.calvaren.manhealth.ui.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.calvaren.manhealth.AppTest;
import net.calvaren.manhealth.R;
import net.calvaren.manhealth.TestMHealthApp;
import net.calvaren.manhealth.ui.common.LockPatternView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 14: settings' version check and feedback, and the lock pattern behind "secret password". */
public class SettingJobsTest extends AppTest {

    @Test
    public void versionCheckSaysUpToDateOrOffersNewer() throws Exception {
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals("1.0.0", text(setting, R.id.curr_ver_tv));
        clickText(setting, "检查更新");
        waitUntil("up to date", () -> "当前已经为最新版本".equals(ShadowToast.getTextOfLatestToast()));
        // When the app is up to date there is only a toast, no dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        Object store = field(TestMHealthApp.server, "store");
        JsonObject version = (JsonObject) field(store, "version");
        JsonElement latest = version.get("ver_code");
        synchronized (store) {
            // Raising the stored ver_code by one makes the server report a version newer than the
            // app's, which must bring up the update dialog.
            version.addProperty("ver_code", latest.getAsInt() + 1);
        }
        try {
            clickText(setting, "检查更新");
            waitUntil("update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(setting.getString(R.string.dlg_title_update), shadowOf(dlg).getTitle().toString());
            assertEquals(version.get("ver_desc").getAsString(), shadowOf(dlg).getMessage().toString());
        } finally {
            synchronized (store) {
                // The original element is put back even when an assertion above fails, so the
                // raised version cannot reach other tests.
                version.add("ver_code", latest);
            }
        }
    }

    @Test
    public void feedbackSendsTextAndRefusesEmpty() {
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        view(setting, R.id.feedback_layout).performClick();
        FeedbackActivity feedback = open(FeedbackActivity.class);
        clickText(feedback, "提交");
        // Empty content is refused with a toast, and the screen stays open.
        assertEquals("请输入您的意见内容", ShadowToast.getTextOfLatestToast());
        assertFalse(feedback.isFinishing());

        type(feedback, R.id.content_et, "希望增加夜间模式");
        clickText(feedback, "提交");
        waitUntil("sent", feedback::isFinishing);
        assertEquals("您的意见提交成功，感谢反馈", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void drawnPatternReachesLockScreen() {
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        view(setting, R.id.set_secret_password_layout).performClick();
        LockActivity lock = open(LockActivity.class);
        LockPatternView grid = view(lock, R.id.lock_pattern);
        assertTrue(grid.getWidth() > 0);
        // The view is split into a 3×3 grid, so a cell spans a third of the width: cell*0.5f, 1.5f
        // and 2.5f are the centres of the first, second and third columns or rows.
        float cell = grid.getWidth() / 3f;

        // top row left to right, then down to the middle right cell
        touch(grid, MotionEvent.ACTION_DOWN, cell * 0.5f, cell * 0.5f);
        touch(grid, MotionEvent.ACTION_MOVE, cell * 1.5f, cell * 0.5f);
        touch(grid, MotionEvent.ACTION_MOVE, cell * 2.5f, cell * 0.5f);
        touch(grid, MotionEvent.ACTION_MOVE, cell * 2.5f, cell * 1.5f);
        // Lifting ends the pattern; numbering cells row by row from 0, the path is 0, 1, 2 and
        // then 5, the middle right cell.
        touch(grid, MotionEvent.ACTION_UP, cell * 2.5f, cell * 1.5f);
        // a touch between the cells clears it
        touch(grid, MotionEvent.ACTION_DOWN, 1, 1);

        // LockActivity logs each pattern callback under its class name, and ShadowLog keeps them
        // for reading here.
        List<String> heard = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(LockActivity.class.getName())) {
            heard.add(item.msg);
        }
        // Starting the sublist at the last onPatternStart ignores earlier log lines; each added
        // cell extends the logged string, e.g. "01" after the second.
        assertEquals(List.of("onPatternStart", "onPatternCellAdded - 0", "onPatternCellAdded - 01",
                "onPatternCellAdded - 012", "onPatternCellAdded - 0125", "onPatternDetected - 0125",
                "onPatternCleared"), heard.subList(heard.indexOf("onPatternStart"), heard.size()));
    }

    private static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A single-pointer event whose down time and event time are both now, with no meta state.
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        // Each event must be consumed by the view, or the assertion stops the gesture there.
        assertTrue(v.dispatchTouchEvent(e));
        // The event goes back to MotionEvent's pool once dispatched.
        e.recycle();
    }

    private static void clickText(Activity a, String text) {
        // performClick returns true only when a click listener ran, so a view with that text but
        // no handler fails here.
        assertTrue(withText(a, text).performClick());
    }

    /** A field of the backend stand-in (its store holds the latest version, the seed's "version"). */
    private static Object field(Object o, String name) throws ReflectiveOperationException {
        // getDeclaredField finds only fields declared on the object's own class, not inherited
        // ones.
        Field f = o.getClass().getDeclaredField(name);
        // The field is private, so access checks are switched off before reading it.
        f.setAccessible(true);
        return f.get(o);
    }
}
