/* Stand-in for the AMap map SDK's location source (plain stand-in, not rebuilt; written from the app's callers). */
package com.amap.api.maps;

import android.location.Location;

public interface LocationSource {
    void activate(OnLocationChangedListener listener);

    void deactivate();

    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }
}
