// Stand-in for the push SDK's UmengRegistrar: gives the device's push registration id. Without a
// push server the id is generated once per install and kept in SharedPreferences.
package com.umeng.message;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class UmengRegistrar {
    private static final String PREFS = "push_stand_in";
    private static final String KEY_ID = "registration_id";

    private UmengRegistrar() {
    }

    /** Returns the stable registration id, or "" when no context is given. */
    public static synchronized String getRegistrationId(Context context) {
        if (context == null) return "";
        SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = sp.getString(KEY_ID, null);
        if (id == null || id.length() == 0) {
            id = UUID.randomUUID().toString().replace("-", "");
            sp.edit().putString(KEY_ID, id).commit();
        }
        return id;
    }
}
