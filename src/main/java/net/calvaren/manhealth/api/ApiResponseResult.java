package net.calvaren.manhealth.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Map;

/**
 * Envelope of every API reply: {"result":0,"msg":"","data":{...}}. Parsed by the Expose-only Gson
 * of MHealthApi, and also built locally by KnowledgeService for DB-backed lists.
 */
public class ApiResponseResult {

	/**
	 * 0 means success; any other value is an error. A code above 100000 with a
	 * non-empty msg is meant to be shown to the user as is.
	 */
	@Expose
	@SerializedName("result")
	private int result;

	@Expose
	@SerializedName("msg")
	private String msg;

	/**
	 * Left untyped on purpose: Gson fills it with LinkedTreeMap, ArrayList and Double
	 * values, and callers cast or re-serialise each entry themselves. Null when the key is absent.
	 */
	@Expose
	@SerializedName("data")
	private Map<String, Object> data;

	public int getResult() {
		return result;
	}

	public void setResult(int result) {
		this.result = result;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public Map<String, Object> getData() {
		return data;
	}

	public void setData(Map<String, Object> data) {
		this.data = data;
	}

	@Override
	public String toString() {
		return "ApiResponseResult{" +
				"result=" + result +
				", msg='" + msg + '\'' +
				", data=" + data +
				'}';
	}
}
