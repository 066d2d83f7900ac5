/*
 * Shows a web page of goods whose address and title come in as intent extras, under a navigation
 * bar that carries the title and a back entry. onCreate finishes the activity at once if the
 * address is missing or does not start with "http", or if the title is null or empty. Only when
 * both pass does initView build the bar, the loading views and the WebView. The page starts
 * loading hidden, and GoodsWebClient shows it and hides the loading bar once progress reaches 100.
 */
package net.calvaren.manhealth.ui.store;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.Map;

import net.calvaren.manhealth.R;
import net.calvaren.manhealth.ui.common.CommonLoadingActivity;
import net.calvaren.manhealth.ui.common.NavInfo;

public class GoodsListActivity extends CommonLoadingActivity
    implements NavInfo.OnClickLeft {

    public static final String PARAM_URL = "url";

    public static final String PARAM_TITLE = "title";

    private String urlGoodsList;

    private String title;

    private WebView wvGoodsList;

    @Override
    protected String tag() { return GoodsListActivity.class.getName(); }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_goods_list);

        urlGoodsList = getIntent().getStringExtra(PARAM_URL);
        // The "http" prefix accepts both http and https addresses; anything else, such as a bare
        // path, closes the screen before the title is read.
        if (urlGoodsList == null || !urlGoodsList.startsWith("http")) {
            finish();
            return;
        }

        title = getIntent().getStringExtra(PARAM_TITLE);
        if (title == null || title.length() == 0) {
            finish();
            return;
        }

        initView();
    }

    private void initView() {
        NavInfo.initNav(this, null,
                title,
                getResources().getString(R.string.back),
                R.drawable.ic_back,
                0, this, null);

        initLoadingAndFailed();

        wvGoodsList = (WebView) findViewById(R.id.goods_list_wv);
        final WebSettings webSettings = wvGoodsList.getSettings();
        wvGoodsList.setWebChromeClient(new GoodsWebClient());
        wvGoodsList.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webSettings.setJavaScriptEnabled(true);
        // DOM storage is turned on along with JavaScript, so pages that use local storage can run.
        webSettings.setDomStorageEnabled(true);
        wvGoodsList.loadUrl(urlGoodsList);

        // Hiding the view after loadUrl still happens in time, because progress callbacks run
        // later on the main thread, after onCreate returns.
        wvGoodsList.setVisibility(View.GONE);
    }

    @Override
    public boolean refresh(int taskTypeId, Map<String, Object> params) {
        // This screen handles no service tasks, so every callback returns false.
        return false;
    }

    class GoodsWebClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // Only the exact value 100 reveals the page; until then the loading bar stays visible.
            if (newProgress == 100) {
                wvGoodsList.setVisibility(View.VISIBLE);
                pbarLoading.setVisibility(View.GONE);
            }
        }
    }
}
