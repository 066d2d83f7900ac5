/*
 * Shows a knowledge record as a server-built HTML page in a WebView, with favorite and share icons
 * on the nav bar. The record arrives either whole as the Serializable extra "knowledge", which
 * loads the page during initView, or as the string extra "knowledge-id". In the second case the
 * record is first fetched through KnowledgeService, and the page loads when refresh receives it.
 * Either way, the page load is followed by an isContentFavored query whose result sets kr's favor
 * marker and the collect icon. HealthWebViewClient swaps the spinner for the page when loading
 * finishes.
 */
package net.calvaren.manhealth.ui.knowledge;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.sso.UMSsoHandler;

import java.util.Date;
import java.util.Map;

import net.calvaren.manhealth.R;
import net.calvaren.manhealth.api.ApiResponseResult;
import net.calvaren.manhealth.common.MabConst;
import net.calvaren.manhealth.model.knowledge.KnowledgeRecord;
import net.calvaren.manhealth.model.user.UserFavorRecord;
import net.calvaren.manhealth.service.FileService;
import net.calvaren.manhealth.service.KnowledgeService;
import net.calvaren.manhealth.service.MainService;
import net.calvaren.manhealth.service.TaskType;
import net.calvaren.manhealth.service.UserService;
import net.calvaren.manhealth.ui.common.CommonLoadingActivity;
import net.calvaren.manhealth.ui.common.NavInfo;

/**
 * 知识详情页。
 */
public class KnowledgeDetailWebActivity extends CommonLoadingActivity implements NavInfo.OnClickRight, NavInfo.OnClickRightTwo {

    /**
     * Class name used as the log tag and as the first argument of every service call made here.
     */
    @Override
    protected String tag() {
        return KnowledgeDetailWebActivity.class.getName();
    }

    private ImageView ivCollect;

    private WebView wvDetail;

    /**
     * Set only on the id path. After the fetch it is written into kr, replacing the parsed id.
     */
    private int knowledgeId;
    /**
     * Null until it is passed in or fetched. Both nav handlers return early while it is null, and
     * both URL builders read its id.
     */
    private KnowledgeRecord kr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_knowledge_detail_web);

        //初始化参数
        kr = (KnowledgeRecord)getIntent().getSerializableExtra("knowledge");
        // No record was passed in, so the screen falls back to the id extra and finishes when that
        // extra is null or empty.
        if(kr == null) {
            String strKnowledgeId = getIntent().getStringExtra("knowledge-id");
            if (strKnowledgeId == null || strKnowledgeId.length() == 0) {
                finish();
                return;
            }

            // Integer.valueOf turns "42" into 42 and throws NumberFormatException for text that is
            // not a number, such as "4a".
            knowledgeId = Integer.valueOf(strKnowledgeId);
            //启动任务
            KnowledgeService.getInstance().startKnowledgeDetail(tag(), knowledgeId);
        }

        //初始化页面
        initView();

        //统计
        MobclickAgent.onEvent(this, "knowledge_detail");
    }

    private void initView() {
        //初始化导航条
        NavInfo navInfo = NavInfo.initNav(this,
                null,
                getResources().getString(R.string.title_knowledge_detail),
                getResources().getString(R.string.back),
                R.drawable.ic_back,
                null,
                R.drawable.collect,
                this,
                this,
                null,
                R.drawable.ic_share,
                this);
        // Kept so the favorite results can swap its drawable between collect_selected and
        // collect_normal.
        ivCollect = navInfo.getIvRight();

        //初始化加载页
        initLoadingAndFailed();

        wvDetail = (WebView) findViewById(R.id.detail_wv);
        wvDetail.setWebViewClient(new HealthWebViewClient());
        // Hidden until onPageFinished, so the spinner shows instead of a half-drawn page.
        wvDetail.setVisibility(View.GONE);

        WebSettings webSettings = wvDetail.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setBuiltInZoomControls(false);

        //改UserAgent
        String userAgent = webSettings.getUserAgentString() + " QAS";
        webSettings.setUserAgentString(userAgent);

        // With a passed-in record the page loads now. On the id path this waits for refresh,
        // because getDetailUrl needs kr.
        if (kr != null) {
            wvDetail.loadUrl(getDetailUrl());
            UserService.getInstance().isContentFavored(tag(), 0, kr.getId());
        }
    }

    private String getDetailUrl() {
        return String.format("http://" + getString(R.string.server_host) + ":" + getString(R.string.server_port)
                + "/k/detail/%d.html?user_id=%d&app_id=%d&token=%s",
                kr.getId(), MainService.apiBaseParam.getUserId(), MainService.apiBaseParam.getAppId(), MainService.apiBaseParam.getSessionToken());
    }

    /**
     * Same page as getDetailUrl, but without user_id and with v=1 added, so the shared link
     * carries no user id.
     */
    private String getDetailUrlForShare() {
        return String.format("http://" + getString(R.string.server_host) + ":" + getString(R.string.server_port)
                        + "/k/detail/%d.html?app_id=%d&token=%s&v=1",
                kr.getId(), MainService.apiBaseParam.getAppId(), MainService.apiBaseParam.getSessionToken());
    }

    /**
     * Builds share content from kr: its description, its title, the share URL, and the thumbnail
     * resolved by FileService under "k". MabConst then starts sharing from this activity.
     */
    @Override
    public void clickNavRightTwo() {
        // 分享
        //知识尚未加载完成
        if (kr == null) {
            return;
        }
        String shareUrl = getDetailUrlForShare();
        String iconUrl = FileService.getInstance().getRemoteUrl("k", kr.getThumbUrl());
        MabConst.initShareContext(this, kr.getDesc(), kr.getTitle(), shareUrl, iconUrl);
    }

    /**
     * The base class runs first. A handler is then looked up by request code, and codes with no
     * registered handler are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 处理第三方授权回调
        super.onActivityResult(requestCode, resultCode, data);
        UMSsoHandler ssoHandler = SocializeConfig.getSocializeConfig().getSsoHandler(requestCode);
        if (ssoHandler != null) {
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    /**
     * Favorite handling matches the text detail screen. The detail case here only loads the page
     * and starts the favor query, without setting handled, so refresh returns false for it.
     */
    @Override
    public boolean refresh(int taskTypeId, Map<String, Object> params) {
        Log.d(tag(), "refresh - task: " + taskTypeId);
        boolean handled = false;

        ApiResponseResult apr;

        switch (taskTypeId) {
            // On success the icon turns selected and kr gets a new favor record, so the next tap
            // unfavors. On a failed or missing response the icon is reset to normal.
            case TaskType.U_FAVOR_ADD:
                //收藏结果
                if (params != null && params.get("api-resp-result") != null) {
                    apr = (ApiResponseResult) params.get("api-resp-result");
                    if (apr.getResult() == 0) {
                        Toast.makeText(this, "收藏成功", Toast.LENGTH_SHORT).show();
                        if (ivCollect != null) {
                            ivCollect.setImageResource(R.drawable.collect_selected);
                        }
                        handled = true;

                        //改记录对象
                        kr.setFavorRecord(new UserFavorRecord(kr.getId(), new Date(), 0));
                    } else {
                        Toast.makeText(this, "收藏失败，请稍后重试", Toast.LENGTH_SHORT).show();
                        if (ivCollect != null) {
                            ivCollect.setImageResource(R.drawable.collect_normal);
                        }
                    }
                } else {
                    Log.w(tag(), "can not receive response!!!");
                    Toast.makeText(this, "收藏失败，请稍后重试", Toast.LENGTH_SHORT).show();
                    if (ivCollect != null) {
                        ivCollect.setImageResource(R.drawable.collect_normal);
                    }
                }
                break;

            // Success clears kr's favor record so the next tap favors again; failure restores the
            // selected icon.
            case TaskType.U_FAVOR_DEL:
                //取消收藏结果
                if (params != null && params.get("api-resp-result") != null) {
                    apr = (ApiResponseResult) params.get("api-resp-result");
                    if (apr.getResult() == 0) {
                        Toast.makeText(this, "取消收藏成功", Toast.LENGTH_SHORT).show();
                        if (ivCollect != null) {
                            ivCollect.setImageResource(R.drawable.collect_normal);
                        }
                        //改记录对象
                        kr.setFavorRecord(null);
                        handled = true;
                    } else {
                        Toast.makeText(this, "取消收藏失败，请稍后重试", Toast.LENGTH_SHORT).show();
                        if (ivCollect != null) {
                            ivCollect.setImageResource(R.drawable.collect_selected);
                        }
                    }
                } else {
                    Log.w(tag(), "can not receive response!!!");
                    Toast.makeText(this, "取消收藏失败，请稍后重试", Toast.LENGTH_SHORT).show();
                    if (ivCollect != null) {
                        ivCollect.setImageResource(R.drawable.collect_selected);
                    }
                }
                break;

            // Result 0 is read as favored, and the empty UserFavorRecord only marks kr as favored
            // by being non-null.
            case TaskType.U_FAVORED_CONTENT:
                //判断是否收藏
                if (params != null && params.get("api-resp-result") != null) {
                    apr = (ApiResponseResult) params.get("api-resp-result");
                    if (apr.getResult() == 0) {
                        kr.setFavorRecord(new UserFavorRecord());
                        ivCollect.setImageResource(R.drawable.collect_selected);
                    } else {
                        kr.setFavorRecord(null);
                        ivCollect.setImageResource(R.drawable.collect_normal);
                    }
                    handled = true;
                } else {
                    Log.w(tag(), "can not receive response!!!");
                }
                break;

            case TaskType.KNOWLEDGE_CONTENT_DETAIL:
                // Only a result of 0 that carries a "knowledge" entry leads to a page load.
                if (params != null && params.get("api-resp-result") != null) {
                    //获取结果
                    apr = (ApiResponseResult) params.get("api-resp-result");

                    if (apr.getResult() == 0) {
                        if (apr.getData() != null && apr.getData().containsKey("knowledge")) {
                            //将服务器返回的知识数据转换为当前App的对象
                            kr = gson.fromJson(gson.toJson(apr.getData().get("knowledge")), KnowledgeRecord.class);

                            if (kr != null) {
                                // Uses the id this screen was opened with, so getDetailUrl and the
                                // later favor calls all use the same id.
                                kr.setId(knowledgeId);
                                String url = getDetailUrl();
                                Log.d(tag(), "detail url: " + url);
                                wvDetail.loadUrl(url);
                                UserService.getInstance().isContentFavored(tag(), 0, knowledgeId);
                            }
                        }
                    }
                } else {
                    Log.w(tag(), "can not receive response!!!");
                }
                break;
        }

        return handled;
    }

    /**
     * Chooses favor or unfavor from kr's favor record, using kr's id. The change shows only when
     * the U_FAVOR result reaches refresh, and a return of -10 sends the user to login.
     */
    @Override
    public void clickNavRight() {
        //知识尚未加载完成
        if (kr == null) {
            return;
        }
        if (kr.getFavorRecord() == null) {
            //未收藏
            int retVal = UserService.getInstance().favorContent(tag(), 0, kr.getId());
            if (retVal == -10) {
                jumpToLogin();
            }
        } else {
            //已收藏
            int retVal = UserService.getInstance().unfavorContent(tag(), 0, kr.getId());
            if (retVal == -10) {
                jumpToLogin();
            }
        }
    }

    /**
     * Inner class so it can reach the activity's spinner and WebView. Each time a page finishes
     * loading, it hides the spinner and shows the page.
     */
    public class HealthWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            pbarLoading.setVisibility(View.GONE);
            wvDetail.setVisibility(View.VISIBLE);
            super.onPageFinished(view, url);
        }
    }
}
