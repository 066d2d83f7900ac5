/*
 * Singleton for knowledge content that init registers with MainService as an event receiver. A
 * content-list request first runs a background check of the local database and either answers from
 * it, by sending a synthetic success result through notifyTaskFinish, or starts a server task.
 * When that task's K_UPD_CONTENT_LIST event comes back through notify, the returned records are
 * tagged with the request's category and only unseen ids are inserted into the database. Detail
 * requests always go straight to a MainService task.
 */
package net.calvaren.manhealth.service;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.calvaren.manhealth.api.ApiResponseResult;
import net.calvaren.manhealth.db.MabDBMgr;
import net.calvaren.manhealth.model.knowledge.KnowledgeRecord;
import net.calvaren.manhealth.sys.task.MABTaskItem;
import net.calvaren.manhealth.sys.task.MABTaskPriority;

/**
 * 知识服务
 */
public class KnowledgeService implements IEventCallback {
    // 日志 TAG
    public static final String TAG = KnowledgeService.class.getName();

    // 单例实例
    private static KnowledgeService instance = new KnowledgeService();

    // Json Tools
    private static Gson gson = new GsonBuilder()
            .excludeFieldsWithoutExposeAnnotation()
            .setDateFormat("yyyy-MM-dd HH:mm:ss")
            .create();

    /**
     * 获取单例对象
     * @return
     */
    public static KnowledgeService getInstance() {
        return instance;
    }

    /**
     * 服务初始化
     * @return
     */
    public boolean init(Context ctx) {
        Log.d(TAG, "init");

        // 注册为事件通知接收器
        MainService.getInstance().regEventComp(this);

        return true;
    }

    /**
     * 获取知识内容列表
     * @param comp 调用方组件
     * @param catId 知识分类
     * @param count 获取条数
     * @param maxId 最大编号
     * @param sinceId 最小编号
     * @param extraParam 可以携带的返回参数
     * @return
     */
    public int startKnowledgeContentList(String comp, final int catId, final int count, final int maxId,
                                         final int sinceId, String extraParam) {
        int result = -1;

        if (comp == null || comp.length() == 0) {
            Log.w(TAG, "startKnowledgeContentList - invalid param [comp]");

        } else if (catId <= 0) {
            Log.w(TAG, "startKnowledgeContentList - invalid param [catId]");

        } else {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("cat_id", catId);
            params.put("count", count);
            // max_id and since_id are sent only when positive, while count is always sent, even
            // when it is 0.
            if (maxId > 0) {
                params.put("max_id", maxId);
            }
            if (sinceId > 0) {
                params.put("since_id", sinceId);
            }

            // Task type KNOWLEDGE_CONTENT_LIST. extraParam travels with the task back to the caller.
            final MABTaskItem taskItem = new MABTaskItem(TaskType.KNOWLEDGE_CONTENT_LIST, params, extraParam, MABTaskPriority.NORMAL, comp);

            // 首先检查本地数据库是否已经存在此数据
            new AsyncTask<MABTaskItem, Integer, Integer>() {
                // Shadows the outer taskItem; doInBackground sets it from params[0], which is the
                // same item passed to execute.
                private MABTaskItem taskItem;
                private List<KnowledgeRecord> lstKnowledge;

                @Override
                protected Integer doInBackground(MABTaskItem[] params) {
                    int result = 0;
                    taskItem = params[0];

                    // maxId 50 with sinceId 0 reads the local list for category and 50, and only
                    // if it is null or empty starts a server task. maxId 50 with sinceId 20 only
                    // reads the local range and never starts a server task. maxId 0 always starts
                    // a server task. Result 1 means a task was started.
                    if (maxId > 0 && sinceId == 0) {
                        // 检查本地是否有对应的数据
                        lstKnowledge = MabDBMgr.getInstance().getKnowledgeList(catId, maxId);
                        if (lstKnowledge == null || lstKnowledge.size() == 0) {
                            // 异步向服务器提出请求，并获取数据
                            MainService.getInstance().startTask(taskItem);
                            result = 1;
                        }

                    } else if (maxId > 0 && sinceId > 0) {
                        // 查询指定范围内的分类列表
                        lstKnowledge = MabDBMgr.getInstance().getKnowledgeList(catId, sinceId, maxId);

                    } else {
                        // 异步向服务器提出请求，并获取数据
                        MainService.getInstance().startTask(taskItem);
                        result = 1;
                    }

                    return result;
                }

                @Override
                protected void onPostExecute(Integer result) {
                    super.onPostExecute(result);

                    // Result 1 leaves the answer to the server task; result 0 with a non-null
                    // list, even an empty one, answers the caller from the database.
                    if (result == 0) {
                        if (lstKnowledge != null) {
                            Map<String, Object> data = new HashMap<String, Object>();
                            data.put("knowledges", lstKnowledge);

                            // Mimics a server reply with result 0 and a "knowledges" entry, so
                            // callers handle local and remote data the same way.
                            ApiResponseResult responseResult = new ApiResponseResult();
                            responseResult.setResult(0);
                            responseResult.setData(data);

                            MainService.getInstance().notifyTaskFinish(taskItem, responseResult);
                        }
                    }
                }
            }.execute(taskItem);

            // 0 means only that the request was queued; the background step can still end with no
            // answer when the local list is null.
            result = 0;
        }

        return result;
    }

    /**
     * 获取指定内容明细
     * @param comp 调用方组件
     * @param kid KID
     * @return
     */
    public int startKnowledgeDetail(String comp, int kid) {
        int result = -1;

        if (comp == null || comp.length() == 0) {
            Log.w(TAG, "startKnowledgeDetail - invalid param [comp]");

        } else if (kid <= 0) {
            Log.w(TAG, "startKnowledgeDetail - invalid param [kid]");

        } else {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("id", kid);

            // Task type KNOWLEDGE_CONTENT_DETAIL. The id as a string is the extra parameter.
            boolean bStart = MainService.getInstance().startTask(new MABTaskItem(TaskType.KNOWLEDGE_CONTENT_DETAIL, params, String.valueOf(kid), MABTaskPriority.NORMAL, comp));
            // Returns 0 only when MainService accepts the task, and -1 for a bad comp or a kid of
            // 0 or less.
            result = (bStart ? 0 : -1);
        }

        return result;
    }

    @Override
    public boolean notify(int eventType, Map<String, Object> params) {
        Log.d(TAG, "notify - eventType: " + eventType + "|params: " + params);

        // Only K_UPD_CONTENT_LIST is handled; other codes just log and return false.
        switch (eventType) {
            case EventType.K_UPD_CONTENT_LIST:
                // 内容列表更新完成事件
                if (params == null || params.get("api-resp-result") == null || params.get("task") == null) {
                    Log.w(TAG, "can not receive response!!!");

                } else {
                    // 取出网络获取数据请求返回结果
                    if (params.get("task") == null) {
                        Log.w(TAG, "can not get task param");

                    } else {
                        MABTaskItem taskItem = (MABTaskItem) params.get("task");
                        // Reads the category back from the original task's params, where it was
                        // stored as an autoboxed Integer.
                        int catId = (Integer)taskItem.getTaskParam().get("cat_id");

                        ApiResponseResult apr = (ApiResponseResult) params.get("api-resp-result");
                        if (apr.getResult() == 0 && apr.getData() != null && apr.getData().containsKey("knowledges")) {
                            String jsonKnowledges = gson.toJson(apr.getData().get("knowledges"));
                            // Round-trips the untyped "knowledges" value through JSON to get typed
                            // records.
                            List<KnowledgeRecord> records = gson.fromJson(jsonKnowledges, new TypeToken<List<KnowledgeRecord>>(){}.getType());
                            if (records != null && records.size() > 0) {
                                for (KnowledgeRecord kr : records) {
                                    // The category comes from the request, not from the response,
                                    // before the records are saved.
                                    kr.setCatId(catId);

                                    // 保存到数据库中
                                    if (MabDBMgr.getInstance().getKnowledge(kr.getId()) == null) {
                                        // 数据库中没有，则插入
                                        MabDBMgr.getInstance().insertKnowledge(kr);
                                    }
                                }
                            }
                        }
                    }
                }

                break;
        }

        // Returns false for every event, handled or not.
        return false;
    }
}
