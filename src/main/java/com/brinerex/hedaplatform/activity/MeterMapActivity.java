package com.brinerex.hedaplatform.activity;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.model.LatLng;
import com.brinerex.hedaplatform.R;
import com.brinerex.hedaplatform.application.ExitApplication;

/**
 * Meter position, opened from the meter reading form without extras: the reader stands at the
 * meter, so the map takes a fresh location fix and marks it.
 */
public class MeterMapActivity extends MapActivity implements AMapLocationListener {

    @Override
    protected int getTitleId() {
        return R.string.scr_meter_map;
    }

    @Override
    protected void showStart() {
        ExitApplication.getInstance().putLocListener(this);
        statrGps();
    }

    @Override
    public void onLocationChanged(AMapLocation location) {
        aMap.clear(true);
        mark(new LatLng(location.getLatitude(), location.getLongitude()), getString(R.string.scr_meter_map));
    }

    @Override
    protected void onDestroy() {
        ExitApplication.getInstance().removeLocListener(this);
        stopGps();
        super.onDestroy();
    }
}
