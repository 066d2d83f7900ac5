/*
 * Shows a query box with a search button and a list of suggested terms, and hands the chosen query
 * to QuestionSearchResultActivity under the extra "query". A typed query arrives through
 * clickSearch, a tapped tip through the list's item listener, and both start the results screen
 * and then finish this one, so back from the results does not return here. A TextWatcher on the
 * box sets the button label, and with an empty box the button closes the screen. The tips come
 * from addSampleTips, which fills SearchTipAdapter once during initView.
 */
package net.calvaren.manhealth.ui.home;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.calvaren.manhealth.R;
import net.calvaren.manhealth.ui.common.CommonActivity;

/**
 * 问诊 - 搜索
 */
public class HealthSearchActivity extends CommonActivity {

    private EditText etQuery;
    private Button btnSearch;

    /**
     * Holds the tip strings shown under the query box. Tapping one of them opens the results
     * screen for that tip.
     */
    private SearchTipAdapter adapterSearchTip;

    @Override
    protected String tag() {
        return HealthSearchActivity.class.getName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_health_search);

        initView();
    }

    /**
     * Wires all views in one pass; adapterSearchTip must be created and attached before
     * addSampleTips runs, since that method writes straight into it.
     */
    private void initView() {
        btnSearch = (Button) findViewById(R.id.search_btn);
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickSearch(v);
            }
        });
        etQuery = (EditText) findViewById(R.id.query_et);
        etQuery.addTextChangedListener(new TextWatcher() {

            // Holds the sequence handed to beforeTextChanged; afterTextChanged picks the button
            // label from its length rather than from s.
            private CharSequence temp;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                Log.d(tag(), "beforeTextChanged - s=" + s + "|start=" + start
                        + "|count:" + count + "|after:" + after);
                temp = s;
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.d(tag(), "onTextChanged - s=" + s + "|start=" + start
                        + "|count:" + count + "|before:" + before);
            }

            @Override
            public void afterTextChanged(Editable s) {
                Log.d(tag(), "afterTextChanged - s=" + s.toString() + "|temp=" + temp);
                // An empty box pairs with the cancel label because clickSearch closes the screen
                // when the query has length 0.
                if (temp.length() > 0) {
                    // label the button "search"
                    btnSearch.setText(R.string.search);
                } else {
                    // label the button "cancel"
                    btnSearch.setText(R.string.cancel);
                }
            }
        });

        ListView lvTip = (ListView) findViewById(R.id.tip_lv);
        adapterSearchTip = new SearchTipAdapter(this);
        lvTip.setAdapter(adapterSearchTip);
        lvTip.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped tip is sent unchanged as the query, and finish() drops this screen so
                // back from the results skips it.
                Intent intent = new Intent();
                intent.setClass(HealthSearchActivity.this, QuestionSearchResultActivity.class);
                intent.putExtra("query", (String) adapterSearchTip.getItem(position));
                startActivity(intent);
                finish();
            }
        });

        addSampleTips();
    }

    /**
     * Reads the box at click time. An empty box only closes the screen, matching the cancel label;
     * any other text is passed on untrimmed, so a single space (length 1) is still searched.
     */
    public void clickSearch(View view) {
        String query = etQuery.getText().toString();
        if (query == null || query.length() == 0) {
            finish();
            return;
        }

        Intent intent = new Intent();
        intent.setClass(this, QuestionSearchResultActivity.class);
        intent.putExtra("query", query);
        startActivity(intent);
        finish();
    }

    @Override
    public boolean refresh(int taskTypeId, Map<String, Object> params) {
        return false;
    }

    /**
     * Adds fixed terms and then notifies the adapter once, so the list redraws after all three are
     * in.
     */
    private void addSampleTips() {
        adapterSearchTip.addTip("前列腺");
        adapterSearchTip.addTip("萎缩");
        adapterSearchTip.addTip("食欲不振");

        adapterSearchTip.notifyDataSetChanged();
    }

    /**
     * Backs the tip ListView with an in-memory list of strings in insertion order; an item's id is
     * just its position.
     */
    class SearchTipAdapter extends BaseAdapter {

        private List<String> lstTips;
        private Context context;

        SearchTipAdapter(Context context) {
            lstTips = new ArrayList<>();
            this.context = context;
        }

        /**
         * Null or empty strings are skipped, so a stored position never holds null, while
         * duplicates are kept. The adapter does not notify on its own, so callers follow up with
         * notifyDataSetChanged.
         */
        public void addTip(String t) {
            if (t == null || t.length() == 0) {
                return;
            }
            lstTips.add(t);
        }

        @Override
        public int getCount() {
            return lstTips.size();
        }

        @Override
        public Object getItem(int position) {
            return lstTips.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled row when the ListView offers one and inflates only when none
            // exists; inflating with a null parent leaves the item root's layout_ attributes
            // unapplied.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.search_tip_item, null);
            }

            String tip = (String) getItem(position);
            if (tip != null) {
                TextView tvTip = (TextView) convertView.findViewById(R.id.tip_tv);
                tvTip.setText(tip);
            }

            return convertView;
        }

    }

}
