/*
 * Exercises finding doctors through the Robolectric-built app: the doctor tab's two ranked lists,
 * the recommended doctors on the home tab, the detail screen, favouring and unfavouring, and
 * consulting. Lists are found by walking the fragment tree down to the page fragment that holds
 * expert_lv and waiting until it has rows. The favour icon's state is read from the drawable
 * resource it was created from. Several tests chain screens: a click starts an activity, open(...)
 * brings it up, and the next step runs on that screen.
 */
package net.calvaren.manhealth.ui.doctor;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import net.calvaren.manhealth.AppTest;
import net.calvaren.manhealth.R;
import net.calvaren.manhealth.ui.MainActivity;
import net.calvaren.manhealth.ui.personal.MyFavorListActivity;
import net.calvaren.manhealth.ui.personal.PersonalCenterActivity;
import net.calvaren.manhealth.ui.sns.AskActivity;
import net.calvaren.manhealth.ui.user.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Issue 7: finding a doctor, the doctor's page, favouring a doctor and consulting one. */
public class DoctorJobsTest extends AppTest {

    /**
     * A fully set-up MainActivity switched to the given tab. The short idle lets the tab's content
     * start loading before the caller looks at it.
     */
    private static MainActivity main(String tab) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.<TabHost>findViewById(android.R.id.tabhost).setCurrentTabByTag(tab);
        idleFor(100);
        return main;
    }

    /** The expert list of one page of the doctor tab (or of ExpertListActivity), once filled. */
    private static ListView expertList(android.support.v4.app.FragmentActivity a, Class<? extends Fragment> page) {
        // Copies the top-level fragments, then walks the list by index while appending the
        // children of each added fragment, so pages nested inside the tab's fragment are searched
        // level by level. The index loop keeps working while the list grows, where an iterator
        // would fail.
        List<Fragment> all = new ArrayList<>(a.getSupportFragmentManager().getFragments());
        for (int i = 0; i < all.size(); i++) {
            // The first fragment of the wanted class wins, and the call returns only once its list
            // has laid out at least one row.
            if (page.isInstance(all.get(i))) {
                ListView lv = all.get(i).getView().findViewById(R.id.expert_lv);
                waitUntil(page.getSimpleName() + " rows", () -> lv.getChildCount() > 0);
                return lv;
            }
            if (all.get(i).isAdded()) {
                all.addAll(all.get(i).getChildFragmentManager().getFragments());
            }
        }
        // Reached when no added fragment at any depth is of the page's class.
        throw new AssertionError("no page " + page.getSimpleName());
    }

    private static String rowText(ListView lv, int row, int id) {
        // getChildAt counts laid-out rows, not adapter positions, so row 0 is the first visible
        // row.
        return ((TextView) lv.getChildAt(row).findViewById(id)).getText().toString();
    }

    /**
     * True as soon as one row's avatar shows AVATAR. An empty list gives false.
     */
    private static boolean anyAvatarShown(ListView lv) {
        for (int i = 0; i < lv.getChildCount(); i++) {
            if (shows(lv.getChildAt(i).findViewById(R.id.avatar_iv), AVATAR)) {
                return true;
            }
        }
        return false;
    }

    private static int drawableRes(ImageView iv) {
        // The resource id the drawable was created from, used to tell collect_normal,
        // collect_selected and collect apart.
        return shadowOf(iv.getDrawable()).getCreatedFromResId();
    }

    private static DoctorDetailActivity openDetail() {
        DoctorDetailActivity detail = open(DoctorDetailActivity.class);
        waitUntil("doctor info", () -> detail.findViewById(R.id.content_layout).isShown());
        return detail;
    }

    @Test
    public void doctorTabListsDoctorsByPraiseAndByAnswers() {
        MainActivity main = main(MainActivity.TAB_DOCTOR_TAG);

        ListView byDegree = expertList(main, ExpertByDegreeFragment.class);
        assertEquals("张磊", rowText(byDegree, 0, R.id.name_tv));
        assertEquals("主治医师", rowText(byDegree, 0, R.id.title_tv));
        assertEquals("广州中山医院", rowText(byDegree, 0, R.id.hospital_tv));
        assertEquals("98", rowText(byDegree, 0, R.id.praise_tv));
        assertEquals("856", rowText(byDegree, 0, R.id.answer_num_tv));

        ListView byTitle = expertList(main, ExpertByTitleFragment.class);
        assertEquals("陈静", rowText(byTitle, 0, R.id.name_tv));
        // The adapter's count covers all rows, laid out or not.
        assertEquals(4, byTitle.getAdapter().getCount());
        // Both pages load the same avatars at once, and the image loader completes only the first of the
        // loads of one address that overlap (the app's rows ask it without a view), so a row may keep the default.
        waitUntil("avatars", () -> anyAvatarShown(byDegree) || anyAvatarShown(byTitle));
    }

    @Test
    public void recommendedDoctorOpensDetailWithDownloadedAvatar() {
        MainActivity main = main(MainActivity.TAB_HOME_TAG);
        LinearLayout doctors = main.findViewById(R.id.recommend_doctor_layout);
        waitUntil("recommended doctors", () -> doctors.getChildCount() > 0);
        doctors.getChildAt(0).performClick();

        DoctorDetailActivity detail = openDetail();
        assertEquals("王建国", text(detail, R.id.doctor_name_tv));
        assertEquals("主任医师", text(detail, R.id.doctor_title_tv));
        assertEquals("北京协和医院", text(detail, R.id.addr_tv));
        assertEquals("前列腺炎、前列腺增生、男性不育", text(detail, R.id.expert_tv));
        assertEquals("从事泌尿外科临床工作三十余年，擅长前列腺疾病的诊治。", text(detail, R.id.intro_tv));
        ImageView iv = view(detail, R.id.avatar_iv);
        waitShows("avatar download", iv, AVATAR);
    }

    @Test
    public void favouredDoctorIsListedInMyFavouritesOpensAndIsDeletedBySwipe() {
        loginNewUser();
        MainActivity main = main(MainActivity.TAB_DOCTOR_TAG);
        expertList(main, ExpertByDegreeFragment.class).getChildAt(0).performClick();
        DoctorDetailActivity detail = openDetail();
        ImageView collect = view(detail, R.id.right_iv);
        // Waiting for the unfavoured icon first ensures the click toggles from a known state
        // rather than racing the state query.
        waitUntil("favoured state", () -> drawableRes(collect) == R.drawable.collect_normal);
        collect.performClick();
        waitUntil("favour", () -> drawableRes(collect) == R.drawable.collect_selected);
        assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());

        // The personal centre entry is on the home tab, so the tab is switched back before
        // clicking it.
        main.<TabHost>findViewById(android.R.id.tabhost).setCurrentTabByTag(MainActivity.TAB_HOME_TAG);
        idleFor(100);
        view(main, R.id.left_single_iv).performClick();
        PersonalCenterActivity personal = open(PersonalCenterActivity.class);
        view(personal, R.id.my_fav_layout).performClick();
        MyFavorListActivity favs = open(MyFavorListActivity.class);
        // Page 1 of the favourites pager holds the favoured doctors.
        favs.<ViewPager>findViewById(R.id.pager).setCurrentItem(1);
        idleFor(100);
        ListView lv = favs.findViewById(R.id.expert_lv);
        waitUntil("favourite doctors", () -> lv.getChildCount() > 0);
        assertEquals(1, lv.getAdapter().getCount());
        assertEquals("张磊", rowText(lv, 0, R.id.name_tv));

        shadowOf(lv).performItemClick(0);
        Intent opened = nextStarted();
        assertEquals(DoctorDetailActivity.class.getName(), opened.getComponent().getClassName());
        // Row 0 of the doctor tab's first list was favoured, and tapping its favourite row opens
        // the detail for doctor id 3.
        assertEquals(3, opened.getIntExtra("doctor-id", 0));

        ((com.daimajia.swipe.SwipeLayout) lv.getChildAt(0).findViewById(R.id.item_swipe_layout)).open(false);
        lv.getChildAt(0).findViewById(R.id.delete_tv).performClick();
        waitUntil("deleted", () -> lv.getAdapter().getCount() == 0);
    }

    @Test
    public void collectAsksLoginThenTogglesAndShowsSavedState() {
        // newUser registers without logging in, so the first favour click is expected to lead to
        // LoginActivity.
        String phone = newUser();
        MainActivity main = main(MainActivity.TAB_DOCTOR_TAG);
        ListView lv = expertList(main, ExpertByTitleFragment.class);
        lv.getChildAt(0).performClick();
        DoctorDetailActivity detail = openDetail();
        view(detail, R.id.right_iv).performClick();
        logInOn(open(LoginActivity.class), phone, PASSWORD);

        ImageView collect = view(detail, R.id.right_iv);
        // Back on the same detail screen after login, the click now favours.
        collect.performClick();
        waitUntil("favour", () -> drawableRes(collect) == R.drawable.collect_selected);

        lv.getChildAt(0).performClick();
        // A fresh detail screen for the same row shows the saved state from the backend, and a
        // click there unfavours.
        ImageView again = view(openDetail(), R.id.right_iv);
        waitUntil("saved state shown", () -> drawableRes(again) == R.drawable.collect_selected);
        again.performClick();
        waitUntil("unfavour", () -> drawableRes(again) == R.drawable.collect_normal);
        assertEquals("取消收藏成功", ShadowToast.getTextOfLatestToast());
    }

    /** Logged in, a doctor who isn't there shows load failed, and the favour state isn't asked. */
    @Test
    public void missingDoctorShowsLoadFailed() {
        loginNewUser();
        // MainActivity given a target class and one int extra starts that screen with doctor-id
        // 999, a doctor the backend doesn't have.
        Robolectric.buildActivity(MainActivity.class, new Intent()
                .putExtra("target-class-name", DoctorDetailActivity.class.getName())
                .putExtra("param-name", "doctor-id").putExtra("param-value", 999)).setup();
        DoctorDetailActivity detail = open(DoctorDetailActivity.class);
        waitUntil("load failed", () -> detail.findViewById(R.id.load_failed_layout).isShown());
        // Waits a full second past load failed, so any late favour-state answer would already have
        // changed the icon.
        long end = System.currentTimeMillis() + 1000;
        waitUntil("any late answer", () -> System.currentTimeMillis() > end);
        // The plain collect drawable, neither collect_normal nor collect_selected, shows that no
        // favour state was applied.
        assertEquals(R.drawable.collect, drawableRes(view(detail, R.id.right_iv)));
    }

    @Test
    public void consultFromRowAndFromDetailOpensAsk() {
        MainActivity main = main(MainActivity.TAB_DOCTOR_TAG);
        ListView lv = expertList(main, ExpertByDegreeFragment.class);
        // The row's consult button leads straight to AskActivity, while row 1's detail screen
        // reaches it through its "向TA提问" button.
        lv.getChildAt(0).findViewById(R.id.consult_btn).performClick();
        open(AskActivity.class);

        lv.getChildAt(1).performClick();
        DoctorDetailActivity detail = openDetail();
        withText(detail, "向TA提问").performClick();
        open(AskActivity.class);
    }

    @Test
    public void expertListStartedByClassNameShowsBothLists() {
        // Only the class name is given, without param-name or param-value.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent()
                .putExtra("target-class-name", ExpertListActivity.class.getName())).setup().get();
        ExpertListActivity experts = open(ExpertListActivity.class);
        assertEquals("张磊", rowText(expertList(experts, ExpertByDegreeFragment.class), 0, R.id.name_tv));
        assertEquals("陈静", rowText(expertList(experts, ExpertByTitleFragment.class), 0, R.id.name_tv));
    }
}
