/*
 * Shows the outcome of a symptom-based disease check together with related answered questions.
 * onCreate reads symptom codes from the intent, binds the views, then asks MedicalService and
 * SnsService to start one task each, keyed by tag(). refresh handles both task types: it turns the
 * "api-resp-result" payload into lstSick or topicRevertRecords with Gson and redraws the matching
 * views. notify handles avatar-cache events by writing local avatar paths into the stored records
 * and posting a message to NotifyHandler, which redraws the question cards. Up to four diseases
 * and four questions fill fixed slots, and tapping a disease slot opens DiseaseDetailActivity for
 * that entry.
 */
package net.calvaren.manhealth.ui.medical;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.calvaren.manhealth.R;
import net.calvaren.manhealth.api.ApiResponseResult;
import net.calvaren.manhealth.model.medical.SickInfo;
import net.calvaren.manhealth.model.sns.TopicRevertRecord;
import net.calvaren.manhealth.service.EventType;
import net.calvaren.manhealth.service.MedicalService;
import net.calvaren.manhealth.service.SnsService;
import net.calvaren.manhealth.service.TaskType;
import net.calvaren.manhealth.sys.ImageManager;
import net.calvaren.manhealth.ui.common.CommonLoadingActivity;
import net.calvaren.manhealth.ui.common.NavInfo;
import net.calvaren.manhealth.ui.sns.AskActivity;
import net.calvaren.manhealth.utils.ImageUtil;

/**
 * Implements NavInfo.OnClickLeft so that the back button set up in initView closes the screen
 * through clickNavLeft.
 */
public class DiagnoseResultActivity extends CommonLoadingActivity implements NavInfo.OnClickLeft {

    /**
     * Hidden in initView and made visible by refresh once the sick-check task returns a payload,
     * whatever its result code.
     */
    private FrameLayout layoutContent;
    
    /**
     * Shown by default and swapped with layoutPossible only when updateResult receives at least
     * one disease, so an empty or unsuccessful check leaves this layout on screen.
     */
    private LinearLayout layoutNoPossible;
    private LinearLayout layoutPossible;
    /**
     * Ranked disease slots: the max, second, third and forth views show lstSick entries 0 to 3 in
     * that order.
     */
    private TextView tvMaxPossible;
    private LinearLayout layoutMaxPossible;
    private LinearLayout layoutOther;
    private TextView tvSecondPossible;
    private LinearLayout layoutSecondPossible;
    private TextView tvThirdPossible;
    private LinearLayout layoutThirdPossible;
    private TextView tvForthPossible;
    private LinearLayout layoutForthPossible;

    /**
     * Four related-question cards; card N shows topicRevertRecords entry N-1, with its question,
     * the reply text, and the replier's name, hospital and avatar.
     */
    private LinearLayout layoutRQ1;
    private TextView tvRQ1Title;
    private TextView tvRQ1Reply;
    private TextView tvRQ1DoctorName;
    private TextView tvRQ1Hospital;
    private ImageView ivRQ1DoctorAvatar;
    private LinearLayout layoutRQ2;
    private TextView tvRQ2Title;
    private TextView tvRQ2Reply;
    private TextView tvRQ2DoctorName;
    private TextView tvRQ2Hospital;
    private ImageView ivRQ2DoctorAvatar;
    private LinearLayout layoutRQ3;
    private TextView tvRQ3Title;
    private TextView tvRQ3Reply;
    private TextView tvRQ3DoctorName;
    private TextView tvRQ3Hospital;
    private ImageView ivRQ3DoctorAvatar;
    private LinearLayout layoutRQ4;
    private TextView tvRQ4Title;
    private TextView tvRQ4Reply;
    private TextView tvRQ4DoctorName;
    private TextView tvRQ4Hospital;
    private ImageView ivRQ4DoctorAvatar;

    private static Gson gson = new GsonBuilder()
    .excludeFieldsWithoutExposeAnnotation()
    .setDateFormat("yyyy-MM-dd HH:mm:ss").create();

    /**
     * Non-blank symptom codes from the intent; the same list is sent to both services.
     */
    private List<String> lstSymptomCode = new ArrayList<String>();
    /**
     * Starts empty so the click handlers' size checks simply do nothing before results arrive;
     * refresh replaces it with a newly parsed list.
     */
    private List<SickInfo> lstSick = new ArrayList<SickInfo>();
    /**
     * Stays null until the related-questions task succeeds; notify and updateRelationQuestions
     * both check for null before using it.
     */
    private List<TopicRevertRecord> topicRevertRecords;

    /**
     * Built with the no-argument Handler constructor, so it is bound to the Looper of the thread
     * that creates the activity; notify posts to it to get the redraw done on that thread.
     */
    private NotifyHandler handlerNotify = new NotifyHandler(this);
    
    /**
     * The class name is both the log tag and the key passed to the services when the two tasks are
     * started.
     */
    @Override
    protected String tag() {
        return DiagnoseResultActivity.class.getName();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diagnose_result);
        
        // A missing or empty "symptoms-code" extra closes the screen before any views are bound or
        // tasks started.
        String[] arrSymptomCode = getIntent().getStringArrayExtra("symptoms-code");
        if (arrSymptomCode == null || arrSymptomCode.length == 0) {
            this.finish();
            return;
        }
        // Null and empty codes are dropped, e.g. {"a", "", null, "b"} gives [a, b]; if every code
        // is blank the list is empty but both tasks are still started.
        for (String symptomCode : arrSymptomCode) {
            if (symptomCode != null && symptomCode.length() > 0)
                lstSymptomCode.add(symptomCode);
        }
        
        // init view
        initView();

        // The tasks start only after initView, because refresh writes into the views bound there;
        // the two cases in refresh touch separate views, so either task may finish first.
        MedicalService.getInstance().startMedicalSickCheck(tag(), lstSymptomCode);
        SnsService.getInstance().startGetRelativeQuestion(tag(), lstSymptomCode);
    }

    /**
     * Sets the title and back button, hides the content until results come, and sets the no-result
     * layout as the default state.
     */
    private void initView() {
        NavInfo.initNav(this, null, getString(R.string.title_diagnose_result)
                , getString(R.string.back), R.drawable.ic_back
                , 0, this, null);

        layoutContent = (FrameLayout) findViewById(R.id.content_layout);
        layoutContent.setVisibility(View.GONE);
        // Prepares the inherited loading and failure views; refresh later hides pbarLoading and
        // shows layoutFailed from the sick-check case.
        initLoadingAndFailed();
        layoutNoPossible = (LinearLayout) findViewById(R.id.no_possible_layout);
        layoutNoPossible.setVisibility(View.VISIBLE);
        layoutPossible = (LinearLayout) findViewById(R.id.possible_layout);
        layoutPossible.setVisibility(View.GONE);
        
        tvMaxPossible = (TextView) findViewById(R.id.max_possible_result_tv);
        layoutMaxPossible = (LinearLayout) findViewById(R.id.max_possible_layout);
        layoutOther = (LinearLayout) findViewById(R.id.other_layout);
        tvSecondPossible = (TextView) findViewById(R.id.possible_second_tv);
        layoutSecondPossible = (LinearLayout) findViewById(R.id.possible_second_layout);
        tvThirdPossible = (TextView) findViewById(R.id.possible_third_tv);
        layoutThirdPossible = (LinearLayout) findViewById(R.id.possible_third_layout);
        tvForthPossible = (TextView) findViewById(R.id.possible_forth_tv);
        layoutForthPossible = (LinearLayout) findViewById(R.id.possible_forth_layout);
        
        initRelativeQuestion();
    }
    
    /**
     * Binds the four question cards and hides each one; updateRelationQuestions reveals only the
     * cards that have data.
     */
    private void initRelativeQuestion() {
        layoutRQ1 = (LinearLayout) findViewById(R.id.rq1_layout);
        tvRQ1Title = (TextView) findViewById(R.id.rq1_title_tv);
        tvRQ1DoctorName = (TextView) findViewById(R.id.rq1_doctor_name_tv);
        tvRQ1Hospital = (TextView) findViewById(R.id.rq1_hospital_tv);
        ivRQ1DoctorAvatar = (ImageView) findViewById(R.id.rq1_doctor_avatar_iv);
        tvRQ1Reply= (TextView) findViewById(R.id.rq1_reply_tv);
        layoutRQ1.setVisibility(View.GONE);
        
        layoutRQ2 = (LinearLayout) findViewById(R.id.rq2_layout);
        tvRQ2Title = (TextView) findViewById(R.id.rq2_title_tv);
        tvRQ2DoctorName = (TextView) findViewById(R.id.rq2_doctor_name_tv);
        tvRQ2Hospital = (TextView) findViewById(R.id.rq2_hospital_tv);
        ivRQ2DoctorAvatar = (ImageView) findViewById(R.id.rq2_doctor_avatar_iv);
        tvRQ2Reply= (TextView) findViewById(R.id.rq2_reply_tv);
        layoutRQ2.setVisibility(View.GONE);
        
        layoutRQ3 = (LinearLayout) findViewById(R.id.rq3_layout);
        tvRQ3Title = (TextView) findViewById(R.id.rq3_title_tv);
        tvRQ3DoctorName = (TextView) findViewById(R.id.rq3_doctor_name_tv);
        tvRQ3Hospital = (TextView) findViewById(R.id.rq3_hospital_tv);
        ivRQ3DoctorAvatar = (ImageView) findViewById(R.id.rq3_doctor_avatar_iv);
        tvRQ3Reply= (TextView) findViewById(R.id.rq3_reply_tv);
        layoutRQ3.setVisibility(View.GONE);
        
        layoutRQ4 = (LinearLayout) findViewById(R.id.rq4_layout);
        tvRQ4Title = (TextView) findViewById(R.id.rq4_title_tv);
        tvRQ4DoctorName = (TextView) findViewById(R.id.rq4_doctor_name_tv);
        tvRQ4Hospital = (TextView) findViewById(R.id.rq4_hospital_tv);
        ivRQ4DoctorAvatar = (ImageView) findViewById(R.id.rq4_doctor_avatar_iv);
        tvRQ4Reply= (TextView) findViewById(R.id.rq4_reply_tv);
        layoutRQ4.setVisibility(View.GONE);
    }
    
    /**
     * Public with a single View parameter, the signature a layout onClick attribute needs; it logs
     * the "diagnose_ask" analytics event and opens AskActivity with no extras.
     */
    public void clickAsk(View view) {
        MobclickAgent.onEvent(this, "diagnose_ask");

        Intent intent = new Intent();
        intent.setClass(this, AskActivity.class);
        startActivity(intent);

    }
    
    /**
     * Opens the details for lstSick entry 0, passing its id, name and standard code as "sick-id",
     * "sick-name" and "sick-code"; before results arrive or with an empty list the size check
     * makes a tap do nothing.
     */
    public void clickMaxPossible(View view) {
        if (lstSick.size() >= 1) {
            SickInfo sick = lstSick.get(0);
            if (sick != null) {
                Intent intent = new Intent();
                intent.setClass(this, DiseaseDetailActivity.class);
                intent.putExtra("sick-id", sick.getId());
                intent.putExtra("sick-name", sick.getName());
                intent.putExtra("sick-code", sick.getStdCode());
                startActivity(intent);
            }
        }
    }
    
    /**
     * Same as clickMaxPossible for entry 1; it needs at least two diseases.
     */
    public void clickSecondPossible(View view) {
        if (lstSick.size() >= 2) {
            SickInfo sick = lstSick.get(1);
            if (sick != null) {
                Intent intent = new Intent();
                intent.setClass(this, DiseaseDetailActivity.class);
                intent.putExtra("sick-id", sick.getId());
                intent.putExtra("sick-name", sick.getName());
                intent.putExtra("sick-code", sick.getStdCode());
                startActivity(intent);
            }
        }
    }
    
    /**
     * Same as clickMaxPossible for entry 2; it needs at least three diseases.
     */
    public void clickThirdPossible(View view) {
        if (lstSick.size() >= 3) {
            SickInfo sick = lstSick.get(2);
            if (sick != null) {
                Intent intent = new Intent();
                intent.setClass(this, DiseaseDetailActivity.class);
                intent.putExtra("sick-id", sick.getId());
                intent.putExtra("sick-name", sick.getName());
                intent.putExtra("sick-code", sick.getStdCode());
                startActivity(intent);
            }
        }
    }
    
    /**
     * Same as clickMaxPossible for entry 3; it needs at least four diseases.
     */
    public void clickForthPossible(View view) {
        if (lstSick.size() >= 4) {
            SickInfo sick = lstSick.get(3);
            if (sick != null) {
                Intent intent = new Intent();
                intent.setClass(this, DiseaseDetailActivity.class);
                intent.putExtra("sick-id", sick.getId());
                intent.putExtra("sick-name", sick.getName());
                intent.putExtra("sick-code", sick.getStdCode());
                startActivity(intent);
            }
        }
    }

    /**
     * Dispatches on the finished task type; both cases look for an ApiResponseResult under
     * "api-resp-result" and treat result 0 as success, and the method returns false in every case.
     */
    @SuppressWarnings("unchecked")
    @Override
    public boolean refresh(int taskTypeId, Map<String, Object> params) {
        Log.d(tag(), "refresh - taskType: " + taskTypeId);
        switch (taskTypeId) {
        // relative questions loaded
        case TaskType.SNS_RELATION_QUESTIONS:
            // For related questions, a missing payload only logs a warning; a non-zero result or a
            // missing "topics" key changes nothing, so the cards stay hidden and no failure view
            // is shown.
            if (params != null && params.get("api-resp-result") != null) {
                ApiResponseResult apr = (ApiResponseResult) params.get("api-resp-result");
                if (apr.getResult() == 0) {
                    if (apr.getData() != null && apr.getData().containsKey("topics")) {
                        // The data map holds the topics as an untyped value, so it is written back
                        // to JSON and parsed again with a TypeToken to get a typed
                        // List<TopicRevertRecord>.
                        String sTopics = gson.toJson(apr.getData().get("topics"));
                        topicRevertRecords = gson.fromJson(sTopics
                                , new TypeToken<List<TopicRevertRecord>>(){}.getType());
                        Log.i(tag(), "topics: " + topicRevertRecords);
                        updateRelationQuestions();
                    }
                }
            } else {
                Log.w(tag(), "can not get params");
            }
            break;
        // sick check result loaded
        case TaskType.MEDICAL_SICK_CHECK:

            // The loading bar is hidden for every outcome of the sick check, including a missing
            // payload.
            pbarLoading.setVisibility(View.GONE);
            if (params != null && params.get("api-resp-result") != null) {
                // Content is shown as soon as a payload exists; with a non-zero result or no
                // "sicks" key it still shows the default no-result layout.
                layoutContent.setVisibility(View.VISIBLE);
                ApiResponseResult apr = (ApiResponseResult) params.get("api-resp-result");
                if (apr.getResult() == 0) {
                    if (apr.getData() != null && apr.getData().containsKey("sicks")) {
                        // Same round trip through JSON as the topics case, here giving a typed
                        // List<SickInfo>; updateResult then fills the slots.
                        String jsonSicks = gson.toJson(apr.getData().get("sicks"));
                        lstSick = gson.fromJson(jsonSicks
                                , new TypeToken<List<SickInfo>>(){}.getType());
                        updateResult();
                    }
                }
            } else {
                Log.w(tag(), "can not get params");
                // The failure view appears only when params or the payload is missing, not when
                // the server returns a non-zero result.
                layoutFailed.setVisibility(View.VISIBLE);
            }
            break;
        default:
            break;
        }

        return false;
    }

    /**
     * For an avatar-cache event carrying "user_id", the local avatar path is written into every
     * stored reply by that user, then a message is posted so the cards are redrawn. The method
     * returns false only when "user_id" is missing and true otherwise, unknown event types
     * included.
     */
    @Override
    public boolean notify(int eventType, Map<String, Object> params) {
        Log.d(tag(), "notify - eventType: " + eventType + "|params: " + params);
        switch(eventType) {
        // avatar cached
        case EventType.UPD_AVATAR:
            if (params != null && params.containsKey("user_id")) {
                // refresh view
                int uid = (Integer) params.get("user_id");

                // Called with null as the second argument, whereas updateRelationQuestions passes
                // the reply's getUserAvatar(); a null or empty result leaves the records
                // unchanged, but the redraw is still posted.
                String localAvatarPath = ImageManager.getAvatarPath(uid, null);
                if (localAvatarPath != null && localAvatarPath.length() > 0 && topicRevertRecords != null) {
                    for (TopicRevertRecord trr : topicRevertRecords) {
                        // One user can have written several of the replies, so the loop updates
                        // every match and does not stop at the first.
                        if (trr.getRevert().getUserId() == uid) {
                            trr.getRevert().setUserAvatarLocalPath(localAvatarPath);
                        }
                    }
                }
                
                // handler for notify
                handlerNotify.sendEmptyMessage(eventType);
            } else {
                // Without "user_id" no record is touched and no redraw is posted.
                Log.w(tag(), "not has extra param!");
                return false;
            }
            break;
        default:
            break;
        }

        return true;
    }
    
    @Override
    public void clickNavLeft() {
        this.finish();
    }

    /**
     * Fills the disease slots from lstSick and does nothing for a null or empty list. For example,
     * with 3 diseases the second and third slots become VISIBLE and the fourth stays INVISIBLE;
     * with 1 disease the whole layoutOther section is set to GONE.
     */
    private void updateResult() {
        if (lstSick == null || lstSick.size() == 0)
            return;
        
        layoutPossible.setVisibility(View.VISIBLE);
        layoutNoPossible.setVisibility(View.GONE);
        tvMaxPossible.setText(lstSick.get(0).getName());
        // Each lower slot is first set INVISIBLE and only made VISIBLE when its entry exists, so a
        // slot without data keeps its space in the row instead of collapsing.
        layoutSecondPossible.setVisibility(View.INVISIBLE);
        if (lstSick.size() > 1) {
            layoutSecondPossible.setVisibility(View.VISIBLE);
            tvSecondPossible.setText(lstSick.get(1).getName());
            layoutThirdPossible.setVisibility(View.INVISIBLE);
            if (lstSick.size() > 2) {
                layoutThirdPossible.setVisibility(View.VISIBLE);
                tvThirdPossible.setText(lstSick.get(2).getName());
            }
            layoutForthPossible.setVisibility(View.INVISIBLE);
            if (lstSick.size() > 3) {
                layoutForthPossible.setVisibility(View.VISIBLE);
                tvForthPossible.setText(lstSick.get(3).getName());
            }
            
        } else {
            // Only the single-disease case removes the other-results section; nothing in this
            // method makes it visible again.
            layoutOther.setVisibility(View.GONE);
        }
    }
    
    /**
     * All four cards are hidden first, then filled in order. Each card is checked only inside the
     * previous card's check, so filling stops at the first null or missing entry; for example [a,
     * null, c] shows only card 1. The avatar comes from the path cached on the record, then from
     * ImageManager.getAvatarPath(userId, userAvatar), then from the default_avatar drawable. Each
     * bitmap is cropped to a square and then made circular.
     */
    private void updateRelationQuestions() {
        layoutRQ1.setVisibility(View.GONE);
        layoutRQ2.setVisibility(View.GONE);
        layoutRQ3.setVisibility(View.GONE);
        layoutRQ4.setVisibility(View.GONE);
        
        if (topicRevertRecords != null && topicRevertRecords.size() != 0) {
            TopicRevertRecord trr = topicRevertRecords.get(0);
            if (trr != null) {
                layoutRQ1.setVisibility(View.VISIBLE);
                tvRQ1Title.setText(trr.getTopic().getContent());
                tvRQ1Reply.setText(trr.getRevert().getContent());
                tvRQ1DoctorName.setText(trr.getRevert().getUserName());
                tvRQ1Hospital.setText(trr.getRevert().getHospital());
                
                String avatarLocalPath = trr.getRevert().getUserAvatarLocalPath();
                Bitmap dstBmp;
                // A path stored earlier by notify or by this method lets the card skip the
                // ImageManager lookup.
                if (avatarLocalPath != null && avatarLocalPath.length() > 0) {
                    dstBmp = ImageUtil.cropToSquare(BitmapFactory.decodeFile(avatarLocalPath));
                    ivRQ1DoctorAvatar.setImageBitmap(ImageUtil.getCircleBitmap(dstBmp));
                } else {
                    String avatarPath = ImageManager.getAvatarPath(
                            trr.getRevert().getUserId(), trr.getRevert().getUserAvatar());
                    if (avatarPath != null && avatarPath.length() > 0) {
                        // Only card 1 stores the found path back on its record; cards 2 to 4 look
                        // it up again on every redraw.
                        trr.getRevert().setUserAvatarLocalPath(avatarPath);
                        dstBmp = ImageUtil.cropToSquare(BitmapFactory.decodeFile(avatarPath));
                        ivRQ1DoctorAvatar.setImageBitmap(ImageUtil.getCircleBitmap(dstBmp));
                    } else {
                        // The default drawable is cast to BitmapDrawable to get a Bitmap for the
                        // same crop-and-circle steps used for file avatars.
                        dstBmp = ImageUtil.cropToSquare(((BitmapDrawable) getResources().getDrawable(
                                R.drawable.default_avatar)).getBitmap());
                        ivRQ1DoctorAvatar.setImageBitmap(ImageUtil.getCircleBitmap(dstBmp));
                    }
                }
                
                // Card 2 is filled only when the list has a second, non-null entry; cards 3 and 4
                // follow the same check for entries 2 and 3.
                if (topicRevertRecords.size() > 1 && topicRevertRecords.get(1) != null) {
                    trr = topicRevertRecords.get(1);
                    
                    layoutRQ2.setVisibility(View.VISIBLE);
                    tvRQ2Title.setText(trr.getTopic().getContent());
                    tvRQ2Reply.setText(trr.getRevert().getContent());
                    tvRQ2DoctorName.setText(trr.getRevert().getUserName());
                    tvRQ2Hospital.setText(trr.getRevert().getHospital());
                    
                    avatarLocalPath = trr.getRevert().getUserAvatarLocalPath();
                    if (avatarLocalPath != null && avatarLocalPath.length() > 0) {
                        dstBmp = ImageUtil.cropToSquare(BitmapFactory.decodeFile(avatarLocalPath));
                        ivRQ2DoctorAvatar.setImageBitmap(ImageUtil.getCircleBitmap(dstBmp));
                    } else {
                        String avatarPath = ImageManager.getAvatarPath(
                                trr.getRevert().getUserId(), trr.getRevert().getUserAvatar());
                        if (avatarPath != null && avatarPath.length() > 0) {
                            dstBmp = ImageUtil.cropToSquare(BitmapFactory.decodeFile(avatarPath));
                            ivRQ2DoctorAvatar.setImageBitmap(ImageUtil.getCircleBitmap(dstBmp));
                        } else {
                            dstBmp = ImageUtil.cropToSquare(((BitmapDrawable) getResources().getDrawable(
                                    R.drawable.default_avatar)).getBitmap());
                            ivRQ2DoctorAvatar.setImageBitmap(ImageUtil.getCircleBitmap(dstBmp));
                        }
                    }
                    
                    if (topicRevertRecords.size() > 2 && topicRevertRecords.get(2) != null) {
                        trr = topicRevertRecords.get(2);
                        
                        layoutRQ3.setVisibility(View.VISIBLE);
                        tvRQ3Title.setText(trr.getTopic().getContent());
                        tvRQ3Reply.setText(trr.getRevert().getContent());
                        tvRQ3DoctorName.setText(trr.getRevert().getUserName());
                        tvRQ3Hospital.setText(trr.getRevert().getHospital());
                        
                        avatarLocalPath = trr.getRevert().getUserAvatarLocalPath();
                        if (avatarLocalPath != null && avatarLocalPath.length() > 0) {
                            dstBmp = ImageUtil.cropToSquare(BitmapFactory.decodeFile(avatarLocalPath));
                            ivRQ3DoctorAvatar.setImageBitmap(ImageUtil.getCircleBitmap(dstBmp));
                        } else {
                            String avatarPath = ImageManager.getAvatarPath(
                                    trr.getRevert().getUserId(), trr.getRevert().getUserAvatar());
                            if (avatarPath != null && avatarPath.length() > 0) {
                                dstBmp = ImageUtil.cropToSquare(BitmapFactory.decodeFile(avatarPath));
                                ivRQ3DoctorAvatar.setImageBitmap(ImageUtil.getCircleBitmap(dstBmp));
                            } else {
                                dstBmp = ImageUtil.cropToSquare(((BitmapDrawable) getResources().getDrawable(
                                        R.drawable.default_avatar)).getBitmap());
                                ivRQ3DoctorAvatar.setImageBitmap(ImageUtil.getCircleBitmap(dstBmp));
                            }
                        }
                        
                        if (topicRevertRecords.size() > 3 && topicRevertRecords.get(3) != null) {
                            trr = topicRevertRecords.get(3);
                            
                            layoutRQ4.setVisibility(View.VISIBLE);
                            tvRQ4Title.setText(trr.getTopic().getContent());
                            tvRQ4Reply.setText(trr.getRevert().getContent());
                            tvRQ4DoctorName.setText(trr.getRevert().getUserName());
                            tvRQ4Hospital.setText(trr.getRevert().getHospital());
                            
                            avatarLocalPath = trr.getRevert().getUserAvatarLocalPath();
                            if (avatarLocalPath != null && avatarLocalPath.length() > 0) {
                                dstBmp = ImageUtil.cropToSquare(BitmapFactory.decodeFile(avatarLocalPath));
                                ivRQ4DoctorAvatar.setImageBitmap(ImageUtil.getCircleBitmap(dstBmp));
                            } else {
                                String avatarPath = ImageManager.getAvatarPath(
                                        trr.getRevert().getUserId(), trr.getRevert().getUserAvatar());
                                if (avatarPath != null && avatarPath.length() > 0) {
                                    dstBmp = ImageUtil.cropToSquare(BitmapFactory.decodeFile(avatarPath));
                                    ivRQ4DoctorAvatar.setImageBitmap(ImageUtil.getCircleBitmap(dstBmp));
                                } else {
                                    dstBmp = ImageUtil.cropToSquare(((BitmapDrawable) getResources().getDrawable(
                                            R.drawable.default_avatar)).getBitmap());
                                    ivRQ4DoctorAvatar.setImageBitmap(ImageUtil.getCircleBitmap(dstBmp));
                                }
                            }
                        }
                    } else {
                        layoutRQ3.setVisibility(View.GONE);
                    }
                } else {
                    layoutRQ2.setVisibility(View.GONE);
                }

            }
        }
    }
    
    /**
     * Static, holding the activity through a WeakReference, so a pending message does not keep a
     * closed activity reachable; if the activity has been collected, the message is ignored.
     */
    private static class NotifyHandler extends Handler {
        private final WeakReference<DiagnoseResultActivity> resultActivityWeakReference;
        
        public NotifyHandler(DiagnoseResultActivity activity) {
            resultActivityWeakReference = new WeakReference<DiagnoseResultActivity>(activity);
        }
        
        @Override
        public void handleMessage(Message msg) {
            // UPD_AVATAR is the message code posted by notify; it redraws the cards using the
            // avatar paths notify has just stored on the records.
            switch(msg.what) {
            // avatar cached
            case EventType.UPD_AVATAR:
                if (resultActivityWeakReference.get() != null) {
                    resultActivityWeakReference.get().updateRelationQuestions();
                }
                break;
            default:
                break;
            }
        }
    }
}
