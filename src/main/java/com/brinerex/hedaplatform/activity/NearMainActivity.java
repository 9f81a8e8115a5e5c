/*
 * Shows water stations near the user on a map and in a draggable list below it, and offers walking
 * or driving navigation to a chosen one. The map's location layer calls activate(), which starts a
 * high-accuracy location client; the first good fix is stored in myLatLng and in the
 * "Latitude"/"Longitude" preferences, loading then stops, and getData(0) fetches every station.
 * getData fills mList and adds one marker per station whose zIndex is its position in mList, so
 * list taps and marker taps both resolve to mList entries and set index. The info panel's "go"
 * button then passes myLatLng and the station at index to a route screen.
 */
package com.brinerex.hedaplatform.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.baoyz.actionsheet.ActionSheet;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.brinerex.hedaplatform.R;
import com.brinerex.hedaplatform.adapter.StringAdapter;
import com.brinerex.hedaplatform.adapter.table.NearbyViewAdapter;
import com.brinerex.hedaplatform.model.NearbyViewItem;
import com.brinerex.hedaplatform.unity.AnimationUtil;
import com.brinerex.hedaplatform.unity.NetUtil;
import com.brinerex.hedaplatform.unity.ScreenUtils;
import com.brinerex.hedaplatform.unity.T;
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

public class NearMainActivity extends BaseActivity implements LocationSource, AMapLocationListener, AMap.OnMarkerClickListener, GeocodeSearch.OnGeocodeSearchListener {
    @ViewInject(R.id.tv_header_title)
    private TextView tvHeaderTitle;
    @ViewInject(R.id.ll_item)
    private ListView llItem;
    @ViewInject(R.id.map)
    private MapView mapView;
    @ViewInject(R.id.ll_distance_check)
    private LinearLayout llDistanceCheck;
    @ViewInject(R.id.rl_nearby)
    private RelativeLayout rlNearby;
    @ViewInject(R.id.tv_nearby)
    private TextView tvNearby;

    /**
     * Rebuilt on each successful load; the same ListView also shows the distance options, and type
     * tells which content is showing.
     */
    private NearbyViewAdapter mAdtapter = null;
    /**
     * Stations from the last load, after any distance filtering; marker zIndex values and list
     * positions both index into it.
     */
    private List<NearbyViewItem> mList = new ArrayList<NearbyViewItem>();
    /**
     * Height of the fully expanded list (state 3): the screen height less 108dp for the header and
     * handle.
     */
    private int screenHeight;
    /**
     * Height of the half-open list (state 2), 200dp.
     */
    private int middleHeight;
    /**
     * Raw screen Y of the last touch event on the drag handle, so each move adds only the distance
     * since the previous event.
     */
    private float y;
    /**
     * List state: 1 collapsed to zero height, 2 half open at middleHeight, 3 expanded to
     * screenHeight; starts half open.
     */
    private int typeCurrent = 2;
    private HttpHandler<String> httpHandler = null;

    private LocationSource.OnLocationChangedListener mListener;
    private AMapLocationClient mlocationClient;
    private AMapLocationClientOption mLocationOption;
    private AMap aMap;
    private GeocodeSearch geocoderSearch;
    /**
     * 0 when the list shows stations and a tap opens that station; 1 when it shows the distance
     * options and a tap reloads with that radius.
     */
    private int type = 0;
    private LatLng myLatLng;// 我的位置
    @ViewInject(R.id.ll_nearby_list)
    private LinearLayout llNearbyList;
    @ViewInject(R.id.ll_nearby_info)
    private LinearLayout llNearbyInfo;
    /**
     * Position in mList of the station shown in the info panel, set by a list tap or a marker tap;
     * -1 until one is chosen.
     */
    private int index = -1;
    private TextView tvGo;
    private Marker markerClick = null;
    @ViewInject(R.id.tv_distance)
    private TextView tvDistance;
    /**
     * Labels of the distance filter, in the order the item-click handler maps to 1000, 2000, 5000
     * and 0 metres.
     */
    private List<String> list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nearby_view);
        ViewUtils.inject(this);
        mapView.onCreate(savedInstanceState);
        list = new ArrayList<String>();
        list.add("1000米");
        list.add("2000米");
        list.add("5000米");
        list.add("全部范围");
        // initView needs the injected views; initMap enables the location layer, which leads to
        // the first fix and the first station load.
        initView();
        initMap();
        tvGo = (TextView) llNearbyInfo.findViewById(R.id.tv_go);
        tvGo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActionSheet.createBuilder(NearMainActivity.this, getSupportFragmentManager())
                        .setCancelButtonTitle("取消")
                        .setOtherButtonTitles("步行", "驾车")
                        .setCancelableOnTouchOutside(true)
                        .setListener(new ActionSheet.ActionSheetListener() {
                            @Override
                            public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
                            }

                            @Override
                            public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                                Intent intent = new Intent();
                                // The first button (walking) opens RideRouteCalculateActivity; any
                                // other opens SingleRouteCalculateActivity.
                                if (index == 0) {
                                    intent.setClass(NearMainActivity.this, RideRouteCalculateActivity.class);
                                } else {
                                    intent.setClass(NearMainActivity.this, SingleRouteCalculateActivity.class);
                                }
                                // Extras use the keys BaseNavActivity reads; this needs a location
                                // fix in myLatLng and a chosen station in index.
                                intent.putExtra("latstart", myLatLng.latitude);
                                intent.putExtra("lngstart", myLatLng.longitude);
                                // Latitude comes from CoorY and longitude from CoorX, the same
                                // swap used for markers and geocoding.
                                intent.putExtra("latend", mList.get(NearMainActivity.this.index).getCoorY());
                                intent.putExtra("lngend", mList.get(NearMainActivity.this.index).getCoorX());
                                startActivity(intent);
                            }
                        }).show();

            }
        });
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
        // Stops and releases the location client and drops the map's listener while the screen is
        // hidden.
        deactivate();
    }

    /**
     * 方法必须重写
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
        // deactivate() in onPause may already have released the client and set it to null, hence
        // the check.
        if (null != mlocationClient) {
            mlocationClient.onDestroy();
        }
    }

    private void initView() {
        // Subtracting 108dp keeps the header and handle visible when the list is fully expanded.
        screenHeight = ScreenUtils.getScreenHeight(NearMainActivity.this) - common.dip2px(this, 108);
        middleHeight = common.dip2px(NearMainActivity.this, 200);
        tvHeaderTitle.setText(getResource(R.string.check_nearby));
        llItem.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In station mode, switches from the list to the info panel, shows the name now
                // and fills the address once the reverse geocode returns in onRegeocodeSearched.
                if (type == 0) {
                    LatLonPoint latLonPoint = new LatLonPoint(mList.get(position).getCoorY(), mList.get(position).getCoorX());
                    // Asks for the address within 200 metres of the station, in AMap coordinates.
                    geocoderSearch.getFromLocationAsyn(new RegeocodeQuery(latLonPoint, 200, GeocodeSearch.AMAP));
                    llNearbyList.setVisibility(View.GONE);
                    llNearbyInfo.setVisibility(View.VISIBLE);
                    ((TextView) llNearbyInfo.findViewById(R.id.tv_info_name)).setText(mList.get(position).getName());
                    index = position;
                } else {
                    // Distance mode: positions 0 to 2 reload within 1000, 2000 or 5000 metres; any
                    // other position passes 0, which getData treats as no limit.
                    tvDistance.setText(list.get(position));
                    if (position == 0) {
                        getData(1000);
                    } else if (position == 1) {
                        getData(2000);
                    } else if (position == 2) {
                        getData(5000);
                    } else {
                        getData(0);
                    }
                }
            }
        });

        //手势滑动
        rlNearby.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.e("setOnTouchListener", typeCurrent + "-" + event.getAction());
                // Dragging the handle resizes the list directly; on release the list snaps to one
                // of three heights based on its height and previous state.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        y = event.getRawY();
                        break;
                    case MotionEvent.ACTION_UP:
                        //调整位置
                        if (typeCurrent == 2 && (((middleHeight - llItem.getHeight()) < 10 && (middleHeight - llItem.getHeight()) >= 0)
                                || ((llItem.getHeight() - middleHeight) < 10 && (llItem.getHeight() - middleHeight) >= 0))) {
                            AnimationUtil.animHeightToView(llItem, llItem.getHeight(), 0, true, 100);
                            typeCurrent = 1;
                        } else if (llItem.getHeight() < middleHeight) {
                            if (typeCurrent == 1) {
                                typeCurrent = 2;
                                AnimationUtil.animHeightToView(llItem, llItem.getHeight(), middleHeight, true, 100);
                            } else {
                                AnimationUtil.animHeightToView(llItem, llItem.getHeight(), 0, true, 100);
                                typeCurrent = 1;
                            }
                        } else if (llItem.getHeight() > middleHeight) {
                            if (typeCurrent == 3) {
                                AnimationUtil.animHeightToView(llItem, llItem.getHeight(), middleHeight, true, 100);
                                typeCurrent = 2;
                            } else {
                                AnimationUtil.animHeightToView(llItem, llItem.getHeight(), screenHeight, true, 100);
                                typeCurrent = 3;
                            }
                        }
                        // Updates the distance bar and handle for the new state, even though the
                        // animation may still be running.
                        setDistanceTitle();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // New height is the old height plus the upward distance since the last
                        // event: height 400px and Y moving from 900 to 880 gives 420px, so
                        // dragging up grows the list.
                        LinearLayout.LayoutParams p = new LinearLayout
                                .LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (llItem.getHeight() + (y - event.getRawY())));
                        llItem.setLayoutParams(p);
                        y = event.getRawY();
                        break;
                }
                // Returning true claims the whole gesture, so the handle receives the later MOVE
                // and UP events.
                return true;
            }
        });

        llDistanceCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches the list into distance mode so the next item tap is read as a radius
                // choice; the adapter gets its own copy of the four labels.
                type = 1;
                List<String> list = new ArrayList<String>();
                list.add("1000米");
                list.add("2000米");
                list.add("5000米");
                list.add("全部范围");
                StringAdapter adapter = new StringAdapter(NearMainActivity.this, list);
                llItem.setAdapter(adapter);
            }
        });
    }

    //逆地理编码
    @Override
    public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int i) {
        // Fires asynchronously for the station last chosen by a list or marker tap and writes its
        // formatted address into the info panel.
        if (regeocodeResult != null && regeocodeResult.getRegeocodeAddress() != null) {
            ((TextView) llNearbyInfo.findViewById(R.id.txt_address)).setText(regeocodeResult.getRegeocodeAddress().getFormatAddress());
        }
    }

    @Override
    public void onGeocodeSearched(GeocodeResult geocodeResult, int i) {
    }

    // 切换距离筛选栏的显示
    private void setDistanceTitle() {
        // Only the fully expanded state shows the distance filter bar, and it hides the drag
        // handle and its label.
        if (typeCurrent == 3) {
            llDistanceCheck.setVisibility(View.VISIBLE);
            tvNearby.setVisibility(View.GONE);
            rlNearby.setVisibility(View.GONE);
        } else {
            llDistanceCheck.setVisibility(View.GONE);
            tvNearby.setVisibility(View.VISIBLE);
            rlNearby.setVisibility(View.VISIBLE);
        }
    }

    // 获取附近站点列表
    private void getData(final int distance) {
        try {
            // The dialog is closed in onSuccess and onFailure; if building the request throws, the
            // catch below does not close it.
            startProgressDialog("");
            RequestParams params = NetUtil.getJsonRequestParams();
            // The body is {"Token": token}; the cleanup below removes backslashes and unquotes
            // bracketed arrays, which for this single key only alters a token containing those
            // characters.
            String str = new JSONStringer().object()
                    .key("Token").value(pref.getString("token", ""))
                    .endObject().toString();
            str = str.replaceAll("\\\\", "")
                    .replace("\"[", "[")
                    .replace("]\"", "]");
            params.setBodyEntity(new StringEntity(str, "UTF-8"));
            String url = getUrl("/hd/gis/list.json");
            //清空
            aMap.clear(false);
            httpHandler = NetUtil.getHttpUtils().send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {
                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    stopProgressDialog();
                    String result = responseInfo.result;
                    JSONObject jsonObject;
                    try {
                        jsonObject = new JSONObject(result);
                        int code = jsonObject.optInt("Code");
                        // Code 0 means success with the station array as JSON text in Response;
                        // any other code shows the server's Message.
                        if (code == 0) {
                            Gson gson = new GsonBuilder().create();
                            mList = gson.fromJson(jsonObject.getString("Response"), new TypeToken<List<NearbyViewItem>>() {
                            }.getType());
                            if (mList != null && mList.size() > 0) {
                                llItem.setVisibility(View.VISIBLE);
                                for (int i = 0; i < mList.size(); i++) {
                                    NearbyViewItem loc = mList.get(i);
                                    //经度纬度反转了！
                                    LatLng point = new LatLng(loc.getCoorY(), loc.getCoorX());
                                    // Distance 0 keeps every station; otherwise each station
                                    // farther than distance metres in a straight line from
                                    // myLatLng is removed from mList, and i is stepped back so the
                                    // next station, now at this position, is not skipped.
                                    if (distance == 0) {
                                        aMap.addMarker(new MarkerOptions()
                                                .position(point)
                                                .zIndex(i)
                                                .title(loc.getName()));
                                    } else {
                                        // Needs myLatLng, set by the first location fix before any
                                        // load.
                                        if (AMapUtils.calculateLineDistance(myLatLng, point) <= distance) {
                                            aMap.addMarker(new MarkerOptions()
                                                    .zIndex(i)
                                                    .position(point)
                                                    .title(loc.getName()));
                                        } else {
                                            mList.remove(i);
                                            i--;
                                        }
                                        // Stays true once every station has been filtered out, so
                                        // the empty-result toast appears for each remaining loop
                                        // pass.
                                        if (mList.size() == 0) {
                                            T.showShort(NearMainActivity.this, "没有查询到相关站点！");
                                        }
                                    }
                                    // Each pass resets the list to station mode and rebinds it to
                                    // mList, so the list shows the filtered stations once the loop
                                    // ends.
                                    type = 0;
                                    mAdtapter = new NearbyViewAdapter(NearMainActivity.this, mList);
                                    llItem.setAdapter(mAdtapter);
                                }
                            } else {
                                T.showShort(NearMainActivity.this, "没有查询到相关站点！");
                            }
                        } else {
                            T.showShort(NearMainActivity.this, jsonObject.optString("Message"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        T.showShort(NearMainActivity.this, getResources().getString(R.string.network_error));
                    }
                }

                @Override
                public void onStart() {
                    super.onStart();
                }

                @Override
                public void onFailure(HttpException error, String msg) {
                    // Network failures close the dialog and show the shared network error; mList
                    // and the cleared map remain empty of markers.
                    stopProgressDialog();
                    T.showShort(NearMainActivity.this, getResources().getString(R.string.network_error));
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @OnClick({R.id.iv_back})
    public void onClick(View v) {
        // Only iv_back is bound by the annotation; leaving also clears MainActivity2.isfromnotice.
        switch (v.getId()) {
            case R.id.ll_item:
            case R.id.iv_back:
                finish();
                MainActivity2.isfromnotice = false;
                break;
        }
    }


    /**
     * 初始化AMap对象
     */
    private void initMap() {
        // Runs setUpMap once, binding the location source and listeners only on the first call.
        if (aMap == null) {
            aMap = mapView.getMap();
            setUpMap();
        }
    }

    /**
     * 设置一些amap的属性
     */
    private void setUpMap() {
        //逆地理编码
        geocoderSearch = new GeocodeSearch(this);
        geocoderSearch.setOnGeocodeSearchListener(this);

        aMap.getUiSettings().setZoomPosition(1);
        // With the location layer enabled, the map calls activate() to start locating and feeds
        // fixes to its blue dot through mListener.
        aMap.setLocationSource(this);// 设置定位监听
        aMap.getUiSettings().setMyLocationButtonEnabled(true);// 设置默认定位按钮是否显示
        aMap.setMyLocationEnabled(true);// 设置为true表示显示定位层并可触发定位，false表示隐藏定位层并不可触发定位，默认是false
        aMap.setMyLocationType(1);
        // 设置标记点击监听
        aMap.setOnMarkerClickListener(this);
    }

    /**
     * 定位成功后回调函数
     */
    @Override
    public void onLocationChanged(AMapLocation amapLocation) {

        // Fixes arriving while no map listener is set (after deactivate) are ignored.
        if (mListener != null && amapLocation != null) {
            if (amapLocation != null
                    && amapLocation.getErrorCode() == 0) {
                mListener.onLocationChanged(amapLocation);// 显示系统小蓝点
                myLatLng = new LatLng(amapLocation.getLatitude(), amapLocation.getLongitude());
                // The last good position is also saved to shared preferences as strings.
                editor.putString("Latitude", "" + amapLocation.getLatitude());
                editor.putString("Longitude", "" + amapLocation.getLongitude());
                editor.apply();
                // Loads all stations once per fix and then stops locating, so the list is not
                // reloaded on each later fix.
                getData(0);
                mlocationClient.stopLocation();
            } else {
                String errText = "定位失败," + amapLocation.getErrorCode() + ": " + amapLocation.getErrorInfo();
                Log.e("AmapErr", errText);
            }
        }
    }

    /**
     * 激活定位
     */
    @Override
    public void activate(LocationSource.OnLocationChangedListener listener) {
        mListener = listener;
        // Creates and starts a client only if none exists; a repeated activate call reuses the
        // running one.
        if (mlocationClient == null) {
            mlocationClient = new AMapLocationClient(this);
            mLocationOption = new AMapLocationClientOption();
            mlocationClient.setLocationListener(this);
            mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            mlocationClient.setLocationOption(mLocationOption);
            mlocationClient.startLocation();
        }
    }

    @Override
    public void deactivate() {
        // Releases the client fully and sets it to null, so a later activate builds a new one.
        mListener = null;
        if (null != mlocationClient) {
            mlocationClient.stopLocation();
            mlocationClient.onDestroy();
            mlocationClient = null;
        }
    }


    /**
     * 标记点击回调
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        markerClick = marker;
        // The marker's zIndex is its station's position in mList, set when getData added the
        // markers.
        LatLonPoint latLonPoint = new LatLonPoint(mList.get((int) marker.getZIndex()).getCoorY(), mList.get((int) marker.getZIndex()).getCoorX());
        geocoderSearch.getFromLocationAsyn(new RegeocodeQuery(latLonPoint, 200, GeocodeSearch.AMAP));
        llNearbyList.setVisibility(View.GONE);
        llNearbyInfo.setVisibility(View.VISIBLE);
        ((TextView) llNearbyInfo.findViewById(R.id.tv_info_name)).setText(mList.get((int) marker.getZIndex()).getName());
        index = (int) marker.getZIndex();
        // Returning true consumes the click, so the map does not do its own marker handling.
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The MapView must receive the saved state to restore its own state when the activity is
        // recreated.
        mapView.onSaveInstanceState(outState);
    }
}
