// Stand-in for the push SDK's UMessage: a push message parsed from its JSON. Reads "msg_id",
// "task_id" and "custom" at the top level, and "custom", "title", "text" from the "body" object
// when present. Missing values become "".
package com.umeng.message.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class UMessage {
    public String message_id = "";
    public String task_id = "";
    public String custom = "";
    public String title = "";
    public String text = "";

    public UMessage(JSONObject json) throws JSONException {
        if (json == null) throw new JSONException("null message");
        message_id = str(json, "msg_id");
        task_id = str(json, "task_id");
        custom = str(json, "custom");
        JSONObject body = json.optJSONObject("body");
        if (body != null) {
            if (body.has("custom") && !body.isNull("custom")) custom = str(body, "custom");
            title = str(body, "title");
            text = str(body, "text");
        }
    }

    private static String str(JSONObject o, String key) {
        if (!o.has(key) || o.isNull(key)) return "";
        return o.optString(key, "");
    }

    @Override
    public String toString() {
        return "UMessage{message_id=" + message_id + ", task_id=" + task_id + ", custom=" + custom
                + ", title=" + title + ", text=" + text + "}";
    }
}
