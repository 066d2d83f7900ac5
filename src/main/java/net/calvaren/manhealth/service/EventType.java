/*
 * Int codes for events sent to IEventCallback.notify; KnowledgeService handles only
 * K_UPD_CONTENT_LIST.
 */
package net.calvaren.manhealth.service;

public class EventType {
    // 更新用户头像地址事件
    public static final int UPD_AVATAR = 100000;

    // 知识内容列表获取事件
    public static final int K_UPD_CONTENT_LIST = 11000;

    // 医生回复话题
    public static final int SNS_DOCTOR_REVERT_TOPIC = 1500;
}
