/*
 * Runs turn-by-turn cycling navigation between two points passed as double extras. onCreate reads
 * the start and end coordinates and attaches the navigation view. Once the base class reports the
 * navigator ready, a ride route is calculated, and when that succeeds navigation starts. Missing
 * extras default to 0.
 */
package com.brinerex.hedaplatform.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.amap.api.navi.AMapNaviView;
import com.amap.api.navi.model.NaviLatLng;
import com.brinerex.hedaplatform.R;

public class RideRouteCalculateActivity extends BaseNavActivity {

    private NaviLatLng startLatLng;
    private NaviLatLng endLatLng;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_walk_nav);
        mAMapNaviView = (AMapNaviView) findViewById(R.id.navi_view);
        mAMapNaviView.onCreate(savedInstanceState);
        mAMapNaviView.setAMapNaviViewListener(this);

        if (getIntent()!=null){
            Intent i = getIntent();
            startLatLng = new NaviLatLng(i.getDoubleExtra("latstart",0),i.getDoubleExtra("lngstart",0));
            endLatLng = new NaviLatLng(i.getDoubleExtra("latend",0),i.getDoubleExtra("lngend",0));
        }
        // A zero end latitude or longitude, which is what missing extras yield, ends the screen
        // with a toast before any route is requested.
        if(endLatLng.getLatitude()==0.0||endLatLng.getLongitude()==0.0){
            Toast.makeText(this,"请检查终点设置是否有误！",Toast.LENGTH_SHORT).show();
            finish();
        }

    }

    @Override
    public void onInitNaviSuccess() {
        // The base callback runs first; the ride route is only requested after the navigator
        // reports it is initialised.
        super.onInitNaviSuccess();
        //骑行路线计算
        mAMapNavi.calculateRideRoute(startLatLng, endLatLng);
    }

    /**
     * Navigation starts only after a route has been calculated successfully.
     */
    @Override
    public void onCalculateRouteSuccess() {
        super.onCalculateRouteSuccess();
        //开始导航
        mAMapNavi.startNavi(1);
    }
}
