/*
 * Runs a shake-to-discover screen: a shake asks the server for one item, either a survey or a
 * knowledge entry, and shows its title and thumbnail with options to open it or dismiss it. The
 * shake listener calls UserService.strip, and the reply comes back through refresh under
 * TaskType.U_STRIP, where it is parsed into stripResult and showContent swaps the shake area for
 * the content area. clickConfirm opens the survey or knowledge screen chosen by getSvcType, and
 * clickNoInterest returns to the shake area. The visibility of the two layouts and the paused or
 * listening state of shakeUtils change together through these methods.
 */
package net.calvaren.manhealth.ui.home;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.Map;

import net.calvaren.manhealth.R;
import net.calvaren.manhealth.api.ApiResponseResult;
import net.calvaren.manhealth.model.knowledge.KnowledgeRecord;
import net.calvaren.manhealth.model.user.StripResult;
import net.calvaren.manhealth.service.FileService;
import net.calvaren.manhealth.service.TaskType;
import net.calvaren.manhealth.service.UserService;
import net.calvaren.manhealth.ui.common.CommonLoadingActivity;
import net.calvaren.manhealth.ui.common.NavInfo;
import net.calvaren.manhealth.ui.knowledge.KnowledgeDetailWebActivity;
import net.calvaren.manhealth.ui.test.SurveyDetailActivity;
import net.calvaren.manhealth.utils.ShakeUtils;

/**
 * "测一测"，偶遇一下
 */
public class StripActivity extends CommonLoadingActivity {

    /**
     * Visible while waiting for a shake; onResume checks its visibility to decide whether to
     * listen again.
     */
    private FrameLayout layoutShake;
    private LinearLayout layoutContent;
    private TextView tvStripTitle;
    private ImageView ivThumb;

    private Vibrator vib; // 振动器
    private ShakeUtils shakeUtils; // "测一测"摇一摇

    /**
     * Last parsed reply, replaced on each successful U_STRIP reply and read by showContent,
     * getSvcType and clickConfirm. getSvcType reads it without a null check, so it must be set
     * before that method runs.
     */
    private StripResult stripResult;

    @Override
    protected String tag() {
        return StripActivity.class.getName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_strip);

        initView();

        vib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        // Listening starts here in onCreate. The first shake pauses the listener, so one shake
        // sends only one request. clickNoInterest, or a reply without a strip, resumes it.
        shakeUtils = new ShakeUtils(this);
        shakeUtils.onResume();
        shakeUtils.setOnShakeListener(new ShakeUtils.OnShakeListener() {
            @Override
            public void onShake() {
                shakeUtils.onPause();
                // Vibrates for 5000 ms. refresh cancels the vibration as soon as a U_STRIP reply
                // arrives, so it lasts until the reply or five seconds, whichever comes first.
                vib.vibrate(5000);
                MobclickAgent.onEvent(StripActivity.this, "strip_shake");
                UserService.getInstance().strip(tag());
            }
        });
    }

    private void initView() {
        NavInfo.initNav(this, null, getString(R.string.title_strip),
                getString(R.string.back), R.drawable.ic_back, 0, this, null);

        layoutContent = (LinearLayout) findViewById(R.id.content_layout);
        // Starts with the content hidden; the shake area keeps its laid-out state until a strip
        // arrives.
        layoutContent.setVisibility(View.GONE);

        // The loading and failed views are set up first so that hideLoadingAndFailed has views to
        // hide.
        initLoadingAndFailed();
        hideLoadingAndFailed();

        layoutShake = (FrameLayout) findViewById(R.id.shake_layout);

        tvStripTitle = (TextView) findViewById(R.id.strip_title_tv);
        ivThumb = (ImageView) findViewById(R.id.thumb_iv);
    }

    /**
     * The layouts are swapped before any check. So a reply whose type is neither 0 nor 1 still
     * shows the content area with whatever title and image it already held, and listening stays
     * paused until clickNoInterest.
     */
    private void showContent() {
        layoutContent.setVisibility(View.VISIBLE);
        layoutShake.setVisibility(View.GONE);

        if (stripResult != null) {
            String svcType = getSvcType();
            if (svcType != null) {
                if (stripResult.getTitle() != null) {
                    tvStripTitle.setText(stripResult.getTitle());
                }
                if (stripResult.getThumbFileName() != null) {
                    // The URL is built from the service name and the file name; for example, type
                    // 1 uses "k".
                    String imageUrl = FileService.getInstance().getRemoteUrl(svcType, stripResult.getThumbFileName());
                    ImageLoader.getInstance().displayImage(imageUrl, ivThumb);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Listening stops while the screen is away; it starts again only where the shake area
        // shows, as a shown strip keeps it stopped.
        if (layoutShake.getVisibility() == View.VISIBLE) {
            shakeUtils.onResume();
        }
    }

    @Override
    protected void onPause() {
        // Listening stops before the superclass pause, each time the screen leaves the foreground.
        shakeUtils.onPause();
        super.onPause();
    }

    private void hideContent() {
        layoutContent.setVisibility(View.GONE);
        layoutShake.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean refresh(int taskTypeId, Map<String, Object> params) {
        Log.d(tag(), "taskType: " + taskTypeId + " | params: " + params);

        // Only U_STRIP is handled. Every other type returns false.
        switch (taskTypeId) {
            case TaskType.U_STRIP:
                // Stops the shake vibration whether or not the reply carries a strip.
                if (vib != null && vib.hasVibrator()) {
                    vib.cancel();
                }

                // The loading bar is hidden on every U_STRIP reply, failures included.
                pbarLoading.setVisibility(View.GONE);

                if (params == null || params.get("api-resp-result") == null) {
                    Log.w(tag(), "can not receive response!!!");
                    layoutFailed.setVisibility(View.VISIBLE);
                    shakeUtils.onResume();
                    return false;
                }

                ApiResponseResult apr = (ApiResponseResult) params.get("api-resp-result");
                // A result of 0 means success. A non-zero result, or a success without a "strip"
                // key, returns false and leaves the shake area showing, listening again.
                if (apr.getResult() == 0) {
                    if (apr.getData() == null || !apr.getData().containsKey("strip")) {
                        shakeUtils.onResume();
                        break;
                    }

                    // The data map's value is written back to JSON and read as StripResult,
                    // turning whatever generic object the response holds into the typed record.
                    String jsonStrip = gson.toJson(apr.getData().get("strip"));
                    stripResult = gson.fromJson(jsonStrip, new TypeToken<StripResult>() {}.getType());
                    if (stripResult != null) {
                        showContent();
                        return true;
                    }
                }
                // Reached when the result is non-zero or parsing gave null; listening resumes and
                // false is returned.
                shakeUtils.onResume();
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Maps the strip type to a service name: 0 gives "test", 1 gives "k", and any other value
     * gives null, which showContent and clickConfirm both treat as nothing to show or open.
     */
    private String getSvcType() {
        return (stripResult.getType() == 0) ? "test" :
                (stripResult.getType() == 1) ? "k" : null;
    }

    /**
     * Does nothing for an unknown type. Both branches finish this screen, so back from the detail
     * screen skips the strip.
     */
    public void clickConfirm(View view) {
        MobclickAgent.onEvent(this, "strip_view");

        String svcType = getSvcType();
        if (svcType == null) {
            return;
        }

        if (svcType.equals("test")) {
            Intent intent = new Intent();
            intent.setClass(this, SurveyDetailActivity.class);
            // The survey id is sent as a String, while the knowledge branch below passes the id
            // unconverted, along with a KnowledgeRecord built from the same fields.
            intent.putExtra("survey-id", String.valueOf(stripResult.getId()));
            intent.putExtra("survey-name", stripResult.getTitle());
            intent.putExtra("survey-desc", stripResult.getDesc());
            intent.putExtra("survey-icon", stripResult.getThumbFileName());
            startActivity(intent);
            finish();
        } else if (svcType.equals("k")) {
            Intent intent = new Intent();
            intent.setClass(this, KnowledgeDetailWebActivity.class);
            intent.putExtra("knowledge-id", stripResult.getId());
            KnowledgeRecord kr = new KnowledgeRecord();
            kr.setId(stripResult.getId());
            kr.setTitle(stripResult.getTitle());
            kr.setThumbUrl(stripResult.getThumbFileName());
            intent.putExtra("knowledge", kr);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Returns to the shake area and listens again; onResume alone would not restart listening
     * here, since it checks the shake area's visibility.
     */
    public void clickNoInterest(View view) {
        MobclickAgent.onEvent(this, "strip_no_interest");
        hideContent();
        shakeUtils.onResume();
    }
}
