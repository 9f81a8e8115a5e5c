/* Stand-in for xUtils 2 (not served by Maven Central), written from the app's callers: one request run on a worker thread, callbacks posted to the main looper. */
package com.lidroid.xutils.http;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.util.EntityUtils;

public class HttpHandler<T> implements Runnable {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final HttpClient client;
    private final HttpRequest.HttpMethod method;
    private final String url;
    private final RequestParams params;
    private final RequestCallBack<T> callBack;
    private volatile boolean cancelled;

    public HttpHandler(HttpClient client, HttpRequest.HttpMethod method, String url, RequestParams params, RequestCallBack<T> callBack) {
        this.client = client;
        this.method = method;
        this.url = url;
        this.params = params;
        this.callBack = callBack;
        post(new Runnable() {
            public void run() {
                callBack.onStart();
            }
        });
    }

    /**
     * Drops the callbacks still to come; a request not yet begun is not sent. One already sent runs to its end, so
     * that its connection goes back to the shared pool whole: aborting it as its answer is read could put the
     * shut-down connection back as reusable, and the next request on it would fail.
     */
    public void cancel() {
        cancelled = true;
    }

    @Override
    public void run() {
        if (cancelled) return;
        int code = 0;
        String msg;
        Throwable cause = null;
        try {
            HttpRequest r = new HttpRequest(method, params == null ? url : params.toUrl(url));
            if (params != null) {
                for (NameValuePair h : params.getHeaders()) r.addHeader(h.getName(), h.getValue());
                r.setEntity(params.getEntity());
            }
            HttpResponse response = client.execute(r);
            code = response.getStatusLine().getStatusCode();
            HttpEntity entity = response.getEntity();
            String body = entity == null ? "" : EntityUtils.toString(entity, "UTF-8");
            if (code >= 200 && code < 300) {
                @SuppressWarnings("unchecked")
                final ResponseInfo<T> info = new ResponseInfo<T>((T) body, code);
                post(new Runnable() {
                    public void run() {
                        callBack.onSuccess(info);
                    }
                });
                return;
            }
            msg = response.getStatusLine().getReasonPhrase();
        } catch (Exception e) {
            msg = e.getMessage();
            cause = e;
        }
        final HttpException error = new HttpException(code, msg, cause);
        final String message = msg;
        post(new Runnable() {
            public void run() {
                callBack.onFailure(error, message);
            }
        });
    }

    private void post(final Runnable r) {
        if (callBack == null) return;
        main.post(new Runnable() {
            public void run() {
                if (!cancelled) r.run();
            }
        });
    }
}
