package com.zalmetor.zalmetor;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric takes this in place of CustomApplication: the host has no Google Play services, so
 * binding to their advertising-id service fails as it does on such a device. There is no outside
 * network: the Facebook Graph API (https://graph.facebook.com/...) goes to the backend stand-in's
 * /graph/... on this machine.
 */
public class TestCustomApplication extends CustomApplication {
    static {
        try {
            // made before the factory is set, so it keeps the JVM's own https handler
            final URL https = new URL("https://localhost/");
            URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
                @Override
                public URLStreamHandler createURLStreamHandler(String protocol) {
                    return !protocol.equals("https") ? null : new URLStreamHandler() {
                        @Override
                        protected URLConnection openConnection(URL u) throws IOException {
                            if (!u.getHost().equals("graph.facebook.com"))
                                return new URL(https, u.toString()).openConnection();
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
        shadowOf(this).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        super.onCreate();
    }
}
