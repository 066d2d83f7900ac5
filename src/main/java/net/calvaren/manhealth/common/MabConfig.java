/*
 * Keeps one shared set of login settings backed by the app's default SharedPreferences, and also
 * builds survey page URLs and reports fixed image cache limits. init must run before any setter,
 * because the setters write through sharedPref, which stays null until then. init reloads every
 * login field from storage. Each setter updates the in-memory field first and then persists it.
 */
package net.calvaren.manhealth.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import net.calvaren.manhealth.R;
import net.calvaren.manhealth.service.MainService;

public class MabConfig {

    public static final String K_USER_AUTO_LOGIN = "user.autologin";
    public static final String K_USER_LAST_LOGIN_NAME = "user.lastLoginName";
    public static final String K_USER_LAST_LOGIN_PASSWD = "user.lastLoginPasswd";
    public static final String K_USER_LAST_LOGIN_TOKEN = "user.lastToken";
    public static final String K_USER_LAST_TOKEN_TIME = "user.lastTokenTime";

    private static MabConfig instance = new MabConfig();
    private SharedPreferences sharedPref = null;

    public static MabConfig getInstance() {
        return instance;
    }

    /**
     * Always returns true. Absent keys load as false, empty strings, or -1 for the token time.
     */
    public boolean init(Context context) {
        this.sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        this.autoLogin = sharedPref.getBoolean(K_USER_AUTO_LOGIN, false);
        this.lastLoginName = sharedPref.getString(K_USER_LAST_LOGIN_NAME, "");
        this.lastLoginPasswd = sharedPref.getString(K_USER_LAST_LOGIN_PASSWD, "");
        this.lastToken = sharedPref.getString(K_USER_LAST_LOGIN_TOKEN, "");
        // -1 marks that no token time has ever been stored.
        this.lastTokenTime = sharedPref.getLong(K_USER_LAST_TOKEN_TIME, -1);
        return true;
    }

    public boolean isAutoLogin() {
        return autoLogin;
    }

    public void setAutoLogin(boolean autoLogin) {
        this.autoLogin = autoLogin;
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(K_USER_AUTO_LOGIN, autoLogin);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // no I/O error reaches the caller.
        editor.apply();
    }

    /**
     * The initial true only holds until init runs, which replaces it with the stored value or
     * false.
     */
    private boolean autoLogin = true;

    public String getLastLoginName() {
        return lastLoginName;
    }

    public void setLastLoginName(String lastLoginName) {
        this.lastLoginName = lastLoginName;
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(K_USER_LAST_LOGIN_NAME, lastLoginName);
        editor.apply();
    }

    private String lastLoginName;

    public String getLastLoginPasswd() {
        return lastLoginPasswd;
    }

    public void setLastLoginPasswd(String lastLoginPasswd) {
        this.lastLoginPasswd = lastLoginPasswd;
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(K_USER_LAST_LOGIN_PASSWD, lastLoginPasswd);
        editor.apply();
    }

    private String lastLoginPasswd;
    private String lastToken;

    public String getLastToken() {
        return lastToken;
    }

    public void setLastToken(String lastToken) {
        this.lastToken = lastToken;
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(K_USER_LAST_LOGIN_TOKEN, lastToken);
        editor.apply();
    }

    private long lastTokenTime;

    public long getLastTokenTime() {
        return lastTokenTime;
    }

    public void setLastTokenTime(long lastTokenTime) {
        this.lastTokenTime = lastTokenTime;
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong(K_USER_LAST_TOKEN_TIME, lastTokenTime);
        editor.apply();
    }

    /**
     * Host and port come from string resources, and the other values come from the current session
     * in MainService.apiBaseParam. For example, user 7, survey 3, app 2 and token abc give
     * user_id=7&survey_id=3&app_id=2&token=abc, followed by the two fixed gone flags.
     */
    public String getQaSurveyDetailUrl(Context ctx, int surveyId) {
        return String.format("http://" + ctx.getString(R.string.server_host) + ":" + ctx.getString(R.string.server_port) + "/qa/user/surveyDetail.html?user_id=%d&survey_id=%d&app_id=%d&token=%s&btn_back=gone&tv_desc=gone",
                MainService.apiBaseParam.getUserId(), surveyId,
                MainService.apiBaseParam.getAppId(), MainService.apiBaseParam.getSessionToken());
    }

    public String getQaSurveyResultUrl(Context ctx, int surveyId) {
        StringBuffer sbufResultUrl = new StringBuffer();
        // The pattern is built first and its placeholders are filled afterwards. It takes the same
        // four values as the detail URL but has no trailing flags.
        sbufResultUrl.append("http://").append(ctx.getString(R.string.server_host)).append(":").append(ctx.getString(R.string.server_port)).append("/qa/user/surveyResult.html?user_id=%d&survey_id=%d&app_id=%d&token=%s");
        return String.format(sbufResultUrl.toString(), MainService.apiBaseParam.getUserId(), surveyId,
                MainService.apiBaseParam.getAppId(), MainService.apiBaseParam.getSessionToken());
    }

    /**
     * 4 * 1024 * 1024 = 4194304 bytes, and the disk limit below is 48 * 1024 * 1024 = 50331648
     * bytes.
     */
    private int IMG_MEMORY_CACHE_SIZE = 4 * 1024 * 1024;
    private int IMG_DISK_CACHE_SIZE = 48 * 1024 * 1024;
    private int IMG_DISK_CACHE_FILE_CNT = 128;

    public int getImgMemoryCacheSize() {
        return IMG_MEMORY_CACHE_SIZE;
    }

    public int getImgDiskCacheSize() {
        return IMG_DISK_CACHE_SIZE;
    }

    public int getImgDiskCacheFileCnt() {
        return IMG_DISK_CACHE_FILE_CNT;
    }
}
