/*
 * Shows one health plan task and lets the user mark it finished. onCreate reads four required
 * extras and closes at once if any is missing, then builds the views and asks MainService for the
 * task detail. refresh parses the detail into planTask, restores the ids and name from the intent,
 * and fills title, text and first image; unless the screen is read-only or the task already has a
 * user task id, a finish button sends a finish request. When the finish result reports finished as
 * true, a dialog asks the user to rate the plan as useful or not before the screen closes.
 */
package net.calvaren.manhealth.ui.hplan;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.Map;

import net.calvaren.manhealth.R;
import net.calvaren.manhealth.api.ApiResponseResult;
import net.calvaren.manhealth.model.hplan.UserPlanTask;
import net.calvaren.manhealth.service.FileService;
import net.calvaren.manhealth.service.MainService;
import net.calvaren.manhealth.service.TaskType;
import net.calvaren.manhealth.ui.common.CommonLoadingActivity;
import net.calvaren.manhealth.ui.common.NavInfo;

/**
 * 单一健康计划任务详情
 */
public class HealthPlanTaskDetailActivity extends CommonLoadingActivity implements NavInfo.OnClickRight{
    /**
     * 进入任务详情页面时必须传进来的参数
     */
    public static final String PARAM_TASK_ID = "task_id";
    /**
     * Must be greater than 0, like the task and user plan ids, or the screen closes.
     */
    public static final String PARAM_PLAN_ID = "plan_id";
    /**
     * Sent with the detail and finish requests, so it must be valid for both.
     */
    public static final String PARAM_USER_PLAN_ID = "user_plan_id";
    /**
     * Must be a non-empty string.
     */
    public static final String PARAM_PLAN_NAME = "plan_name";
    /**
     * Optional; when absent the task is treated as editable.
     */
    public static final String PARAM_READ_ONLY_PROP = "task_read_only_prop"; // 是否只读属性

    /**
     * Copied into planTask after each detail response.
     */
    private int taskId; // 任务ID
    private int planId; // 计划ID
    private int userPlanId; // 用户计划ID
    /**
     * Passed on to the history task screen as well as into planTask.
     */
    private String planName; // 计划名称

    /**
     * 任务内容
     */
    private UserPlanTask planTask;
    /**
     * The title and content views are filled by updateContent on each detail response.
     */
    private TextView tvTaskTitle;
    private TextView tvTaskContent;
    /**
     * Shows the first of the task's images, or is hidden when there are none.
     */
    private ImageView ivContent; // image content
    /**
     * When true, the history button and the finish button are both left out.
     */
    private boolean taskPropertyIsReadOnly; // 该任务是否是只读的

    /**
     * Hidden until a detail response has been shown.
     */
    private ViewGroup layoutContent;
    /**
     * Acts as the finish button; its visibility is decided again by each updateContent.
     */
    private ViewGroup layoutFinish;

    /**
     * Created on a click of the finish button while none shows, and dismissed by the 8006 response.
     */
    private ProgressDialog progFinishTask;

    @Override
    protected String tag() {
        // Used as the log tag and as the requester key for MainService calls.
        return HealthPlanTaskDetailActivity.class.getName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before validating extras, so a screen that closes at once still has
        // its content view.
        super.onCreate(savedInstanceState);

        // 1.加载布局
        setContentView(R.layout.activity_health_plan_task_detail);

        // 2.参数校验和提取
        taskId = getIntent().getIntExtra(PARAM_TASK_ID, -1);
        // getIntExtra falls back to -1 when the extra is missing, so a missing id and a bad id
        // both end here, before any views are set up or requests are sent.
        if (taskId <= 0) {
            finish();
            return;
        }

        planId = getIntent().getIntExtra(PARAM_PLAN_ID, -1);
        if(planId <= 0){
            finish();
            return;
        }

        // Missing user plan ids close the screen too, since both the detail and the finish
        // requests need one.
        userPlanId = getIntent().getIntExtra(PARAM_USER_PLAN_ID, -1);
        if(userPlanId <= 0){
            finish();
            return;
        }

        planName = getIntent().getStringExtra(PARAM_PLAN_NAME);
        // A null or empty name closes the screen as well.
        if(null == planName || planName.length() == 0){
            finish();
            return;
        }

        // A missing flag counts as false, which is what TodayHealthPlanActivity relies on since it
        // never sets it.
        taskPropertyIsReadOnly = getIntent().getBooleanExtra(PARAM_READ_ONLY_PROP, false);

        // 3.初始化组件
        initView();

        // 4.拉取健康计划的单一任务
        MainService.getInstance().getPlanTaskDetail(tag(), taskId, userPlanId);

        // 友盟事件
        MobclickAgent.onEvent(this,"health_plan_task_detail");
    }

    /**
     * 初始化组件
     */
    private void initView(){
        // 配置导航栏
        if(taskPropertyIsReadOnly){
            // This overload gets no right text and a null right listener, so the read-only screen
            // offers no history button.
            NavInfo.initNav(this, null,
                    getString(R.string.title_health_plan_task_detail),
                    getString(R.string.back),
                    R.drawable.ic_back,
                    0, this, null);
        }else{
            // With "历史任务" as the right text and this activity as listener, the right button
            // reaches clickNavRight.
            NavInfo.initNav(this, null,
                    getString(R.string.title_health_plan_task_detail),
                    getString(R.string.back),
                    R.drawable.ic_back,
                    "历史任务", 0, this, this);
        }

        // 初次加载组件
        initLoadingAndFailed();

        layoutContent = (ViewGroup) findViewById(R.id.content_layout);
        // Hidden until the first detail response, so only the loading views show.
        layoutContent.setVisibility(View.GONE);
        tvTaskTitle = (TextView) findViewById(R.id.task_title_tv);
        tvTaskContent = (TextView) findViewById(R.id.task_content_tv);
        ivContent = (ImageView) findViewById(R.id.content_iv);
        layoutFinish = (ViewGroup) findViewById(R.id.finish_task_layout);
        // Hiding it here keeps the button out even before updateContent runs.
        if(taskPropertyIsReadOnly){
            // 只读任务是不能提交任务的
            layoutFinish.setVisibility(View.GONE);
        }
    }

    private void showContent(){
        // Called only after updateContent, so the content is filled before it shows.
        layoutContent.setVisibility(View.VISIBLE);
    }

    /**
     * 重新设置详情内容
     */
    private void updateContent(){
        // Nothing is shown until a detail has been parsed.
        if(null == planTask){
            return;
        }

        // 手动再次设置"计划ID"、"用户计划ID"、"计划名称"、"任务ID"
        planTask.setPlanName(planName);
        // These values come from the intent, and the rating calls later read the plan id from
        // planTask, so they always use the id the screen was opened with.
        planTask.setTaskId(taskId);
        planTask.setUserPlanId(userPlanId);
        planTask.setPlanId(planId);

        // 更新任务标题
        tvTaskTitle.setText(planTask.getTaskTitle());

        // 更新任务内容
        tvTaskContent.setText(planTask.getTaskContent());

        // 如果是有图片，则显示图片，否则设置为Gone
        String taskImages = planTask.getTaskImages();
        // A null or empty image list hides the image view.
        if (taskImages != null && taskImages.length() != 0) {
            // Only the first name of a comma list is used; for "a.png,b.png" that is "a.png". A
            // list of only commas, such as ",", splits into an empty array, so nothing is loaded
            // and the image view stays visible.
            String[] arrTaskImage = taskImages.split(",");
            if (arrTaskImage.length > 0) {
                String taskImage = arrTaskImage[0];
                String remoteImage = FileService.getInstance().getRemoteUrl("hplan", taskImage);
                // ImageLoader loads the image and sets it on the view itself.
                ImageLoader.getInstance().displayImage(remoteImage, ivContent);
            }
        } else {
            ivContent.setVisibility(View.GONE);
        }

        // 如果状态为pending - user_task_id <= 0 && !taskPropertyIsReadOnly，则显示“完成任务”按钮
        // 并实现点击响应事件 - 将任务标为已完成
        if(planTask.getUserTaskId() <= 0 && !taskPropertyIsReadOnly){
            // A user task id of zero or below means the task is still pending, so the finish
            // button shows.
            layoutFinish.setVisibility(View.VISIBLE);
            layoutFinish.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A finish request is already on its way while its dialog shows.
                    if (progFinishTask != null && progFinishTask.isShowing()) {
                        return;
                    }
                    // 请求，将健康计划任务标记为已完成
                    MainService.getInstance().finishHealthPlanTask(tag(), taskId, userPlanId);

                    // 添加请求中，显示一个Progress Dialog
                    progFinishTask = new ProgressDialog(HealthPlanTaskDetailActivity.this);
                    // A new dialog is made for each request and stored so the finish result can
                    // dismiss it.
                    progFinishTask.show();
                }
            });
        }else{
            layoutFinish.setVisibility(View.GONE);
        }
    }

    /**
     * HPLAN_TASK_DETAIL carries the task detail and HPLAN_TASK_FINISH the finish result. This
     * method returns false for every type.
     */
    @Override
    public boolean refresh(int taskTypeId, Map<String, Object> params) {

        // Every branch leaves the return value false.
        switch (taskTypeId) {
            // 刷新健康计划任务的单一详情
            case TaskType.HPLAN_TASK_DETAIL: {
                // 隐藏加载UI
                hideLoadingAndFailed();

                // 刷新任务详情
                if (params != null && params.get("api-resp-result") != null) {
                    // Read under the same "api-resp-result" key as the other screens.
                    ApiResponseResult apr = (ApiResponseResult) params.get("api-resp-result");
                    // A non-zero result leaves the content hidden without showing the failed
                    // layout.
                    if (apr.getResult() == 0) {
                        if(null != apr.getData() && apr.getData().containsKey("task")){
                            String jsonTask = gson.toJson(apr.getData().get("task"));
                            // The "task" entry is turned back into JSON and parsed into
                            // UserPlanTask, replacing the previous planTask.
                            planTask = gson.fromJson(jsonTask, new TypeToken<UserPlanTask>() {
                            }.getType());

                            // 更新UI
                            updateContent();
                            // 显示UI
                            showContent();
                        }
                    }
                } else {
                    Log.w(tag(), "can not receive response!!!");
                    // Only a missing response object shows the failed layout.
                    layoutFailed.setVisibility(View.VISIBLE);
                }
                break;
            }

            // 将健康计划任务标记为已完成
            case TaskType.HPLAN_TASK_FINISH:{
                // 隐藏完成进度条
                progFinishTask.dismiss();

                // 任务完成
                if (params != null && params.get("api-resp-result") != null) {
                    // Same response key and success check as the detail branch.
                    ApiResponseResult apr = (ApiResponseResult) params.get("api-resp-result");
                    if (apr.getResult() == 0) {
                        // Without a "finished" entry in the data, the screen stays open and
                        // nothing else happens.
                        if(null != apr.getData() && apr.getData().containsKey("finished")){
                            // The value is taken as a Boolean, so the parsed data must hold a
                            // boolean here.
                            Boolean isFinished = (Boolean) apr.getData().get("finished");
                            // True opens the rating dialog; false closes the screen directly.
                            if(isFinished){
                                // 显示 - 计划完成，提示用户评价该计划
                                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                                // 对话框的视图
                                final ViewGroup dialogFinished = (ViewGroup) getLayoutInflater().inflate(
                                        R.layout.dialog_finish_all_task_of_plan, null);

                                // 对话框
                                final AlertDialog alertFinished = builder.setView(dialogFinished).create();

                                // 不实用
                                dialogFinished.findViewById(R.id.nousable_btn).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // 评价健康计划，并关闭对话框，并退出界面
                                        MainService.getInstance().evaluateHealthPlan(tag(), planTask.getPlanId(), false);
                                        // Either rating button sends its rating with the plan id
                                        // restored from the intent, closes the dialog, then leaves
                                        // the screen.
                                        alertFinished.dismiss();
                                        // The rating request is sent before finishing, so leaving
                                        // the screen does not depend on its result.
                                        finish();
                                    }
                                });

                                // 实用
                                dialogFinished.findViewById(R.id.usable_btn).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // 评价健康计划，并关闭对话框，并退出界面
                                        MainService.getInstance().evaluateHealthPlan(tag(), planTask.getPlanId(), true);
                                        // Same order as the other button, with true as the rating.
                                        alertFinished.dismiss();
                                        finish();
                                    }
                                });

                                // 显示对话框
                                alertFinished.show();
                            }else{
                                // 直接退出该任务详情
                                finish();
                            }
                        }
                    }
                }else{
                    Log.w(tag(), "can not receive response!!!");
                    // The failed layout shows over the content when no finish response arrived.
                    layoutFailed.setVisibility(View.VISIBLE);
                }
                break;
            }
        }

        // This screen never reports a result as handled.
        return false;
    }

    /**
     * 历史任务 - 按钮点击响应事件
     */
    @Override
    public void clickNavRight() {
        Intent intent = new Intent();
        intent.setClass(HealthPlanTaskDetailActivity.this, HealthPlanHistoryTaskListActivity.class);
        // The history task screen gets the user plan id and plan name under plain keys that equal
        // PARAM_USER_PLAN_ID and PARAM_PLAN_NAME.
        intent.putExtra("user_plan_id", userPlanId);
        intent.putExtra("plan_name", planName);
        startActivity(intent);
    }
}
