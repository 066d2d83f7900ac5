/*
 * Builds and sends HTTP requests to a versioned REST server and turns each JSON reply into an
 * ApiResponseResult, returning null when anything fails. init sets the base address that every
 * endpoint method puts in front of its URL template, so it must run before any request. Each
 * public endpoint method checks its ApiBaseParam, and usually the params map, then fills the
 * template's app_id, token and user_id slots with String.format. It hands the URL either to get,
 * with query pairs from combineGetParams appended by the caller, or to post, which sends the map
 * as a JSON body. Both go through execute, which opens a fresh client for each call, blocks the
 * calling thread until the reply or a timeout, and returns the body only for status 200.
 */
package net.calvaren.manhealth.api;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import net.calvaren.manhealth.utils.HashUtil;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * Every member is static, so the base address and the Gson instance are shared by all callers in
 * the process, and there is no per-instance state to set up.
 */
public class MHealthApi {
	
	private static final String TAG = MHealthApi.class.getName();
	
	/**
	 * Path segment that init appends after host and port, so every endpoint path sits under it.
	 */
	private static final String PROTO_VER = "v1";
	/**
	 * Base URL of every request, null until init sets it; a URL built before that would begin with
	 * the text "null" instead of a scheme and host.
	 */
	private static String API_ADDR = null;
	
	private static Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
	
	private static String URL_SYS_BASE = "/system";
	/**
	 * Templates share one layout: %d slots take the app id, and the user id where present, while
	 * %s slots take strings, in the order the endpoint methods pass them; getAppId and getUserId
	 * must return integral types, or String.format throws IllegalFormatConversionException.
	 */
	private static String URL_SYS_TIME = URL_SYS_BASE + "/time?app_id=%d";
	/**
	 * getToken fills the time and request_token slots from one shared string, so both carry the
	 * same value.
	 */
	private static String URL_SYS_GEN_TOKEN = URL_SYS_BASE + "/token/generate?app_id=%d&time=%s&request_token=%s";
	
	/**
	 * This template has public access, but it still needs the API_ADDR prefix and the app id,
	 * token and user id arguments in that order.
	 */
	public static String URL_SYS_GEN_OSS_TOKEN = URL_SYS_BASE + "/oss/token/generate?app_id=%d&token=%s&user_id=%d";
	private static String URL_ACCT_USER_BASE = "/acct/user";
	private static String URL_USER_LOGIN = URL_ACCT_USER_BASE + "/login?app_id=%d&token=%s";
	private static String URL_USER_REGISTER = URL_ACCT_USER_BASE + "/register?app_id=%d&token=%s";
	private static String URL_USER_GET_CAPTCHA = URL_ACCT_USER_BASE + "/captcha?app_id=%d&token=%s&phone=%s";
	private static String URL_USER_AUTH_CODE_OF_PASSWORD = URL_ACCT_USER_BASE + "/passwd/forget/captcha?app_id=%d&token=%s&phone=%s";
	private static String URL_USER_RESET_PASSWORD_WITH_CODE = URL_ACCT_USER_BASE + "/passwd/forget?app_id=%d&token=%s";

	private static String URL_USER_CHANGE_PASSWORD = URL_ACCT_USER_BASE + "/passwd/change?app_id=%d&token=%s&user_id=%d";
	/**
	 * Has no base constant of its own; the full path is written inline.
	 */
	private static String URL_DEVICE_COMMIT = "/acct/device/upload?app_id=%d&token=%s";
	private static String URL_U_BASE	= "/user";
	public static String URL_U_FAVOR_ADD	= URL_U_BASE + "/favor/add?app_id=%d&token=%s&user_id=%d";
	public static String URL_U_FAVOR_DEL	= URL_U_BASE + "/favor/delete?app_id=%d&token=%s&user_id=%d";
	public static String URL_U_FAVORED_CONTENT	= URL_U_BASE + "/favor/exist?app_id=%d&token=%s&user_id=%d";
	public static String URL_U_FAVOR_LIST	= URL_U_BASE + "/favor/list?app_id=%d&token=%s&user_id=%d";
	public static String URL_U_STRIP	= URL_U_BASE + "/strip?app_id=%d&token=%s&user_id=%d";
	
	private static String URL_QA_SURVEY_BASE = "/qa";
	private static String URL_QA_SURVEY_LIST = URL_QA_SURVEY_BASE + "/survey/list?app_id=%d&token=%s&user_id=%d";
	private static String URL_QA_SURVEY_POPULAR_LIST = URL_QA_SURVEY_BASE + "/survey/popular/list?app_id=%d&token=%s&user_id=%d";
	private static String URL_QA_SURVEY_HIS_LIST = URL_QA_SURVEY_BASE + "/history/record/list?app_id=%d&token=%s&user_id=%d";
	private static String URL_QA_USER_SURVEY_RECORD = URL_QA_SURVEY_BASE + "/history/record/info?app_id=%d&token=%s&user_id=%d";
	private static String URL_QA_USER_LATEST_SURVEY = URL_QA_SURVEY_BASE + "/history/latest/report/new?app_id=%d&token=%s&user_id=%d";
	public static String URL_QA_USER_REPORT_REMOVE = URL_QA_SURVEY_BASE + "/history/record/delete?app_id=%d&token=%s&user_id=%d";
	private static String URL_KNOWLEDGE_BASE = "/k";
	private static String URL_KNOWLEDGE_CONTENT_LIST = URL_KNOWLEDGE_BASE + "/content/list/new?app_id=%d&token=%s&user_id=%d";
	private static String URL_KNOWLEDGE_DETAIL = URL_KNOWLEDGE_BASE + "/content/info?app_id=%d&token=%s&user_id=%d";
	private static String URL_SNS_BASE = "/sns";
	private static String URL_SNS_PUBLISH_TOPIC		= URL_SNS_BASE + "/topic/create?app_id=%d&token=%s&user_id=%d";
	private static String URL_SNS_TOPIC				= URL_SNS_BASE + "/topic/info?app_id=%d&token=%s&user_id=%d";
	private static String URL_SNS_TOPIC_LIST = URL_SNS_BASE + "/topic/list?app_id=%d&token=%s&user_id=%d";
	private static String URL_SNS_TOPIC_REVERT_LIST	= URL_SNS_BASE + "/topic/reverts?app_id=%d&token=%s&user_id=%d";
	private static String URL_SNS_SEND_REVERT = URL_SNS_BASE + "/topic/revert?app_id=%d&token=%s&user_id=%d";
	private static String URL_SNS_RELATION_QUESTIONS = URL_SNS_BASE + "/topic/similar?app_id=%d&token=%s&user_id=%d";
	public static String URL_SNS_TOPIC_REMOVE = URL_SNS_BASE + "/topic/delete?app_id=%d&token=%s&user_id=%d";
	private static String URL_MEDICAL_BASE = "/medical";
	private static String URL_MEDICAL_SICK_INFO = URL_MEDICAL_BASE + "/sick/info?app_id=%d&token=%s&user_id=%d";
	private static String URL_MEDICAL_SICK_LIST = URL_MEDICAL_BASE + "/sick/list?app_id=%d&token=%s&user_id=%d";
	private static String URL_MEDICAL_SICK_MEDICINE_LIST = URL_MEDICAL_BASE + "/sick/medicine/list?app_id=%d&token=%s&user_id=%d";
	private static String URL_MEDICAL_SICK_HOSPITAL_LIST = URL_MEDICAL_BASE + "/sick/hospital/list?app_id=%d&token=%s&user_id=%d";
	private static String URL_MEDICAL_BODY_PART_LIST = URL_MEDICAL_BASE + "/body/part?app_id=%d&token=%s&user_id=%d";
	private static String URL_MEDICAL_SYMPTOMS_OF_PART = URL_MEDICAL_BASE + "/body/symptom?app_id=%d&token=%s&user_id=%d";
	private static String URL_MEDICAL_SYMPTOMS_OF_ALL_PARTS = URL_MEDICAL_BASE + "/body/symptom/all?app_id=%d&token=%s&user_id=%d";
	
	private static String URL_MEDICAL_SICK_CHECK = URL_MEDICAL_BASE + "/sick/check?app_id=%d&token=%s&user_id=%d";
	
	private static String URL_MEDICAL_DOCTOR_LIST = URL_MEDICAL_BASE + "/doctor/list?app_id=%d&token=%s&user_id=%d";
	private static String URL_MEDICAL_DOCTOR_INFO = URL_MEDICAL_BASE + "/doctor/info?app_id=%d&token=%s&user_id=%d";
		
	private static String URL_CFG_BASE	= "/cfg";

	/**
	 * Has seven slots: only app_id and user_id are %d, and checkVer fills the others from abp and
	 * the params map.
	 */
	private static String URL_VER_CHECK = "/ver/check?app_id=%d&token=%s&user_id=%d&os_id=%s&ver_code=%s&sdk_ver=%s&site_id=%s";
	
	// 意见反馈
	private static String URL_COMMIT_FEEDBACK = "/cust/user/feedback?app_id=%d&token=%s&user_id=%d";
	
	private static String URL_POSTURE_BASE = "/user/posture";
	public static String URL_POSTURE_TASK_LIST = URL_POSTURE_BASE + "/task/list?app_id=%d&token=%s&user_id=%d";
	public static String URL_POSTURE_TASK_DEAL = URL_POSTURE_BASE + "/task/deal?app_id=%d&token=%s&user_id=%d";
	
	public static String URL_POSTURE_MEDAL_LIST = URL_POSTURE_BASE + "/medal/list?app_id=%d&token=%s&user_id=%d";
	public static String URL_AD_LIST			= "/ad/propagate?app_id=%d&token=%s&user_id=%d";
	public static String URL_INTEREST_LIST = "/ad/shop_goods?app_id=%d&token=%s&user_id=%d";
	
	
	public static String URL_USER_HEALTH_PLAN_LIST = "/user/plan/list?app_id=%d&token=%s&user_id=%d";
	public static String URL_HEALTH_PLAN_DETAIL = "/user/plan/info?app_id=%d&token=%s&user_id=%d";
	public static String URL_HEALTH_PLAN_ADD	= "/user/plan/add?app_id=%d&token=%s&user_id=%d";
	public static String URL_HEALTH_PLAN_DEL	= "/user/plan/delete?app_id=%d&token=%s&user_id=%d";
	public static String URL_HEALTH_PLAN_TODAY	= "/user/plan/today_list?app_id=%d&token=%s&user_id=%d";
	public static String URL_HEALTH_PLAN_TASK_DETAIL = "/user/plan/task/info?app_id=%d&token=%s&user_id=%d";
	public static String URL_HEALTH_PLAN_TASK_FINISH = "/user/plan/task/finish?app_id=%d&token=%s&user_id=%d";
	public static String URL_HEALTH_PLAN_HISTORY = "/user/plan/history/list?app_id=%d&token=%s&user_id=%d";
	public static String URL_HEALTH_PLAN_HISTORY_TASK = "/user/plan/history/task/list?app_id=%d&token=%s&user_id=%d";
	public static String URL_HEALTH_PLAN_USER_EVALUATE = "/user/plan/evaluate?app_id=%d&token=%s&user_id=%d";

	public static boolean init(String serverHost, int serverPort) {
		API_ADDR = "http://" + serverHost + ":" + serverPort + "/" + PROTO_VER;
		return true;
	}

	/**
	 * Serializes the map as a JSON object string with the shared Gson, or returns null for a null
	 * map.
	 */
	private static String combinePostParams(Map<String, String> params) {
		if (params == null) {
			
			return null;
		}
		return gson.toJson(params);
	}
	
	/**
	 * Joins "key=value" pairs with '&', turning non-string values into text with String.valueOf
	 * and URL-encoding every value as UTF-8; null or empty keys and null values are skipped. For
	 * example {"id"=5, "q"="a b"} gives "id=5&q=a+b" in the map's iteration order. A null map
	 * gives "", and an encoding failure gives null.
	 */
	private static String combineGetParams(Map<String, Object> params) {
		if (params == null) {
			return "";
		}
		
		StringBuilder sbuf = new StringBuilder();
		// idx counts the pairs written, so the closing '&' is removed only when at least one pair
		// was added; when every entry is skipped the result is "".
		int idx = 0;
		for (String key : params.keySet()) {
			if (key != null && key.length() > 0 && params.get(key) != null) {
				try {
					Object raw = params.get(key);
					String value;
					if (raw instanceof String) {
						value = (String)raw;
					} else {
						value = String.valueOf(raw);
					}
					sbuf.append(key).append("=")
							.append(URLEncoder.encode(value, "UTF-8"))
							.append("&");
					idx++;
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					return null;
				}
			}
		}
		// drop the trailing '&'
		if (idx > 0) {
			sbuf.deleteCharAt(sbuf.length() -1);	
		}
		return sbuf.toString();
	}
	
	/**
	 * Sends one request and returns the body decoded as UTF-8 only for status 200; a null request,
	 * a null response, any other status, or a protocol or I/O exception all yield null.
	 */
	private static String execute(HttpUriRequest req) {
		if (req == null) {
			return null;
		}
		
		// A new client is created per call, and its connection manager is shut down in finally, so
		// no connection or pooled state carries over between requests.
		DefaultHttpClient dhc = new DefaultHttpClient();
		HttpParams httpParams = dhc.getParams();
		// Connect and read waits are each capped at 30000 ms, so a stalled server holds the
		// calling thread for at most about 30 s per phase.
		HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
		HttpConnectionParams.setSoTimeout(httpParams, 30000);
		try {
			HttpResponse resp = dhc.execute(req);
			if (resp == null) {
				Log.d(TAG, "execute  " + req.getURI() + "|http response null");
				return null;
			}
			if (resp.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				Log.d(TAG, "execute  " + req.getURI() + "|http response code:" + resp.getStatusLine().getStatusCode());
				return null;
			}
			// The body is read before the finally block runs, because the return expression is
			// evaluated first; shutting the manager down earlier would close the entity stream
			// before it is read.
			return EntityUtils.toString(resp.getEntity(), HTTP.UTF_8);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			dhc.getConnectionManager().shutdown();
		}
		return null;
	}
	
	/**
	 * Issues a GET to the complete URL and parses the reply into ApiResponseResult; null means the
	 * transfer failed or the reply was not valid JSON for that type, and both cases are logged at
	 * warning level.
	 */
	private static ApiResponseResult get(String url) {
		Log.d(TAG, "get request - " + url);
		HttpGet httpGet = new HttpGet(url);
		String respContent = execute(httpGet);
		ApiResponseResult result = null;
		if (respContent == null) {
			Log.w(TAG, "get request failed - " + url);
		} else {
			Log.d(TAG, "get response: " + respContent);
			try {
				// The anonymous TypeToken subclass supplies the target type for Gson.
				result = gson.fromJson(respContent, new TypeToken<ApiResponseResult>(){}.getType());
			} catch (JsonSyntaxException e) {
				Log.w(TAG, "GET exception - " + e.getMessage());
			}
		}
		return result;
	}
	
	/**
	 * Sends params as a UTF-8 JSON body with an explicit application/json content type and parses
	 * the reply the same way get does; params must not be null because containsKey is called on
	 * it, and every caller here checks that first.
	 */
	private static ApiResponseResult post(String url, Map<String, Object> params) {
		Log.d(TAG, "post request - " + url);
		HttpPost httpPost = new HttpPost(url);
		try {
			String json;
			// an entry under the empty key is sent as the whole body
			if(params.containsKey("")) {
				// For example {""=[1,2]} sends the body [1,2] rather than {"":[1,2]}, and no other
				// entry in the map is sent.
				json = gson.toJson(params.get(""));
			} else {
				json = gson.toJson(params);
			}
			StringEntity se = new StringEntity(json, HTTP.UTF_8);
	        se.setContentType("application/json; charset=UTF-8");
	        
			httpPost.setEntity(se);
		} catch (UnsupportedEncodingException e) {
			// StringEntity declares UnsupportedEncodingException for its charset; if it is thrown,
			// the request is aborted before execute and null is returned.
			httpPost.abort();
			return null;
		}
		String respContent = execute(httpPost);
		ApiResponseResult result = null;
		if (respContent == null) {
			Log.w(TAG, "post request failed - " + url);
		} else {
			Log.d(TAG, "post response: " + respContent);
			try {
				result = gson.fromJson(respContent, new TypeToken<ApiResponseResult>(){}.getType());
			} catch (JsonSyntaxException e) {
				Log.w(TAG, "POST exception - " + e.getMessage());
			}
		}
		return result;
	}
	
	public static ApiResponseResult getTime(ApiBaseParam abp) {
		// The URL carries only the app id, with no session token or user id.
		return abp == null ? null : get(API_ADDR + String.format(URL_SYS_TIME, abp.getAppId()));
	}
	
	/**
	 * The time goes out as its decimal string, and request_token is HashUtil.md5 of the app token
	 * joined to that same string; with sysTime 1700 and app token "k", the hash input is "k1700".
	 * A null abp returns null with no request.
	 */
	public static ApiResponseResult getToken(ApiBaseParam abp, long sysTime) {
		ApiResponseResult result = null;
		if (abp != null) {
			String now = String.valueOf(sysTime);
			result = get(API_ADDR + String.format(URL_SYS_GEN_TOKEN, abp.getAppId(), now, HashUtil.md5(abp.getAppToken() + now, 2, 1)));
		}
		return result;
	}
	
	/**
	 * POST endpoints like this one put only the app id and session token in the query and send the
	 * whole params map as the JSON body.
	 */
	public static ApiResponseResult commitDevice(ApiBaseParam abp, Map<String, Object> params) {
		return (abp == null || params == null) ? null : post(API_ADDR + String.format(URL_DEVICE_COMMIT, abp.getAppId(), abp.getSessionToken()), params);
	}
	
	public static ApiResponseResult userLogin(ApiBaseParam abp, Map<String, Object> params) {
		return (abp == null || params == null) ? null : post(API_ADDR + String.format(URL_USER_LOGIN, abp.getAppId(), abp.getSessionToken()), params);
	}
	
	/**
	 * The phone is read from params with a String cast, so a non-String value throws
	 * ClassCastException, and it is placed in the query as is; a missing phone returns null with
	 * no request sent.
	 */
	public static ApiResponseResult getCaptcha(ApiBaseParam abp, Map<String, Object> params) {
		ApiResponseResult result = null;
		if (abp != null && params != null) {
			String phone = (String)params.get("phone");
			if (phone != null) {
				result = get(API_ADDR + String.format(URL_USER_GET_CAPTCHA, abp.getAppId(), abp.getSessionToken(), phone));
			}
		}
		
		return result;
	}
	
	public static ApiResponseResult userRegister(ApiBaseParam abp, Map<String, Object> params) {
		return (abp == null || params == null) ? null : post(API_ADDR + String.format(URL_USER_REGISTER, abp.getAppId(), abp.getSessionToken()), params);
	}

	/**
	 * Follows the same flow as getCaptcha, against the forgotten-password captcha path.
	 */
	public static ApiResponseResult getAuthCodeOfPassword(ApiBaseParam abp, Map<String, Object> params) {
		ApiResponseResult result = null;
		if (abp != null && params != null) {
			String phone = (String)params.get("phone");
			if (phone != null) {
				result = get(API_ADDR + String.format(URL_USER_AUTH_CODE_OF_PASSWORD, abp.getAppId(), abp.getSessionToken(), phone));
			}
		}
		return result;
	}
	
	public static ApiResponseResult resetPasswordWithCode(ApiBaseParam abp, Map<String, Object> params) {
		return (abp == null || params == null) ? null : post(API_ADDR + String.format(URL_USER_RESET_PASSWORD_WITH_CODE, abp.getAppId(), abp.getSessionToken()), params);
	}
	
	/**
	 * From here on, templates also carry the user id from abp as their third argument.
	 */
	public static ApiResponseResult changePassword(ApiBaseParam abp, Map<String, Object> params) {
		return (abp == null || params == null) ? null : post(API_ADDR + String.format(URL_USER_CHANGE_PASSWORD, abp.getAppId(), abp.getSessionToken(), abp.getUserId()), params);
	}
	
	public static ApiResponseResult generateOSSToken(ApiBaseParam abp, Map<String, Object> params) {
		return (abp == null || params == null) ? null : post(API_ADDR + String.format(URL_SYS_GEN_OSS_TOKEN, abp.getAppId(), abp.getSessionToken(), abp.getUserId()), params);
	}
	
	public static ApiResponseResult userFavorContent(ApiBaseParam abp, Map<String, Object> params) {
		return (abp == null || params == null) ? null : post(API_ADDR + String.format(URL_U_FAVOR_ADD, abp.getAppId(), abp.getSessionToken(), abp.getUserId()), params);
	}
	
	/**
	 * GET endpoints like this one add "&" plus combineGetParams(params) to the formatted template;
	 * {"id"=7} adds "&id=7", while an empty map leaves a trailing "&".
	 */
	public static ApiResponseResult userUnfavorContent(ApiBaseParam abp, Map<String, Object> params) {
		return (abp == null || params == null) ? null : get(API_ADDR + String.format(URL_U_FAVOR_DEL, abp.getAppId(), abp.getSessionToken(), abp.getUserId()) + "&" + combineGetParams(params));
	}
	
	public static ApiResponseResult userFavoredContent(ApiBaseParam abp, Map<String, Object> params) {
		return (abp == null || params == null) ? null : get(API_ADDR + String.format(URL_U_FAVORED_CONTENT, abp.getAppId(), abp.getSessionToken(), abp.getUserId()) + "&" + combineGetParams(params));
	}
	
	public static ApiResponseResult userFavorList(ApiBaseParam abp, Map<String, Object> params) {
		return (abp == null || params == null) ? null : get(API_ADDR + String.format(URL_U_FAVOR_LIST, abp.getAppId(), abp.getSessionToken(), abp.getUserId()) + "&" + combineGetParams(params));
	}
	
	/**
	 * Only abp is checked; params is accepted but not sent.
	 */
	public static ApiResponseResult userStrip(ApiBaseParam abp, Map<String, Object> params) {
		return (abp == null) ? null : get(API_ADDR + String.format(URL_U_STRIP, abp.getAppId(), abp.getSessionToken(), abp.getUserId()));
	}
	/**
	 * A non-empty "type" entry fills an extra "&type=%s" slot as the fourth format argument, so
	 * type "x" ends the URL in "&type=x". A missing or empty type uses the plain template, and
	 * other params entries are not sent.
	 */
	public static ApiResponseResult qaSurveyList(ApiBaseParam abp, Map<String, Object> params) {
		ApiResponseResult result = null;
		if (abp != null && params != null) {
			String surveyType = (String)params.get("type");
			if (surveyType == null || surveyType.length() == 0) {				
				result = get(API_ADDR + String.format(URL_QA_SURVEY_LIST, abp.getAppId(), abp.getSessionToken(), abp.getUserId()));
			} else {
				result = get(API_ADDR + String.format(URL_QA_SURVEY_LIST + "&type=%s", abp.getAppId(), abp.getSessionToken(), abp.getUserId(), surveyType));
			}
		}
		
		return result; 
	}
	
	/**
	 * Only abp is checked, and params is not sent.
	 */
	public static ApiResponseResult qaSurveyPopularList(ApiBaseParam abp, Map<String, Object> params) {
		return abp == null ? null : get(API_ADDR + String.format(URL_QA_SURVEY_POPULAR_LIST, abp.getAppId(), abp.getSessionToken(), abp.getUserId()));
	}
	
	/**
	 * Every params entry goes into the query through combineGetParams.
	 */
	public static ApiResponseResult qaSurveyHisList(ApiBaseParam abp, Map<String, Object> params) {
		return (abp == null || params == null) ? null : get(API_ADDR + String.format(URL_QA_SURVEY_HIS_LIST, abp.getAppId(), abp.getSessionToken(), abp.getUserId()) + "&" + combineGetParams(params));
	}
	
	public static ApiResponseResult qaUserSurveyRecord(ApiBaseParam abp, Map<String, Object> params) {
		return (abp == null || params == null) ? null : get(API_ADDR + String.format(URL_QA_USER_SURVEY_RECORD, abp.getAppId(), abp.getSessionToken(), abp.getUserId()) + "&" + combineGetParams(params));
	}
	
	public static ApiResponseResult qaUserLatestSurvey(ApiBaseParam abp, Map<String, Object> params) {
		return (abp == null || params == null) ? null : get(API_ADDR + String.format(URL_QA_USER_LATEST_SURVEY, abp.getAppId(), abp.getSessionToken(), abp.getUserId()) + "&" + combineGetParams(params));
	}
	
	/**
	 * A delete sent as a GET, with the record's identifying params in the query rather than a
	 * body.
	 */
	public static ApiResponseResult qaRemoveUserReport(ApiBaseParam abp, Map<String, Object> params) {
		return (abp == null || params == null) ? null : get(API_ADDR + String.format(URL_QA_USER_REPORT_REMOVE, abp.getAppId(), abp.getSessionToken(), abp.getUserId()) + "&" + combineGetParams(params));
	}
	
	public static ApiResponseResult knowledgeContentList(ApiBaseParam abp, Map<String, Object> params) {
		return (abp == null || params == null) ? null : get(API_ADDR + String.format(URL_KNOWLEDGE_CONTENT_LIST, abp.getAppId(), abp.getSessionToken(), abp.getUserId()) + "&" + combineGetParams(params));
	}
	
	public static ApiResponseResult knowledgeDetail(ApiBaseParam abp, Map<String, Object> params) {
		return (abp == null || params == null) ? null : get(API_ADDR + String.format(URL_KNOWLEDGE_DETAIL, abp.getAppId(), abp.getSessionToken(), abp.getUserId()) + "&" + combineGetParams(params));
	}
	
	/**
	 * Sends the topic fields in params as the JSON body.
	 */
	public static ApiResponseResult snsPublishTopic(ApiBaseParam abp, Map<String, Object> params) {
		return (abp == null || params == null) ? null : post(API_ADDR + String.format(URL_SNS_PUBLISH_TOPIC, abp.getAppId(), abp.getSessionToken(), abp.getUserId()), params);
	}
	
	public static ApiResponseResult snsTopic(ApiBaseParam abp, Map<String, Object> params) {
		return (abp == null || params == null) ? null : get(API_ADDR + String.format(URL_SNS_TOPIC, abp.getAppId(), abp.getSessionToken(), abp.getUserId()) + "&" + combineGetParams(params));
	}
	
	public static ApiResponseResult snsTopicList(ApiBaseParam abp, Map<String, Object> params) {
		return (abp == null || params == null) ? null : get(API_ADDR + String.format(URL_SNS_TOPIC_LIST, abp.getAppId(), abp.getSessionToken(), abp.getUserId()) + "&" + combineGetParams(params));
	}
	
	public static ApiResponseResult snsTopicRevertList(ApiBaseParam abp, Map<String, Object> params) {
		return (abp == null || params == null) ? null : get(API_ADDR + String.format(URL_SNS_TOPIC_REVERT_LIST, abp.getAppId(), abp.getSessionToken(), abp.getUserId()) + "&" + combineGetParams(params));
	}
	
	public static ApiResponseResult snsSendRevert(ApiBaseParam abp, Map<String, Object> params) {
		return (abp == null || params == null) ? null : post(API_ADDR + String.format(URL_SNS_SEND_REVERT, abp.getAppId(), abp.getSessionToken(), abp.getUserId()), params);
	}
	
	/**
	 * Unlike the topic reads around it, this goes by POST with params as the JSON body.
	 */
	public static ApiResponseResult snsRelationQuestions(ApiBaseParam abp, Map<String, Object> params) {
		return (abp == null || params == null) ? null : post(API_ADDR + String.format(URL_SNS_RELATION_QUESTIONS, abp.getAppId(), abp.getSessionToken(), abp.getUserId()), params);
	}
	
	/**
	 * A delete sent as a GET, with params encoded into the query.
	 */
	public static ApiResponseResult snsTopicRemove(ApiBaseParam abp, Map<String, Object> params) {
		return (abp == null || params == null) ? null : get(API_ADDR + String.format(URL_SNS_TOPIC_REMOVE, abp.getAppId(), abp.getSessionToken(), abp.getUserId()) + "&" + combineGetParams(params));
	}
	public static ApiResponseResult medicalSickInfo(ApiBaseParam abp, Map<String, Object> params) {
		return (abp == null || params == null) ? null : get(API_ADDR + String.format(URL_MEDICAL_SICK_INFO, abp.getAppId(), abp.getSessionToken(), abp.getUserId()) + "&" + combineGetParams(params));
	}
	
	public static ApiResponseResult medicalSickList(ApiBaseParam abp, Map<String, Object> params) {
		return (abp == null || params == null) ? null : get(API_ADDR + String.format(URL_MEDICAL_SICK_LIST, abp.getAppId(), abp.getSessionToken(), abp.getUserId()) + "&" + combineGetParams(params));
	}
	
	public static ApiResponseResult medicalSickMedicineList(ApiBaseParam abp, Map<String, Object> params) {
		return (abp == null || params == null) ? null : get(API_ADDR + String.format(URL_MEDICAL_SICK_MEDICINE_LIST, abp.getAppId(), abp.getSessionToken(), abp.getUserId()) + "&" + combineGetParams(params));
	}
	
	public static ApiResponseResult medicalSickHospitalList(ApiBaseParam abp, Map<String, Object> params) {
		return (abp == null || params == null) ? null : get(API_ADDR + String.format(URL_MEDICAL_SICK_HOSPITAL_LIST, abp.getAppId(), abp.getSessionToken(), abp.getUserId()) + "&" + combineGetParams(params));
	}
	
	/**
	 * Only abp is checked; params is not sent.
	 */
	public static ApiResponseResult medicalPartList(ApiBaseParam abp, Map<String, Object> params) {
		return abp == null ? null : get(API_ADDR + String.format(URL_MEDICAL_BODY_PART_LIST, abp.getAppId(), abp.getSessionToken(), abp.getUserId()));
	}
	
	public static ApiResponseResult medicalSymptomsOfPart(ApiBaseParam abp, Map<String, Object> params) {
		return (abp == null || params == null) ? null : get(API_ADDR + String.format(URL_MEDICAL_SYMPTOMS_OF_PART, abp.getAppId(), abp.getSessionToken(), abp.getUserId()) + "&" + combineGetParams(params));
	}
	
	/**
	 * Only abp is checked; params is not sent.
	 */
	public static ApiResponseResult medicalSymptomsOfAllParts(ApiBaseParam abp, Map<String, Object> params) {
		return abp == null ? null : get(API_ADDR + String.format(URL_MEDICAL_SYMPTOMS_OF_ALL_PARTS, abp.getAppId(), abp.getSessionToken(), abp.getUserId()));
	}

	/**
	 * Sends params as the JSON body.
	 */
	public static ApiResponseResult medicalSickCheck(ApiBaseParam abp, Map<String, Object> params) {
		return (abp == null || params == null) ? null : post(API_ADDR + String.format(URL_MEDICAL_SICK_CHECK, abp.getAppId(), abp.getSessionToken(), abp.getUserId()), params);
	}
	
	/**
	 * Only abp is checked; a null params becomes "" through combineGetParams, and the URL then
	 * ends in a bare "&".
	 */
	public static ApiResponseResult medicalDoctorList(ApiBaseParam abp, Map<String, Object> params) {
		return abp == null ? null : get(API_ADDR + String.format(URL_MEDICAL_DOCTOR_LIST, abp.getAppId(), abp.getSessionToken(), abp.getUserId()) + "&" + combineGetParams(params));
	}
	
	public static ApiResponseResult medicalDoctorInfo(ApiBaseParam abp, Map<String, Object> params) {
		return (abp == null || params == null) ? null : get(API_ADDR + String.format(URL_MEDICAL_DOCTOR_INFO, abp.getAppId(), abp.getSessionToken(), abp.getUserId()) + "&" + combineGetParams(params));
	}
	/**
	 * The five %s slots take the session token and the params values under "os_id", "ver_code",
	 * "sdk_version" and "site_id", placed as is; a missing key formats as the text "null".
	 */
	public static ApiResponseResult checkVer(ApiBaseParam abp, Map<String, Object> params) {
		return (abp == null || params == null) ? null : get(
				API_ADDR
				+ String.format(URL_VER_CHECK,
						abp.getAppId(), abp.getSessionToken(),
						abp.getUserId(),
						params.get("os_id"),
						params.get("ver_code"),
						params.get("sdk_version"),
						params.get("site_id")
						));
	}
	
	// 意见反馈
	public static ApiResponseResult settingCommitFeedback (ApiBaseParam abp, Map<String, Object> params) {
		// Sends params as the JSON body.
		return (abp == null || params == null) ? null : post(API_ADDR + String.format(URL_COMMIT_FEEDBACK, abp.getAppId(), abp.getSessionToken(), abp.getUserId()), params);
	}
		
	/**
	 * Only abp is checked; params is not sent.
	 */
	public static ApiResponseResult getPostureTaskList(ApiBaseParam abp, Map<String, Object> params) {
		return abp == null ? null : get(API_ADDR + String.format(URL_POSTURE_TASK_LIST, abp.getAppId(), abp.getSessionToken(), abp.getUserId()));
	}
	
	/**
	 * Sends params as the JSON body.
	 */
	public static ApiResponseResult postureTaskDeal(ApiBaseParam abp, Map<String, Object> params) {
		return (abp == null || params == null) ? null : post(API_ADDR + String.format(URL_POSTURE_TASK_DEAL, abp.getAppId(), abp.getSessionToken(), abp.getUserId()), params);
	}
	
	public static ApiResponseResult postureUserMedalList(ApiBaseParam abp, Map<String, Object> params) {
		return abp == null ? null : get(API_ADDR + String.format(URL_POSTURE_MEDAL_LIST, abp.getAppId(), abp.getSessionToken(), abp.getUserId()));
	}
	
	/**
	 * Only abp is checked; with a null params the query ends in a bare "&", as in
	 * medicalDoctorList.
	 */
	public static ApiResponseResult getAdList(ApiBaseParam abp, Map<String, Object> params) {
		return abp == null ? null : get(API_ADDR + String.format(URL_AD_LIST, abp.getAppId(), abp.getSessionToken(), abp.getUserId()) + "&" + combineGetParams(params));
	}
	
	/**
	 * Only abp is checked; params is not sent.
	 */
	public static ApiResponseResult getInterestList(ApiBaseParam abp, Map<String, Object> params) {
		return abp == null ? null : get(API_ADDR + String.format(URL_INTEREST_LIST, abp.getAppId(), abp.getSessionToken(), abp.getUserId()));
	}
	
	/**
	 * Only abp is checked; params is not sent.
	 */
	public static ApiResponseResult healthPlanUserList(ApiBaseParam abp, Map<String, Object> params) {
		return abp == null ? null : get(API_ADDR + String.format(URL_USER_HEALTH_PLAN_LIST, abp.getAppId(), abp.getSessionToken(), abp.getUserId()));
	}
	
	/**
	 * The health plan methods log which argument was null at warning level before returning null,
	 * while the earlier endpoints return null silently.
	 */
	public static ApiResponseResult healthPlanDetail(ApiBaseParam abp, Map<String, Object> params) {
		ApiResponseResult result = null;
		if (abp == null) {
			Log.w(TAG, "healthPlanDetail - param [abp] invalid");
		} else if (params == null) {
			Log.w(TAG, "healthPlanDetail - param [params] invalid");
		} else {
			result = get(API_ADDR + String.format(URL_HEALTH_PLAN_DETAIL, abp.getAppId(), abp.getSessionToken(), abp.getUserId()) + "&" + combineGetParams(params));
		}
		return result;
	}
	
	/**
	 * Sends params as the JSON body once both arguments are present.
	 */
	public static ApiResponseResult healthPlanAdd(ApiBaseParam abp, Map<String, Object> params) {
		ApiResponseResult result = null;
		if (abp == null) {
			Log.w(TAG, "healthPlanAdd - param [abp] invalid");
		} else if (params == null) {
			Log.w(TAG, "healthPlanAdd - param [params] invalid");
		} else {
			result = post(API_ADDR + String.format(URL_HEALTH_PLAN_ADD, abp.getAppId(), abp.getSessionToken(), abp.getUserId()), params);
		}
		return result;
	}
	
	public static ApiResponseResult healthPlanDel(ApiBaseParam abp, Map<String, Object> params) {
		ApiResponseResult result = null;
		if (abp == null) {
			Log.w(TAG, "healthPlanDel - param [abp] invalid");
		} else if (params == null) {
			Log.w(TAG, "healthPlanDel - param [params] invalid");
		} else {
			result = post(API_ADDR + String.format(URL_HEALTH_PLAN_DEL, abp.getAppId(), abp.getSessionToken(), abp.getUserId()), params);
		}
		return result;
	}
	
	/**
	 * Needs only abp; params is neither checked nor sent.
	 */
	public static ApiResponseResult healthPlanToday(ApiBaseParam abp, Map<String, Object> params) {
		ApiResponseResult result = null;
		if (abp == null) {
			Log.w(TAG, "healthPlanToday - param [abp] invalid");
		} else {
			result = get(API_ADDR + String.format(URL_HEALTH_PLAN_TODAY, abp.getAppId(), abp.getSessionToken(), abp.getUserId()));
		}
		return result;
	}

	/**
	 * Encodes params into the query with combineGetParams.
	 */
	public static ApiResponseResult healthPlanTaskDetail(ApiBaseParam abp, Map<String, Object> params) {
		ApiResponseResult result = null;
		if (abp == null) {
			Log.w(TAG, "healthPlanTaskDetail - param [abp] invalid");
		} else if (params == null) {
			Log.w(TAG, "healthPlanTaskDetail - param [params] invalid");
		} else {
			result = get(API_ADDR + String.format(URL_HEALTH_PLAN_TASK_DETAIL, abp.getAppId(), abp.getSessionToken(), abp.getUserId()) + "&" + combineGetParams(params));
		}
		return result;		
	}
	
	public static ApiResponseResult healthPlanTaskFinish(ApiBaseParam abp, Map<String, Object> params) {
		ApiResponseResult result = null;
		if (abp == null) {
			Log.w(TAG, "healthPlanTaskFinish - param [abp] invalid");
		} else if (params == null) {
			Log.w(TAG, "healthPlanTaskFinish - param [params] invalid");
		} else {
			result = post(API_ADDR + String.format(URL_HEALTH_PLAN_TASK_FINISH, abp.getAppId(), abp.getSessionToken(), abp.getUserId()), params);
		}
		return result;
	}
	
	/**
	 * Needs only abp; params is neither checked nor sent.
	 */
	public static ApiResponseResult healthPlanHistory(ApiBaseParam abp, Map<String, Object> params) {
		ApiResponseResult result = null;
		if (abp == null) {
			Log.w(TAG, "healthPlanHistory - param [abp] invalid");
		} else {
			result = get(API_ADDR + String.format(URL_HEALTH_PLAN_HISTORY, abp.getAppId(), abp.getSessionToken(), abp.getUserId()));
		}
		return result;
	}
	
	/**
	 * Encodes params into the query with combineGetParams.
	 */
	public static ApiResponseResult healthPlanHistoryTask(ApiBaseParam abp, Map<String, Object> params) {
		ApiResponseResult result = null;
		if (abp == null) {
			Log.w(TAG, "healthPlanHistoryTask - param [abp] invalid");
		} else if (params == null) {
			Log.w(TAG, "healthPlanHistoryTask - param [params] invalid");
		} else {
			result = get(API_ADDR + String.format(URL_HEALTH_PLAN_HISTORY_TASK, abp.getAppId(), abp.getSessionToken(), abp.getUserId()) + "&" + combineGetParams(params));
		}
		return result;
	}
	
	/**
	 * Sends params as the JSON body once both arguments are present.
	 */
	public static ApiResponseResult healthPlanUserEvaluate(ApiBaseParam abp, Map<String, Object> params) {
		ApiResponseResult result = null;
		if (abp == null) {
			Log.w(TAG, "healthPlanUserEvaluate - param [abp] invalid");
		} else if (params == null) {
			Log.w(TAG, "healthPlanUserEvaluate - param [params] invalid");
		} else {
			result = post(API_ADDR + String.format(URL_HEALTH_PLAN_USER_EVALUATE, abp.getAppId(), abp.getSessionToken(), abp.getUserId()), params);
		}
		return result;
	}
	
}
