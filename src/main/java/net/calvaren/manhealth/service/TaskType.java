/*
 * Defines the int codes that identify each kind of background task; service methods pass them to
 * MABTaskItem. The codes are grouped by module in numeric ranges: user account codes below 100,
 * favourites at 100 to 103, body type at 300, surveys at 1000s, community at 2000s, medical at
 * 3000s with experts at 3500s, knowledge at 4000s, settings at 5000, posture at 6000s, other at
 * 7000s and health plans at 8000s. All values here are distinct, and a new code must not reuse
 * one.
 */
package net.calvaren.manhealth.service;

/**
 * 任务类型
 *
 * 以模块服务为前缀进行分组
 */
public class TaskType {
    /******************************************************
     * 用户中心
     ******************************************************/
    public final static int GET_TOKEN = 60;
    /**
     * The user account codes run from 60 to 71, one per request.
     */
    public final static int USER_STAGE = 61;
    public final static int GET_USER_INFO = 62;
    public final static int LOGIN = 63;
    public final static int REGISTER = 64;
    public final static int UPLOAD_AVATAR = 65;
    public final static int DOWNLOAD_AVATAR = 66;
    public final static int GET_CAPTCHA = 67;
    public final static int ASYNC_DOWNLOAD_IMAGE = 68;
    public final static int GET_AUTH_CODE_OF_PASSWORD = 69;
    public final static int RESET_PASSWORD_WITH_CODE = 70;
    public final static int CHANGE_PASSWORD = 71;
    /**
     * Belongs to the user account group but uses 50, below that group's 60 to 71 run.
     * UserService.commitDeviceInfo queues it.
     */
    public final static int COMMIT_DEVICE = 50;

    /******************************************************
     * 健康问卷
     ******************************************************/
    public final static int QA_SURVEY_LIST = 1000;
    /**
     * The survey codes 1000 to 1005 are the ones SurveyService queues.
     */
    public static final int QA_SURVEY_HIS_LIST = 1001;
    public static final int QA_SURVEY_USER_RECORD = 1002;
    public static final int QA_SURVEY_USER_LATEST = 1003;
    public static final int QA_SURVEY_USER_REPORT_REMOVE = 1004;
    public static final int QA_SURVEY_POPULAR_LIST = 1005;

    /******************************************************
     * 健康社区
     ******************************************************/
    public static final int SNS_TOPIC_LIST = 2001;
    /**
     * Declared after SNS_TOPIC_LIST but has the lower value; only the value identifies the task,
     * so declaration order does not matter.
     */
    public static final int SNS_PUBLISH_TOPIC = 2000;
    public final static int SNS_UPLOAD_IMAGE = 2002;
    public final static int SNS_TOPIC_REVERT = 2003;
    public final static int SNS_TOPIC_REVERT_LIST = 2004;
    /**
     * Used for replies; SNS_TOPIC_REVERT_LIST, two lines up, fetches them.
     */
    public final static int SNS_SEND_REVERT = 2005;
    public final static int SNS_RELATION_QUESTIONS = 2006;
    public final static int SNS_TOPIC_REMOVE = 2007;
    public final static int SNS_TOPIC_INFO = 2008;

    /******************************************************
     * 疾病和症状
     * 暂时将专家数据服务归类到疾病
     ******************************************************/
    /**
     * 根据疾病ID获取疾病详情
     */
    public static final int MEDICAL_SICK_INFO = 3000;

    /**
     * 获取疾病ID列表
     */
    public static final int MEDICAL_SICK_LIST = 3001;

    /**
     * 获取疾病药物
     */
    public static final int MEDICAL_SICK_MEDICINE_LIST = 3002;

    /**
     * 获取疾病好医院
     */
    public static final int MEDICAL_SICK_HOSPITAL_LIST = 3003;

    /**
     * 获取部位列表
     */
    public static final int MEDICAL_BODY_PART_LIST = 3004;

    /**
     * 获取部位症状
     */
    public static final int MEDICAL_SYMPTOMS_OF_PART = 3005;

    /**
     * 疾病自查
     */
    public static final int MEDICAL_SICK_CHECK = 3006;

    /**
     * 获取全体的症状列表
     */
    public static final int MEDICAL_SYMPTOMS_OF_ALL_PARTS = 3007;

    /**
     * 专家列表
     */
    public static final int MEDICAL_DOCTOR_LIST = 3500;

    /**
     * 专家详情
     */
    public static final int MEDICAL_DOCTOR_INFO = 3501;

    /******************************************************
     * 健康知识
     ******************************************************/
    public final static int KNOWLEDGE_CONTENT_LIST = 4000;
    /**
     * Knowledge codes use 4000 and 4001.
     */
    public final static int KNOWLEDGE_CONTENT_DETAIL = 4001;

    /******************************************************
     * 用户收藏
     ******************************************************/
    public final static int U_FAVOR_ADD = 100;
    /**
     * The favourite codes 100 to 103 are used by UserService's favourite methods.
     */
    public final static int U_FAVOR_DEL = 101;
    public final static int U_FAVORED_CONTENT = 102;
    public final static int U_FAVOR_LIST = 103;

    /******************************************************
     * 用户体质
     ******************************************************/
    public final static int U_STRIP = 300;

    /******************************************************
     * 设置
     ******************************************************/
    public final static int SETTING_COMMIT_FEEDBACK = 5000;

    /******************************************************
     * 体态矫正
     ******************************************************/
    public final static int POSTURE_TASK_LIST = 6000;
    /**
     * Posture correction codes run from 6000 to 6002.
     */
    public final static int POSTURE_TASK_DEAL = 6001;
    public final static int POSTURE_MEDAL_LIST = 6002;


    /******************************************************
     * 其他
     ******************************************************/
    public final static int OTHER_AD_LIST = 7000;
    /**
     * Shares the 7000 block with OTHER_AD_LIST.
     */
    public final static int INTEREST_LIST = 7001;

    /******************************************************
     * 健康计划
     ******************************************************/
    public static final int HPLAN_CURR_LIST = 8000;
    /**
     * Health plan codes fill 8000 to 8009 with no gaps.
     */
    public static final int HPLAN_TODAY_LIST = 8001;
    public static final int HPLAN_DETAIL = 8002;
    public static final int HPLAN_USER_ADD_PLAN = 8003;
    public static final int HPLAN_USER_DEL_PLAN = 8004;
    public static final int HPLAN_TASK_DETAIL = 8005;
    public static final int HPLAN_TASK_FINISH = 8006;
    public static final int HPLAN_HISTORY_PLAN_LIST = 8007;
    public static final int HPLAN_HISTORY_TASK_LIST = 8008;
    public static final int HPLAN_USER_EVALUATE = 8009;
}
