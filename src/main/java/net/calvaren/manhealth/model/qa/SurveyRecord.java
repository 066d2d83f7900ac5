package net.calvaren.manhealth.model.qa;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A survey, parsed from "surveys". Must have no Date fields: one of the Gsons that parse it sets
 * no date format.
 */
public class SurveyRecord {

	@Expose
	@SerializedName("id")
	private int id;

	@Expose
	@SerializedName("name")
	private String name;

	@Expose
	@SerializedName("desc")
	private String desc;

	/**
	 * A file name in the OSS "test" directory, not a URL.
	 */
	@Expose
	@SerializedName("icon_url")
	private String iconUrl;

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

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	@Override
	public String toString() {
		return "SurveyRecord{" +
				"id=" + id +
				", name='" + name + '\'' +
				", desc='" + desc + '\'' +
				", iconUrl='" + iconUrl + '\'' +
				'}';
	}
}
