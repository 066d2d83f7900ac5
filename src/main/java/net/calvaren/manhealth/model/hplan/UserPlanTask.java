/*
 * Flattens a user's task and the plan it belongs to into one object that Gson deserializes. The
 * user-level ids, the plan details and the task details each sit on their own snake_case key.
 * Getters and setters give field access, and toString prints all eleven fields.
 */
package net.calvaren.manhealth.model.hplan;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UserPlanTask {
	
	/**
	 * userTaskId and userPlanId are kept apart from taskId and planId further down, and the code
	 * never derives one pair from the other.
	 */
	@Expose
	@SerializedName("user_task_id")
	private int userTaskId;
	
	@Expose
	@SerializedName("user_plan_id")
	private int userPlanId;

	@Expose
	@SerializedName("plan_icon")
	private String planIcon;

	@Expose
	@SerializedName("plan_id")
	private int planId;

	@Expose
	@SerializedName("plan_name")
	private String planName;

	@Expose
	@SerializedName("task_content")
	private String taskContent;

	@Expose
	@SerializedName("task_id")
	private int taskId;

	@Expose
	@SerializedName("task_images")
	private String taskImages;

	/**
	 * taskPeriod is a plain int, and this class records no unit for it.
	 */
	@Expose
	@SerializedName("task_period")
	private int taskPeriod;

	/**
	 * A missing task_status key leaves this field false, so callers cannot tell a status that was
	 * never sent from one sent as false.
	 */
	@Expose
	@SerializedName("task_status")
	private boolean taskStatus;

	@Expose
	@SerializedName("task_title")
	private String taskTitle;

	public int getUserTaskId() {
		return userTaskId;
	}

	public void setUserTaskId(int userTaskId) {
		this.userTaskId = userTaskId;
	}

	public int getUserPlanId() {
		return userPlanId;
	}

	public void setUserPlanId(int userPlanId) {
		this.userPlanId = userPlanId;
	}

	public String getPlanIcon() {
		return planIcon;
	}

	public void setPlanIcon(String planIcon) {
		this.planIcon = planIcon;
	}

	public int getPlanId() {
		return planId;
	}

	public void setPlanId(int planId) {
		this.planId = planId;
	}

	public String getPlanName() {
		return planName;
	}

	public void setPlanName(String planName) {
		this.planName = planName;
	}

	public String getTaskContent() {
		return taskContent;
	}

	public void setTaskContent(String taskContent) {
		this.taskContent = taskContent;
	}

	public int getTaskId() {
		return taskId;
	}

	public void setTaskId(int taskId) {
		this.taskId = taskId;
	}

	public String getTaskImages() {
		return taskImages;
	}

	public void setTaskImages(String taskImages) {
		this.taskImages = taskImages;
	}

	public int getTaskPeriod() {
		return taskPeriod;
	}

	public void setTaskPeriod(int taskPeriod) {
		this.taskPeriod = taskPeriod;
	}

	/**
	 * The getter uses the JavaBean "is" prefix for a boolean, so bean-style tools see the property
	 * under the name taskStatus.
	 */
	public boolean isTaskStatus() {
		return taskStatus;
	}

	public void setTaskStatus(boolean taskStatus) {
		this.taskStatus = taskStatus;
	}

	public String getTaskTitle() {
		return taskTitle;
	}

	public void setTaskTitle(String taskTitle) {
		this.taskTitle = taskTitle;
	}

	@Override
	public String toString() {
		return "UserPlanTask{" +
				"planIcon='" + planIcon + '\'' +
				", userPlanId=" + userPlanId +
				", planId=" + planId +
				", planName='" + planName + '\'' +
				", taskId=" + taskId +
				", userTaskId=" + userTaskId +
				", taskTitle='" + taskTitle + '\'' +
				", taskContent='" + taskContent + '\'' +
				", taskStatus=" + taskStatus +
				", taskPeriod=" + taskPeriod +
				", taskImages='" + taskImages + '\'' +
				'}';
	}
}
