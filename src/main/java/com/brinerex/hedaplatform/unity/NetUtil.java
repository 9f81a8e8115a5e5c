/*
 * Keeps one lazily created HttpUtils for the whole app, builds request parameters for JSON bodies,
 * puts the configured server address in front of relative paths, and reports the connection type.
 */
package com.brinerex.hedaplatform.unity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.brinerex.hedaplatform.application.AppSettings;
import com.brinerex.hedaplatform.application.ExitApplication;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.http.RequestParams;

/**
 * 网络工具：共用的 HttpUtils、JSON 请求参数、服务器地址和网络状态。
 */
public class NetUtil {
    private static HttpUtils httpUtils;

    /**
     * The method is synchronized, so two threads calling it first still share one instance.
     */
    public static synchronized HttpUtils getHttpUtils() {
        if (httpUtils == null) {
            httpUtils = new HttpUtils();
        }
        return httpUtils;
    }

    /** 请求体为 JSON 的参数 */
    public static RequestParams getJsonRequestParams() {
        RequestParams params = new RequestParams();
        params.addHeader("Content-Type", "application/json;charset=UTF-8");
        return params;
    }

    /** 服务器地址（AppSettings server_address）上的绝对地址 */
    public static String getAbsoluteUrl(String relativeUrl, Object extra) {
        // The parts are joined with no separator added, so relativeUrl has to bring its own
        // leading '/'.
        return "http://" + AppSettings.getAppSetting(ExitApplication.getInstance()).SERVER_ADDRESS.get() + relativeUrl;
    }

    /** 0 无网络，1 WIFI，2 移动网络 */
    public static int getNetworkState(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // No connectivity service, no active network and a network that is not yet connected all
        // count as 0; any type other than WIFI gives 2, not only mobile.
        if (info == null || !info.isConnected()) {
            return 0;
        }
        return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2;
    }

    public static boolean isNetworkAvailable(Context context) {
        return getNetworkState(context) != 0;
    }
}
