/*
 * Lists interest surveys and opens the chosen one in SurveyDetailActivity, requesting survey list
 * 1. The request is sent from onCreateView, so each new view hierarchy triggers one fetch. The
 * reply reaches refresh as a task type and a parameter map whose "api-resp-result" entry holds the
 * response. A successful response has its "surveys" value converted to SurveyRecord objects and
 * placed in a new SurveyListAdapter. Each row shows the survey name and an icon that the image
 * loader binds directly to the ImageView.
 */
package net.calvaren.manhealth.ui.test;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.calvaren.manhealth.R;
import net.calvaren.manhealth.api.ApiResponseResult;
import net.calvaren.manhealth.model.qa.SurveyRecord;
import net.calvaren.manhealth.service.FileService;
import net.calvaren.manhealth.service.SurveyService;
import net.calvaren.manhealth.service.TaskType;
import net.calvaren.manhealth.ui.common.CommonFragment;

public class InterestTestFragment extends CommonFragment {

    private static Gson gson = new GsonBuilder()
        .excludeFieldsWithoutExposeAnnotation()
        .create();

    private ListView lvSurvey;

    private SurveyListAdapter adapterSurvey;

    private DisplayImageOptions imageOptions;

    private ProgressBar pbarLoading;

    @Override
    protected String tag() { return InterestTestFragment.class.getName(); }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(tag(), "onCreate");
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(tag(), "onCreateView");
        View v = inflater.inflate(R.layout.fragment_health_test, container, false);
        lvSurvey = (ListView) v.findViewById(R.id.expert_lv);
        pbarLoading = (ProgressBar) v.findViewById(R.id.loading_pbar);
        // One shared options object serves every row: memory and disk caching plus EXIF-aware
        // rotation.
        imageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();
        // The request goes out while the view is still being built; refresh hides the loading bar
        // when the reply arrives.
        SurveyService.getInstance().startSurveyList(tag(), 1);
        return v;
    }

    @Override
    public boolean refresh(int taskTypeId, Map<String, Object> params) {
        Log.d(tag(), "refresh - task: " + taskTypeId);
        switch (taskTypeId) {
            case TaskType.QA_SURVEY_LIST:
                // Any survey-list callback hides the bar, whether or not the data that follows can
                // be used.
                pbarLoading.setVisibility(View.GONE);
                if (params == null) {
                    Log.w(tag(), "can not get params");
                    break;
                }
                if (params.get("api-resp-result") == null) {
                    Log.w(tag(), "can not receive login response!!!");
                    break;
                }

                ApiResponseResult apr = (ApiResponseResult) params.get("api-resp-result");
                // The list changes only when the result is 0 and the data map holds "surveys".
                if (apr.getResult() == 0 && apr.getData() != null) {
                    if (apr.getData().containsKey("surveys")) {
                        // Writing the untyped "surveys" value to JSON and parsing it again turns a
                        // list of maps into typed SurveyRecord objects.
                        List<SurveyRecord> records = gson.fromJson(gson.toJson(apr.getData().get("surveys")),
                                new TypeToken<List<SurveyRecord>>(){}.getType());
                        if (records != null) {
                            // The adapter is attached before the records are added, and a new one
                            // for each response replaces the earlier rows.
                            adapterSurvey = new SurveyListAdapter(getActivity());
                            lvSurvey.setAdapter(adapterSurvey);
                            for (SurveyRecord sr : records) {
                                adapterSurvey.addRecord(sr);
                            }
                        }
                    }
                }
                break;
            default:
                Log.e(tag(), "unknown task type: " + taskTypeId);
                break;
        }

        return false;
    }

    class SurveyListAdapter extends BaseAdapter {

        /**
         * Records are kept in the order they arrive; addRecord only appends.
         */
        private List<SurveyRecord> records = new ArrayList<>();

        private Context context;

        SurveyListAdapter(Context context) {
            this.context = context;
        }

        public void addRecord(SurveyRecord sr) {
            records.add(sr);
        }

        @Override
        public int getCount() {
            return records.size();
        }

        @Override
        public Object getItem(int position) {
            return records.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are reused, so the icon branch below must either start a new load or clear the
            // old image.
            if (convertView == null)
                convertView = LayoutInflater.from(context).inflate(R.layout.survey_list_item, null);

            final SurveyRecord sr = (SurveyRecord) getItem(position);
            if (sr != null) {
                TextView tvTitle = (TextView) convertView.findViewById(R.id.title_tv);
                tvTitle.setText(sr.getName());

                final ImageView ivThumb = (ImageView) convertView.findViewById(R.id.thumb_iv);
                if (sr.getIconUrl() != null && sr.getIconUrl().length() > 0) {
                    String iconUrl = FileService.getInstance().getRemoteUrl("test", sr.getIconUrl());
                    // displayImage ties the load to this ImageView, so an earlier request for a
                    // reused row is replaced by this one.
                    ImageLoader.getInstance().displayImage(iconUrl, ivThumb, imageOptions);
                } else {
                    // A record without an icon drops the previous record's pending load and image.
                    ImageLoader.getInstance().cancelDisplayTask(ivThumb);
                    ivThumb.setImageDrawable(null);
                }

                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        MobclickAgent.onEvent(getActivity(), "survey_interest_item");

                        Intent intent = new Intent();
                        intent.setClass(getActivity(), SurveyDetailActivity.class);
                        // The detail screen finishes at once unless the id, name, description and
                        // icon name are all non-empty.
                        intent.putExtra("survey-id", String.valueOf(sr.getId()));
                        intent.putExtra("survey-name", sr.getName());
                        intent.putExtra("survey-desc", sr.getDesc());
                        intent.putExtra("survey-icon", sr.getIconUrl());
                        startActivity(intent);
                    }
                });
            }
            return convertView;
        }
    }
}
