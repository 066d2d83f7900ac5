/*
 * Runs surveys end to end from MainActivity's test tab. A survey row opens SurveyDetailActivity;
 * starting it loads a page into the WebView, whose form SurveyForm posts over HTTP because no page
 * script runs, and the test then calls the page's QASurvey bridge commit as the page's script
 * would. The commit finishes the detail screen and starts SurveyResultActivity, whose score and
 * text are compared with the reply page. The helpers at the end share tab opening, survey lookup,
 * answering and bridge access across the tests.
 */
package net.calvaren.manhealth.ui.test;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TabHost;
import android.widget.TextView;

import net.calvaren.manhealth.AppTest;
import net.calvaren.manhealth.R;
import net.calvaren.manhealth.TestMHealthApp;
import net.calvaren.manhealth.service.MainService;
import net.calvaren.manhealth.ui.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Taking a health or interest test from MainActivity's test tab, and its report. */
public class SurveyTest extends AppTest {

    /**
     * The interest tests are the pager's second page; this survey has id 3 and no score, so the
     * report hides its score part.
     */
    @Test
    public void interestTestFromTestTabOpensItsReport() {
        loginNewUser();
        MainActivity main = testTab();
        withText(main, "兴趣测验").performClick();
        assertEquals(1, main.<android.support.v4.view.ViewPager>findViewById(R.id.pager).getCurrentItem());
        SurveyDetailActivity detail = openSurvey(main, "你是哪种类型的男人");
        assertEquals("3道趣味题，看看你是暖男还是霸道总裁。", text(detail, R.id.survey_desc_tv));

        // Survey id 3, every question answered with option 1.
        String reply = takeAndCommit(detail, 3, 1);
        SurveyResultActivity result = open(SurveyResultActivity.class);
        waitUntil("the report", () -> view(result, R.id.content_layout).isShown());
        assertEquals("你是哪种类型的男人", text(result, R.id.survey_name_tv));
        assertEquals(SurveyForm.result(reply), text(result, R.id.survey_result_tv));
        assertFalse(view(result, R.id.score_layout).isShown());
    }

    @Test
    public void healthTestReportShowsScoreAndTextAndShares() {
        loginNewUser();
        MainActivity main = testTab();
        // Health tests arrive after the tab opens, so the row is awaited before its icon.
        waitUntil("health tests", () -> withText(main.getWindow().getDecorView(), "前列腺健康自测") != null);
        waitShows("test icon", ((View) withText(main, "前列腺健康自测").getParent()).findViewById(R.id.thumb_iv), TEST_ICON);
        // Survey id 1, every question answered with option 0.
        String reply = takeAndCommit(openSurvey(main, "前列腺健康自测"), 1, 0);
        SurveyResultActivity result = open(SurveyResultActivity.class);
        waitUntil("the report", () -> view(result, R.id.content_layout).isShown());
        assertEquals(SurveyForm.score(reply), text(result, R.id.survey_score_tv));
        assertEquals(SurveyForm.result(reply), text(result, R.id.survey_result_tv));

        // right_iv shares: a chooser wrapping a text intent made of the survey description, a
        // newline and the survey page address with survey_id=1.
        view(result, R.id.right_iv).performClick();
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String shared = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared, shared.startsWith("5道题，了解你的前列腺健康状况。\nhttp://")
                && shared.contains("/qa/user/surveyDetail.html?survey_id=1&"));
    }

    /** A commit with no report of that survey at the backend shows the failed tip, not an empty report. */
    @Test
    public void commitWithoutReportShowsFailure() {
        loginNewUser();
        SurveyDetailActivity detail = openSurvey(testTab(), "恋爱性格小测试");
        withText(detail, "开始测试").performClick();
        // Commit is called without posting the form, so no report exists for this user; idleFor(0)
        // runs what the commit posted.
        bridge(detail).commit();
        idleFor(0);
        SurveyResultActivity result = open(SurveyResultActivity.class);
        waitUntil("the failure", () -> view(result, R.id.load_failed_layout).isShown());
        assertFalse(view(result, R.id.content_layout).isShown());
    }

    /** The page's back and the back key close the survey; a survey lacking its description or icon closes at once. */
    @Test
    public void surveyScreenCloses() {
        // No user is logged in here; closing needs none.
        SurveyDetailActivity detail = openSurvey(testTab(), "前列腺健康自测");
        withText(detail, "开始测试").performClick();
        bridge(detail).back();
        assertTrue(detail.isFinishing());

        // Built straight from an intent, with no test tab; the back key goes to onKeyDown as the
        // system would pass it.
        detail = Robolectric.buildActivity(SurveyDetailActivity.class, survey("desc")).setup().get();
        withText(detail, "开始测试").performClick();
        detail.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(detail.isFinishing());

        // Each intent differs from the working one in a single extra, and each such activity must
        // already be finishing after setup.
        for (String[] gap : new String[][] {{"survey-desc", ""}, {"survey-icon", ""}, {"survey-id", "-1"}}) {
            Intent it = survey("desc").putExtra(gap[0], gap[1]);
            assertTrue(gap[0], Robolectric.buildActivity(SurveyDetailActivity.class, it).setup().get().isFinishing());
        }
    }

    /**
     * The extras SurveyDetailActivity reads: survey id 1 with the given description.
     */
    private static Intent survey(String desc) {
        return new Intent().putExtra("survey-id", "1").putExtra("survey-name", "前列腺健康自测")
                .putExtra("survey-desc", desc).putExtra("survey-icon", "survey_1.png");
    }

    /**
     * Switches MainActivity to the test tab by its tag and runs posted tasks so the tab starts
     * loading.
     */
    static MainActivity testTab() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.<TabHost>findViewById(android.R.id.tabhost).setCurrentTabByTag(MainActivity.TAB_TEST_TAG);
        idleFor(0);
        return main;
    }

    /** Taps the named survey in the test tab's lists (1000). */
    static SurveyDetailActivity openSurvey(MainActivity main, String name) {
        // Searched in the whole window, because the survey lists fill from the backend after the
        // tab opens.
        waitUntil("survey " + name, () -> withText(main.getWindow().getDecorView(), name) != null);
        ((View) withText(main, name).getParent()).performClick();
        return open(SurveyDetailActivity.class);
    }

    /**
     * Starts the survey, checks the page the WebView loaded, answers it with the given option as the page's form
     * would, then calls the bridge's commit as the page's script does. The stand-in's reply page.
     */
    static String takeAndCommit(SurveyDetailActivity detail, int surveyId, int option) {
        withText(detail, "开始测试").performClick();
        assertFalse(view(detail, R.id.survey_desc_layout).isShown());
        // The WebView's last address must point at the test server's port and carry the logged-in
        // user and the survey id.
        String url = shadowOf((WebView) view(detail, R.id.survey_wv)).getLastLoadedUrl();
        assertTrue(url, url.startsWith("http://127.0.0.1:" + TestMHealthApp.server.port()
                + "/qa/user/surveyDetail.html?user_id=" + MainService.apiBaseParam.getUserId()
                + "&survey_id=" + surveyId + "&"));
        // Posts the page's form with every question at the given option; the reply page must call
        // the bridge's commit.
        String reply = SurveyForm.submit(url, option);
        assertTrue(reply, reply.contains("window.QASurvey.commit()"));
        bridge(detail).commit();
        // The commit starts the result screen asynchronously, and the detail screen finishes.
        waitUntil("the result screen", () -> peekStarted() != null);
        assertTrue(detail.isFinishing());
        return reply;
    }

    static SurveyDetailActivity.WebInterface bridge(SurveyDetailActivity detail) {
        // The object the activity registered with the WebView under QASurvey, the name the reply
        // page calls.
        Object bridge = shadowOf((WebView) view(detail, R.id.survey_wv)).getJavascriptInterface("QASurvey");
        assertNotNull(bridge);
        return (SurveyDetailActivity.WebInterface) bridge;
    }

}
