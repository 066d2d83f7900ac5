package net.calvaren.manhealth.model.knowledge;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import net.calvaren.manhealth.model.user.UserFavorRecord;

import java.io.Serializable;

/**
 * A knowledge article. Parsed from "knowledges", "favors" and "knowledge", rebuilt from the local
 * database with setters, and passed between screens as the "knowledge" extra.
 */
public class KnowledgeRecord implements Serializable {

	private static final long serialVersionUID = 1L;

	@Expose
	@SerializedName("id")
	private int id;

	@Expose
	@SerializedName("title")
	private String title;

	@Expose
	@SerializedName("desc")
	private String desc;

	@Expose
	@SerializedName("content")
	private String content;

	/**
	 * File name in the OSS "k" directory.
	 */
	@Expose
	@SerializedName("thumb_url")
	private String thumbUrl;

	/**
	 * Set by the client from the request's cat_id when a list is stored.
	 */
	@Expose
	@SerializedName("cat_id")
	private int catId;

	/**
	 * Local favour marker only. Not exposed, and transient because UserFavorRecord is not
	 * Serializable.
	 */
	private transient UserFavorRecord favorRecord;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getThumbUrl() {
		return thumbUrl;
	}

	public void setThumbUrl(String thumbUrl) {
		this.thumbUrl = thumbUrl;
	}

	public int getCatId() {
		return catId;
	}

	public void setCatId(int catId) {
		this.catId = catId;
	}

	public UserFavorRecord getFavorRecord() {
		return favorRecord;
	}

	public void setFavorRecord(UserFavorRecord favorRecord) {
		this.favorRecord = favorRecord;
	}

	@Override
	public String toString() {
		return "KnowledgeRecord{" +
				"id=" + id +
				", title='" + title + '\'' +
				", desc='" + desc + '\'' +
				", content='" + content + '\'' +
				", thumbUrl='" + thumbUrl + '\'' +
				", catId=" + catId +
				", favorRecord=" + favorRecord +
				'}';
	}
}
