/* Stand-in for the AMap location SDK's listener (plain stand-in, not rebuilt; written from the app's callers). */
package com.amap.api.location;

public interface AMapLocationListener {
    void onLocationChanged(AMapLocation location);
}
