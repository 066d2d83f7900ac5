/*
 * Covers the health plan screens against the backend: adding a plan from the list (through login
 * if needed), the detail screen's add, remove and share, today's tasks on the home tab and on
 * their own screen, finishing a task, and rating a plan when its last task is done. It also covers
 * the ended-plan and done-task histories opened read-only. Helpers at the end build screens
 * directly and wait for views to show. row() binds list rows through the adapter, so clicks reach
 * the listeners the adapter sets.
 */
package net.calvaren.manhealth.ui.hplan;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import net.calvaren.manhealth.AppTest;
import net.calvaren.manhealth.R;
import net.calvaren.manhealth.ui.MainActivity;
import net.calvaren.manhealth.ui.user.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Health plan jobs: add a plan, today's tasks, finish a task, finish a plan and rate it, history. */
public class HealthPlanJobsTest extends AppTest {

    @Test
    public void homePlusListsPlansAndAddAsksLoginThenAdds() {
        // newUser registers without logging in, so the first tap on "添加" is expected to ask for
        // login.
        String phone = newUser();
        view(home(), R.id.add_health_plan_iv).performClick();
        HealthPlanListActivity list = open(HealthPlanListActivity.class);
        ListView lv = shown(list, R.id.health_plan_lv);
        assertEquals(3, lv.getAdapter().getCount());
        // Row 1 is needed laid out to check its icon, so more than one child must be present.
        waitUntil("rows", () -> lv.getChildCount() > 1);
        waitShows("plan icon", lv.getChildAt(1).findViewById(R.id.icon_iv), PLAN_ICON);
        View row = row(lv, 1);
        assertEquals("三天戒烟准备", rowText(row, R.id.title_tv));
        assertEquals("添加", rowText(row, R.id.status_tv));

        // The first tap leads to LoginActivity. After logging in, the same row's second tap adds
        // the plan, and the list closes on success.
        row.findViewById(R.id.status_tv).performClick();
        logInOn(open(LoginActivity.class), phone, PASSWORD);
        row.findViewById(R.id.status_tv).performClick();
        waitUntil("plan added", list::isFinishing);
        assertEquals("添加计划成功", ShadowToast.getTextOfLatestToast());

        view(home(), R.id.add_health_plan_iv).performClick();
        ListView again = shown(open(HealthPlanListActivity.class), R.id.health_plan_lv);
        // A freshly opened list shows row 1 as already added.
        assertEquals("已添加", rowText(row(again, 1), R.id.status_tv));
    }

    @Test
    public void planDetailAddsRemovesAndShares() {
        loginNewUser();
        view(home(), R.id.add_health_plan_iv).performClick();
        row(shown(open(HealthPlanListActivity.class), R.id.health_plan_lv), 0).performClick();
        HealthPlanDetailActivity detail = open(HealthPlanDetailActivity.class);
        shown(detail, R.id.content_layout);
        assertEquals("七天早睡计划", text(detail, R.id.plan_title_tv));
        assertEquals("7 天", text(detail, R.id.period_tv));

        // Adding swaps the add button for the remove button.
        view(detail, R.id.add_plan_layout).performClick();
        shown(detail, R.id.del_plan_layout);
        assertFalse(detail.findViewById(R.id.add_plan_layout).isShown());

        view(detail, R.id.del_plan_layout).performClick();
        // Removing asks for confirmation, and only the positive button brings the add button back.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shown(detail, R.id.add_plan_layout);

        view(detail, R.id.right_iv).performClick();
        // Share starts a chooser that wraps the send intent, whose subject is the plan's title.
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("七天早睡计划", send.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    /** A plan that the backend doesn't know shows load failed; share waits for a plan. */
    @Test
    public void unknownPlanShowsLoadFailedAndSharesNothing() {
        HealthPlanDetailActivity detail = Robolectric.buildActivity(HealthPlanDetailActivity.class,
                new Intent().putExtra(HealthPlanDetailActivity.PARAM_PLAN_ID, 999)).setup().get();
        shown(detail, R.id.load_failed_layout);
        view(detail, R.id.right_iv).performClick();
        // The share button does nothing until a plan has loaded, so no intent was started.
        assertEquals(null, peekStarted());
    }

    /** A row that showed "添加" and is reused for a plan already added adds nothing when tapped. */
    @Test
    public void reusedRowOfAnAddedPlanAddsNothing() {
        loginNewUser();
        addPlan(1);
        ListView lv = shown(Robolectric.buildActivity(HealthPlanListActivity.class).setup().get(), R.id.health_plan_lv);
        View row = row(lv, 0);
        assertEquals("添加", rowText(row, R.id.status_tv));
        // Passing the row bound for position 0 as convertView makes the adapter rebind that same
        // view for position 1, an already added plan.
        row = lv.getAdapter().getView(1, row, lv);
        assertEquals("已添加", rowText(row, R.id.status_tv));
        row.findViewById(R.id.status_tv).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        // No showing progress dialog after the tap means no add request started.
        assertFalse("an add request is under way", progress != null && progress.isShowing());
    }

    @Test
    public void homeShowsTodaysTasksAndMoreOpensToday() {
        loginNewUser();
        addPlan(0);
        addPlan(2);
        MainActivity main = home();
        // Two plans give two home rows, and the third row stays hidden.
        waitUntil("plan rows", () -> main.findViewById(R.id.health_plan_2_layout).isShown());
        assertEquals("七天早睡计划", text(main, R.id.health_plan_1_title_tv));
        assertEquals("第 1 天", text(main, R.id.health_plan_1_progress_tv));
        assertEquals("五天核心力量训练", text(main, R.id.health_plan_2_title_tv));
        assertFalse(main.findViewById(R.id.health_plan_3_layout).isShown());

        view(main, R.id.health_plan_more_layout).performClick();
        ListView lv = shown(open(TodayHealthPlanActivity.class), R.id.today_plan_lv);
        assertEquals(2, lv.getAdapter().getCount());
        View row = row(lv, 1);
        assertEquals("五天核心力量训练", rowText(row, R.id.name_tv));
        assertEquals("第 1 天", rowText(row, R.id.period_tv));
    }

    @Test
    public void finishingTodaysTaskMarksItDone() {
        loginNewUser();
        addPlan(0);
        view(home(), R.id.health_plan_more_layout).performClick();
        // Built from the intent that the more button started, so the controller can later pause,
        // stop, restart and resume it.
        ActivityController<TodayHealthPlanActivity> today = Robolectric.buildActivity(
                TodayHealthPlanActivity.class, nextStarted()).setup();
        row(shown(today.get(), R.id.today_plan_lv), 0).performClick();
        // Leaves today's list as opening the task screen would, so the restart below makes it
        // reload.
        today.pause().stop();

        HealthPlanTaskDetailActivity detail = open(HealthPlanTaskDetailActivity.class);
        shown(detail, R.id.content_layout);
        assertEquals("记录作息", text(detail, R.id.task_title_tv));
        waitShows("task image", view(detail, R.id.content_iv), PLAN_IMAGE);
        view(detail, R.id.finish_task_layout).performClick();
        waitUntil("task finished", detail::isFinishing);
        AlertDialog rating = ShadowAlertDialog.getLatestAlertDialog();
        // Finishing a task that is not the plan's last closes the screen without a rating dialog.
        assertTrue("not the plan's last task: no rating", rating == null || !rating.isShowing());

        today.restart().resume();
        TodayHealthPlanActivity t = today.get();
        // After the restart, row 0's title turns list_item_title_finished.
        waitUntil("today's list refreshed", () -> finishedColour(t, row(view(t, R.id.today_plan_lv), 0)));
    }

    @Test
    public void finishingPlansLastTaskAsksIfItHelpedAndSendsTheAnswer() {
        loginNewUser();
        addPlan(1);
        // Read before the rating, to compare after the answer is sent.
        String before = unusableCount(2);
        view(home(), R.id.health_plan_more_layout).performClick();
        row(shown(open(TodayHealthPlanActivity.class), R.id.today_plan_lv), 0).performClick();
        Intent first = nextStarted();

        // The plan's last task (day 3), opened with the same extras as a row of today's list gives.
        HealthPlanTaskDetailActivity detail = Robolectric.buildActivity(HealthPlanTaskDetailActivity.class,
                new Intent(first).putExtra(HealthPlanTaskDetailActivity.PARAM_TASK_ID, 203)).setup().get();
        shown(detail, R.id.content_layout);
        view(detail, R.id.finish_task_layout).performClick();
        waitUntil("rating dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // The screen stays open while the rating dialog shows, and closes once an answer button is
        // pressed.
        assertFalse(detail.isFinishing());
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.nousable_btn).performClick();
        assertTrue(detail.isFinishing());

        // Keeps only the digits of the old text and adds one, e.g. "(4)" becomes 4, then "(5)" is
        // expected.
        String expected = "(" + (Integer.parseInt(before.replaceAll("\\D", "")) + 1) + ")";
        waitUntil("the answer counted", () -> expected.equals(unusableCount(2)));
    }

    @Test
    public void historyListsEndedPlansAndOpensThemReadOnly() {
        loginNewUser();
        addPlan(2);
        view(home(), R.id.add_health_plan_iv).performClick();
        HealthPlanListActivity list = open(HealthPlanListActivity.class);
        row(shown(list, R.id.health_plan_lv), 2).performClick();
        HealthPlanDetailActivity detail = open(HealthPlanDetailActivity.class);
        shown(detail, R.id.content_layout);
        // Removing the added plan from its detail screen makes it an ended plan that the history
        // lists.
        view(detail, R.id.del_plan_layout).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shown(detail, R.id.add_plan_layout);

        // The history button sits on the plan list, which is still open under the detail screen.
        view(list, R.id.right_tv).performClick();
        ListView lv = shown(open(HealthPlanHistoryListActivity.class), R.id.health_plan_lv);
        assertEquals(1, lv.getAdapter().getCount());
        View row = row(lv, 0);
        assertEquals("五天核心力量训练", rowText(row, R.id.plan_name_tv));
        row.performClick();
        HealthPlanDetailActivity readOnly = open(HealthPlanDetailActivity.class);
        shown(readOnly, R.id.content_layout);
        assertEquals("五天核心力量训练", text(readOnly, R.id.plan_title_tv));
        // Opened from the history, the plan's operations layout is hidden.
        assertFalse(readOnly.findViewById(R.id.plan_op_layout).isShown());
    }

    @Test
    public void taskHistoryListsDoneTasksAndOpensThemReadOnly() {
        loginNewUser();
        addPlan(0);
        MainActivity main = home();
        waitUntil("plan row", () -> main.findViewById(R.id.health_plan_1_layout).isShown());
        view(main, R.id.health_plan_1_layout).performClick();
        HealthPlanTaskDetailActivity detail = open(HealthPlanTaskDetailActivity.class);
        shown(detail, R.id.content_layout);
        view(detail, R.id.finish_task_layout).performClick();
        waitUntil("task finished", detail::isFinishing);

        // The task screen is finishing but its view still takes the click on the history button.
        view(detail, R.id.right_tv).performClick();
        ListView lv = shown(open(HealthPlanHistoryTaskListActivity.class), R.id.task_lv);
        assertEquals(1, lv.getAdapter().getCount());
        View row = row(lv, 0);
        assertEquals("记录作息", rowText(row, R.id.task_name_tv));
        assertEquals("第 1 天", rowText(row, R.id.task_period_tv));
        row.performClick();
        HealthPlanTaskDetailActivity readOnly = open(HealthPlanTaskDetailActivity.class);
        shown(readOnly, R.id.content_layout);
        assertEquals("记录作息", text(readOnly, R.id.task_title_tv));
        // Opened from the task history, the task screen hides both the finish button and the
        // history button.
        assertFalse(readOnly.findViewById(R.id.finish_task_layout).isShown());
        assertFalse(readOnly.findViewById(R.id.right_tv).isShown());
    }

    // ------------------------------------------------------------------ steps

    /** MainActivity with its home tab filled from the backend. */
    private static MainActivity home() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The null check lets the wait go on while content_layout is not in the view tree yet.
        waitUntil("home content", () -> main.findViewById(R.id.content_layout) != null
                && main.findViewById(R.id.content_layout).isShown());
        return main;
    }

    /** Adds the plan of the given row through the plan list, as its "添加" does. */
    private static void addPlan(int index) {
        // A fresh plan list for each call. Waiting for it to finish means the add succeeded, since
        // the list closes after adding.
        HealthPlanListActivity list = Robolectric.buildActivity(HealthPlanListActivity.class).setup().get();
        row(shown(list, R.id.health_plan_lv), index).findViewById(R.id.status_tv).performClick();
        waitUntil("plan added", list::isFinishing);
    }

    /** The "not useful" count that the plan's detail screen shows. */
    private static String unusableCount(int planId) {
        // Builds the plan's detail screen and waits for its content, so the count is the one the
        // backend currently returns.
        HealthPlanDetailActivity d = Robolectric.buildActivity(HealthPlanDetailActivity.class,
                new Intent().putExtra(HealthPlanDetailActivity.PARAM_PLAN_ID, planId)).setup().get();
        shown(d, R.id.content_layout);
        return text(d, R.id.unusable_count_tv);
    }

    private static <T extends View> T shown(android.app.Activity a, int id) {
        // The id's resource entry name labels the wait, so a timeout names the view it waited for.
        waitUntil(a.getResources().getResourceEntryName(id) + " shown",
                () -> a.findViewById(id) != null && a.findViewById(id).isShown());
        return a.findViewById(id);
    }

    /** A list row as the adapter binds it (with its click listeners). */
    private static View row(ListView lv, int position) {
        // A null convertView gives a newly bound view on each call, so two calls for one position
        // return different views.
        return lv.getAdapter().getView(position, null, lv);
    }

    private static String rowText(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static boolean finishedColour(TodayHealthPlanActivity a, View row) {
        // Compares against the finished title colour resource, resolved through the activity's
        // resources.
        return ((TextView) row.findViewById(R.id.name_tv)).getCurrentTextColor()
                == a.getResources().getColor(R.color.list_item_title_finished);
    }
}
