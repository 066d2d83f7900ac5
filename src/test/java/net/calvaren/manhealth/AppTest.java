package net.calvaren.manhealth;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import net.calvaren.manhealth.api.MHealthApi;
import net.calvaren.manhealth.service.MainService;
import net.calvaren.manhealth.ui.user.LoginActivity;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** What the jobs' tests share: waiting for the app's background HTTP, following started screens, logging in. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static final String PASSWORD = "pass1234";
    /** The colours of the backend stand-in's placeholder images, by kind (stubs/server, ObjectStore). */
    protected static final int AVATAR = 0x1E88E5, THUMB = 0x43A047, AD = 0xFB8C00, GOODS = 0x8E24AA, TEST_ICON = 0x00897B,
            PLAN_ICON = 0xE53935, PLAN_IMAGE = 0xF4511E, POSTURE_ICON = 0x6D4C41, ACTION = 0x2E7D32;
    private static int users;

    /** The app's state lives in static singletons, which outlast a test: nobody stays logged in. */
    @After
    public void logOut() {
        MainService.apiBaseParam.setUserId(0);
    }

    /**
     * A fresh account with PASSWORD, registered at the backend stand-in as the register screen does
     * (the verification code, a real server's SMS, comes back in the stand-in's reply).
     */
    protected static String newUser() {
        String phone = String.format("139%08d", ++users + (int) (Math.random() * 1000) * 10000);
        String code = call("GET", "/acct/user/captcha?app_id=1000&token=t&phone=" + phone, null)
                .replaceAll("(?s).*\"captcha\":\"(\\d+)\".*", "$1");
        call("POST", "/acct/user/register?app_id=1000&token=t", "{\"phone\":\"" + phone + "\",\"captcha\":\""
                + code + "\",\"password\":\"" + net.calvaren.manhealth.utils.HashUtil.md5(PASSWORD, 2, 1) + "\"}");
        return phone;
    }

    /** A fresh account, logged in through LoginActivity. */
    protected static String loginNewUser() {
        String phone = newUser();
        login(phone, PASSWORD);
        return phone;
    }

    private static String call(String method, String path, String body) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:"
                    + TestMHealthApp.server.port() + "/v1" + path).openConnection();
            c.setRequestMethod(method);
            if (body != null) {
                c.setDoOutput(true);
                try (OutputStream os = c.getOutputStream()) {
                    os.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            try (InputStream is = c.getInputStream()) {
                String reply = new String(is.readAllBytes(), StandardCharsets.UTF_8);
                assertTrue(reply, reply.contains("\"result\":0"));
                return reply;
            }
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until the condition holds; the app's tasks do real HTTP on background threads. */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    /** Lets the main looper's clock run, for delayed posts. */
    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The next screen that the app started, created and shown as Android would. */
    protected static <T extends Activity> T open(Class<T> cls) {
        Intent intent = nextStarted();
        assertNotNull("no screen was started", intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    protected static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    protected static Intent peekStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
    }

    protected static <T extends View> T view(Activity a, int id) {
        T v = a.findViewById(id);
        assertNotNull("no view " + a.getResources().getResourceEntryName(id), v);
        return v;
    }

    protected static String text(Activity a, int id) {
        return ((TextView) view(a, id)).getText().toString();
    }

    protected static void type(Activity a, int id, String s) {
        EditText et = view(a, id);
        et.setText("");
        et.getText().append(s);
    }

    /** Logs in through LoginActivity as the program does when a screen asks for it. */
    protected static void login(String phone, String password) {
        logInOn(Robolectric.buildActivity(LoginActivity.class,
                new Intent().putExtra("jump-src", "test")).setup().get(), phone, password);
    }

    /** Logs in on a LoginActivity that a screen opened; it goes back to that screen. */
    protected static void logInOn(LoginActivity login, String phone, String password) {
        type(login, R.id.username_et, phone);
        type(login, R.id.password_et, password);
        view(login, R.id.login_btn).performClick();
        waitUntil("login", () -> MainService.apiBaseParam.getUserId() != 0);
        assertTrue(login.isFinishing());
    }

    /** Waits until the image view shows the stand-in's image of that kind (a JPEG's colour is near, not exact). */
    protected static void waitShows(String what, ImageView iv, int rgb) {
        waitUntil(what, () -> shows(iv, rgb));
    }

    protected static boolean shows(ImageView iv, int rgb) {
        idleFor(20);   // layout passes and fades run on frames
        int c = middleColour(iv.getDrawable());
        return Math.abs((c >> 16 & 255) - (rgb >> 16 & 255)) + Math.abs((c >> 8 & 255) - (rgb >> 8 & 255))
                + Math.abs((c & 255) - (rgb & 255)) < 24;
    }

    /** The colour in the middle of a drawable, drawn as on a screen. */
    protected static int middleColour(Drawable d) {
        if (d == null) {
            return 0;
        }
        Bitmap b = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        Rect bounds = d.copyBounds();
        d.setBounds(0, 0, 16, 16);
        d.draw(new Canvas(b));
        d.setBounds(bounds);
        return b.getPixel(8, 8) & 0xFFFFFF;
    }

    /** The view that shows this text on the screen (buttons wired by android:onClick carry no id). */
    protected static View withText(Activity a, String text) {
        View v = withText(a.getWindow().getDecorView(), text);
        assertNotNull("no view shows " + text, v);
        return v;
    }

    protected static View withText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = withText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The texts a person sees on a screen, in order. */
    protected static void visibleTexts(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && !(v instanceof EditText)) {
            String s = ((TextView) v).getText().toString().trim();
            if (!s.isEmpty()) {
                out.add(s);
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                visibleTexts(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /** The backend stops answering, once the app holds its session token. */
    protected static void backendGone() {
        waitUntil("a session token", () -> MainService.apiBaseParam.getSessionToken() != null
                && MainService.apiBaseParam.getSessionToken().length() > 0);
        MHealthApi.init("127.0.0.1", 1);
    }
}
