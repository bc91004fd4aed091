package com.zalmetor.zalmetor;

import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.robolectric.shadows.ShadowWifiInfo;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric takes this in place of CustomApplication: Google Play services are a stand-in
 * (GooglePlayServices), so binding to their advertising-id service fails. There is no outside
 * network: the Facebook Graph API (https://graph.facebook.com/...) goes to the backend stand-in's
 * /graph/... on this machine, and the Dropbox and Drive APIs to its replacements under /{host}/....
 * The phone is on a GoPro's Wi-Fi: the camera stand-in (stubs/gopro) answers at the camera's
 * address on this machine.
 */
public class TestCustomApplication extends CustomApplication {
    /** The Dropbox and Google Drive APIs, which the backend stand-in replaces under /{host}/... */
    static final List<String> REPLACED = Arrays.asList("api.dropboxapi.com", "content.dropboxapi.com", "www.googleapis.com",
            "lh3.googleusercontent.com");

    static {
        try {
            // made before the factory is set, so it keeps the JVM's own https handler
            final URL https = new URL("https://localhost/");
            // Only https is redirected. Returning null leaves other protocols to the JVM, so the
            // rewritten http URLs are not caught a second time.
            URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
                @Override
                public URLStreamHandler createURLStreamHandler(String protocol) {
                    return !protocol.equals("https") ? null : new URLStreamHandler() {
                        @Override
                        protected URLConnection openConnection(URL u) throws IOException {
                            // Both overloads go through the same redirect.
                            return openConnection(u, Proxy.NO_PROXY);
                        }

                        @Override
                        protected URLConnection openConnection(URL u, Proxy proxy) throws IOException {
                            if (REPLACED.contains(u.getHost()))
                                return new URL("http://127.0.0.1:8089/" + u.getHost() + u.getFile()).openConnection();
                            if (!u.getHost().equals("graph.facebook.com"))
                                return new URL(https, u.toString()).openConnection(proxy);
                            // The SDK sets a streaming mode on every request; the JDK's connection,
                            // unlike Android's, then must write a body: a GET goes as a body-less POST.
                            URLConnection c = new URL("http://127.0.0.1:8089/graph" + u.getFile()).openConnection();
                            c.setDoOutput(true);
                            return c;
                        }
                    };
                }
            });
        } catch (Error | MalformedURLException alreadySet) {
            // set once per JVM, by the first Robolectric sandbox
        }
    }

    @Override
    public void onCreate() {
        // Binding to the advertising-id service fails at once, with nothing left waiting on it.
        shadowOf(this).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        WifiInfo camera = ShadowWifiInfo.newInstance();
        shadowOf(camera).setSSID("GP24500001");
        shadowOf(camera).setBSSID("d6:32:60:00:00:01");
        shadowOf((WifiManager) getSystemService(WIFI_SERVICE)).setConnectionInfo(camera);
        GooglePlayServices.install(this);
        // Wi-Fi and Play services are set up before the app's own onCreate, so the app sees them
        // from its first line.
        super.onCreate();
    }
}
