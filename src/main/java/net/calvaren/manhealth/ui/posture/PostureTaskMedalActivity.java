/*
 * Shows a medal just earned for a posture task, received as the "medal" extra along with task_id
 * and next_task. The medal's level picks a large image and a level name, which are used both on
 * screen and in the share action. Going back returns RESULT_OK with the task id, status 1 and the
 * next task id.
 */
package net.calvaren.manhealth.ui.posture;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Map;

import net.calvaren.manhealth.R;
import net.calvaren.manhealth.common.MabConst;
import net.calvaren.manhealth.model.posture.UserPostureMedal;
import net.calvaren.manhealth.ui.common.CommonActivity;
import net.calvaren.manhealth.ui.common.NavInfo;

public class PostureTaskMedalActivity extends CommonActivity implements NavInfo.OnClickLeft {

    private UserPostureMedal postureMedal;
    private int taskId, nextTask;

    @Override
    protected String tag() {
        return PostureTaskMedalActivity.class.getName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_posture_task_medal);
        postureMedal = (UserPostureMedal) getIntent().getSerializableExtra("medal");
        // Without a medal there is nothing to show, so the activity finishes right away.
        if (postureMedal == null) finish();
        else {
            // Either id defaults to -1 when its extra is missing.
            taskId = getIntent().getIntExtra("task_id", -1);
            nextTask = getIntent().getIntExtra("next_task", -1);
            initView();
        }
    }

    private void initView() {
        // The level 1 image is the default, so levels outside 1 to 5 show it.
        int medalResId = R.drawable.posture_newer_large;
        switch (postureMedal.getLevel()) {
            case 1:
                medalResId = R.drawable.posture_newer_large;
                break;
            case 2:
                medalResId = R.drawable.posture_diaos_large;
                break;
            case 3:
                medalResId = R.drawable.posture_tech_large;
                break;
            case 4:
                medalResId = R.drawable.posture_talent_large;
                break;
            case 5:
                medalResId = R.drawable.posture_king_large;
                break;
        }
        // The level indexes posture_level directly, so level 3 reads element 3 of that array.
        final String shareMedalDesc = String.format(getString(R.string.posture_medal_share_desc),
                postureMedal.getCount(), getResources().getStringArray(R.array.posture_level)[postureMedal.getLevel()]);
        // Copied into a final local so the anonymous share listener can capture it.
        final int finalMedalResId = medalResId;
        NavInfo.initNav(this, null, getResources().getString(R.string.title_posture_task_medal),
                getResources().getString(R.string.back), R.drawable.ic_back,
                R.drawable.ic_share, this, new NavInfo.OnClickRight() {
                    @Override
                    public void clickNavRight() {
                        MabConst.initShareContext(PostureTaskMedalActivity.this, shareMedalDesc,
                                postureMedal.getName(), null, finalMedalResId);
                    }
                });

        ImageView ivIcon = (ImageView) findViewById(R.id.icon_iv);
        ivIcon.setImageResource(medalResId);

        TextView tvPosture = (TextView) findViewById(R.id.posture_tv);
        tvPosture.setText(String.format(getString(R.string.posture_num_desc), postureMedal.getCount()));

        TextView tvAchieve = (TextView) findViewById(R.id.achieve_tv);
        tvAchieve.setText(String.format(getString(R.string.posture_achieve_desc),
                getResources().getStringArray(R.array.posture_level)[postureMedal.getLevel()]));
    }

    @Override
    public boolean refresh(int taskTypeId, Map<String, Object> params) {
        // This screen starts no service requests, so it handles no refresh.
        return false;
    }

    @Override
    public void clickNavLeft() {
        // Always reports status 1, together with the ids received in the intent.
        Intent data = new Intent();
        data.putExtra("task_id", taskId);
        data.putExtra("status", 1);
        data.putExtra("next_task", nextTask);
        setResult(RESULT_OK, data);
        finish();
    }
}
