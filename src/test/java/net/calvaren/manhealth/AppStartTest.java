package net.calvaren.manhealth;

import android.content.Intent;
import android.widget.LinearLayout;

import net.calvaren.manhealth.ui.MainActivity;
import net.calvaren.manhealth.ui.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The app's start: from the launcher through SplashActivity to MainActivity's home tab, filled from the backend. */
public class AppStartTest extends AppTest {

    @Test
    public void launcherOpensHomeFilledFromBackend() {
        // The launcher intent comes from the manifest, so the next assert also checks that
        // SplashActivity is the entry point.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
        Robolectric.buildActivity(SplashActivity.class, launch).setup();

        // Each pass moves the looper clock 1500 ms so the splash's delayed posts can fire; peek
        // leaves the recorded start in place for open to take.
        waitUntil("splash to go on", () -> {
            idleFor(1500);
            return peekStarted() != null;
        });
        MainActivity main = open(MainActivity.class);
        // The view is null-checked before isShown, so a missing layout makes the condition false
        // instead of throwing.
        waitUntil("home content", () -> main.findViewById(R.id.content_layout) != null
                && main.findViewById(R.id.content_layout).isShown());
        waitUntil("common sicks", () -> main.findViewById(R.id.common_disease_1_tv).isShown());

        assertEquals("home", main.<android.widget.TabHost>findViewById(android.R.id.tabhost).getCurrentTabTag());
        LinearLayout doctors = main.findViewById(R.id.recommend_doctor_layout);
        assertTrue(doctors.getChildCount() > 0);

        // the object store's images, from the backend stand-in
        waitUntil("ads", () -> main.findViewById(com.daimajia.slider.library.R.id.daimajia_slider_image) != null);
        waitShows("ad slider", main.findViewById(com.daimajia.slider.library.R.id.daimajia_slider_image), AD);
        waitShows("second ad", main.findViewById(R.id.hot_test_slider), AD);
        waitShows("recommended doctor's avatar", doctors.getChildAt(0).findViewById(R.id.avatar_iv), AVATAR);
        waitShows("goods icon", main.findViewById(R.id.interest_1_icon_iv), GOODS);

        List<String> texts = new ArrayList<>();
        visibleTexts(main.getWindow().getDecorView(), texts);
        // Printed only for a reader of the test output; nothing is asserted on these texts.
        System.out.println("Home screen:\n  " + String.join("\n  ", texts));
    }

    /** A first start with no backend answering opens one main screen. */
    @Test
    public void startWithoutBackendOpensOneMainScreen() {
        // From here on the API points at port 1, and only after the app has obtained a session
        // token.
        backendGone();
        Robolectric.buildActivity(SplashActivity.class).setup();
        waitUntil("splash to go on", () -> {
            idleFor(1500);
            return peekStarted() != null;
        });
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        // Waits one second of real time so replies still running on background threads reach the
        // looper; the idle then runs posts they delayed, and no second start may appear.
        long end = System.currentTimeMillis() + 1000;
        waitUntil("any late answer", () -> System.currentTimeMillis() > end);
        idleFor(1500);
        assertNull(nextStarted());
    }
}
