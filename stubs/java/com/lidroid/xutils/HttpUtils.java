/* Stand-in for xUtils 2 (not served by Maven Central), written from the app's callers: asynchronous HTTP over Apache httpclient. */
package com.lidroid.xutils;

import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class HttpUtils {
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3, new ThreadFactory() {
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "HttpUtils");
            t.setDaemon(true);
            return t;
        }
    });
    private static HttpClient client;

    /**
     * Timeouts are fixed at 15 seconds in this stub. xUtils lets each HttpUtils instance set them,
     * along with its thread pool size and user agent, through its config methods.
     */
    public <T> HttpHandler<T> send(HttpRequest.HttpMethod method, String url, RequestParams params, RequestCallBack<T> callBack) {
        HttpHandler<T> handler = new HttpHandler<T>(client(), method, url, params, callBack);
        EXECUTOR.execute(handler);
        return handler;
    }

    private static synchronized HttpClient client() {
        if (client == null) {
            SchemeRegistry schemes = new SchemeRegistry();
            schemes.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            schemes.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
            HttpParams params = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(params, 15000);
            HttpConnectionParams.setSoTimeout(params, 15000);
            client = new DefaultHttpClient(new ThreadSafeClientConnManager(params, schemes), params);
        }
        return client;
    }
}
