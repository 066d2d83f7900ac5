package net.calvaren.manhealth.service;

import java.util.Map;

/**
 * 可以接收事件通知的组件
 */
public interface IEventCallback {
    /**
     * 接收事件通知
     * @param eventType 事件类型
     * @param params 其他参数（不同事件类型携带参数不同）
     */
    public boolean notify(int eventType, Map<String, Object> params);
}
