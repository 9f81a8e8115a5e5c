package com.brinerex.hedaplatform.activity;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps.model.LatLng;
import com.brinerex.hedaplatform.R;

/**
 * Meter position, opened from the meter reading form without extras: the reader stands at the
 * meter, so the map takes a fresh location fix and marks it.
 */
public class MeterMapActivity extends MapActivity {

    @Override
    protected int getTitleId() {
        return R.string.scr_meter_map;
    }

    @Override
    public void onLocationChanged(AMapLocation location) {
        aMap.clear(true);
        mark(new LatLng(location.getLatitude(), location.getLongitude()), getString(R.string.scr_meter_map));
    }
}
