/*
 * Form for asking a question with an age, a text and up to five photos. Photos fill the five slots
 * from the left. updatePhotos redraws the slots, puts an add icon in the first free one and stores
 * that slot's index in currPhotoIdx. Tapping a slot offers the camera or the gallery, and the pick
 * arrives in onActivityResult. commitQuestion validates the input, then either commits at once or
 * starts one upload per photo. refresh collects each upload's remote path, commits once every
 * photo has one, and handles the publish result. The age, the content and the collected paths are
 * fields because commitQuestion and refresh share them.
 */
package net.calvaren.manhealth.ui.sns;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.calvaren.manhealth.R;
import net.calvaren.manhealth.api.ApiResponseResult;
import net.calvaren.manhealth.service.MainService;
import net.calvaren.manhealth.service.SnsService;
import net.calvaren.manhealth.service.TaskType;
import net.calvaren.manhealth.sys.ImageManager;
import net.calvaren.manhealth.ui.common.CommonActivity;
import net.calvaren.manhealth.ui.common.NavInfo;
import net.calvaren.manhealth.utils.FileHelper;

public class AskActivity extends CommonActivity implements NavInfo.OnClickLeft {
    /**
     * The five slot views in layout order; slot n shows element n of lstFilePhoto.
     */
    private List<ImageView> ivPhotos = new ArrayList<>();
    /**
     * Local files of the chosen photos in slot order. A camera file is inserted before the camera
     * returns.
     */
    private List<File> lstFilePhoto = new ArrayList<>();
    /**
     * Index of the first free slot, which updatePhotos sets to the photo count; it is 5 when every
     * slot is full.
     */
    private int currPhotoIdx = 0;

    private EditText etAge;
    private EditText etContent;

    /**
     * Kept from commitQuestion so refresh can send them after the last upload finishes.
     */
    private int age;
    private String content;

    /**
     * Remote paths in the order the upload results arrive, not necessarily in slot order.
     */
    private List<String> lstUploadImageRmtPath = new ArrayList<>();

    /**
     * Shown once the commit or the uploads have started. It is dismissed on an upload failure or
     * on the publish result.
     */
    private ProgressDialog progUploading;

    @Override
    protected String tag() {
        return AskActivity.class.getName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ask);

        initView();
        // The chosen photos and the camera's file outlive an activity recreated while the camera
        // is in front; the slot for the camera's photo is the one it was opened for.
        if (savedInstanceState != null) {
            // updatePhotos sets currPhotoIdx to the photo count, so the saved index has to be read
            // after it. For example, with two photos and the camera opened for slot 2, the list
            // holds three files. updatePhotos would set 3, and the saved 2 puts the camera result
            // back on slot 2.
            lstFilePhoto = (List<File>) savedInstanceState.getSerializable("photo-files");
            updatePhotos();
            currPhotoIdx = savedInstanceState.getInt("photo-idx");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // File is Serializable, so the whole list can be stored as one entry.
        outState.putSerializable("photo-files", (ArrayList<File>) lstFilePhoto);
        outState.putInt("photo-idx", currPhotoIdx);
    }

    private void initView() {
        NavInfo.initNav(this, null, getString(R.string.title_ask),
                getString(R.string.back), R.drawable.ic_back, 0,
                this, null);

        ivPhotos.add((ImageView) findViewById(R.id.photo1_iv));
        ivPhotos.add((ImageView) findViewById(R.id.photo2_iv));
        ivPhotos.add((ImageView) findViewById(R.id.photo3_iv));
        ivPhotos.add((ImageView) findViewById(R.id.photo4_iv));
        ivPhotos.add((ImageView) findViewById(R.id.photo5_iv));

        // Every slot gets the same listener. The slot tapped does not matter, because a new photo
        // always goes to currPhotoIdx.
        for (final ImageView ivPhoto : ivPhotos) {
            ivPhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With all five slots filled there is no slot for another photo.
                    if (currPhotoIdx >= ivPhotos.size()) {
                        return;
                    }
                    new AlertDialog.Builder(AskActivity.this).setTitle(
                            "选择照片").setItems(R.array.select_photos,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    // which is the position of the chosen item in
                                    // R.array.select_photos: 0 opens the camera and 1 opens the
                                    // gallery.
                                    if (which == 0) {
                                        File filePhoto = FileHelper
                                                .getOutputMediaFile(FileHelper.MEDIA_TYPE_IMAGE);
                                        ImageManager.openCamera(
                                                AskActivity.this, filePhoto);
                                        // The camera file is recorded before the result comes
                                        // back, so REQ_CODE_CAMERA can show it or remove it again.
                                        lstFilePhoto.add(currPhotoIdx, filePhoto);
                                    } else if (which == 1) {
                                        ImageManager
                                                .openImage(AskActivity.this);
                                    }
                                }
                            }).setCancelable(true).show();
                }
            });
        }

        etAge = (EditText)findViewById(R.id.age_et);
        etContent = (EditText)findViewById(R.id.question_et);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 0: picked from gallery, 1: taken with camera
        if (requestCode == ImageManager.REQ_CODE_IMAGE) {
            if (resultCode == RESULT_OK) {
                Log.d(tag(), "image: " + data.getData());
                // The first row of the query holds the file path of the picked image; without a
                // cursor, a row or a path in that column no photo is added.
                String picturePath = FileHelper.getPickedImagePath(this, data.getData());

                if (picturePath != null) {
                    // currPhotoIdx is the first free slot, so the gallery file is appended.
                    // updatePhotos then moves the add icon one slot on.
                    lstFilePhoto.add(currPhotoIdx, new File(picturePath));
                    updatePhotos();
                }
            }
        }
        else if (requestCode == ImageManager.REQ_CODE_CAMERA) {
            // On success the slot shows the file recorded before the camera opened. On a cancel or
            // failure that file is removed, so the slot is free again. In both cases updatePhotos
            // then lays out the slots and recomputes currPhotoIdx.
            if (resultCode == RESULT_OK && lstFilePhoto.get(currPhotoIdx) != null) {
                ivPhotos.get(currPhotoIdx).setImageURI(Uri.fromFile(lstFilePhoto.get(currPhotoIdx)));
            } else {
                lstFilePhoto.remove(currPhotoIdx);
            }
            updatePhotos();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void updatePhotos() {
        // Null entries are dropped first so the photos stay in contiguous slots. For example, [a,
        // null, b] becomes [a, b]: slots 0 and 1 show photos, slot 2 shows the add icon, and
        // currPhotoIdx becomes 2.
        for (Iterator<File> iter = lstFilePhoto.iterator(); iter.hasNext(); ) {
            if (iter.next() == null) {
                iter.remove();
            }
        }

        int pos = 0;
        for (File filePhoto : lstFilePhoto) {
            ImageView ivPhoto = ivPhotos.get(pos++);
            ivPhoto.setImageURI(Uri.fromFile(filePhoto));
            ivPhoto.setVisibility(View.VISIBLE);
        }
        for (int idx = pos; idx < ivPhotos.size(); idx++) {
            ivPhotos.get(idx).setVisibility(View.GONE);
        }

        // With five photos no add icon is shown, and currPhotoIdx becomes 5, which makes slot taps
        // return early.
        if (pos < ivPhotos.size()) {
            ivPhotos.get(pos).setImageResource(R.drawable.ic_add);
            ivPhotos.get(pos).setVisibility(View.VISIBLE);
        }

        currPhotoIdx = pos;
    }

    @Override
    public void clickNavLeft() {
        finish();
    }

    public void commitQuestion(View view) {
        String sAge = etAge.getText().toString();
        // The age must be non-empty and between 18 and 100 inclusive, and the text must be
        // non-empty. Each failure shows a toast and sends nothing.
        if (sAge == null || sAge.length() == 0) {
            Toast.makeText(this, R.string.tip_ask_invalid_age, Toast.LENGTH_LONG).show();
            return;
        }
        age = Integer.valueOf(sAge);
        if (age < 18 || age > 100) {
            Toast.makeText(this, R.string.tip_ask_invalid_age, Toast.LENGTH_LONG).show();
            return;
        }

        content = etContent.getText().toString();
        if (content == null || content.length() == 0) {
            Toast.makeText(this, R.string.tip_ask_invalid_content, Toast.LENGTH_SHORT).show();
            return;
        }

        //commit question here
        // Paths of an earlier, failed commit are not this commit's.
        lstUploadImageRmtPath.clear();
        // When there are photos, only the uploads start here, and refresh commits the question
        // after the last path arrives. Without photos the question is committed at once with no
        // image list. A -10 from either call goes to login before the progress dialog is shown.
        if (lstFilePhoto != null && lstFilePhoto.size() > 0) {
            //upload each file than commitQuestion
            for (File fileImage : lstFilePhoto) {
                // -10: login authentication failed
                if (MainService.getInstance().asyncUploadSnsImage(tag(), fileImage, null) == -10) {
                    jumpToLogin();
                    return;
                }
            }
        } else {
            int res = SnsService.getInstance().startCommitQuestion(tag(),
                                                                    age,
                                                                    0,
                                                                    content,
                                                                    null);
            if (res == -10) {
                jumpToLogin();
                return;
            }
        }

        // Reached only after every upload, or the direct commit, started without returning -10.
        progUploading = ProgressDialog.show(this, "上传帖子", "帖子信息上传中，请稍后");
    }

    @Override
    public boolean refresh(int taskTypeId, Map<String, Object> params) {
        Log.d(tag(), "refresh - task: " + taskTypeId);
        switch(taskTypeId) {
            // image upload finished
            case TaskType.SNS_UPLOAD_IMAGE:
                if (params == null) {
                    progUploading.dismiss();
                    Log.w(tag(), "can not get params");
                } else if (!params.containsKey("ret")) {
                    progUploading.dismiss();
                    Log.w(tag(), "can not receive response!!!");
                } else if (!params.containsKey("file_name")) {
                    progUploading.dismiss();
                    Toast.makeText(this, "抱歉，上传图片失败, 请稍后重试", Toast.LENGTH_LONG).show();
                } else {
                    // A ret of 0 together with a non-empty file_name counts as one uploaded photo.
                    // Any other outcome dismisses the dialog and shows a toast or a log line.
                    int ret = (Integer)(params.get("ret"));
                    if (ret == 0) {
                        String rmtPath = (String)(params.get("file_name"));
                        if (rmtPath == null || rmtPath.length() == 0) {
                            Toast.makeText(this, "抱歉，上传图片失败, 请稍后重试", Toast.LENGTH_LONG).show();
                            progUploading.dismiss();
                        } else {
                            lstUploadImageRmtPath.add(rmtPath);

                            // The commit fires when the number of paths equals the number of
                            // photos. For example, three photos give three SNS_UPLOAD_IMAGE
                            // results, and the third one commits. A failed upload adds no path, so
                            // the count never matches for that attempt; the next commitQuestion
                            // clears the paths and starts over.
                            if (lstUploadImageRmtPath.size() == lstFilePhoto.size()) {
                                SnsService.getInstance().startCommitQuestion(tag(),
                                        age,
                                        0,
                                        content,
                                        lstUploadImageRmtPath);
                            }
                        }
                    } else {
                        Toast.makeText(this, "抱歉，上传图片失败, 请稍后重试", Toast.LENGTH_LONG).show();
                        progUploading.dismiss();
                    }
                }
                break;

            // question commit finished
            case TaskType.SNS_PUBLISH_TOPIC:
                // Every publish result closes the dialog. Success shows a toast and finishes the
                // activity. A failed result shows a toast, and missing params or a missing result
                // are only logged.
                progUploading.dismiss();
                if (params == null) {
                    Log.w(tag(), "can not get params");
                } else if (params.get("api-resp-result") == null) {
                    Log.w(tag(), "can not receive login response!!!");
                } else {
                    ApiResponseResult apr = (ApiResponseResult)params.get("api-resp-result");
                    if (apr.getResult() == 0) {
                        Toast.makeText(this, R.string.tip_ask_publish_question_succ, Toast.LENGTH_LONG).show();
                        finish();
                    } else {
                        Toast.makeText(this, R.string.tip_ask_publish_question_failed, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            default:
                break;
        }

        return false;
    }
}
