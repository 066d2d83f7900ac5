/*
 * Shows the user's saved health articles in a list, where each row has a title, a description, a
 * round thumbnail and a delete action revealed by swiping. Creating the view asks UserService for
 * the saved list, and the answer comes back through refresh() as U_FAVOR_LIST. That case hides the
 * spinner, turns the "favors" data into KnowledgeRecord objects and hands them to the adapter.
 * Tapping delete sends an unfavor request, and refresh() with U_FAVOR_DEL then drops the record
 * whose id rides in the task's extra parameter. Tapping a row opens the detail page with that
 * record.
 */
package net.calvaren.manhealth.ui.personal;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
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

import java.util.List;
import java.util.Map;

import net.calvaren.manhealth.R;
import net.calvaren.manhealth.api.ApiResponseResult;
import net.calvaren.manhealth.model.knowledge.KnowledgeRecord;
import net.calvaren.manhealth.service.FileService;
import net.calvaren.manhealth.service.TaskType;
import net.calvaren.manhealth.service.UserService;
import net.calvaren.manhealth.sys.task.MABTaskItem;
import net.calvaren.manhealth.ui.common.CommonFragment;
import net.calvaren.manhealth.ui.knowledge.KnowledgeDetailWebActivity;
import net.calvaren.manhealth.utils.ImageUtil;

/**
 * 收藏的健康这列表
 */
public class FavorKnowledgeListFragment extends CommonFragment {
    private static Gson gson = new GsonBuilder()
            .excludeFieldsWithoutExposeAnnotation()
            .setDateFormat("yyyy-MM-dd HH:mm:ss")
            .create();
    /**
     * Created in onCreateView, then shared by the row click handler and both refresh() cases,
     * which replace or shrink its list.
     */
    private KnowledgeItemAdapter adapterKnowledge;
    /** 是否已经加载数据 */
    private boolean isFirstLoaded = true;
    /** 加载进度条 */
    private ProgressBar pbarLoading;
    /** 加载失败提示布局 */
    private LinearLayout layoutFailed;
    /** 加载更多的底部区域 */
    private FrameLayout frameLayoutMore;
    /** 加载更多文字TextView */
    private TextView tvMore;
    /** 正在加载更多提示布局 */
    private LinearLayout layoutLoadingMore;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The list view is created here, and so is the adapter; refresh() relies on both.
        View view = inflater.inflate(R.layout.fragment_favor_knowledge_list, container, false);

        ListView lvKnowledge = (ListView)view.findViewById(R.id.knowledge_lv);
        adapterKnowledge = new KnowledgeItemAdapter(getActivity());
        lvKnowledge.setAdapter(adapterKnowledge);
        lvKnowledge.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MobclickAgent.onEvent(getActivity(), "personal_favor_item");
                // The position indexes straight into the adapter's record list.
                KnowledgeRecord kr = (KnowledgeRecord) adapterKnowledge.getItem(position);
                Intent intent = new Intent();
                //跳转到健康详情页
                intent.setClass(getActivity(), KnowledgeDetailWebActivity.class);
                // The whole record goes to the detail page under the key "knowledge", not just its
                // id.
                intent.putExtra("knowledge",kr);
                startActivity(intent);
            }
        });
        // The view starts with the spinner shown and the failure panel hidden; the U_FAVOR_LIST
        // case in refresh() hides the spinner and may reveal the panel.
        pbarLoading = (ProgressBar)view.findViewById(R.id.loading_pbar);
        pbarLoading.setVisibility(View.VISIBLE);
        layoutFailed = (LinearLayout)view.findViewById(R.id.load_failed_layout);
        layoutFailed.setVisibility(View.GONE);
        //加载更多布局
        frameLayoutMore = (FrameLayout)LayoutInflater.from(getActivity()).inflate(R.layout.knowledge_item_more,null);
        layoutLoadingMore = (LinearLayout)frameLayoutMore.findViewById(R.id.loading_layout);
        layoutLoadingMore.setVisibility(View.GONE);
        tvMore = (TextView)frameLayoutMore.findViewById(R.id.more);
        frameLayoutMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //加载更多逻辑，待实现
                layoutLoadingMore.setVisibility(View.VISIBLE);
                tvMore.setVisibility(View.GONE);
            }
        });

        // Sent every time the view is created, so coming back to this fragment reloads the list.
        // The result is handled in refresh() under case U_FAVOR_LIST.
        UserService.getInstance().getFavorList(tag(),0);

        return view;
    }

    @Override
    protected String tag() {
        // Used as the log tag and passed as the first argument of every UserService call in this
        // fragment.
        return FavorKnowledgeListFragment.class.getName();
    }

    @Override
    public boolean refresh(int taskTypeId, Map<String, Object> params) {
        // Stays false unless a favor list with at least one record is loaded; deletes return false
        // even when they succeed.
        boolean result = false;
        Log.d(tag(),"refresh - taskType: "+taskTypeId+" | params: "+params);
        switch (taskTypeId){
            case TaskType.U_FAVOR_DEL:
                //收藏连接取消完成
                if(null!=params&&params.get("api-resp-result")!=null){
                    MABTaskItem taskItem = (MABTaskItem)params.get("task");
                    // The extra parameter carries the deleted record's id as text; Integer.valueOf
                    // throws NumberFormatException if it is not a whole number.
                    if(null!=taskItem&&null!=taskItem.getExtraParam()){
                        ApiResponseResult apr = (ApiResponseResult)params.get("api-resp-result");
                        // A result of 0 means success; any other value shows the failure toast and
                        // leaves the list unchanged.
                        if(apr.getResult()==0){
                            Toast.makeText(getActivity(), R.string.tip_favor_cancel_succ,Toast.LENGTH_SHORT).show();
                            //从收藏夹中删除
                            if(adapterKnowledge.removeKnowledge(Integer.valueOf(taskItem.getExtraParam()))){
                                // The list is redrawn only when a record with that id was actually
                                // found and removed; for example, an id already gone leaves the
                                // rows as they are.
                                adapterKnowledge.notifyDataSetChanged();
                            }
                        }else{
                            Toast.makeText(getActivity(), R.string.tip_favor_cancel_failed,Toast.LENGTH_SHORT).show();
                        }
                    }else{
                        Log.w(tag(),"exception, taskItem is null");
                        Toast.makeText(getActivity(), R.string.tip_favor_cancel_failed,Toast.LENGTH_SHORT).show();
                    }
                }else{
                    Log.w(tag(),"can not receive response!!!");
                    Toast.makeText(getActivity(), R.string.tip_favor_cancel_failed,Toast.LENGTH_SHORT).show();
                }

                break;
            case TaskType.U_FAVOR_LIST:
                //收藏列表加载完成
                pbarLoading.setVisibility(View.GONE);
                if(null!=params && params.get("api-resp-result")!=null){
                    ApiResponseResult apr = (ApiResponseResult)params.get("api-resp-result");
                    if(apr.getResult()==0 && apr.getData()!=null &&apr.getData().containsKey("favors")){
                        // The "favors" value comes back as a generic structure, so it is written
                        // back to JSON and read again with a TypeToken to get a typed
                        // List<KnowledgeRecord>.
                        String jsonKnowledges = gson.toJson(apr.getData().get("favors"));
                        List<KnowledgeRecord> records = gson.fromJson(jsonKnowledges,
                                new TypeToken<List<KnowledgeRecord>>(){}.getType());
                        // An empty or null list shows neither records nor the failure panel, so
                        // the view stays blank; the panel appears only for a non-zero result,
                        // missing data or a missing "favors" key.
                        if(null!=records&&records.size()>0){
                            //加载成功
                            adapterKnowledge.setRecords(records);
                            adapterKnowledge.notifyDataSetChanged();
                            if(isFirstLoaded){
                                isFirstLoaded = false;
                            }
                            result = true;
                        }
                    }else{
                        layoutFailed.setVisibility(View.VISIBLE);
                    }
                }else{
                    Log.w(tag(),"can not receive response!!!");
                    layoutFailed.setVisibility(View.VISIBLE);
                }
                break;
        }
        return result;
    }


    /**
     * Holds the records for the list; until setRecords is called the list is null and getCount
     * reports 0 rows.
     */
    class KnowledgeItemAdapter extends BaseAdapter{

        private Context context;
        private List<KnowledgeRecord> records;

        KnowledgeItemAdapter(Context context){
            this.context = context;
        }

        public void setRecords(List<KnowledgeRecord> records) {
            // Keeps the caller's list itself, so removeKnowledge changes that same list.
            this.records = records;
        }
        public KnowledgeRecord getKnowledge(int kid){
            // Scans in order and returns the first record with the given id, or null when none
            // matches.
            for(KnowledgeRecord knowledge : records){
                if(knowledge.getId()==kid) return knowledge;
            }
            return null;
        }

        public boolean removeKnowledge(int kid){
            boolean removed = false;
            for(KnowledgeRecord kr : records){
                if(null!=kr){
                    if(kr.getId() == kid){
                        // Removing from the list inside a for-each loop is fine here only because
                        // the break right after it leaves the loop before the iterator moves on;
                        // only the first match is removed.
                        records.remove(kr);
                        removed = true;
                        break;
                    }
                }
            }
            return removed;
        }

        @Override
        public int getCount() {
            return records==null?0:records.size();
        }

        @Override
        public Object getItem(int position) {
            return records.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is just the position, not the record's id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if(convertView==null){
                // Reused rows skip inflation, so every view below is bound again on each call.
                convertView = LayoutInflater.from(context).inflate(R.layout.favor_knowledge_item,null);
            }
            final KnowledgeRecord kr = (KnowledgeRecord) getItem(position);
            if(kr != null){
                //显示删除菜单的布局
                SwipeLayout swipeLayout = (SwipeLayout)convertView.findViewById(R.id.item_swipe_layout);
                // In LayDown mode the delete view stays put while the row's top layer slides away
                // over it.
                swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);

                //删除点击操作
                final TextView tvDelete = (TextView)convertView.findViewById(R.id.delete_tv);
                // The listener is set again on every bind, so a reused row deletes the record it
                // shows now, which is the captured final kr.
                tvDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The row stays until the server confirms; removal happens in refresh()
                        // under U_FAVOR_DEL.
                        UserService.getInstance().unfavorContent(tag(), 0, kr.getId());
                    }
                });

                TextView tvTitle = (TextView) convertView.findViewById(R.id.title_tv);
                tvTitle.setText(kr.getTitle());
                TextView tvDesc = (TextView) convertView.findViewById(R.id.desc_tv);
                tvDesc.setText(kr.getDesc());
                final ImageView ivThumb = (ImageView) convertView.findViewById(R.id.thumb_iv);
                // Loads asynchronously, and the bitmap is shown cropped to a circle when it
                // arrives, unless the row was reused for another record meanwhile. Failure and
                // cancel are only logged, and the image view stays empty.
                ivThumb.setImageDrawable(null);
                // The tag stores this row's URL, and the completion callback checks it to see
                // whether the row still shows the same record.
                ivThumb.setTag(FileService.getInstance().getRemoteUrl("k",kr.getThumbUrl()));
                ImageLoader.getInstance().loadImage((String) ivThumb.getTag(),
                        new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String s, View view) {
                                Log.d(tag(),"onLoadingStarted - "+s);
                            }

                            @Override
                            public void onLoadingFailed(String s, View view, FailReason failReason) {
                                Log.d(tag(),"onLoadingFailed - "+s+"|"+failReason);
                            }

                            @Override
                            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                                Log.d(tag(),"onLoadingComplete - "+s);
                                // If the row was bound to another record while loading, its tag
                                // holds a different URL and this late bitmap is dropped.
                                if(!s.equals(ivThumb.getTag())) return;
                                ivThumb.setImageBitmap(ImageUtil.getCircleBitmap(bitmap));
                            }

                            @Override
                            public void onLoadingCancelled(String s, View view) {
                                Log.d(tag(),"onLoadingCancelled - "+s);
                            }
                        }
                );
            }

            return convertView;
        }
    }
}
