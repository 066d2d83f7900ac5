/*
 * Drives the account screens end to end under Robolectric against the test server that
 * TestMHealthApp holds: registration, login, auto-login at start, the update prompt, password
 * reset and change, and logout. Each test builds its first activity with Robolectric, types into
 * views, clicks, and then polls with waitUntil for a toast, a finishing activity or a started
 * intent, since replies arrive asynchronously. Codes sent by SMS are read back from ShadowLog with
 * SMS_CODE. Saved-login state is checked through MHealthConfig and the current user through
 * MainService.apiBaseParam, where a user id of 0 means nobody is logged in. The update test
 * briefly changes the server's version record by reflection and restores it afterwards.
 */
package net.calvaren.manhealth.ui.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.calvaren.manhealth.AppTest;
import net.calvaren.manhealth.R;
import net.calvaren.manhealth.TestMHealthApp;
import net.calvaren.manhealth.common.MHealthConfig;
import net.calvaren.manhealth.service.MainService;
import net.calvaren.manhealth.ui.MainActivity;
import net.calvaren.manhealth.ui.SplashActivity;
import net.calvaren.manhealth.ui.personal.ModifyPasswordActivity;
import net.calvaren.manhealth.ui.personal.PersonalCenterActivity;
import net.calvaren.manhealth.ui.setting.SettingActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 5: register, log in, start with auto-login and update check, forgotten and changed password, log out. */
public class AccountJobsTest extends AppTest {
    /**
     * Matches a "captcha" member of exactly six digits, the shape issueCode in Store returns
     * (String.format("%06d", ...)), and captures the digits as group 1.
     */
    private static final Pattern SMS_CODE = Pattern.compile("\"captcha\":\"(\\d{6})\"");

    @Test
    public void registerWithCaptchaThenLogIn() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        RegisterActivity reg = openRegister(login);
        String phone = freePhone();
        type(reg, R.id.phone_et, phone);
        view(reg, R.id.captcha_btn).performClick();
        // Clicking starts a 60-second countdown on the button, which stays disabled until it ends.
        assertEquals("60 秒", text(reg, R.id.captcha_btn));
        assertFalse(view(reg, R.id.captcha_btn).isEnabled());
        String code = waitForSmsCode();
        // Advances idle time by the whole countdown so the button shows its retry label and is
        // enabled again.
        idleFor(60_000);
        assertEquals("重新获取", text(reg, R.id.captcha_btn));
        assertTrue(view(reg, R.id.captcha_btn).isEnabled());

        // The register button is checked while the code and password fields are still empty,
        // before anything has been typed into them.
        assertFalse(view(reg, R.id.register_btn).isEnabled());
        type(reg, R.id.captcha_et, code);
        type(reg, R.id.password_et, PASSWORD);
        type(reg, R.id.confirm_password_et, PASSWORD);
        view(reg, R.id.register_btn).performClick();
        // A successful registration finishes RegisterActivity, which leaves the LoginActivity
        // built at the start of this test on top, so the next call logs in there.
        waitUntil("back to login", reg::isFinishing);

        logInOn(login, phone, PASSWORD);
    }

    @Test
    public void registerRefusesInvalidPhoneTakenPhoneAndWrongCaptcha() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        RegisterActivity reg = openRegister(login);
        // Ten digits, one short of the eleven the server's PHONE pattern requires; the app refuses
        // it itself, so no request is sent and the button never starts counting down.
        type(reg, R.id.phone_et, "1380000000");
        view(reg, R.id.captcha_btn).performClick();
        assertEquals(reg.getString(R.string.err_invalid_phone), ShadowToast.getTextOfLatestToast());
        assertTrue("no request, no countdown", view(reg, R.id.captcha_btn).isEnabled());

        // A well-formed number that loginRefusesWrongPassword also uses as an existing account.
        // The server's register-code call rejects a known phone (code 100103), and this screen
        // shows a fixed failure text rather than the server's msg.
        type(reg, R.id.phone_et, "13800000001");
        view(reg, R.id.captcha_btn).performClick();
        waitForToast("获取验证码失败，请稍后重试");

        // Opens a new register screen from the same login screen for the wrong-code case.
        reg = openRegister(login);
        type(reg, R.id.phone_et, freePhone());
        view(reg, R.id.captcha_btn).performClick();
        // Adds one to the real code modulo 1,000,000 and pads it back to six digits, so the result
        // always differs from the real code. For example "999999" becomes "000000", and "012345"
        // becomes "012346". The server's checkCode then refuses it.
        String wrong = String.format("%06d", (Integer.parseInt(waitForSmsCode()) + 1) % 1000000);
        type(reg, R.id.captcha_et, wrong);
        type(reg, R.id.password_et, PASSWORD);
        type(reg, R.id.confirm_password_et, PASSWORD);
        view(reg, R.id.register_btn).performClick();
        waitForToast("注册失败");
        assertFalse(reg.isFinishing());
    }

    @Test
    public void loginFromGatedActionReturnsToSender() {
        String phone = newUser();
        PersonalCenterActivity center = Robolectric.buildActivity(PersonalCenterActivity.class).setup().get();
        // Tapping favourites without a logged-in user is what opens LoginActivity here.
        view(center, R.id.my_fav_layout).performClick();
        logInOn(open(LoginActivity.class), phone, PASSWORD);

        assertNotEquals(0, MainService.apiBaseParam.getUserId());
        assertTrue(MHealthConfig.getInstance().isAutoLogin());
        assertEquals(phone, MHealthConfig.getInstance().getLastLoginName());
        // Logging in from a gated action only finishes the login screen and starts nothing new,
        // unlike logout, which starts LoginActivity.
        assertNull("back to the sender, no new screen", peekStarted());
    }

    @Test
    public void loginRefusesWrongPassword() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // An existing phone with a wrong password. The server answers 100201 and the app shows its
        // generic login failure, so the user id stays 0.
        type(login, R.id.username_et, "13800000001");
        type(login, R.id.password_et, "wrong123");
        view(login, R.id.login_btn).performClick();
        waitForToast("登录失败, 请稍后重试");
        assertEquals(0, MainService.apiBaseParam.getUserId());
        assertFalse(login.isFinishing());
    }

    @Test
    public void startCommitsDeviceAndLogsInWithSavedLogin() {
        loginNewUser();
        int userId = MainService.apiBaseParam.getUserId();
        MainService.apiBaseParam.setUserId(0);   // as in a new process

        Robolectric.buildActivity(SplashActivity.class).setup();
        // Each poll idles 1.5 s so the splash screen's delayed steps can run, and stops once an
        // activity start is queued.
        waitUntil("main screen", () -> {
            idleFor(1500);
            return peekStarted() != null;
        });
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals(userId, MainService.apiBaseParam.getUserId());
        // A non-empty device token shows that the startup device commit has stored one.
        assertFalse(MHealthConfig.getInstance().getDeviceToken().isEmpty());
    }

    @Test
    public void startWithNewerVersionOffersUpdateAndCancelGoesOn() throws Exception {
        Object store = standInStore();
        // Reads the server's private "version" JsonObject, the same object checkVersion consults,
        // so changing it changes the server's reply.
        JsonObject version = (JsonObject) field(store, "version");
        JsonElement latest = version.get("ver_code");
        // Changes the object under the store's monitor, which the store's callers hold while
        // handling requests.
        synchronized (store) {
            // One above the stored code, so for a client at the stored code checkVersion's
            // "n(version, ver_code) <= clientCode" test no longer empties the reply and ver_info
            // is sent.
            version.addProperty("ver_code", latest.getAsInt() + 1);
        }
        try {
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            waitUntil("update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(splash.getString(R.string.dlg_title_update), shadowOf(dlg).getTitle().toString());
            // The negative button declines the update, and startup is expected to go on to the
            // main screen.
            dlg.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            idleFor(1500);
            assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        } finally {
            // Puts the original element back in a finally block, so later tests see the unchanged
            // version even when an assertion here fails.
            synchronized (store) {
                version.add("ver_code", latest);
            }
        }
    }

    @Test
    public void forgottenPasswordSetsNewOne() {
        String phone = newUser();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        view(login, R.id.forget_password_tv).performClick();
        ForgetPasswordActivity forget = open(ForgetPasswordActivity.class);
        type(forget, R.id.phone_et, phone);
        clickText(forget, forget.getString(R.string.get_auth_code));
        // A successful code request opens the new-password screen, so the test waits for that
        // start instead of a toast.
        waitUntil("new password screen", () -> peekStarted() != null);
        NewPasswordWithAuthActivity newPwd = open(NewPasswordWithAuthActivity.class);
        type(newPwd, R.id.auth_code_et, waitForSmsCode());
        type(newPwd, R.id.password_et, "newpass99");
        type(newPwd, R.id.confirm_password_et, "newpass99");
        view(newPwd, R.id.new_password_btn).performClick();
        waitUntil("login screen", () -> peekStarted() != null);
        // After the reset, the app starts a fresh login screen and finishes the one the flow began
        // from.
        assertTrue(login.isFinishing());

        login = open(LoginActivity.class);
        type(login, R.id.username_et, phone);
        type(login, R.id.password_et, PASSWORD);
        view(login, R.id.login_btn).performClick();
        // The old password must now be refused before the new one is tried on the same screen.
        waitForToast("登录失败, 请稍后重试");
        logInOn(login, phone, "newpass99");
    }

    @Test
    public void forgottenPasswordShowsServerMessageForUnknownPhone() {
        ForgetPasswordActivity forget = Robolectric.buildActivity(ForgetPasswordActivity.class).setup().get();
        type(forget, R.id.phone_et, freePhone());
        clickText(forget, forget.getString(R.string.get_auth_code));
        // For an unknown phone the server's issueCode answers 100101 with this msg, and this
        // screen shows the server's text verbatim, unlike the register screen at the taken-phone
        // step.
        waitForToast("该手机号尚未注册");
        assertNull(peekStarted());
    }

    @Test
    public void changePasswordRefusesWrongOldThenNewOneLogsIn() {
        String phone = loginNewUser();
        PersonalCenterActivity center = Robolectric.buildActivity(PersonalCenterActivity.class).setup().get();
        view(center, R.id.modify_password_layout).performClick();
        ModifyPasswordActivity modify = open(ModifyPasswordActivity.class);
        type(modify, R.id.cur_password_et, "wrong123");
        type(modify, R.id.new_password_et, "changed77");
        type(modify, R.id.confirm_password_et, "changed77");
        view(modify, R.id.modify_btn).performClick();
        // The server answers 100202 for a wrong old password; the screen stays open so the old
        // password can be retyped.
        waitForToast(modify.getString(R.string.tip_change_password_failed));
        assertFalse(modify.isFinishing());

        type(modify, R.id.cur_password_et, PASSWORD);
        view(modify, R.id.modify_btn).performClick();
        waitUntil("password changed", modify::isFinishing);
        assertEquals(modify.getString(R.string.tip_change_password_succ), ShadowToast.getTextOfLatestToast());

        int userId = MainService.apiBaseParam.getUserId();
        MainService.apiBaseParam.setUserId(0);   // the next start, as in a new process: the saved login has the new password
        Robolectric.buildActivity(SplashActivity.class).setup();
        waitUntil("main screen", () -> {
            idleFor(1500);
            return peekStarted() != null;
        });
        assertEquals(userId, MainService.apiBaseParam.getUserId());
        // Clears the id again so that the explicit login with the new password starts from a
        // logged-out state.
        MainService.apiBaseParam.setUserId(0);
        login(phone, "changed77");
    }

    @Test
    public void logOutOpensLoginWithoutSavedLogin() {
        loginNewUser();
        PersonalCenterActivity center = Robolectric.buildActivity(PersonalCenterActivity.class).setup().get();
        view(center, R.id.my_setting_layout).performClick();
        SettingActivity setting = open(SettingActivity.class);
        assertTrue(view(setting, R.id.exit_layout).isShown());
        clickText(setting, setting.getString(R.string.exit));

        Intent next = nextStarted();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // No "jump-src" extra means this login screen has no sender to return to.
        assertNull(next.getStringExtra("jump-src"));
        assertTrue(center.isFinishing() && setting.isFinishing());
        assertFalse(MHealthConfig.getInstance().isAutoLogin());
        assertEquals("", MHealthConfig.getInstance().getLastLoginName());
        assertEquals("", MHealthConfig.getInstance().getLastLoginPasswd());
        assertEquals("logged out", 0, MainService.apiBaseParam.getUserId());
    }

    // ---------------------------------------------------------------- helpers

    private static RegisterActivity openRegister(LoginActivity login) {
        view(login, R.id.register_tv).performClick();
        return open(RegisterActivity.class);
    }

    private static String freePhone() {
        // "137" followed by eight zero-padded digits from 0 to 99,999,999, always eleven digits;
        // for example Math.random() = 0.5 gives "13750000000".
        return String.format("137%08d", (long) (Math.random() * 100_000_000L));
    }

    /** The code of the stand-in's SMS, which comes back in its reply (logged by the app's HTTP client). */
    private static String waitForSmsCode() {
        // A one-element array so the lambda can hand the match back.
        String[] code = new String[1];
        waitUntil("verification code", () -> {
            for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
                Matcher m = SMS_CODE.matcher(item.msg);
                // Every log entry is scanned and the last match wins, so a later code request
                // replaces an earlier one.
                if (m.find()) {
                    code[0] = m.group(1);
                }
            }
            return code[0] != null;
        });
        return code[0];
    }

    private static void waitForToast(String text) {
        // Only the latest toast is compared, so an earlier toast with the same text would also
        // satisfy the wait.
        waitUntil("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static void clickText(Activity a, String text) {
        // performClick returns true only when a click listener ran, so this fails if the found
        // view does nothing on click.
        assertTrue(withText(a, text).performClick());
    }

    /** The stand-in's state (its latest version is the seed's "version", held there). */
    private static Object standInStore() throws ReflectiveOperationException {
        return field(TestMHealthApp.server, "store");
    }

    private static Object field(Object o, String name) throws ReflectiveOperationException {
        // getDeclaredField looks only at the object's own class, not at its superclasses, and
        // setAccessible allows reading private fields.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
