/*
 * Collects device details into a DeviceInfo: the Umeng push registration id, the Android OS type
 * constant, the model and the SDK level. Manufacturer, product, board and serial from Build are
 * packed into a JSON string in its extra field, keyed by the class constants. A null activity
 * gives null.
 */
package net.calvaren.manhealth.utils;

import android.app.Activity;
import android.os.Build;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.umeng.message.UmengRegistrar;

import java.util.HashMap;
import java.util.Map;

import net.calvaren.manhealth.api.ApiConst;
import net.calvaren.manhealth.model.common.DeviceInfo;

public class SysUtil {
    // serve as a bag of system related utilities.

    public static final String MANUFACTURE = "manufacture";
    /**
     * These constants are the JSON keys in the extra string.
     */
    public static final String PRODUCT = "product";
    public static final String BOARD = "board";
    public static final String HARDWARE_SERIAL = "serial";

    /**
     * The Expose-only rule filters object fields, so the entries of the plain map serialized below
     * are all written.
     */
    private static Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

    public static DeviceInfo getDeviceInfo(Activity activity) {
        // activity to get information from.
        // returns null if activity is null.
        if (activity == null) {
            return null;
        }

        DeviceInfo deviceInfo = new DeviceInfo();
        // deviceId is registered by UmengMessage.
        deviceInfo.setDeviceId(UmengRegistrar.getRegistrationId(activity));
        deviceInfo.setDeviceType(ApiConst.OSTYPE_ANDROID);
        deviceInfo.setModel(Build.MODEL);
        // The SDK level is stored as text, so level 28 becomes "28".
        deviceInfo.setSysVer(String.valueOf(Build.VERSION.SDK_INT));

        // extra hardware details, stored as JSON
        Map<String, String> extraMap = new HashMap<String, String>();
        extraMap.put(MANUFACTURE, Build.MANUFACTURER);
        extraMap.put(PRODUCT, Build.PRODUCT);
        extraMap.put(BOARD, Build.BOARD);
        extraMap.put(HARDWARE_SERIAL, Build.SERIAL);
        // Produces an object like {"board":"…","serial":"…",…}. HashMap does not fix the key
        // order.
        deviceInfo.setExtra(gson.toJson(extraMap));

        return deviceInfo;
    }

}
