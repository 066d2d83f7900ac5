/*
 * Gson model of a hospital with only an id and a name. id stays 0 and name null when their keys
 * are missing.
 */
package net.calvaren.manhealth.model.medical;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A hospital, parsed from "hospitals".
 */
public class HospitalInfo {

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
		return "HospitalInfo{" +
				"id=" + id +
				", name='" + name + '\'' +
				'}';
	}
}
