package com.brinerex.hedaplatform.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;
import com.brinerex.hedaplatform.R;
import com.brinerex.hedaplatform.application.ExitApplication;

/**
 * GIS map (menu code "map"): the map centred on the current location (a fresh fix from the
 * application's client), with a marker there.
 * Views are found by id (not injected) so subclasses share this code.
 */
public class MapActivity extends BaseActivity implements AMapLocationListener {
    protected MapView mapView;
    protected AMap aMap;
    protected TextView tvHeaderTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        tvHeaderTitle = (TextView) findViewById(R.id.tv_header_title);
        tvHeaderTitle.setText(getTitleId());
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mapView = (MapView) findViewById(R.id.map);
        mapView.onCreate(savedInstanceState);
        aMap = mapView.getMap();
        showStart();
    }

    /** Asks the application's location client for fixes; each one is marked. */
    protected void showStart() {
        ExitApplication.getInstance().putLocListener(this);
        statrGps();
    }

    @Override
    public void onLocationChanged(AMapLocation location) {
        aMap.clear(true);
        mark(new LatLng(location.getLatitude(), location.getLongitude()), getString(R.string.scr_my_location));
    }

    protected int getLayoutId() {
        return R.layout.activity_map;
    }

    protected int getTitleId() {
        return R.string.scr_map;
    }

    /** Puts a marker at the point and centres the map on it. */
    protected void mark(LatLng point, String title) {
        aMap.addMarker(new MarkerOptions().position(point).title(title));
        aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(point, 17));
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        ExitApplication.getInstance().removeLocListener(this);
        stopGps();
        super.onDestroy();
        mapView.onDestroy();
    }
}
