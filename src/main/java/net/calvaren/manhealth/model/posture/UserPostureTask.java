package net.calvaren.manhealth.model.posture;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A posture task with the user's state. Parsed from "tasks"; passed as the "posture" extra.
 */
public class UserPostureTask implements Serializable {

	private static final long serialVersionUID = 1L;

	@Expose
	@SerializedName("id")
	private int id;

	@Expose
	@SerializedName("name")
	private String name;

	/**
	 * File name in the OSS "posture" directory. Callers trim it without a null check.
	 */
	@Expose
	@SerializedName("icon")
	private String icon;

	@Expose
	@SerializedName("desc")
	private String desc;

	/**
	 * 0 to 10.
	 */
	@Expose
	@SerializedName("difficulty")
	private int difficulty;

	/**
	 * 0 to 10.
	 */
	@Expose
	@SerializedName("interest")
	private int interest;

	/**
	 * File name of a GIF in the OSS "posture" directory.
	 */
	@Expose
	@SerializedName("action_images")
	private String actionImages;

	/**
	 * Above 0 means unlocked, 0 means locked.
	 */
	@Expose
	@SerializedName("lock")
	private int lock;

	/**
	 * 1 means finished; 0 or -1 means not done.
	 */
	@Expose
	@SerializedName("status")
	private int status;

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

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public int getDifficulty() {
		return difficulty;
	}

	public void setDifficulty(int difficulty) {
		this.difficulty = difficulty;
	}

	public int getInterest() {
		return interest;
	}

	public void setInterest(int interest) {
		this.interest = interest;
	}

	public String getActionImages() {
		return actionImages;
	}

	public void setActionImages(String actionImages) {
		this.actionImages = actionImages;
	}

	public int getLock() {
		return lock;
	}

	public void setLock(int lock) {
		this.lock = lock;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	@Override
	public String toString() {
		return "UserPostureTask{" +
				"id=" + id +
				", name='" + name + '\'' +
				", icon='" + icon + '\'' +
				", desc='" + desc + '\'' +
				", difficulty=" + difficulty +
				", interest=" + interest +
				", actionImages='" + actionImages + '\'' +
				", lock=" + lock +
				", status=" + status +
				'}';
	}
}
