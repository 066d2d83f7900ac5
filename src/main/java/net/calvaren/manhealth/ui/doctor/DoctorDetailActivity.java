/*
 * Shows one doctor's profile, keyed by the int extra "doctor-id", and lets the user favor or
 * unfavor it from the nav bar's right icon. onCreate asks MainService for the doctor info, and
 * every reply comes back through refresh with a task type and a params map. A successful info
 * reply fills the text views, starts an avatar download and asks UserService whether the doctor is
 * favored; the download and favor replies update the avatar and the icon. The doctor field is the
 * shared state: it is null until the info reply parses, and clickNavRight does nothing until then.
 */
package net.calvaren.manhealth.ui.doctor;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.Date;
import java.util.Map;

import net.calvaren.manhealth.R;
import net.calvaren.manhealth.api.ApiResponseResult;
import net.calvaren.manhealth.model.medical.DoctorRecord;
import net.calvaren.manhealth.model.user.UserFavorRecord;
import net.calvaren.manhealth.service.MainService;
import net.calvaren.manhealth.service.TaskType;
import net.calvaren.manhealth.service.UserService;
import net.calvaren.manhealth.ui.common.CommonActivity;
import net.calvaren.manhealth.ui.common.NavInfo;
import net.calvaren.manhealth.ui.sns.AskActivity;
import net.calvaren.manhealth.utils.ImageUtil;

public class DoctorDetailActivity extends CommonActivity implements NavInfo.OnClickLeft, NavInfo.OnClickRight {

    private static final String TAG = DoctorDetailActivity.class.getName();
    /**
     * TAG is also passed as the first argument of every MainService and UserService call in this
     * class.
     */
    protected String tag() { return TAG; }

    private static Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().setDateFormat("yyyy-MM-dd HH:mm:ss").create();

    private int doctorId;
    /**
     * Null until a MEDICAL_DOCTOR_INFO reply parses; the image and favor cases read it.
     */
    private DoctorRecord doctor;

    private ImageView ivDoctorAvatar;
    private TextView tvDoctorName;
    private TextView tvDoctorTitle;
    private TextView tvDoctorAddr;
    private TextView tvExpert;
    private TextView tvIntro;
    private FrameLayout layoutContent;
    private LinearLayout layoutFailed;
    private ProgressBar pbarLoading;

    private ImageView ivCollect;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doctor_detail);

        // -1 is the default when the extra is absent; the activity then closes before any view is
        // looked up or any request is sent.
        doctorId = getIntent().getIntExtra("doctor-id", -1);
        if (doctorId == -1) {
            this.finish();
            return;
        }

        initView();

        // Sent after initView, so every view that refresh touches has already been found.
        MainService.getInstance().startGetDoctorInfo(TAG, doctorId);
    }

    private void initView() {
        String doctorName = getIntent().getStringExtra("doctor-name");

        // An absent or empty "doctor-name" extra falls back to the generic detail title.
        NavInfo navInfo = NavInfo.initNav(this, null,
                (doctorName != null && doctorName.length() > 0) ? doctorName : getString(R.string.title_doctor_detail),
                getResources().getString(R.string.back), R.drawable.ic_back, R.drawable.collect,
                this, this);
        // The nav bar's right image is the favor toggle, switched by the favor cases in refresh.
        ivCollect = navInfo.getIvRight();

        ivDoctorAvatar = (ImageView)findViewById(R.id.avatar_iv);
        tvDoctorName = (TextView)findViewById(R.id.doctor_name_tv);
        tvDoctorTitle = (TextView)findViewById(R.id.doctor_title_tv);
        tvDoctorAddr= (TextView)findViewById(R.id.addr_tv);
        tvExpert = (TextView)findViewById(R.id.expert_tv);
        tvIntro = (TextView)findViewById(R.id.intro_tv);
        layoutContent = (FrameLayout)findViewById(R.id.content_layout);
        // Only the spinner shows until the MEDICAL_DOCTOR_INFO answer arrives.
        layoutContent.setVisibility(View.GONE);

        pbarLoading = (ProgressBar)findViewById(R.id.loading_pbar);
        pbarLoading.setVisibility(View.VISIBLE);

        layoutFailed = (LinearLayout)findViewById(R.id.load_failed_layout);
        layoutFailed.setVisibility(View.GONE);
    }


    @Override
    public void clickNavLeft() {
        finish();
    }

    /**
     * Opens AskActivity with no extras, so that screen gets neither the doctor id nor the name.
     */
    public void clickAsk(View v) {
        Intent intent = new Intent();
        intent.setClass(this, AskActivity.class);
        startActivity(intent);
    }

    @Override
    public boolean refresh(int taskTypeId, Map<String, Object> params) {
        Log.d(TAG, "taskType: " + taskTypeId);
        switch (taskTypeId) {
            case TaskType.MEDICAL_DOCTOR_INFO: { // 获取医生信息
                // The spinner is hidden whatever the outcome, leaving either the content or the
                // failure layout.
                pbarLoading.setVisibility(View.GONE);

                ApiResponseResult apr;
                if (params != null && params.get("api-resp-result") != null) {
                    apr = (ApiResponseResult) params.get("api-resp-result");
                } else {
                    Log.w(TAG, "can not receive response!!!");
                    layoutFailed.setVisibility(View.VISIBLE);
                    return false;
                }

                // Result 0 counts as success. The doctor entry is written back to JSON and parsed
                // into a DoctorRecord with the same gson, which turns whatever object the map
                // holds into the model type.
                if (apr.getResult() == 0 && apr.getData() != null && apr.getData().containsKey("doctor")) {
                    String jsonDoctor = gson.toJson(apr.getData().get("doctor"));
                    doctor = gson.fromJson(jsonDoctor, new TypeToken<DoctorRecord>(){}.getType());
                    if (doctor != null) {
                        // Null fields become empty strings, so no view keeps its layout text.
                        if (doctor.getName() != null) {
                            tvDoctorName.setText(doctor.getName());
                        } else {
                            tvDoctorName.setText("");
                        }

                        if (doctor.getTitle() != null) {
                            tvDoctorTitle.setText(doctor.getTitle());
                        } else {
                            tvDoctorTitle.setText("");
                        }

                        if (doctor.getHospitalName() != null) {
                            tvDoctorAddr.setText(doctor.getHospitalName());
                        } else {
                            tvDoctorAddr.setText("");
                        }

                        if (doctor.getExpert() != null) {
                            tvExpert.setText(doctor.getExpert());
                        } else {
                            tvExpert.setText("");
                        }

                        if (doctor.getIntro() != null) {
                            tvIntro.setText(doctor.getIntro());
                        } else {
                            tvIntro.setText("");
                        }

                        String avatar = doctor.getAvatarUrl();
                        // No download starts when the URL is null or empty, and the avatar view
                        // keeps its default image.
                        if (avatar != null && avatar.length() > 0) {
                            // The doctor id travels as the download's extra value. The ASYNC_DOWNLOAD_IMAGE
                            // case parses it back to match the finished image to this doctor.
                            MainService.getInstance().asyncDownImage(TAG, "a", avatar, String.valueOf(doctor.getId()));
                        }
                        layoutContent.setVisibility(View.VISIBLE);
                        // The favored check goes out only after doctor is set, because the
                        // U_FAVORED_CONTENT case writes to it. The same 3 and doctorId are used by
                        // favor and unfavor in clickNavRight.
                        UserService.getInstance().isContentFavored(TAG, 3, doctorId);
                        return true;
                    }
                }

                // Reached when the result is not 0, the data has no doctor entry, or parsing
                // yields null.
                layoutFailed.setVisibility(View.VISIBLE);
                return false;

            }

            case TaskType.ASYNC_DOWNLOAD_IMAGE: { // 头像下载完成
                if (params == null) {
                    Log.w(TAG, "can not get params");
                    return false;
                }

                if (!params.containsKey("ret")) {
                    Log.w(TAG, "can not receive response!!!");
                    return false;
                } else {
                    if (params.containsKey("local_path") && params.containsKey("extra")) {
                        String localPath = (String) params.get("local_path");
                        // The extra must be the numeric string sent with the download request
                        // above; it is parsed back to match the image to this doctor.
                        int downloadDoctorId = Integer.valueOf((String) params.get("extra"));
                        // Downloads whose id differs from the shown doctor's are ignored, though
                        // the case still returns true.
                        if (downloadDoctorId == doctor.getId()) {
                            doctor.setAvatarLocalPath(localPath);
                            if (doctor.getAvatarLocalPath() != null && doctor.getAvatarLocalPath().length() > 0) {
                                File fileAvatar = new File(doctor.getAvatarLocalPath());
                                // The file is decoded only if it exists on disk, and ImageUtil
                                // crops the bitmap to a circle before it is shown.
                                if (fileAvatar.exists()) {
                                    Bitmap bmpSrc = BitmapFactory.decodeFile(fileAvatar.getAbsolutePath());
                                    ivDoctorAvatar.setImageBitmap(ImageUtil.getCircleBitmap(bmpSrc));
                                }
                            }
                        }
                    } else {
                        return false;
                    }
                }
                return true;
            }

            case TaskType.U_FAVORED_CONTENT: { // 是否已收藏
                ApiResponseResult apr;
                if (params != null && params.get("api-resp-result") != null) {
                    apr = (ApiResponseResult) params.get("api-resp-result");
                } else {
                    Log.w(TAG, "can not receive response!!!");
                    return false;
                }

                // Result 0 means favored. An empty UserFavorRecord only marks that, since
                // clickNavRight checks the record for null alone.
                if (apr.getResult() == 0) {// 已经被收藏
                    doctor.setFavorRecord(new UserFavorRecord());
                    ivCollect.setImageResource(R.drawable.collect_selected);
                } else {
                    doctor.setFavorRecord(null);
                    ivCollect.setImageResource(R.drawable.collect_normal);
                }
                return true;
            }

            // The icon is not changed when the request is sent; this reply sets it to selected on
            // success and back to normal on any failure.
            case TaskType.U_FAVOR_ADD: { // 收藏
                if (params == null || params.get("api-resp-result") == null) {
                    Log.w(TAG, "can not receive response!!!");
                    Toast.makeText(this, "收藏失败，请稍后重试", Toast.LENGTH_SHORT).show();
                    if (ivCollect != null) {
                        ivCollect.setImageResource(R.drawable.collect_normal);
                    }
                    return false;
                }

                ApiResponseResult apr = (ApiResponseResult)params.get("api-resp-result");
                if (apr.getResult() == 0) {
                    Toast.makeText(this, "收藏成功", Toast.LENGTH_SHORT).show();
                    if (ivCollect != null) {
                        ivCollect.setImageResource(R.drawable.collect_selected);
                    }
                    // The new record carries the doctor id, the current time and 0, and it makes
                    // the next nav tap unfavor.
                    doctor.setFavorRecord(new UserFavorRecord(doctor.getId(), new Date(), 0));
                    return true;
                } else {
                    Toast.makeText(this, "收藏失败，请稍后重试", Toast.LENGTH_SHORT).show();
                    if (ivCollect != null) {
                        ivCollect.setImageResource(R.drawable.collect_normal);
                    }
                    return false;
                }
            }

            case TaskType.U_FAVOR_DEL: { // 取消收藏
                // Mirror of case U_FAVOR_ADD. Failure restores the favored icon.
                if (params == null || params.get("api-resp-result") == null) {
                    Log.w(TAG, "can not receive response!!!");
                    Toast.makeText(this, "取消收藏失败，请稍后重试", Toast.LENGTH_SHORT).show();
                    if (ivCollect != null) {
                        ivCollect.setImageResource(R.drawable.collect_selected);
                    }
                    return false;
                }

                ApiResponseResult apr = (ApiResponseResult)params.get("api-resp-result");
                if (apr.getResult() == 0) {
                    Toast.makeText(this, "取消收藏成功", Toast.LENGTH_SHORT).show();
                    if (ivCollect != null) {
                        ivCollect.setImageResource(R.drawable.collect_normal);
                    }
                    // Clearing the record makes the next nav tap send a favor request again.
                    doctor.setFavorRecord(null);
                    return true;
                } else {
                    Toast.makeText(this, "取消收藏失败，请稍后重试", Toast.LENGTH_SHORT).show();
                    if (ivCollect != null) {
                        ivCollect.setImageResource(R.drawable.collect_selected);
                    }
                    return false;
                }
            }
        }
        return false;
    }

    @Override
    public void clickNavRight() {
        // 医生信息尚未加载完成
        if (doctor == null) {
            return;
        }
        int retVal;
        if (doctor.getFavorRecord() == null) {
            retVal = UserService.getInstance().favorContent(TAG, 3, doctorId);
        } else {
            retVal = UserService.getInstance().unfavorContent(TAG, 3, doctorId);
        }
        if (retVal == -10) {
            jumpToLogin();
        }
    }
}
