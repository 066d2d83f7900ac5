/*
 * Gson model of a doctor. It has nine exposed fields, which are read from snake_case keys.
 * avatarLocalPath and favorRecord carry no Expose, so an Expose-only Gson neither reads nor writes
 * them, and they change only through their setters. Unlike KnowledgeRecord, the class is not
 * Serializable.
 */
package net.calvaren.manhealth.model.medical;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import net.calvaren.manhealth.model.user.UserFavorRecord;

/**
 * A doctor. Parsed from "doctors", "favors" and "doctor".
 */
public class DoctorRecord {

	/**
	 * Stays 0 when the key is absent, as do reverts and praise.
	 */
	@Expose
	@SerializedName("id")
	private int id;

	@Expose
	@SerializedName("name")
	private String name;

	@Expose
	@SerializedName("title")
	private String title;

	/**
	 * Only the hospital's name is carried, not a hospital id.
	 */
	@Expose
	@SerializedName("hospital_name")
	private String hospitalName;

	@Expose
	@SerializedName("expert")
	private String expert;

	@Expose
	@SerializedName("intro")
	private String intro;

	/**
	 * File name in the OSS "a" directory.
	 */
	@Expose
	@SerializedName("avatar_url")
	private String avatarUrl;

	/**
	 * Number of answers.
	 */
	@Expose
	@SerializedName("reverts")
	private int reverts;

	@Expose
	@SerializedName("praise")
	private int praise;

	/**
	 * Local only: path of the downloaded avatar.
	 */
	private String avatarLocalPath;

	/**
	 * Local only: favour marker.
	 */
	private UserFavorRecord favorRecord;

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

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getHospitalName() {
		return hospitalName;
	}

	public void setHospitalName(String hospitalName) {
		this.hospitalName = hospitalName;
	}

	public String getExpert() {
		return expert;
	}

	public void setExpert(String expert) {
		this.expert = expert;
	}

	public String getIntro() {
		return intro;
	}

	public void setIntro(String intro) {
		this.intro = intro;
	}

	/**
	 * Returns the file name as received; nothing here joins it to the OSS directory.
	 */
	public String getAvatarUrl() {
		return avatarUrl;
	}

	public void setAvatarUrl(String avatarUrl) {
		this.avatarUrl = avatarUrl;
	}

	public int getReverts() {
		return reverts;
	}

	public void setReverts(int reverts) {
		this.reverts = reverts;
	}

	public int getPraise() {
		return praise;
	}

	public void setPraise(int praise) {
		this.praise = praise;
	}

	/**
	 * Null until a setter stores a path, since no exposed key fills it.
	 */
	public String getAvatarLocalPath() {
		return avatarLocalPath;
	}

	public void setAvatarLocalPath(String avatarLocalPath) {
		this.avatarLocalPath = avatarLocalPath;
	}

	public UserFavorRecord getFavorRecord() {
		return favorRecord;
	}

	public void setFavorRecord(UserFavorRecord favorRecord) {
		this.favorRecord = favorRecord;
	}

	@Override
	public String toString() {
		// Includes avatarLocalPath and favorRecord, so logs show local state beside the server
		// fields.
		return "DoctorRecord{" +
				"id=" + id +
				", name='" + name + '\'' +
				", title='" + title + '\'' +
				", hospitalName='" + hospitalName + '\'' +
				", expert='" + expert + '\'' +
				", intro='" + intro + '\'' +
				", avatarUrl='" + avatarUrl + '\'' +
				", reverts=" + reverts +
				", praise=" + praise +
				", avatarLocalPath='" + avatarLocalPath + '\'' +
				", favorRecord=" + favorRecord +
				'}';
	}
}
