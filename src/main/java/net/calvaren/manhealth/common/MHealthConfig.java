/*
 * Keeps login, session and device settings for the whole app in one instance, mirrored between
 * fields and the default SharedPreferences. init must run first: it fetches the preferences and
 * loads each stored value into a field. After that, getters read the fields, and each setter
 * updates its field and schedules a write with apply. It also builds survey page URLs from the
 * server resources and MainService's current session, and returns the fixed image cache limits
 * that MHealthApp hands to the image loader.
 */
package net.calvaren.manhealth.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import net.calvaren.manhealth.R;
import net.calvaren.manhealth.service.MainService;

/**
 * configuration for manhealth
 */
public class MHealthConfig {

    /** keys */
    // device token
    public static final String K_DEVICE_TOKEN = "device.token";

    // user auto login
    public static final String K_USER_AUTO_LOGIN = "user.autologin";

    // user last login name
    public static final String K_USER_LAST_LOGIN_NAME = "user.lastLoginName";

    // user last login password
    public static final String K_USER_LAST_LOGIN_PASSWD = "user.lastLoginPasswd";

    // user last session token
    public static final String K_USER_LAST_LOGIN_TOKEN = "user.lastToken";

    // last session token save time
    public static final String K_USER_LAST_TOKEN_TIME = "user.lastTokenTime";

    /** private instance */
    private static MHealthConfig instance = new MHealthConfig();

    /** shared preferences */
    private SharedPreferences sharedPref = null;

    /** private members */
    private String deviceToken;
    /**
     * The true here is only a default before init. init replaces it with the stored flag, which
     * reads false when none was saved.
     */
    private boolean autoLogin = true;
    private String lastLoginName;
    private String lastLoginPasswd;
    private String lastToken;
    /**
     * Holds -1 after init when no token time has been saved.
     */
    private long lastTokenTime;
    /**
     * 4194304 bytes is 4 × 1024 × 1024, i.e. 4 MiB, used as the in-memory image cache limit. The
     * disk limit 50331648 is 48 MiB, spread over at most 128 files.
     */
    private int IMG_MEMORY_CACHE_SIZE = 4194304;
    private int IMG_DISK_CACHE_SIZE = 50331648;
    private int IMG_DISK_CACHE_FILE_CNT = 128;

    /* get instance of config */
    public static MHealthConfig getInstance() {
        return instance;
    }

    /** init */
    public boolean init(Context context) {
        // Every setter edits through this object, so calling one before init dereferences a null
        // sharedPref.
        sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        // load config
        deviceToken = sharedPref.getString(K_DEVICE_TOKEN, "");
        autoLogin = sharedPref.getBoolean(K_USER_AUTO_LOGIN, false);
        lastLoginName = sharedPref.getString(K_USER_LAST_LOGIN_NAME, "");
        lastLoginPasswd = sharedPref.getString(K_USER_LAST_LOGIN_PASSWD, "");
        lastToken = sharedPref.getString(K_USER_LAST_LOGIN_TOKEN, "");
        lastTokenTime = sharedPref.getLong(K_USER_LAST_TOKEN_TIME, -1);
        return  true;
    }

    /** device token */
    public String getDeviceToken() {
        return  deviceToken;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(K_DEVICE_TOKEN, deviceToken);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // the field and preferences agree immediately even though the file write completes later.
        editor.apply();
    }

    /** user auto login */
    public boolean isAutoLogin() {
        return autoLogin;
    }

    public void setAutoLogin(boolean autoLogin) {
        this.autoLogin = autoLogin;
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(K_USER_AUTO_LOGIN, autoLogin);
        editor.apply();
    }

    /** last login */
    public String getLastLoginName() {
        return lastLoginName;
    }

    public void setLastLoginName(String lastLoginName) {
        this.lastLoginName = lastLoginName;
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(K_USER_LAST_LOGIN_NAME, lastLoginName);
        editor.apply();
    }

    public String getLastLoginPasswd() {
        return lastLoginPasswd;
    }

    public void setLastLoginPasswd(String lastLoginPasswd) {
        this.lastLoginPasswd = lastLoginPasswd;
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(K_USER_LAST_LOGIN_PASSWD, lastLoginPasswd);
        editor.apply();
    }

    /** last token */
    public String getLastToken() {
        return lastToken;
    }

    public void setLastToken(String lastToken) {
        this.lastToken = lastToken;
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(K_USER_LAST_LOGIN_TOKEN, lastToken);
        editor.apply();
    }

    /** last token time */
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
     * qa survey urls 
     */
    public String getQaSurveyDetailUrl(Context ctx, int survey_id) {
        return String.format("http://" + ctx.getString(R.string.server_host) + ":" + ctx.getString(R.string.server_port) + "/qa/user/surveyDetail.html" + 
            "?user_id=%d&survey_id=%d&app_id=%d&token=%s&btn_back=gone&tv_desc=gone", 
            MainService.apiBaseParam.getUserId(),
            survey_id,
            MainService.apiBaseParam.getAppId(),
            MainService.apiBaseParam.getSessionToken());
    }

    /** 调查问卷结果url */
    public String getQaSurveyResultUrl(Context ctx, int survey_id) {
        StringBuffer sbufResultUrl = new StringBuffer();
        // Only the template is built here. String.format then fills its %d and %s slots in the
        // order user id, survey id, app id, token, matching the detail URL except for the two gone
        // flags.
        sbufResultUrl.append("http://").append(ctx.getString(R.string.server_host)).append(":").append(ctx.getString(R.string.server_port)).append("/qa/user/surveyResult.html?user_id=%d&survey_id=%d&app_id=%d&token=%s");

        return String.format(sbufResultUrl.toString(), 
            MainService.apiBaseParam.getUserId(),
            survey_id,
            MainService.apiBaseParam.getAppId(),
            MainService.apiBaseParam.getSessionToken());
    }

    /** 获得内存缓存大小 */
    public int getImgMemoryCacheSize() {
        // Read by MHealthApp when configuring the image loader. The value never changes at
        // runtime, since only the field initialiser sets it.
        return this.IMG_MEMORY_CACHE_SIZE;
    }

    /** 获得硬盘缓存大小 */
    public int getImgDiskCacheSize() {
        return this.IMG_DISK_CACHE_SIZE;
    }

    /** 获得磁盘缓存文件个数 */
    public int getImgDiskCacheFileCnt() {
        return this.IMG_DISK_CACHE_FILE_CNT;
    }
}
