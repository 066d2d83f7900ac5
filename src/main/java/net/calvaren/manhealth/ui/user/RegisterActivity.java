/*
 * Registers an account from a phone number, a six-character captcha and a password typed twice.
 * clickCaptcha checks the phone, asks MainService for a captcha and starts a 60-second countdown
 * that keeps the captcha button disabled. clickRegister validates the inputs and sends them to
 * MainService. Replies come back through refresh by task type: a successful registration closes
 * the screen, and failures show a toast. Most steps also log a MobclickAgent analytics event, and
 * onDestroy cancels the countdown timer.
 */
package net.calvaren.manhealth.ui.user;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import java.util.Map;

import net.calvaren.manhealth.R;
import net.calvaren.manhealth.api.ApiResponseResult;
import net.calvaren.manhealth.common.ParamValidator;
import net.calvaren.manhealth.service.MainService;
import net.calvaren.manhealth.service.TaskType;
import net.calvaren.manhealth.ui.common.CommonActivity;
import net.calvaren.manhealth.ui.common.NavInfo;

public class RegisterActivity extends CommonActivity implements NavInfo.OnClickLeft {

    /**
     * Sets the length of the captcha cooldown. It sizes the timer (60 * 1000 ms) and is the value
     * countDown starts from and returns to.
     */
    private static final int COUNT_DOWN_SECONDS = 60;

    private EditText etPhone;
    private EditText etCaptcha;
    private EditText etPassword;
    private EditText etConfirmPassword;
    private Button btnConfirm;

    private Button btnRetryGetCaptcha;
    /**
     * Number shown on the captcha button. Each tick decrements it before showing it, and onFinish
     * resets it so the next countdown starts again from 60.
     */
    private int countDown = COUNT_DOWN_SECONDS;
    /**
     * One timer is built with the activity and reused for every countdown, each run lasting 60000
     * ms with a tick every 1000 ms. For example, startRetryGetCaptcha shows "60 秒", the next tick
     * shows "59 秒", and onFinish then restores the retry label and re-enables the button.
     */
    private CountDownTimer countTimer = new CountDownTimer(COUNT_DOWN_SECONDS * 1000, 1000) {
        public void onTick(long millisUntilFinished) {
            RegisterActivity.this.btnRetryGetCaptcha.setText(String.valueOf(--countDown) + " 秒");
        }

        public void onFinish() {
            countDown = COUNT_DOWN_SECONDS;
            RegisterActivity.this.btnRetryGetCaptcha.setText("重新获取");
            RegisterActivity.this.btnRetryGetCaptcha.setEnabled(true);
        }
    };

    @Override
    protected String tag() {
        return RegisterActivity.class.getName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        initView();
    }

    @Override
    protected void onDestroy() {
        // A running countdown would otherwise keep ticking on the closed screen.
        countTimer.cancel();
        super.onDestroy();
    }

    private void initView() {
        NavInfo.initNav(
                this,
                null,
                getResources().getString(R.string.title_register),
                getResources().getString(R.string.back),
                R.drawable.ic_back,
                0,
                this,
                null);

        this.etPhone = (EditText) findViewById(R.id.phone_et);
        this.etCaptcha = (EditText) findViewById(R.id.captcha_et);
        // Keeps the register button in step with the captcha field. beforeTextChanged sets temp,
        // and Android calls it before afterTextChanged for each edit, so temp is set by the time
        // its length is checked.
        this.etCaptcha.addTextChangedListener(new TextWatcher() {
            private CharSequence temp;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                Log.d(tag(), "beforeTextChanged - s=" + s + "|start=" + start + "|count:" + count + "|after:" + after);
                temp = s;
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.d(tag(), "onTextChanged - s=" + s + "|start=" + start + "|count:" + count + "|before:" + before);
            }

            @Override
            public void afterTextChanged(Editable s) {
                Log.d(tag(), "afterTextChanged - s=" + s.toString() + "|temp=" + temp);
                // Exactly six characters enables registration; five or seven disable it, so a
                // longer paste also blocks the button.
                if (temp.length() == 6) {
                    btnConfirm.setEnabled(true);
                } else {
                    btnConfirm.setEnabled(false);
                }
            }
        });
        this.etPassword = (EditText) findViewById(R.id.password_et);
        this.etConfirmPassword = (EditText) findViewById(R.id.confirm_password_et);

        this.btnConfirm = (Button) findViewById(R.id.register_btn);
        // The captcha field starts empty, so registering is impossible until the watcher has seen
        // six characters.
        this.btnConfirm.setEnabled(false);
        this.btnRetryGetCaptcha = (Button) findViewById(R.id.captcha_btn);
    }

    @Override
    public void clickNavLeft() {
        finish();
    }

    /**
     * The countdown starts as soon as the request is handed to MainService, without waiting for a
     * reply. A failed captcha request therefore still leaves the button locked until the timer
     * finishes.
     */
    public void clickCaptcha(View v) {
        MobclickAgent.onEvent(RegisterActivity.this, "acct_reg_get_code");
        String phone = this.etPhone.getText().toString();
        ParamValidator.ValidateRes pvr = ParamValidator.phone(this, phone);
        if (pvr.result == false) {
            MobclickAgent.onEvent(RegisterActivity.this, "acct_reg_get_code_phone_fail");
            Toast.makeText(this, R.string.err_invalid_phone, Toast.LENGTH_SHORT).show();
        } else {
            MainService.getInstance().startGetCaptcha(tag(), phone);
            startRetryGetCaptcha();
        }
    }

    /**
     * Shows the starting value and disables the button, so it cannot start a second countdown
     * while this one runs; only onFinish enables it again.
     */
    private void startRetryGetCaptcha() {
        this.btnRetryGetCaptcha.setText(String.valueOf(this.countDown) + " 秒");
        this.btnRetryGetCaptcha.setEnabled(false);
        this.countTimer.start();
    }

    /**
     * Both handled cases read an ApiResponseResult under "api-resp-result", where result 0 means
     * success. It returns true only for a successful captcha reply; every other outcome returns
     * false, registration success included.
     */
    @Override
    public boolean refresh(int taskTypeId, Map<String, Object> params) {
        boolean handled = false;
        Log.d(tag(), "refresh - task: " + taskTypeId);

        switch (taskTypeId) {
            // register
            case TaskType.REGISTER:
                if (params == null) {
                    Log.w(tag(), "can not get params!!!");
                } else if (params.get("api-resp-result") == null) {
                    Log.w(tag(), "can not receive response!!!");
                } else {
                    ApiResponseResult apr = (ApiResponseResult) params.get("api-resp-result");
                    // On success the screen only logs, records the event and finishes; no toast is
                    // shown.
                    if (apr.getResult() == 0) {
                        Log.d(tag(), "register success");
                        MobclickAgent.onEvent(RegisterActivity.this, "acct_reg_succ");
                        finish();
                    } else {
                        Toast.makeText(this, "注册失败", Toast.LENGTH_LONG).show();
                        MobclickAgent.onEvent(RegisterActivity.this, "acct_reg_fail");
                    }
                }
                break;

            // get captcha
            case TaskType.GET_CAPTCHA:
                if (params == null) {
                    MobclickAgent.onEvent(RegisterActivity.this, "acct_reg_get_code_ex_fail");
                    Log.w(tag(), "can not get params!!!");
                } else if (params.get("api-resp-result") == null) {
                    MobclickAgent.onEvent(RegisterActivity.this, "acct_reg_get_code_ex_fail");
                    Log.w(tag(), "can not receive response!!!");
                } else {
                    ApiResponseResult apr = (ApiResponseResult) params.get("api-resp-result");
                    // Success only logs and records the event, and the countdown already running
                    // keeps the retry button locked.
                    if (apr.getResult() == 0) {
                        Log.d(tag(), "captcha success");
                        MobclickAgent.onEvent(RegisterActivity.this, "acct_reg_get_code_succ");
                        handled = true;
                    } else {
                        // The countdown is not cancelled here, so after a failure the user still
                        // waits for onFinish before asking again.
                        Toast.makeText(this, "获取验证码失败，请稍后重试", Toast.LENGTH_SHORT).show();
                        MobclickAgent.onEvent(RegisterActivity.this, "acct_reg_get_code_fail");
                    }
                }
                break;

            // Any other task id logs a warning and returns false.
            default:
                Log.w(tag(), "unsupported task type!!!");
                break;
        }

        return handled;
    }

    /**
     * The checks run in the order phone, password, confirmation; each failure records its own
     * analytics event, shows a toast and stops there. The captcha is sent as typed, with only
     * btnConfirm's six-character gate in front of it. The confirmation uses String.equals, so
     * "Abc123" and "abc123" count as different.
     */
    public void clickRegister(View v) {
        MobclickAgent.onEvent(RegisterActivity.this, "acct_reg_confirm");
        String phone = this.etPhone.getText().toString();
        ParamValidator.ValidateRes pvr = ParamValidator.phone(this, phone);
        if (pvr.result == false) {
            MobclickAgent.onEvent(RegisterActivity.this, "acct_reg_fail_phone");
            Toast.makeText(this, pvr.failureTip, Toast.LENGTH_LONG).show();
        } else {
            String captcha = this.etCaptcha.getText().toString();
            String password = this.etPassword.getText().toString();
            pvr = ParamValidator.password(this, password);
            if (pvr.result == false) {
                MobclickAgent.onEvent(RegisterActivity.this, "acct_reg_fail_password");
                Toast.makeText(this, pvr.failureTip, Toast.LENGTH_LONG).show();
            } else {
                String confirmPassword = this.etConfirmPassword.getText().toString();
                if (!confirmPassword.equals(password)) {
                    MobclickAgent.onEvent(RegisterActivity.this, "acct_reg_fail_confirm_password");
                    Toast.makeText(this, R.string.err_confirm_password, Toast.LENGTH_SHORT).show();
                } else {
                    // The request carries phone, captcha and password with this activity's tag();
                    // the REGISTER case in refresh handles the reply.
                    MainService.getInstance().startRegister(tag(), phone, captcha, password);
                }
            }
        }
    }

}
