/*
 * Sets up the app's process-wide singletons when the process starts. It loads stored settings,
 * statistics, the database, the API client, the main service and image management, each from the
 * application context. It then configures the shared image loader with the cache limits read from
 * MHealthConfig. Push message handling is registered before any of these.
 */
package net.calvaren.manhealth;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengMessageHandler;

import net.calvaren.manhealth.api.MHealthApi;
import net.calvaren.manhealth.common.MHealthConfig;
import net.calvaren.manhealth.db.MabDBMgr;
import net.calvaren.manhealth.service.MainService;
import net.calvaren.manhealth.service.stat.StatManager;
import net.calvaren.manhealth.sys.ImageManager;

/**
 * application of manhealth
 */
public class MHealthApp extends Application {
    private static final String TAG = MHealthApp.class.getName();

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate");
        super.onCreate();

        Context ctx = this.getApplicationContext();

        // 设置获取自定义消息的回调类
        PushAgent.getInstance(this).setDebugMode(true);
        PushAgent.getInstance(this).setMessageHandler(new UmengMessageHandler());

        // Config is loaded first because its setters write through the preferences object that
        // init assigns, so they fail if reached before this call.
        MHealthConfig.getInstance().init(ctx);
        StatManager.getInstance().init(ctx);

        MabDBMgr.getInstance().init(ctx);
        // Host and port come from string resources, and the port string is parsed with
        // Integer.valueOf, so a non-numeric resource throws here and aborts startup.
        MHealthApi.init(ctx.getResources().getString(R.string.server_host),
                Integer.valueOf(ctx.getResources().getString(R.string.server_port)));

        MainService.getInstance().init(ctx);

        ImageManager.getInstance().init(ctx);

        // config of image loader
        ImageLoaderConfiguration ilc = new ImageLoaderConfiguration.Builder(ctx)
                .memoryCache(new LruMemoryCache(MHealthConfig.getInstance().getImgMemoryCacheSize()))
                .memoryCacheSize(MHealthConfig.getInstance().getImgMemoryCacheSize())
                .diskCacheSize(MHealthConfig.getInstance().getImgDiskCacheSize())
                .diskCacheFileCount(MHealthConfig.getInstance().getImgDiskCacheFileCnt())
                .build();

        // The same 4 MiB figure is passed both as the LRU cache limit and as memoryCacheSize. The
        // loader has to be initialised here before any image is requested through it.
        ImageLoader.getInstance().init(ilc);
    }
}
