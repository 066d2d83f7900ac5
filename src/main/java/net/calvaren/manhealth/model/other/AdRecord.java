/*
 * Gson model of an ad. The type decides whether url or contentId is the target. The other field is
 * kept as received, and nothing here checks that the two agree.
 */
package net.calvaren.manhealth.model.other;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A home-page ad, parsed from "ads".
 */
public class AdRecord {

	/**
	 * 1 = web page (url), 2 = survey (contentId), 3 = knowledge (contentId).
	 */
	@Expose
	@SerializedName("type")
	private int type;

	/**
	 * Only meaningful for type 1; no check here rejects a null or empty url.
	 */
	@Expose
	@SerializedName("url")
	private String url;

	@Expose
	@SerializedName("title")
	private String title;

	@Expose
	@SerializedName("desc")
	private String desc;

	/**
	 * File name in the OSS "ad" directory.
	 */
	@Expose
	@SerializedName("icon")
	private String icon;

	/**
	 * Used for types 2 and 3. It stays 0 when the key is absent, so a missing id reads as 0.
	 */
	@Expose
	@SerializedName("content_id")
	private int contentId;

	/**
	 * Returns the raw code; values outside 1 to 3 pass through unchanged.
	 */
	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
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

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public int getContentId() {
		return contentId;
	}

	public void setContentId(int contentId) {
		this.contentId = contentId;
	}

	@Override
	public String toString() {
		// Lists all six fields, including url and contentId, whichever one the type uses.
		return "AdRecord{" +
				"type=" + type +
				", url='" + url + '\'' +
				", title='" + title + '\'' +
				", desc='" + desc + '\'' +
				", icon='" + icon + '\'' +
				", contentId=" + contentId +
				'}';
	}
}
