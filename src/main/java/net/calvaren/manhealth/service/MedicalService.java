/*
 * Singleton that turns each medical query into a MABTaskItem at NORMAL priority with the caller's
 * comp, and hands it to MainService.startTask. Each start method returns 0 when MainService
 * accepts the task and -1 when it does not, or when comp is null or empty, or another checked
 * argument is out of range. Results reach the caller through the task machinery, not through this
 * class, whose notify does nothing.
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
 * 医疗服务
 */
public class MedicalService implements IEventCallback {
    // 日志 TAG
    public static final String TAG = MedicalService.class.getName();

    // 单例实例
    private static MedicalService instance = new MedicalService();

    /**
     * 获取单例对象
     * @return
     */
    public static MedicalService getInstance() {
        return instance;
    }

    /**
     * 服务初始化
     * @return
     */
    public boolean init(Context ctx) {
        Log.d(TAG, "init");

        // Unlike KnowledgeService, init does not register this service with MainService for
        // events.
        return true;
    }

    /**
     * 获取疾病清单
     * @param comp 调用方组件
     * @param count 获取个数
     * @param offset 推移个数
     * @return
     */
    public int startMedicalGetSickList(String comp, int count, int offset) {
        int result = -1;

        if (comp == null || comp.length() == 0) {
            Log.w(TAG, "startMedicalGetSickList - invalid param [comp]");

        } else {
            Map<String, Object> params = new HashMap<String, Object>();
            // count and offset are sent as given, with no range check, so zero or negative values
            // reach the task.
            params.put("count", count);
            params.put("offset", offset);

            // Task type MEDICAL_SICK_LIST, no extra parameter.
            boolean bStart = MainService.getInstance().startTask(new MABTaskItem(TaskType.MEDICAL_SICK_LIST, params, MABTaskPriority.NORMAL, comp));
            // bStart is MainService's answer on accepting the task; it says nothing about whether
            // the query later succeeds.
            result = (bStart ? 0 : -1);
        }

        return result;
    }

    /**
     * 获取所有人体部位清单
     * @param comp 调用方组件
     * @return
     */
    public int startMedicalGetParts(String comp) {
        int result = -1;

        if (comp == null || comp.length() == 0) {
            Log.w(TAG, "startMedicalGetParts - invalid param [comp]");

        } else {
            // Task type MEDICAL_BODY_PART_LIST takes no parameters.
            boolean bStart = MainService.getInstance().startTask(new MABTaskItem(TaskType.MEDICAL_BODY_PART_LIST, null, MABTaskPriority.NORMAL, comp));
            result = (bStart ? 0 : -1);
        }

        return result;
    }

    /**
     * 获取指定人体部位清单
     * @param comp 调用方组件
     * @param partId 部位ID
     * @return
     */
    public int startMedicalGetSymptomsOfPart(String comp, int partId) {
        int result = -1;

        if (comp == null || comp.length() == 0) {
            Log.w(TAG, "startMedicalGetSymptomsOfPart - invalid param [comp]");

        } else if (partId <= 0) {
            Log.w(TAG, "startMedicalGetSymptomsOfPart - invalid param [partId]");

        } else {
            Map<String, Object> params = new HashMap<String, Object>();
            // The part id travels twice: as "body_id" in params and as its decimal string in the
            // extra parameter, e.g. 12 and "12".
            params.put("body_id", partId);

            boolean bStart = MainService.getInstance().startTask(new MABTaskItem(TaskType.MEDICAL_SYMPTOMS_OF_PART, params, String.valueOf(partId), MABTaskPriority.NORMAL, comp));
            result = (bStart ? 0 : -1);
        }

        return result;
    }

    /**
     * 获取所有部位下的所有的症状
     * @param comp 调用方组件
     * @return
     */
    public int startGetAllSymptomsOfAllParts(String comp) {
        int result = -1;

        if (comp == null || comp.length() == 0) {
            Log.w(TAG, "startGetAllSymptomsOfAllParts - invalid param [comp]");

        } else {
            // Task type MEDICAL_SYMPTOMS_OF_ALL_PARTS takes no parameters.
            boolean bStart = MainService.getInstance().startTask(new MABTaskItem(TaskType.MEDICAL_SYMPTOMS_OF_ALL_PARTS, null, MABTaskPriority.NORMAL, comp));
            result = (bStart ? 0 : -1);
        }

        return result;
    }

    /**
     * 疾病检测
     * @param comp 调用方组件
     * @param symptoms 指定症状
     * @return
     */
    public int startMedicalSickCheck(String comp, List<String> symptoms) {
        int result = -1;

        if (comp == null || comp.length() == 0) {
            Log.w(TAG, "startMedicalSickCheck - invalid param [comp]");

        } else if (symptoms == null || symptoms.size() == 0) {
            Log.w(TAG, "startMedicalSickCheck - invalid param [symptoms]");

        } else {
            Map<String, Object> params = new HashMap<String, Object>();
            // The caller's list is stored by reference, so changing it before the task runs
            // changes what is sent.
            params.put("symptoms", symptoms);

            // Task type MEDICAL_SICK_CHECK with a null extra parameter.
            boolean bStart = MainService.getInstance().startTask(new MABTaskItem(TaskType.MEDICAL_SICK_CHECK, params, null, MABTaskPriority.NORMAL, comp));
            result = (bStart ? 0 : -1);
        }

        return result;
    }

    /**
     * 获取指定疾病的介绍信息
     * @param comp 调用方组件
     * @param sickId 疾病ID
     * @return
     */
    public int startMedicalGetSickInfo(String comp, int sickId) {
        int result = -1;
        // Unlike the other id-based methods, sickId is not checked, so 0 or a negative id still
        // starts a task.
        if (comp == null || comp.length() == 0) {
            Log.w(TAG, "startMedicalGetSickInfo - invalid param [comp]");

        } else {
            Map<String, Object> params = new HashMap<String, Object>();
            // The id is sent as a string, e.g. 305 becomes "305", while other ids here are boxed
            // ints.
            params.put("sick_id", String.valueOf(sickId));

            // Task type MEDICAL_SICK_INFO.
            boolean bStart = MainService.getInstance().startTask(new MABTaskItem(TaskType.MEDICAL_SICK_INFO, params, MABTaskPriority.NORMAL, comp));
            result = (bStart ? 0 : -1);
        }

        return result;
    }

    /**
     * 获取指定疾病的治疗信息
     * @param comp 调用方组件
     * @param sickCode 疾病代码
     * @return
     */
    public int startMedicalGetSickMedicine(String comp, String sickCode) {
        int result = -1;
        if (comp == null || comp.length() == 0) {
            Log.w(TAG, "startMedicalGetSickMedicine - invalid param [comp]");

        } else if (sickCode == null || sickCode.length() == 0) {
            Log.w(TAG, "startMedicalGetSickMedicine - invalid param [sickCode]");

        } else {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("sick_code", sickCode);

            // Task type MEDICAL_SICK_MEDICINE_LIST. The same sick_code parameter goes to
            // MEDICAL_SICK_HOSPITAL_LIST, so only the task type tells the two requests apart.
            boolean bStart = MainService.getInstance().startTask(new MABTaskItem(TaskType.MEDICAL_SICK_MEDICINE_LIST, params, MABTaskPriority.NORMAL, comp));
            result = (bStart ? 0 : -1);
        }

        return result;
    }

    /**
     * 获取指定疾病的医院信息
     * @param comp 调用方组件
     * @param sickCode 疾病代码
     * @return
     */
    public int startMedicalGetSickHospital(String comp, String sickCode) {
        int result = -1;
        if (comp == null || comp.length() == 0) {
            Log.w(TAG, "startMedicalGetSickHospital - invalid param [comp]");

        } else if (sickCode == null || sickCode.length() == 0) {
            Log.w(TAG, "startMedicalGetSickHospital - invalid param [sickCode]");

        } else {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("sick_code", sickCode);

            // Same params and key as the medicine request, so the two differ only by task type.
            boolean bStart = MainService.getInstance().startTask(new MABTaskItem(TaskType.MEDICAL_SICK_HOSPITAL_LIST, params, MABTaskPriority.NORMAL, comp));
            result = (bStart ? 0 : -1);
        }

        return result;
    }

    @Override
    public boolean notify(int eventType, Map<String, Object> params) {
        // Always returns false.
        return false;
    }
}
