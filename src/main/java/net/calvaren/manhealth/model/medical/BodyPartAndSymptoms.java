/*
 * Gson model of one body part with its symptom list, read from snake_case keys through Expose and
 * SerializedName. The fields have plain getters and setters with no checks.
 */
package net.calvaren.manhealth.model.medical;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A body part with all its symptoms, as returned in "bodys" of the all-parts request.
 */
public class BodyPartAndSymptoms {

	/**
	 * These keys carry a part_ prefix, unlike the id, name and intro keys BodyPartInfo reads, so
	 * one JSON object does not fill both types.
	 */
	@Expose
	@SerializedName("part_id")
	private int partId;

	@Expose
	@SerializedName("part_name")
	private String partName;

	@Expose
	@SerializedName("part_intro")
	private String partIntro;

	/**
	 * Null when the key is absent.
	 */
	@Expose
	@SerializedName("symptoms")
	private List<Symptom> symptoms;

	/**
	 * Stays 0 when part_id is absent, since Gson leaves the int at its default.
	 */
	public int getPartId() {
		return partId;
	}

	public void setPartId(int partId) {
		this.partId = partId;
	}

	public String getPartName() {
		return partName;
	}

	public void setPartName(String partName) {
		this.partName = partName;
	}

	public String getPartIntro() {
		return partIntro;
	}

	public void setPartIntro(String partIntro) {
		this.partIntro = partIntro;
	}

	public List<Symptom> getSymptoms() {
		return symptoms;
	}

	public void setSymptoms(List<Symptom> symptoms) {
		this.symptoms = symptoms;
	}

	@Override
	public String toString() {
		// The output includes each Symptom's own toString, so it grows with the list.
		return "BodyPartAndSymptoms{" +
				"partId=" + partId +
				", partName='" + partName + '\'' +
				", partIntro='" + partIntro + '\'' +
				", symptoms=" + symptoms +
				'}';
	}
}
