/*
 * Checks the phone, password and verification-code validators against accepted and rejected
 * values, and that every rejection carries that field's own error string.
 */
package net.calvaren.manhealth.common;

import android.content.Context;

import net.calvaren.manhealth.AppTest;
import net.calvaren.manhealth.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules that register, login, auto-login and the password screens rest on. */
public class ParamValidatorTest extends AppTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void phoneIsElevenDigitsFromOne() {
        ParamValidator.ValidateRes ok = ParamValidator.phone(ctx, "13800000001");
        assertTrue(ok.result);
        assertNull(ok.failureTip);
        // The rejected cases are null, empty, a first digit other than 1, ten and twelve digits, a
        // letter and a leading space, which shows the input is not trimmed.
        for (String bad : new String[] {null, "", "23800000001", "1380000000", "138000000012", "1380000000a", " 13800000001"}) {
            ParamValidator.ValidateRes res = ParamValidator.phone(ctx, bad);
            // The case itself is the assertion message, so a failure names the input.
            assertFalse(bad, res.result);
            assertEquals(ctx.getString(R.string.err_invalid_phone), res.failureTip);
        }
    }

    @Test
    public void passwordIsSixToSixteenWithoutOuterSpaces() {
        // Six and sixteen characters are the inclusive bounds; the list below tries five and
        // seventeen.
        assertTrue(ParamValidator.password(ctx, "abc123").result);
        assertTrue(ParamValidator.password(ctx, "abcdefgh12345678").result);
        for (String bad : new String[] {null, "", "abc12", "abcdefgh123456789", " abc1234", "abc1234 "}) {
            ParamValidator.ValidateRes res = ParamValidator.password(ctx, bad);
            assertFalse(bad, res.result);
            assertEquals(ctx.getString(R.string.err_invalid_password), res.failureTip);
        }
    }

    @Test
    public void authCodeIsSixDigits() {
        // A leading zero passes; five or seven characters and a letter fail.
        assertTrue(ParamValidator.authCode(ctx, "012345").result);
        for (String bad : new String[] {null, "", "12345", "1234567", "12345a"}) {
            ParamValidator.ValidateRes res = ParamValidator.authCode(ctx, bad);
            assertFalse(bad, res.result);
            assertEquals(ctx.getString(R.string.err_invalid_auth_code), res.failureTip);
        }
    }
}
