package net.calvaren.manhealth.common;

import android.content.Context;

import java.util.regex.Pattern;

import net.calvaren.manhealth.R;

/**
 * Checks of the values typed on the account screens. The value is checked as given: nothing is
 * trimmed, and null or "" simply fails.
 */
public class ParamValidator {
	/** Mainland mobile number: 11 digits, the first one 1. */
	private final static Pattern PHONE = Pattern.compile("^1[0-9]{10}$");
	/** SMS code: exactly 6 digits, the length the register screen waits for. */
	private final static Pattern AUTH_CODE = Pattern.compile("^[0-9]{6}$");

	private final static int PASSWORD_MIN_LEN = 6;
	private final static int PASSWORD_MAX_LEN = 16;

	public static class ValidateRes {
		public boolean result;
		public String failureTip;
	}

	public static ValidateRes phone(Context ctx, String phone) {
		boolean ok = phone != null && PHONE.matcher(phone).matches();
		return res(ctx, ok, R.string.err_invalid_phone);
	}

	/**
	 * 6 to 16 characters, with no space at either end: the login screen trims the password before
	 * hashing it, so such a password could never be used to log in.
	 */
	public static ValidateRes password(Context ctx, String password) {
		boolean ok = password != null
				&& password.length() >= PASSWORD_MIN_LEN
				&& password.length() <= PASSWORD_MAX_LEN
				&& password.trim().length() == password.length();
		return res(ctx, ok, R.string.err_invalid_password);
	}

	public static ValidateRes authCode(Context ctx, String authCode) {
		boolean ok = authCode != null && AUTH_CODE.matcher(authCode).matches();
		return res(ctx, ok, R.string.err_invalid_auth_code);
	}

	private static ValidateRes res(Context ctx, boolean ok, int tipResId) {
		ValidateRes vr = new ValidateRes();
		vr.result = ok;
		if (!ok) {
			vr.failureTip = ctx.getString(tipResId);
		}
		return vr;
	}
}
