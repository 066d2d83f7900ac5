package net.calvaren.manhealth.common;

/**
 * 用于传输调用Activity需要从打开调用Activity传递的参数定义
 */
public class IntentParam {

    /** 主Activity类名 */
    public static final String MAIN_CLASS_NAME = "main-class-name";

    /** 目标Activity类名 */
    public static final String TARGET_CLASS_NAME = "target-class-name";

    /** 参数名称 */
    public static final String PARAM_NAME = "param-name";

    /** 参数值 */
    public static final String PARAM_VALUE = "param-value";

    /** 最大ID */
    public static final String MAX_ID = "max-id";

    /** 最小ID */
    public static final String MIN_ID = "min-id";

    /** 记录ID */
    public static final String RECORD_ID = "record-id";

    /** 回复记录 */
    public static final String REVERT_RECORD = "revert-record";

    /** 量表ID */
    public static final String SURVEY_ID = "survey-id";

    /** 量表名称 */
    public static final String SURVEY_NAME = "survey-name";

    /** 量表说明 */
    public static final String SURVEY_DESC = "survey-desc";

    /** 量表图标*/
    public static final String SURVEY_ICON = "survey-icon";

    /** 问答ＩＤ */
    public static final String TOPIC_ID = "topic-id";

    /** 问答记录 */
    public static final String TOPIC_RECORD = "topic-record";

    /** 电话号码 */
    public static final String PHONE = "phone";

    /** 部位记录 */
    public static final String POSTURE = "posture";

    /** 奖牌信息 */
    public static final String POSTURE_MEDAL = "medal";

    /** 标志是否第一次加载 */
    public static final String FIRST_LOADED="first-loaded";

    /** 跳转源 */
    public static final String JUMP_SRC = "jump-src";

    /** 知识 */
    public static final String KNOWLEDGE = "knowledge";

    /** 知识ID */
    public static final String KNOWLEDGE_ID = "knowledge-id";

    /** 医生姓名 */
    public static final String DOCTOR_NAME = "doctor-name";

    /** 医生ID */
    public static final String DOCTOR_ID = "doctor-id";

    /** 医生账号UID */
    public static final String DOCTOR_UID = "doctor-uid";

    /** 本地图片集合 */
    public static final String LOCAL_IMG_ARR = "local-image-arr";

    /** 图片下标 */
    public static final String IMG_IDX = "image-idx";

    /** 疾病ID */
    public static final String SICK_ID = "sick-id";

    /** 疾病CODE */
    public static final String SICK_CODE = "sick-code";

    /** 疾病名称 */
    public static final String SICK_NAME = "sick-name";

    /** 症状CODE */
    public static final String SYMPTOMS_CODE = "symptoms-code";

    /** 用户量表测试记录 */
    public static final String SURVEY_USER_RECORD = "user-record";
}
