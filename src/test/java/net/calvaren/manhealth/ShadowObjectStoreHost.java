package net.calvaren.manhealth;

import net.calvaren.manhealth.service.FileService;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.protocol.HttpContext;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.IOException;
import java.net.URI;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * The host's part for the object store's public address (FileService.getRemoteUrl's host, which the app's
 * own HttpClient downloads from, e.g. the posture GIFs): as a hosts entry on a test device would, it leads
 * those requests to the backend stand-in, which serves the files. Other hosts are left alone.
 * Registered for every test in robolectric.properties (one sandbox, one stand-in server).
 */
@Implements(className = "org.apache.http.impl.client.AbstractHttpClient", isInAndroidSdk = false)
public class ShadowObjectStoreHost {
    private static final String OBJECT_STORE_HOST = URI.create(FileService.getInstance().getRemoteUrl("x", "x")).getHost();

    @RealObject
    private AbstractHttpClient real;

    @Implementation
    public HttpResponse execute(HttpHost target, HttpRequest request, HttpContext context) throws IOException {
        if (target != null && OBJECT_STORE_HOST.equalsIgnoreCase(target.getHostName()) && TestMHealthApp.server != null) {
            target = new HttpHost("127.0.0.1", TestMHealthApp.server.port(), "http");
        }
        return reflector(Client.class, real).execute(target, request, context);
    }

    @ForType(AbstractHttpClient.class)
    interface Client {
        @Direct
        HttpResponse execute(HttpHost target, HttpRequest request, HttpContext context) throws IOException;
    }
}
