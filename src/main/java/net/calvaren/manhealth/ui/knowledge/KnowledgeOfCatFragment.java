/*
 * Shows one category's knowledge records in a pull-to-refresh list, paged with a tappable footer.
 * Every list request goes through KnowledgeService with this fragment's tag and a load-type tag,
 * "latest" or "more". refresh() receives KNOWLEDGE_CONTENT_LIST replies. It reads that load type
 * back from the task, parses the records and widens minId/maxId. The adapter then puts the records
 * at the head or the tail after dropping ids already shown. The fragment instance keeps minId,
 * maxId, hasMore and isFirstLoaded across view recreation, while each new view gets a new, empty
 * adapter.
 */
package net.calvaren.manhealth.ui.knowledge;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.calvaren.manhealth.R;
import net.calvaren.manhealth.api.ApiResponseResult;
import net.calvaren.manhealth.model.knowledge.KnowledgeRecord;
import net.calvaren.manhealth.service.FileService;
import net.calvaren.manhealth.service.KnowledgeService;
import net.calvaren.manhealth.service.TaskType;
import net.calvaren.manhealth.sys.task.MABTaskItem;
import net.calvaren.manhealth.ui.common.CommonFragment;
import net.calvaren.manhealth.ui.common.PullToRefreshListView;

public class KnowledgeOfCatFragment extends CommonFragment {
    private static Gson gson = new GsonBuilder()
            .excludeFieldsWithoutExposeAnnotation()
            .setDateFormat("yyyy-MM-dd HH:mm:ss")
            .create();

    /**
     * Page size sent with every list request, whether latest, pull-to-refresh or more.
     */
    private static final int DEFAULT_COUNT = 50;
    private static final String INTENT_PARAM_HAS_MORE = "has-more";

    /**
     * Sent as the last request argument and compared in refresh() against the task's extra param,
     * which picks head or tail insertion.
     */
    private static final String LOAD_LATEST = "latest";
    private static final String LOAD_MORE = "more";

    /**
     * Read by tag() and every request. It is not kept in the saved state bundle, and without
     * setCatId it stays 0.
     */
    private int catId;

    private PullToRefreshListView lvKnowledge;
    private KnowledgeItemAdapter adapterKnowledge;

    private FrameLayout frameLayoutMore;

    private LinearLayout layoutLoadingMore;
    private TextView tvMore;

    private ProgressBar pbarLoading;

    private LinearLayout layoutFailed;

    /**
     * Set false only when a reply is missing while the list is empty, and set true whenever
     * records arrive. Here it only gates adding the footer.
     */
    private boolean hasMore = true;

    /**
     * minId and maxId start as sentinels meaning no record received yet; updateIdBounds() narrows
     * them from every record that arrives. Neither bound is saved in onSaveInstanceState, only
     * hasMore.
     */
    private int minId = Integer.MAX_VALUE;
    private int maxId = 1;
    private boolean isFirstLoaded = true;

    /**
     * Call before the view is created, since onCreateView sends its first request and builds its
     * tag from this value.
     */
    public void setCatId(int catId) {
        this.catId = catId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(tag(), "onCreateView - cat: " + this.catId);

        View v = inflater.inflate(R.layout.fragment_knowledge_of_cat, container, false);

        this.lvKnowledge = (PullToRefreshListView) v.findViewById(R.id.knowledge_lv);

        // A new adapter starts empty on every view creation, while the id bounds survive in the
        // fragment. The request below is what refills it.
        this.adapterKnowledge = new KnowledgeItemAdapter(this.getActivity());
        this.lvKnowledge.setAdapter(this.adapterKnowledge);

        this.lvKnowledge.setOnRefreshListener(this.refreshListener);

        this.pbarLoading = (ProgressBar) v.findViewById(R.id.loading_pbar);
        this.pbarLoading.setVisibility(View.VISIBLE);

        this.layoutFailed = (LinearLayout) v.findViewById(R.id.load_failed_layout);
        this.layoutFailed.setVisibility(View.GONE);

        // Inflated without a parent and not shown until the first reply with records adds it as
        // the list footer.
        this.frameLayoutMore = (FrameLayout) LayoutInflater.from(this.getActivity()).inflate(R.layout.knowledge_item_more, null);
        this.layoutLoadingMore = (LinearLayout) this.frameLayoutMore.findViewById(R.id.loading_layout);
        this.layoutLoadingMore.setVisibility(View.GONE);
        this.tvMore = (TextView) this.frameLayoutMore.findViewById(R.id.more);

        this.frameLayoutMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The spinner replaces the "more" text until refresh() swaps them back on any
                // KNOWLEDGE_CONTENT_LIST reply, including a failure.
                layoutLoadingMore.setVisibility(View.VISIBLE);
                tvMore.setVisibility(View.GONE);

                KnowledgeService.getInstance().startKnowledgeContentList(tag(), catId, DEFAULT_COUNT, minId, 0, LOAD_MORE);
            }
        });

        this.isFirstLoaded = true;

        // Only hasMore is restored. Its default stays true when the bundle lacks the key.
        if (savedInstanceState != null) {
            this.hasMore = savedInstanceState.getBoolean(INTENT_PARAM_HAS_MORE, true);
        }

        // Both bounds are still sentinels, so no record has arrived yet. The request asks from 0
        // with maxId 1.
        if (this.maxId == 1 && this.minId == Integer.MAX_VALUE) {
            KnowledgeService.getInstance().startKnowledgeContentList(
                    tag(),
                    this.catId,
                    DEFAULT_COUNT,
                    0,
                    this.maxId,
                    LOAD_LATEST);
        } else {
            // This instance already holds records but its list is new and empty. The request
            // carries both bounds, and the reply goes down the "latest" path, landing at the head.
            KnowledgeService.getInstance().startKnowledgeContentList(
                    tag(),
                    this.catId,
                    DEFAULT_COUNT,
                    this.minId,
                    this.maxId,
                    LOAD_LATEST);
        }

        return v;
    }

    @Override
    protected String tag() {
        // Appending catId gives each category's fragment its own tag, for example
        // "...KnowledgeOfCatFragment-3".
        return KnowledgeOfCatFragment.class.getName() + "-" + this.catId;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.d(tag(), "onSaveInstanceState - cat: " + this.catId);
        super.onSaveInstanceState(outState);

        outState.putBoolean(INTENT_PARAM_HAS_MORE, this.hasMore);
    }

    /**
     * Asks for records around the current maxId. For example, after ids 101..150 were loaded,
     * maxId is 150. Anything that repeats a shown id is dropped by the adapter before insertion.
     */
    private PullToRefreshListView.OnRefreshListener refreshListener = new PullToRefreshListView.OnRefreshListener() {
        @Override
        public void onRefresh() {
            Log.i(tag(), "refresh latest knowledge ...");
            KnowledgeService.getInstance().startKnowledgeContentList(
                    tag(),
                    catId,
                    DEFAULT_COUNT,
                    0,
                    maxId,
                    LOAD_LATEST);
        }
    };

    @Override
    public boolean refresh(int taskTypeId, Map<String, Object> params) {
        boolean updated = false;
        Log.d(tag(), "refresh - taskType: " + taskTypeId);

        switch (taskTypeId) {
            // Only KNOWLEDGE_CONTENT_LIST is handled; any other type leaves the view untouched and
            // returns false.
            case TaskType.KNOWLEDGE_CONTENT_LIST:
                // Runs on every list reply, success or not, so the initial spinner and the pull
                // indicator never stay stuck.
                this.pbarLoading.setVisibility(View.GONE);

                this.lvKnowledge.onRefreshCompleted();

                // 停止加载更多
                this.layoutLoadingMore.setVisibility(View.GONE);
                this.tvMore.setVisibility(View.VISIBLE);

                // A missing reply shows the failure layout only when nothing is listed yet. With
                // rows already shown it is just logged.
                if (params == null || params.get("api-resp-result") == null || params.get("task") == null) {
                    Log.w(tag(), "can not receive response!!!");
                    if (this.adapterKnowledge.getCount() == 0) {
                        this.layoutFailed.setVisibility(View.VISIBLE);
                        this.hasMore = false;
                    }
                } else {
                    MABTaskItem taskItem = (MABTaskItem) params.get("task");
                    String loadType = taskItem.getExtraParam();

                    ApiResponseResult apr = (ApiResponseResult) params.get("api-resp-result");
                    // An error code or missing "knowledges" key on a "more" request removes the
                    // footer, so no further "more" request can be made from this view. A failed
                    // "latest" request changes nothing.
                    if (apr.getResult() != 0 || apr.getData() == null || !apr.getData().containsKey("knowledges")) {
                        if (loadType.equals(LOAD_MORE)) {
                            this.lvKnowledge.removeFooterView(this.frameLayoutMore);
                        }
                    } else {
                        // The map value is a generic parsed structure, so it is serialized and
                        // re-parsed to get typed records.
                        String jsonKnowledges = gson.toJson(apr.getData().get("knowledges"));
                        List<KnowledgeRecord> records = gson.fromJson(jsonKnowledges, new TypeToken<List<KnowledgeRecord>>() {
                        }.getType());
                        // An empty page changes nothing, keeps the footer and returns false.
                        if (records != null && records.size() > 0) {
                            // Bounds are widened before duplicates are dropped. For example, with
                            // minId 50 a page of ids 40 and 45 sets minId to 40 even if both were
                            // already shown.
                            this.updateIdBounds(records);

                            // Any other load type still widens the bounds and notifies the list,
                            // but inserts nothing.
                            if (loadType.equals(LOAD_LATEST)) {
                                this.adapterKnowledge.headRecords(records);
                            } else if (loadType.equals(LOAD_MORE)) {
                                this.adapterKnowledge.appendRecords(records);
                            }

                            this.adapterKnowledge.notifyDataSetChanged();
                            // Records arrived, so an earlier failure no longer holds.
                            this.layoutFailed.setVisibility(View.GONE);
                            this.hasMore = true;

                            // The footer is added once per created view. onCreateView resets
                            // isFirstLoaded because the new list has no footer.
                            if (this.isFirstLoaded && this.hasMore) {
                                this.lvKnowledge.addFooterView(this.frameLayoutMore);
                                this.isFirstLoaded = false;
                            }

                            updated = true;
                        }
                    }
                }
                break;
        }
        return updated;
    }

    /**
     * Scans every record against both bounds. Starting from MAX_VALUE and 1, ids 120, 118 and 130
     * give maxId 130 and minId 118. Ids of 1 or less can never raise maxId.
     */
    private void updateIdBounds(List<KnowledgeRecord> lstKnowledges) {
        if (lstKnowledges != null && lstKnowledges.size() != 0) {
            for (KnowledgeRecord kr : lstKnowledges) {
                if (kr.getId() > this.maxId) {
                    this.maxId = kr.getId();
                }

                if (kr.getId() < this.minId) {
                    this.minId = kr.getId();
                }
            }
        }
    }

    /**
     * Holds rows in display order. listKnowledge stays null until the first non-empty page.
     */
    class KnowledgeItemAdapter extends BaseAdapter {
        private Context context;
        private List<KnowledgeRecord> listKnowledge;

        KnowledgeItemAdapter(Context context) {
            this.context = context;
        }

        /**
         * Keeps each record whose id is not yet listed, checking every record against the whole
         * list. Repeats inside the same batch are not compared with each other, so both copies are
         * kept. Callers create listKnowledge before calling, and null input returns null.
         */
        private List<KnowledgeRecord> distinct(List<KnowledgeRecord> records) {
            List<KnowledgeRecord> afterLstKnowledges = null;
            if (records == null) {
                ;
            } else {
                afterLstKnowledges = new ArrayList<KnowledgeRecord>();
                for (KnowledgeRecord kr : records) {
                    boolean exists = false;
                    for (KnowledgeRecord krExists : this.listKnowledge) {
                        if (kr.getId() == krExists.getId()) {
                            exists = true;
                            break;
                        }
                    }

                    if (!exists) {
                        afterLstKnowledges.add(kr);
                    }
                }
            }

            return afterLstKnowledges;
        }

        public void appendRecords(List<KnowledgeRecord> records) {
            if (records != null && records.size() != 0) {
                if (this.listKnowledge == null) {
                    this.listKnowledge = new ArrayList<KnowledgeRecord>();
                }

                this.listKnowledge.addAll(this.distinct(records));
            }
        }

        public void headRecords(List<KnowledgeRecord> records) {
            if (records != null && records.size() != 0) {
                if (this.listKnowledge == null) {
                    this.listKnowledge = new ArrayList<KnowledgeRecord>();
                }

                // Index 0 puts the whole batch above existing rows, keeping the batch's own order.
                this.listKnowledge.addAll(0, this.distinct(records));
            }
        }

        @Override
        public int getCount() {
            return this.listKnowledge == null ? 0 : this.listKnowledge.size();
        }

        @Override
        public Object getItem(int position) {
            // Only reached when getCount is above 0, so listKnowledge is not null here.
            return this.listKnowledge.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are positions, not record ids, so they shift when records are headed in.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reused rows get their listener, texts and image set again below, so they never show
            // a previous record.
            if (convertView == null) {
                convertView = LayoutInflater.from(this.context).inflate(R.layout.knowledge_item, null);
            }

            final KnowledgeRecord kr = (KnowledgeRecord) this.getItem(position);
            if (kr != null) {
                // The listener captures this row's record, so a tap opens the record currently
                // bound. The record is passed whole as an intent extra.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent();
                        intent.setClass(getActivity(), KnowledgeDetailWebActivity.class);
                        intent.putExtra("knowledge", kr);
                        startActivity(intent);
                    }
                });

                TextView tvTitle = (TextView) convertView.findViewById(R.id.title_tv);
                tvTitle.setText(kr.getTitle());

                TextView tvDesc = (TextView) convertView.findViewById(R.id.desc_tv);
                tvDesc.setText(kr.getDesc());

                // The stored thumb path is turned into a full URL by FileService, and the image
                // loader shows it asynchronously in the row.
                String remoteUrl = FileService.getInstance().getRemoteUrl("k", kr.getThumbUrl());
                ImageView ivThumb = (ImageView) convertView.findViewById(R.id.thumb_iv);
                ImageLoader.getInstance().displayImage(remoteUrl, ivThumb);
            }

            return convertView;
        }
    }
}
