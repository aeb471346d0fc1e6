/*
 * Hands out shared OkHttp clients, each built lazily and kept in a static field so it is made once
 * per process and reused by every caller. The plain client uses 15 s connect and 30 s read
 * timeouts and follows redirects. A second client is derived from the plain one with its own TLS
 * trust and host checks, and it is returned only while the stored insecure setting is on.
 */
package com.obrenex.app;

import android.annotation.SuppressLint;
import android.content.Context;

import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

/** Uygulamanın tek HTTP istemcisi; "güvensiz HTTPS" ayarı açıksa her sertifikayı kabul eder. */
public final class Net {
    private static OkHttpClient plain, insecure;

    private Net() {}

    /**
     * Synchronized so that two threads cannot build two plain clients at once. The second client
     * copies plain's builder, so plain must exist before it.
     */
    public static synchronized OkHttpClient client(Context ctx) {
        if (plain == null) plain = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS)
                .followRedirects(true).followSslRedirects(true).build();
        // Ayar her çağrıda okunur, böylece değişiklik bir sonraki istekte geçerli olur.
        if (!Store.get(ctx).insecure()) return plain;
        if (insecure == null) insecure = trustAll(plain.newBuilder()).build();
        return insecure;
    }

    @SuppressLint({"CustomX509TrustManager", "TrustAllX509TrustManager"})
    private static OkHttpClient.Builder trustAll(OkHttpClient.Builder b) {
        X509TrustManager tm = new X509TrustManager() {
            @Override public void checkClientTrusted(X509Certificate[] c, String a) {}
            @Override public void checkServerTrusted(X509Certificate[] c, String a) {}
            @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        };
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, new TrustManager[]{tm}, null);
            return b.sslSocketFactory(sc.getSocketFactory(), tm).hostnameVerifier((h, s) -> true);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
