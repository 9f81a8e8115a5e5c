package com.brinerex.hedaplatform.activity;

import android.os.Bundle;

import java.util.Collections;

/**
 * Driving navigation between the start and end points of the extras.
 */
public class SingleRouteCalculateActivity extends BaseNavActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initNavi(savedInstanceState);
    }

    @Override
    public void onInitNaviSuccess() {
        super.onInitNaviSuccess();
        // Strategy 0: the navigator's default driving route, no waypoints.
        mAMapNavi.calculateDriveRoute(Collections.singletonList(mStart), Collections.singletonList(mEnd), null, 0);
    }

    @Override
    public void onCalculateRouteSuccess() {
        super.onCalculateRouteSuccess();
        mAMapNavi.startNavi(1);
    }
}
