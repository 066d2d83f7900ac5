/*
 * Collects free-text feedback and sends it through MainService. The outcome arrives later in
 * refresh under the task type SETTING_COMMIT_FEEDBACK. On success the activity shows a thank-you
 * toast and closes; on failure it shows a retry toast and stays open. The left navigation button
 * also closes it.
 */
package net.calvaren.manhealth.ui.setting;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import java.util.Map;

import net.calvaren.manhealth.R;
import net.calvaren.manhealth.api.ApiResponseResult;
import net.calvaren.manhealth.service.MainService;
import net.calvaren.manhealth.service.TaskType;
import net.calvaren.manhealth.ui.common.CommonActivity;
import net.calvaren.manhealth.ui.common.NavInfo;

public class FeedbackActivity extends CommonActivity implements NavInfo.OnClickLeft {
    private EditText etContent;

    @Override
    protected String tag() {
        return FeedbackActivity.class.getName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        initView();
    }

    private void initView() {
        NavInfo.initNav(this, null, getResources().getString(R.string.title_feedback),
                getResources().getString(R.string.back), R.drawable.ic_back, 0,
                this, null);

        etContent = (EditText) findViewById(R.id.content_et);
    }

    /**
     * The analytics event is recorded before the check, so submits with empty input are counted
     * too. Empty input shows a toast and sends nothing.
     */
    public void commitFeedback(View view) {
        MobclickAgent.onEvent(this, "setting_advice_commit");
        String content = etContent.getText().toString();
        if (content == null || content.length() == 0) {
            Toast.makeText(this, "请输入您的意见内容", Toast.LENGTH_SHORT).show();
            return;
        }

        // Nothing is reported here; success or failure is shown when refresh receives this task's
        // result.
        MainService.getInstance().startCommitFeedback(tag(), content);
    }

    @Override
    public boolean refresh(int taskTypeId, Map<String, Object> params) {
        Log.d(tag(), "refresh taskType: " + taskTypeId);
        boolean ok = false;
        switch (taskTypeId) {
            // feedback commit finished
            case TaskType.SETTING_COMMIT_FEEDBACK:
                if (params != null && params.get("api-resp-result") != null) {
                    ApiResponseResult apr = (ApiResponseResult) params.get("api-resp-result");
                    if (apr.getResult() == 0) {
                        Toast.makeText(this, "您的意见提交成功，感谢反馈", Toast.LENGTH_SHORT).show();
                        finish();
                        ok = true;
                    } else {
                        Toast.makeText(this, "抱歉，您的意见提交失败，请稍后重试一下", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(this, "抱歉，您的意见提交失败，请稍后重试一下", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
        return ok;
    }

    @Override
    public void clickNavLeft() {
        finish();
    }
}
