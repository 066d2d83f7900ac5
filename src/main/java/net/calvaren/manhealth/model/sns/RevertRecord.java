/*
 * Holds one reply as plain fields. The fields with a serialized name map to JSON keys, while
 * status and the two local path fields carry no @Expose or serialized name. None of the fields is
 * transient, so Java serialization carries the local fields too, and a record passed between
 * components keeps its send state and local file paths.
 */
package net.calvaren.manhealth.model.sns;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * One reply in a topic. Parsed from "reverts", from a push "revert" and nested in
 * TopicRevertRecord; also built locally for messages being sent.
 */
public class RevertRecord implements Serializable {

	/**
	 * Kept at 1 so serialized replies stay readable across compatible edits; changing it makes
	 * older forms fail with InvalidClassException.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * 0 for a local message not yet acknowledged.
	 */
	@Expose
	@SerializedName("id")
	private int id;

	@Expose
	@SerializedName("topic_id")
	private int topicId;

	/**
	 * The author.
	 */
	@Expose
	@SerializedName("user_id")
	private int userId;

	@Expose
	@SerializedName("user_name")
	private String userName;

	/**
	 * File name in the OSS "a" directory.
	 */
	@Expose
	@SerializedName("user_avatar")
	private String userAvatar;

	@Expose
	@SerializedName("doctor_id")
	private int doctorId;

	@Expose
	@SerializedName("hospital")
	private String hospital;

	@Expose
	@SerializedName("content")
	private String content;

	/**
	 * File names in the OSS "sns" directory.
	 */
	@Expose
	@SerializedName("attachments")
	private List<String> attachments;

	/**
	 * Local only: 0 sent, 1 failed.
	 */
	private int status;

	/**
	 * Local only.
	 */
	private List<String> attachmentsLocalPath;

	/**
	 * Local only.
	 */
	private String userAvatarLocalPath;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getTopicId() {
		return topicId;
	}

	public void setTopicId(int topicId) {
		this.topicId = topicId;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserAvatar() {
		return userAvatar;
	}

	public void setUserAvatar(String userAvatar) {
		this.userAvatar = userAvatar;
	}

	public int getDoctorId() {
		return doctorId;
	}

	public void setDoctorId(int doctorId) {
		this.doctorId = doctorId;
	}

	public String getHospital() {
		return hospital;
	}

	public void setHospital(String hospital) {
		this.hospital = hospital;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	/**
	 * Returns the record's own list, not a copy, so changes made through it show in the record;
	 * null until set or filled from parsed data.
	 */
	public List<String> getAttachments() {
		return attachments;
	}

	public void setAttachments(List<String> attachments) {
		this.attachments = attachments;
	}

	/**
	 * A new record starts at 0, the int default, so it counts as sent until setStatus(1) is
	 * called.
	 */
	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	/**
	 * Same sharing as getAttachments: the stored list is returned as is and may be null.
	 */
	public List<String> getAttachmentsLocalPath() {
		return attachmentsLocalPath;
	}

	public void setAttachmentsLocalPath(List<String> attachmentsLocalPath) {
		this.attachmentsLocalPath = attachmentsLocalPath;
	}

	public String getUserAvatarLocalPath() {
		return userAvatarLocalPath;
	}

	public void setUserAvatarLocalPath(String userAvatarLocalPath) {
		this.userAvatarLocalPath = userAvatarLocalPath;
	}

	@Override
	public String toString() {
		// Prints wire and local fields alike; lists appear through List.toString, e.g. [a.jpg,
		// b.jpg], and absent ones as null.
		return "RevertRecord{" +
				"id=" + id +
				", topicId=" + topicId +
				", userId=" + userId +
				", userName='" + userName + '\'' +
				", userAvatar='" + userAvatar + '\'' +
				", doctorId=" + doctorId +
				", hospital='" + hospital + '\'' +
				", content='" + content + '\'' +
				", attachments=" + attachments +
				", status=" + status +
				", attachmentsLocalPath=" + attachmentsLocalPath +
				", userAvatarLocalPath='" + userAvatarLocalPath + '\'' +
				'}';
	}
}
