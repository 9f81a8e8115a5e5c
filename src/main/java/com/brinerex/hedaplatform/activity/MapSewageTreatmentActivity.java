/*
 * Shows pump stations on an AMap map and lets the user search them, view one station's detail page
 * and pick a route to it. onCreate injects the views, then builds the UI, the map and the data, in
 * that order. initDate makes one POST request and puts a marker on the map for each returned
 * station. A tap on a search result or a marker shows the navigation bar, loads the station page
 * into the WebView and records that station in endLatLng. Location fixes keep startLatLng current,
 * and chooseType needs it before it can start one of three route activities with both points.
 */
package com.brinerex.hedaplatform.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brinerex.hedaplatform.R;
import com.brinerex.hedaplatform.adapter.InfoWindowAdapterd;
import com.brinerex.hedaplatform.adapter.SearchStationAdapter;
import com.brinerex.hedaplatform.model.PumpDataAll;
import com.brinerex.hedaplatform.model.SensorsInfo;
import com.brinerex.hedaplatform.model.StationInfo;
import com.brinerex.hedaplatform.unity.MapUtil;
import com.brinerex.hedaplatform.unity.NetUtil;
import com.brinerex.hedaplatform.unity.StringUtil;
import com.brinerex.hedaplatform.unity.T;
import com.brinerex.hedaplatform.widget.MyWebChromeClient;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * Acts as its own location source, location listener and marker click listener, so AMap calls back
 * into activate, deactivate, onLocationChanged and onMarkerClick.
 */
public class MapSewageTreatmentActivity extends BaseActivity implements MyWebChromeClient.WebCall, LocationSource, AMapLocationListener, AMap.OnMarkerClickListener {
    @ViewInject(R.id.et_search)
    private EditText etSearch;
    @ViewInject(R.id.tv_header_title)
    private TextView tvHeaderTitle;
    @ViewInject(R.id.iv_search)
    private ImageView ivSearch;
    @ViewInject(R.id.bt_navigation)
    private Button btNavigation;
    @ViewInject(R.id.map)
    private MapView mapView;
    @ViewInject(R.id.wv_main)
    private WebView wvMain;
    @ViewInject(R.id.lv_search)
    private ListView lvSearch;
    @ViewInject(R.id.rl_navigation)
    private RelativeLayout rlNavigation;
    /**
     * Set once in initMap. onSuccess in initDate and the search item click both use it.
     */
    private AMap aMap;
    /**
     * Non-null only between activate and deactivate. onLocationChanged forwards fixes only while
     * it is set.
     */
    private OnLocationChangedListener mListener;
    private AMapLocationClient mlocationClient;
    private AMapLocationClientOption mLocationOption;
    private InfoWindowAdapterd infoWindowAdapterd;

    private InputMethodManager imm;//去除(隐藏)键盘
    private HttpHandler<String> httpHandler = null;
    private Gson gson = new Gson();
    /**
     * Every station from the last successful realtime response. It is replaced as a whole, and the
     * search filters it.
     */
    private List<PumpDataAll> markList = new ArrayList<PumpDataAll>();
    private SearchStationAdapter mAdapter = null;
    private LatLng startLatLng;
    private LatLng endLatLng;
    /**
     * Current search results. Row positions in lvSearch index this list, so it must be replaced
     * together with the adapter.
     */
    private List<PumpDataAll> nList = new ArrayList<PumpDataAll>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_sewage_treatment);
        // Must come before initView, because the @ViewInject fields are null until injection runs.
        ViewUtils.inject(this);
        imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // The MapView must get onCreate before initMap calls getMap.
        mapView.onCreate(savedInstanceState);// 此方法必须重写
        initView();
        initMap();
        // Runs after initMap, because onSuccess adds markers to aMap.
        initDate();
    }

    private void initView() {
        tvHeaderTitle.setText(getResource(R.string.map_date));
        ivSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing only happens while there is text. setText("") then goes through the
                // TextWatcher, which resets the icon and hides the list. mAdapter is set by then,
                // because the non-empty text went through onTextChanged.
                if(etSearch.getText().length()>0) {
                    etSearch.setText("");
                    nList.clear();
                    mAdapter.notifyDataSetChanged();
                    lvSearch.setVisibility(View.GONE);
                }
            }
        });
        etSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the search box loads an empty URL to blank the station page and hides
                // the navigation bar.
                wvMain.loadUrl("");
                rlNavigation.setVisibility(View.GONE);
            }
        });
        etSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each non-empty change rebuilds both nList and a new adapter from markList. An
                // empty change only switches the icon back and leaves nList as it is.
                if(StringUtil.isNotEmpty(s.toString())){
                    nList=common.searchMapPointName(s.toString(),markList);
                    mAdapter=new SearchStationAdapter(MapSewageTreatmentActivity.this,nList);
                    lvSearch.setAdapter(mAdapter);
                    lvSearch.setVisibility(View.VISIBLE);
                    ivSearch.setImageResource(R.drawable.icon_search_del);
                }else{
                    ivSearch.setImageResource(R.drawable.icon_search);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Hides the result list as soon as the box is empty, including when code clears
                // it.
                if(s.length()<=0){
                    lvSearch.setVisibility(View.GONE);
                }
            }
        });
        lvSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
                // The station is read before the text is cleared below, while position still
                // matches nList.
                final StationInfo stationInfo=nList.get(position).getStation();
                // Centres the camera on the chosen station at zoom 17.
                aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(stationInfo.getLatLng(),17));
                etSearch.setText("");
                lvSearch.setVisibility(View.GONE);
                // The 500 ms wait lets the camera animation bring the station on screen before
                // getMapScreenMarkers is read. The first on-screen marker whose MapUtil distance
                // from the station is 10 or less is treated as that station, and break stops the
                // search there.
                lvSearch.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        List<Marker> newlist = aMap.getMapScreenMarkers();
                        for (Marker marker : newlist) {
                            if (MapUtil.getDistance(stationInfo.getPosition(), marker.getPosition()) <=10) {
                                if(!marker.isInfoWindowShown()) {
                                    marker.showInfoWindow();
                                }
                                rlNavigation.setVisibility(View.VISIBLE);
                                wvMain.loadUrl("");
                                // Builds the detail page URL from the saved token and the station
                                // id. An empty token still produces the URL, just with "token=".
                                final String url = getAppUrl("/static/apps/spwsapp#/dandian?") + "token=" + pref.getString("token", "") + "&id=" + stationInfo.getId();
                                // The empty load comes first, then the real URL 100 ms later, so
                                // the old page is cleared before the new one loads. onMarkerClick
                                // uses the same sequence.
                                rlNavigation.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        wvMain.loadUrl(url);
                                    }
                                }, 100);//设置延迟时间
                                endLatLng=marker.getPosition();break;
                            }
                        }
                    }
                },500);

            }
        });
        //webView设置
        WebSettings webSettings = wvMain.getSettings();
        webSettings.setJavaScriptEnabled(true);//可用JS
        webSettings.setBuiltInZoomControls(false);//不使用内置缩放控件
        webSettings.setDomStorageEnabled(true); // 开启 DOM storage API 功能
        webSettings.setAllowFileAccess(true);//是否允许访问文件
        wvMain.setVerticalScrollBarEnabled(false);//没有纵向滚动条的显示
        wvMain.setWebViewClient(new WebViewClient() {
            // Returning true after loading the URL here keeps every link the page follows inside
            // this WebView.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

        });
    }

    private void initMap() {
        // Guards against attaching the listeners and adapters more than once.
        if (aMap == null) {
            aMap = mapView.getMap();
            aMap.setOnMapClickListener(new AMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                    // A tap on empty map clears the page, hides the navigation bar and closes the
                    // keyboard.
                    wvMain.loadUrl("");
                    rlNavigation.setVisibility(View.GONE);
                    imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
                }
            });
            setUpMap();
        }
    }

    private void setUpMap() {
        //Set up location source
        aMap.setLocationSource(MapSewageTreatmentActivity.this);
        UiSettings mUiSettings = aMap.getUiSettings();// 获取地图UI设置
        mUiSettings.setMyLocationButtonEnabled(true);// 设置默认定位按钮是否显示
        mUiSettings.setCompassEnabled(false);//设置指南针是否显示
        mUiSettings.setRotateGesturesEnabled(false);//值旋转地图手势启用状态。
        mUiSettings.setZoomPosition(2);//放大缩小按钮位置
        aMap.setMyLocationEnabled(true);// 设置为true表示启动显示定位蓝点，false表示隐藏定位蓝点并不进行定位，默认是false
        aMap.setMyLocationType(1);// 设置定位的类型
        // Marker taps go to onMarkerClick. The InfoWindowAdapterd below supplies the info windows
        // that the search path opens with showInfoWindow.
        aMap.setOnMarkerClickListener(this);
        infoWindowAdapterd = new InfoWindowAdapterd(this);
        aMap.setInfoWindowAdapter(infoWindowAdapterd);
    }

    /**
     * 方法必须重写
     */
    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    /**
     * 方法必须重写
     */
    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
        // Stops and discards the location client. activate builds a new one only when
        // mlocationClient is null.
        deactivate();
    }

    /**
     * 方法必须重写
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    /**
     * 方法必须重写
     */
    @Override
    protected void onDestroy() {
        // Cancels a pending realtime request so its callbacks do not run against a destroyed
        // activity.
        if (httpHandler != null) {
            httpHandler.cancel();
        }
        super.onDestroy();
        mapView.onDestroy();
        // The client is usually already null here, because onPause calls deactivate.
        if (null != mlocationClient) {
            mlocationClient.onDestroy();
        }
    }

    @Override
    public void onLocationChanged(AMapLocation amapLocation) {
        // Only successful fixes (error code 0) taken while activated update the blue dot and
        // startLatLng. With the 2000 ms interval set in activate, startLatLng can change every two
        // seconds.
        if (mListener != null && amapLocation != null) {
            if (amapLocation != null && amapLocation.getErrorCode() == 0) {
                mListener.onLocationChanged(amapLocation);// 显示系统小蓝点
                startLatLng = new LatLng(amapLocation.getLatitude(), amapLocation.getLongitude());
                Log.d("经纬度", String.valueOf(amapLocation.getLatitude()+" , "+amapLocation.getLongitude()));
            } else {
                String errText = "定位失败," + amapLocation.getErrorCode() + ": " + amapLocation.getErrorInfo();

            }
        }
    }

    @Override
    public void activate(OnLocationChangedListener onLocationChangedListener) {
        // The listener is replaced on every call, but a client is created and started only when
        // none exists. The option is applied before setOnceLocation and setInterval change it.
        mListener = onLocationChangedListener;
        if (mlocationClient == null) {
            mlocationClient = new AMapLocationClient(this);
            mLocationOption = new AMapLocationClientOption();
            //设置定位监听
            mlocationClient.setLocationListener(this);
            //设置为高精度定位模式
            mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            //设置定位参数
            mlocationClient.setLocationOption(mLocationOption);
            // 连续定位，每隔固定时间发起一次定位请求，在合适时间调用stopLocation()方法来取消定位请求
            // 在定位结束后，在合适的生命周期调用onDestroy()方法
            mLocationOption.setOnceLocation(false);
            //单位是毫秒
            mLocationOption.setInterval(2000);
            // 启动定位
            mlocationClient.startLocation();
        }
    }

    @Override
    public void deactivate() {
        // Clears the listener first, so no fix reaches a stale listener. The client field is then
        // nulled, so the next activate starts fresh.
        mListener = null;
        if (mlocationClient != null) {
            mlocationClient.stopLocation();
            mlocationClient.onDestroy();
        }
        mlocationClient = null;
    }

    /**
     * 在地图上点击覆盖物的事件，显示底部导航条
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        boolean isFlag=false;
        try{
            // A marker at exactly the current fix coordinates makes the method return true,
            // reporting the click as handled without opening the station page. Any other marker
            // returns false.
            if(startLatLng!=null&&startLatLng.latitude==marker.getPosition().latitude&&startLatLng.longitude==marker.getPosition().longitude){
                isFlag=true;
            }else{
                rlNavigation.setVisibility(View.VISIBLE);
                // The marker snippet holds the station id that getmarker stored, so the page URL
                // points to that station.
                final String url = getAppUrl("/static/apps/spwsapp#/dandian?") + "token=" + pref.getString("token", "") + "&id=" + marker.getSnippet();
                wvMain.loadUrl("");
                rlNavigation.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        wvMain.loadUrl(url);
                    }
                }, 100);//设置延迟时间
                // Remembers this marker as the route destination for chooseType.
                endLatLng=marker.getPosition();
                etSearch.setText("");
                imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
            }

        }catch(Exception e){
            e.printStackTrace();
        }
        return isFlag;
    }

    @Override
    public void fileChose(ValueCallback<Uri> uploadMsg) {

    }

    @Override
    public void fileChose5(ValueCallback<Uri[]> uploadMsg) {

    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {

    }


    @OnClick({R.id.iv_back, R.id.bt_navigation})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                // Resets the shared MainActivity2 flag as this screen closes.
                MainActivity2.isfromnotice=false;
                break;
            case R.id.bt_navigation:
                chooseType();
                break;
        }
    }

    private void initDate() {
        try {
            /**此处传递给网络的参数为json格式**/
            RequestParams params = NetUtil.getJsonRequestParams();
            // The request body is a JSON object with a single "Token" key holding the saved token.
            String myString = new JSONStringer().object()
                    .key("Token").value(pref.getString("token", ""))
                    .endObject().toString();
            // Before sending, backslashes are stripped and quoted arrays are unquoted. For
            // example, "[1]" becomes [1]. A body with no brackets only loses any backslashes.
            params.setBodyEntity(new StringEntity(myString.replaceAll("\\\\", "").replace("\"[", "[").replace("]\"", "]"), "UTF-8"));
            /**请求网络XUtil联网框架*/
            httpHandler = NetUtil.getHttpUtils().send(HttpRequest.HttpMethod.POST, getUrl("/pump/realtime.json"), params, new RequestCallBack<String>() {
                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    // onStart shows a progress dialog, and both onSuccess and onFailure dismiss
                    // it.
                    stopProgressDialog();
                    String data = responseInfo.result;
                    try {
                        JSONObject jsonObject = new JSONObject(data);
                        // Code 0 parses Response.Data into markList and adds one marker per
                        // station. Code 99999 shows the server's Message. Any other code changes
                        // nothing on screen.
                        int code = jsonObject.optInt("Code");
                        if (code == 0) {//成功
                            JSONObject ResponseObject = jsonObject.getJSONObject("Response");
                            // The new list fully replaces markList, so later searches see only
                            // this response.
                            markList = gson.fromJson(ResponseObject.optString("Data"), new TypeToken<List<PumpDataAll>>() {
                            }.getType());
                            for (int i = 0; i < markList.size(); i++) {
                                MarkerOptions marker = getmarker(markList.get(i));
                                aMap.addMarker(marker);
                            }
                        } else if (code == 99999) {
                            T.showShort(MapSewageTreatmentActivity.this, jsonObject.optString("Message"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onStart() {
                    super.onStart();
                    startProgressDialog("");
                }

                @Override
                public void onFailure(HttpException error, String msg) {
                    stopProgressDialog();
                    T.showShort(MapSewageTreatmentActivity.this, getResources().getString(R.string.network_error));
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private MarkerOptions getmarker(PumpDataAll pumpDataAll) {
        StationInfo stationInfo=pumpDataAll.getStation();
        MarkerOptions markerOptions = new MarkerOptions();
        // A missing position, or any other exception while reading it, places the marker at
        // latitude 0, longitude 0 instead of dropping it.
        try {
            markerOptions.position(getPoint(stationInfo.getPosition().getLat(), stationInfo.getPosition().getLng()));
        } catch (Exception e) {
            markerOptions.position(getPoint(0.00, 0.00));
        }
        markerOptions.title(stationInfo.getName());
        // The station id is kept as the snippet, which onMarkerClick reads back to build the page
        // URL.
        markerOptions.snippet(stationInfo.getId());
        markerOptions.visible(true);
        List<SensorsInfo> sensorsInfoList=pumpDataAll.getSensors();
        // The first sensor with a non-empty alarm type gives the mark2 icon and returns at once.
        // For example, sensors with alarm types null, "" and "high" give mark2 at the third
        // sensor. No alarm, or an empty sensor list, gives mark1.
        for (SensorsInfo sensorsInfo : sensorsInfoList) {
            if (sensorsInfo.getAlarmType() != null && sensorsInfo.getAlarmType().length() > 0) {
                markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.mark2));
                return markerOptions;
            } else {
                continue;
            }
        }
        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.mark1));
        return markerOptions;
    }

    /**
     * x is used as the latitude and y as the longitude.
     */
    public LatLng getPoint(Double x, Double y) {
        LatLng point = new LatLng(x, y);
        return point;
    }

    private void chooseType() {
        // Routes need the user's position, so until the first good fix the method shows a wait
        // message and stops.
        if (startLatLng == null) {
            T.showShort(MapSewageTreatmentActivity.this, "正在定位，请稍后再试");
            return;
        }
        LinearLayout imgview = (LinearLayout) getLayoutInflater().inflate(R.layout.item_choose_transport, null);
        RelativeLayout rlfirst = (RelativeLayout) imgview.findViewById(R.id.rl_first);
        RelativeLayout rlsecond = (RelativeLayout) imgview.findViewById(R.id.rl_second);
        RelativeLayout rlthird = (RelativeLayout) imgview.findViewById(R.id.rl_third);
        final Dialog dialog = new AlertDialog.Builder(this)
                .setView(imgview).create(); // 获取dialog
        // One Intent carries the destination and start coordinates as four doubles. Whichever row
        // is tapped only sets its target class before starting it.
        final Intent intent=new Intent();
        intent.putExtra("latend",endLatLng.latitude);
        intent.putExtra("lngend",endLatLng.longitude);
        intent.putExtra("latstart",startLatLng.latitude);
        intent.putExtra("lngstart",startLatLng.longitude);
        // The three rows open driving-style single route, ride route and walk navigation screens.
        // Each dismisses the dialog first.
        rlfirst.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                intent.setClass(MapSewageTreatmentActivity.this,SingleRouteCalculateActivity.class);
                startActivity(intent);
            }
        });
        rlsecond.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                intent.setClass(MapSewageTreatmentActivity.this,RideRouteCalculateActivity.class);
                startActivity(intent);
            }
        });
        rlthird.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                intent.setClass(MapSewageTreatmentActivity.this,WalkNavActivity.class);
                startActivity(intent);
            }
        });
        dialog.setCanceledOnTouchOutside(true); // 设置点击Dialog外部任意区域关闭Dialog
        // Shows the chooser at the bottom of the screen, and a tap outside it cancels it.
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.show();
    }

}
