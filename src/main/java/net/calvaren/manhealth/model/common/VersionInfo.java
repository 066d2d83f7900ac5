/*
 * Holds one version record that Gson reads from or writes to JSON, with each annotated field bound
 * to the snake_case key in its @SerializedName. Plain getters and setters expose every field, and
 * toString prints all of them for logging.
 */
package net.calvaren.manhealth.model.common;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class VersionInfo {
	
	@Expose
	@SerializedName("need_update")
	private int needUpdate;

	@Expose
	@SerializedName("app_id")
	private int appId;
	
	@Expose
	@SerializedName("os_id")
	private int osId;

	@Expose
	@SerializedName("ver_code")
	private int verCode;

	@Expose
	@SerializedName("ver_name")
	private String verName;

	@Expose
	@SerializedName("ver_desc")
	private String verDesc;

	@Expose
	@SerializedName("pkg_size")
	private int pkgSize;

	@Expose
	@SerializedName("pkg_url")
	private String pkgUrl;
	
	private int sdkVer;

	/**
	 * When a key is missing from the JSON, Gson leaves the field at its default, so the int
	 * getters return 0 and the String getters return null.
	 */
	public int getNeedUpdate() {
		return needUpdate;
	}

	public void setNeedUpdate(int needUpdate) {
		this.needUpdate = needUpdate;
	}

	public int getAppId() {
		return appId;
	}

	public void setAppId(int appId) {
		this.appId = appId;
	}

	public int getOsId() {
		return osId;
	}

	public void setOsId(int osId) {
		this.osId = osId;
	}

	public int getVerCode() {
		return verCode;
	}

	public void setVerCode(int verCode) {
		this.verCode = verCode;
	}

	public String getVerName() {
		return verName;
	}

	public void setVerName(String verName) {
		this.verName = verName;
	}

	public String getVerDesc() {
		return verDesc;
	}

	public void setVerDesc(String verDesc) {
		this.verDesc = verDesc;
	}

	public int getSdkVer() {
		return sdkVer;
	}

	public void setSdkVer(int sdkVer) {
		this.sdkVer = sdkVer;
	}

	public int getPkgSize() {
		return pkgSize;
	}

	public void setPkgSize(int pkgSize) {
		this.pkgSize = pkgSize;
	}

	public String getPkgUrl() {
		return pkgUrl;
	}

	public void setPkgUrl(String pkgUrl) {
		this.pkgUrl = pkgUrl;
	}

	@Override
	public String toString() {
		return "VersionInfo [needUpdate=" + needUpdate + ", appId=" + appId
				+ ", sdkVer=" + sdkVer + ", osId=" + osId + ", verCode="
				+ verCode + ", verName=" + verName + ", verDesc=" + verDesc
				+ ", pkgSize=" + pkgSize + ", pkgUrl=" + pkgUrl + "]";
	}

}
