package net.calvaren.manhealth.service;

import java.util.Map;

/**
 * 可以接收任务完成事件的组件
 */
public interface ITaskCallback {
    /**
     * 刷新页面
     * @param taskType 任务类型
     * @param params 其他参数（不同事件类型携带参数不同）
     * @return
     */
    public boolean refresh(int taskType, Map<String, Object> params);
}
