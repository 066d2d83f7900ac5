// Stand-in for the push SDK's UTrack: message statistics. Without a server it only records and
// logs the clicks it is told about.
package com.umeng.message;

import android.content.Context;
import android.util.Log;

import com.umeng.message.entity.UMessage;

public class UTrack {
    private static final String TAG = "UTrack";
    private static UTrack instance;

    private int clickCount;
    private String lastClickedMessageId;

    private UTrack() {
    }

    /** Never returns null. */
    public static synchronized UTrack getInstance(Context context) {
        if (instance == null) instance = new UTrack();
        return instance;
    }

    public synchronized void trackMsgClick(UMessage message) {
        clickCount++;
        lastClickedMessageId = message == null ? null : message.message_id;
        Log.d(TAG, "trackMsgClick: " + message);
    }
}
