/*
 * Queues health-survey requests (survey lists, the popular list, history pages, single records,
 * latest report and report removal) as background tasks, reached through one shared instance. Each
 * method checks the comp argument, puts the request fields into a map, wraps them in an
 * MABTaskItem with a QA_SURVEY_ task type and NORMAL priority, and passes it to
 * MainService.startTask. It returns 0 if the task was accepted and -1 otherwise. Only the delete
 * method also requires a logged-in user; the read methods never check the user id.
 */
package net.calvaren.manhealth.service;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import net.calvaren.manhealth.sys.task.MABTaskItem;
import net.calvaren.manhealth.sys.task.MABTaskPriority;

public class SurveyService{
    /**
     * Log tag used by every method here; it is the fully qualified class name.
     */
    public final static String TAG = SurveyService.class.getName();
    /**
     * Created when the class loads, so getInstance always returns this same object.
     */
    private static SurveyService instance = new SurveyService();

    public static SurveyService getInstance() {
        return instance;
    }

    /**
     * Only logs and returns true.
     */
    public boolean init(Context context) {
        Log.d(TAG, "init");

        return true;
    }

    /**
     * 获取问卷打卡列表
     *
     * @param comp
     * @param surveyType 问卷类型
     * @return
     */
    public int startSurveyList(String comp,  int surveyType) {
        int retCode = -1;

        if (comp == null || comp.length() == 0) {
            Log.w(TAG, "startQaSurveyList - invalid param [comp]");
            return retCode;
        }

        Map<String, Object> params = new HashMap<String, Object>();
        // The survey type is sent as a string, for example 3 becomes "3", while other methods here
        // send ints.
        params.put("type", String.valueOf(surveyType));
        MABTaskItem taskItem = new MABTaskItem(TaskType.QA_SURVEY_LIST, params,
                MABTaskPriority.NORMAL, comp);
        if (MainService.getInstance().startTask(taskItem))
            retCode = 0;

        return retCode;
    }

    public int getPopularList(String comp) {
        int retCode = -1;

        if (comp == null || comp.length() == 0) {
            Log.w(TAG, "getPopularList - invalid param [comp]");
            return retCode;
        }

        // Has no request fields, so params is null instead of an empty map.
        MABTaskItem taskItem = new MABTaskItem(TaskType.QA_SURVEY_POPULAR_LIST,
                null, MABTaskPriority.NORMAL, comp);

        if (MainService.getInstance().startTask(taskItem))
            retCode = 0;

        return retCode;
    }

    /**
     * 获取问卷历史列表
     *
     * @param comp
     * @param offset
     * @param count
     * @return
     */
    public int startGetHistoryList(String comp, int count, int offset) {
        int retCode = -1;

        if (comp == null || comp.length() == 0) {
            Log.w(TAG, "startGetHistoryList - invalid param [comp]");
            return retCode;
        }

        // Both are checked: count 0 or offset -1 returns -1 with nothing queued. Callers must pass
        // count before offset, which is the reverse of the javadoc order.
        if (count <= 0 || offset < 0) {
            Log.w(TAG, "startGetHistoryList - invalid param [count || offset]");
            return retCode;
        }

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("count", count);
        params.put("offset", offset);
        MABTaskItem taskItem = new MABTaskItem(TaskType.QA_SURVEY_HIS_LIST,
                params, null, MABTaskPriority.NORMAL, comp);
        if (MainService.getInstance().startTask(taskItem))
            retCode = 0;

        return retCode;
    }

    /**
     * 获取问卷历史记录
     *
     * @param comp
     * @param recordId
     * @return
     */
    public int startGetUserSurveyRecord(String comp, int recordId) {
        int retCode = -1;

        if (comp == null || comp.length() == 0) {
            Log.w(TAG, "startGetUserSurveyRecord - invalid param [comp]");
            return retCode;
        }

        Map<String, Object> params = new HashMap<String, Object>();
        // recordId goes under the key "id" without a range check.
        params.put("id", recordId);
        MABTaskItem taskItem = new MABTaskItem(
                TaskType.QA_SURVEY_USER_RECORD, params, null,
                MABTaskPriority.NORMAL, comp);
        if (MainService.getInstance().startTask(taskItem))
            retCode = 0;

        return retCode;
    }

    /**
     * 获取用户最新健康档案
     *
     * @param comp
     * @param surveyId
     * @return
     */
    public int startGetUserLatestReport(String comp, int surveyId) {
        int retCode = -1;

        if (comp == null || comp.length() == 0) {
            Log.w(TAG, "startGetUserLatestReport - invalid param [comp]");
            return retCode;
        }

        Map<String, Object> params = new HashMap<String, Object>();
        // surveyId is sent as given, with no range check.
        params.put("survey_id", surveyId);
        MABTaskItem taskItem = new MABTaskItem(
                TaskType.QA_SURVEY_USER_LATEST, params, null,
                MABTaskPriority.NORMAL, comp);
        if (MainService.getInstance().startTask(taskItem))
            retCode = 0;

        return retCode;
    }

    /**
     * 删除用户健康档案
     *
     * @param comp
     * @param reportId
     * @return
     */
    public int deleteUserSurveyReport(String comp, int reportId) {
        int retCode = -1;

        // The only method here that requires a logged-in user; it returns RET_START_SVC_NEED_AUTH
        // before any other check.
        if (MainService.apiBaseParam.getUserId() == 0) {
            retCode = MainService.RET_START_SVC_NEED_AUTH;
            return retCode;
        }

        if (comp == null || comp.length() == 0) {
            Log.w(TAG, "deleteUserReport - invalid param [comp]");
            return retCode;
        }

        if (reportId <= 0) {
            Log.w(TAG, "deleteUserReport - invalid param [reportId]");
            return retCode;
        }

        Map<String, Object> params = new HashMap<String, Object>();
        // The id goes under record_id and also as the extra string; for example, 42 gives the
        // param 42 and the extra "42".
        params.put("record_id", reportId);
        MABTaskItem taskItem = new MABTaskItem(
                TaskType.QA_SURVEY_USER_REPORT_REMOVE, params,
                String.valueOf(reportId), MABTaskPriority.NORMAL, comp);
        if (MainService.getInstance().startTask(taskItem))
            retCode = 0;

        return retCode;
    }
}
