/* Stand-in for the AMap map SDK's marker icon (plain stand-in, not rebuilt; written from the app's callers). */
package com.amap.api.maps.model;

public class BitmapDescriptor {
    final int resId;

    BitmapDescriptor(int resId) {
        this.resId = resId;
    }
}
