/*
 * Carries one plan record as Gson reads it from JSON, with each field marked @Expose and bound to
 * a snake_case key through @SerializedName. Callers reach the values only through the getters and
 * setters, and toString lists all eleven fields.
 */
package net.calvaren.manhealth.model.hplan;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class HistoryPlan {

	/**
	 * Gson parses the three Date fields with whatever date format or adapter its instance was
	 * built with. With the default Date handling, a value it cannot parse throws
	 * JsonSyntaxException, which aborts the whole object instead of leaving it partly filled.
	 */
	@Expose
    @SerializedName("create_time")
	private Date	createTime;

	/**
	 * planId and userPlanId come from separate keys. If either key is absent, the int stays 0, and
	 * callers cannot tell that apart from an explicit 0.
	 */
	@Expose
    @SerializedName("plan_id")
	private int	planId;

	@Expose
    @SerializedName("user_plan_id")
	private int userPlanId;

	/**
	 * planPeriodUnit and planPeriod arrive as two independent ints, and nothing in this class
	 * combines or checks them.
	 */
	@Expose
    @SerializedName("plan_period_unit")
	private int	planPeriodUnit;

	@Expose
    @SerializedName("plan_period")
	private int	planPeriod;

	@Expose
    @SerializedName("plan_icon")
	private String	planIcon;

	@Expose
    @SerializedName("plan_name")
	private String	planName;

	@Expose
    @SerializedName("plan_summary")
	private String	planSummary;

	@Expose
    @SerializedName("status")
	private int	status;

	/**
	 * finishTime and deleteTime stay null when the JSON leaves them out, and toString then prints
	 * the word null for them.
	 */
	@Expose
	@SerializedName("finish_time")
	private Date finishTime;

	@Expose
	@SerializedName("delete_time")
	private Date deleteTime;

	@Override
	public String toString() {
		return "HistoryPlan{" +
				"createTime=" + createTime +
				", planId=" + planId +
				", userPlanId=" + userPlanId +
				", planPeriodUnit=" + planPeriodUnit +
				", planPeriod=" + planPeriod +
				", planIcon='" + planIcon + '\'' +
				", planName='" + planName + '\'' +
				", planSummary='" + planSummary + '\'' +
				", status=" + status +
				", finishTime=" + finishTime +
				", deleteTime=" + deleteTime +
				'}';
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public Date getDeleteTime() {
		return deleteTime;
	}

	public void setDeleteTime(Date deleteTime) {
		this.deleteTime = deleteTime;
	}

	public Date getFinishTime() {
		return finishTime;
	}

	public void setFinishTime(Date finishTime) {
		this.finishTime = finishTime;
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

	public int getPlanPeriod() {
		return planPeriod;
	}

	public void setPlanPeriod(int planPeriod) {
		this.planPeriod = planPeriod;
	}

	public int getPlanPeriodUnit() {
		return planPeriodUnit;
	}

	public void setPlanPeriodUnit(int planPeriodUnit) {
		this.planPeriodUnit = planPeriodUnit;
	}

	public String getPlanSummary() {
		return planSummary;
	}

	public void setPlanSummary(String planSummary) {
		this.planSummary = planSummary;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getUserPlanId() {
		return userPlanId;
	}

	public void setUserPlanId(int userPlanId) {
		this.userPlanId = userPlanId;
	}

}
