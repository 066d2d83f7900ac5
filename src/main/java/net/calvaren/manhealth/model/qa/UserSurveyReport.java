package net.calvaren.manhealth.model.qa;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Score and text of one survey result, parsed from "report".
 */
public class UserSurveyReport {

	/**
	 * Null when the report has no score.
	 */
	@Expose
	@SerializedName("score")
	private Integer score;

	@Expose
	@SerializedName("desc")
	private String desc;

	public Integer getScore() {
		return score;
	}

	public void setScore(Integer score) {
		this.score = score;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	@Override
	public String toString() {
		return "UserSurveyReport{" +
				"score=" + score +
				", desc='" + desc + '\'' +
				'}';
	}
}
