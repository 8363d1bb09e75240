package com.jaltatec.wasel.utils;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;

/**
 * HTTPS for the older screens' Apache HttpClient requests. The servers are trusted as the app's
 * other clients trust them: by the platform's default trust store and host name check.
 */
public class MySSLSocketFactory {
    private MySSLSocketFactory() {
    }

    /** A client with the given client's parameters whose https scheme uses that trust. */
    public static HttpClient sslClient(HttpClient client) {
        SchemeRegistry registry = new SchemeRegistry();
        // 80 and 443 are the ports used when a URL names none.
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        // A thread-safe manager lets the returned client serve several requests at once. The given
        // client is only read for its parameters.
        ClientConnectionManager manager = new ThreadSafeClientConnManager(client.getParams(), registry);
        return new DefaultHttpClient(manager, client.getParams());
    }
}
