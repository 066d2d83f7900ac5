/*
 * Splash screen that checks for an app update, optionally logs in with saved credentials, then
 * opens MainActivity after a delay. onCreate starts the version check, and its alreadyLatest and
 * cancelUpdate callbacks lead to beginLogin, which either asks MainService to log in or jumps
 * straight on. onStart submits device info when no device token is stored. refresh receives both
 * results, and jumpToMain, guarded by isJumpingToMain, opens the main screen once DISPLAY_LEN ms
 * later, passing on the base class's intent fields.
 */
package net.calvaren.manhealth.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import java.util.Map;

import net.calvaren.manhealth.R;
import net.calvaren.manhealth.api.ApiResponseResult;
import net.calvaren.manhealth.common.MHealthConfig;
import net.calvaren.manhealth.common.ParamValidator;
import net.calvaren.manhealth.common.VersionUtil;
import net.calvaren.manhealth.model.common.DeviceInfo;
import net.calvaren.manhealth.model.common.VersionInfo;
import net.calvaren.manhealth.service.MainService;
import net.calvaren.manhealth.service.TaskType;
import net.calvaren.manhealth.service.UserService;
import net.calvaren.manhealth.ui.common.CommonActivity;
import net.calvaren.manhealth.utils.SysUtil;

public class SplashActivity extends CommonActivity implements VersionUtil.INewVerNotify {

    // 定义 「欢迎」 延时时长
    private static final int DISPLAY_LEN = 1500;

    /**
     * Read again on every onStart; its device id becomes the stored token once the commit
     * succeeds.
     */
    private DeviceInfo deviceInfo;
    /**
     * Both login fields are set by beginLogin before the login call and saved only when that login
     * succeeds.
     */
    private String loginName;
    private String loginEncryptPassword;
    // Set once the main screen is on its way: a failed device commit and the login both lead there.
    private boolean isJumpingToMain;

    @Override
    protected String tag() {
        return SplashActivity.class.getName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splash);

        // 检查版本更新
        // Once per screen, so a return to it during the delay starts no second login or main screen.
        VersionUtil.getInstance().checkVersion(this, false, this);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // 尚无设备token时，向服务器提交设备信息
        deviceInfo = SysUtil.getDeviceInfo(this);
        String deviceToken = MHealthConfig.getInstance().getDeviceToken();
        // Null and empty both count as no token, so every onStart repeats the commit until one
        // succeeds.
        if (deviceToken == null || deviceToken.equals("")) {
            UserService.getInstance().commitDeviceInfo(tag(), deviceInfo);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public boolean refresh(int taskTypeId, Map<String, Object> params) {
        boolean res = false;

        Log.d(tag(), "refresh - task: " + taskTypeId);
        switch (taskTypeId) {

            // 本地设备信息保存至服务器的任务
            case TaskType.COMMIT_DEVICE: {
                // A missing result jumps to the main screen, but a nonzero result code only skips
                // storing the token; the login path then decides when to move on.
                if (params == null || params.get("api-resp-result") == null) {
                    Log.w(tag(), "can not get params");
                    jumpToMain();
                    break;
                }
                ApiResponseResult apr = (ApiResponseResult) params.get("api-resp-result");
                if (apr.getResult() == 0) {
                    MHealthConfig.getInstance().setDeviceToken(deviceInfo.getDeviceId());
                    res = true;
                }
                break;
            }

            // 登录任务
            case TaskType.LOGIN: {
                if (params == null || params.get("api-resp-result") == null) {
                    Log.w(tag(), "can not get params");
                    jumpToMain();
                    break;
                }
                ApiResponseResult apr = (ApiResponseResult) params.get("api-resp-result");
                // user_id must arrive as a Double, e.g. 1024.0 becomes 1024; a failed login keeps
                // the earlier saved credentials and still leads to the main screen.
                if (apr.getResult() == 0 && apr.getData() != null && apr.getData().containsKey("user_id")) {
                    int userId = ((Double) apr.getData().get("user_id")).intValue();

                    MainService.apiBaseParam.setUserId(userId);
                    MHealthConfig.getInstance().setAutoLogin(true);
                    MHealthConfig.getInstance().setLastLoginName(loginName);
                    MHealthConfig.getInstance().setLastLoginPasswd(loginEncryptPassword);
                }
                jumpToMain();
                res = true;
                break;
            }

            default:
                break;
        }

        return res;
    }

    private void jumpToMain() {
        // The device commit and the login can both call this, so the first call wins and later
        // ones return.
        if (isJumpingToMain) {
            return;
        }
        // Set before the delay, so a second call within the 1.5 s is also ignored; the delay
        // counts from here, so the splash lasts the check and login time plus 1.5 s.
        isJumpingToMain = true;

        // 延迟 「欢迎」 界面的显示时间
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // 切换到首页
                Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                // The four extras go on only as a set, when all are non-null.
                if (intentMainClsName != null && intentTargetClsName != null && intentParamName != null && intentParamValue != null) {
                    intent.putExtra("main-class-name", intentMainClsName);
                    intent.putExtra("target-class-name", intentTargetClsName);
                    intent.putExtra("param-name", intentParamName);
                    intent.putExtra("param-value", intentParamValue);
                }
                startActivity(intent);
                // Closing the splash keeps back from returning to it.
                SplashActivity.this.finish();
            }
        }, DISPLAY_LEN);
    }

    private void beginLogin() {
        // Auto login needs the flag and a saved name that passes phone validation; otherwise the
        // main screen opens without a login.
        if (MHealthConfig.getInstance().isAutoLogin()) {
            loginName = MHealthConfig.getInstance().getLastLoginName();
            ParamValidator.ValidateRes pvr = ParamValidator.phone(this, loginName);
            if (pvr.result) {
                loginEncryptPassword = MHealthConfig.getInstance().getLastLoginPasswd();
                MainService.getInstance().startLogin(tag(), loginName, loginEncryptPassword);
            } else {
                jumpToMain();
            }
        } else {
            jumpToMain();
        }
    }

    @Override
    public void alreadyLatest() {
        beginLogin();
    }

    /**
     * Nothing here calls beginLogin; only alreadyLatest and cancelUpdate lead on to login.
     */
    @Override
    public void newVerNotify(VersionInfo newVer) {

    }

    @Override
    public void cancelUpdate(VersionInfo newVer) {
        beginLogin();
    }
}
