/*
 * Callback interface that receives a task id and its result map.
 */
package net.calvaren.manhealth.service;

import java.util.Map;

public interface IServiceCallbackTask {
    
    boolean refresh(int taskId, Map<String,  Object> resultMap);
    
}
