/*
 * Settings screen that shows the current version and leads to the version check, feedback, the
 * pattern lock and logout. onCreate fills the version label. onResume shows the exit row only
 * while MainService.apiBaseParam holds a nonzero user id. clickExit clears the saved login, resets
 * that user id to 0, pops the activities MainService holds and opens LoginActivity. The click
 * handlers take a View, in the form of layout click handlers.
 */
package net.calvaren.manhealth.ui.setting;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import java.util.Map;

import net.calvaren.manhealth.R;
import net.calvaren.manhealth.common.MHealthConfig;
import net.calvaren.manhealth.common.VersionUtil;
import net.calvaren.manhealth.model.common.VersionInfo;
import net.calvaren.manhealth.service.MainService;
import net.calvaren.manhealth.ui.common.CommonActivity;
import net.calvaren.manhealth.ui.common.NavInfo;
import net.calvaren.manhealth.ui.user.LoginActivity;

public class SettingActivity extends CommonActivity implements NavInfo.OnClickLeft, VersionUtil.INewVerNotify {
    private TextView tvCurrVer;

    @Override
    protected String tag() {
        return SettingActivity.class.getName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        initView();

        MobclickAgent.onEvent(this, "setting");
    }

    private void initView() {
        NavInfo.initNav(this, null, getString(R.string.title_setting),
                getString(R.string.back), R.drawable.ic_back, 0,
                this, null);

        tvCurrVer = (TextView) findViewById(R.id.curr_ver_tv);
        // The label shows the name from the VersionInfo that VersionUtil.getCurrVer returns for
        // this context.
        VersionInfo verInfo = VersionUtil.getCurrVer(this);
        tvCurrVer.setText(verInfo.getVerName());
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A user id of 0 means no one is logged in, so there is nothing to exit from. The check
        // runs on every resume, so the row follows a login or logout made on another screen.
        if (MainService.apiBaseParam.getUserId() == 0) {
            findViewById(R.id.exit_layout).setVisibility(View.GONE);
        } else {
            findViewById(R.id.exit_layout).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void clickNavLeft() {
        finish();
    }

    public void clickVerCheck(View view) {
        MobclickAgent.onEvent(this, "setting_check");
        // The activity passes itself as the INewVerNotify, so the outcome arrives in
        // alreadyLatest, newVerNotify or cancelUpdate.
        VersionUtil.getInstance().checkVersion(this, false, this);
    }

    @Override
    public void alreadyLatest() {
        Toast.makeText(this, "当前已经为最新版本", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void newVerNotify(VersionInfo newVer) {
        Log.d(tag(), "newVerNotify: " + newVer);
    }

    @Override
    public void cancelUpdate(VersionInfo newVer) {
        Log.d(tag(), "cancel update");
    }

    public void clickFeedback(View view) {
        MobclickAgent.onEvent(this, "setting_advice");
        Intent intent = new Intent();
        intent.setClass(this, FeedbackActivity.class);
        startActivity(intent);
    }

    public void clickHelp(View view) {
        Log.d(tag(), "help");
    }

    public void clickCustomer(View view) {
        Log.d(tag(), "customer");
    }

    public void clickSecretPassword(View view) {
        Log.d(tag(), "SecretPassword");
        startActivity(new Intent(this, LockActivity.class));
    }

    public void clickMsgNotify(View view) {
        Log.d(tag(), "MessageNotify");
    }

    public void clickExit(View view) {
        MobclickAgent.onEvent(this, "setting_exit");
        // Auto-login is turned off and the stored name and password are emptied, so the saved
        // login no longer names this user. A user id of 0 is what onResume reads as logged out.
        MHealthConfig.getInstance().setAutoLogin(false);
        MHealthConfig.getInstance().setLastLoginPasswd("");
        MHealthConfig.getInstance().setLastLoginName("");
        MainService.apiBaseParam.setUserId(0);

        // Activities held by MainService are popped before LoginActivity starts, so the login
        // screen opens without the logged-in screens behind it.
        MainService.getInstance().popAllActivity();
        Intent intent = new Intent();
        intent.setClass(this, LoginActivity.class);
        startActivity(intent);
    }

    @Override
    public boolean refresh(int taskTypeId, Map<String, Object> params) {
        return false;
    }
}
