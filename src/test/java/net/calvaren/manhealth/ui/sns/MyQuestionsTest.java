/*
 * Checks the my-questions list reached through the personal centre: two questions posted at the
 * backend appear newest first, the newest with its first reply and the replier's name, and tapping
 * a row's delete removes it from the list with a success toast.
 */
package net.calvaren.manhealth.ui.sns;

import android.view.View;
import android.widget.ListView;

import net.calvaren.manhealth.R;
import net.calvaren.manhealth.ui.personal.MyAskListActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;

/** My questions: personal centre → the user's questions with the doctor's latest reply; a swipe deletes one. */
public class MyQuestionsTest extends SnsTest {

    @Test
    public void listsQuestionsWithReplyAndSwipeDeletes() {
        loginNewUser();
        ask("第一个问题：腰酸");
        int second = ask("第二个问题：头痛");
        // Read before the list opens, so the expected reply text and name come from the backend
        // itself.
        List<Map<String, Object>> replies = reverts(second);

        MyAskListActivity list = openMyQuestions();
        ListView lv = view(list, R.id.my_ask_lv);
        assertEquals(2, lv.getCount());
        // Row 0 holds the question posted second, so the list runs newest first.
        View newest = row(lv, 0);
        assertEquals("第二个问题：头痛", ((android.widget.TextView) newest.findViewById(R.id.title_tv)).getText().toString());
        assertEquals(View.VISIBLE, newest.findViewById(R.id.reply_layout).getVisibility());
        assertEquals(replies.get(0).get("content"),
                ((android.widget.TextView) newest.findViewById(R.id.reply_tv)).getText().toString());
        assertEquals(replies.get(0).get("user_name"),
                ((android.widget.TextView) newest.findViewById(R.id.doctor_name_tv)).getText().toString());

        newest.findViewById(R.id.delete_tv).performClick();
        // Deletion finishes asynchronously; the count drops from 2 to 1 before the toast is
        // checked.
        waitUntil("question deleted", () -> lv.getCount() == 1);
        assertEquals(list.getString(R.string.tip_ask_remove_succ), ShadowToast.getTextOfLatestToast());
        assertEquals("第一个问题：腰酸", ((android.widget.TextView) row(lv, 0).findViewById(R.id.title_tv)).getText().toString());
    }
}
