/* Stand-in for the AMap map SDK's icon factory (plain stand-in, not rebuilt; written from the app's callers). */
package com.amap.api.maps.model;

public class BitmapDescriptorFactory {
    public static BitmapDescriptor fromResource(int resId) {
        return new BitmapDescriptor(resId);
    }
}
