package net.calvaren.manhealth;

import android.os.Environment;

import net.calvaren.manhealth.service.FileService;

import org.robolectric.shadows.ShadowEnvironment;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

import stubserver.StubServer;

/**
 * The host's part under Robolectric (which picks Test + the manifest's application class): the backend
 * stand-in listens at the app's own server_host/server_port before the app starts, as a real server would;
 * the device's network settings lead the object store's addresses (its public image address, bucket
 * and endpoint from FileService.getRemoteUrl, and the other buckets of that endpoint) through an HTTP proxy
 * at the stand-in, which holds the store; and the device's external storage is mounted, as on a phone.
 */
public class TestMHealthApp extends MHealthApp {
    public static StubServer server;

    @Override
    public void onCreate() {
        if (server == null) {
            server = StubServer.start(Integer.parseInt(getString(R.string.server_port)));
            String host = URI.create(FileService.getInstance().getRemoteUrl("x", "x")).getHost();
            final String endpoint = host.substring(host.indexOf('.'));
            final List<Proxy> standIn = Collections.singletonList(
                    new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", server.port())));
            final ProxySelector system = ProxySelector.getDefault();
            ProxySelector.setDefault(new ProxySelector() {
                @Override
                public List<Proxy> select(URI uri) {
                    return uri.getHost() != null && uri.getHost().endsWith(endpoint) ? standIn : system.select(uri);
                }

                @Override
                public void connectFailed(URI uri, SocketAddress sa, IOException e) {
                    system.connectFailed(uri, sa, e);
                }
            });
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        super.onCreate();
    }
}
