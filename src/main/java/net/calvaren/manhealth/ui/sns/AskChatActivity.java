/*
 * Shows one question topic as a chat between its asker and a doctor: the question sits in a list
 * header row and the replies are rows of an inner adapter. onCreate reads the intent extras and
 * asks SnsService for the topic or for the reply list. Results return through refresh, keyed by
 * task type, and pushed events arrive through notify, which posts redraws to a Handler holding a
 * weak reference. Sending text or an image first adds a placeholder record, then starts a request
 * whose extra string is that record's adapter index, so the matching refresh case can find and
 * update it.
 */
package net.calvaren.manhealth.ui.sns;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.calvaren.manhealth.R;
import net.calvaren.manhealth.api.ApiResponseResult;
import net.calvaren.manhealth.model.sns.RevertRecord;
import net.calvaren.manhealth.model.sns.TopicRecord;
import net.calvaren.manhealth.service.EventType;
import net.calvaren.manhealth.service.MainService;
import net.calvaren.manhealth.service.SnsService;
import net.calvaren.manhealth.service.TaskType;
import net.calvaren.manhealth.sys.ImageManager;
import net.calvaren.manhealth.sys.task.MABTaskItem;
import net.calvaren.manhealth.ui.common.CommonActivity;
import net.calvaren.manhealth.ui.common.ImageViewerActivity;
import net.calvaren.manhealth.ui.common.NavInfo;
import net.calvaren.manhealth.utils.FileHelper;
import net.calvaren.manhealth.utils.ImageUtil;

public class AskChatActivity extends CommonActivity implements NavInfo.OnClickLeft {

    private static Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation()
            .setDateFormat("yyyy-MM-dd HH:mm:ss").create();

    /**
     * Taken from the reply record or from the "topic-id" extra. It goes with every request, and
     * notify uses it to filter incoming replies.
     */
    private int topicId;
    /**
     * Taken from the reply record's user id or from the "doctor-uid" extra; -1 in the extra makes
     * the activity finish.
     */
    private int doctorUid;
    /**
     * Shown as the navigation bar title.
     */
    private String doctorName;
    /**
     * Null until loaded when opened from a reply. Its user id decides which rows use the "me"
     * layout, and sendContent sends nothing while it is null.
     */
    private TopicRecord topicRecord;

    private FrameLayout layoutContent;
    private ProgressBar pbarLoading;
    private LinearLayout layoutFailed;
    private EditText etContentToSend;

    private ListView lvChatList;
    private TextView tvTopicContent;
    private ImageView ivMyAvatar;
    /**
     * Holds the replies. Its indices, not list rows, are what requests carry as their extra.
     */
    private ChatRecordAdapter adapterRecord;

    /**
     * A Handler built with no Looper argument binds to the Looper of the thread that constructs
     * the activity.
     */
    private NotifyHandler handlerNotify = new NotifyHandler(this);
    /**
     * Holding only a weak reference keeps queued messages from keeping a finished activity
     * reachable; a message that arrives after the activity is collected is dropped.
     */
    private static class NotifyHandler extends Handler {
        private final WeakReference<AskChatActivity> activityWeakReference;
        public NotifyHandler(AskChatActivity activity) {
            activityWeakReference = new WeakReference<AskChatActivity>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            // Both event types only need the rows redrawn; getView re-reads avatars and records on
            // every call.
            switch (msg.what) {
                case EventType.SNS_DOCTOR_REVERT_TOPIC:
                case EventType.UPD_AVATAR:
                    if (this.activityWeakReference.get() != null) {
                        activityWeakReference.get().adapterRecord.notifyDataSetChanged();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected String tag() {
        // Serves as the log tag and is also passed to every service call as this screen's
        // identifier.
        return AskChatActivity.class.getName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The camera's file outlives an activity recreated while the camera is in front.
        filePhoto = savedInstanceState == null ? null : (File) savedInstanceState.getSerializable("file-photo");

        // 加载Layout
        setContentView(R.layout.activity_ask_chat);

        // 准备数据
        boolean loadTopic = true;
        // A reply record carries the topic id, the replier's id and the replier's name, but not
        // the topic itself, so loadTopic stays true.
        RevertRecord revertRecord = (RevertRecord) getIntent().getSerializableExtra("revert-record");
        if (revertRecord != null) {
            topicId = revertRecord.getTopicId();
            doctorUid = revertRecord.getUserId();
            doctorName = revertRecord.getUserName();
        } else {
            // In this path every extra is required; any missing one finishes the activity before a
            // request is made or a view is set up.
            topicId = getIntent().getIntExtra("topic-id", -1);
            if (topicId == -1) {
                finish();
                return;
            }
            doctorUid = getIntent().getIntExtra("doctor-uid", -1);
            if (doctorUid == -1) {
                finish();
                return;
            }
            doctorName = getIntent().getStringExtra("doctor-name");
            if (doctorName == null) {
                finish();
                return;
            }
            topicRecord = (TopicRecord) getIntent().getSerializableExtra("topic-record");
            if (topicRecord == null) {
                finish();
                return;
            }
            // The topic came in the intent, so the topic request is skipped.
            loadTopic = false;
        }

        // Coming from a reply, only the topic id is known, so the topic is loaded first
        // (SNS_TOPIC_INFO), and that result then requests the reply list (SNS_TOPIC_REVERT_LIST).
        // With full extras the list can be requested at once.
        if (loadTopic) {
            SnsService.getInstance().getTopic(tag(), topicId);
        } else {
            SnsService.getInstance().startSnsGetRevertList(tag(), topicId);
        }
        initView();
    }

    private void initView() {
        // Title is the doctor's name; the back label and icon sit on the left, with this activity
        // as the left-click listener.
        NavInfo.initNav(this, null, doctorName,
                getString(R.string.back), R.drawable.ic_back, 0,
                this, null);

        lvChatList = (ListView) findViewById(R.id.chat_lv);
        // The question is shown by reusing the "me" row layout as a list header, with the default
        // avatar and no image.
        View headerView = getLayoutInflater().inflate(R.layout.chat_record_me_item, null);
        tvTopicContent = (TextView) headerView.findViewById(R.id.content_tv);
        // When opened from a reply the header text stays unset here and is filled in by the
        // SNS_TOPIC_INFO case.
        if (topicRecord != null) {
            tvTopicContent.setText(topicRecord.getContent());
            tvTopicContent.setVisibility(View.VISIBLE);
        }
        ivMyAvatar = (ImageView) headerView.findViewById(R.id.avatar_iv);
        // The default avatar is cropped to a square and then made circular, the same way getView
        // treats avatars.
        Bitmap dstBmp = ImageUtil.cropToSquare(
                ((BitmapDrawable) (getResources().getDrawable(
                        R.drawable.default_avatar))).getBitmap());
        ivMyAvatar.setImageBitmap(ImageUtil.getCircleBitmap(dstBmp));
        headerView.findViewById(R.id.image_iv).setVisibility(View.GONE);
        // With a header present, adapter index i sits at list row i + 1, and lvChatList.getCount()
        // is the record count plus one.
        lvChatList.addHeaderView(headerView);
        adapterRecord = new ChatRecordAdapter(this);
        lvChatList.setAdapter(adapterRecord);

        // Starts in the loading state: content hidden, spinner shown, failure view hidden until
        // refresh decides.
        layoutContent = (FrameLayout) findViewById(R.id.content_layout);
        layoutContent.setVisibility(View.GONE);
        pbarLoading = (ProgressBar) findViewById(R.id.loading_pbar);
        pbarLoading.setVisibility(View.VISIBLE);
        layoutFailed = (LinearLayout) findViewById(R.id.load_failed_layout);
        layoutFailed.setVisibility(View.GONE);

        etContentToSend = (EditText) findViewById(R.id.content_et);
    }

    public void clickAdd(View view) {
        new AlertDialog.Builder(AskChatActivity.this)
                .setTitle("选择图片")
                .setItems(R.array.select_photos, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Item 0 opens the camera and item 1 the gallery; cancelling the dialog
                        // does nothing.
                        if (which == 0) {
                            // The camera writes to this file. It must outlive the camera activity,
                            // because onActivityResult REQ_CODE_CAMERA reads it back.
                            filePhoto = FileHelper.getOutputMediaFile(FileHelper.MEDIA_TYPE_IMAGE);
                            ImageManager.openCamera(AskChatActivity.this, filePhoto);
                        } else if (which == 1) {
                            ImageManager.openImage(AskChatActivity.this);
                        }
                    }
                })
                .setCancelable(true)
                .show();
    }

    /**
     * Returns true once the reply-list, send or upload case has been handled; every other path
     * returns false.
     */
    @Override
    public boolean refresh(int taskTypeId, Map<String, Object> params) {
        Log.d(tag(), "taskType: " + taskTypeId);
        switch (taskTypeId) {
            case TaskType.SNS_TOPIC_REVERT_LIST: {
                // 回复列表
                pbarLoading.setVisibility(View.GONE);
                if (params == null) {
                    Log.w(tag(), "can not get params");
                    // Only missing params show the failure view; a missing response leaves both
                    // the content and the failure view hidden.
                    layoutFailed.setVisibility(View.VISIBLE);
                    return false;
                }
                if (params.get("api-resp-result") == null) {
                    Log.w(tag(), "can not receive response!!!");
                    return false;
                }
                layoutContent.setVisibility(View.VISIBLE);
                ApiResponseResult apr = (ApiResponseResult) params.get("api-resp-result");
                // A non-zero result or a missing "reverts" key leaves an empty but visible list,
                // and the method still returns true.
                if (apr.getResult() == 0 && apr.getData() != null
                        && apr.getData().containsKey("reverts")) {
                    String jsonReverts = gson.toJson(apr.getData().get("reverts"));
                    List<RevertRecord> revertRecords = gson.fromJson(jsonReverts,
                            new TypeToken<List<RevertRecord>>(){}.getType());
                    if (revertRecords != null && revertRecords.size() > 0) {
                        // The adapter keeps this parsed list itself, so any records added before
                        // the result arrived are dropped.
                        adapterRecord.setRecords(revertRecords);
                        // pos counts adapter indices from 0, not list rows.
                        int pos = 0;
                        for (RevertRecord rr : revertRecords) {
                            if (rr.getAttachments() != null && rr.getAttachments().size() > 0) {
                                // Only the first attachment of each record is fetched. The
                                // record's list index rides along as the extra, and case
                                // ASYNC_DOWNLOAD_IMAGE reads it back.
                                MainService.getInstance().asyncDownImage(tag(), "sns",
                                        rr.getAttachments().get(0), String.valueOf(pos));
                            }
                            pos++;
                        }
                        adapterRecord.notifyDataSetChanged();
                        // The list's last row, counting the header row above the records.
                        lvChatList.setSelection(lvChatList.getCount() - 1);
                    }
                }
                return true;
            }
            case TaskType.SNS_SEND_REVERT: {
                // 发送回复结果
                if (params == null) {
                    Log.w(tag(), "can not get params");
                    return false;
                }
                if (params.get("api-resp-result") == null) {
                    Log.w(tag(), "can not get params");
                    return false;
                }
                // The task's extra param is the adapter index passed as a string by sendContent or
                // by the upload case.
                MABTaskItem taskItem = (MABTaskItem) params.get("task");
                if (taskItem == null || taskItem.getExtraParam() == null) {
                    Log.w(tag(), "can not get task!!!");
                    return false;
                }
                // For example, a reply sent as the third row carries "2", so the record at adapter
                // index 2 is updated.
                int pos = Integer.valueOf(taskItem.getExtraParam());
                RevertRecord revertRecord = (RevertRecord) adapterRecord.getItem(pos);
                if (revertRecord == null) {
                    Log.w(tag(), "can not find revert record!!!");
                    return false;
                }

                ApiResponseResult apr = (ApiResponseResult) params.get("api-resp-result");
                if (apr.getResult() == 0 && apr.getData() != null
                        && apr.getData().containsKey("revert_id")) {
                    // The cast expects the id as a Double, as a JSON number read into an untyped
                    // map is; 57.0 becomes 57.
                    int revertId = ((Double) apr.getData().get("revert_id")).intValue();
                    // A non-positive id leaves the record's id and status unchanged.
                    if (revertId > 0) {
                        revertRecord.setId(revertId);
                        // Status 0 hides the failure icon in getView.
                        revertRecord.setStatus(0);
                    }
                } else {
                    // Status 1 shows send_fail_iv on that row.
                    revertRecord.setStatus(1);
                }
                adapterRecord.notifyDataSetChanged();
                lvChatList.setSelection(lvChatList.getCount() - 1);
                return true;
            }
            case TaskType.ASYNC_DOWNLOAD_IMAGE: {
                if (params == null) {
                    Log.w(tag(), "can not get params");
                    return false;
                }

                // Only the presence of "ret" is checked here; its value is not read.
                if (!params.containsKey("ret")) {
                    Log.w(tag(), "can not receive response!!!");
                    return false;
                } else {
                    if (params.containsKey("local_path") && params.containsKey("extra")) {
                        String localPath = (String) params.get("local_path");
                        // The extra is the adapter index given by the download loop in the
                        // reply-list case.
                        int pos = Integer.valueOf((String) params.get("extra"));
                        if (pos >= 0) {
                            RevertRecord revertRecord = (RevertRecord) adapterRecord.getItem(pos);
                            // The downloaded file becomes the record's only local path; getView
                            // shows it as the row's image.
                            List<String> attachmentsLocalPath = new ArrayList<>();
                            attachmentsLocalPath.add(localPath);
                            revertRecord.setAttachmentsLocalPath(attachmentsLocalPath);
                            adapterRecord.notifyDataSetChanged();
                        }
                    } else {
                        Log.w(tag(), "response lack local_path or extra!!!");
                        return false;
                    }
                }
            }
            break;
            case EventType.SNS_DOCTOR_REVERT_TOPIC: {
                // Only checks that the event carries an extra; the record itself is added in
                // notify.
                if (params == null || !params.containsKey("extra")) {
                    Log.w(tag(), "not has extra param!");
                    return false;
                }
            }
            break;
            case TaskType.SNS_UPLOAD_IMAGE: {
                // 文件上传结果
                if (params == null) {
                    Log.w(tag(), "can not get params");
                    return false;
                }
                if (!params.containsKey("ret")) {
                    Log.w(tag(), "can not receive response!!!");
                    return false;
                } else {
                    if (!params.containsKey("file_name")) {
                        Toast.makeText(this, "抱歉，上传图片失败, 请稍后重试", Toast.LENGTH_LONG).show();
                        return false;
                    }
                    if (!params.containsKey("extra")) {
                        Log.w(tag(), "can not receive extra param!!!");
                        return false;
                    } else {
                        // "ret" is expected as a boxed Integer; any non-zero value is treated as a
                        // failed upload.
                        int ret = (int) params.get("ret");
                        if (ret != 0) {
                            Toast.makeText(this, "抱歉，上传图片失败, 请稍后重试", Toast.LENGTH_LONG).show();
                            return false;
                        }
                        // The extra is the placeholder's adapter index from sendImage.
                        int pos = Integer.valueOf((String) params.get("extra"));
                        RevertRecord revertRecord = (RevertRecord) adapterRecord.getItem(pos);
                        if (revertRecord == null) {
                            Log.w(tag(), "can not find revert record!!!");
                            return false;
                        }
                        String rmtPath = (String) params.get("file_name");
                        // An empty remote name sends nothing, yet the case still returns true.
                        if (rmtPath != null && rmtPath.length() > 0) {
                            List<String> attachments = new ArrayList<>();
                            attachments.add(rmtPath);
                            // The remote name goes into attachments while the local path stays for
                            // display; the reply is then sent with no text and this attachment,
                            // under the same index.
                            revertRecord.setAttachments(attachments);
                            // 发送信息
                            SnsService.getInstance().startSnsSendRevert(
                                    tag(), topicId, null, attachments, String.valueOf(pos));
                        }
                    }
                }
                return true;
            }
            case TaskType.SNS_TOPIC_INFO: {
                // 话题详情
                if (params == null) {
                    Log.w(tag(), "can not get params");
                    layoutFailed.setVisibility(View.VISIBLE);
                    return false;
                }
                // A missing response returns without touching the views, so the spinner stays
                // shown.
                if (params.get("api-resp-result") == null) {
                    Log.w(tag(), "can not receive response!!!");
                    return false;
                }
                ApiResponseResult apr = (ApiResponseResult) params.get("api-resp-result");
                // If the topic can't be read, the header stays empty and no reply list is
                // requested.
                if (apr.getResult() == 0 && apr.getData() != null && apr.getData().containsKey("topic")) {
                    String jsonTopic = gson.toJson(apr.getData().get("topic"));
                    topicRecord = gson.fromJson(jsonTopic, new TypeToken<TopicRecord>(){}.getType());
                    if (topicRecord != null) {
                        tvTopicContent.setText(topicRecord.getContent());
                        tvTopicContent.setVisibility(View.VISIBLE);
                        // 获取列表
                        SnsService.getInstance().startSnsGetRevertList(tag(), topicId);
                    }
                }
            }
            break;
            default:
                break;
        }
        return false;
    }

    /**
     * Camera output file. It is saved in onSaveInstanceState and restored in onCreate under the
     * key "file-photo".
     */
    private File filePhoto;
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("file-photo", filePhoto);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // Gallery result: only RESULT_OK with a resolvable path leads to a send.
            case ImageManager.REQ_CODE_IMAGE:
                if(resultCode == RESULT_OK) {
                    // get the selected image info!!!
                    Log.d(tag(), "image: " + data.getData());

                    // The gallery returns a content Uri. The DATA column is read to get a plain
                    // file path for display and upload; without a cursor, a row or a path in that
                    // column nothing is sent.
                    String picturePath = FileHelper.getPickedImagePath(this, data.getData());

                    if (picturePath != null) {
                        sendImage(picturePath);
                    }
                }
                break;
            case ImageManager.REQ_CODE_CAMERA: {
                // A cancelled or failed capture clears the file, so a later result can't reuse it.
                if (resultCode != RESULT_OK) {
                    filePhoto = null;
                } else {
                    // The camera wrote to the file handed to openCamera; the result intent's data
                    // is not read.
                    sendImage(filePhoto.getAbsolutePath());
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Shows the image as a new row at once, then uploads it; SNS_UPLOAD_IMAGE later sends the
     * reply for that row.
     */
    private void sendImage(String photoLocalPath) {
        // 显示缩略图
        List<String> attachments = new ArrayList<>();
        attachments.add(photoLocalPath);

        RevertRecord revertRecord = new RevertRecord();
        // The sender is the logged-in user from MainService.apiBaseParam; the row uses the "me"
        // layout only if this id equals the topic owner's.
        revertRecord.setUserId(MainService.apiBaseParam.getUserId());
        revertRecord.setAttachmentsLocalPath(attachments);

        // The placeholder row shows the local image at once. Its index is passed with the upload,
        // and case SNS_UPLOAD_IMAGE reads it back.
        adapterRecord.addRecord(revertRecord);
        adapterRecord.notifyDataSetChanged();
        // The new row's adapter index, read after it was added: with 4 records before, pos is 4.
        int pos = adapterRecord.getCount() - 1;
        lvChatList.setSelection(lvChatList.getCount() - 1);

        // 发送上传 请求
        File photoFile = photoLocalPath != null ? new File(photoLocalPath) : filePhoto;
        MainService.getInstance().
                asyncUploadSnsImage(tag(), photoFile, String.valueOf(pos));
    }


    /**
     * Handles pushed events; returns false only when a needed param is missing, and true for every
     * other event, including unknown ones.
     */
    @Override
    public boolean notify(int eventType, Map<String, Object> params) {
        boolean result = false;
        Log.d(tag(), "notify - event: " + eventType + "|params: " + params);
        switch (eventType) {
            case EventType.SNS_DOCTOR_REVERT_TOPIC:
                if (params == null || !params.containsKey("revert")) {
                    Log.w(tag(), "not has [revert] param!");
                    break;
                }
                RevertRecord revertRecord = gson.fromJson(
                        gson.toJson(params.get("revert")),
                        new TypeToken<RevertRecord>(){}.getType());
                // A reply whose non-zero id is already in the list is not added again by
                // addRecord, but a redraw is still posted.
                if (revertRecord != null && revertRecord.getTopicId() == topicId) {
                    // Only a reply to this chat's topic is added here; the list is redrawn
                    // through the handler.
                    adapterRecord.addRecord(revertRecord);
                    // The redraw runs when the handler processes the message on its Looper's
                    // thread.
                    handlerNotify.sendEmptyMessage(eventType);
                }
                result = true;
                break;
            case EventType.UPD_AVATAR:
                if (params == null || !params.containsKey("user_id")) {
                    Log.w(tag(), "not has [user_id] param!");
                    break;
                }
                // user_id is expected as a boxed Integer. A redraw is posted only if a local
                // avatar path exists for that user.
                int userId = (int) params.get("user_id");
                String localAvatarPath = ImageManager.getAvatarPath(userId, null);
                if (localAvatarPath != null && localAvatarPath.length() > 0) {
                    handlerNotify.sendEmptyMessage(eventType);
                }
                result = true;
                break;
            default:
                // Events this screen does not handle are still reported as handled.
                result = true;
                break;
        }
        return result;
    }

    @Override
    public void clickNavLeft() {
        finish();
    }

    public void sendContent(View view) {
        Log.d(tag(), "send");
        // Surrounding whitespace is trimmed, and blank input sends nothing and keeps the box as it
        // is.
        String content = etContentToSend.getText().toString();
        if (content == null) {
            return;
        } else {
            content = content.trim();
            if (content.length() == 0) {
                return;
            }
        }
        // Opened from a reply, the question loads first; until then the text stays in the box.
        if (topicRecord == null) {
            return;
        }

        RevertRecord revertRecord = new RevertRecord();
        // The poster id is set to the topic owner, so the row uses the "me" layout.
        revertRecord.setUserId(topicRecord.getUserId());
        revertRecord.setContent(content);

        // The placeholder has id 0, so addRecord always appends it and the index passed below is
        // its own.
        adapterRecord.addRecord(revertRecord);
        adapterRecord.notifyDataSetChanged();
        lvChatList.setSelection(lvChatList.getCount() - 1);

        // With 3 records before the add, the count is 4 and the extra is "3".
        SnsService.getInstance().startSnsSendRevert(
                tag(), topicId, content, null, String.valueOf(adapterRecord.getCount()-1));
        // The box is cleared only once the request has started; every early return keeps the text.
        etContentToSend.setText("");
    }

    /**
     * Inner class so getView can read topicRecord and use the activity's tag and resources.
     */
    class ChatRecordAdapter extends BaseAdapter {
        private List<RevertRecord> records = new ArrayList<>();
        private Context context;

        ChatRecordAdapter(Context context) {
            this.context = context;
        }

        /**
         * Linear search by reply id; returns the first match, or null when none or the list is
         * empty.
         */
        public RevertRecord getRecord(int revertId) {
            if (records != null && records.size() > 0) {
                for (RevertRecord item : records) {
                    if (item.getId() == revertId) {
                        return item;
                    }
                }
            }
            return null;
        }

        /**
         * Stores the given list itself; later addRecord calls append to that same list.
         */
        public void setRecords(List<RevertRecord> records) {
            this.records = records;
        }

        // 已存在相同id的记录时不再添加
        // A record not yet sent has id 0 and is always added.
        public boolean addRecord(final RevertRecord rr) {
            boolean added = true;
            if (rr != null) {
                for (RevertRecord item : records) {
                    if (rr.getId() != 0 && rr.getId() == item.getId()) {
                        return added;
                    }
                }
                records.add(rr);
            } else {
                added = false;
            }
            return added;
        }

        @Override
        public int getCount() {
            return records.size();
        }

        @Override
        public Object getItem(int position) {
            // Position is an adapter index; one outside the list makes List.get throw
            // IndexOutOfBoundsException.
            return records.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Rows have no stable ids, so the position serves as the id.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = null;
            final RevertRecord revertRecord = (RevertRecord) getItem(position);
            if (revertRecord == null) {
                Log.e(tag(), "get revert record failed!");
            } else {
                // The row layout depends on whether the poster is the topic owner (peer until the
                // topic has loaded). convertView is not reused, so every call inflates a new row.
                if (topicRecord != null && revertRecord.getUserId() == topicRecord.getUserId()) {
                    view = LayoutInflater.from(context).inflate(R.layout.chat_record_me_item,
                            null);
                } else {
                    view = LayoutInflater.from(context).inflate(R.layout.chat_record_peer_item,
                            null);
                }
                ImageView ivAvatar = (ImageView) view.findViewById(R.id.avatar_iv);
                Bitmap dstBmp;
                // The avatar path comes from ImageManager using the poster's id and avatar field;
                // an empty or null path falls back to the default avatar.
                String avatarPath = ImageManager.getAvatarPath(revertRecord.getUserId(),
                        revertRecord.getUserAvatar());
                Bitmap circleBmp;
                if (avatarPath != null && avatarPath.length() > 0) {
                    dstBmp = ImageUtil.cropToSquare(
                            BitmapFactory.decodeFile(avatarPath));
                    circleBmp = ImageUtil.getCircleBitmap(dstBmp);
                    // If the circular bitmap is null, the image view keeps whatever the layout
                    // gives it.
                    if (circleBmp != null) {
                        ivAvatar.setImageBitmap(circleBmp);
                    }
                } else {
                    dstBmp = ImageUtil.cropToSquare(
                            ((BitmapDrawable) (getResources().getDrawable(
                                    R.drawable.default_avatar))).getBitmap());
                    circleBmp = ImageUtil.getCircleBitmap(dstBmp);
                    ivAvatar.setImageBitmap(circleBmp);
                }
                TextView tvContent = (TextView) view.findViewById(R.id.content_tv);
                // Both views start hidden and at most one is shown; an image takes priority over
                // text.
                tvContent.setVisibility(View.GONE);
                ImageView ivImage = (ImageView) view.findViewById(R.id.image_iv);
                ivImage.setVisibility(View.GONE);
                if (revertRecord.getAttachmentsLocalPath()!= null
                        && revertRecord.getAttachmentsLocalPath().size() > 0) {
                    ivImage.setVisibility(View.VISIBLE);
                    String attachUri = revertRecord.getAttachmentsLocalPath().get(0);
                    // Paths starting with "http" get no bitmap here; local files are loaded at 180
                    // by 180.
                    if (!attachUri.startsWith("http")) {
                        ivImage.setImageBitmap(ImageUtil.getBitmapWithSize(context,
                                Uri.fromFile(new File(attachUri)), 180, 180));
                    }
                    ivImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            clickImageMessage(position, revertRecord);
                        }
                    });
                }   else if (revertRecord.getContent() != null
                        && revertRecord.getContent().length() > 0) {
                    tvContent.setVisibility(View.VISIBLE);
                    tvContent.setText(revertRecord.getContent());
                }
                ImageView ivSendFailed = (ImageView) view.findViewById(R.id.send_fail_iv);
                // Status 1 marks a reply whose send failed.
                if (revertRecord.getStatus() == 1) {
                    ivSendFailed.setVisibility(View.VISIBLE);
                } else {
                    ivSendFailed.setVisibility(View.GONE);
                }
            }
            return view;
        }

        /**
         * Opens the viewer only for a record with remote attachments. The array is sized by the
         * record count, holds each record's first local image path in list order, and the index
         * marks the clicked one. Example: records [text, A, text, B] with a click on B give ["A",
         * "B", null, null] and index 1.
         */
        private void clickImageMessage(int position, RevertRecord revertRecord) {
            if (revertRecord != null && revertRecord.getAttachments() != null &&
                    revertRecord.getAttachments().size() != 0) {
                int currImageIdx = 0;
                String[] images = new String[records.size()];
                int idx = 0;
                for (RevertRecord rr : records) {
                    if (rr.getAttachmentsLocalPath() != null
                            && rr.getAttachmentsLocalPath().size() > 0) {
                        images[idx] = rr.getAttachmentsLocalPath().get(0);
                        // Compared by reference, so the match is exactly the clicked row's record.
                        if (rr == revertRecord) {
                            currImageIdx = idx;
                        }
                        idx++;
                    }
                }

                Intent intent = new Intent();
                intent.setClass(AskChatActivity.this, ImageViewerActivity.class);

                intent.putExtra("local-image-arr", images);
                intent.putExtra("image-idx", currImageIdx);

                startActivity(intent);
            }
        }
    }
}
