/*
 * Tests the health report list reached from the personal center. Each scenario logs in a fresh
 * user, who takes surveys through SurveyForm at the survey page address from MHealthConfig. It
 * then opens MyHealthReportActivity, either through MainActivity's personal icon and
 * PersonalCenterActivity or directly. The tests compare list rows with the surveys taken, and
 * compare SurveyResultActivity's score and result with what SurveyForm reads from the submit
 * reply. Deletions are checked again in a freshly built activity. The login gate and the
 * no-reports tip are covered too.
 */
package net.calvaren.manhealth.ui.personal;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import net.calvaren.manhealth.AppTest;
import net.calvaren.manhealth.R;
import net.calvaren.manhealth.common.MHealthConfig;
import net.calvaren.manhealth.model.qa.UserHealthReportRecord;
import net.calvaren.manhealth.ui.MainActivity;
import net.calvaren.manhealth.ui.test.SurveyForm;
import net.calvaren.manhealth.ui.test.SurveyResultActivity;
import net.calvaren.manhealth.ui.user.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;

/** My health reports: PersonalCenterActivity → MyHealthReportActivity → a report, or deleting one. */
public class MyHealthReportTest extends AppTest {

    @Test
    public void myReportsListOpenByRecordAndDelete() {
        loginNewUser();
        // The reply page is kept so the report opened from the list can be compared with what this
        // submission produced.
        String prostate = take(1, 0);
        take(3, 0);
        MyHealthReportActivity reports = openReports();
        ListView lv = view(reports, R.id.my_health_report_lv);
        waitUntil("my reports", () -> lv.getAdapter().getCount() == 2);
        // Survey 3, taken last, is row 0 and the prostate survey taken first is row 1, so the list
        // runs newest first.
        assertEquals("你是哪种类型的男人", name(lv, 0));
        assertEquals("前列腺健康自测", name(lv, 1));

        // Row 1's child view is clicked with position and id 1, which opens the prostate record.
        lv.performItemClick(lv.getChildAt(1), 1, 1);
        SurveyResultActivity result = open(SurveyResultActivity.class);
        waitUntil("the report", () -> view(result, R.id.content_layout).isShown());
        assertEquals(SurveyForm.score(prostate), text(result, R.id.survey_score_tv));
        assertEquals(SurveyForm.result(prostate), text(result, R.id.survey_result_tv));

        // Deleting row 0 removes the survey taken last, so the prostate report moves up to row 0.
        lv.getChildAt(0).findViewById(R.id.delete_tv).performClick();
        waitUntil("the deletion", () -> lv.getAdapter().getCount() == 1);
        assertEquals(reports.getString(R.string.tip_survey_report_remove_succ), ShadowToast.getTextOfLatestToast());
        assertEquals("前列腺健康自测", name(lv, 0));
        // A new activity reloads the list from the server, so its single row shows the deletion
        // was stored, not only dropped from the adapter.
        MyHealthReportActivity again = Robolectric.buildActivity(MyHealthReportActivity.class).setup().get();
        ListView lvAgain = view(again, R.id.my_health_report_lv);
        waitUntil("my reports again", () -> lvAgain.getAdapter().getCount() == 1);
    }

    /** A report opened by its record is that record's, not the latest of its survey. */
    @Test
    public void reportByRecordIsNotTheLatestOfItsSurvey() {
        loginNewUser();
        String older = take(2, 0);
        // Answering survey 2 twice with different options gives two records whose scores can
        // differ; the older one ends up as row 1.
        String newer = take(2, 2);
        ListView lv = view(openReports(), R.id.my_health_report_lv);
        waitUntil("my reports", () -> lv.getAdapter().getCount() == 2);
        lv.performItemClick(lv.getChildAt(1), 1, 1);
        SurveyResultActivity byRecord = open(SurveyResultActivity.class);
        waitUntil("the report", () -> view(byRecord, R.id.content_layout).isShown());
        assertEquals(SurveyForm.score(older), text(byRecord, R.id.survey_score_tv));

        // The record carries only a survey id, and the test expects SurveyResultActivity then to
        // show that survey's latest report, the newer submission.
        UserHealthReportRecord latest = new UserHealthReportRecord();
        latest.setSurveyId(2);
        SurveyResultActivity ofSurvey = Robolectric.buildActivity(SurveyResultActivity.class,
                new Intent().putExtra("user-record", latest)).setup().get();
        waitUntil("the latest report", () -> view(ofSurvey, R.id.content_layout).isShown());
        assertEquals(SurveyForm.score(newer), text(ofSurvey, R.id.survey_score_tv));
    }

    /** Logged out, the reports ask for a login; a user with no reports sees the tip. */
    @Test
    public void reportsNeedLoginAndTellWhenNone() {
        PersonalCenterActivity personal = Robolectric.buildActivity(PersonalCenterActivity.class).setup().get();
        view(personal, R.id.my_health_report_layout).performClick();
        // With no one logged in, the click starts LoginActivity instead of the report list.
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());

        loginNewUser();
        MyHealthReportActivity reports = openReports();
        // A new user has no reports, so the screen shows load_failed_layout, whose tip text is
        // checked next.
        waitUntil("the tip", () -> view(reports, R.id.load_failed_layout).isShown());
        assertEquals(reports.getString(R.string.tip_have_no_health_report), text(reports, R.id.failed_tip_tv));
    }

    /** From the home tab's personal icon to my health reports. */
    private static MyHealthReportActivity openReports() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // left_single_iv on the home screen is the personal entry; it starts
        // PersonalCenterActivity.
        view(main, R.id.left_single_iv).performClick();
        PersonalCenterActivity personal = open(PersonalCenterActivity.class);
        view(personal, R.id.my_health_report_layout).performClick();
        return open(MyHealthReportActivity.class);
    }

    /** The logged-in user takes a survey on its page at the stand-in, as the page's form does; the reply page. */
    private static String take(int surveyId, int option) {
        // The address comes from MHealthConfig, so the submission reaches the same server the app
        // talks to.
        return SurveyForm.submit(MHealthConfig.getInstance().getQaSurveyDetailUrl(RuntimeEnvironment.getApplication(),
                surveyId), option);
    }

    private static String name(ListView lv, int row) {
        // The row is bound anew from the adapter rather than read from the ListView's children, so
        // positions not yet laid out can be read as well.
        View v = lv.getAdapter().getView(row, null, lv);
        return ((android.widget.TextView) v.findViewById(R.id.survey_name_tv)).getText().toString();
    }
}
