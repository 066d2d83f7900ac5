package net.calvaren.manhealth.ui.other;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Map;

import net.calvaren.manhealth.R;
import net.calvaren.manhealth.ui.common.CommonLoadingActivity;
import net.calvaren.manhealth.ui.common.NavInfo;

/**
 * Description:
 * 广告展示页
 *
 * 类名: AdWebActivity
 */
public class AdWebActivity extends CommonLoadingActivity {

  /**
   * Callers must set both extra keys; a missing or invalid value closes the activity at once.
   */
  public static final String PARAM_AD_URL = "ad-url";
  public static final String PARAM_TITLE = "title";

  private WebView wvAd;

  private String urlAd;
  private String title;

  @Override
  protected String tag() {
    return AdWebActivity.class.getName();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_ad_web);

    urlAd = getIntent().getStringExtra(PARAM_AD_URL);
    if (null == urlAd || !(urlAd.startsWith("http://") || urlAd.startsWith("https://"))) {
      Log.w(tag(), "param AD_URL invalid");
      // Returning right after finish stops initView from running without valid extras.
      finish();
      return;
    }

    title = getIntent().getStringExtra(PARAM_TITLE);
    if (null == title || title.length() == 0) {
      Log.w(tag(), "param title invalid");
      finish();
      return;
    }

    initView();
  }

  private void initView() {
    // show navigation bar
    NavInfo.initNav(this, null, title, getString(R.string.back),
        R.drawable.ic_back, 0, this, null);

    // show loading animation
    initLoadingAndFailed();

    wvAd = (WebView) findViewById(R.id.ad_wv);
    wvAd.setWebViewClient(new HealthWebViewClient());
    // The WebView stays hidden until onPageFinished, so the loading bar shows in the meantime.
    wvAd.setVisibility(View.GONE);

    // set web mode
    WebSettings webSettings = wvAd.getSettings();
    webSettings.setJavaScriptEnabled(true);
    webSettings.setDomStorageEnabled(true);

    // load AD url
    wvAd.loadUrl(urlAd);
  }

  @Override
  public boolean refresh(int taskTypeId, Map<String, Object> params) {
    // No service task is handled here, so the result is always false.
    return false;
  }

  public class HealthWebViewClient extends WebViewClient {
    @Override
    public void onPageFinished(WebView view, String url) {
      // pbarLoading belongs to the base class.
      pbarLoading.setVisibility(View.GONE);
      wvAd.setVisibility(View.VISIBLE);
      super.onPageFinished(view, url);
    }
  }
}
