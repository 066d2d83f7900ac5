/*
 * Carries one survey result as plain fields: the serialized names map JSON keys onto the fields,
 * and Serializable lets the whole object travel between components. Getters and setters only read
 * and write their field, with no checks or defaults beyond Java's, so ints start at 0 and
 * references at null.
 */
package net.calvaren.manhealth.model.qa;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

/**
 * A stored survey result. Parsed from "records", also built locally after a survey; passed as
 * the "user-record" extra.
 */
public class UserHealthReportRecord implements Serializable {

	/**
	 * Kept at 1 so serialized forms stay readable across compatible edits; changing it makes
	 * reading an older form fail with InvalidClassException.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Record id; 0 for a fresh local record.
	 */
	@Expose
	@SerializedName("id")
	private int id;

	@Expose
	@SerializedName("survey_id")
	private int surveyId;

	@Expose
	@SerializedName("survey_name")
	private String surveyName;

	/**
	 * May be null.
	 */
	@Expose
	@SerializedName("survey_time")
	private Date surveyTime;

	/**
	 * File name in the OSS "test" directory.
	 */
	@Expose
	@SerializedName("icon_name")
	private String iconName;

	@Expose
	@SerializedName("survey_desc")
	private String surveyDesc;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getSurveyId() {
		return surveyId;
	}

	public void setSurveyId(int surveyId) {
		this.surveyId = surveyId;
	}

	public String getSurveyName() {
		return surveyName;
	}

	public void setSurveyName(String surveyName) {
		this.surveyName = surveyName;
	}

	public Date getSurveyTime() {
		return surveyTime;
	}

	public void setSurveyTime(Date surveyTime) {
		this.surveyTime = surveyTime;
	}

	public String getIconName() {
		return iconName;
	}

	public void setIconName(String iconName) {
		this.iconName = iconName;
	}

	public String getSurveyDesc() {
		return surveyDesc;
	}

	public void setSurveyDesc(String surveyDesc) {
		this.surveyDesc = surveyDesc;
	}

	@Override
	public String toString() {
		// Null fields print as "null"; surveyTime prints through Date.toString in the default time
		// zone.
		return "UserHealthReportRecord{" +
				"id=" + id +
				", surveyId=" + surveyId +
				", surveyName='" + surveyName + '\'' +
				", surveyTime=" + surveyTime +
				", iconName='" + iconName + '\'' +
				", surveyDesc='" + surveyDesc + '\'' +
				'}';
	}
}
