/*
 * Exercises the posture module, starting from the home screen. posture() clicks the home posture
 * entry, checks the started intent and builds PostureActivity from it. grid waits for the tasks to
 * load, and cell binds a grid position through the adapter so its click listener and lock markers
 * can be checked. Tests cover the six-task grid with only the first unlocked, the unlock tip for a
 * locked task, and the detail screen's text, difficulty, GIF animation and sharing. They also
 * cover giving up a task after a login prompt, finishing a task that earns a medal, and the medal
 * list.
 */
package net.calvaren.manhealth.ui.posture;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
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

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Posture jobs: the task grid, a task's detail and animation, finishing or giving up, medals. */
public class PostureJobsTest extends AppTest {

    @Test
    public void homePostureEntryShowsTasksWithLockedOnesMarked() {
        GridView gv = grid(posture().get());
        // Six tasks; cell 0 shows unlock_layout with its lock hidden, while cell 1 shows
        // lock_layout.
        assertEquals(6, gv.getAdapter().getCount());
        assertTrue(cell(gv, 0).findViewById(R.id.unlock_layout).getVisibility() == View.VISIBLE);
        assertTrue(cell(gv, 0).findViewById(R.id.lock_layout).getVisibility() == View.GONE);
        assertTrue(cell(gv, 1).findViewById(R.id.lock_layout).getVisibility() == View.VISIBLE);
        waitShows("task icon", cell(gv, 0).findViewById(R.id.icon_iv), POSTURE_ICON);
    }

    @Test
    public void lockedTaskShowsTheUnlockTip() {
        PostureActivity posture = posture().get();
        cell(grid(posture), 1).performClick();
        // A locked cell answers the click with a dialog instead of opening the detail screen.
        AlertDialog tip = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(tip.isShowing());
        assertEquals(posture.getString(R.string.tip_posture_unlock), shadowOf(tip).getMessage().toString());
        assertNull("a locked task opens nothing", peekStarted());
    }

    @Test
    public void unlockedTaskShowsItsTextAndAnimationAndShares() {
        cell(grid(posture().get()), 0).performClick();
        PostureDetailActivity detail = open(PostureDetailActivity.class);
        assertEquals("靠墙站立", text(detail, R.id.title_tv));
        assertTrue(text(detail, R.id.desc_tv).startsWith("后脑、肩胛、臀部和脚跟贴墙站立"));
        // Difficulty is drawn as level icons: for this task the second level icon shows and the
        // third is hidden.
        assertTrue(detail.findViewById(R.id.difficulty_level_2_iv).getVisibility() == View.VISIBLE);
        assertTrue(detail.findViewById(R.id.difficulty_level_3_iv).getVisibility() == View.GONE);
        GifImageView gif = view(detail, R.id.action_giv);
        waitShows("the action animation", gif, ACTION);
        // The animation must be loaded as an animated GifDrawable rather than a still image.
        assertTrue(gif.getDrawable() instanceof GifDrawable);

        view(detail, R.id.right_iv).performClick();
        // Sharing starts a chooser, and the actual send intent sits in the chooser's EXTRA_INTENT,
        // carrying the task title as its subject.
        Intent send = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("靠墙站立", send.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void tooHardAsksLoginSendsItAndUnlocksTheNextTask() {
        // The user exists but is not logged in, so the first too-hard click below opens
        // LoginActivity.
        String phone = newUser();
        PostureActivity posture = posture().get();
        GridView gv = grid(posture);
        cell(gv, 0).performClick();
        // The intent that started the detail screen is kept so its result can be handed back to
        // PostureActivity by hand below.
        Intent request = peekStarted();
        PostureDetailActivity detail = open(PostureDetailActivity.class);
        view(detail, R.id.too_hard_btn).performClick();
        logInOn(open(LoginActivity.class), phone, PASSWORD);
        // After login the same button sends the give-up, and the detail screen finishes once it
        // has gone through.
        view(detail, R.id.too_hard_btn).performClick();
        waitUntil("task sent", detail::isFinishing);
        assertNull("no medal for giving up", peekStarted());

        // Handing the detail screen's result to the grid unlocks task 1, while task 0 shows no
        // finish mark because it was given up.
        shadowOf(posture).receiveResult(request, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        assertTrue(cell(gv, 1).findViewById(R.id.unlock_layout).getVisibility() == View.VISIBLE);
        assertTrue(cell(gv, 0).findViewById(R.id.finish_tv).getVisibility() == View.GONE);
    }

    @Test
    public void finishReachingAMedalThresholdOpensTheMedalAndBackTheGridShowsIt() {
        loginNewUser();
        ActivityController<PostureActivity> posture = posture();
        finishFirstTask(posture.get());
        // Pausing and stopping mirrors the grid going to the background behind the medal screen;
        // restart().resume() below brings it back so it re-reads its tasks.
        posture.pause().stop();
        PostureTaskMedalActivity medal = open(PostureTaskMedalActivity.class);
        // One finished task already reaches the first medal threshold.
        assertEquals("已攻克1个姿势", text(medal, R.id.posture_tv));
        assertEquals("获得「新手」称号", text(medal, R.id.achieve_tv));
        view(medal, R.id.right_iv).performClick();
        Intent send = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("我已攻克1个姿势，获得「新手」勋章", send.getStringExtra(Intent.EXTRA_TEXT));

        medal.finish();
        posture.restart().resume();
        GridView gv = grid(posture.get());
        // The grid is re-read on resume, so the check waits until cell 0 shows finish_tv.
        waitUntil("the grid re-read", () -> cell(gv, 0).findViewById(R.id.finish_tv).getVisibility() == View.VISIBLE);
        assertTrue(cell(gv, 1).findViewById(R.id.unlock_layout).getVisibility() == View.VISIBLE);
    }

    @Test
    public void medalEntryListsEarnedAndUnearnedMedals() {
        loginNewUser();
        PostureActivity posture = posture().get();
        finishFirstTask(posture);
        // Consumes the medal screen's start, which finishing the first task triggers, before the
        // medal list is opened.
        nextStarted();

        view(posture, R.id.right_tv).performClick();
        PostureMedalActivity medals = open(PostureMedalActivity.class);
        waitUntil("medals", () -> medals.findViewById(R.id.content_layout).isShown());
        ListView lv = view(medals, R.id.medal_lv);
        // Five medals; with one task done the first row reads as earned and the second as not.
        assertEquals(5, lv.getAdapter().getCount());
        View first = lv.getAdapter().getView(0, null, lv), second = lv.getAdapter().getView(1, null, lv);
        assertEquals("初出茅庐", rowText(first, R.id.name_tv));
        assertEquals("完成1个姿势", rowText(first, R.id.desc_tv));
        assertEquals("已完成", rowText(first, R.id.status_tv));
        assertEquals("未完成", rowText(second, R.id.status_tv));
    }

    // ------------------------------------------------------------------ steps

    /** PostureActivity as the home tab's posture entry opens it. */
    private static ActivityController<PostureActivity> posture() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The home screen fills its content asynchronously; the null check covers the moment
        // before content_layout is in the hierarchy.
        waitUntil("home content", () -> main.findViewById(R.id.content_layout) != null
                && main.findViewById(R.id.content_layout).isShown());
        view(main, R.id.posture_layout).performClick();
        Intent intent = nextStarted();
        assertEquals(PostureActivity.class.getName(), intent.getComponent().getClassName());
        // Building from the captured intent keeps whatever extras the home screen put on it.
        return Robolectric.buildActivity(PostureActivity.class, intent).setup();
    }

    private static GridView grid(PostureActivity posture) {
        waitUntil("posture tasks", () -> posture.findViewById(R.id.content_layout).isShown());
        return posture.findViewById(R.id.posture_gv);
    }

    /** A grid cell as the adapter binds it (with its click listener). */
    private static View cell(GridView gv, int position) {
        // With a null convertView each call binds a new cell, so every call reflects the adapter's
        // current data.
        return gv.getAdapter().getView(position, null, gv);
    }

    /** Opens the first task and finishes it (logged in); the detail screen closes. */
    private static void finishFirstTask(PostureActivity posture) {
        cell(grid(posture), 0).performClick();
        PostureDetailActivity detail = open(PostureDetailActivity.class);
        view(detail, R.id.finish_btn).performClick();
        // The detail screen finishes once the task has been sent, so waiting for that keeps
        // callers from running ahead of the request.
        waitUntil("task sent", detail::isFinishing);
    }

    private static String rowText(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
