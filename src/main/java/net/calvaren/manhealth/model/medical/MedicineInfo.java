/*
 * Gson model of a medicine with an id and a name under the id and name keys. It has the same shape
 * as HospitalInfo, and id stays 0 when its key is absent.
 */
package net.calvaren.manhealth.model.medical;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A medicine, parsed from "medicines".
 */
public class MedicineInfo {

	@Expose
	@SerializedName("id")
	private int id;

	@Expose
	@SerializedName("name")
	private String name;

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

	@Override
	public String toString() {
		return "MedicineInfo{" +
				"id=" + id +
				", name='" + name + '\'' +
				'}';
	}
}
