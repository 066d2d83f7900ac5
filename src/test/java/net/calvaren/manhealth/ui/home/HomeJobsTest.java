/*
 * Covers the home tab of MainActivity: the ad banners and what each ad type opens, the interest
 * goods, the personal centre's entries, the load-failed state without a backend, and the double
 * back press to leave. Most tests build MainActivity through home(), which waits for
 * content_layout to show. Each click then either opens the started screen or reads the intent it
 * started.
 */
package net.calvaren.manhealth.ui.home;

import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.ImageView;

import com.daimajia.slider.library.SliderLayout;

import net.calvaren.manhealth.AppTest;
import net.calvaren.manhealth.R;
import net.calvaren.manhealth.ui.MainActivity;
import net.calvaren.manhealth.ui.knowledge.KnowledgeDetailWebActivity;
import net.calvaren.manhealth.ui.other.AdWebActivity;
import net.calvaren.manhealth.ui.personal.ModifyPasswordActivity;
import net.calvaren.manhealth.ui.personal.MyAskListActivity;
import net.calvaren.manhealth.ui.personal.MyFavorListActivity;
import net.calvaren.manhealth.ui.personal.MyHealthReportActivity;
import net.calvaren.manhealth.ui.personal.PersonalCenterActivity;
import net.calvaren.manhealth.ui.setting.SettingActivity;
import net.calvaren.manhealth.ui.store.GoodsListActivity;
import net.calvaren.manhealth.ui.test.SurveyDetailActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 14: the home tab's promotions, goods and personal centre, and leaving the app. */
public class HomeJobsTest extends AppTest {

    /**
     * Waits for content_layout, so the ads and goods have started loading before the caller looks
     * at them.
     */
    private static MainActivity home() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil("home content", () -> main.findViewById(R.id.content_layout).isShown());
        return main;
    }

    @Test
    public void adsOpenPageSurveyAndArticle() {
        MainActivity main = home();
        SliderLayout slider = view(main, R.id.ad_slider);
        // The slider has a current slide only once its ads have arrived.
        waitUntil("ads", () -> slider.getCurrentSlider() != null);

        // stand-in's ads of cat 0, in order: type 3 (article 4), type 2 (survey 1), type 1 (page)
        slider.setCurrentPosition(0, false);
        slider.getCurrentSlider().getView().performClick();
        KnowledgeDetailWebActivity article = open(KnowledgeDetailWebActivity.class);
        assertFalse(article.isFinishing());

        slider.setCurrentPosition(1, false);
        slider.getCurrentSlider().getView().performClick();
        // A type 2 ad starts the survey screen with its id as a string extra.
        assertEquals("1", peekStarted().getStringExtra("survey-id"));
        assertFalse(open(SurveyDetailActivity.class).isFinishing());

        slider.setCurrentPosition(2, false);
        slider.getCurrentSlider().getView().performClick();
        String url = peekStarted().getStringExtra("ad-url");
        assertTrue(url, url.endsWith("/shop/goods/2.html"));
        AdWebActivity page = open(AdWebActivity.class);
        // The page screen loads exactly the URL the ad carried.
        assertEquals(url, shadowOf((WebView) view(page, R.id.ad_wv)).getLastLoadedUrl());

        // the second banner shows cat 1's first ad: survey 3
        waitUntil("second ad", () -> view(main, R.id.hot_test_slider).hasOnClickListeners());
        // This banner is clicked as a whole view, and its listener is set only after its ad loads,
        // which is what the wait checks.
        view(main, R.id.hot_test_slider).performClick();
        Intent survey = nextStarted();
        assertEquals(SurveyDetailActivity.class.getName(), survey.getComponent().getClassName());
        assertEquals("3", survey.getStringExtra("survey-id"));
    }

    /** An ad page behind an https link opens as an http one does. */
    @Test
    public void httpsAdPageOpens() {
        // A loopback https address, so only the scheme differs from the ad pages opened in
        // adsOpenPageSurveyAndArticle.
        String url = "https://127.0.0.1/shop/goods/2.html";
        AdWebActivity page = Robolectric.buildActivity(AdWebActivity.class, new Intent()
                .putExtra(AdWebActivity.PARAM_AD_URL, url).putExtra(AdWebActivity.PARAM_TITLE, "商品")).setup().get();
        assertFalse(page.isFinishing());
        assertEquals(url, shadowOf((WebView) view(page, R.id.ad_wv)).getLastLoadedUrl());
    }

    /** With no backend answering, the home tab shows load failed instead of its spinner for good. */
    @Test
    public void homeWithoutBackendShowsLoadFailed() {
        backendGone();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil("load failed", () -> main.findViewById(R.id.load_failed_layout).isShown());
        // The spinner must be hidden, not only covered by the failure layout.
        assertFalse(main.findViewById(R.id.loading_pbar).isShown());
    }

    @Test
    public void interestGoodsShowAndOpenTheirList() {
        MainActivity main = home();
        // Waits on the first label alone; the other three are read straight after.
        waitUntil("goods", () -> "超薄安全套".equals(text(main, R.id.interest_1_label_tv)));
        assertEquals("男士洗护套装", text(main, R.id.interest_2_label_tv));
        assertEquals("女士护理液", text(main, R.id.interest_3_label_tv));
        assertEquals("精品礼盒", text(main, R.id.interest_4_label_tv));
        waitShows("goods icon", (ImageView) view(main, R.id.interest_4_icon_iv), GOODS);

        view(main, R.id.interest_4_layout).performClick();
        Intent goods = peekStarted();
        assertEquals("精品礼盒", goods.getStringExtra("title"));
        String url = goods.getStringExtra("url");
        assertTrue(url, url.endsWith("/shop/goods/4.html"));
        GoodsListActivity list = open(GoodsListActivity.class);
        assertEquals(url, shadowOf((WebView) view(list, R.id.goods_list_wv)).getLastLoadedUrl());
    }

    @Test
    public void personalCentreOpensEachEntry() {
        loginNewUser();
        MainActivity main = home();
        view(main, R.id.left_single_iv).performClick();
        PersonalCenterActivity center = open(PersonalCenterActivity.class);
        // entries and screens are parallel arrays: the entry at index i must start the screen at
        // index i, so both keep the same length and order.
        int[] entries = {R.id.my_setting_layout, R.id.my_ask_layout, R.id.my_health_report_layout,
                R.id.my_fav_layout, R.id.modify_password_layout};
        Class<?>[] screens = {SettingActivity.class, MyAskListActivity.class, MyHealthReportActivity.class,
                MyFavorListActivity.class, ModifyPasswordActivity.class};
        for (int i = 0; i < entries.length; i++) {
            view(center, entries[i]).performClick();
            assertEquals(screens[i].getName(), nextStarted().getComponent().getClassName());
        }
    }

    /** Each first press opens a 2-second window for the second (which would end the process, so it isn't pressed). */
    @Test
    public void eachFirstBackPressAsksForASecondWithinTwoSeconds() throws Exception {
        MainActivity main = home();
        // Earlier toasts in the run are counted in, so each press is checked against this
        // baseline.
        int toasts = ShadowToast.shownToastCount();
        for (int press = 1; press <= 2; press++) {
            main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            assertEquals(toasts + press, ShadowToast.shownToastCount());
            assertEquals("再按一次返回键关闭程序", ShadowToast.getTextOfLatestToast());
            assertFalse(main.isFinishing());
            // A real sleep of 2.3 seconds outlasts the 2-second window before the next press or
            // the final check.
            Thread.sleep(2300);
        }
        // isExit is a static field, so it is read with a null instance through reflection.
        Field window = MainActivity.class.getDeclaredField("isExit");
        window.setAccessible(true);
        assertFalse("the second window closed too: a later press asks again", (Boolean) window.get(null));
    }
}
