package net.calvaren.manhealth.api;

/**
 * Per-app request context shared by every API call. A single instance lives in
 * MainService.apiBaseParam. It is neither parsed by Gson nor Serializable.
 */
public class ApiBaseParam {

	/**
	 * Application id sent as app_id; set to 1000 at startup.
	 */
	private int appId;

	/**
	 * Secret used to sign the token request.
	 */
	private String appToken;

	/**
	 * Session token sent as token. Starts null: a token is fetched only while this is null or
	 * empty.
	 */
	private String sessionToken = null;

	/**
	 * Logged-in user id; 0 means not logged in.
	 */
	private int userId;

	/**
	 * 0 at start, 1 after a successful login, 2 after a rejected one.
	 */
	private int loginStatus;

	public ApiBaseParam() {
	}

	public int getAppId() {
		return appId;
	}

	public void setAppId(int appId) {
		this.appId = appId;
	}

	public String getAppToken() {
		return appToken;
	}

	public void setAppToken(String appToken) {
		this.appToken = appToken;
	}

	public String getSessionToken() {
		return sessionToken;
	}

	public void setSessionToken(String sessionToken) {
		this.sessionToken = sessionToken;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public int getLoginStatus() {
		return loginStatus;
	}

	public void setLoginStatus(int loginStatus) {
		this.loginStatus = loginStatus;
	}

	@Override
	public String toString() {
		return "ApiBaseParam{" +
				"appId=" + appId +
				", sessionToken='" + sessionToken + '\'' +
				", userId=" + userId +
				", loginStatus=" + loginStatus +
				'}';
	}
}
