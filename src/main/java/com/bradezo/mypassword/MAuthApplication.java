package com.bradezo.mypassword;

import android.app.Application;

import java.io.IOException;
import java.net.CookieManager;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Holds the one OkHttpClient of ApiClient and CloudStorageClient. The server's login session
 * travels as a cookie, so the client keeps a cookie jar. When the system property
 * "mypassword.server" is set (e.g. http://127.0.0.1:8080), every request goes to that address,
 * path and query kept.
 */
public class MAuthApplication extends Application {
    private static OkHttpClient client = null;

    public static synchronized OkHttpClient getClient() {
        if (client == null) {
            client = new OkHttpClient.Builder()
                    .cookieJar(new JavaNetCookieJar(new CookieManager()))
                    .addInterceptor(new Interceptor() {
                        @Override
                        public Response intercept(Chain chain) throws IOException {
                            Request request = chain.request();
                            String server = System.getProperty("mypassword.server");
                            HttpUrl target = (server != null) ? HttpUrl.parse(server) : null;

                            if (target != null) {
                                HttpUrl url = request.url().newBuilder().scheme(target.scheme())
                                        .host(target.host()).port(target.port()).build();
                                request = request.newBuilder().url(url).build();
                            }
                            return chain.proceed(request);
                        }
                    })
                    .build();
        }
        return client;
    }
}
