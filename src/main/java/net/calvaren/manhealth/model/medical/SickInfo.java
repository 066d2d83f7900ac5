/*
 * Holds the record for one illness as Gson maps it from JSON: an int id plus twelve text fields,
 * each under its own @SerializedName key. Getters and setters expose every field. toString joins
 * them all, so its output grows with the length of the texts.
 */
package net.calvaren.manhealth.model.medical;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SickInfo {

	/**
	 * id is bound to the key "id", and a record without that key deserializes with id 0.
	 */
	@Expose
    @SerializedName("id")
	private int id;

	/**
	 * The JSON key is "sick_code" while the Java field and its accessors use stdCode. Renaming
	 * either side must keep this annotation string unchanged, or the value is no longer read.
	 */
	@Expose
    @SerializedName("sick_code")
	private String stdCode;

	@Expose
    @SerializedName("name")
	private String name;

	@Expose
    @SerializedName("intro")
	private String intro;

	/**
	 * Any String field whose key is absent stays null, and toString then prints 'null' inside the
	 * quotes.
	 */
	@Expose
    @SerializedName("en_name")
	private String enName;

	@Expose
    @SerializedName("for_short")
	private String forShort;

	@Expose
    @SerializedName("etiology")
	private String etiology;

	/**
	 * symptom and symptomDesc are two separate strings that this class keeps as received, and it
	 * never relates one to the other.
	 */
	@Expose
    @SerializedName("symptom")
	private String symptom;

	@Expose
    @SerializedName("symptom_desc")
	private String symptomDesc;

	@Expose
    @SerializedName("treatment")
	private String treatment;

	@Expose
    @SerializedName("prevention")
	private String prevention;

	@Expose
    @SerializedName("care_pathways")
	private String carePathways;

	@Expose
    @SerializedName("remark")
	private String remark;

	@Override
	public String toString() {
		return "SickInfo{" +
				"id=" + id +
				", stdCode='" + stdCode + '\'' +
				", name='" + name + '\'' +
				", intro='" + intro + '\'' +
				", enName='" + enName + '\'' +
				", forShort='" + forShort + '\'' +
				", etiology='" + etiology + '\'' +
				", symptom='" + symptom + '\'' +
				", symptomDesc='" + symptomDesc + '\'' +
				", treatment='" + treatment + '\'' +
				", prevention='" + prevention + '\'' +
				", carePathways='" + carePathways + '\'' +
				", remark='" + remark + '\'' +
				'}';
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getStdCode() {
		return stdCode;
	}

	public void setStdCode(String stdCode) {
		this.stdCode = stdCode;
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

	public String getEnName() {
		return enName;
	}

	public void setEnName(String enName) {
		this.enName = enName;
	}

	public String getForShort() {
		return forShort;
	}

	public void setForShort(String forShort) {
		this.forShort = forShort;
	}

	public String getEtiology() {
		return etiology;
	}

	public void setEtiology(String etiology) {
		this.etiology = etiology;
	}

	public String getSymptom() {
		return symptom;
	}

	public void setSymptom(String symptom) {
		this.symptom = symptom;
	}

	public String getSymptomDesc() {
		return symptomDesc;
	}

	public void setSymptomDesc(String symptomDesc) {
		this.symptomDesc = symptomDesc;
	}

	public String getTreatment() {
		return treatment;
	}

	public void setTreatment(String treatment) {
		this.treatment = treatment;
	}

	public String getPrevention() {
		return prevention;
	}

	public void setPrevention(String prevention) {
		this.prevention = prevention;
	}

	public String getCarePathways() {
		return carePathways;
	}

	public void setCarePathways(String carePathways) {
		this.carePathways = carePathways;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}
}
