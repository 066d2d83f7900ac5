/*
 * Lists health report records fetched once through SurveyService when the screen is created, and
 * opens SurveyResultActivity with the tapped record. Service results arrive in refresh by task
 * type. The history list is added into ReportAdapter with duplicates skipped, or the failed layout
 * shows a no-report tip, and a delete result removes the matching row. Deletion is started from a
 * swipe-revealed delete button in each row, and the row disappears only once the server confirms.
 * The loading bar, failed layout, tip text and Gson instance used here are inherited from
 * CommonLoadingActivity.
 */
package net.calvaren.manhealth.ui.personal;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.swipe.SwipeLayout;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.calvaren.manhealth.R;
import net.calvaren.manhealth.api.ApiResponseResult;
import net.calvaren.manhealth.model.qa.UserHealthReportRecord;
import net.calvaren.manhealth.service.SurveyService;
import net.calvaren.manhealth.service.TaskType;
import net.calvaren.manhealth.sys.task.MABTaskItem;
import net.calvaren.manhealth.ui.common.CommonLoadingActivity;
import net.calvaren.manhealth.ui.common.NavInfo;
import net.calvaren.manhealth.ui.test.SurveyResultActivity;
import net.calvaren.manhealth.utils.DateTimeUtils;

public class MyHealthReportActivity extends CommonLoadingActivity {

    private ReportAdapter adapterReport;
    private ListView lvReport;

    @Override
    protected String tag() {
        return MyHealthReportActivity.class.getName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_health_report);
        initView();
        MobclickAgent.onEvent(this, "personal_health_report");
        // Sent after initView so the adapter exists before any result can reach refresh.
        SurveyService.getInstance().startGetHistoryList(tag(),100, 0);
    }

    private void initView() {
        NavInfo.initNav(this, null, getString(R.string.title_my_health_report),
                getString(R.string.back), R.drawable.ic_back, 0, this, null);

        adapterReport = new ReportAdapter(this);
        lvReport = (ListView)findViewById(R.id.my_health_report_lv);
        lvReport.setAdapter(adapterReport);
        lvReport.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MobclickAgent.onEvent(MyHealthReportActivity.this, "personal_health_report_item");
                UserHealthReportRecord reportRecord =
                        (UserHealthReportRecord)adapterReport.getItem(position);
                // getItem returns null while the list is empty, and then the tap does nothing;
                // otherwise the whole record is passed as the user-record extra.
                if( null != reportRecord ) {
                    Intent intent = new Intent();
                    intent.setClass(MyHealthReportActivity.this, SurveyResultActivity.class);
                    intent.putExtra("user-record", reportRecord);
                    startActivity(intent);
                }
            }
        });

        initLoadingAndFailed();
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean refresh(int taskTypeId, Map<String, Object> params) {
        boolean result = false;

        Log.d(tag(), "refresh - task: " + taskTypeId);
        switch(taskTypeId) {
            case TaskType.QA_SURVEY_HIS_LIST: {
                // Hidden first so the spinner stops whatever the outcome.
                pbarLoading.setVisibility(View.GONE);

                if( null == params || null == params.get("api-resp-result")) {
                    Log.w(tag(), "can not receive response!!!");
                    layoutFailed.setVisibility(View.VISIBLE);
                    break;
                }

                ApiResponseResult apr = ( ApiResponseResult ) params.get("api-resp-result");
                // The records value is re-serialized and parsed with a TypeToken into typed
                // records. A null or empty list shows the same no-report tip as a failed response,
                // yet result is still set to true.
                if( apr.getResult() == 0 && null != apr.getData() && apr.getData().containsKey("records")) {
                    String jsonRecords = gson.toJson(apr.getData().get("records"));
                    List<UserHealthReportRecord> lstRecords = gson.fromJson(jsonRecords,
                            new TypeToken<List<UserHealthReportRecord>>() {
                            }.getType());

                    if( null != lstRecords && lstRecords.size() > 0 ) {
                        for( UserHealthReportRecord uhrr : lstRecords ) {
                            // Records are added one at a time so that any id already in the
                            // adapter is skipped; receiving ids 5, 7, 5 leaves two rows.
                            adapterReport.add(uhrr);
                        }
                        adapterReport.notifyDataSetChanged();
                    } else {
                        layoutFailed.setVisibility(View.VISIBLE);
                        tvFailedTip.setText(R.string.tip_have_no_health_report);
                    }
                    result = true;
                } else {
                    layoutFailed.setVisibility(View.VISIBLE);
                    tvFailedTip.setText(R.string.tip_have_no_health_report);
                }
                break;
            }

            case TaskType.QA_SURVEY_USER_REPORT_REMOVE: {
                if( null == params || null == params.get("api-resp-result")) {
                    Log.w(tag(), "can not receive response!!!");
                    Toast.makeText(this, R.string.tip_survey_report_remove_failed, Toast.LENGTH_SHORT).show();
                    break;
                }

                // The task item's extra param is the report id as a string, such as "9". It is
                // parsed to 9 and removed only when the server returns result code 0.
                MABTaskItem taskItem = (MABTaskItem)params.get("task");
                if( null == taskItem || null == taskItem.getExtraParam() ) {
                    Log.w(tag(), "exception, taskItem is null");
                    Toast.makeText(this, R.string.tip_survey_report_remove_failed, Toast.LENGTH_SHORT).show();
                    break;
                }

                ApiResponseResult apr = ( ApiResponseResult ) params.get("api-resp-result");
                if( apr.getResult() == 0 ) {
                    Toast.makeText(this, R.string.tip_survey_report_remove_succ, Toast.LENGTH_SHORT).show();
                    if( adapterReport.remove(Integer.valueOf(taskItem.getExtraParam())) ) {
                        adapterReport.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.tip_survey_report_remove_failed, Toast.LENGTH_SHORT).show();
                }
                break;
            }

            default:
                break;
        }
        return result;
    }

    /**
     * Adapter over the report list, which the first add creates lazily and which stays null before
     * that.
     */
    private class ReportAdapter extends BaseAdapter {

        private Context context;
        private List<UserHealthReportRecord> lstReportRecord;

        private ReportAdapter(Context context) {
            this.context = context;
        }

        /**
         * Returns false for a null record or one whose id matches an existing entry; otherwise
         * appends it and returns true.
         */
        public boolean add(UserHealthReportRecord record) {
            boolean added = false;
            if( null != record ) {
                if( null == lstReportRecord ) {
                    lstReportRecord = new ArrayList<UserHealthReportRecord>();
                }

                for( UserHealthReportRecord uhrr : lstReportRecord ) {
                    if( uhrr.getId() == record.getId() ) {
                        return added;
                    }
                }

                lstReportRecord.add(record);
                added = true;
            }
            return added;
        }

        /**
         * Removes the first record with the given id and reports whether one was found; breaking
         * right after the removal keeps the for-each iterator from advancing over the changed
         * list. Expects the list to exist, which holds once at least one record has been added.
         */
        public boolean remove(int reportId) {
            boolean removed = false;
            for( UserHealthReportRecord uhrr : lstReportRecord ) {
                if( null != uhrr && uhrr.getId() == reportId ) {
                    removed = true;
                    lstReportRecord.remove(uhrr);
                    break;
                }
            }
            return removed;
        }

        @Override
        public int getCount() {
            // Returns 0 both before the first add and after every record has been removed.
            if( null == lstReportRecord || lstReportRecord.size() == 0 ) {
                return 0;
            }
            return lstReportRecord.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns null for a missing or empty list, which the item click and getView both
            // check for.
            if( null == lstReportRecord || lstReportRecord.size() == 0 ) {
                return null;
            }
            return lstReportRecord.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows keep old content, so the delete listener and every text below are set
            // again each time.
            if( convertView == null ) {
                convertView = LayoutInflater.from(context).inflate(R.layout.health_report_item, null);
            }

            final UserHealthReportRecord reportRecord = (UserHealthReportRecord)getItem(position);
            if( null != reportRecord ) {
                SwipeLayout swipeLayout = (SwipeLayout)convertView.findViewById(R.id.item_swipe_layout);
                swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);

                TextView tvDelete = (TextView)convertView.findViewById(R.id.delete_tv);
                // The listener captures this row's record, so rebinding a recycled row retargets
                // the delete.
                tvDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only sends the delete request; the row is removed when the result
                        // arrives in refresh() under task QA_SURVEY_USER_REPORT_REMOVE.
                        SurveyService.getInstance().deleteUserSurveyReport(tag(), reportRecord.getId());
                    }
                });

                TextView tvSurveyName = (TextView) convertView.findViewById(R.id.survey_name_tv);
                tvSurveyName.setText(reportRecord.getSurveyName());

                // Formatted with DateTimeUtils.getTimeStrYMD only when the record has a time;
                // otherwise surveyTime stays null, and a recycled row would otherwise keep another
                // report's date.
                String surveyTime = null;
                if (null != reportRecord.getSurveyTime()) {
                    surveyTime = DateTimeUtils.getTimeStrYMD(reportRecord.getSurveyTime());
                }
                // The time text is cleared when the record has no survey time.
                if (null != surveyTime) {
                    TextView tvSurveyTime = (TextView) convertView.findViewById(R.id.survey_time_tv);
                    tvSurveyTime.setText(surveyTime);
                } else {
                    ((TextView) convertView.findViewById(R.id.survey_time_tv)).setText("");
                }

            }

            return convertView;
        }
    }
}
