package net.calvaren.manhealth.model.hplan;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A plan from the catalogue, together with the caller's state for it. Parsed from "plans" (list)
 * and "plan" (detail). The detail screen overwrites id with the id it was opened with.
 */
public class UserHealthPlan {

	@Expose
	@SerializedName("id")
	private int id;

	@Expose
	@SerializedName("name")
	private String name;

	/**
	 * File name in the OSS "hplan" directory.
	 */
	@Expose
	@SerializedName("icon")
	private String icon;

	@Expose
	@SerializedName("summary")
	private String summary;

	@Expose
	@SerializedName("content")
	private String content;

	/**
	 * Length of the plan in days.
	 */
	@Expose
	@SerializedName("period")
	private int period;

	@Expose
	@SerializedName("usable_count")
	private int usableCount;

	@Expose
	@SerializedName("unusable_count")
	private int unusableCount;

	/**
	 * Above 0 means the user has added the plan; 0 or below means not added. The app
	 * sets -1 locally after a delete.
	 */
	@Expose
	@SerializedName("user_plan_id")
	private int userPlanId;

	/**
	 * The JSON must carry true or false here. When true the list's "add" button does
	 * nothing.
	 */
	@Expose
	@SerializedName("status")
	private boolean status;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getPeriod() {
		return period;
	}

	public void setPeriod(int period) {
		this.period = period;
	}

	public int getUsableCount() {
		return usableCount;
	}

	public void setUsableCount(int usableCount) {
		this.usableCount = usableCount;
	}

	public int getUnusableCount() {
		return unusableCount;
	}

	public void setUnusableCount(int unusableCount) {
		this.unusableCount = unusableCount;
	}

	public int getUserPlanId() {
		return userPlanId;
	}

	public void setUserPlanId(int userPlanId) {
		this.userPlanId = userPlanId;
	}

	public boolean isStatus() {
		return status;
	}

	public void setStatus(boolean status) {
		this.status = status;
	}

	@Override
	public String toString() {
		return "UserHealthPlan{" +
				"id=" + id +
				", name='" + name + '\'' +
				", icon='" + icon + '\'' +
				", summary='" + summary + '\'' +
				", content='" + content + '\'' +
				", period=" + period +
				", usableCount=" + usableCount +
				", unusableCount=" + unusableCount +
				", userPlanId=" + userPlanId +
				", status=" + status +
				'}';
	}
}
