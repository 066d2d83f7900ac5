/*
 * Exercises self-diagnosis and disease pages under Robolectric. Tests pick body parts and
 * symptoms, either in MainActivity's self-diagnosis tab or in SelfDiagnoseActivity, start a
 * diagnosis and check DiagnoseResultActivity. From there, or from the home tab's common sicks and
 * the sick list, they follow links to DiseaseDetailActivity. pick drives both diagnosis screens
 * through the shared part_lv and symptom_lv ids. result and disease wait until content_layout is
 * shown, so assertions run only after the screen's content is showing. Symptom codes travel
 * between screens in the symptoms-code string-array extra, and sicks travel in sick-code.
 */
package net.calvaren.manhealth.ui.medical;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import net.calvaren.manhealth.AppTest;
import net.calvaren.manhealth.R;
import net.calvaren.manhealth.ui.MainActivity;
import net.calvaren.manhealth.ui.sns.AskActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 8: self-diagnosis by body part and symptoms, its results, disease pages and the sick list. */
public class MedicalJobsTest extends AppTest {

    private static MainActivity main(String tab) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.<TabHost>findViewById(android.R.id.tabhost).setCurrentTabByTag(tab);
        // A short fixed idle follows the tab switch; callers that need data wait for it
        // themselves.
        idleFor(100);
        return main;
    }

    private static MainActivity selfTab() {
        MainActivity main = main(MainActivity.TAB_SELF_DIAGNOSE_TAG);
        // Waits for at least one visible part row, since pick clicks by position.
        waitUntil("body parts", () -> main.<ListView>findViewById(R.id.part_lv).getChildCount() > 0);
        return main;
    }

    /** Picks a body part, then taps one of its symptoms, as the user does in either diagnosis screen. */
    private static void pick(Activity a, int part, int symptom) {
        // The part is clicked first because the symptom list shows the symptoms of the picked
        // part. The short idles let each click's updates land before the next click.
        shadowOf(a.<ListView>findViewById(R.id.part_lv)).performItemClick(part);
        idleFor(10);
        shadowOf(a.<ListView>findViewById(R.id.symptom_lv)).performItemClick(symptom);
        idleFor(10);
    }

    private static DiagnoseResultActivity result() {
        DiagnoseResultActivity result = open(DiagnoseResultActivity.class);
        waitUntil("sick check", () -> result.findViewById(R.id.content_layout).isShown());
        return result;
    }

    private static DiseaseDetailActivity disease() {
        DiseaseDetailActivity d = open(DiseaseDetailActivity.class);
        waitUntil("sick info and medicines", () -> d.findViewById(R.id.content_layout).isShown());
        return d;
    }

    @Test
    public void diagnoseWithSymptomsOfTwoPartsShowsLikelySicks() {
        MainActivity main = selfTab();
        // Picks from two different parts are kept together. They are joined with + in pick order,
        // and their codes are sent in that same order.
        pick(main, 0, 0);
        pick(main, 1, 0);
        assertEquals("头痛+咳嗽", text(main, R.id.selected_symptom_tv));
        view(main, R.id.start_diagnose_btn).performClick();
        assertArrayEquals(new String[]{"S101", "S201"}, peekStarted().getStringArrayExtra("symptoms-code"));

        DiagnoseResultActivity result = result();
        assertEquals("感冒", text(result, R.id.max_possible_result_tv));
        assertEquals("高血压", text(result, R.id.possible_second_tv));
        assertEquals("神经衰弱", text(result, R.id.possible_third_tv));
        // Only three likely sicks are listed, so the fourth slot is INVISIBLE, keeping its space.
        // No related question shows without a login.
        assertEquals(View.INVISIBLE, view(result, R.id.possible_forth_layout).getVisibility());
        assertFalse(view(result, R.id.rq1_layout).isShown());
    }

    @Test
    public void loggedInResultShowsAnsweredQuestionsAndOpensDiseaseAndAsk() {
        loginNewUser();
        MainActivity main = selfTab();
        // Part 3 symptom 0 with part 4 symptom 3 yields two likely sicks, so the third slot is
        // INVISIBLE.
        pick(main, 3, 0);
        pick(main, 4, 3);
        view(main, R.id.start_diagnose_btn).performClick();
        DiagnoseResultActivity result = result();
        assertEquals("前列腺炎", text(result, R.id.max_possible_result_tv));
        assertEquals("尿路感染", text(result, R.id.possible_second_tv));
        assertEquals(View.INVISIBLE, view(result, R.id.possible_third_layout).getVisibility());
        waitUntil("related questions", () -> result.findViewById(R.id.rq1_layout).isShown());
        // other tests' questions may rank first: the seeded answered question is among the four rows
        int[][] rows = {{R.id.rq1_title_tv, R.id.rq1_doctor_name_tv}, {R.id.rq2_title_tv, R.id.rq2_doctor_name_tv},
                {R.id.rq3_title_tv, R.id.rq3_doctor_name_tv}, {R.id.rq4_title_tv, R.id.rq4_doctor_name_tv}};
        String doctor = null;
        // Scans all four rows instead of a fixed one. doctor stays null if no row has the seeded
        // title, and the assert then fails.
        for (int[] row : rows) {
            if (text(result, row[0]).startsWith("最近总是尿频尿急")) {
                doctor = text(result, row[1]);
            }
        }
        assertEquals("王建国", doctor);

        // The top result opens its sick by code; the name travels along as sick-name.
        view(result, R.id.max_possible_layout).performClick();
        assertEquals("C004", peekStarted().getStringExtra("sick-code"));
        assertEquals("前列腺炎", disease().getIntent().getStringExtra("sick-name"));
        // The ask button is found by its visible text, and AskActivity must be opened next.
        withText(result, "向医生提问").performClick();
        open(AskActivity.class);
    }

    @Test
    public void commonSickOnHomeOpensDiseaseWithSevenTabs() {
        MainActivity main = main(MainActivity.TAB_HOME_TAG);
        waitUntil("common sicks", () -> main.findViewById(R.id.common_disease_1_tv).isShown());
        assertEquals("感冒", text(main, R.id.common_disease_1_tv));
        view(main, R.id.common_disease_1_tv).performClick();
        DiseaseDetailActivity d = disease();
        assertEquals("感冒", text(d, R.id.title_tv));

        // Each pair is a tab label and its content view.
        int[][] tabs = {
                {R.id.intro_label_tv, R.id.intro_tv}, {R.id.reason_label_tv, R.id.reason_tv},
                {R.id.symptom_label_tv, R.id.symptom_tv}, {R.id.treatment_label_tv, R.id.treatment_tv},
                {R.id.medicine_label_tv, R.id.medicine_lv}, {R.id.prevention_label_tv, R.id.prevention_tv},
                {R.id.care_pathways_label_tv, R.id.care_pathways_lv}};
        // Clicking a label must show only its content and select only that label, checked for all
        // seven against each other.
        for (int[] tab : tabs) {
            view(d, tab[0]).performClick();
            for (int[] other : tabs) {
                assertEquals(other == tab, view(d, other[1]).isShown());
                assertEquals(other == tab, view(d, other[0]).isSelected());
            }
        }
        assertEquals("由病毒引起的上呼吸道感染，多数一周左右自愈。", text(d, R.id.intro_tv));
        assertEquals("鼻病毒、冠状病毒等感染，受凉、疲劳时易发。", text(d, R.id.reason_tv));
        assertEquals("勤洗手，注意保暖，规律作息，适当锻炼。", text(d, R.id.prevention_tv));
        assertEquals(3, d.<ListView>findViewById(R.id.medicine_lv).getAdapter().getCount());
        // The hospitals list fills in later than the other tabs, so it is waited for, while the
        // medicines are counted at once.
        waitUntil("hospitals", () -> d.<ListView>findViewById(R.id.care_pathways_lv).getAdapter().getCount() == 2);
    }

    @Test
    public void moreOnHomeOpensSickListWhoseRowOpensDisease() {
        MainActivity main = main(MainActivity.TAB_HOME_TAG);
        waitUntil("common sicks", () -> main.findViewById(R.id.common_disease_1_tv).isShown());
        view(main, R.id.more_sick_tv).performClick();
        SickListActivity list = open(SickListActivity.class);
        waitUntil("sicks", () -> list.getListView().getChildCount() > 0);
        // Seven sicks are in the adapter. Child 2 is the third row, whose code C003 is checked
        // after the click.
        assertEquals(7, list.getListAdapter().getCount());
        assertEquals("急性肠胃炎", ((TextView) list.getListView().getChildAt(2).findViewById(R.id.title_tv)).getText());

        shadowOf(list.getListView()).performItemClick(2);
        assertEquals("C003", peekStarted().getStringExtra("sick-code"));
        DiseaseDetailActivity d = disease();
        assertEquals("急性肠胃炎", text(d, R.id.title_tv));
    }

    @Test
    public void selfDiagnoseActivityStartedByClassNameDiagnosesSymptomsOfTwoParts() {
        // The extras name only the target class, and MainActivity is expected to start
        // SelfDiagnoseActivity.
        Robolectric.buildActivity(MainActivity.class, new Intent()
                .putExtra("target-class-name", SelfDiagnoseActivity.class.getName())).setup();
        SelfDiagnoseActivity self = open(SelfDiagnoseActivity.class);
        // Exactly five part rows mark the list as loaded.
        waitUntil("parts and symptoms", () -> self.<ListView>findViewById(R.id.part_lv).getChildCount() == 5);
        pick(self, 2, 1);
        pick(self, 4, 0);
        assertEquals("腹泻+发热", text(self, R.id.selected_symptom_tv));
        // Calls the click handler directly with a null View; the activity then finishes itself.
        self.clickDiagnose(null);
        assertTrue(self.isFinishing());

        DiagnoseResultActivity result = result();
        assertArrayEquals(new String[]{"S302", "S501"}, result.getIntent().getStringArrayExtra("symptoms-code"));
        assertEquals("急性肠胃炎", text(result, R.id.max_possible_result_tv));
    }

    @Test
    public void tappingAgainUnpicksClearEmptiesAndNothingPickedIsNotDiagnosed() {
        MainActivity main = selfTab();
        // Two symptoms of part 0 are picked, then symptom 0 is tapped again. That unpicks it and
        // leaves only the second.
        pick(main, 0, 0);
        pick(main, 0, 1);
        shadowOf(main.<ListView>findViewById(R.id.symptom_lv)).performItemClick(0);
        assertEquals("头晕", text(main, R.id.selected_symptom_tv));

        // right_tv clears every pick, and symptom 1's radio icon returns to the normal drawable.
        view(main, R.id.right_tv).performClick();
        idleFor(10);
        assertEquals("", text(main, R.id.selected_symptom_tv));
        ImageView radio = main.<ListView>findViewById(R.id.symptom_lv).getChildAt(1).findViewById(R.id.symptom_radio_iv);
        assertEquals(R.drawable.ic_radio_normal, shadowOf(radio.getDrawable()).getCreatedFromResId());

        view(main, R.id.start_diagnose_btn).performClick();
        // With nothing picked, a result is still started, carrying an empty code array.
        Intent started = nextStarted();
        assertEquals(0, started.getStringArrayExtra("symptoms-code").length);
        org.robolectric.android.controller.ActivityController<DiagnoseResultActivity> result =
                Robolectric.buildActivity(DiagnoseResultActivity.class, started).create();
        assertTrue(result.get().isFinishing());
        result.destroy();
    }

    /** Two main screens open the self-diagnosis tab before any parts arrive: both replies reach the later tab. */
    @Test
    public void secondPartsReplyReplacesTheRows() throws InterruptedException {
        // Both main screens open the tab, and executePendingTransactions commits each tab fragment
        // at once, so both ask for parts before any reply arrives.
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (MainActivity main : new MainActivity[]{first, second}) {
            main.<TabHost>findViewById(android.R.id.tabhost).setCurrentTabByTag(MainActivity.TAB_SELF_DIAGNOSE_TAG);
            main.getSupportFragmentManager().executePendingTransactions();
        }
        ListView parts = second.findViewById(R.id.part_lv);
        waitUntil("body parts", () -> parts.getAdapter().getCount() > 0);
        // 50 rounds of a 10 ms idle plus a 10 ms sleep, about a second, give the other reply time
        // to arrive.
        for (int i = 0; i < 50; i++) {   // the other reply comes soon after
            idleFor(10);
            Thread.sleep(10);
        }
        // After both replies, the second screen must hold five parts and four symptoms.
        assertEquals(5, parts.getAdapter().getCount());
        assertEquals(4, second.<ListView>findViewById(R.id.symptom_lv).getAdapter().getCount());
    }

    @Test
    public void resultWithoutAnyLikelySickShowsNoPossibleLayout() {
        // Code S999 matches no sick, so the no-possible layout must show in place of the possible
        // one.
        DiagnoseResultActivity result = Robolectric.buildActivity(DiagnoseResultActivity.class, new Intent()
                .putExtra("symptoms-code", new String[]{"S999"})).setup().get();
        waitUntil("sick check", () -> result.findViewById(R.id.content_layout).isShown());
        assertTrue(view(result, R.id.no_possible_layout).isShown());
        assertFalse(view(result, R.id.possible_layout).isShown());
    }
}
