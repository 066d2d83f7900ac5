/*
 * Shows a survey's description and, on request, runs the survey as a web page whose script calls
 * back into the activity. onCreate reads the id, name, description and icon name from the intent
 * and finishes unless all of them are present and the id is not -1. startSurvey replaces the
 * description with a loading bar and loads the survey page, and HealthWebViewClient reveals the
 * page once it finishes. When the page calls commit on the "QASurvey" object, handler builds a
 * UserHealthReportRecord from the stored fields, opens SurveyResultActivity with it and closes
 * this screen.
 */
package net.calvaren.manhealth.ui.test;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import java.util.Date;
import java.util.Map;

import net.calvaren.manhealth.R;
import net.calvaren.manhealth.common.MHealthConfig;
import net.calvaren.manhealth.model.qa.UserHealthReportRecord;
import net.calvaren.manhealth.ui.common.CommonActivity;
import net.calvaren.manhealth.ui.common.NavInfo;

public class SurveyDetailActivity extends CommonActivity
    implements NavInfo.OnClickLeft {

    /**
     * Message code that WebInterface.commit posts and handler acts on.
     */
    private static final int WEB_COMMIT = 1;

    private static final int WEB_FINISH = 2;

    private WebView wvSurvey;

    private int surveyId;

    private String surveyName;

    private String surveyDesc;

    private String surveyIcon;

    private TextView tvSurveyDesc;

    private View layoutSurveyDesc;

    private ProgressBar pbarLoading;

    @Override
    protected String tag() {
        return SurveyDetailActivity.class.getName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_survey_detail);

        String strSurveyId = getIntent().getStringExtra("survey-id");
        if (strSurveyId == null || strSurveyId.length() == 0) {
            finish();
            return;
        }

        surveyId = Integer.valueOf(strSurveyId);
        // The value -1 counts as no survey; any other integer, 0 included, is accepted.
        if (surveyId == -1) {
            finish();
            return;
        }

        surveyName = getIntent().getStringExtra("survey-name");
        if (surveyName == null || surveyName.length() == 0) {
            finish();
            return;
        }

        surveyDesc = getIntent().getStringExtra("survey-desc");
        if (surveyDesc == null || surveyDesc.length() == 0) {
            finish();
            return;
        }

        surveyIcon = getIntent().getStringExtra("survey-icon");
        if (surveyIcon == null || surveyIcon.length() == 0) {
            finish();
            return;
        }

        initView();
    }

    @SuppressLint("AddJavascriptInterface")
    private void initView() {
        NavInfo.initNav(this,
                null,
                surveyName,
                getResources().getString(R.string.back),
                R.drawable.ic_back,
                0, this, null);

        layoutSurveyDesc = findViewById(R.id.survey_desc_layout);
        layoutSurveyDesc.setVisibility(View.VISIBLE);
        tvSurveyDesc = (TextView) findViewById(R.id.survey_desc_tv);
        tvSurveyDesc.setText(surveyDesc);

        pbarLoading = (ProgressBar) findViewById(R.id.loading_pbar);
        // The loading bar and the WebView stay hidden until startSurvey runs, and nothing is
        // loaded before then.
        pbarLoading.setVisibility(View.GONE);

        wvSurvey = (WebView) findViewById(R.id.survey_wv);
        wvSurvey.setVisibility(View.GONE);
        wvSurvey.setWebViewClient(new HealthWebViewClient());
        final WebSettings webSettings = wvSurvey.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // The page receives the default user agent with " QAS" added to the end.
        webSettings.setUserAgentString(webSettings.getUserAgentString() + " QAS");
        // Script on the loaded page reaches WebInterface as the global object QASurvey, and only
        // its @JavascriptInterface methods can be called.
        wvSurvey.addJavascriptInterface(new WebInterface(this), "QASurvey");
    }

    @Override
    public void clickNavLeft() {
        finish();
    }

    public void startSurvey(View view) {

        MobclickAgent.onEvent(this, "survey_begin");

        layoutSurveyDesc.setVisibility(View.GONE);
        pbarLoading.setVisibility(View.VISIBLE);
        // MHealthConfig supplies the page address for this survey id; the loading bar stays up
        // until onPageFinished hides it.
        wvSurvey.loadUrl(MHealthConfig.getInstance().getQaSurveyDetailUrl(this, surveyId));
    }

    @Override
    public boolean refresh(int taskTypeId, Map<String, Object> params) {
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {

        boolean ret = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back closes the screen outright instead of stepping back through the page's history;
            // other keys get the default handling.
            wvSurvey.clearHistory();
            finish();
        } else {
            ret = super.onKeyDown(keyCode, event);
        }

        return ret;
    }

    public class WebInterface {
        Context context;
        WebInterface(Context ctx) {
            this.context = ctx;
        }
        @JavascriptInterface
        public void back() {
            // An unqualified finish() here resolves to WebInterface.finish below, which closes the
            // activity.
            finish();
        }
        @JavascriptInterface
        public void commit() {
            // JavaScript interface calls run on a WebView thread, not the main thread, so commit
            // is posted to handler, which opens the result screen on the main thread.
            handler.sendMessage(handler.obtainMessage(WEB_COMMIT));
        }
        @JavascriptInterface
        public void finish() {
            SurveyDetailActivity.this.finish();
        }
    }

    public class HealthWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            pbarLoading.setVisibility(View.GONE);
            wvSurvey.setVisibility(View.VISIBLE);

            super.onPageFinished(view, url);
        }
    }

    /**
     * It is created with no Looper argument while the activity is being built, so it is bound to
     * the main thread's Looper.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case WEB_COMMIT :
                    UserHealthReportRecord reportRecord = new UserHealthReportRecord();
                    reportRecord.setSurveyId(surveyId);
                    reportRecord.setSurveyName(surveyName);
                    // The survey time is the moment the commit message is handled.
                    reportRecord.setSurveyTime(new Date());
                    reportRecord.setIconName(surveyIcon);
                    reportRecord.setSurveyDesc(surveyDesc);

                    Intent intent = new Intent();
                    intent.setClass(SurveyDetailActivity.this, SurveyResultActivity.class);
                    // The record travels as an intent extra, so UserHealthReportRecord has to be
                    // Serializable or Parcelable.
                    intent.putExtra("user-record", reportRecord);
                    startActivity(intent);
                    // Closing this screen means going back from the result screen skips the
                    // completed survey.
                    finish();

                    break;
            }

            super.handleMessage(msg);
        }
    };
}
