package net.calvaren.manhealth.service;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import net.calvaren.manhealth.sys.task.MABTaskItem;
import net.calvaren.manhealth.sys.task.MABTaskPriority;

/**
 * 姿势服务
 */
public class PostureService {
    // 日志 TAG
    public static final String TAG = PostureService.class.getName();

    // 单例实例
    private static PostureService instance = new PostureService();

    /**
     * 获取单例对象
     * @return
     */
    public static PostureService getInstance() {
        // Eagerly created single instance.
        return instance;
    }

    /**
     * 服务初始化
     * @return
     */
    public boolean init(Context ctx) {
        Log.d(TAG, "init");

        return true;
    }

    /**
     * 获取健康任务列表
     * @param comp 调用方组件
     * @return
     */
    public int startGetPostureList(String comp) {
        // 0 when startTask accepts the task. -1 on empty comp or refusal.
        int result = -1;

        if (comp == null || comp.length() == 0) {
            Log.w(TAG, "startGetPostureList - invalid param [comp]");

        } else {
            boolean bStart = MainService.getInstance().startTask(new MABTaskItem(TaskType.POSTURE_TASK_LIST, null, MABTaskPriority.NORMAL, comp));
            result = (bStart ? 0 : -1);
        }

        return result;
    }

    /**
     * 健康任务处理
     * @param comp 业务方组件
     * @param taskId 任务ID
     * @param status 任务状态
     * @return
     */
    public int startDealTask(String comp, int taskId, int status) {
        int result = -1;

        // Login is checked before comp, so userId 0 gives RET_START_SVC_NEED_AUTH even when comp
        // is also invalid.
        if (MainService.apiBaseParam.getUserId() == 0) {
            // 用户未登录
            result = MainService.RET_START_SVC_NEED_AUTH;

        } else {
            if (comp == null || comp.length() == 0) {
                Log.w(TAG, "startGetPostureList - invalid param [comp]");

            } else {
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("task_id", taskId);
                params.put("status", status);

                // Task type POSTURE_TASK_DEAL. taskId and status are not validated.
                boolean bStart = MainService.getInstance().startTask(new MABTaskItem(TaskType.POSTURE_TASK_DEAL, params, MABTaskPriority.NORMAL, comp));
                result = (bStart ? 0 : -1);
            }
        }

        return result;
    }

    /**
     * 获取勋章列表
     * @param comp 调用方组件
     * @return
     */
    public int startGetMedalList(String comp) {
        int result = -1;

        if (comp == null || comp.length() == 0) {
            Log.w(TAG, "startGetMedalList - invalid param [comp]");

        } else {
            // Task type POSTURE_MEDAL_LIST takes no parameters.
            boolean bStart = MainService.getInstance().startTask(new MABTaskItem(TaskType.POSTURE_MEDAL_LIST, null, MABTaskPriority.NORMAL, comp));
            result = (bStart ? 0 : -1);
        }

        return result;
    }
}
