/*
 * Puts one station on the map and lets the user move it, then saves the new position to the SCADA
 * server. showStart reads the name, address and saved coordinates from the launching intent and
 * marks the start point. Each map click replaces the shared position field and redraws the marker.
 * The save button posts that field with the stored token and server address. If the reply's Code
 * is 0, the same position goes back to the caller as the result and the screen closes; otherwise
 * the server's Message is shown and the user can pick again.
 */
package com.brinerex.hedaplatform.activity;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.LatLng;
import com.brinerex.hedaplatform.R;
import com.brinerex.hedaplatform.application.AppSettings;
import com.brinerex.hedaplatform.unity.Config;
import com.brinerex.hedaplatform.unity.NetUtil;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import org.apache.http.entity.StringEntity;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * One station on the map (extras lat, lng, stid, stationname, addr from ScadaDetailInfo). A map
 * click picks a new position; "save" stores it on the SCADA server (pos "lng,lat", the form
 * stationInfo answers with) and returns it as the result (extras "lat", "lng").
 */
public class ScadaDetailMapActivity extends MapActivity {
    /**
     * The point the marker shows and save() sends. It starts from the extras or the current
     * location, and each map click overwrites it.
     */
    private LatLng position;
    private String name;

    @Override
    protected void showStart() {
        Intent i = getIntent();
        name = i.getStringExtra("stationname");
        tvHeaderTitle.setText(name);
        ((TextView) findViewById(R.id.tv_address)).setText(i.getStringExtra("addr"));
        // A station without a position starts at the current location.
        double lat = i.getDoubleExtra("lat", 0), lng = i.getDoubleExtra("lng", 0);
        // Only the exact pair (0, 0) counts as having no position. A station at lat 0 and lng 35
        // keeps its own coordinates.
        position = lat == 0 && lng == 0 ? new LatLng(Config.lat, Config.lng) : new LatLng(lat, lng);
        mark(position, name);
        aMap.setOnMapClickListener(new AMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                position = latLng;
                // Removes the old marker before drawing the new one, so the map shows a single
                // marker, at the point in position.
                aMap.clear(true);
                mark(position, name);
            }
        });
        findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_scada_detail_map;
    }

    private void save() {
        try {
            AppSettings settings = AppSettings.getAppSetting(this);
            RequestParams params = NetUtil.getJsonRequestParams();
            // The point is sent as longitude first. For example, lat 31.2 and lng 121.5 give
            // "121.5,31.2".
            String body = new JSONStringer().object()
                    .key("Token").value(settings.TOKEN.get())
                    .key("Doman").value(settings.SERVER_ADDRESS.get())
                    .key("Id").value(getIntent().getStringExtra("stid"))
                    .key("pos").value(position.longitude + "," + position.latitude)
                    .endObject().toString();
            params.setBodyEntity(new StringEntity(body, "UTF-8"));
            // The request is asynchronous. The callbacks below read position when they run, not
            // when save was pressed.
            NetUtil.getHttpUtils().send(HttpRequest.HttpMethod.POST, getScadaUrl("/api/app/setStationPos"), params, new RequestCallBack<String>() {
                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    JSONObject json;
                    try {
                        json = new JSONObject(responseInfo.result);
                    } catch (Exception e) {
                        json = new JSONObject();
                    }
                    // Only an explicit Code of 0 counts as saved. A missing Code is read as -1.
                    if (json.optInt("Code", -1) == 0) {
                        Toast.makeText(ScadaDetailMapActivity.this, R.string.scr_saved, Toast.LENGTH_SHORT).show();
                        // Returns the point as doubles under "lat" and "lng" with RESULT_OK. A
                        // caller that gets RESULT_CANCELED should keep its old position.
                        setResult(RESULT_OK, new Intent().putExtra("lat", position.latitude).putExtra("lng", position.longitude));
                        finish();
                    } else {
                        Toast.makeText(ScadaDetailMapActivity.this, json.optString("Message"), Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(HttpException error, String msg) {
                    // A network failure leaves the screen open with the picked point, so pressing
                    // save again retries it.
                    Toast.makeText(ScadaDetailMapActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Exception e) {
            // If building the body throws, the exception is only logged. No request is sent and
            // nothing is shown to the user.
            e.printStackTrace();
        }
    }
}
