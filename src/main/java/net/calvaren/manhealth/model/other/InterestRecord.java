package net.calvaren.manhealth.model.other;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A shop item, parsed from "goods".
 */
public class InterestRecord {

	@Expose
	@SerializedName("name")
	private String name;

	/**
	 * Shop URL opened in a WebView.
	 */
	@Expose
	@SerializedName("link")
	private String link;

	/**
	 * Absolute URL; only values starting with "http:" are loaded.
	 */
	@Expose
	@SerializedName("icon")
	private String icon;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	@Override
	public String toString() {
		return "InterestRecord{" +
				"name='" + name + '\'' +
				", link='" + link + '\'' +
				", icon='" + icon + '\'' +
				'}';
	}
}
