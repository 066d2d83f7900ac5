package net.calvaren.manhealth.sys.task;

import java.io.Serializable;
import java.util.Map;

/**
 * One queued API task: the task type id (see service.TaskType), the parameters handed to the
 * MHealthApi method, an optional extra string returned to the caller with the result, the
 * priority, and the name of the component that receives the result. It is put into a Bundle with
 * putSerializable, so it is Serializable; the parameter values themselves are not checked.
 */
public class MABTaskItem implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Becomes msg.what and selects the API method and event type.
	 */
	private int taskTypeId;

	/**
	 * Passed as is to the API method; may be null.
	 */
	private Map<String, Object> taskParam;

	/**
	 * Opaque caller data (an id, an index or a load type); null when not given.
	 */
	private String extraParam;

	private MABTaskPriority priority;

	/**
	 * Name of the registered callback component, normally the caller's tag().
	 */
	private String activityName;

	public MABTaskItem(int taskTypeId, Map<String, Object> taskParam, MABTaskPriority priority,
			String activityName) {
		this(taskTypeId, taskParam, null, priority, activityName);
	}

	public MABTaskItem(int taskTypeId, Map<String, Object> taskParam, String extraParam,
			MABTaskPriority priority, String activityName) {
		this.taskTypeId = taskTypeId;
		this.taskParam = taskParam;
		this.extraParam = extraParam;
		this.priority = priority;
		this.activityName = activityName;
	}

	public int getTaskTypeId() {
		return taskTypeId;
	}

	public Map<String, Object> getTaskParam() {
		return taskParam;
	}

	public String getExtraParam() {
		return extraParam;
	}

	public MABTaskPriority getPriority() {
		return priority;
	}

	public String getActivityName() {
		return activityName;
	}

	@Override
	public String toString() {
		return "MABTaskItem{" +
				"taskTypeId=" + taskTypeId +
				", taskParam=" + taskParam +
				", extraParam='" + extraParam + '\'' +
				", priority=" + priority +
				", activityName='" + activityName + '\'' +
				'}';
	}
}
