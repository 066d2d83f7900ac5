/*
 * Lists today's health plan tasks and opens a task's detail screen when its row is tapped. The
 * views are built once in onCreate, while each start asks MainService for today's list under this
 * screen's tag. refresh parses the "plans" entry of the response into UserPlanTask objects for
 * TodayPlanAdapter, or shows the failed layout when no response object arrived. Each row shows
 * plan name, task text and day number, cycles through three indicator pictures, and uses different
 * colors for finished tasks.
 */
package net.calvaren.manhealth.ui.hplan;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;

import java.util.List;
import java.util.Map;

import net.calvaren.manhealth.R;
import net.calvaren.manhealth.api.ApiResponseResult;
import net.calvaren.manhealth.model.hplan.UserPlanTask;
import net.calvaren.manhealth.service.MainService;
import net.calvaren.manhealth.service.TaskType;
import net.calvaren.manhealth.ui.common.CommonLoadingActivity;
import net.calvaren.manhealth.ui.common.NavInfo;

/**
 * 今日健康计划任务主界面
 */
public class TodayHealthPlanActivity extends CommonLoadingActivity implements NavInfo.OnClickRight {

    /**
     * 今日计划列表和适配器
     */
    private ListView lvTodayHealthPlan;
    /**
     * Created once in initView and refilled by each list response.
     */
    private TodayPlanAdapter adapterTodayPlan;

    @Override
    protected String tag() {
        // Serves as the log tag and as the requester key for MainService calls.
        return TodayHealthPlanActivity.class.getName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initView runs once here, unlike the reload in onStart, so the adapter survives returns
        // to the screen.
        super.onCreate(savedInstanceState);

        // 1.加载布局
        setContentView(R.layout.activity_health_plan_today);

        // 2.初始化组件
        initView();

        // 友盟事件
        MobclickAgent.onEvent(this,"health_plan_today_list");
    }

    @Override
    protected void onStart() {
        // The list stays visible across restarts and is only updated when the new response
        // arrives.
        super.onStart();

        // 3.拉取今日健康计划，加载数据 (again on each return, e.g. after finishing a task)
        MainService.getInstance().getUserTodayHealthPlanList(tag());
    }

    /**
     * 初始化组件
     */
    private void initView() {
        // 标题
        NavInfo.initNav(this, null,
                getString(R.string.title_today_health_plan),
                getString(R.string.back),
                R.drawable.ic_back,
                "历史计划", 0, this, this);

        // 初次加载组件
        initLoadingAndFailed();

        // 列表
        lvTodayHealthPlan = (ListView) findViewById(R.id.today_plan_lv);
        // Hidden until the first response so only the loading views show.
        lvTodayHealthPlan.setVisibility(View.GONE);

        // 绑定列表展示适配器
        adapterTodayPlan = new TodayPlanAdapter(TodayHealthPlanActivity.this);
        // Shows no rows until setLstTodayPlanTask is called.
        lvTodayHealthPlan.setAdapter(adapterTodayPlan);
    }

    /**
     * Only HPLAN_TODAY_LIST, today's task list, is handled. Returns false for every type.
     */
    @Override
    public boolean refresh(int taskTypeId, Map<String, Object> params) {
        // Other task types are ignored.
        switch (taskTypeId) {
            // 刷新用户今日健康计划列表
            case TaskType.HPLAN_TODAY_LIST: {
                // 隐藏加载UI
                hideLoadingAndFailed();

                // 刷新列表 - 健康计划
                if (params != null && params.get("api-resp-result") != null) {
                    // Read under the "api-resp-result" key shared with the other screens.
                    ApiResponseResult apr = (ApiResponseResult) params.get("api-resp-result");
                    // A non-zero result keeps the previous rows.
                    if (apr.getResult() == 0) {
                        // 更新健康计划列表
                        if(null != apr.getData() && apr.getData().containsKey("plans")) {
                            String jsonPlans = gson.toJson(apr.getData().get("plans"));
                            // Parsed through a TypeToken so the elements become UserPlanTask
                            // objects; a JSON null gives a null list, which getCount turns into
                            // zero rows.
                            List<UserPlanTask> lstPlan = gson.fromJson(jsonPlans, new TypeToken<List<UserPlanTask>>() {
                            }.getType());
                            adapterTodayPlan.setLstTodayPlanTask(lstPlan);
                            // Tells the ListView to ask for count and rows again.
                            adapterTodayPlan.notifyDataSetChanged();
                        }
                    }

                    // 显示列表
                    lvTodayHealthPlan.setVisibility(View.VISIBLE);
                } else {
                    // Only a missing response object leads to the failed layout.
                    Log.w(tag(), "can not receive response!!!");
                    layoutFailed.setVisibility(View.VISIBLE);
                }
                break;
            }
        }

        // No result type is reported as handled here.
        return false;
    }

    /**
     * 历史计划 - 按钮点击响应事件
     */
    @Override
    public void clickNavRight(){
        // Opens the plan history screen with no extras.
        Intent intent = new Intent();
        intent.setClass(TodayHealthPlanActivity.this, HealthPlanHistoryListActivity.class);
        startActivity(intent);
    }

    /**
     * 列表适配器 - 今日计划
     */
    class TodayPlanAdapter extends BaseAdapter {

        /**
         * Used to inflate rows and to start the detail screen.
         */
        private Context context;
        /**
         * Null until the first list response.
         */
        private List<UserPlanTask> lstTodayPlanTask;

        public TodayPlanAdapter(Context context) {
            this.context = context;
        }

        /**
         * Only replaces the reference; refresh calls notifyDataSetChanged right after.
         */
        public void setLstTodayPlanTask(List<UserPlanTask> lstTodayPlanTask) {
            this.lstTodayPlanTask = lstTodayPlanTask;
        }

        @Override
        public int getCount() {
            // Zero rows while no list is set.
            return null != lstTodayPlanTask ? lstTodayPlanTask.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            // Null only when no list is set.
            return null != lstTodayPlanTask ? lstTodayPlanTask.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // Row ids are just positions, so they change when the list changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // A null parent drops the item root's layout parameters; recycled views keep their
                // old content until overwritten below.
                convertView = LayoutInflater.from(context).inflate(R.layout.today_plan_item, null);
            }

            final UserPlanTask planTask = (UserPlanTask) getItem(position);
            // A null task leaves the row exactly as it was inflated or recycled.
            if (null != planTask) {
                // indicator
                ImageView ivIndicator = (ImageView) convertView.findViewById(R.id.indicator_iv);

                // 计划名称
                TextView tvPlanName = (TextView) convertView.findViewById(R.id.name_tv);

                // 任务内容描述
                TextView tvTaskDesc = (TextView) convertView.findViewById(R.id.desc_tv);

                // 执行的进度 - 第几天
                TextView tvPeriod = (TextView) convertView.findViewById(R.id.period_tv);

                tvPlanName.setText(planTask.getPlanName());
                tvTaskDesc.setText(planTask.getTaskContent());
                // The period is inserted between the two fixed parts; a period of 3 shows "第 3 天".
                tvPeriod.setText("第 " + planTask.getTaskPeriod() + " 天");

                // Indicators cycle by position: positions 0, 3, 6 get plan_one, 1, 4, 7 plan_two,
                // and 2, 5, 8 plan_three; position 4 gives 4 % 3 = 1, so plan_two.
                if(position % 3 == 0){
                    ivIndicator.setImageResource(R.drawable.plan_one);
                }else if(position % 3 == 1){
                    ivIndicator.setImageResource(R.drawable.plan_two);
                }else{
                    ivIndicator.setImageResource(R.drawable.plan_three);
                }

                // 如果已经完成，则以完成状态的颜色显示
                if (planTask.isTaskStatus()) {
                    // Both branches set all three colors, so a recycled row from a finished task
                    // does not keep its finished colors.
                    tvPlanName.setTextColor(getResources().getColor(R.color.list_item_title_finished));
                    tvTaskDesc.setTextColor(getResources().getColor(R.color.list_item_title_sub_deleted));
                    tvPeriod.setTextColor(getResources().getColor(R.color.list_item_title_finished));
                } else {
                    // Unfinished tasks use the normal title and sub colors.
                    tvPlanName.setTextColor(getResources().getColor(R.color.list_item_title));
                    tvTaskDesc.setTextColor(getResources().getColor(R.color.list_item_title_sub));
                    tvPeriod.setTextColor(getResources().getColor(R.color.list_item_title));
                }

                // 添加点击事件 - 显示该计划任务的详情
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 跳转页面，显示计划任务的详情
                        Intent intent = new Intent();
                        // The four extras passed here are the ones the detail screen requires; ids
                        // of zero or below or an empty plan name make it close at once.
                        intent.setClass(context, HealthPlanTaskDetailActivity.class);
                        intent.putExtra(HealthPlanTaskDetailActivity.PARAM_TASK_ID, planTask.getTaskId());
                        intent.putExtra(HealthPlanTaskDetailActivity.PARAM_PLAN_ID, planTask.getPlanId());
                        intent.putExtra(HealthPlanTaskDetailActivity.PARAM_USER_PLAN_ID, planTask.getUserPlanId());
                        // The read-only flag is not passed, so the detail screen treats the task
                        // as editable.
                        intent.putExtra(HealthPlanTaskDetailActivity.PARAM_PLAN_NAME, planTask.getPlanName());
                        startActivity(intent);
                    }
                });
            }
            // The same view is returned whether or not a task was bound.
            return convertView;
        }
    }
}
