/*
 * Handles custom push messages: the JSON payload is parsed into a map and rebroadcast through
 * MainService as an event whose type is the payload's svc_type and whose params are the whole map.
 * Parsing and broadcast are posted to the main looper of the application context given to the
 * constructor, so they run on the UI thread.
 */
package net.calvaren.manhealth.sys;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.umeng.message.UmengMessageHandler;
import com.umeng.message.entity.UMessage;

import java.util.Map;

import net.calvaren.manhealth.service.MainService;

public class PushMessageHandler extends UmengMessageHandler {

    private static final String TAG = PushMessageHandler.class.getName();

    public static final String K_SVC_TYPE = "svc_type";

    private static Gson gson = new GsonBuilder()
            .excludeFieldsWithoutExposeAnnotation()
            .setDateFormat("yyyy-MM-dd HH:mm:ss").create();

    private Context appContext;

    public PushMessageHandler(Context app) {
        appContext = app;
    }

    @Override
    public void dealWithCustomMessage(final Context context,
                                      final UMessage uMessage) {
        Log.d(TAG, "dealWithCustomMessage - custom:" + uMessage.custom);

        Handler handler = new Handler(appContext.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // 分析自定义消息的内容，消息的类型，多种不同的消息类型
                if (uMessage.custom == null || uMessage.custom.length() == 0) {
                    return;
                }

                // 解析自定义消息内容
                Map<String, Object> srcMessage = gson.fromJson(uMessage.custom,
                        new TypeToken<Map<String, Object>>() {
                        }.getType());
                // Payloads without svc_type are dropped; {"svc_type": 3} gives the Double 3.0 and
                // event type 3, while a string value would fail the Number cast.
                if (srcMessage.containsKey(K_SVC_TYPE) == false) {
                    return;
                }
                // Gson 将数字解析为 Double
                int svcType = ((Number) srcMessage.get(K_SVC_TYPE)).intValue();

                // 根据消息内容，构建广播消息内容
                MainService.getInstance().broadEvent(svcType, srcMessage);
            }
        });

    }

}
