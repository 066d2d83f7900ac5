/*
 * Lists the user's posture medals. onCreate builds the views and then asks PostureService for the
 * list, and the answer comes back through refresh as POSTURE_MEDAL_LIST. The content layout stays
 * hidden until a good answer fills MedalAdapter; a missing or failed answer shows the failure
 * layout instead. Each row shows a medal's name, a count-based description, a done or not-done
 * badge, and an icon picked by level.
 */
package net.calvaren.manhealth.ui.posture;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;

import java.util.List;
import java.util.Map;

import net.calvaren.manhealth.R;
import net.calvaren.manhealth.api.ApiResponseResult;
import net.calvaren.manhealth.model.posture.UserPostureMedal;
import net.calvaren.manhealth.service.PostureService;
import net.calvaren.manhealth.service.TaskType;
import net.calvaren.manhealth.ui.common.CommonLoadingActivity;
import net.calvaren.manhealth.ui.common.NavInfo;

public class PostureMedalActivity extends CommonLoadingActivity implements NavInfo.OnClickRight {

    private LinearLayout layoutContent;
    private MedalAdapter adapterMedal;

    @Override
    protected String tag() {
        return PostureMedalActivity.class.getName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_posture_medal);
        // Views and the adapter are built before the request starts, so refresh always has a list
        // to fill.
        initView();
        PostureService.getInstance().startGetMedalList(tag());
    }

    private void initView() {
        NavInfo.initNav(this, null, getResources().getString(R.string.title_posture_medal),
                getResources().getString(R.string.back), R.drawable.ic_back, 0, this, null);
        layoutContent = (LinearLayout) findViewById(R.id.content_layout);
        layoutContent.setVisibility(View.GONE);
        initLoadingAndFailed();
        adapterMedal = new MedalAdapter(this);
        ListView lvMedal = (ListView) findViewById(R.id.medal_lv);
        lvMedal.setAdapter(adapterMedal);
    }

    /**
     * No right icon was given to initNav (icon 0), so there is nothing to do here.
     */
    @Override
    public void clickNavRight() {
    }

    @Override
    public boolean refresh(int taskTypeId, Map<String, Object> params) {
        Log.d(tag(), "refresh - " + taskTypeId + "|" + params);
        switch (taskTypeId) {
            case TaskType.POSTURE_MEDAL_LIST:
                // The loading indicator is hidden on every outcome, success or failure.
                pbarLoading.setVisibility(View.GONE);
                // The "task" entry must be present as well, even though its value isn't read here.
                if (params == null || params.get("api-resp-result") == null ||
                        params.get("task") == null) {
                    Log.w(tag(), "can not receive response!!!");
                    layoutFailed.setVisibility(View.VISIBLE);
                } else {
                    ApiResponseResult apr = (ApiResponseResult) params.get("api-resp-result");
                    // A response with a non-zero result or no "medals" key shows the failure layout.
                    if (apr.getResult() == 0 && apr.getData() != null && apr.getData().containsKey("medals")) {
                        // Converts the generic "medals" value through JSON into a typed list of
                        // medals.
                        String jsonMedalList = gson.toJson(apr.getData().get("medals"));
                        List<UserPostureMedal> medals = gson.fromJson(jsonMedalList,
                                new TypeToken<List<UserPostureMedal>>() {}.getType());
                        adapterMedal.setMedals(medals);
                        adapterMedal.notifyDataSetChanged();
                        layoutContent.setVisibility(View.VISIBLE);
                    } else {
                        layoutFailed.setVisibility(View.VISIBLE);
                    }
                }
                break;
            default:
                break;
        }
        // Always returns false, whether or not POSTURE_MEDAL_LIST was handled.
        return false;
    }

    /**
     * Holds whatever list setMedals was given. Until then, or when it was given null, it reports
     * zero rows and null items.
     */
    class MedalAdapter extends BaseAdapter {

        private Context context;
        private List<UserPostureMedal> medals;

        public MedalAdapter(Context context) {
            this.context = context;
        }

        public void setMedals(List<UserPostureMedal> medals) {
            this.medals = medals;
        }

        @Override
        public int getCount() {
            return medals == null ? 0 : medals.size();
        }

        @Override
        public Object getItem(int position) {
            return medals == null ? null : medals.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the row the list offers and inflates a new one only when none is offered.
            if (convertView == null)
                convertView = LayoutInflater.from(context).inflate(R.layout.posture_medal_item,
                        parent, false);
            UserPostureMedal postureMedal = (UserPostureMedal) getItem(position);
            if (postureMedal != null) {
                TextView tvName = (TextView) convertView.findViewById(R.id.name_tv);
                tvName.setText(postureMedal.getName());

                TextView tvDesc = (TextView) convertView.findViewById(R.id.desc_tv);
                // The medal's count fills the format string; a count of 5 goes into
                // posture_medal_desc.
                String medalDesc = String.format(getString(R.string.posture_medal_desc), postureMedal.getCount());
                tvDesc.setText(medalDesc);

                TextView tvStatus = (TextView) convertView.findViewById(R.id.status_tv);
                // A creation time marks the medal as earned (white text on the finished
                // background); with none, it gets light gray on the unfinished background.
                if (postureMedal.getCreateTime() != null) {
                    tvStatus.setBackgroundResource(R.drawable.posture_medal_finish_bg);
                    tvStatus.setTextColor(Color.WHITE);
                    tvStatus.setText("已完成");
                } else {
                    tvStatus.setBackgroundResource(R.drawable.posture_medal_unfinish_bg);
                    tvStatus.setTextColor(Color.LTGRAY);
                    tvStatus.setText("未完成");
                }

                ImageView ivIcon = (ImageView) convertView.findViewById(R.id.icon_iv);
                // Levels 1 to 5 each have a small icon. Any other level sets no image, so the row
                // keeps the one it already had.
                switch (postureMedal.getLevel()) {
                    case 1:
                        ivIcon.setImageResource(R.drawable.posture_newer_small);
                        break;
                    case 2:
                        ivIcon.setImageResource(R.drawable.posture_diaos_small);
                        break;
                    case 3:
                        ivIcon.setImageResource(R.drawable.posture_tech_small);
                        break;
                    case 4:
                        ivIcon.setImageResource(R.drawable.posture_talent_small);
                        break;
                    case 5:
                        ivIcon.setImageResource(R.drawable.posture_king_small);
                        break;
                }
            }
            return convertView;
        }
    }
}
