package net.calvaren.manhealth;

import android.os.Environment;

import org.robolectric.shadows.ShadowEnvironment;

import stubserver.StubServer;

/**
 * The host's part under Robolectric (which picks Test + the manifest's application class): the backend
 * stand-in listens at the app's own server_host/server_port before the app starts, as a real server would,
 * and the device's external storage is mounted, as on a phone.
 */
public class TestMHealthApp extends MHealthApp {
    public static StubServer server;

    @Override
    public void onCreate() {
        if (server == null) {
            server = StubServer.start(Integer.parseInt(getString(R.string.server_port)));
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        super.onCreate();
    }
}
