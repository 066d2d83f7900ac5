/*
 * Key names for task parameters that name the task's user.
 */
package net.calvaren.manhealth.sys.task;

public class MABTaskParam {

    // 使用用户名约定新的任务对应的用户
    public static final String PARAM_UNAME = "uname";

    // 直接指定用户UID的情况，该参数的有效性高于用户名参数
    public static final String PARAM_UID = "uid";

}
