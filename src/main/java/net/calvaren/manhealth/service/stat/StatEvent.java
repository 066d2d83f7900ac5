/*
 * Holds the string names of analytics events, grouped by screen or flow. Each constant is only a
 * name. No value repeats, so events from different screens never share an id.
 */
package net.calvaren.manhealth.service.stat;

/**
 * 统计事件名常量
 */
public class StatEvent {
    /**
     * The doctor and diagnose names carry no screen prefix, unlike the grouped names below.
     */
    public static final String DOCTOR_CONSULT = "doctor_consult";
    public static final String DOCTOR_DETAIL = "doctor_detail";
    public static final String DIAGNOSE_BEGIN = "diagnose_begin";
    public static final String DIAGNOSE_ASK = "diagnose_ask";
    /**
     * This value is also the prefix of the account center names and the health report names, yet
     * it is a separate event of its own.
     */
    public static final String PERSONAL = "personal";

    // health plan
    public static final String HPLAN_DETAIL = "health_plan_detail";
    /**
     * The HPLAN_ constant names shorten the prefix, but their values spell out health_plan_ in
     * full.
     */
    public static final String HPLAN_LIST = "health_plan_list";
    public static final String HPLAN_TODAY_LIST = "health_plan_today_list";
    public static final String HPLAN_HISTORY = "health_plan_history";
    public static final String HPLAN_HISTORY_TASK = "health_plan_history_task";
    public static final String HPLAN_TASK_DETAIL = "health_plan_task_detail";

    // home
    public static final String HOME_COMMON_SICK_ITEM = "home_common_sick_item";
    /**
     * Every home event value starts with home_, matching its constant name in lowercase.
     */
    public static final String HOME_COMMON_SICK_MORE = "home_common_sick_more";
    public static final String HOME_RECOMMEND_DOCTOR_ITEM = "home_recommend_doctor_item";
    public static final String HOME_QUICK_ASK_LINK = "home_quick_ask_link";
    public static final String HOME_POSTURE_LINK = "home_posture_link";
    /**
     * The four interest names differ only in their last word.
     */
    public static final String HOME_INTEREST_MAN_USE = "home_interest_man_use";
    public static final String HOME_INTEREST_WOMAN_USE = "home_interest_woman_use";
    public static final String HOME_INTEREST_CONDOM = "home_interest_condom";
    public static final String HOME_INTEREST_FINE = "home_interest_fine";
    public static final String HOME_STRIP_LINK = "home_strip_link";
    // 点击个人中心图标
    public static final String HOME_PERSONAL_ICON = "home_personal_icon";
    /**
     * This value has no suffix after home_.
     */
    public static final String HOME_AD = "home_ad";

    // setting tab
    public static final String SETTING = "setting";
    /**
     * The setting group mixes the plain value setting with setting_ values for each action.
     */
    public static final String SETTING_ADVICE = "setting_advice";
    public static final String SETTING_ADVICE_COMMIT = "setting_advice_commit";
    public static final String SETTING_CHECK = "setting_check";
    public static final String SETTING_EXIT = "setting_exit";

    // survey
    public static final String SURVEY_BEGIN = "survey_begin";
    /**
     * Each survey list name ends in _item.
     */
    public static final String SURVEY_HEALTH_ITEM = "survey_health_item";
    public static final String SURVEY_HOT_ITEM = "survey_hot_item";
    public static final String SURVEY_INTEREST_ITEM = "survey_interest_item";

    // account center
    public static final String PERSONAL_ASK = "personal_ask";
    /**
     * The account center names pair a list value with its matching _item value, and a password
     * value with confirm, succ and fail outcomes.
     */
    public static final String PERSONAL_ASK_ITEM = "personal_ask_item";
    public static final String PERSONAL_FAVOR = "personal_favor";
    public static final String PERSONAL_FAVOR_ITEM = "personal_favor_item";
    public static final String PERSONAL_PASSWORD = "personal_password";
    public static final String PERSONAL_PASSWORD_CONFIRM = "personal_password_confirm";
    public static final String PERSONAL_PASSWORD_SUCC = "personal_password_succ";
    public static final String PERSONAL_PASSWORD_FAIL = "personal_password_fail";

    // strip
    public static final String STRIP_VIEW = "strip_view";
    /**
     * The strip names share the strip_ prefix, which the home value home_strip_link also contains.
     */
    public static final String STRIP_SHAKE = "strip_shake";
    public static final String STRIP_NO_INTEREST = "strip_no_interest";

    /**
     * This value belongs to none of the groups around it.
     */
    public static final String KNOWLEDGE_DETAIL = "knowledge_detail";

    // login
    public static final String ACCT_LOGIN_CONFIRM = "acct_login_confirm";
    /**
     * The login outcomes use the _succ and _fail suffixes, the same pattern as the password and
     * register names.
     */
    public static final String ACCT_LOGIN_SUCC = "acct_login_succ";
    public static final String ACCT_LOGIN_FAIL = "acct_login_fail";

    // register
    public static final String ACCT_REG_CONFIRM = "acct_reg_confirm";
    public static final String ACCT_REG_SUCC = "acct_reg_succ";
    public static final String ACCT_REG_FAIL = "acct_reg_fail";
    /**
     * Register failure reasons append the cause after _fail.
     */
    public static final String ACCT_REG_FAIL_PHONE = "acct_reg_fail_phone";
    public static final String ACCT_REG_FAIL_PASSWORD = "acct_reg_fail_password";
    public static final String ACCT_REG_FAIL_CONFIRM_PASSWORD = "acct_reg_fail_confirm_password";

    // register get code
    public static final String ACCT_REG_GET_CODE = "acct_reg_get_code";
    /**
     * Here the failure cause comes before _fail, which is the opposite order to the register
     * failures above.
     */
    public static final String ACCT_REG_GET_CODE_SUCC = "acct_reg_get_code_succ";
    public static final String ACCT_REG_GET_CODE_FAIL = "acct_reg_get_code_fail";
    public static final String ACCT_REG_GET_CODE_PHONE_FAIL = "acct_reg_get_code_phone_fail";
    /**
     * The value ends in _ex_fail, not _msg_fail, so any match on the text must use that value.
     */
    public static final String ACCT_REG_GET_CODE_MSG_FAIL = "acct_reg_get_code_ex_fail";
    public static final String ACCT_REG_LINK = "acct_reg_link";

    // forget password
    public static final String ACCT_FGTPASS_GET_CODE = "acct_fgtpass_get_code";
    /**
     * The forget-password values keep the shortened fgtpass form of their constant names.
     */
    public static final String ACCT_FGTPASS_GET_CODE_SUCC = "acct_fgtpass_get_code_succ";
    public static final String ACCT_FGTPASS_GET_CODE_FAIL = "acct_fgtpass_get_code_fail";
    public static final String ACCT_FGTPASS_LINK = "acct_fgtpass_link";

    // 用户健康报告
    public static final String PERSONAL_HEALTH_REPORT = "personal_health_report";
    /**
     * The report item value extends the report value with _item, like the other list and item
     * pairs.
     */
    public static final String PERSONAL_HEALTH_REPORT_ITEM = "personal_health_report_item";
}
