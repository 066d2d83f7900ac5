/*
 * Login screen that validates a phone number and a non-empty password, converts the password with
 * UserService.encryptLoginPwd and asks MainService to log in, showing a cancellable spinner until
 * refresh gets the LOGIN result. On success it stores the user id and login status in
 * MainService.apiBaseParam, saves the name and converted password in MHealthConfig with auto-login
 * turned on, and finishes. If no "jump-src" extra was given, it opens MainActivity first. onStart
 * resends the saved credentials while auto-login is on, and a rejected login turns auto-login off.
 * The screen also links to registration and password recovery.
 */
package net.calvaren.manhealth.ui.user;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import java.util.Map;

import net.calvaren.manhealth.R;
import net.calvaren.manhealth.api.ApiResponseResult;
import net.calvaren.manhealth.common.MHealthConfig;
import net.calvaren.manhealth.common.ParamValidator;
import net.calvaren.manhealth.service.MainService;
import net.calvaren.manhealth.service.TaskType;
import net.calvaren.manhealth.service.UserService;
import net.calvaren.manhealth.ui.MainActivity;
import net.calvaren.manhealth.ui.common.CommonActivity;
import net.calvaren.manhealth.ui.common.NavInfo;

public class LoginActivity extends CommonActivity implements NavInfo.OnClickLeft {
    private EditText etUsername;
    private EditText etPassword;
    /**
     * Only its nullness matters: null opens MainActivity after a successful login, and any value
     * just finishes back to the caller.
     */
    private String jumpSrc;
    /**
     * loginName and loginEncryptPassword are set just before each startLogin, from the button or
     * from onStart, and saved to MHealthConfig by refresh on success, so they must hold the values
     * of the request in flight.
     */
    private String loginName;
    private String loginEncryptPassword;
    private ProgressDialog progDlgLogining;

    @Override
    protected String tag() {
        return LoginActivity.class.getName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        jumpSrc = getIntent().getStringExtra("jump-src");

        initView();
    }

    private void initView() {
        NavInfo.initNav(this, null, getResources().getString(R.string.title_login),
                getResources().getString(R.string.back), R.drawable.ic_back, 0, this, null);

        etUsername = (EditText) findViewById(R.id.username_et);
        etPassword = (EditText) findViewById(R.id.password_et);

        //UI events
        Button btnLogin = (Button) findViewById(R.id.login_btn);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(LoginActivity.this, "acct_login_confirm");

                loginName = etUsername.getText().toString();

                //validate phone
                ParamValidator.ValidateRes pvr = ParamValidator.phone(LoginActivity.this, loginName);
                // An invalid phone shows the fixed err_login_valid_fail string instead of
                // pvr.failureTip.
                if (!pvr.result) {
                    MobclickAgent.onEvent(LoginActivity.this, "acct_login_fail");
                    Toast.makeText(LoginActivity.this, R.string.err_login_valid_fail, Toast.LENGTH_LONG).show();
                    return;
                }

                String loginPassword = etPassword.getText().toString();
                // Trimming happens before the empty check and before encryption, so an all-space
                // password is rejected and surrounding spaces never reach encryptLoginPwd.
                loginPassword = loginPassword.trim();
                if (loginPassword.length() == 0) {
                    MobclickAgent.onEvent(LoginActivity.this, "acct_login_fail");
                    Toast.makeText(LoginActivity.this, "输入的密码不合法", Toast.LENGTH_SHORT).show();
                    return;
                }

                loginEncryptPassword = UserService.encryptLoginPwd(loginPassword);
                MainService.getInstance().startLogin(tag(), loginName, loginEncryptPassword);

                // A new dialog replaces the field on every attempt, and refresh dismisses only the
                // one held last.
                progDlgLogining = new ProgressDialog(LoginActivity.this);
                progDlgLogining.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progDlgLogining.setTitle(R.string.title_logining);
                progDlgLogining.setMessage(getString(R.string.title_logining));
                progDlgLogining.setCancelable(true);
                progDlgLogining.show();
            }
        });

        findViewById(R.id.register_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickRegister(v);
            }
        });

        findViewById(R.id.forget_password_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(LoginActivity.this, "acct_fgtpass_link");
                Intent intent = new Intent();
                intent.setClass(LoginActivity.this, ForgetPasswordActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    public void clickNavLeft() {
        finish();
    }

    /**
     * Hides the title and left text when they are null or empty, and hides the left icon for 0.
     * rightIcon 0 leaves the right image untouched without changing its visibility. The listener
     * must be non-null whenever left text or a left icon is shown, or a click would throw.
     */
    private NavInfo initNav(Activity ctx, String title, String left, int leftIcon, int rightIcon, final NavInfo.OnClickLeft clickLeftListener) {
        NavInfo nav = new NavInfo();

        //title
        nav.setTvTitle((TextView) ctx.findViewById(R.id.title_tv));
        if (title != null && title.length() > 0) {
            nav.getTvTitle().setText(title);
            nav.getTvTitle().setVisibility(View.VISIBLE);
        } else {
            nav.getTvTitle().setVisibility(View.GONE);
        }

        //left
        nav.setTvLeft((TextView) ctx.findViewById(R.id.left_tv));
        if (left != null && left.length() > 0) {
            nav.getTvLeft().setText(left);
            nav.getTvLeft().setVisibility(View.VISIBLE);
            nav.getTvLeft().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickLeftListener.clickNavLeft();
                }
            });
        } else {
            nav.getTvLeft().setVisibility(View.GONE);
        }

        //left picture
        nav.setIvLeft((ImageView) ctx.findViewById(R.id.left_iv));
        if (leftIcon != 0) {
            nav.getIvLeft().setImageResource(leftIcon);
            nav.getIvLeft().setVisibility(View.VISIBLE);
            nav.getIvLeft().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickLeftListener.clickNavLeft();
                }
            });
        } else {
            nav.getIvLeft().setVisibility(View.GONE);
        }

        //right picture
        nav.setIvRight((ImageView) ctx.findViewById(R.id.right_iv));
        if (rightIcon != 0) {
            nav.getIvRight().setImageResource(rightIcon);
        }

        return nav;
    }

    public void clickRegister(View view) {
        MobclickAgent.onEvent(this, "acct_reg_link");
        Intent intent = new Intent();
        intent.setClass(this, RegisterActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // onStart also runs when the screen returns from registration or password recovery, so
        // while auto-login is on the saved credentials are sent again each time.
        if (MHealthConfig.getInstance().isAutoLogin()) {
            loginName = MHealthConfig.getInstance().getLastLoginName();

            //validate phone
            ParamValidator.ValidateRes pvr = ParamValidator.phone(this, loginName);
            // The saved name is validated again, and an invalid one starts no request and leaves
            // the screen waiting for manual input.
            if (pvr.result) {
                loginEncryptPassword = MHealthConfig.getInstance().getLastLoginPasswd();
                MainService.getInstance().startLogin(tag(), loginName, loginEncryptPassword);

                progDlgLogining = new ProgressDialog(this);
                progDlgLogining.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progDlgLogining.setTitle(R.string.title_logining);
                progDlgLogining.setMessage(getString(R.string.title_logining));
                progDlgLogining.setCancelable(true);
                progDlgLogining.show();
            }
        }
    }

    @Override
    public boolean refresh(int taskTypeId, Map<String, Object> params) {
        Log.d(tag(), "refresh - task: " + taskTypeId);

        switch (taskTypeId) {
            case TaskType.LOGIN:
                // Dismissed before any check so the spinner closes on every outcome, and the null
                // check covers a LOGIN result arriving with no dialog shown.
                if(progDlgLogining != null){
                    progDlgLogining.dismiss();
                }

                if (params == null) {
                    MobclickAgent.onEvent(this, "acct_login_fail");
                    Log.w(tag(), "can not get params");
                    return false;
                }

                if (params.get("api-resp-result") == null) {
                    Log.w(tag(), "can not receive login response!!!");
                    MobclickAgent.onEvent(this, "acct_login_fail");
                    return false;
                }

                ApiResponseResult apr = (ApiResponseResult) params.get("api-resp-result");
                if (apr.getResult() == 0 && apr.getData() != null && apr.getData().containsKey("user_id")) {
                    // The id is read as a Double and truncated with intValue, so 42.0 becomes 42.
                    int userId = ((Double) apr.getData().get("user_id")).intValue();
                    MainService.apiBaseParam.setUserId(userId);
                    MHealthConfig.getInstance().setAutoLogin(true);
                    MHealthConfig.getInstance().setLastLoginName(loginName);
                    MHealthConfig.getInstance().setLastLoginPasswd(loginEncryptPassword);

                    if (jumpSrc == null) {
                        Intent intent = new Intent();
                        intent.setClass(this, MainActivity.class);
                        startActivity(intent);
                    }

                    // The login status is set to 1 after success and to 2 after rejection, before
                    // this screen finishes or returns.
                    MainService.apiBaseParam.setLoginStatus(1);
                    MobclickAgent.onEvent(this, "acct_login_succ");
                    finish();
                } else {
                    Toast.makeText(this, "登录失败, 请稍后重试", Toast.LENGTH_LONG).show();
                    // A rejected login ends auto-login, so the saved credentials are not sent again.
                    MHealthConfig.getInstance().setAutoLogin(false);
                    MainService.apiBaseParam.setLoginStatus(2);
                    MobclickAgent.onEvent(this, "acct_login_fail");
                    // Only a rejected response returns true; success breaks out and returns false,
                    // as do a missing params map or a missing response.
                    return true;
                }
                break;
        }

        return false;
    }
}
