/*
 * Shows the favourite doctors in a swipeable list, requested from UserService in onCreateView and
 * filled in refresh. The adapter's record list is the state shared by refresh, the row click
 * handler and each row's delete button. U_FAVOR_LIST replaces that list, and a successful
 * U_FAVOR_DEL removes one doctor by id and redraws. Each bound row starts with a default round
 * avatar and swaps in the downloaded image only if the row still expects that URL. refresh toggles
 * the progress bar, the failure layout and its tip text to show loading, failure or an empty list.
 */
package net.calvaren.manhealth.ui.personal;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.swipe.SwipeLayout;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.calvaren.manhealth.R;
import net.calvaren.manhealth.api.ApiResponseResult;
import net.calvaren.manhealth.model.medical.DoctorRecord;
import net.calvaren.manhealth.service.FileService;
import net.calvaren.manhealth.service.MainService;
import net.calvaren.manhealth.service.TaskType;
import net.calvaren.manhealth.service.UserService;
import net.calvaren.manhealth.sys.task.MABTaskItem;
import net.calvaren.manhealth.ui.common.CommonFragment;
import net.calvaren.manhealth.ui.doctor.DoctorDetailActivity;
import net.calvaren.manhealth.ui.sns.AskActivity;
import net.calvaren.manhealth.utils.ImageUtil;

/**
 * Lists the user's favourite doctors. Task U_FAVOR_LIST carries the favourites list and task
 * U_FAVOR_DEL carries the result of removing one.
 */
public class FavorDoctorListFragment extends CommonFragment {

  /**
   * Refresh, the item click listener and row binding all read this adapter, so it must exist
   * before the list request is sent.
   */
  private FavorListAdapter adapterDoctor;
  private ListView lvExpert;
  /**
   * refresh reuses the failure layout for the empty case by setting this tip to the no-doctor
   * text.
   */
  private TextView tvFailedTip;

  /**
   * 加载进度条
   */
  private ProgressBar pbarLoading;

  private LinearLayout layoutFailed;

  private static Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation()
      .setDateFormat("yyyy-MM-dd hh:mm:ss").create();

  @Override
  protected String tag() {
    return FavorDoctorListFragment.class.getName();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    Log.d(tag(), "onCreateView");

    View v = inflater.inflate(R.layout.fragment_favor_doctor_list, container, false);

    // The adapter starts with an empty list, so getCount is 0 until U_FAVOR_LIST supplies records.
    adapterDoctor = new FavorListAdapter(getActivity());
    lvExpert = (ListView) v.findViewById(R.id.expert_lv);
    lvExpert.setAdapter(adapterDoctor);
    lvExpert.setVisibility(View.GONE);
    // The tapped row's DoctorRecord supplies the id and name passed to DoctorDetailActivity; an
    // analytics event is sent first.
    lvExpert.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        MobclickAgent.onEvent(getActivity(), "personal_favor_item");
        DoctorRecord dr = (DoctorRecord) adapterDoctor.getItem(position);
        Intent intent = new Intent();
        intent.setClass(getActivity(), DoctorDetailActivity.class);
        intent.putExtra("doctor-id", dr.getId());
        intent.putExtra("doctor-name", dr.getName());
        startActivity(intent);
      }
    });

    // loading animation
    pbarLoading = (ProgressBar) v.findViewById(R.id.loading_pbar);
    pbarLoading.setVisibility(View.VISIBLE);

    // failed layout
    layoutFailed = (LinearLayout) v.findViewById(R.id.load_failed_layout);
    layoutFailed.setVisibility(View.GONE);
    tvFailedTip = (TextView) v.findViewById(R.id.failed_tip_tv);

    // Sent after the views are found, because refresh for U_FAVOR_LIST uses pbarLoading,
    // layoutFailed, tvFailedTip and lvExpert.
    UserService.getInstance().getFavorList(tag(), 3);

    return v;
  }

  @Override
  public boolean refresh(int taskTypeId, Map<String, Object> params) {
    // Always returns false, whichever task arrives.
    Log.d(tag(), "refresh - task: " + taskTypeId + " | params: " + params);

    switch (taskTypeId) {
      case TaskType.U_FAVOR_DEL:
        if (null == params || params.get("api-resp-result") == null) {
          Log.w(tag(), "can not receive response!!!");
          Toast.makeText(getActivity(), R.string.tip_favor_cancel_failed, Toast.LENGTH_SHORT).show();
          break;
        }

        // The task's extra parameter identifies which doctor to drop; without it a success cannot
        // be applied to the list, so a failure toast is shown.
        MABTaskItem taskItem = (MABTaskItem) params.get("task");
        if (null == taskItem || null == taskItem.getExtraParam()) {
          Log.w(tag(), "exception, taskItem is null");
          Toast.makeText(getActivity(), R.string.tip_favor_cancel_failed, Toast.LENGTH_SHORT).show();
          break;
        }

        ApiResponseResult apr = (ApiResponseResult) params.get("api-resp-result");
        if (apr.getResult() == 0) {
          Toast.makeText(getActivity(), R.string.tip_favor_cancel_succ, Toast.LENGTH_SHORT).show();

          // delete specific favor doctor from list
          if (adapterDoctor.removeDoctor(Integer.valueOf(taskItem.getExtraParam()))) {
            adapterDoctor.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(getActivity(), R.string.tip_favor_cancel_failed, Toast.LENGTH_SHORT).show();
        }
        break;

      // The progress bar hides for every outcome; a missing response shows the failure layout with
      // its layout-defined tip.
      case TaskType.U_FAVOR_LIST:
        pbarLoading.setVisibility(View.GONE);

        // check response data
        if (params == null || params.get("api-resp-result") == null) {
          Log.w(tag(), "can not receive response!!!");

          layoutFailed.setVisibility(View.VISIBLE);
          break;
        }

        // The list is made visible before the result is checked, so rows already present stay on
        // screen.
        lvExpert.setVisibility(View.VISIBLE);

        // show records
        ApiResponseResult aprResult = (ApiResponseResult) params.get("api-resp-result");
        if (aprResult.getResult() != 0 || null == aprResult.getData()
            || !aprResult.getData().containsKey("favors")) {

          // Both inner paths show the no-doctor tip when the adapter is empty; a non-empty adapter
          // keeps its rows and no tip appears.
          if (adapterDoctor.getCount() == 0) {
            if (aprResult.getResult() == 0 && aprResult.getData() == null) {
              layoutFailed.setVisibility(View.VISIBLE);
              tvFailedTip.setText(R.string.tip_favor_have_no_doctor);
              break;
            }

            layoutFailed.setVisibility(View.VISIBLE);
            tvFailedTip.setText(R.string.tip_favor_have_no_doctor);
            break;
          }

          break;
        }

        // The "favors" value is a generic map object, so it is turned back into JSON and parsed as
        // a typed List<DoctorRecord>.
        String jsonExpert = gson.toJson(aprResult.getData().get("favors"));
        List<DoctorRecord> doctors = gson.fromJson(jsonExpert,
            new TypeToken<List<DoctorRecord>>() {
            }.getType());
        // An empty or unparsable list shows the no-doctor tip only when nothing is listed yet.
        if (doctors == null || doctors.size() <= 0) {
          if (adapterDoctor.getCount() == 0) {
            layoutFailed.setVisibility(View.VISIBLE);
            tvFailedTip.setText(R.string.tip_favor_have_no_doctor);
          }
          break;
        }

        // The adapter now holds this same list object, which removeDoctor later changes in place.
        adapterDoctor.setRecords(doctors);
        adapterDoctor.notifyDataSetChanged();

        // 异步请求头像
        for (DoctorRecord dr : doctors) {
          String avatar = dr.getAvatarUrl();
          if (avatar != null && avatar.length() > 0) {
            MainService
                .getInstance().asyncDownImage(tag(), "a", avatar,
                String.valueOf(dr.getId()));
          }
        }
        break;
    }
    return false;
  }

  class FavorListAdapter extends BaseAdapter {
    /**
     * Starts as an empty list rather than null, so getItem and removeDoctor work before the first
     * result arrives.
     */
    private List<DoctorRecord> records = new ArrayList<>();
    private Context context;

    FavorListAdapter(Context context) {
      this.context = context;
    }

    public void setRecords(List<DoctorRecord> records) {
      this.records = records;
    }

    /**
     * Linear search that returns the first record whose id matches, or null when none does.
     */
    public DoctorRecord getDoctorRecord(int doctorId) {
      for (DoctorRecord record : records) {
        if (record.getId() == doctorId) {
          return record;
        }
      }
      return null;
    }

    /**
     * Returns right after removing the record, because continuing the for-each loop over a list
     * just changed would throw ConcurrentModificationException; with duplicate ids, only the first
     * is removed.
     */
    public boolean removeDoctor(int doctorId) {
      for (DoctorRecord dr : records) {
        if (dr.getId() == doctorId) {
          records.remove(dr);
          return true;
        }
      }
      return false;
    }

    @Override
    public int getCount() {
      return records == null ? 0 : records.size();
    }

    @Override
    public Object getItem(int position) {
      return records.get(position);
    }

    @Override
    public long getItemId(int position) {
      // Row position serves as the id; the real doctor id comes from the record itself.
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      // Recycled rows are rebound in full below, and every listener is replaced so it captures
      // this row's doctor.
      if (null == convertView) {
        convertView = LayoutInflater.from(context).inflate(R.layout.favor_expert_list_item, null);
      }

      final DoctorRecord dr = (DoctorRecord) getItem(position);
      if (null != dr) {

        // item swipe layout
        SwipeLayout swipeLayout = (SwipeLayout) convertView.findViewById(R.id.item_swipe_layout);
        swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);

        // delete area
        TextView tvDelete = (TextView) convertView.findViewById(R.id.delete_tv);
        // The delete button sends an unfavour request for this doctor; the list changes only when
        // U_FAVOR_DEL reports success in refresh.
        tvDelete.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            UserService.getInstance()
                .unfavorContent(tag(), 3, dr.getId());
          }
        });

        // doctor name
        TextView tvName = (TextView) convertView.findViewById(R.id.name_tv);
        tvName.setText(dr.getName());

        final ImageView ivDoctor = (ImageView) convertView.findViewById(R.id.avatar_iv);

        // set default doctor picture
        Bitmap dstBmp = ImageUtil.cropToSquare(((BitmapDrawable) getResources().getDrawable(
            R.drawable.default_avatar)).getBitmap());
        ivDoctor.setImageBitmap(ImageUtil.getCircleBitmap(dstBmp));

        // load avatar
        ivDoctor.setTag(FileService.getInstance().getRemoteUrl("a", dr.getAvatarUrl()));
        ImageLoader.getInstance().loadImage(
            (String) ivDoctor.getTag(),
            new ImageLoadingListener() {
              @Override
              public void onLoadingStarted(String imageUri, View view) {
                Log.d(tag(), "onLoadingStarted - " + imageUri);
              }

              @Override
              public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                Log.d(tag(), "onLoadingFailed - " + imageUri + "|" + failReason);
              }

              @Override
              public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                Log.d(tag(), "onLoadingComplete - " + imageUri);
                // A row reused for another doctor meanwhile keeps that doctor's avatar.
                if (!imageUri.equals(ivDoctor.getTag())) {
                  return;
                }

                // The loaded image goes through the same square crop and circle step as the
                // default avatar, so both look alike.
                Bitmap dstBmp = ImageUtil.cropToSquare(loadedImage);
                ivDoctor.setImageBitmap(ImageUtil.getCircleBitmap(dstBmp));
              }

              @Override
              public void onLoadingCancelled(String imageUri, View view) {
                Log.d(tag(), "onLoadingCancelled - " + imageUri);
              }
            });

        // consult area
        Button btnConsult = (Button) convertView.findViewById(R.id.consult_btn);
        // The consult button opens AskActivity without passing any doctor data.
        btnConsult.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            Intent intent = new Intent();
            intent.setClass(getActivity(), AskActivity.class);
            startActivity(intent);
          }
        });

        // reverts number
        TextView tvReverts = (TextView) convertView.findViewById(R.id.answer_num_tv);
        // String.valueOf is needed because setText with an int would look it up as a resource id
        // instead of showing the number.
        tvReverts.setText(String.valueOf(dr.getReverts()));

        TextView tvPraise = (TextView) convertView.findViewById(R.id.praise_tv);
        tvPraise.setText(String.valueOf(dr.getPraise()));
      }

      return convertView;
    }
  }
}
