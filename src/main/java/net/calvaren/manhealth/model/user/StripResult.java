/*
 * Holds one shake result as five plain fields whose serialized names map JSON keys. The class is
 * not Serializable, so it cannot go into an Intent extra as it is, and the accessors do nothing
 * beyond reading and writing their field.
 */
package net.calvaren.manhealth.model.user;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Result of a shake, parsed from "strip".
 */
public class StripResult {

	/**
	 * Survey or knowledge id, depending on type.
	 */
	@Expose
	@SerializedName("id")
	private int id;

	/**
	 * 0 = survey, 1 = knowledge.
	 */
	@Expose
	@SerializedName("type")
	private int type;

	@Expose
	@SerializedName("title")
	private String title;

	@Expose
	@SerializedName("desc")
	private String desc;

	/**
	 * File name in the OSS directory that matches type.
	 */
	@Expose
	@SerializedName("thumb_file_name")
	private String thumbFileName;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	/**
	 * The value is not checked here; an int other than 0 or 1 is returned unchanged.
	 */
	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getThumbFileName() {
		return thumbFileName;
	}

	public void setThumbFileName(String thumbFileName) {
		this.thumbFileName = thumbFileName;
	}

	@Override
	public String toString() {
		// Null fields print as 'null', and strings print in quotes.
		return "StripResult{" +
				"id=" + id +
				", type=" + type +
				", title='" + title + '\'' +
				", desc='" + desc + '\'' +
				", thumbFileName='" + thumbFileName + '\'' +
				'}';
	}
}
