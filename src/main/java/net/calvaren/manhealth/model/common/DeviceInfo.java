package net.calvaren.manhealth.model.common;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Device description sent as the whole body of the device upload request. It is only
 * serialised, never parsed, by the Expose-only Gson, so every field carries @Expose.
 */
public class DeviceInfo {

	/**
	 * Push registration id; may be null or empty when push is not registered.
	 */
	@Expose
	@SerializedName("device_id")
	private String deviceId;

	/**
	 * 0 for Android (ApiConst.OSTYPE_ANDROID).
	 */
	@Expose
	@SerializedName("device_type")
	private int deviceType;

	@Expose
	@SerializedName("model")
	private String model;

	/**
	 * API level as a string, such as "19".
	 */
	@Expose
	@SerializedName("sys_ver")
	private String sysVer;

	/**
	 * A JSON string (manufacture, product, board, serial), sent as a string value.
	 */
	@Expose
	@SerializedName("extra")
	private String extra;

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public int getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(int deviceType) {
		this.deviceType = deviceType;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public String getSysVer() {
		return sysVer;
	}

	public void setSysVer(String sysVer) {
		this.sysVer = sysVer;
	}

	public String getExtra() {
		return extra;
	}

	public void setExtra(String extra) {
		this.extra = extra;
	}

	@Override
	public String toString() {
		return "DeviceInfo{" +
				"deviceId='" + deviceId + '\'' +
				", deviceType=" + deviceType +
				", model='" + model + '\'' +
				", sysVer='" + sysVer + '\'' +
				", extra='" + extra + '\'' +
				'}';
	}
}
