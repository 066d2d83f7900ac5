/*
 * Shows one user's survey result by taking a UserHealthReportRecord from the launching intent,
 * asking SurveyService for the matching report and filling the views when the answer reaches
 * refresh. The record's id picks the request: a stored record by id, or the latest report for the
 * record's survey. The content layout stays hidden while the inherited loading spinner runs, and
 * refresh swaps in either the filled content or the failure layout. The share button in the
 * navigation bar builds a survey detail link and an icon URL from the same record, and
 * onActivityResult passes results on to the Umeng SSO handler.
 */
package net.calvaren.manhealth.ui.test;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.sso.UMSsoHandler;

import java.util.Map;

import net.calvaren.manhealth.R;
import net.calvaren.manhealth.api.ApiResponseResult;
import net.calvaren.manhealth.common.MabConst;
import net.calvaren.manhealth.model.qa.UserHealthReportRecord;
import net.calvaren.manhealth.model.qa.UserSurveyReport;
import net.calvaren.manhealth.service.FileService;
import net.calvaren.manhealth.service.MainService;
import net.calvaren.manhealth.service.SurveyService;
import net.calvaren.manhealth.service.TaskType;
import net.calvaren.manhealth.ui.common.CommonLoadingActivity;
import net.calvaren.manhealth.ui.common.NavInfo;
import net.calvaren.manhealth.utils.DateTimeUtils;

public class SurveyResultActivity extends CommonLoadingActivity {

    @Override
    protected String tag() {
        return SurveyResultActivity.class.getName();
    }

    /**
     * Set once in onCreate from the "user-record" extra; onCreate stops before any view setup or
     * request when it is missing, so the share click and refresh read it without null checks.
     */
    private UserHealthReportRecord record;
    private View layoutContent;
    private TextView tvSurveyName;
    private TextView tvSurveyTime;
    private TextView tvScore;
    private TextView tvReportResult;
    private LinearLayout layoutScore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_survey_result);

        record = (UserHealthReportRecord) getIntent().getSerializableExtra("user-record");
        if (record == null) {
            finish();
            return;
        }

        initView();
        
        // A positive id loads that stored record, while an id of 0 or below falls back to the
        // latest report for record.getSurveyId(); both answers come back through refresh under
        // their own task types.
        if (record.getId() > 0) {
            SurveyService.getInstance().startGetUserSurveyRecord(tag(), record.getId());
        } else {
            SurveyService.getInstance().startGetUserLatestReport(tag(), record.getSurveyId());
        }
    }

    /**
     * The host and port come from string resources and the two %d placeholders take the survey id
     * and the app id, so survey 7 with app 3 ends in
     * "survey_id=7&app_id=3&btn_back=gone&tv_desc=gone".
     */
    public String getQaSurveyDetailUrlForShare(Context ctx, int surveyId) {
        String url = "http://" + ctx.getString(R.string.server_host) + ":" + ctx.getString(R.string.server_port) +
                "/qa/user/surveyDetail.html?survey_id=%d&app_id=%d&btn_back=gone&tv_desc=gone";
        return String.format(url, surveyId,
                MainService.apiBaseParam.getAppId());
    }

    private void initView() {
        NavInfo.initNav(this, null, getString(R.string.title_survey_result),
                getResources().getString(R.string.back), R.drawable.ic_back, R.drawable.ic_share, this,
                new NavInfo.OnClickRight() {
                    @Override
                    public void clickNavRight() {
                        String qaActUrl = getQaSurveyDetailUrlForShare(SurveyResultActivity.this, record.getSurveyId());
                        String qaActPic = FileService.getInstance().getRemoteUrl(
                                "test", record.getIconName());
                        MabConst.initShareContext(SurveyResultActivity.this, record.getSurveyDesc(),
                                record.getSurveyName(), qaActUrl, qaActPic);
                    }
                });

        initLoadingAndFailed();

        layoutContent = findViewById(R.id.content_layout);
        // Stays hidden until refresh has parsed a report, so a pending or failed request never
        // shows empty fields.
        layoutContent.setVisibility(View.GONE);

        tvSurveyName = (TextView) findViewById(R.id.survey_name_tv);
        tvSurveyTime = (TextView) findViewById(R.id.survey_time_tv);
        tvScore = (TextView) findViewById(R.id.survey_score_tv);
        tvReportResult = (TextView) findViewById(R.id.survey_result_tv);
        layoutScore = (LinearLayout) findViewById(R.id.score_layout);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        /** 将结果交给SSO授权处理 **/
        UMSsoHandler ssoHandler = SocializeConfig.getSocializeConfig().getSsoHandler(requestCode) ;
        if(ssoHandler != null){
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean refresh(int taskTypeId, Map<String, Object> params) {
        Log.d(tag(), "refresh task: " + taskTypeId + " | params: " + params);
        boolean succ = false;

        switch (taskTypeId) {
            case TaskType.QA_SURVEY_USER_RECORD:
            case TaskType.QA_SURVEY_USER_LATEST:
                // The spinner is hidden before any check, so it disappears for every outcome of
                // these two tasks, failures included.
                pbarLoading.setVisibility(View.GONE);

                if (params == null || params.get("api-resp-result") == null) {
                    Log.w(tag(), "can not receive response!!!");
                    layoutFailed.setVisibility(View.VISIBLE);
                    break;
                }

                ApiResponseResult apr = (ApiResponseResult) params.get("api-resp-result");
                if (apr.getResult() != 0 || apr.getData() == null ||
                        !apr.getData().containsKey("report")) {
                    layoutFailed.setVisibility(View.VISIBLE);
                    break;
                }

                // The "report" value is only an Object in the data map, so it is written back to
                // JSON and read again through a TypeToken to obtain a typed UserSurveyReport.
                String jsonReport = gson.toJson(apr.getData().get("report"));
                UserSurveyReport report = gson.fromJson(jsonReport, new TypeToken<UserSurveyReport>() {
                }.getType());
                if (report != null) {
                    // The name and time shown come from the record passed in the intent, not from
                    // the fetched report.
                    tvSurveyName.setText(record.getSurveyName());
                    tvSurveyTime.setText(DateTimeUtils.getTimeStr(record.getSurveyTime()));

                    // A null score hides the whole score row instead of showing an empty value.
                    if (report.getScore() != null) {
                        tvScore.setText(String.valueOf(report.getScore()));
                    } else {
                        layoutScore.setVisibility(View.GONE);
                    }

                    tvReportResult.setText(report.getDesc());

                    layoutContent.setVisibility(View.VISIBLE);
                } else {
                    layoutFailed.setVisibility(View.VISIBLE);
                    break;
                }

                // Any response that passed the checks above and held a report counts as handled.
                succ = true;
                break;
        }

        return succ;
    }
}
