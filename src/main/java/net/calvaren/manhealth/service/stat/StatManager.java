/*
 * An eagerly created singleton whose init turns off the analytics library's automatic activity
 * duration tracking and returns false only when the context is null.
 */
package net.calvaren.manhealth.service.stat;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;

public class StatManager {
    private static StatManager instance = new StatManager();

    public static StatManager getInstance() {
        return instance;
    }

    public boolean init(Context context) {
        if (context == null) {
            return false;
        }

        // 禁用默认的页面统计方式
        MobclickAgent.openActivityDurationTrack(false);

        return true;
    }
}
