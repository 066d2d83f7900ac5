/*
 * Constant names for refresh tasks: the extra parameter key, three string keys, and the task type
 * ids 100, 101 and 102.
 */
package net.calvaren.manhealth.sys.task;

public class RefreshParam {

    // 任务参数定义
    public static final String PARAM_EXTRA = "extra";

    public static final String PARAM_GET_TOKEN_1 = "token";
    public static final String PARAM_AUTH_RFID_1 = "auth-rfid";
    public static final String PARAM_GET_USER_1 = "user-info";

    // 定义任务类型，不能与网络中的任务类型冲突啊
    public static final int RT_GET_TOKEN = 100;
    public static final int RT_AUTH_RFID = 101;
    public static final int RT_GET_USER_INFO = 102;

}
