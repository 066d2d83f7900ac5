/*
 * Lists question-and-reply records in a ListView and offers a way to ask a new question. initView
 * sets up the nav bar, attaches AskItemAdapter and fills it from addSampleQuestions, which builds
 * three fixed records. clickNavLeft closes the screen, while clickAsk opens AskActivity on top of
 * it, so back returns here.
 */
package net.calvaren.manhealth.ui.home;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.calvaren.manhealth.R;
import net.calvaren.manhealth.model.qa.RelatedQuestionRecord;
import net.calvaren.manhealth.ui.common.CommonActivity;
import net.calvaren.manhealth.ui.common.NavInfo;
import net.calvaren.manhealth.ui.sns.AskActivity;
import net.calvaren.manhealth.utils.ImageUtil;

/**
 * 问诊 - 相关问诊结果
 */
public class QuestionSearchResultActivity extends CommonActivity implements NavInfo.OnClickLeft {

    private AskItemAdapter adapterAskItem;

    @Override
    protected String tag() {
        return QuestionSearchResultActivity.class.getName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question_search_result);

        initView();
    }

    private void initView() {
        // Title and back text are resolved from string resources before the nav bar is built.
        NavInfo.initNav(this, null, getResources().getString(R.string.title_question_search_result),
                getResources().getString(R.string.back), R.drawable.ic_back, 0, this, null);

        ListView lvQuestion = (ListView) findViewById(R.id.question_lv);
        adapterAskItem = new AskItemAdapter(this);
        lvQuestion.setAdapter(adapterAskItem);

        // Records are added after setAdapter with no notifyDataSetChanged call; this still shows
        // them because it all happens in onCreate, before the list is first laid out and reads
        // getCount.
        addSampleQuestions();
    }

    /**
     * Opens the ask screen without finishing this one, unlike the search screen, so back returns
     * to these results.
     */
    public void clickAsk(View view) {
        Intent intent = new Intent();
        intent.setClass(this, AskActivity.class);
        startActivity(intent);
    }

    @Override
    public boolean refresh(int taskTypeId, Map<String, Object> params) {
        return false;
    }

    @Override
    public void clickNavLeft() {
        finish();
    }

    /**
     * Builds three records with the same fixed content and reply; addRecord keeps all three, since
     * duplicates are not filtered.
     */
    private void addSampleQuestions() {
        RelatedQuestionRecord rqr = new RelatedQuestionRecord();
        rqr.setContent("喉咙痛，咳嗽频繁，流鼻涕");
        rqr.setReply("就症状来看，应该是病毒细菌混合型感冒，需要服用头孢（如对头孢过敏的话，可以改用阿奇霉素）");
        adapterAskItem.addRecord(rqr);

        RelatedQuestionRecord rqr1 = new RelatedQuestionRecord();
        rqr1.setContent("喉咙痛，咳嗽频繁，流鼻涕");
        rqr1.setReply("就症状来看，应该是病毒细菌混合型感冒，需要服用头孢（如对头孢过敏的话，可以改用阿奇霉素）");
        adapterAskItem.addRecord(rqr1);

        RelatedQuestionRecord rqr2 = new RelatedQuestionRecord();
        rqr2.setContent("喉咙痛，咳嗽频繁，流鼻涕");
        rqr2.setReply("就症状来看，应该是病毒细菌混合型感冒，需要服用头孢（如对头孢过敏的话，可以改用阿奇霉素）");
        adapterAskItem.addRecord(rqr2);
    }

    /**
     * Backs the question list with an in-memory list of records in insertion order; null records
     * are dropped on add, and an item's id is its position.
     */
    class AskItemAdapter extends BaseAdapter {

        private List<RelatedQuestionRecord> records;
        private Context context;

        AskItemAdapter(Context context) {
            this.context = context;
            records = new ArrayList<>();
        }

        public void addRecord(RelatedQuestionRecord rqr) {
            if (rqr != null) {
                records.add(rqr);
            }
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
            // Reuses the recycled row when given and inflates my_ask_item only when none exists.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.my_ask_item, null);
            }

            RelatedQuestionRecord rqr = (RelatedQuestionRecord) getItem(position);
            if (rqr != null) {
                TextView tvContent = (TextView) convertView.findViewById(R.id.title_tv);
                tvContent.setText(rqr.getContent());
                TextView tvReply = (TextView) convertView.findViewById(R.id.reply_tv);
                tvReply.setText(rqr.getReply());

                // The avatar is taken from the doctor_1 drawable and passed through cropToSquare
                // and then getCircleBitmap each time a row is bound, so every row shows the same
                // picture.
                ImageView ivDoctor = (ImageView) convertView.findViewById(R.id.doctor_avatar_iv);
                Bitmap dstBmp = ImageUtil.cropToSquare(((BitmapDrawable)getResources().getDrawable(R.drawable.doctor_1)).getBitmap());
                ivDoctor.setImageBitmap(ImageUtil.getCircleBitmap(dstBmp));
            }

            return convertView;
        }

    }

}
