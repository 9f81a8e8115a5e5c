/* Stand-in for the AMap navigation SDK's engine listener (plain stand-in, not rebuilt; written from the app's callers): the no-arg callbacks the app's navigation screens override. */
package com.amap.api.navi;

public interface AMapNaviListener {
    void onInitNaviSuccess();

    void onCalculateRouteSuccess();
}
