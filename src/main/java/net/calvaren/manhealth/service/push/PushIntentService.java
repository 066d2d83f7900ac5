/*
 * Receives raw push messages through the push SDK's base intent service and records a click for
 * each one. A message whose custom payload holds svc_type is re-sent as an ACTION_MSG_PUSH
 * broadcast, which PushBroadcastReceiver turns into a notification and a service event. A message
 * with an empty custom payload is handed to the SDK's own message handler. Any exception during
 * parsing or dispatch is printed, and that message is dropped.
 */
package net.calvaren.manhealth.service.push;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.umeng.message.PushAgent;
import com.umeng.message.UHandler;
import com.umeng.message.UTrack;
import com.umeng.message.UmengBaseIntentService;
import com.umeng.message.entity.UMessage;

import java.util.Map;

import org.json.JSONObject;

public class PushIntentService extends UmengBaseIntentService {
    private static final String TAG = PushIntentService.class.getName();

    /**
     * PushBroadcastReceiver reads its extras with the same literal keys, svc_type and custom, so
     * these values must stay equal to those.
     */
    public static final String PARAM_MSG_EVENT_TYPE = "svc_type";
    public static final String PARAM_MSG_CUSTOM = "custom";

    protected static Gson gson = new GsonBuilder()
            .excludeFieldsWithoutExposeAnnotation()
            .setDateFormat("yyyy-MM-dd HH:mm:ss")
            .create();

    @Override
    protected void onMessage(Context context, Intent intent){
        super.onMessage(context, intent);

        try {
            String message = intent.getStringExtra("body");
            // The body extra must be a JSON object. A missing or malformed body throws here and
            // ends in the catch below.
            UMessage msg = new UMessage(new JSONObject(message));
            UTrack.getInstance(context).trackMsgClick(msg);
            Log.d(TAG, "PushIntentService:onMessage - message=" + message + " | custom=" + msg.custom + "|" + msg.custom.length());

            // custom参数不为空时, 解析json
            if (msg.custom != null && msg.custom.length() > 0) {
                Map<String, Object> customMessage = gson.fromJson(msg.custom, new TypeToken<Map<String, Object>>() {}.getType());

                // 如果存在指定事件类型, 则重新组装结构再发广播通知
                if (customMessage != null && customMessage.containsKey(PARAM_MSG_EVENT_TYPE)) {
                    // Gson reads JSON numbers in an Object map as Double, so "svc_type": 3 arrives
                    // as 3.0 and intValue gives 3. A string value would fail this cast and fall
                    // into the catch.
                    int eventType = ((Double) customMessage.get(PARAM_MSG_EVENT_TYPE)).intValue();
                    Log.d(TAG, "eventType: " + eventType);
                    Intent intentPush = new Intent(PushBroadcastReceiver.ACTION_MSG_PUSH);
                    intentPush.putExtra(PushIntentService.PARAM_MSG_EVENT_TYPE, eventType);
                    // The raw custom JSON string is forwarded, not the parsed map, because the
                    // receiver parses it again itself.
                    intentPush.putExtra(PushIntentService.PARAM_MSG_CUSTOM, msg.custom);
                    sendBroadcast(intentPush);
                }
            }
            // custom参数为空, 是通知型消息, 交给友盟SDK处理
            else{
                // The message id and task id come from separate intent extras, so they are copied
                // onto the message before the SDK handler sees it.
                msg.message_id = intent.getStringExtra("id");
                msg.task_id = intent.getStringExtra("task_id");
                UHandler handler = PushAgent.getInstance(getApplicationContext()).getMessageHandler();
                Log.d(TAG, "===> notification: " + msg + "|" + handler);
                // When no handler is registered with the push agent, the notification-type message
                // is silently skipped.
                if (handler != null) {
                    handler.handleMessage(getApplicationContext(), msg);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
