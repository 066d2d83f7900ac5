/*
 * Holds one topic as four plain fields that serialized names map to JSON keys and that Java
 * serialization carries whole; the accessors read and write the fields without checks.
 */
package net.calvaren.manhealth.model.sns;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A question topic. Parsed from "topic" and nested in TopicRevertRecord; passed as the
 * "topic-record" extra.
 */
public class TopicRecord implements Serializable {

	/**
	 * Fixed at 1; changing it makes previously serialized topics unreadable.
	 */
	private static final long serialVersionUID = 1L;

	@Expose
	@SerializedName("id")
	private int id;

	/**
	 * The topic owner.
	 */
	@Expose
	@SerializedName("user_id")
	private int userId;

	@Expose
	@SerializedName("title")
	private String title;

	@Expose
	@SerializedName("content")
	private String content;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	@Override
	public String toString() {
		// Title and content print in quotes, and a null one prints as 'null'.
		return "TopicRecord{" +
				"id=" + id +
				", userId=" + userId +
				", title='" + title + '\'' +
				", content='" + content + '\'' +
				'}';
	}
}
