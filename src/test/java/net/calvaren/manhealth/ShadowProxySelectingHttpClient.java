package net.calvaren.manhealth;

import org.apache.http.conn.routing.HttpRoutePlanner;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * The host's part for the app's DefaultHttpClient: as the copy of the library on a device does, it takes
 * each route from the system's ProxySelector (the device's network settings; TestMHealthApp sets it), where
 * the library jar on the test class path takes only its own parameters.
 * Registered for every test in robolectric.properties (one sandbox, one stand-in server).
 */
@Implements(className = "org.apache.http.impl.client.AbstractHttpClient", isInAndroidSdk = false)
public class ShadowProxySelectingHttpClient {

    @RealObject
    private AbstractHttpClient real;

    @Implementation
    protected HttpRoutePlanner createHttpRoutePlanner() {
        return new ProxySelectorRoutePlanner(real.getConnectionManager().getSchemeRegistry(), null);
    }
}
