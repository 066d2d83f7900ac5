/*
 * Lets a user set a new password with an auth code, for the phone number passed in the "phone"
 * intent extra. onCreate closes the screen at once if the extra is missing or empty; otherwise it
 * binds the nav bar and three inputs. clickSetNewPassword checks the code, the password and the
 * confirmation in that order, then hands them with the phone to MainService. The reply comes back
 * through refresh, which on success calls popAllActivity and opens LoginActivity, and otherwise
 * shows a toast.
 */
package net.calvaren.manhealth.ui.user;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.util.Map;

import net.calvaren.manhealth.R;
import net.calvaren.manhealth.api.ApiResponseResult;
import net.calvaren.manhealth.common.ParamValidator;
import net.calvaren.manhealth.service.MainService;
import net.calvaren.manhealth.service.TaskType;
import net.calvaren.manhealth.ui.common.CommonActivity;
import net.calvaren.manhealth.ui.common.NavInfo;

/**
 * Implements NavInfo.OnClickLeft so the nav bar's back button can call clickNavLeft.
 */
public class NewPasswordWithAuthActivity extends CommonActivity implements NavInfo.OnClickLeft {

    /**
     * Read once in onCreate and sent with every reset request; any instance that gets past
     * onCreate holds a non-empty value.
     */
    private String phone;

    private EditText etAuthCode;

    private EditText etPassword;
    private EditText etConfirmPassword;

    @Override
    protected String tag() {
        return NewPasswordWithAuthActivity.class.getName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_password_with_auth);

        this.phone = getIntent().getStringExtra("phone");

        // The return stops initView from running on a screen that is already finishing, so the
        // EditText fields stay unbound in that case.
        if (this.phone == null || this.phone.length() == 0) {
            finish();
            return;
        }

        initView();
    }

    private void initView() {
        // Passing this as the left-click listener is what routes the back button to clickNavLeft.
        NavInfo.initNav(
                this,
                null,
                getResources().getString(R.string.title_set_new_password),
                getResources().getString(R.string.back),
                R.drawable.ic_back,
                0,
                this,
                null);

        this.etAuthCode = (EditText) findViewById(R.id.auth_code_et);
        this.etPassword = (EditText) findViewById(R.id.password_et);
        this.etConfirmPassword = (EditText) findViewById(R.id.confirm_password_et);
    }

    /**
     * Only RESET_PASSWORD_WITH_CODE is handled, and its result is read as an ApiResponseResult
     * under "api-resp-result". It returns true once a toast or navigation has happened; missing
     * params or a missing result only log a warning and return false, as does any other task id.
     */
    @Override
    public boolean refresh(int taskTypeId, Map<String, Object> params) {
        boolean handled = false;
        Log.d(tag(), "refresh task: " + taskTypeId);

        switch (taskTypeId) {
            // reset password with auth code
            case TaskType.RESET_PASSWORD_WITH_CODE:
                if (params == null) {
                    Log.w(tag(), "can not get params");
                } else if (params.get("api-resp-result") == null) {
                    Log.w(tag(), "can not receive forget password response!!!");
                } else {
                    ApiResponseResult apr = (ApiResponseResult) params.get("api-resp-result");
                    // Result 0 is success: popAllActivity runs before LoginActivity is started,
                    // and the toast asks the user to log in again.
                    if (apr.getResult() == 0) {
                        Toast.makeText(this, "您的密码已更新成功，请重新登录", Toast.LENGTH_LONG).show();
                        MainService.getInstance().popAllActivity();
                        Intent intent = new Intent();
                        intent.setClass(this, LoginActivity.class);
                        startActivity(intent);
                        handled = true;
                    } else if (apr.getResult() > 100000
                            && apr.getMsg() != null
                            && apr.getMsg().length() > 0) {
                        // Only a code above 100000 that carries a non-empty message shows the
                        // server's own text; any other non-zero code falls to the fixed toast
                        // below.
                        Toast.makeText(this, apr.getMsg(), Toast.LENGTH_LONG).show();
                        handled = true;
                    } else {
                        Toast.makeText(this, "获取验证码失败, 请稍后重试", Toast.LENGTH_LONG).show();
                        handled = true;
                    }
                }
                break;

            default:
                break;
        }

        return handled;
    }

    @Override
    public void clickNavLeft() {
        finish();
    }

    /**
     * Each check stops at its first failure with its own toast, so a tap shows at most one message
     * and sends nothing unless all three pass. The confirmation is compared with String.equals, so
     * "abc123" against "abc124" shows err_confirm_password and sends no request.
     */
    public void clickSetNewPassword(View v) {
        String authCode = this.etAuthCode.getText().toString();
        ParamValidator.ValidateRes pvr = ParamValidator.authCode(this, authCode);
        if (pvr.result == false) {
            Toast.makeText(this, pvr.failureTip, Toast.LENGTH_LONG).show();
        } else {
            String password = this.etPassword.getText().toString();
            pvr = ParamValidator.password(this, password);
            if (pvr.result == false) {
                Toast.makeText(this, pvr.failureTip, Toast.LENGTH_LONG).show();
            } else {
                String confirmPassword = this.etConfirmPassword.getText().toString();
                if (!confirmPassword.equals(password)) {
                    Toast.makeText(this, R.string.err_confirm_password, Toast.LENGTH_SHORT).show();
                } else {
                    // The request carries this activity's tag(); the RESET_PASSWORD_WITH_CODE case
                    // in refresh handles the reply.
                    MainService.getInstance().startResetPasswordWithCode(tag(), this.phone, authCode, password);
                }
            }
        }
    }

}
