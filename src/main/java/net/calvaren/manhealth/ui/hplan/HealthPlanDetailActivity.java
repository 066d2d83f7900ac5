/*
 * Shows one health plan and lets the user add it to or remove it from their own plan list.
 * onCreate asks MainService for the plan by id, and the answer comes back later through refresh,
 * keyed by task type. The detail answer fills the shared plan field, and updateContent draws the
 * screen from it. Add and delete requests also answer through refresh; they change userPlanId on
 * that same plan object and redraw. A positive userPlanId means the plan is on the user's list, so
 * the delete button shows; otherwise the add button shows.
 */
package net.calvaren.manhealth.ui.hplan;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;

import java.util.Map;

import net.calvaren.manhealth.R;
import net.calvaren.manhealth.api.ApiResponseResult;
import net.calvaren.manhealth.common.MabConst;
import net.calvaren.manhealth.model.hplan.UserHealthPlan;
import net.calvaren.manhealth.service.MainService;
import net.calvaren.manhealth.service.TaskType;
import net.calvaren.manhealth.ui.common.CommonLoadingActivity;
import net.calvaren.manhealth.ui.common.NavInfo;

/**
 * 健康计划详情。
 */
public class HealthPlanDetailActivity extends CommonLoadingActivity {

    /**
     * Intent extra keys that callers such as the history list use to open this screen.
     */
    public static final String PARAM_PLAN_ID = "plan_id";
    public static final String PARAM_READ_ONLY_PROP = "read_only_prop";   //是否只读，例如历史

    /**
     * Comes from the intent; it also overwrites the parsed plan's id in updateContent.
     */
    private int planId;
    private boolean isReadOnly;

    /**
     * Stays null until a successful HPLAN_DETAIL answer is parsed; the share, add and delete
     * handlers all read it.
     */
    private UserHealthPlan plan;

    private ViewGroup layoutContent;
    private TextView tvPlanTitle;
    private TextView tvPlanSummary;
    private TextView tvPlanContent;
    private TextView tvPeriod;
    private TextView tvUsableCount;
    private TextView tvUnusableCount;
    private LinearLayout layoutAddPlan;
    private LinearLayout layoutDelPlan;

    /**
     * Each dialog is created when its request is sent and dismissed when refresh gets the matching
     * task type.
     */
    private ProgressDialog progAdd;
    private ProgressDialog progDel;

    @Override
    protected String tag() {
        return HealthPlanDetailActivity.class.getName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_health_plan_detail);

        // The default of -1 makes a missing extra fail the check, so a missing, zero or negative
        // id closes the screen before any view is set up or request is sent.
        planId = getIntent().getIntExtra(PARAM_PLAN_ID, -1);
        if ( planId <= 0 ) {
            finish();
        }else {
            isReadOnly = getIntent().getBooleanExtra(PARAM_READ_ONLY_PROP, false);
            initView();
            // Asynchronous; the result arrives in refresh as TaskType.HPLAN_DETAIL.
            MainService.getInstance().getHealthPlanDetail(tag(), planId);

            //记录点击次数
            MobclickAgent.onEvent(this, "health_plan_detail");
        }
    }

    private void initView() {

        // The right-hand nav button shares the plan, using the plan's name as the shared title.
        NavInfo.initNav(this, null, getString(R.string.title_health_plan_detail),
                getString(R.string.back), R.drawable.ic_back,
                R.drawable.ic_share,this, new NavInfo.OnClickRight(){

            @Override
            public void clickNavRight() {
                // Nothing to share until the plan has arrived.
                if ( plan == null ) {
                    return;
                }
                MabConst.initShareContext(HealthPlanDetailActivity.this,
                        "我肯定不会告诉你我那么厉害了我还学这个。", plan.getName(),
                        null, R.drawable.share_hplan);
            }
        });

        initLoadingAndFailed();

        layoutContent = (ViewGroup) findViewById(R.id.content_layout);
        // Hidden until showContentLayout runs after a successful parse, so an empty form is never
        // shown.
        layoutContent.setVisibility(View.GONE);

        tvPlanTitle = (TextView) findViewById(R.id.plan_title_tv);
        tvPlanSummary = (TextView) findViewById(R.id.summary_tv);
        tvPlanContent = (TextView) findViewById(R.id.content_tv);
        tvPeriod = (TextView) findViewById(R.id.period_tv);
        tvUsableCount = (TextView) findViewById(R.id.usable_count_tv);
        tvUnusableCount = (TextView) findViewById(R.id.unusable_count_tv);

        FrameLayout layoutPlanOp = (FrameLayout) findViewById(R.id.plan_op_layout);

        // In read-only mode the whole operation area is hidden, although updateContent still
        // toggles the add and delete buttons inside this screen.
        if ( isReadOnly ) {
            layoutPlanOp.setVisibility(View.GONE);
        }

        layoutAddPlan = (LinearLayout) findViewById(R.id.add_plan_layout);
        layoutAddPlan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A user id of 0 is treated as not logged in and goes to login; otherwise the add
                // request sends the plan id, and its answer returns as HPLAN_USER_ADD_PLAN.
                if ( MainService.apiBaseParam.getUserId()==0 ) {
                    jumpToLogin();
                } else {
                    MainService.getInstance().addHealthPlan(tag(), plan.getId());

                    progAdd = new ProgressDialog(HealthPlanDetailActivity.this);
                    progAdd.show();
                }
            }
        });

        layoutDelPlan = (LinearLayout) findViewById(R.id.del_plan_layout);
        layoutDelPlan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Asks for confirmation first; the delete request sends userPlanId, the user's own
                // copy of the plan, not the plan id.
                new AlertDialog.Builder(HealthPlanDetailActivity.this)
                        .setMessage("是否确认从健康计划列表中删除该计划？")
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                MainService.getInstance().delHealthPlan(tag(), plan.getUserPlanId());
                                progDel = new ProgressDialog(HealthPlanDetailActivity.this);
                                progDel.show();

                                dialogInterface.dismiss();
                            }
                        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        }).create().show();
            }
        });
    }

    /**
     * The content stays hidden, so only the failure view replaces the spinner.
     */
    private void showFailedLayout() {
        pbarLoading.setVisibility(View.GONE);
        layoutFailed.setVisibility(View.VISIBLE);
    }

    private void showContentLayout() {
        layoutContent.setVisibility(View.VISIBLE);
        pbarLoading.setVisibility(View.GONE);
    }

    /**
     * Copies the requested planId onto the plan before drawing, so a later addHealthPlan sends the
     * id this screen was opened with.
     */
    private void updateContent() {
        if ( plan != null ) {
            plan.setId(planId);

            // For example, userPlanId 42 shows delete and hides add, while 0 or -1 shows add; a
            // successful delete sets -1, so the add button comes back.
            if ( plan.getUserPlanId() > 0 ) {
                layoutAddPlan.setVisibility(View.GONE);
                layoutDelPlan.setVisibility(View.VISIBLE);
            } else {
                layoutAddPlan.setVisibility(View.VISIBLE);
                layoutDelPlan.setVisibility(View.GONE);
            }

            tvPlanTitle.setText(plan.getName());
            tvPlanSummary.setText(plan.getSummary());
            tvPlanContent.setText(plan.getContent());
            // Period is shown in days, for example 30 becomes "30 天"; the two counts are shown in
            // brackets, such as "(5)".
            tvPeriod.setText(plan.getPeriod()+" 天");
            tvUsableCount.setText("("+plan.getUsableCount()+")");
            tvUnusableCount.setText("("+plan.getUnusableCount()+")");
        }
    }

    @Override
    public boolean refresh(int taskTypeId, Map<String, Object> params) {
        Log.d(tag(), "refresh - "+taskTypeId+"|"+params);

        switch (taskTypeId) {

            case TaskType.HPLAN_DETAIL:

                // A null params map, a missing result, a non-zero result or data without "plan"
                // shows the failure view.
                if ( params==null ) {
                    Log.w(tag(), "can not get params");
                    showFailedLayout();
                }else {
                    // The service puts the API result under the key "api-resp-result".
                    Object objRet = params.get("api-resp-result");
                    if ( objRet==null ) {
                        Log.w(tag(), "can not receive response!!!");
                        showFailedLayout();
                    }else {
                        ApiResponseResult apr = (ApiResponseResult)objRet;
                        if ( apr.getResult()==0 ) {
                            if ( (apr.getData() != null) ) {
                                if ( apr.getData().containsKey("plan") ) {
                                    // The data map holds "plan" as a generic object, so it is
                                    // serialised back to JSON and parsed again as a typed
                                    // UserHealthPlan.
                                    String jsonPlan =  gson.toJson(apr.getData().get("plan"));
                                    plan = gson.fromJson(jsonPlan, new TypeToken<UserHealthPlan>(){}.getType());
                                    updateContent();
                                    showContentLayout();
                                }
                            }
                        }
                        // Covers every path that left plan unset: a non-zero result, null data or
                        // a missing "plan" key.
                        if ( plan == null ) {
                            showFailedLayout();
                        }
                    }
                }

                break;

            case TaskType.HPLAN_USER_ADD_PLAN:

                // Dismissed first so the spinner closes whatever the outcome; a failed add only
                // logs and leaves the buttons as they were.
                progAdd.dismiss();

                if ( params==null ) {
                    Log.w(tag(), "can not get params");
                }else {
                    Object objRet = params.get("api-resp-result");
                    if ( objRet==null ) {
                        Log.w(tag(), "can not receive response!!!");
                    }else {
                        ApiResponseResult apr = (ApiResponseResult)objRet;
                        if ( apr.getResult()==0 ) {
                            if ( (apr.getData() != null) ) {
                                if ( apr.getData().containsKey("user_plan_id") ) {
                                    // Gson reads untyped JSON numbers as Double, so a value such
                                    // as 42.0 is cast and truncated to 42 before it is stored;
                                    // updateContent then swaps add for delete.
                                    int userPlanId = ((Double)apr.getData().get("user_plan_id")).intValue();
                                    plan.setUserPlanId(userPlanId);
                                    updateContent();
                                }
                            }
                        }
                    }
                }
                break;

            case TaskType.HPLAN_USER_DEL_PLAN:

                // Closed before the result is checked, so a failed delete closes the dialog and
                // leaves the screen unchanged.
                progDel.dismiss();

                if ( params==null ) {
                    Log.w(tag(), "can not get params");
                }else {
                    Object objRet = params.get("api-resp-result");
                    if ( objRet==null ) {
                        Log.w(tag(), "can not receive response!!!");
                    }else {
                        ApiResponseResult apr = (ApiResponseResult)objRet;
                        if ( apr.getResult()==0 ) {
                            // -1 marks the plan as no longer on the user's list, so the redraw
                            // shows the add button.
                            plan.setUserPlanId(-1);
                            updateContent();
                        }
                    }
                }
                break;

        }

        return false;
    }
}
