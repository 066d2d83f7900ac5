/*
 * Lets the user change their password. Three fields are checked on the device, then UserService
 * sends the request. The reply arrives in refresh() as CHANGE_PASSWORD. On success, the encrypted
 * new password is saved in MHealthConfig and the screen closes. Each outcome is also reported as
 * an analytics event.
 */
package net.calvaren.manhealth.ui.personal;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import java.util.Map;

import net.calvaren.manhealth.R;
import net.calvaren.manhealth.api.ApiResponseResult;
import net.calvaren.manhealth.common.MHealthConfig;
import net.calvaren.manhealth.service.TaskType;
import net.calvaren.manhealth.service.UserService;
import net.calvaren.manhealth.ui.common.CommonActivity;
import net.calvaren.manhealth.ui.common.NavInfo;

/**
 * Implements NavInfo.OnClickLeft so the navigation bar's left "back" button can call
 * clickNavLeft().
 */
public class ModifyPasswordActivity extends CommonActivity implements NavInfo.OnClickLeft {

    private EditText etOldPass;
    private EditText etNewPass;
    private EditText etConfirmPass;

    @Override
    protected String tag() {
        return ModifyPasswordActivity.class.getName();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_password);

        initView();

        MobclickAgent.onEvent(this, "personal_password");
    }

    private void initView() {
        // Passes this activity as the left-button listener; the right button gets no icon and no
        // listener.
        NavInfo.initNav(this, null, getString(R.string.title_modify_password), getString(R.string.back), R.drawable.ic_back, 0, this, null);
        etOldPass = (EditText)findViewById(R.id.cur_password_et);
        etNewPass = (EditText)findViewById(R.id.new_password_et);
        etConfirmPass = (EditText)findViewById(R.id.confirm_password_et);
    }

    /**
     * The public (View) signature is the one Android requires for a method bound through
     * android:onClick in a layout; no listener is attached in this class.
     */
    public void clickModifyPassword(View view) {
        MobclickAgent.onEvent(this, "personal_password_confirm");
        String oldPass = etOldPass.getText().toString();
        // The checks run in order and the first failure shows its toast and stops; nothing is
        // trimmed, so a password of only spaces passes.
        if(oldPass.equals("")){
            Toast.makeText(ModifyPasswordActivity.this, R.string.tip_no_cur_password, Toast.LENGTH_SHORT).show();
            MobclickAgent.onEvent(this, "personal_password_fail");
            return ;
        }
        String newPass = etNewPass.getText().toString();
        if(newPass.equals("")){
            Toast.makeText(ModifyPasswordActivity.this, R.string.tip_no_new_password, Toast.LENGTH_SHORT).show();
            MobclickAgent.onEvent(this, "personal_password_fail");
            return ;
        }
        String confirmPass = etConfirmPass.getText().toString();
        if(confirmPass.equals("")){
            Toast.makeText(ModifyPasswordActivity.this, R.string.tip_no_confirm_password, Toast.LENGTH_SHORT).show();
            MobclickAgent.onEvent(this, "personal_password_fail");
            return ;
        }
        // The match is exact and case-sensitive, so "Abc1" against "abc1" fails here.
        if(!newPass.equals(confirmPass)){
            Toast.makeText(ModifyPasswordActivity.this, R.string.tip_invalid_confirm_password, Toast.LENGTH_SHORT).show();
            MobclickAgent.onEvent(this, "personal_password_fail");
            return ;
        }
        // The result comes back through refresh() under case CHANGE_PASSWORD.
        UserService.getInstance().changePassword(tag(),oldPass, newPass);
    }

    @Override
    public boolean refresh(int taskTypeId, Map<String, Object> params) {
        // True only when the server reports success; a missing response or a non-zero result
        // leaves it false.
        boolean result = false;
        Log.d(tag(),"refresh, taskType: "+taskTypeId+" | param: "+params);
        switch (taskTypeId){
            case TaskType.CHANGE_PASSWORD:
                //修改密码请求完成
                if(null!=params&&params.get("api-resp-result")!=null){
                    ApiResponseResult apr = (ApiResponseResult)params.get("api-resp-result");
                    if(apr.getResult()==0){
                        //修改用户密码成功
                        Toast.makeText(ModifyPasswordActivity.this, R.string.tip_change_password_succ,Toast.LENGTH_SHORT).show();
                        MobclickAgent.onEvent(this, "personal_password_succ");
                        // The new password is read from the field again when the reply arrives and
                        // saved in its encoded form as the last login password, so a later login
                        // uses the new one.
                        MHealthConfig.getInstance().setLastLoginPasswd(UserService.encryptLoginPwd(etNewPass.getText().toString()));
                        // The activity closes only after the new password is saved.
                        finish();
                        result = true;
                    }else{
                        MobclickAgent.onEvent(this, "personal_password_fail");
                        Toast.makeText(ModifyPasswordActivity.this, R.string.tip_change_password_failed,Toast.LENGTH_SHORT).show();
                    }
                }else{
                    // With no response, only a log line and the failure event are produced; the
                    // user sees no toast.
                    Log.w(tag(),"can not receive response!!!");
                    MobclickAgent.onEvent(this, "personal_password_fail");
                }
                break;
        }
        return result;
    }

    /**
     * 点击ActionBar左边“返回”
     */
    @Override
    public void clickNavLeft() {
        // Going back just closes the screen and sends no request.
        finish();
    }
}
