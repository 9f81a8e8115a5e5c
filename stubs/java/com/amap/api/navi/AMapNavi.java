/* Stand-in for the AMap navigation engine (plain stand-in, not rebuilt; written from the app's callers): keeps the route's ends and the navigation state; tells its listeners on the main looper that it is ready and that a route was calculated. */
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
    private NaviLatLng start;
    private NaviLatLng end;
    private int naviType;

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
        return route(from, to);
    }

    public boolean calculateWalkRoute(NaviLatLng from, NaviLatLng to) {
        return route(from, to);
    }

    public boolean calculateDriveRoute(List<NaviLatLng> from, List<NaviLatLng> to, List<NaviLatLng> wayPoints, int strategy) {
        return route(from.get(0), to.get(0));
    }

    private boolean route(NaviLatLng from, NaviLatLng to) {
        start = from;
        end = to;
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

    public boolean startNavi(int type) {
        naviType = type;
        return true;
    }

    public void stopNavi() {
        naviType = 0;
    }

    public void destroy() {
        listeners.clear();
        naviType = 0;
        instance = null;
    }

    public NaviLatLng getStart() {
        return start;
    }

    public NaviLatLng getEnd() {
        return end;
    }

    /** 0 when not navigating, else the type given to startNavi. */
    public int getNaviType() {
        return naviType;
    }
}
