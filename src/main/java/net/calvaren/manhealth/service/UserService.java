/*
 * Queues user account requests (device info upload, password change, favourite lookup, add, remove
 * and list, and body type) as background tasks, reached through one shared instance. Each request
 * method checks its arguments, puts the fields into a map, wraps them in an MABTaskItem with
 * NORMAL priority and passes it to MainService.startTask, returning 0 once the task is accepted.
 * Password changes first hash both passwords with the static helpers. The login-form hash mixes in
 * the current session token, so the result depends on MainService.apiBaseParam at the moment of
 * the call.
 */
package net.calvaren.manhealth.service;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import net.calvaren.manhealth.model.common.DeviceInfo;
import net.calvaren.manhealth.sys.task.MABTaskItem;
import net.calvaren.manhealth.sys.task.MABTaskPriority;
import net.calvaren.manhealth.utils.HashUtil;

public class UserService {
    /**
     * Log tag for this class; it is the fully qualified class name.
     */
    public final static String TAG = UserService.class.getName();

    /**
     * Created when the class loads, so every caller shares this one instance.
     */
    private static UserService instance = new UserService();

    public static UserService getInstance() {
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
     * 上报统计信息
     * @param comp
     * @param deviceInfo 统计信息
     * @return
     */
    public int commitDeviceInfo(String comp, DeviceInfo deviceInfo){
        // No login check here, unlike the password and favourite methods.
        int retCode = -1;

        if (comp == null || comp.length() == 0) {
            Log.w(TAG, "commitDeviceInfo - invalid param [comp]");
            return retCode;
        }

        // A null deviceInfo returns -2, so callers can tell it apart from the -1 for a bad comp.
        if (deviceInfo == null) {
            Log.w(TAG, "commitDeviceInfo - invalid param [deviceInfo]");
            return -2;
        }

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("", deviceInfo);
        MABTaskItem taskItem = new MABTaskItem(TaskType.COMMIT_DEVICE, params,
                MABTaskPriority.NORMAL, comp);
        if (MainService.getInstance().startTask(taskItem)) {
            retCode = 0;
        }

        return retCode;
    }

    /**
     * 登录密码加密
     * @param srcPassword
     * @return
     */
    public static String encryptLoginPwd(String srcPassword){
        String targetPwd = null;
        // A null or empty password gives null instead of a hash.
        if(srcPassword==null || srcPassword.length()==0) return targetPwd;
        // Hashes twice: the registration-form hash of the password, followed by the current
        // session token, is hashed again with the same arguments. The result changes whenever the
        // session token changes.
        targetPwd = HashUtil.md5(HashUtil.md5(srcPassword, 2, 1)+
                MainService.apiBaseParam.getSessionToken(), 2, 1);

        return targetPwd;
    }

    /**
     * 注册密码加密
     * @param srcPassword
     * @return
     */
    public static String encryptRegPwd(String srcPassword){
        String targetPwd = null;
        if(srcPassword==null || srcPassword.length()==0) return targetPwd;
        // A single md5 pass with the same arguments as the inner step of encryptLoginPwd, so a
        // login hash always builds on this value.
        targetPwd = HashUtil.md5(srcPassword, 2, 1);

        return targetPwd;
    }

    /**
     * 修改密码
     *
     * @param comp
     * @param old_pass
     * @param new_pass
     * @return
     */
    public int changePassword(String comp, String old_pass, String new_pass){
        int retCode = -1;

        // Requires a logged-in user before any argument is checked.
        if (MainService.apiBaseParam.getUserId() == 0) {
            retCode = MainService.RET_START_SVC_NEED_AUTH;
            return retCode;
        }

        if(comp == null || comp.length() == 0){
            Log.w(TAG,"changePassword - invalid param [comp]");
            return retCode;
        }

        // equals("") rejects the same empty strings as the length checks used elsewhere.
        if(old_pass == null || old_pass.equals("")){
            Log.w(TAG,"changePassword - invalid param [old_pass]");
            return retCode;
        }
        if(new_pass == null || new_pass.equals("")){
            Log.w(TAG,"changePassword - invalid param [new_pass]");
            return retCode;
        }

        Map<String, Object> params = new HashMap<String, Object>();
        // The old password is sent in login form, tied to the session token, and the new one in
        // registration form, matching the two static helpers.
        params.put("old_password",encryptLoginPwd(old_pass));
        params.put("new_password", encryptRegPwd(new_pass));
        MABTaskItem taskItem = new MABTaskItem(TaskType.CHANGE_PASSWORD, params,
                MABTaskPriority.NORMAL, comp);
        if (MainService.getInstance().startTask(taskItem)){
            retCode = 0;
        }

        return retCode;
    }


    /**
     * 判断内容是否收藏
     *
     * @param comp
     * @param contentId
     * @param type
     * @return
     */
    public int isContentFavored(String comp, int type, int contentId) {
        int retCode = -1;

        if (MainService.apiBaseParam.getUserId() == 0) {
            retCode = MainService.RET_START_SVC_NEED_AUTH;
            return retCode;
        }

        if (comp == null || comp.length() == 0) {
            Log.w(TAG, "isContentFavored - invalid param [comp]");
            return retCode;
        }

        // Type 0 is accepted; only negative types are rejected.
        if (type < 0) {
            Log.w(TAG, "isContentFavored - invalid param [type]");
            return retCode;
        }

        // Content ids must be positive.
        if (contentId <= 0) {
            Log.w(TAG, "isContentFavored - invalid param [contentId]");
            return retCode;
        }

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("type", type);
        params.put("id", contentId);
        MABTaskItem taskItem = new MABTaskItem(TaskType.U_FAVORED_CONTENT,
                params, MABTaskPriority.NORMAL, comp);

        if (MainService.getInstance().startTask(taskItem))
            retCode = 0;

        return retCode;
    }

    /**
     * 收藏内容
     *
     * @param comp
     * @param contentId
     * @param type
     * @return
     */
    public int favorContent(String comp, int type, int contentId) {
        int retCode = -1;

        if (MainService.apiBaseParam.getUserId() == 0) {
            retCode = MainService.RET_START_SVC_NEED_AUTH;
            return retCode;
        }

        if (comp == null || comp.length() == 0) {
            Log.w(TAG, "favorContent - invalid param [comp]");
            return retCode;
        }

        if (type < 0) {
            Log.w(TAG, "favorContent - invalid param [type]");
            return retCode;
        }

        if (contentId <= 0) {
            Log.w(TAG, "favorContent - invalid param [contentId]");
            return retCode;
        }

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("type", type);
        params.put("id", contentId);
        // Uses the same type and id fields as isContentFavored; only the task type differs.
        MABTaskItem taskItem = new MABTaskItem(TaskType.U_FAVOR_ADD, params,
                MABTaskPriority.NORMAL, comp);
        if (MainService.getInstance().startTask(taskItem))
            retCode = 0;

        return retCode;
    }

    /**
     * 取消收藏内容
     *
     * @param comp
     * @param contentId
     * @param type
     * @return
     */
    public int unfavorContent(String comp, int type, int contentId) {
        int retCode = -1;

        if (MainService.apiBaseParam.getUserId() == 0) {
            retCode = MainService.RET_START_SVC_NEED_AUTH;
            return retCode;
        }

        if (comp == null || comp.length() == 0) {
            Log.w(TAG, "unfavorContent - invalid param [comp]");
            return retCode;
        }

        if (type < 0) {
            Log.w(TAG, "unfavorContent - invalid param [type]");
            return retCode;
        }

        if (contentId <= 0) {
            Log.w(TAG, "unfavorContent - invalid param [contentId]");
            return retCode;
        }

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("type", type);
        params.put("id", contentId);
        // The content id also goes in as the extra string, for example 7 becomes "7".
        MABTaskItem taskItem = new MABTaskItem(TaskType.U_FAVOR_DEL, params,
                String.valueOf(contentId), MABTaskPriority.NORMAL, comp);
        if (MainService.getInstance().startTask(taskItem))
            retCode = 0;

        return retCode;
    }

    /**
     * 获取我的收藏列表
     *
     * @param comp
     * @param type
     * @return
     */
    public int getFavorList(String comp, int type) {
        int retCode = -1;

        // No login check, unlike adding or removing favourites.
        if (comp == null || comp.length() == 0) {
            Log.w(TAG, "getFavorList - invalid param [comp]");
            return retCode;
        }

        // Type 0 is allowed here, as in the other favourite methods.
        if (type < 0) {
            Log.w(TAG, "getFavorList - invalid param [type]");
            return retCode;
        }

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("type", type);
        MABTaskItem taskItem = new MABTaskItem(TaskType.U_FAVOR_LIST, params,
                MABTaskPriority.NORMAL, comp);

        if (MainService.getInstance().startTask(taskItem))
            retCode = 0;

        return retCode;
    }

    /**
     * 获取人体体质
     * @param comp
     * @return
     */
    public  int strip(String comp){
        int retCode = -1;

        if (comp == null || comp.length() == 0) {
            Log.w(TAG, "strip - invalid param [comp]");
            return retCode;
        }

        // Has no request fields, so params is null; comp is the only argument checked.
        MABTaskItem taskItem = new MABTaskItem(TaskType.U_STRIP,
                null, MABTaskPriority.NORMAL, comp);

        if (MainService.getInstance().startTask(taskItem))
            retCode = 0;

        return retCode;
    }

}
