package net.calvaren.manhealth.model.medical;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A body part. Parsed from "bodys" of the part list, and also built from BodyPartAndSymptoms.
 */
public class BodyPartInfo {

	@Expose
	@SerializedName("id")
	private int id;

	@Expose
	@SerializedName("name")
	private String name;

	@Expose
	@SerializedName("intro")
	private String intro;

	public BodyPartInfo() {
	}

	/**
	 * Argument order is id, intro, name.
	 */
	public BodyPartInfo(int id, String intro, String name) {
		this.id = id;
		this.intro = intro;
		this.name = name;
	}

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

	public String getIntro() {
		return intro;
	}

	public void setIntro(String intro) {
		this.intro = intro;
	}

	@Override
	public String toString() {
		return "BodyPartInfo{" +
				"id=" + id +
				", name='" + name + '\'' +
				", intro='" + intro + '\'' +
				'}';
	}
}
