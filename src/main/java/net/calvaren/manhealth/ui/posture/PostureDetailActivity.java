/*
 * Shows one posture task passed in the "posture" intent extra: difficulty and interest as rows of
 * level images, its description, and an action GIF that is downloaded in the background to
 * external storage and then displayed. The user marks the task too hard or finished. That choice
 * is stored in taskStatus and sent through PostureService, and the answer arrives later in refresh
 * as POSTURE_TASK_DEAL. A good answer either opens PostureTaskMedalActivity when a medal came
 * back, or returns the task id, status and next task id to the caller with RESULT_OK. The right
 * nav button shares the task with its remote icon URL.
 */
package net.calvaren.manhealth.ui.posture;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import net.calvaren.manhealth.R;
import net.calvaren.manhealth.api.ApiResponseResult;
import net.calvaren.manhealth.common.MabConst;
import net.calvaren.manhealth.model.posture.UserPostureMedal;
import net.calvaren.manhealth.model.posture.UserPostureTask;
import net.calvaren.manhealth.service.FileService;
import net.calvaren.manhealth.service.MainService;
import net.calvaren.manhealth.service.PostureService;
import net.calvaren.manhealth.service.TaskType;
import net.calvaren.manhealth.ui.common.CommonActivity;
import net.calvaren.manhealth.ui.common.NavInfo;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class PostureDetailActivity extends CommonActivity implements
        NavInfo.OnClickLeft, NavInfo.OnClickRight {

    public static final int REQ_CODE = 10;

    /**
     * Ten image ids per rating, in display order. A rating of n makes the first n visible, so the
     * last entry (the _0_ id) shows only for a rating of 10.
     */
    private static int[] arrDifficultyLevelRes = new int[] {R.id.difficulty_level_1_iv,
        R.id.difficulty_level_2_iv, R.id.difficulty_level_3_iv, R.id.difficulty_level_4_iv,
        R.id.difficulty_level_5_iv, R.id.difficulty_level_6_iv, R.id.difficulty_level_7_iv, R.id.difficulty_level_8_iv,
        R.id.difficulty_level_9_iv, R.id.difficulty_level_0_iv};
    private static int[] arrInterestLevelRes = new int[] {R.id.interest_level_1_iv,
        R.id.interest_level_2_iv, R.id.interest_level_3_iv, R.id.interest_level_4_iv, R.id.interest_level_5_iv,
        R.id.interest_level_6_iv, R.id.interest_level_7_iv, R.id.interest_level_8_iv, R.id.interest_level_9_iv,
        R.id.interest_level_0_iv};

    /**
     * Filled in initView by looking up each id in the same order as the id arrays above.
     */
    private ImageView[] arrDifficultyLevelImage = new ImageView[arrDifficultyLevelRes.length];
    private ImageView[] arrInterestLevelImage = new ImageView[arrInterestLevelRes.length];
    private GifImageView givAction;
    private LinearLayout layoutOp;
    private UserPostureTask postureTask;

    /**
     * Set by the last clickTooHard (0) or clickFinish (1) before the request starts, and read back
     * in refresh when the answer arrives, so it must be set before startDealTask.
     */
    private int taskStatus = 0;

    @Override
    protected String tag() {
        return PostureDetailActivity.class.getName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_posture_detail);
        // Without a task there is nothing to show, so the activity finishes instead of building
        // views.
        postureTask = (UserPostureTask) getIntent().getSerializableExtra("posture");
        if (postureTask == null) finish();
        else {
            Log.d(tag(), "onCreate - " + postureTask);
            initView();
        }
    }

    private void initView() {
        String title = postureTask.getName();
        // A task with no name falls back to the generic detail title.
        if (title == null) title = getString(R.string.title_posture_detail);
        NavInfo.initNav(this, null, title, getResources().getString(R.string.back),
                R.drawable.ic_back, R.drawable.ic_share, this, this);
        // Every level image starts hidden so that only the counted ones below become visible.
        for (int idx=0; idx<arrDifficultyLevelRes.length; idx++) {
            arrDifficultyLevelImage[idx] = (ImageView) findViewById(arrDifficultyLevelRes[idx]);
            arrDifficultyLevelImage[idx].setVisibility(View.GONE);
        }
        for (int idx=0; idx<arrInterestLevelRes.length; idx++) {
            arrInterestLevelImage[idx] = (ImageView) findViewById(arrInterestLevelRes[idx]);
            arrInterestLevelImage[idx].setVisibility(View.GONE);
        }
        // The rating is used directly as the number of leading images: difficulty 3 shows indices
        // 0 to 2, and zero or a negative value leaves all of them hidden.
        if (postureTask.getDifficulty() > 0) {
            for (int idx=0; idx<postureTask.getDifficulty(); idx++) {
                arrDifficultyLevelImage[idx].setVisibility(View.VISIBLE);
            }
        }
        if (postureTask.getInterest() > 0) {
            for (int idx=0; idx<postureTask.getInterest(); idx++) {
                arrInterestLevelImage[idx].setVisibility(View.VISIBLE);
            }
        }

        TextView tvDesc = (TextView) findViewById(R.id.desc_tv);
        tvDesc.setText(postureTask.getDesc());
        layoutOp = (LinearLayout) findViewById(R.id.op_layout);
        // Status 1 hides the operation layout and clears its background; any other status shows
        // it.
        if (postureTask.getStatus() == 1) {
            layoutOp.setVisibility(View.GONE);
            layoutOp.setBackgroundColor(Color.TRANSPARENT);
        } else layoutOp.setVisibility(View.VISIBLE);

        givAction = (GifImageView) findViewById(R.id.action_giv);
        // Downloads the GIF named by getActionImages. Result codes are 0 for saved, -1 when
        // external storage isn't mounted, -2 for a protocol or I/O error (including a rejected
        // file name) and -3 for a non-200 HTTP status. Only 0 leads to display.
        new AsyncTask<String, Integer, Integer>() {
            // Set only after a 200 response, then read by onPostExecute on the UI thread.
            private String gifLocalPath;
            // Running byte total, published after each read of up to 1024 bytes.
            private int currDownSize = 0;

            @Override
            protected Integer doInBackground(String... params) {
                String gifName = params[0];
                String gifUrl = FileService.getInstance()
                        .getRemoteUrl("posture", gifName);

                int result;
                if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
                    result = -1;
                else {
                    DefaultHttpClient httpClient = new DefaultHttpClient();
                    HttpGet request = new HttpGet(gifUrl);
                    FileOutputStream fos = null;
                    try {
                        // 执行请求，获取服务器发过来的数据
                        HttpResponse response = httpClient.execute(request);
                        HttpEntity entity = response.getEntity();
                        if (response.getStatusLine().getStatusCode() == 200) {

                            InputStream is = entity.getContent();
                            File baseDir = Environment.getExternalStorageDirectory();
                            // The file goes directly under the external storage root, named after
                            // the remote file name.
                            gifLocalPath = baseDir.getAbsolutePath() + "/" + gifName;
                            File img = new File(gifLocalPath);
                            // A name such as "../x.gif" resolves outside the root and is rejected
                            // before any file is opened. The IOException is caught below and gives
                            // -2.
                            if (!isInsideDir(baseDir, img))
                                throw new IOException("invalid file name: " + gifName);
                            fos = new FileOutputStream(img);

                            byte[] buffer = new byte[1024];
                            int len;
                            while ((len = is.read(buffer)) != -1) {
                                fos.write(buffer, 0, len);
                                currDownSize += len;
                                publishProgress(currDownSize);
                            }
                            result = 0;
                        } else result = -3;
                    } catch (ClientProtocolException e) {
                        e.printStackTrace();
                        result = -2;
                    } catch (IOException e) {
                        e.printStackTrace();
                        result = -2;
                    } finally {
                        // The output stream is closed and the client's connection manager is shut
                        // down on every path, success or error.
                        if (fos != null) {
                            try {
                                fos.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        httpClient.getConnectionManager().shutdown();
                    }
                }
                return result;
            }

            @Override
            protected void onPostExecute(Integer result) {
                super.onPostExecute(result);
                // A GIF that fails to decode is only logged, and the view keeps whatever it
                // showed.
                if (result == 0) {
                    try {
                        givAction.setImageDrawable(new GifDrawable(gifLocalPath));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.execute(postureTask.getActionImages());
    }

    /**
     * Compares canonical paths, so ".." segments and links are resolved first. The base gets a
     * trailing separator so that a sibling such as /a/bc doesn't count as inside /a/b.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        String path = file.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.startsWith(prefix);
    }

    @Override
    public boolean refresh(int taskTypeId, Map<String, Object> params) {
        boolean handled = false;
        Log.d(tag(), "refresh - " + taskTypeId + "|" + params);
        switch (taskTypeId) {
            case TaskType.POSTURE_TASK_DEAL:
                if (params == null) Log.w(tag(), "can not get params");
                else {
                    if (params.get("api-resp-result") == null)
                        Log.w(tag(), "can not receive response!!!");
                    else {
                        ApiResponseResult apr = (ApiResponseResult) params.get("api-resp-result");
                        // A non-zero result, missing data or no next_task key shows a retry toast,
                        // and the activity stays open.
                        if (apr.getResult() != 0 || apr.getData() == null ||
                                !apr.getData().containsKey("next_task"))
                            Toast.makeText(this, "任务设置失败，稍后重新设置",
                                    Toast.LENGTH_SHORT).show();
                        else {
                            // The id arrives as a Double, so 7.0 becomes task 7.
                            int nextTask = ((Double) apr.getData().get("next_task")).intValue();
                            if (apr.getData().containsKey("medal") && apr.getData().get("medal") != null) {
                                // Round-trips the medal value through JSON to turn the generic map
                                // value into a typed UserPostureMedal.
                                String jsonMedal = gson.toJson(apr.getData().get("medal"));
                                UserPostureMedal medal = gson.fromJson(jsonMedal,
                                        new TypeToken<UserPostureMedal>() {}.getType());
                                if (medal != null) {
                                    // With a medal, the medal screen is started and this one
                                    // finishes without setResult. The break leaves the switch with
                                    // handled true, skipping the result intent below.
                                    Intent data = new Intent();
                                    data.setClass(this, PostureTaskMedalActivity.class);
                                    data.putExtra("task_id", postureTask.getId());
                                    data.putExtra("next_task", nextTask);
                                    data.putExtra("medal", medal);
                                    startActivity(data);
                                    finish();
                                    handled = true;
                                    break;
                                }
                            }
                            // Without a medal, the caller gets the task id, the taskStatus chosen
                            // before the request, and the next task id.
                            Intent data = new Intent();
                            data.putExtra("task_id", postureTask.getId());
                            data.putExtra("status", taskStatus);
                            data.putExtra("next_task", nextTask);
                            setResult(RESULT_OK, data);
                            finish();
                            handled = true;
                        }
                    }
                }
                break;
            default:
                break;
        }
        return handled;
    }

    @Override
    public void clickNavLeft() {
        finish();
    }

    /**
     * Marks the task too hard (status 0). A user id of 0 sends the user to login instead of
     * starting the request.
     */
    public void clickTooHard(View view) {
        Log.d(tag(), "click too hard");
        if (MainService.apiBaseParam.getUserId() == 0) jumpToLogin();
        else {
            taskStatus = 0;
            PostureService.getInstance().startDealTask(tag(), postureTask.getId(), taskStatus);
        }
    }

    /**
     * Marks the task finished (status 1), with the same login check as clickTooHard.
     */
    public void clickFinish(View view) {
        Log.d(tag(), "click finish");
        if (MainService.apiBaseParam.getUserId() == 0) jumpToLogin();
        else {
            taskStatus = 1;
            PostureService.getInstance().startDealTask(tag(), postureTask.getId(), taskStatus);
        }
    }

    @Override
    public void clickNavRight() {
        // The share uses the task's icon resolved to its remote URL, and the task name as the
        // title.
        String iconUrl = FileService.getInstance()
                .getRemoteUrl("posture", postureTask.getIcon());
        MabConst.initShareContext(PostureDetailActivity.this, "是男人就要攻克所有“姿势”的堡垒",
                postureTask.getName(), null, iconUrl);
    }
}
