/*
 * Tests StripActivity, the shake-for-a-recommendation screen, by feeding the shadow SensorManager
 * an accelerometer event and checking the shadow Vibrator and the screen's layouts. A shake
 * vibrates and fetches one recommendation into content_layout. While a card shows, or while the
 * screen is paused, shakes are ignored. "不感兴趣" and a failed fetch return to shake_layout.
 * shakeUntil keeps turning cards down until one of the wanted kind shows, telling surveys from
 * articles by title.
 */
package net.calvaren.manhealth.ui.home;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Vibrator;
import android.view.View;
import android.webkit.WebView;

import net.calvaren.manhealth.AppTest;
import net.calvaren.manhealth.R;
import net.calvaren.manhealth.model.knowledge.KnowledgeRecord;
import net.calvaren.manhealth.ui.MainActivity;
import net.calvaren.manhealth.ui.knowledge.KnowledgeDetailWebActivity;
import net.calvaren.manhealth.ui.test.SurveyDetailActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowVibrator;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shake for a recommendation: the home tab's strip → StripActivity → a shake → survey or article. */
public class StripActivityTest extends AppTest {
    /**
     * A title in this list counts as a survey, and any other title as an article.
     */
    private static final List<String> SURVEYS = Arrays.asList("前列腺健康自测", "睡眠质量评估", "你是哪种类型的男人", "恋爱性格小测试");

    /**
     * Instance fields, so each test reads the same services that the activity under test uses.
     */
    private final SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication()
            .getSystemService(Context.SENSOR_SERVICE);
    private final ShadowVibrator vibrator = shadowOf((Vibrator) RuntimeEnvironment.getApplication()
            .getSystemService(Context.VIBRATOR_SERVICE));

    /** The phone has an accelerometer. */
    @Before
    public void accelerometer() {
        // Registered before every test, so the screen finds an accelerometer when it starts
        // listening.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    }

    @Test
    public void shakeOnHomeStripRecommendsAndConfirmOpensIt() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        view(main, R.id.strip_layout).performClick();
        StripActivity strip = open(StripActivity.class);

        shake();
        assertTrue(vibrator.isVibrating());
        // The shake starts a 5000 ms vibration, which must stop once a card shows.
        assertEquals(5000, vibrator.getMilliseconds());
        waitUntil("a recommendation", () -> view(strip, R.id.content_layout).isShown());
        assertFalse(vibrator.isVibrating());
        // Turns down cards until a survey comes up, and keeps its title to compare with the survey
        // screen's title.
        String title = shakeUntil(strip, true);
        waitShows("the card's thumbnail", view(strip, R.id.thumb_iv), TEST_ICON);

        button(strip, "去看看").performClick();
        // Confirming closes the strip screen as it starts the target.
        assertTrue(strip.isFinishing());
        SurveyDetailActivity detail = open(SurveyDetailActivity.class);
        assertFalse(detail.isFinishing());
        assertEquals(title, text(detail, R.id.title_tv));
        assertTrue(text(detail, R.id.survey_desc_tv).length() > 0);
    }

    /** An article recommended opens its page. */
    @Test
    public void confirmedArticleOpensItsPage() {
        StripActivity strip = Robolectric.buildActivity(StripActivity.class).setup().get();
        String title = shakeUntil(strip, false);
        button(strip, "去看看").performClick();
        Intent it = peekStarted();
        KnowledgeRecord kr = (KnowledgeRecord) it.getSerializableExtra("knowledge");
        assertEquals(title, kr.getTitle());
        KnowledgeDetailWebActivity article = open(KnowledgeDetailWebActivity.class);
        String url = shadowOf((WebView) article.findViewById(R.id.detail_wv)).getLastLoadedUrl();
        // The article page's URL carries the recommended record's id.
        assertTrue(url, url.contains("/k/detail/" + kr.getId() + ".html"));
    }

    /** While a recommendation shows, shaking fetches nothing; "not interested" lets the user shake again. */
    @Test
    public void notInterestedLetsTheUserShakeAgain() {
        StripActivity strip = Robolectric.buildActivity(StripActivity.class).setup().get();
        shake();
        waitUntil("a recommendation", () -> view(strip, R.id.content_layout).isShown());
        shake();
        // A second shake while a card shows starts no vibration, so nothing is fetched.
        assertFalse(vibrator.isVibrating());

        button(strip, "不感兴趣").performClick();
        assertFalse(view(strip, R.id.content_layout).isShown());
        assertTrue(view(strip, R.id.shake_layout).isShown());
        shake();
        assertTrue(vibrator.isVibrating());
        waitUntil("another recommendation", () -> view(strip, R.id.content_layout).isShown());
    }

    /** A shake that brings no recommendation (no backend answers) lets the user shake again. */
    @Test
    public void failedShakeLetsTheUserShakeAgain() {
        backendGone();
        StripActivity strip = Robolectric.buildActivity(StripActivity.class).setup().get();
        shake();
        waitUntil("load failed", () -> view(strip, R.id.load_failed_layout).isShown());
        // After a failure the shake prompt shows again beside the failure layout, and the next
        // shake vibrates.
        assertTrue(view(strip, R.id.shake_layout).isShown());
        shake();
        assertTrue(vibrator.isVibrating());
    }

    /** Away from the screen a shake fetches nothing; back on it, shaking works again. */
    @Test
    public void shakesCountOnlyWhileTheScreenShows() {
        ActivityController<StripActivity> controller = Robolectric.buildActivity(StripActivity.class).setup();
        // Paused, the screen is expected to stop reacting to the sensor until resume.
        controller.pause();
        shake();
        assertFalse(vibrator.isVibrating());
        controller.resume();
        shake();
        assertTrue(vibrator.isVibrating());
        waitUntil("a recommendation", () -> view(controller.get(), R.id.content_layout).isShown());
    }

    /** Shakes, turning down what comes, until a survey (or an article) is recommended; its title. */
    private String shakeUntil(StripActivity strip, boolean survey) {
        // At most 40 shakes. On the first pass nothing shows yet, so it goes straight to a shake.
        for (int i = 0; i < 40; i++) {
            if (view(strip, R.id.content_layout).isShown()) {
                String title = text(strip, R.id.strip_title_tv);
                // Comparing the membership with survey selects either kind: true wants a listed
                // title, false wants any other title.
                if (SURVEYS.contains(title) == survey) {
                    return title;
                }
                // Turning the card down returns the screen to shaking before the next shake.
                button(strip, "不感兴趣").performClick();
            }
            shake();
            waitUntil("a recommendation", () -> view(strip, R.id.content_layout).isShown());
        }
        throw new AssertionError("no " + (survey ? "survey" : "article") + " recommended");
    }

    /** A shake of the phone, after the pause that ShakeUtils leaves between two shakes. */
    private void shake() {
        // The 1.5-second idle comes before the event, so consecutive shakes are never rejected as
        // too close together.
        idleFor(1500);
        Sensor acc = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // A strong reading on all three axes, with a magnitude of about 29.4 m/s² (square root of
        // 144 + 625 + 96.04) against gravity's 9.8, stamped with the current time.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(acc)
                .setValues(new float[] {12f, 25f, 9.8f}).setTimestamp(System.nanoTime()).build());
    }

    private static View button(StripActivity strip, String text) {
        View content = strip.findViewById(R.id.content_layout);
        List<View> found = new java.util.ArrayList<>();
        // findViewsWithText needs an ArrayList, and the cast holds because found was created as
        // one. The search covers only content_layout and matches views whose text contains the
        // given string.
        content.findViewsWithText((java.util.ArrayList<View>) found, text, View.FIND_VIEWS_WITH_TEXT);
        // Exactly one match is required, with the text as the failure message.
        assertEquals(text, 1, found.size());
        return found.get(0);
    }
}
