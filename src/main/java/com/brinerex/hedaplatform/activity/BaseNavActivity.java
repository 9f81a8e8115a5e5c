package com.brinerex.hedaplatform.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.amap.api.navi.AMapNavi;
import com.amap.api.navi.AMapNaviListener;
import com.amap.api.navi.AMapNaviView;
import com.amap.api.navi.AMapNaviViewListener;
import com.amap.api.navi.model.NaviLatLng;
import com.brinerex.hedaplatform.R;

/**
 * Base of the navigation screens. onCreate reads the start and end points (extras latstart,
 * lngstart, latend, lngend) and listens to the navigator until onDestroy; initNavi() sets the
 * shared layout for subclasses that do not find the navigation view themselves. A subclass
 * calculates its kind of route in onInitNaviSuccess() and starts guidance in
 * onCalculateRouteSuccess().
 */
public class BaseNavActivity extends Activity implements AMapNaviListener, AMapNaviViewListener {
    protected AMapNaviView mAMapNaviView;
    protected AMapNavi mAMapNavi;
    protected NaviLatLng mStart;
    protected NaviLatLng mEnd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mStart = new NaviLatLng(getIntent().getDoubleExtra("latstart", 0), getIntent().getDoubleExtra("lngstart", 0));
        mEnd = new NaviLatLng(getIntent().getDoubleExtra("latend", 0), getIntent().getDoubleExtra("lngend", 0));
        mAMapNavi = AMapNavi.getInstance(getApplicationContext());
        mAMapNavi.addAMapNaviListener(this);
    }

    /** Shows activity_walk_nav; with no end point it closes. */
    protected void initNavi(Bundle savedInstanceState) {
        setContentView(R.layout.activity_walk_nav);
        mAMapNaviView = (AMapNaviView) findViewById(R.id.navi_view);
        mAMapNaviView.onCreate(savedInstanceState);
        mAMapNaviView.setAMapNaviViewListener(this);
        if (mEnd.getLatitude() == 0.0 || mEnd.getLongitude() == 0.0) {
            Toast.makeText(this, R.string.scr_no_end_point, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    public void onInitNaviSuccess() {
    }

    @Override
    public void onCalculateRouteSuccess() {
    }

    @Override
    public void onNaviCancel() {
        finish();
    }

    @Override
    public boolean onNaviBackClick() {
        return false;
    }

    @Override
    public void onNaviSetting() {
    }

    @Override
    public void onNaviMapMode(int mode) {
    }

    @Override
    public void onNaviTurnClick() {
    }

    @Override
    public void onNextRoadClick() {
    }

    @Override
    public void onScanViewButtonClick() {
    }

    @Override
    public void onLockMap(boolean locked) {
    }

    @Override
    public void onNaviViewLoaded() {
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mAMapNaviView != null) {
            mAMapNaviView.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mAMapNaviView != null) {
            mAMapNaviView.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mAMapNavi.stopNavi();
        mAMapNavi.destroy();
        if (mAMapNaviView != null) {
            mAMapNaviView.onDestroy();
        }
    }
}
