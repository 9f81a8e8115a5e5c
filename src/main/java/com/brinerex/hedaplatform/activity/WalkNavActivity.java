/*
 * Walking version of the route screens: once the navigator set up by BaseNavActivity reports
 * success, it plans a walk from mStart to mEnd, and when that route is ready it starts navigation.
 */
package com.brinerex.hedaplatform.activity;

import android.os.Bundle;

/**
 * Walking navigation between the start and end points of the extras.
 */
public class WalkNavActivity extends BaseNavActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initNavi(savedInstanceState);
    }

    @Override
    public void onInitNaviSuccess() {
        super.onInitNaviSuccess();
        mAMapNavi.calculateWalkRoute(mStart, mEnd);
    }

    @Override
    public void onCalculateRouteSuccess() {
        super.onCalculateRouteSuccess();
        mAMapNavi.startNavi(1);
    }
}
