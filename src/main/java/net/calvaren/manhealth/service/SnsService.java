/*
 * Builds and queues community requests (topic lists, topic details, posting, replies, related
 * questions and topic removal) as background tasks, reached through one shared instance. Each
 * public request method follows the same order: check that a user is logged in, check the comp
 * argument, put the server fields into a map, wrap it in an MABTaskItem with an SNS_ task type and
 * NORMAL priority, then hand it to MainService.startTask. The methods return at once with a status
 * code rather than a result. startCommitQuestion builds a topic and calls the nine-argument
 * startSnsCommitTopic. The event callback is implemented but reacts to nothing.
 */
package net.calvaren.manhealth.service;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.calvaren.manhealth.sys.task.MABTaskItem;
import net.calvaren.manhealth.sys.task.MABTaskPriority;

/**
 * 社区服务
 * @see TaskType 中 SNS_xx 系列任务类型
 */
public class SnsService implements IEventCallback {
    /**
     * Log tag for every message written by this class; it is the fully qualified class name.
     */
    public final static String TAG = SnsService.class.getName();

    /**
     * Created when the class loads, so getInstance never returns null and needs no locking.
     */
    private static SnsService instance = new SnsService();

    public static SnsService getInstance() {
        return instance;
    }

    /**
     * Sets nothing up; it only logs and reports success, so calling it more than once does no
     * harm.
     */
    public boolean init(Context context) {
        Log.d(TAG, "init");
        return true;
    }

    /**
     * 获取帖子列表
     * @param comp
     * @param startTime 指定起始时间
     * @param endTime 指定结束时间
     * @param offset 获取起始位置
     * @param count 获取数量
     * @return
     */
    public int startSnsGetTopics(String comp, String startTime, String endTime,
                                  int offset, int count) {
        // Stays -1 unless startTask accepts the task, so -1 covers both a bad comp argument and a
        // task that was refused.
        int retCode = -1;

        // The login check runs first, so a call with no user and an empty comp returns
        // RET_START_SVC_NEED_AUTH, not -1.
        if (MainService.apiBaseParam.getUserId() == 0) {
            retCode = MainService.RET_START_SVC_NEED_AUTH;
            return retCode;
        }

        if (comp == null || comp.length() == 0) {
            Log.w(TAG, "startSnsGetTopics - invalid param [comp]");
            return retCode;
        }

        // Filters are added only when set. For example, offset 0 is sent but offset -1 is not, and
        // count 0 is left out, so the server's defaults apply to whatever is missing.
        Map<String, Object> params = new HashMap<String, Object>();
        if (startTime != null && startTime.length() > 0) {
            params.put("start_time", startTime);
        }
        if (endTime != null && endTime.length() > 0) {
            params.put("end_time", endTime);
        }
        if (offset >= 0) {
            params.put("offset", offset);
        }
        if (count > 0) {
            params.put("count", count);
        }
        MABTaskItem taskItem = new MABTaskItem(TaskType.SNS_TOPIC_LIST, params,
                MABTaskPriority.NORMAL, comp);
        // A true result only means the task was queued. The topic list itself comes back later
        // through the task system, addressed by comp.
        if (MainService.getInstance().startTask(taskItem))
            retCode = 0;

        return retCode;
    }

    /**
     * 获取帖子详情
     * @param comp
     * @param topicId 待获取的帖子ID
     * @return
     */
    public int getTopic(String comp, int topicId) {
        int retCode = -1;

        if (MainService.apiBaseParam.getUserId() == 0) {
            retCode = MainService.RET_START_SVC_NEED_AUTH;
            return retCode;
        }

        if (comp == null || comp.length() == 0) {
            Log.w(TAG, "getTopic - invalid param [comp]");
            return retCode;
        }

        Map<String, Object> params = new HashMap<String, Object>();
        // topicId is not range-checked here, unlike in startSnsSendRevert and deleteAskItem, so 0
        // or negative ids are sent as they are.
        params.put("topic_id", topicId);
        MABTaskItem taskItem = new MABTaskItem(TaskType.SNS_TOPIC_INFO, params,
                MABTaskPriority.NORMAL, comp);
        if (MainService.getInstance().startTask(taskItem))
            retCode = 0;

        return retCode;
    }

    /**
     * 发帖
     *
     * @param comp
     * @param age
     * @param doctorId
     * @param remark
     * @return
     */
    public int startSnsCommitTopic(String comp, int groupId, int type, String title,
                                    String content, List<String> attachments, int age,
                                    int doctorId, String remark) {
        // Full form of publishing, used for expert questions. It sends the same fields as the
        // seven-argument overload plus age and doctor_id, which are always sent, even as 0.
        int retCode = -1;

        if (MainService.apiBaseParam.getUserId() == 0) {
            retCode = MainService.RET_START_SVC_NEED_AUTH;
            return retCode;
        }

        if (comp == null || comp.length() == 0) {
            Log.w(TAG, "startSnsCommitTopic - invalid param [comp]");
            return retCode;
        }

        Map<String, Object> params = new HashMap<String, Object>();
        // group_id, title, content and type always go into the map even when null, because HashMap
        // accepts null values. Only remark and attachment are left out when empty.
        params.put("group_id", groupId);
        params.put("title", title);
        params.put("content", content);
        params.put("type", type);
        params.put("age", age);
        params.put("doctor_id", doctorId);
        if (remark != null && remark.length() > 0) {
            params.put("remark", remark);
        }
        if (attachments != null && attachments.size() > 0) {
            params.put("attachment", attachments);
        }
        MABTaskItem taskItem = new MABTaskItem(TaskType.SNS_PUBLISH_TOPIC,
                params, MABTaskPriority.NORMAL, comp);
        if (MainService.getInstance().startTask(taskItem))
            retCode = 0;

        return retCode;
    }

    /**
     * 发布帖子
     * @param comp
     * @param title
     * @param content
     * @param attachments
     * @param remark
     * @return
     */
    public int startSnsCommitTopic(String comp, int groupId, int type, String title,
                                   String content, List<String> attachments, String remark) {
        // Same checks and task type as the nine-argument overload, but it never sends age or
        // doctor_id.
        int retCode = -1;

        if (MainService.apiBaseParam.getUserId() == 0) {
            retCode = MainService.RET_START_SVC_NEED_AUTH;
            return retCode;
        }

        if (comp == null || comp.length() == 0) {
            Log.w(TAG, "startSnsCommitTopic - invalid param [comp]");
            return retCode;
        }

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("group_id", groupId);
        params.put("title", title);
        params.put("content", content);
        params.put("type", type);
        if (remark != null && remark.length() > 0) {
            params.put("remark", remark);
        }
        if (attachments != null && attachments.size() > 0) {
            params.put("attachment", attachments);
        }
        MABTaskItem taskItem = new MABTaskItem(TaskType.SNS_PUBLISH_TOPIC,
                params, MABTaskPriority.NORMAL, comp);
        if (MainService.getInstance().startTask(taskItem))
            retCode = 0;

        return retCode;
    }

    /**
     * 咨询位于专家问诊组的帖子
     * @param comp
     * @param age
     * @param doctorId
     * @param content
     * @param attachments
     * @return
     */
    public int startCommitQuestion(String comp, int age, int doctorId,
                                    String content, List<String> attachments) {
        int retCode = -1;

        if (MainService.apiBaseParam.getUserId() == 0) {
            retCode = MainService.RET_START_SVC_NEED_AUTH;
            return retCode;
        }

        if (comp == null || comp.length() == 0) {
            Log.w(TAG, "startCommitQuestion - invalid param [comp]");
            return retCode;
        }

        // Content is required here because the title is built from it; the generic publish methods
        // do not check it.
        if (content == null || content.length() == 0) {
            Log.w(TAG, "startCommitQuestion - invalid param [content]");
            return retCode;
        }
        // 标题取内容的前20个字符
        String title = content;
        // Title example: a 25-character question gives a title of its first 20 chars (UTF-16
        // units), and a 12-character question is used whole as its title.
        if (content.length() > 20) {
            title = content.substring(0, 20);
        }
        // Posts with group 10000 and type 1 and a null remark, so no remark key is sent. The login
        // and comp checks run again inside, and that method's return code is passed back
        // unchanged.
        retCode = startSnsCommitTopic(comp, 10000,
                1, title, content,
                attachments, age, doctorId, null);

        return retCode;
    }

    /**
     * 获取帖子回复列表
     *
     * @param comp
     * @param topicId 目标帖子ID
     * @return
     */
    public int startSnsGetRevertList(String comp, int topicId) {
        int retCode = -1;

        if (MainService.apiBaseParam.getUserId() == 0) {
            retCode = MainService.RET_START_SVC_NEED_AUTH;
            return retCode;
        }

        if (comp == null || comp.length() == 0) {
            Log.w(TAG, "startSnsGetRevertList - invalid param [comp]");
            return retCode;
        }

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("topic_id", topicId);
        // Asks for up to 1000 replies in one request instead of paging with offset.
        params.put("count", 1000);
        MABTaskItem taskItem = new MABTaskItem(
                TaskType.SNS_TOPIC_REVERT_LIST, params, MABTaskPriority.NORMAL,
                comp);
        if (MainService.getInstance().startTask(taskItem))
            retCode = 0;

        return retCode;
    }

    /**
     * 回复帖子
     *
     * @param comp
     * @param topicId
     * @param content
     * @param attachments
     */
    public int startSnsSendRevert(String comp, int topicId, String content,
                                   List<String> attachments, String extraParam) {
        int retCode = -1;

        if (MainService.apiBaseParam.getUserId() == 0) {
            retCode = MainService.RET_START_SVC_NEED_AUTH;
            return retCode;
        }

        if (comp == null || comp.length() == 0) {
            Log.w(TAG, "startSnsSendRevert - invalid param [comp]");
            return retCode;
        }

        // A topic id of 0 or below is rejected before any task is built.
        if (topicId <= 0) {
            Log.w(TAG, "startSnsSendRevert - invalid param [topicId]");
            return retCode;
        }

        // Only rejected when both are null. Text-only or attachment-only replies pass, and the
        // missing one is still put into the map as a null value.
        if (content == null && attachments == null) {
            Log.w(TAG,
                    "startSnsSendRevert - invalid param [content] & [attachments]");
            return retCode;
        }

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("topic_id", topicId);
        params.put("content", content);
        params.put("attachment", attachments);

        // Uses the five-argument constructor, which carries extraParam unchanged next to the
        // params.
        MABTaskItem taskItem = new MABTaskItem(TaskType.SNS_SEND_REVERT,
                params, extraParam, MABTaskPriority.NORMAL, comp);
        if (MainService.getInstance().startTask(taskItem)) {
            retCode = 0;
        }

        return retCode;
    }

    /**
     * 获取相关问题
     *
     * @param comp
     * @param lstSymptom
     * @return
     */
    public int startGetRelativeQuestion(String comp, List<String> lstSymptom) {
        int retCode = -1;

        if (MainService.apiBaseParam.getUserId() == 0) {
            retCode = MainService.RET_START_SVC_NEED_AUTH;
            return retCode;
        }

        if (comp == null || comp.length() == 0) {
            Log.w(TAG, "startGetRelativeQuestion - invalid param [comp]");
            return retCode;
        }

        if (lstSymptom == null || lstSymptom.size() == 0) {
            Log.w(TAG,
                    "startGetRelativeQuestion - invalid param [lstSymptom]");
            return retCode;
        }

        Map<String, Object> params = new HashMap<String, Object>();
        // The symptom list is sent under "content", and type is fixed at 1.
        params.put("content", lstSymptom);
        params.put("type", 1);

        MABTaskItem taskItem = new MABTaskItem(
                TaskType.SNS_RELATION_QUESTIONS, params, null,
                MABTaskPriority.NORMAL, comp);
        if (MainService.getInstance().startTask(taskItem))
            retCode = 0;

        return retCode;
    }

    /**
     * 删除我的提问
     *
     * @param comp
     * @param topicId
     * @return
     */
    public int deleteAskItem(String comp, int topicId) {
        int retCode = -1;

        if (MainService.apiBaseParam.getUserId() == 0) {
            retCode = MainService.RET_START_SVC_NEED_AUTH;
            return retCode;
        }

        if (comp == null || comp.length() == 0) {
            Log.w(TAG, "deleteAskItem - invalid param [comp]");
            return retCode;
        }

        // Removal needs a positive id, like sending a reply.
        if (topicId <= 0) {
            Log.w(TAG, "deleteAskItem - invalid param [topicId]");
            return retCode;
        }

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("topic_id", topicId);
        // The topic id also goes in as the extra string, alongside the topic_id param.
        MABTaskItem taskItem = new MABTaskItem(TaskType.SNS_TOPIC_REMOVE,
                params, String.valueOf(topicId), MABTaskPriority.NORMAL, comp);
        if (MainService.getInstance().startTask(taskItem))
            retCode = 0;

        return retCode;
    }

    /**
     * Ignores eventType and params and returns false for every event.
     */
    @Override
    public boolean notify(int eventType, Map<String, Object> params) {
        return false;
    }
}
