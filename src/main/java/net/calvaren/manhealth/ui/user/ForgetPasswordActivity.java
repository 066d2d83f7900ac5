/*
 * First step of a password reset: the user enters a phone number, which is validated and sent to
 * MainService to request an auth code. The answer arrives in refresh under
 * GET_AUTH_CODE_OF_PASSWORD. On success it opens NewPasswordWithAuthActivity with the phone
 * number, and on failure it shows either the server message or a fixed retry text. The phone field
 * links the request to the answer, and each attempt, failure and success is logged as an Umeng
 * event.
 */
package net.calvaren.manhealth.ui.user;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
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

public class ForgetPasswordActivity extends CommonActivity implements NavInfo.OnClickLeft {
    @Override
    protected String tag() {
        return ForgetPasswordActivity.class.getName();
    }

    private EditText etPhone;
    /**
     * Written in clickGetAuthCode and read in refresh to pass on to the next screen; after a
     * request starts it holds the trimmed number that was sent.
     */
    private String phone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_password);

        initView();
    }

    private void initView() {
        NavInfo.initNav(this, null, getResources().getString(R.string.title_forget_password),
                getResources().getString(R.string.back), R.drawable.ic_back, 0, this, null);

        etPhone = (EditText) findViewById(R.id.phone_et);
    }

    @Override
    public boolean refresh(int taskTypeId, Map<String, Object> params) {
        Log.d(tag(), "refresh task: " + taskTypeId);
        // Set to true only on the two rejection branches that show a toast; a success, missing
        // params or a missing response leave it false.
        boolean handled = false;

        switch (taskTypeId) {
            // GET_AUTH_CODE_OF_PASSWORD carries the auth-code response.
            case TaskType.GET_AUTH_CODE_OF_PASSWORD: {
                if (params == null) {
                    Log.w(tag(), "can not get params");
                    MobclickAgent.onEvent(this, "acct_fgtpass_get_code_fail");
                    break;
                }

                if (params.get("api-resp-result") == null) {
                    Log.w(tag(), "can not receive forget password response!!!");
                    MobclickAgent.onEvent(this, "acct_fgtpass_get_code_fail");
                    break;
                }

                ApiResponseResult apr = (ApiResponseResult) params.get("api-resp-result");
                if (apr.getResult() == 0) {
                    MobclickAgent.onEvent(this, "acct_fgtpass_get_code_succ");
                    Intent intent = new Intent();
                    intent.setClass(this, NewPasswordWithAuthActivity.class);
                    intent.putExtra("phone", phone);
                    startActivity(intent);
                } else {
                    // A code above 100000 with a non-empty message shows the server's own text, so
                    // 100001 with a message shows that message, while 500, a negative code or an
                    // empty message gets the fixed retry text.
                    if (apr.getResult() > 100000 && apr.getMsg() != null && apr.getMsg().length() > 0) {
                        MobclickAgent.onEvent(this, "acct_fgtpass_get_code_fail");
                        Toast.makeText(this, apr.getMsg(), Toast.LENGTH_LONG).show();
                        handled = true;
                    } else {
                        MobclickAgent.onEvent(this, "acct_fgtpass_get_code_fail");
                        Toast.makeText(this, "获取验证码失败, 请稍后重试", Toast.LENGTH_LONG).show();
                        handled = true;
                    }
                }
                break;
            }
        }

        return handled;
    }

    @Override
    public void clickNavLeft() {
        finish();
    }

    public void clickGetAuthCode(View view) {
        MobclickAgent.onEvent(this, "acct_fgtpass_get_code");
        // The raw text is validated, and it is trimmed only after validation passes, so the number
        // sent and later forwarded has no surrounding spaces.
        phone = etPhone.getText().toString();

        ParamValidator.ValidateRes pvr;

        //validate phone
        pvr = ParamValidator.phone(this, phone);
        if (!pvr.result) {
            MobclickAgent.onEvent(this, "acct_fgtpass_get_code_fail");
            Toast.makeText(this, pvr.failureTip, Toast.LENGTH_LONG).show();
            return;
        }

        phone = phone.trim();

        // The answer is delivered to refresh under GET_AUTH_CODE_OF_PASSWORD.
        MainService.getInstance().startGetAuthCodeOfPassword(tag(), phone);
    }
}
