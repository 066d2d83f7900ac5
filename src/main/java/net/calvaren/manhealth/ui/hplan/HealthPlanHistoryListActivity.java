/*
 * Lists the user's past health plans. onCreate asks MainService for the list, and the answer
 * arrives in refresh as HPLAN_HISTORY_PLAN_LIST. It is parsed from the "plans" entry into
 * HistoryPlan objects and handed to the inner adapter before the list is shown. Each row opens
 * HealthPlanDetailActivity in read-only mode for that plan.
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
import net.calvaren.manhealth.model.hplan.HistoryPlan;
import net.calvaren.manhealth.service.MainService;
import net.calvaren.manhealth.service.TaskType;
import net.calvaren.manhealth.ui.common.CommonLoadingActivity;
import net.calvaren.manhealth.ui.common.NavInfo;

/**
 * 健康计划历史。
 */
public class HealthPlanHistoryListActivity extends CommonLoadingActivity{

    /**
     * Hidden in initView and shown only after a successful parse.
     */
    private ListView lvPlanList;

    private PlanListAdapter adapterPlanList;

    @Override
    protected String tag() {
        return HealthPlanHistoryListActivity.class.getName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_health_plan_history_list);

        initView();

        // Asynchronous; the result comes back through refresh.
        MainService.getInstance().getHistoryHealthPlanList(tag());

        //记录点击次数
        MobclickAgent.onEvent(this, "health_plan_history");
    }

    private void initView() {

        // A right icon of 0 and a null listener give this screen no right-hand nav action.
        NavInfo.initNav(this, null, getString(R.string.title_health_plan_history_list),
                getString(R.string.back), R.drawable.ic_back,
                0,this, null);

        initLoadingAndFailed();

        lvPlanList = (ListView) findViewById(R.id.health_plan_lv);
        adapterPlanList = new PlanListAdapter(this);
        lvPlanList.setAdapter(adapterPlanList);

        lvPlanList.setVisibility(View.GONE);
    }

    @Override
    public boolean refresh(int taskTypeId, Map<String, Object> params) {
        Log.d(tag(), "refresh - "+taskTypeId+"|"+params);

        switch (taskTypeId) {

            case TaskType.HPLAN_HISTORY_PLAN_LIST:
                // Runs for every outcome. When params, the result or the "plans" key is missing,
                // or the result is non-zero, the list just stays hidden and only a warning may be
                // logged.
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
                                if ( apr.getData().containsKey("plans") ) {
                                    // "plans" is a generic map value, so it goes back to JSON and
                                    // is parsed again as a typed List<HistoryPlan>.
                                    String jsonPlans =  gson.toJson(apr.getData().get("plans"));
                                    List<HistoryPlan> lstPlan = gson.fromJson(jsonPlans, new TypeToken<List<HistoryPlan>>(){}.getType());
                                    adapterPlanList.setLstPlan(lstPlan);
                                    // The list is replaced as a whole, and this call makes the
                                    // ListView ask for its rows again.
                                    adapterPlanList.notifyDataSetChanged();

                                    lvPlanList.setVisibility(View.VISIBLE);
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

    class PlanListAdapter extends BaseAdapter {
        /**
         * Used to inflate rows and as the source of each detail Intent.
         */
        private Context context;

        /**
         * Null until the first successful answer; getCount and getItem treat null as an empty
         * list.
         */
        private List<HistoryPlan> lstPlan ;

        public PlanListAdapter(Context context) {
            this.context = context;
        }

        public void setLstPlan(List<HistoryPlan> lstPlan) {
            this.lstPlan = lstPlan;
        }

        @Override
        public int getCount() {
            return lstPlan==null ? 0 : lstPlan.size();
        }

        @Override
        public Object getItem(int i) {
            return lstPlan==null ? null : lstPlan.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the row id, since rows have no stable id of their own.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A recycled row is reused, and its name, colour, icon and click listener are set
            // again below for each non-null plan.
            if ( view == null ) {
                view = LayoutInflater.from(context).inflate(R.layout.history_plan_item, null);
            }
            final HistoryPlan plan = (HistoryPlan) getItem(i);
            if ( plan != null ) {

                TextView tvPlanName = (TextView) view.findViewById(R.id.plan_name_tv);
                tvPlanName.setText(plan.getPlanName());
                // Statuses 10 and 2 share the finished title colour; any other status uses the
                // normal title colour.
                if ( plan.getStatus()== 10 ) {
                    tvPlanName.setTextColor(getResources().getColor(R.color.list_item_title_finished));
                }else if ( plan.getStatus()==2 ) {
                    tvPlanName.setTextColor(getResources().getColor(R.color.list_item_title_finished));
                } else {
                    tvPlanName.setTextColor(getResources().getColor(R.color.list_item_title));
                }

                ImageView ivIndicator = (ImageView) view.findViewById(R.id.indicator_iv);
                // The indicator cycles through three images by position: rows 0, 3 and 6 get
                // plan_one, rows 1 and 4 get plan_two, and rows 2 and 5 get plan_three.
                if ( i%3 ==0 ) {
                    ivIndicator.setImageResource(R.drawable.plan_one);
                }else  if ( i%3 ==1 ) {
                    ivIndicator.setImageResource(R.drawable.plan_two);
                }else  if ( i%3 ==2 ) {
                    ivIndicator.setImageResource(R.drawable.plan_three);
                }

                // A new listener is set on each bind, so a recycled row opens the plan it now
                // shows, captured in the final local.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent();
                        intent.setClass(PlanListAdapter.this.context, HealthPlanDetailActivity.class);
                        intent.putExtra(HealthPlanDetailActivity.PARAM_PLAN_ID, plan.getPlanId());
                        // True hides the detail screen's add and delete area, so past plans can
                        // only be viewed.
                        intent.putExtra(HealthPlanDetailActivity.PARAM_READ_ONLY_PROP, true);
                        startActivity(intent);
                    }
                });
            }

            return view;
        }
    }
}
