package net.calvaren.manhealth;

import stubserver.StubServer;

/**
 * The host's part under Robolectric (which picks Test + the manifest's application class): the backend
 * stand-in listens at the app's own server_host/server_port before the app starts, as a real server would.
 */
public class TestMHealthApp extends MHealthApp {
    public static StubServer server;

    @Override
    public void onCreate() {
        if (server == null) {
            server = StubServer.start(Integer.parseInt(getString(R.string.server_port)));
        }
        super.onCreate();
    }
}
