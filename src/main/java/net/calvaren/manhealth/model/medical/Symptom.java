package net.calvaren.manhealth.model.medical;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A symptom of a body part. stdCode is the code sent back for a diagnosis. Selections use
 * List.contains/remove, so equality is based on stdCode (identity when it is null).
 */
public class Symptom {

	@Expose
	@SerializedName("id")
	private int id;

	@Expose
	@SerializedName("name")
	private String name;

	@Expose
	@SerializedName("std_code")
	private String stdCode;

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof Symptom)) {
			return false;
		}
		Symptom other = (Symptom) o;
		return stdCode != null && stdCode.equals(other.stdCode);
	}

	@Override
	public int hashCode() {
		return stdCode != null ? stdCode.hashCode() : System.identityHashCode(this);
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

	public String getStdCode() {
		return stdCode;
	}

	public void setStdCode(String stdCode) {
		this.stdCode = stdCode;
	}

	@Override
	public String toString() {
		return "Symptom{" +
				"id=" + id +
				", name='" + name + '\'' +
				", stdCode='" + stdCode + '\'' +
				'}';
	}
}
