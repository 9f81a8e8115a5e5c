/* Stand-in for the AMap geocoding service (plain stand-in, not rebuilt; written from the app's callers): answers from the point given, "lat,lng", or the property amap.location.address when the point is the device's (amap.location.lat / amap.location.lng); code 1000, on the main looper. */
package com.amap.api.services.geocoder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;

public class GeocodeSearch {
    public static final String AMAP = "autonavi";
    private OnGeocodeSearchListener listener;

    public GeocodeSearch(Context context) {
    }

    public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
        this.listener = listener;
    }

    public void getFromLocationAsyn(RegeocodeQuery query) {
        LatLonPoint p = query.getPoint();
        String address = System.getProperty("amap.location.address");
        if (address == null
                || p.getLatitude() != Double.parseDouble(System.getProperty("amap.location.lat", "30.2741"))
                || p.getLongitude() != Double.parseDouble(System.getProperty("amap.location.lng", "120.1551"))) {
            address = p.getLatitude() + "," + p.getLongitude();
        }
        final RegeocodeResult result = new RegeocodeResult(new RegeocodeAddress(address));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onRegeocodeSearched(result, 1000);
                }
            }
        });
    }

    public interface OnGeocodeSearchListener {
        void onRegeocodeSearched(RegeocodeResult result, int code);

        void onGeocodeSearched(GeocodeResult result, int code);
    }
}
