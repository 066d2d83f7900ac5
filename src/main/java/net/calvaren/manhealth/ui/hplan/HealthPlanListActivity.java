/*
 * Shows the health plans available to the user and lets them add one. Each start rebuilds the
 * views and asks MainService for the plan list under this screen's tag, and refresh fills
 * HealthPlanListAdapter from the response or shows the failed layout when no response object
 * arrived. Each row loads its plan icon through ImageLoader, shows an add button for plans the
 * user has not added yet, and opens the plan detail when tapped. Tapping add sends an add request
 * and shows progAdd, which the add result dismisses; a successful add closes the screen.
 */
package net.calvaren.manhealth.ui.hplan;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.umeng.analytics.MobclickAgent;

import java.util.List;
import java.util.Map;

import net.calvaren.manhealth.R;
import net.calvaren.manhealth.api.ApiResponseResult;
import net.calvaren.manhealth.model.hplan.UserHealthPlan;
import net.calvaren.manhealth.service.FileService;
import net.calvaren.manhealth.service.MainService;
import net.calvaren.manhealth.service.TaskType;
import net.calvaren.manhealth.ui.common.CommonLoadingActivity;
import net.calvaren.manhealth.ui.common.NavInfo;
import net.calvaren.manhealth.utils.ImageUtil;

/**
 * 健康计划列表
 */
public class HealthPlanListActivity extends CommonLoadingActivity implements NavInfo.OnClickRight{

    /**
     * 健康计划列表和适配器
     */
    private ListView lvHealthPlan;
    /**
     * Replaced with a new, empty adapter by every initView call, so rows only come back when the
     * next list response fills it.
     */
    private HealthPlanListAdapter adapterHealthPlan;
    /**
     * Created in a row's add click just before the add request is sent, and dismissed when the
     * HPLAN_USER_ADD_PLAN result reaches refresh.
     */
    private ProgressDialog progAdd;

    @Override
    protected String tag() {
        // Returned both as the log tag and as the key passed with every MainService request made
        // here.
        return HealthPlanListActivity.class.getName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The analytics event is sent once per creation, not on each return to the screen.
        super.onCreate(savedInstanceState);

        // 1.加载布局
        setContentView(R.layout.activity_health_plan_list);

        // 友盟事件
        MobclickAgent.onEvent(this,"health_plan_list");
    }

    @Override
    protected void onStart() {
        // initView and the list request run on every start, so coming back from the history or
        // detail screen rebuilds the views and reloads the list, including any plan just added
        // elsewhere.
        super.onStart();

        // 2.初始化组件
        initView();

        // 3.拉取健康计划列表，加载数据
        MainService.getInstance().getUserHealthPlanList(tag());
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
        lvHealthPlan = (ListView) findViewById(R.id.health_plan_lv);
        // Kept hidden until refresh gets a response, so only the loading views show meanwhile.
        lvHealthPlan.setVisibility(View.GONE);

        // 绑定列表展示适配器
        adapterHealthPlan = new HealthPlanListAdapter(HealthPlanListActivity.this);
        // The adapter has no list yet, so getCount gives zero rows until setLstPlan is called.
        lvHealthPlan.setAdapter(adapterHealthPlan);
    }

    /**
     * Handles MainService results by task type: HPLAN_CURR_LIST carries the plan list and
     * HPLAN_USER_ADD_PLAN the result of adding a plan. Returns true only when a plan was added and
     * the screen is closing.
     */
    @Override
    public boolean refresh(int taskTypeId, Map<String, Object> params) {
        // Only a confirmed add sets this to true.
        boolean ret = false;
        // Logs the whole params map for each result that arrives.
        Log.d(tag(), "refresh with: " + taskTypeId + "|" + params);

        // Results of any other task type fall through the switch untouched, and false is returned
        // for them.
        switch (taskTypeId) {
            // 刷新用户健康计划列表
            case TaskType.HPLAN_CURR_LIST: {
                // 隐藏加载UI
                hideLoadingAndFailed();

                // 刷新列表 - 健康计划
                if (params != null && params.get("api-resp-result") != null) {
                    // The response object is reached through the "api-resp-result" key, the same
                    // key the other screens read.
                    ApiResponseResult apr = (ApiResponseResult) params.get("api-resp-result");
                    // A result of 0 counts as success; any other value leaves the adapter's
                    // previous rows in place.
                    if (apr.getResult() == 0) {
                        // 更新健康计划列表
                        if(null != apr.getData() && apr.getData().containsKey("plans")) {
                            // The "plans" value is turned back into JSON and parsed again, because
                            // the anonymous TypeToken subclass keeps the element type
                            // UserHealthPlan that a plain List class would lose to erasure.
                            String jsonPlans = gson.toJson(apr.getData().get("plans"));
                            List<UserHealthPlan> lstPlan = gson.fromJson(jsonPlans, new TypeToken<List<UserHealthPlan>>() {
                            }.getType());
                            // Gson returns null for a JSON null, in which case the old rows stay.
                            if(null != lstPlan) {
                                adapterHealthPlan.setLstPlan(lstPlan);
                                // Without this call the ListView would keep drawing the row count
                                // it last asked for.
                                adapterHealthPlan.notifyDataSetChanged();
                            }
                        }
                    }

                    // 显示列表
                    lvHealthPlan.setVisibility(View.VISIBLE);
                } else {
                    Log.w(tag(), "can not receive response!!!");
                    // layoutFailed comes from the loading setup in the base activity.
                    layoutFailed.setVisibility(View.VISIBLE);
                }
                break;
            }

            // 添加计划
            case TaskType.HPLAN_USER_ADD_PLAN:{
                // 隐藏添加进度条
                progAdd.dismiss();

                // No failed layout is shown here: the list stays visible and only the warning is
                // logged when the add result has no response.
                if (params != null && params.get("api-resp-result") != null) {
                    ApiResponseResult apr = (ApiResponseResult) params.get("api-resp-result");
                    if (apr.getResult() == 0) {
                        // Success also needs a "user_plan_id" entry in the data; a zero result
                        // without it leaves the screen open with no toast.
                        if(apr.getData() != null && apr.getData().containsKey("user_plan_id")){
                            // 弹出提示 - 健康计划添加成功
                            Toast.makeText(HealthPlanListActivity.this, "添加计划成功", Toast.LENGTH_SHORT).show();
                            // Closing the screen only after the toast is built still lets the
                            // toast show, since it is tied to the application window.
                            finish();
                            // Signals the caller that this result closed the screen.
                            ret = true;
                        }
                    }
                }else{
                    Log.w(tag(), "can not receive response!!!");
                }

                break;
            }
        }

        // True only in the successful add branch above.
        return ret;
    }

    /**
     * 历史计划 - 按钮点击响应事件
     */
    @Override
    public void clickNavRight(){
        // An explicit component intent opens the plan history screen, with no extras.
        Intent intent = new Intent();
        intent.setClass(HealthPlanListActivity.this, HealthPlanHistoryListActivity.class);
        startActivity(intent);
    }

    /**
     * 列表适配器 - 健康计划
     */
    class HealthPlanListAdapter extends BaseAdapter {
        /**
         * Used for inflating rows, and as the owner of the add dialog and the detail intent.
         */
        private Context context;
        /**
         * Stays null until the first successful list response.
         */
        private List<UserHealthPlan> lstPlan;

        public HealthPlanListAdapter(Context context) {
            this.context = context;
        }

        /**
         * Only swaps the reference; the caller must call notifyDataSetChanged afterwards.
         */
        public void setLstPlan(List<UserHealthPlan> lstPlan){
            this.lstPlan = lstPlan;
        }

        @Override
        public int getCount() {
            // Zero while no list has been set, so an empty screen needs no special case.
            return null != lstPlan ? lstPlan.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            // Null only when no list is set; positions come from the ListView and are below
            // getCount.
            return null != lstPlan ? lstPlan.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as its id, so ids are not stable across list updates.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Inflating with a null parent drops the item layout's root layout parameters; a
                // recycled view is reused with all its old content and listeners.
                convertView = LayoutInflater.from(context).inflate(R.layout.health_plan_item, null);
            }

            // Icon
            final ImageView ivIcon = (ImageView) convertView.findViewById(R.id.icon_iv);

            // 标题
            TextView tvTitle = (TextView) convertView.findViewById(R.id.title_tv);

            // 状态
            TextView tvStatus = (TextView) convertView.findViewById(R.id.status_tv);

            // 用户健康计划
            final UserHealthPlan plan = (UserHealthPlan) getItem(position);
            // A null plan gives a null row view.
            if (null == plan) {
                return null;
            }

            // check and set icon
            // The icon view is tagged with the address it waits for, so a load that ends after the
            // row was reused for another plan is dropped.
            ivIcon.setTag(null);
            if(null != plan.getIcon()){
                // The icon name is turned into a full address under the "hplan" group; a null
                // result skips the load and leaves the icon view as it was.
                String iconPath = FileService.getInstance().getRemoteUrl("hplan", plan.getIcon());
                if(null != iconPath){
                    // The bitmap is taken in the completion callback instead of being displayed
                    // directly, so its corners can be rounded first. ivIcon is final so the
                    // callback can reach it. The previous plan's icon is cleared meanwhile.
                    ivIcon.setImageDrawable(null);
                    ivIcon.setTag(iconPath);
                    ImageLoader.getInstance().loadImage(iconPath, new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                            Log.d(tag(), "onLoadingStarted - " + imageUri);
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            Log.d(tag(), "onLoadingFailed - " + imageUri);
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            Log.d(tag(), "onLoadingComplete - " + imageUri);
                            // Example: a row asks for icon A, is reused for a plan with icon B,
                            // and its tag becomes B; when A arrives the tags differ, so A is
                            // dropped.
                            if(!imageUri.equals(ivIcon.getTag())){
                                return;
                            }
                            // Rounds the corners with a radius of 8 before the bitmap is shown.
                            Bitmap roundIcon = ImageUtil.toRoundCorner(loadedImage, 8);
                            ivIcon.setImageBitmap(roundIcon);
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {
                            Log.d(tag(), "onLoadingCancelled - " + imageUri);
                        }
                    });
                }
            }else{
                // Plans without an icon get the bundled default picture, rounded the same way; it
                // is decoded again on every bind.
                Bitmap roundIcon = ImageUtil.toRoundCorner(
                        BitmapFactory.decodeResource(getResources(), R.drawable.default_pic), 8);
                ivIcon.setImageBitmap(roundIcon);
            }

            // check and set title
            tvTitle.setText(plan.getName());

            // check and set status -> add button
            if(plan.getUserPlanId() <= 0){
                // A user plan id of zero or below means the user has not added this plan yet, so
                // an add button is shown.
                tvStatus.setBackgroundResource(R.drawable.add_health_plan_bg);
                tvStatus.setText("添加");
                // 添加点击事件 -> 添加健康计划
                tvStatus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Plans whose status flag is true do nothing on an add tap, though the
                        // button still shows.
                        if(plan.isStatus()){
                            return; // 计划状态为true时不进行响应
                        }
                        Log.d(tag(), "click add plan - " + plan);
                        // 用户未登录则跳转到登录
                        if(MainService.apiBaseParam.getUserId() == 0){
                            // A user id of 0 in the shared API parameters means nobody is logged
                            // in, so the user is sent to log in and no request is made.
                            jumpToLogin();
                        }else{
                            // 发送添加健康计划请求
                            MainService.getInstance().addHealthPlan(tag(), plan.getId());

                            // 添加请求中，显示一个Progress Dialog
                            progAdd = new ProgressDialog(context);
                            // The dialog uses the adapter's context, which is this activity.
                            progAdd.show();
                        }
                    }
                });
            }else{
                // Plans already added get no click listener on the status view: one that a reused
                // row carries is removed, so a tap goes to the row as on a new one.
                tvStatus.setBackgroundResource(R.drawable.added_health_plan_bg);
                tvStatus.setText("已添加");
                // Together with the next line this keeps the added label inert on rows that were
                // once add buttons.
                tvStatus.setOnClickListener(null);
                tvStatus.setClickable(false);
            }

            // 点击事件 -> 查看该健康计划的详情
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The whole row opens the detail view, whatever its add state.
                    Log.d(tag(), "click plan detail - " + plan);

                    // 显示健康计划的详情
                    Intent intent = new Intent();
                    intent.setClass(context, HealthPlanDetailActivity.class);
                    // Only the plan id is passed; the detail screen loads everything else itself.
                    intent.putExtra("plan_id", plan.getId());
                    startActivity(intent);
                }
            });

            // Reused on later binds, so every view state set above must be set on each call.
            return convertView;
        }
    }
}
