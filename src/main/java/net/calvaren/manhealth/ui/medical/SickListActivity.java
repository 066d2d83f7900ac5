/*
 * Shows a list of diseases fetched through MedicalService and opens a detail page for the tapped
 * one. onCreate builds the view with an empty adapter and a visible progress bar, registers with
 * MainService under TAG, then starts the request. The reply comes back through refresh as
 * MEDICAL_SICK_LIST, which hides the progress bar and either shows the failure layout or fills the
 * adapter. The adapter's list is the only state that refresh and onListItemClick share.
 */
package net.calvaren.manhealth.ui.medical;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;

import java.util.List;
import java.util.Map;

import net.calvaren.manhealth.R;
import net.calvaren.manhealth.api.ApiResponseResult;
import net.calvaren.manhealth.model.medical.SickInfo;
import net.calvaren.manhealth.service.ITaskCallback;
import net.calvaren.manhealth.service.MainService;
import net.calvaren.manhealth.service.MedicalService;
import net.calvaren.manhealth.service.TaskType;
import net.calvaren.manhealth.ui.common.NavInfo;

/**
 * Description:
 * 疾病列表页
 *
 * 类名: SickListActivity
 */
public class SickListActivity extends ListActivity implements
    NavInfo.OnClickLeft,ITaskCallback {

  /**
   * TAG is the key for MainService registration, log lines and analytics page names.
   */
  public static final String TAG = SickListActivity.class.getName();

  /**
   * 加载进度条
   */
  private ProgressBar pbarLoading;

  /**
   * 加载失败界面
   */
  private LinearLayout layoutFailed;

  private static Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation()
      .setDateFormat("yyyy-MM-dd HH:mm:ss").create();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_sick_list);

    initView();

    // add this page to the stack of pages
    MainService.getInstance().pushActivity(this);
    // The key given here must match the one passed to unregServiceCallbackComponent in onDestroy.
    MainService.getInstance()
        .regServiceCallbackComponent(TAG, this);

    // Started only after the registration above; its result is handled in refresh under
    // MEDICAL_SICK_LIST.
    MedicalService.getInstance().startMedicalGetSickList(TAG, 100, 0);
  }

  private void initView() {
    /**
     * navigation
     */
    NavInfo.initNav(this, null, getResources().getString(R.string.title_sick_list), getResources()
        .getString(R.string.back), R.drawable.ic_back, 0, this, null);

    // The adapter starts with a null list, which getCount counts as zero rows, so the list stays
    // empty until refresh supplies records.
    setListAdapter(new SickItemAdapter(null, this));

    // loading animation
    pbarLoading = (ProgressBar) findViewById(R.id.loading_pbar);
    // The progress bar stays visible and the failure layout hidden until refresh handles the list
    // result.
    pbarLoading.setVisibility(View.VISIBLE);

    // loading failed layout
    layoutFailed = (LinearLayout) findViewById(R.id.load_failed_layout);
    layoutFailed.setVisibility(View.GONE);
  }

  @Override
  protected void onDestroy() {
    MainService.getInstance().removeActivity(this);
    MainService.getInstance().unregServiceCallbackComponent(TAG);
    super.onDestroy();
  }

  @Override
  protected void onResume() {
    super.onResume();
    MobclickAgent.onPageStart(TAG);
    MobclickAgent.onResume(this);
  }

  @Override
  protected void onPause() {
    super.onPause();
    MobclickAgent.onPageEnd(TAG);
    MobclickAgent.onPause(this);
  }

  @Override
  public void clickNavLeft() {
    finish();
  }

  @Override
  protected void onListItemClick(ListView l, View v, int position, long id) {
    // The SickInfo at this position supplies the id, name and standard code that
    // DiseaseDetailActivity receives as extras.
    SickInfo sick = (SickInfo) getListAdapter().getItem(position);
    Intent intent = new Intent();
    intent.setClass(this, DiseaseDetailActivity.class);
    intent.putExtra("sick-id", sick.getId());
    intent.putExtra("sick-name", sick.getName());
    intent.putExtra("sick-code", sick.getStdCode());
    startActivity(intent);
  }

  class SickItemAdapter extends BaseAdapter {

    private List<SickInfo> lstSick;
    private Context context;

    SickItemAdapter(List<SickInfo> lstSick, Context context) {
      this.lstSick = lstSick;
      this.context = context;
    }

    public List<SickInfo> getLstSick() {
      return lstSick;
    }

    public void setLstSick(List<SickInfo> lstSick) {
      this.lstSick = lstSick;
    }

    @Override
    public int getCount() {
      // A null list counts as zero rows, so getItem is never reached before a list is set.
      return lstSick == null ? 0 : lstSick.size();
    }

    @Override
    public Object getItem(int position) {
      return lstSick.get(position);
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      // Rows are recycled: a view is inflated only when none is passed in, and the title is
      // rewritten on every bind.
      if (null == convertView) {
        convertView = LayoutInflater.from(context).inflate(R.layout.sick_list_item, null);
      }

      SickInfo sick = (SickInfo) getItem(position);
      if (null != sick) {
        TextView tvTitle = (TextView) convertView.findViewById(R.id.title_tv);
        tvTitle.setText(sick.getName());
      }

      return convertView;
    }
  }

  @Override
  public boolean refresh(int taskTypeId, Map<String, Object> params) {
    // True only when new records reached the adapter; every other path returns false.
    boolean needUpdate = false;
    Log.d(TAG, "refresh - task: " + taskTypeId);

    switch (taskTypeId) {
      case TaskType.MEDICAL_SICK_LIST:
        // The progress bar is hidden for every outcome of this task, before any check.
        pbarLoading.setVisibility(View.GONE);

        // check response data
        if (params == null || params.get("api-resp-result") == null) {
          Log.w(TAG, "can not receive response!!!");
          layoutFailed.setVisibility(View.VISIBLE);
          break;
        }

        // show sick records
        ApiResponseResult apr = (ApiResponseResult) params.get("api-resp-result");
        // A non-zero result, absent data or no "sicks" key ends here and leaves the list as it
        // was.
        if (apr.getResult() != 0 || apr.getData() == null
            || !apr.getData().containsKey("sicks")) {
          break;
        }

        // The "sicks" value is a generic object from the response map, so it is written back to
        // JSON and read again as List<SickInfo>; only @Expose fields of SickInfo are filled.
        String jsonSicks = gson.toJson(apr.getData().get("sicks"));
        List<SickInfo> records = gson.fromJson(jsonSicks,
            new TypeToken<List<SickInfo>>() {
            }.getType());
        // An empty list keeps the current rows instead of clearing them.
        if (records == null || records.size() <= 0) {
          break;
        }

        SickItemAdapter adapter = (SickItemAdapter) getListAdapter();
        // setLstSick swaps the list reference, and notifyDataSetChanged makes the ListView rebuild
        // its rows.
        adapter.setLstSick(records);
        adapter.notifyDataSetChanged();

        needUpdate = true;
        break;
    }

    return needUpdate;
  }
}
