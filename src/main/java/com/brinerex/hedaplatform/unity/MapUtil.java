/*
 * Gives the straight-line distance in metres between two points, as computed by
 * AMapUtils.calculateLineDistance; the other overloads build LatLng values, latitude first, from
 * AMap locations or a station position and delegate.
 */
package com.brinerex.hedaplatform.unity;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.brinerex.hedaplatform.model.StationInfo;

/**
 * 两点间距离（米）。
 */
public class MapUtil {
    public static float getDistance(LatLng a, LatLng b) {
        return AMapUtils.calculateLineDistance(a, b);
    }

    public static float getDistance(AMapLocation a, AMapLocation b) {
        return getDistance(new LatLng(a.getLatitude(), a.getLongitude()),
                new LatLng(b.getLatitude(), b.getLongitude()));
    }

    public static float getDistance(StationInfo.poslnglat a, LatLng b) {
        return getDistance(new LatLng(a.getLat(), a.getLng()), b);
    }
}
