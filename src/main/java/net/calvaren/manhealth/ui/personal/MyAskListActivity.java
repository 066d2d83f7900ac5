/*
 * Lists topic records, each with an optional reply, fetched through SnsService when the screen is
 * created. Results come back asynchronously into refresh, keyed by task type. A topic-list result
 * fills AskItemAdapter and starts one avatar download per replied topic. Each finished download
 * stores its local file path on that topic's reply and redraws the list. A delete result removes
 * the matching row, and deletion is started from a swipe-revealed delete button in each row.
 * Tapping a row that has a reply opens AskChatActivity with the topic and replier details;
 * otherwise a toast is shown.
 */
package net.calvaren.manhealth.ui.personal;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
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
import com.umeng.analytics.MobclickAgent;

import java.util.List;
import java.util.Map;

import net.calvaren.manhealth.R;
import net.calvaren.manhealth.api.ApiResponseResult;
import net.calvaren.manhealth.model.sns.TopicRevertRecord;
import net.calvaren.manhealth.service.MainService;
import net.calvaren.manhealth.service.SnsService;
import net.calvaren.manhealth.service.TaskType;
import net.calvaren.manhealth.sys.task.MABTaskItem;
import net.calvaren.manhealth.ui.common.CommonActivity;
import net.calvaren.manhealth.ui.common.NavInfo;
import net.calvaren.manhealth.ui.sns.AskChatActivity;
import net.calvaren.manhealth.utils.ImageUtil;

public class MyAskListActivity extends CommonActivity implements NavInfo.OnClickLeft {

    /**
     * Single adapter shared by the list view and refresh; refresh changes its records and then
     * calls notifyDataSetChanged itself.
     */
    private AskItemAdapter adapterAskItem;
    private static Gson gson = new GsonBuilder()
            .excludeFieldsWithoutExposeAnnotation()
            .setDateFormat("yyyy-MM-dd HH:mm:ss")
            .create();

    /**
     * Made visible in initView and hidden as soon as a topic-list result arrives, whether or not
     * that result succeeded.
     */
    private ProgressBar pbarLoading;

    @Override
    protected String tag() {
        return MyAskListActivity.class.getName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_ask_list);
        initView();
        MobclickAgent.onEvent(this, "personal_ask");
        // Sent after initView, so the adapter and progress bar exist before any result can reach
        // refresh.
        SnsService.getInstance().startSnsGetTopics(tag(), null, null, 0, 100);
    }

    private void initView() {
        NavInfo.initNav(this, null, getString(R.string.title_my_ask_list),
                getString(R.string.back), R.drawable.ic_back, 0, this, null);

        ListView lvAsk = (ListView) findViewById(R.id.my_ask_lv);
        adapterAskItem = new AskItemAdapter(this);
        lvAsk.setAdapter(adapterAskItem);
        lvAsk.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MobclickAgent.onEvent(MyAskListActivity.this, "personal_ask_item");
                TopicRevertRecord trr = (TopicRevertRecord)adapterAskItem.getItem(position);
                // Only a record with a reply can open the chat, because the doctor id, user id and
                // name passed along all come from the reply. The topic is sent both as its id and
                // as a serializable extra.
                if( null != trr && null != trr.getRevert() ) {
                    Intent intent = new Intent();
                    intent.setClass(MyAskListActivity.this, AskChatActivity.class);
                    intent.putExtra("topic-id", trr.getTopic().getId());
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("topic-record", trr.getTopic());
                    intent.putExtras(bundle);
                    intent.putExtra("doctor-id", trr.getRevert().getDoctorId());
                    intent.putExtra("doctor-uid", trr.getRevert().getUserId());
                    intent.putExtra("doctor-name", trr.getRevert().getUserName());
                    startActivity(intent);
                } else {
                    Toast.makeText(MyAskListActivity.this,
                            "当前还没有专家回复，请耐心等候", Toast.LENGTH_LONG).show();
                }
            }
        });

        pbarLoading = (ProgressBar) findViewById(R.id.loading_pbar);
        pbarLoading.setVisibility(View.VISIBLE);
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean refresh(int taskTypeId, Map<String, Object> params) {
        Log.d(tag(), "refresh - task: " + taskTypeId);

        switch(taskTypeId) {
            // An avatar download finished; unless params holds ret, local_path and extra, the
            // result is ignored.
            case TaskType.ASYNC_DOWNLOAD_IMAGE: {
                if( null == params ) {
                    Log.w(tag(), "can not get params");
                    return false;
                }

                if( !params.containsKey("ret") ) {
                    Log.w(tag(), "can not receive response!!!");
                    return false;
                }

                if( !params.containsKey("local_path") ||
                        !params.containsKey("extra") ) {
                    Log.w(tag(), "response lack local_path or extra!!!");
                    return false;
                }

                String localPath = (String)params.get("local_path");
                // "extra" carries the id of the topic the downloaded avatar belongs to
                int topicId = Integer.valueOf((String)params.get("extra"));
                // For example, extra "42" becomes 42 and selects the loaded topic with id 42. If
                // that topic was deleted or the list was replaced meanwhile, getRecord returns
                // null and the path is dropped. The reply is not null-checked because downloads
                // are only started for topics that have one.
                TopicRevertRecord trr = adapterAskItem.getRecord(topicId);
                if( null != trr ) {
                    trr.getRevert().setUserAvatarLocalPath(localPath);
                    adapterAskItem.notifyDataSetChanged();
                }
                break;
            }

            case TaskType.SNS_TOPIC_LIST: {
                // Hidden before any check so the spinner also stops on failed responses.
                pbarLoading.setVisibility(View.GONE);

                if( null == params ) {
                    Log.w(tag(), "can not get params");
                    return false;
                }

                if( null == params.get("api-resp-result") ) {
                    Log.w(tag(), "can not receive response!!!");
                    return false;
                }

                ApiResponseResult apr = ( ApiResponseResult ) params.get("api-resp-result");
                // Success needs result code 0, a data map and a topics key; anything else falls
                // through to the empty-list toast.
                if( apr.getResult() == 0 && null != apr.getData() && apr.getData().containsKey("topics") ) {
                    // The topics value is already parsed into generic objects, so it is turned
                    // back into JSON and parsed again with a TypeToken to get typed
                    // TopicRevertRecord objects through the @Expose-only Gson.
                    String sTopics = gson.toJson(apr.getData().get("topics"));
                    List<TopicRevertRecord> topicRevertRecords = gson.fromJson(sTopics,
                            new TypeToken<List<TopicRevertRecord>>() {
                    }.getType());

                    Log.i(tag(), "topics: " + topicRevertRecords);
                    if( null != topicRevertRecords ) {
                        for( TopicRevertRecord trr : topicRevertRecords ) {
                            // Downloads are requested only for topics with a reply and a non-empty
                            // avatar URL. The topic id travels as the download's extra so the
                            // image case above can match the file back to its topic.
                            if( null != trr.getRevert() ) {
                                String userAvatar = trr.getRevert().getUserAvatar();
                                if (null != userAvatar && userAvatar.length() > 0) {
                                    MainService.getInstance().asyncDownImage(tag(), "a",
                                            userAvatar, String.valueOf(trr.getTopic().getId()));
                                }
                            }
                        }
                        // The parsed list replaces any earlier one rather than being merged into
                        // it.
                        adapterAskItem.setRecords(topicRevertRecords);
                        adapterAskItem.notifyDataSetChanged();
                    }
                    return true;
                } else {
                    Toast.makeText(this, R.string.tip_my_ask_list_empty, Toast.LENGTH_LONG).show();
                }
                break;
            }

            // A delete result. A missing response and a missing task item both count as failure
            // and show the failure toast.
            case TaskType.SNS_TOPIC_REMOVE: {
                if( null == params || null == params.get("api-resp-result")) {
                    Log.w(tag(), "can not receive response!!!");
                    Toast.makeText(this, R.string.tip_ask_remove_failed, Toast.LENGTH_SHORT).show();
                    return false;
                }

                // The task item's extra param holds the deleted topic id as a string, e.g. "17".
                // It is parsed to 17 and removed from the adapter only when the server result code
                // is 0.
                MABTaskItem taskItem = (MABTaskItem)params.get("task");
                if( null == taskItem || null == taskItem.getExtraParam() ) {
                    Log.w(tag(), "exception, taskItem is null");
                    Toast.makeText(this, R.string.tip_ask_remove_failed, Toast.LENGTH_SHORT).show();
                    return false;
                }

                ApiResponseResult apr = ( ApiResponseResult ) params.get("api-resp-result");
                if( apr.getResult() == 0 ) {
                    Toast.makeText(this, R.string.tip_ask_remove_succ, Toast.LENGTH_SHORT).show();
                    if( adapterAskItem.remove(Integer.valueOf(taskItem.getExtraParam())) ) {
                        adapterAskItem.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.tip_ask_remove_failed, Toast.LENGTH_SHORT).show();
                }
                break;
            }

            default:
                break;
        }

        return false;
    }

    /**
     * List adapter over the topic records. records stays null until the first successful list
     * result, and getCount reports 0 until then.
     */
    class AskItemAdapter extends BaseAdapter {

        private Context context;
        private List<TopicRevertRecord> records;

        AskItemAdapter(Context context) {
            this.context = context;
        }

        /**
         * Linear search by topic id. Returns the first match, or null when no list is loaded or
         * nothing matches.
         */
        public TopicRevertRecord getRecord(int topicId) {
            if( null != records ) {
                for (TopicRevertRecord record : records) {
                    if (record.getTopic().getId() == topicId) {
                        return record;
                    }
                }
            }
            return null;
        }

        /**
         * Keeps the given list itself, so later remove calls change that same list; callers must
         * call notifyDataSetChanged afterwards.
         */
        public void setRecords(List<TopicRevertRecord> records) {
            this.records = records;
        }

        /**
         * Removes the first record with the topic id and reports whether one was found. The loop
         * breaks right after the removal so the for-each iterator never advances over the changed
         * list.
         */
        public boolean remove(int topicId) {
            boolean removed = false;
            if( null != records ) {
                for (TopicRevertRecord trr : records) {
                    if( trr.getTopic().getId() == topicId ) {
                        removed = true;
                        records.remove(trr);
                        break;
                    }
                }
            }
            return removed;
        }

        @Override
        public int getCount() {
            return records == null ? 0 : records.size();
        }

        @Override
        public Object getItem(int position) {
            // Positions come from the list view and the item click, which only use indexes below
            // getCount.
            return records.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are the positions, so they shift after a removal.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so each view below is given both its shown and hidden states
            // rather than relying on the inflated defaults.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.my_ask_item, null);
            }

            final TopicRevertRecord trr = (TopicRevertRecord)getItem(position);
            if( null != trr ) {
                SwipeLayout swipeLayout = (SwipeLayout)convertView.findViewById(R.id.item_swipe_layout);
                swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);

                TextView tvDelete = (TextView)convertView.findViewById(R.id.delete_tv);
                // The handler captures this row's record and is replaced each time a recycled row
                // is bound, so a delete targets the record currently shown.
                tvDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // This only sends the delete request; the row disappears when the result
                        // reaches refresh() under task SNS_TOPIC_REMOVE.
                        SnsService.getInstance().deleteAskItem(tag(), trr.getTopic().getId());
                    }
                });

                TextView tvContent = (TextView) convertView.findViewById(R.id.title_tv);
                tvContent.setText(trr.getTopic().getTitle());

                LinearLayout layoutReply = (LinearLayout)convertView.findViewById(R.id.reply_layout);

                // The reply block appears only when a reply with content exists; doctor name and
                // hospital are then hidden one by one when null.
                if( null != trr.getRevert() && null != trr.getRevert().getContent() ) {
                    layoutReply.setVisibility(View.VISIBLE);

                    TextView tvReply = (TextView) convertView.findViewById(R.id.reply_tv);
                    tvReply.setText(trr.getRevert().getContent());

                    TextView tvDoctorName = (TextView) convertView.findViewById(R.id.doctor_name_tv);
                    if (null != trr.getRevert().getUserName()) {
                        tvDoctorName.setVisibility(View.VISIBLE);
                        tvDoctorName.setText(trr.getRevert().getUserName());
                    } else {
                        tvDoctorName.setVisibility(View.GONE);
                    }

                    TextView tvHospital = (TextView) convertView.findViewById(R.id.hospital_tv);
                    if (null != trr.getRevert().getHospital()) {
                        tvHospital.setVisibility(View.VISIBLE);
                        tvHospital.setText(trr.getRevert().getHospital());
                    } else {
                        tvHospital.setVisibility(View.GONE);
                    }

                    ImageView ivDoctor = (ImageView) convertView.findViewById(R.id.doctor_avatar_iv);
                    String avatarLocalPath = trr.getRevert().getUserAvatarLocalPath();
                    // Once the download case has stored a local path, that file is decoded,
                    // cropped to a square and made circular. Before that, the bundled doctor_1
                    // drawable goes through the same two steps as a placeholder.
                    if (null != avatarLocalPath && avatarLocalPath.length() > 0) {
                        Bitmap dstBmp = ImageUtil.cropToSquare(BitmapFactory.decodeFile(avatarLocalPath));
                        ivDoctor.setImageBitmap(ImageUtil.getCircleBitmap(dstBmp));
                    } else {
                        Bitmap dstBmp = ImageUtil.cropToSquare(((BitmapDrawable)getResources().
                                getDrawable(R.drawable.doctor_1)).getBitmap());
                        ivDoctor.setImageBitmap(ImageUtil.getCircleBitmap(dstBmp));
                    }
                } else {
                    layoutReply.setVisibility(View.GONE);
                }
            }

            return convertView;
        }
    }

    @Override
    public void clickNavLeft() {
        finish();
    }
}
