/* Stand-in for the AMap navigation engine (plain stand-in, not rebuilt; written from the app's callers): tells its listeners on the main looper that it is ready and that a route was calculated. */
package com.amap.api.navi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.navi.model.NaviLatLng;

import java.util.ArrayList;
import java.util.List;

public class AMapNavi {
    private static AMapNavi instance;
    private final List<AMapNaviListener> listeners = new ArrayList<AMapNaviListener>();

    public static synchronized AMapNavi getInstance(Context context) {
        if (instance == null) {
            instance = new AMapNavi();
        }
        return instance;
    }

    public void addAMapNaviListener(final AMapNaviListener listener) {
        listeners.add(listener);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listeners.contains(listener)) {
                    listener.onInitNaviSuccess();
                }
            }
        });
    }

    public boolean calculateRideRoute(NaviLatLng from, NaviLatLng to) {
        return route();
    }

    public boolean calculateWalkRoute(NaviLatLng from, NaviLatLng to) {
        return route();
    }

    public boolean calculateDriveRoute(List<NaviLatLng> from, List<NaviLatLng> to, List<NaviLatLng> wayPoints, int strategy) {
        return route();
    }

    /**
     * Ignores the points and always reports success on the main looper, unlike AMap, whose route
     * calculation can fail.
     */
    private boolean route() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (AMapNaviListener l : new ArrayList<AMapNaviListener>(listeners)) {
                    l.onCalculateRouteSuccess();
                }
            }
        });
        return true;
    }

    /**
     * Starts no navigation and always returns true, unlike AMap.
     */
    public boolean startNavi(int type) {
        return true;
    }

    public void stopNavi() {
    }

    public void destroy() {
        listeners.clear();
        instance = null;
    }
}
