/*
 * Shows one knowledge record, identified by the integer extra "knowledge-id", as a title and a
 * text body, and lets the user favor or unfavor it from the nav bar's right icon. onCreate starts
 * the detail load through KnowledgeService, and task results arrive in refresh keyed by TaskType.
 * Once the detail is parsed into kr, refresh fills the views and asks UserService whether the
 * record is favored. The favorite handlers and the toggle all read or write kr, so they depend on
 * the detail having arrived first. Favorite state is kept only as whether kr's favor record is
 * null, mirrored by the collect icon.
 */
package net.calvaren.manhealth.ui.knowledge;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;

import java.util.Date;
import java.util.Map;

import net.calvaren.manhealth.R;
import net.calvaren.manhealth.api.ApiResponseResult;
import net.calvaren.manhealth.model.knowledge.KnowledgeRecord;
import net.calvaren.manhealth.model.user.UserFavorRecord;
import net.calvaren.manhealth.service.KnowledgeService;
import net.calvaren.manhealth.service.TaskType;
import net.calvaren.manhealth.service.UserService;
import net.calvaren.manhealth.ui.common.CommonLoadingActivity;
import net.calvaren.manhealth.ui.common.NavInfo;

/**
 * 知识详情页。
 */
public class KnowledgeDetailActivity extends CommonLoadingActivity implements NavInfo.OnClickRight {

    /**
     * Class name used as the log tag and passed as the first argument of every service call made
     * here.
     */
    @Override
    protected String tag() {
        return KnowledgeDetailActivity.class.getName();
    }

    private LinearLayout layoutContent;

    private ImageView ivCollect;

    private TextView tvKnowledgeTitle;
    private TextView tvContent;

    /**
     * Stays -1 when the extra is absent, and onCreate closes the screen in that case.
     */
    private int kid;
    /**
     * Null until a successful KNOWLEDGE_CONTENT_DETAIL result is parsed; clickNavRight checks this
     * before toggling.
     */
    private KnowledgeRecord kr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_knowledge_detail);

        //初始化参数
        kid = getIntent().getIntExtra("knowledge-id", -1);
        // With no id there is nothing to load, so the screen is finished before any view is set up
        // or any task is started.
        if (kid == -1) {
            finish();
            return;
        }

        //初始化页面
        initView();

        //启动任务
        KnowledgeService.getInstance().startKnowledgeDetail(tag(), kid);

        //统计
        MobclickAgent.onEvent(this, "knowledge_detail");
    }

    private void initView() {
        //初始化导航条
        NavInfo navInfo = NavInfo.initNav(this, null, getResources().getString(R.string.title_knowledge_detail),
                getResources().getString(R.string.back), R.drawable.ic_back, R.drawable.collect, this, this);
        // Kept so the favorite results can swap its drawable between collect_selected and
        // collect_normal.
        ivCollect = navInfo.getIvRight();

        //初始化加载页
        layoutContent = (LinearLayout) findViewById(R.id.content_layout);
        // Start in the loading state with content hidden, spinner shown and failure panel hidden;
        // refresh changes these once the detail result arrives.
        layoutContent.setVisibility(View.GONE);
        pbarLoading = (ProgressBar) findViewById(R.id.loading_pbar);
        pbarLoading.setVisibility(View.VISIBLE);
        layoutFailed = (LinearLayout) findViewById(R.id.load_failed_layout);
        layoutFailed.setVisibility(View.GONE);

        tvKnowledgeTitle = (TextView) findViewById(R.id.knowledge_title_tv);
        tvContent = (TextView) findViewById(R.id.content_tv);
    }

    /**
     * Returns true only when a result was applied; failed or missing responses leave handled
     * false. Each branch reads the ApiResponseResult stored under "api-resp-result", where a
     * result code of 0 counts as success.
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

            // Mirror of the add case: success clears kr's favor record, so the next tap favors
            // again, and failure restores the selected icon.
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

            // Answer to the isContentFavored query sent after the detail loads. Result 0 is read
            // as favored, and the empty UserFavorRecord only marks kr as favored by being
            // non-null.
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
                // The spinner is hidden first so it is gone whether this branch ends in content or
                // in the failure panel.
                pbarLoading.setVisibility(View.GONE);

                if (params != null && params.get("api-resp-result") != null) {
                    //获取结果
                    apr = (ApiResponseResult) params.get("api-resp-result");

                    if (apr.getResult() == 0) {
                        if (apr.getData() != null && apr.getData().containsKey("knowledge")) {
                            //将服务器返回的知识数据转换为当前App的对象
                            String jsonKnowledge = gson.toJson(apr.getData().get("knowledge"));
                            kr = gson.fromJson(jsonKnowledge, new TypeToken<KnowledgeRecord>() {
                            }.getType());

                            if (kr != null) {
                                tvKnowledgeTitle.setText(kr.getTitle());
                                tvContent.setText(kr.getContent());
                                handled = true;

                                //显示主体
                                layoutContent.setVisibility(View.VISIBLE);
                                //检查是否收藏了
                                UserService.getInstance().isContentFavored(tag(), 0, kid);
                                // Returning here skips the failure panel below. The favor query is
                                // sent only after kr is set, because its result handler writes
                                // into kr.
                                return true;
                            }
                        }
                    }
                } else {
                    Log.w(tag(), "can not receive response!!!");
                }

                // Reached on a missing response, a non-zero result, a missing "knowledge" entry or
                // a null parse result.
                layoutFailed.setVisibility(View.VISIBLE);
                break;
        }

        return handled;
    }

    /**
     * Chooses favor or unfavor from kr's favor record. The record and the icon change only when
     * the matching U_FAVOR result arrives in refresh. A return of -10 from either UserService call
     * sends the user to login instead.
     */
    @Override
    public void clickNavRight() {
        //知识尚未加载完成
        if (kr == null) {
            return;
        }
        if (kr.getFavorRecord() == null) {
            //未收藏
            int retVal = UserService.getInstance().favorContent(tag(), 0, kid);
            if (retVal == -10) {
                jumpToLogin();
            }
        } else {
            //已收藏
            int retVal = UserService.getInstance().unfavorContent(tag(), 0, kid);
            if (retVal == -10) {
                jumpToLogin();
            }
        }
    }
}
