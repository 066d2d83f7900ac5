package net.calvaren.manhealth.model.common;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One signing request sent to the OSS token route, inside a list under "data". Serialised by
 * the Expose-only Gson, so every field carries @Expose.
 */
public class OssTokenReq {

	/**
	 * Request id; the reply maps this id to the signature.
	 */
	@Expose
	@SerializedName("id")
	private int id;

	@Expose
	@SerializedName("method")
	private String method;

	@Expose
	@SerializedName("md5")
	private String md5;

	/**
	 * Content type of the signed request.
	 */
	@Expose
	@SerializedName("type")
	private String type;

	@Expose
	@SerializedName("date")
	private String date;

	/**
	 * Canonical OSS headers.
	 */
	@Expose
	@SerializedName("headers")
	private String headers;

	@Expose
	@SerializedName("resource")
	private String resource;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getHeaders() {
		return headers;
	}

	public void setHeaders(String headers) {
		this.headers = headers;
	}

	public String getResource() {
		return resource;
	}

	public void setResource(String resource) {
		this.resource = resource;
	}

	@Override
	public String toString() {
		return "OssTokenReq{" +
				"id=" + id +
				", method='" + method + '\'' +
				", md5='" + md5 + '\'' +
				", type='" + type + '\'' +
				", date='" + date + '\'' +
				", headers='" + headers + '\'' +
				", resource='" + resource + '\'' +
				'}';
	}
}
