/*
 * Lists health surveys fetched through SurveyService and opens the chosen one in
 * SurveyDetailActivity. onStart registers the fragment with MainService under its tag and requests
 * survey list 0, and onStop removes that registration. The reply arrives in refresh as a task type
 * plus a parameter map whose "api-resp-result" entry holds the response. A successful response has
 * its "surveys" data turned into SurveyRecord objects and shown through a newly built
 * SurveyListAdapter. Each row shows the survey name and a rounded thumbnail, and a tap passes the
 * record's fields to the detail screen as intent extras.
 */
package net.calvaren.manhealth.ui.test;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.calvaren.manhealth.R;
import net.calvaren.manhealth.api.ApiResponseResult;
import net.calvaren.manhealth.model.qa.SurveyRecord;
import net.calvaren.manhealth.service.FileService;
import net.calvaren.manhealth.service.MainService;
import net.calvaren.manhealth.service.SurveyService;
import net.calvaren.manhealth.service.TaskType;
import net.calvaren.manhealth.ui.common.CommonFragment;
import net.calvaren.manhealth.utils.ImageUtil;

public class HealthTestFragment extends CommonFragment {

    private static Gson gson = new GsonBuilder()
        .excludeFieldsWithoutExposeAnnotation()
        .setDateFormat("yyyy-MM-dd HH:mm:ss")
        .create();

    private ListView lvSurvey;

    private ProgressBar pbarLoading;

    private SurveyListAdapter adapterSurvey;

    private DisplayImageOptions imageOptions;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(tag(), "onCreateView");

        View v = inflater.inflate(R.layout.fragment_health_test, container, false);
        lvSurvey = (ListView) v.findViewById(R.id.expert_lv);
        // Thumbnails are cached in memory and on disk and rotated by their EXIF data; this one
        // options object is reused for every row's load.
        imageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();
        pbarLoading = (ProgressBar) v.findViewById(R.id.loading_pbar);
        return v;
    }

    @Override
    public void onStart() {
        Log.d(tag(), "onStart");
        super.onStart();
        // The fragment registers before it sends the request, so it is listed under its tag by the
        // time the request starts. Because each onStart requests again, coming back to the
        // fragment reloads the list.
        MainService.getInstance().regServiceCallbackComponent(tag(), this);
        SurveyService.getInstance().startSurveyList(tag(), 0);
    }

    @Override
    public void onStop() {
        Log.d(tag(), "onStop");
        super.onStop();
        MainService.getInstance().unregServiceCallbackComponent(tag());
    }

    @Override
    public boolean refresh(int taskTypeId, Map<String, Object> params) {
        Log.d(tag(), "refresh - task: " + taskTypeId);

        switch (taskTypeId) {
            case TaskType.QA_SURVEY_LIST:
                // The loading bar is hidden as soon as any survey-list callback arrives, whether
                // or not the response turns out to be usable.
                pbarLoading.setVisibility(View.GONE);
                if (params == null) {
                    Log.w(tag(), "can not get params");
                    break;
                }
                if (params.get("api-resp-result") == null) {
                    Log.w(tag(), "can not receive response!!!");
                    break;
                }

                ApiResponseResult apr = (ApiResponseResult) params.get("api-resp-result");
                // The list changes only when the result is 0 and the data map is non-null; any
                // other result leaves the current rows in place.
                if (apr.getResult() == 0 && apr.getData() != null) {
                    if (apr.getData().containsKey("surveys")) {
                        // The "surveys" value has no declared type, so it is written back to JSON
                        // and parsed as a List<SurveyRecord>. For example, a list of two maps
                        // becomes two SurveyRecord objects that hold only their @Expose fields.
                        List<SurveyRecord> records = gson.fromJson(gson.toJson(apr.getData().get("surveys")),
                                new TypeToken<List<SurveyRecord>>(){}.getType());
                        if (records != null) {
                            // Each response gets a new adapter, which replaces all earlier rows
                            // instead of adding to them; an empty list leaves the ListView empty.
                            adapterSurvey = new SurveyListAdapter(getActivity());
                            lvSurvey.setAdapter(adapterSurvey);
                            for (SurveyRecord sr : records) {
                                adapterSurvey.addRecord(sr);
                            }
                            adapterSurvey.notifyDataSetChanged();
                        }
                    }
                }
                break;
            default:
                Log.e(tag(), "unknown task type: " + taskTypeId);
                break;
        }

        // False is returned for every task type, the survey list included.
        return false;
    }

    @Override
    protected String tag() {
        return CommonFragment.class.getName();
    }

    /**
     * Holds the rows in the order they arrive. addRecord only appends, so the caller must call
     * notifyDataSetChanged after adding, as refresh does.
     */
    class SurveyListAdapter extends BaseAdapter {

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
            // The position is used as the id, so an id stays tied to a record only while the list
            // keeps its order.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are inflated without a parent and reused when the ListView hands one back, so
            // every field bound below must be reset for each row.
            if (convertView == null)
                convertView = LayoutInflater.from(context).inflate(R.layout.survey_list_item, null);

            final SurveyRecord sr = (SurveyRecord) getItem(position);
            if (sr != null) {
                TextView tvTitle = (TextView) convertView.findViewById(R.id.title_tv);
                tvTitle.setText(sr.getName());

                final RoundedImageView ivThumb = (RoundedImageView) convertView.findViewById(R.id.thumb_iv);
                // The previous record's image is cleared, and the view is tagged with the address
                // it waits for, so a load that ends after the row was reused is dropped.
                ivThumb.setImageDrawable(null);
                ivThumb.setTag(null);
                // A load starts only for a non-empty icon name; FileService builds the remote
                // address from the "test" category and that name.
                if (sr.getIconUrl() != null && sr.getIconUrl().length() > 0) {
                    String iconUrl = FileService.getInstance().getRemoteUrl("test", sr.getIconUrl());
                    ivThumb.setTag(iconUrl);
                    ImageLoader.getInstance().loadImage(iconUrl, imageOptions, new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                            Log.d(tag(), "onLoadingStarted - " + imageUri);
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            Log.d(tag(), "onLoadingFailed - " + imageUri);
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            Log.d(tag(), "onLoadingComplete - " + imageUri);

                            // Corners are rounded with radius 10. A null result, or a load for a
                            // record that the row no longer shows, leaves the thumbnail unchanged.
                            Bitmap bmpRoundCorner = ImageUtil.toRoundCorner(loadedImage, 10);
                            if (bmpRoundCorner != null && imageUri.equals(ivThumb.getTag()))
                                ivThumb.setImageBitmap(bmpRoundCorner);
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {
                            Log.d(tag(), "onLoadingCancelled - " + imageUri);
                        }
                    });
                }

                // The listener is replaced on every bind, so a reused row opens the record it now
                // shows, which the final sr captures.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        MobclickAgent.onEvent(getActivity(), "survey_hot_item");

                        Intent intent = new Intent();
                        intent.setClass(getActivity(), SurveyDetailActivity.class);
                        // The id is sent as a string. SurveyDetailActivity parses it back and
                        // finishes at once if any of these four extras is null or empty, so a
                        // record with no icon name opens and closes straight away.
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
