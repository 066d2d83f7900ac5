/*
 * Lists the tasks of one past user plan. onCreate needs a positive user_plan_id and a non-null
 * plan_name in the intent, and closes the screen otherwise. It then asks MainService for the
 * tasks, and refresh parses the "tasks" entry of the HPLAN_HISTORY_TASK_LIST answer into
 * HistoryTask objects for the inner adapter. Tapping a row opens HealthPlanTaskDetailActivity with
 * that task's ids, plus this screen's user plan id and plan name.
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
import net.calvaren.manhealth.model.hplan.HistoryTask;
import net.calvaren.manhealth.service.MainService;
import net.calvaren.manhealth.service.TaskType;
import net.calvaren.manhealth.ui.common.CommonLoadingActivity;
import net.calvaren.manhealth.ui.common.NavInfo;

/**
 * 健康计划历史Task列表。
 */
public class HealthPlanHistoryTaskListActivity extends CommonLoadingActivity {

    /**
     * Intent extra keys this screen reads in onCreate.
     */
    public static final String PARAM_PLAN_NAME = "plan_name";
    public static final String PARAM_USER_PLAN_ID = "user_plan_id";

    /**
     * Both values are used for the request and forwarded unchanged to every task detail this
     * screen opens.
     */
    private int userPlanId;
    private String planName;

    private ListView lvTask;
    private TaskListAdapter adapterTaskList;

    @Override
    protected String tag() {
        return HealthPlanHistoryTaskListActivity.class.getName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_health_plan_history_task_list);

        // The default of -1 makes a missing extra fail the check, so a missing, zero or negative
        // id finishes the screen without sending a request.
        userPlanId = getIntent().getIntExtra(PARAM_USER_PLAN_ID, -1);
        if ( userPlanId <= 0 ) {
            finish();
        }else {
            planName = getIntent().getStringExtra(PARAM_PLAN_NAME);
            // A missing plan name also closes the screen, since each row forwards it to the task
            // detail.
            if ( planName==null ) {
                finish();
            }else {
                initView();
                // Asynchronous; the tasks arrive later in refresh.
                MainService.getInstance().getHistoryHealthPlanTaskList(tag(), userPlanId);

                //记录点击次数
                MobclickAgent.onEvent(this, "health_plan_history_task");
            }
        }
    }

    private void initView() {

        NavInfo.initNav(this, null, getString(R.string.title_health_plan_history_task_list),
                getString(R.string.back), R.drawable.ic_back,
                0,this, null);

        initLoadingAndFailed();

        lvTask = (ListView) findViewById(R.id.task_lv);
        adapterTaskList = new TaskListAdapter(this);
        lvTask.setAdapter(adapterTaskList);

        // Stays hidden until a successful parse; if any check below fails, it simply stays hidden.
        lvTask.setVisibility(View.GONE);
    }

    @Override
    public boolean refresh(int taskTypeId, Map<String, Object> params) {
        Log.d(tag(), "refresh - "+taskTypeId+"|"+params);

        switch (taskTypeId) {

            case TaskType.HPLAN_HISTORY_TASK_LIST:
                // Runs before the result is checked, so it happens on success and failure alike.
                hideLoadingAndFailed();

                if ( params==null ) {
                    Log.w(tag(), "can not receive response!!!");
                }else {
                    Object objRet = params.get("api-resp-result");
                    if ( objRet==null ) {
                        Log.w(tag(), "can not receive response!!!");
                    }else {
                        ApiResponseResult apr = (ApiResponseResult)objRet;
                        if ( apr.getResult()==0 ) {
                            if ( (apr.getData() != null) ) {
                                if ( apr.getData().containsKey("tasks") ) {
                                    // The generic "tasks" value is turned back into JSON and
                                    // parsed as a typed List<HistoryTask>.
                                    String jsonTasks =  gson.toJson(apr.getData().get("tasks"));
                                    List<HistoryTask> lstTask = gson.fromJson(jsonTasks, new TypeToken<List<HistoryTask>>(){}.getType());
                                    adapterTaskList.setLstTask(lstTask);
                                    adapterTaskList.notifyDataSetChanged();

                                    lvTask.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }
                }
                break;
        }

        return false;
    }

    //-----------------------------内部类-------------------------------------------------

    public class TaskListAdapter extends BaseAdapter {
        private Context context;
        /**
         * Null until refresh supplies a list; getCount then reports 0 and getItem returns null.
         */
        private List<HistoryTask> lstTask ;

        public TaskListAdapter(Context context) {
            this.context = context;
        }

        public void setLstTask(List<HistoryTask> lstTask) {
            this.lstTask = lstTask;
        }

        @Override
        public int getCount() {
            return lstTask==null ? 0 : lstTask.size();
        }

        @Override
        public Object getItem(int position) {
            // Expects a position below getCount, as the ListView supplies.
            return lstTask ==null ? null : lstTask .get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions serve as ids because tasks carry no stable row id here.
            return position;
        }

        @Override
        public View getView(int index, View view, ViewGroup viewGroup) {
            // Recycled rows keep their old content, and everything below rewrites it for a
            // non-null task.
            if ( view == null ) {
                view = LayoutInflater.from(context).inflate(R.layout.history_task_item, null);
            }

            final HistoryTask historyTask = (HistoryTask) getItem(index);
            if ( historyTask != null ) {
                TextView tvTaskName = (TextView) view.findViewById(R.id.task_name_tv);
                tvTaskName.setText(historyTask.getTaskTitle());

                TextView tvTaskPeriod = (TextView) view.findViewById(R.id.task_period_tv);
                // The task's day in the plan, for example 3 becomes "第 3 天".
                tvTaskPeriod.setText("第 "+historyTask.getTaskPeriod()+" 天");

                ImageView ivIndicator = (ImageView) view.findViewById(R.id.indicator_iv);
                // Same three-image cycle as the plan history: indexes 0, 3 and 6 get plan_one, 1
                // and 4 get plan_two, and 2 and 5 get plan_three.
                if ( index%3 ==0 ) {
                    ivIndicator.setImageResource(R.drawable.plan_one);
                }else  if ( index%3 ==1 ) {
                    ivIndicator.setImageResource(R.drawable.plan_two);
                }else  if ( index%3 ==2 ) {
                    ivIndicator.setImageResource(R.drawable.plan_three);
                }

                // Rebound on every getView so a recycled row opens the task it currently shows.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent();
                        intent.setClass(TaskListAdapter.this.context, HealthPlanTaskDetailActivity.class);
                        // Task and plan ids come from the row. userPlanId and planName come from
                        // this activity's own extras, so every row forwards the same pair, and
                        // task_read_only_prop is always true here.
                        intent.putExtra("task_id", historyTask.getTaskId());
                        intent.putExtra("plan_id", historyTask.getPlanId());
                        intent.putExtra("user_plan_id", userPlanId);
                        intent.putExtra("plan_name", planName);
                        intent.putExtra("task_read_only_prop", true);
                        startActivity(intent);
                    }
                });
            }

            return view;
        }
    }
}
