/*
 * Maps one task entry of a plan from JSON through Gson, with each @Expose field tied to its
 * snake_case key. Getters, setters and a toString cover all seven fields.
 */
package net.calvaren.manhealth.model.hplan;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class HistoryTask {

	/**
	 * createTime goes through the Gson instance's Date handling, so the timestamp format it
	 * accepts depends on how that instance was built.
	 */
	@Expose
    @SerializedName("create_time")
	private Date	createTime;

	/**
	 * planId is the only link this class holds to a plan, and matching a task to a HistoryPlan by
	 * this value is left to the caller.
	 */
	@Expose
    @SerializedName("plan_id")
	private int	planId;

	@Expose
    @SerializedName("task_content")
	private String	taskContent;

	@Expose
    @SerializedName("task_id")
	private int	taskId;

	/**
	 * taskImages is kept as one String exactly as received, and this class does not split it or
	 * check what it contains.
	 */
	@Expose
    @SerializedName("task_images")
	private String	taskImages;

	@Expose
    @SerializedName("task_period")
	private int	taskPeriod;

	@Expose
    @SerializedName("task_title")
	private String	taskTitle;

	@Override
	public String toString() {
		return "HistoryTask{" +
				"createTime=" + createTime +
				", planId=" + planId +
				", taskId=" + taskId +
				", taskTitle='" + taskTitle + '\'' +
				", taskPeriod='" + taskPeriod + '\'' +
				", taskContent='" + taskContent + '\'' +
				", taskImages='" + taskImages + '\'' +
				'}';
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public int getPlanId() {
		return planId;
	}

	public void setPlanId(int planId) {
		this.planId = planId;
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

	public String getTaskTitle() {
		return taskTitle;
	}

	public void setTaskTitle(String taskTitle) {
		this.taskTitle = taskTitle;
	}

}
