/*
 * Shows the patrol points of one task, chosen by the "id" intent extra, either as a list or as a
 * web map inside a fragment. getDataList posts the task id and token, stores the first returned
 * task's points in allPlist, then getOrderList and refresh rebuild the view. getOrderList measures
 * each point against the current fix in Config and keeps in newList the points within their valid
 * radius, nearest first; a runnable repeats this every two minutes. The radio group picks one of
 * three modes through listCase, and tapping a row opens a bottom dialog whose rows launch
 * ScadaMainActivity with web pages for that point.
 */
package com.brinerex.hedaplatform.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.brinerex.hedaplatform.R;
import com.brinerex.hedaplatform.adapter.TaskPointListAdapter;
import com.brinerex.hedaplatform.fragment.ScadaMainFragment;
import com.brinerex.hedaplatform.model.XunjListItem;
import com.brinerex.hedaplatform.model.XunjPointItem;
import com.brinerex.hedaplatform.unity.Config;
import com.brinerex.hedaplatform.unity.MapUtil;
import com.brinerex.hedaplatform.unity.NetUtil;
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
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class TaskPointListActivity extends BaseActivity {

    @ViewInject(R.id.tv_header_title)
    private TextView tvHeaderTitle;
    @ViewInject(R.id.iv_back)
    private ImageView ivBack;
    @ViewInject(R.id.rb_all)
    private TextView rbAll;
    @ViewInject(R.id.rb_arrive)
    private RadioButton rbArrive;
    @ViewInject(R.id.rb_map)
    private RadioButton rbMap;
    @ViewInject(R.id.lv_task_xj)
    private PullToRefreshListView lvTaskXJ;
    @ViewInject(R.id.rg_type)
    private RadioGroup rgType;
    @ViewInject(R.id.fl_indent)
    private FrameLayout flIndent;

    /**
     * Read from the "id" extra in init; sent with every list request and added to the map and
     * upload page URLs.
     */
    private String taskid = "";
    private HttpHandler<String> httpHandler = null;
    private Gson gson = new Gson();
    /**
     * Parsed server response; only its first element's points are used.
     */
    private List<XunjListItem> mlist = new ArrayList<>();
    /**
     * Every point of the task in server order; mode 0 shows these and getOrderList reads them.
     */
    private List<XunjPointItem> allPlist = new ArrayList<>();
    /**
     * Handed to the adapter once; refresh clears and refills this same instance, so the adapter
     * shows the new rows after notifyDataSetChanged.
     */
    private List<XunjPointItem> list = new ArrayList<>();
    /**
     * Points within their valid radius, sorted by distance; getOrderList rebuilds it and mode 1
     * shows it.
     */
    private List<XunjPointItem> newList = new ArrayList<>();
    private TaskPointListAdapter taskPointListAdapter = null;
    /**
     * Display mode set by the radio group: 0 all points, 1 points in range, 2 map fragment with
     * the list hidden.
     */
    private int listCase = 0;
    private DistanceComparator distanceComparator = new DistanceComparator();
    /**
     * Period of the re-sort runnable: 1000 * 60 * 2 = 120000 ms, two minutes.
     */
    private int Time = 1000 * 60 * 2;
    /**
     * Web map page for the task; it sits in fl_indent, which refresh shows only in mode 2.
     */
    private ScadaMainFragment  scadaMainFragment = new ScadaMainFragment();

    /**
     * Orders points by ascending distance: with distances 40.0 and 12.5 the 12.5 point comes
     * first. Any element that is not a XunjPointItem fails the cast.
     */
    static class DistanceComparator implements Comparator {

        @Override
        public int compare(Object object1, Object object2) {// 实现接口中的方法
            XunjPointItem p1 = (XunjPointItem) object1; // 强制转换
            XunjPointItem p2 = (XunjPointItem) object2;
            return (new Double(p1.getDistance())).compareTo(new Double(p2.getDistance()));
        }


    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_point);
        ViewUtils.inject(this);
        // The runnable is posted before init, so its first run sorts an empty allPlist; the real
        // ordering comes once getDataList's response arrives.
        statrGps();
        handler.post(runnable);
        init();
    }

    private void init() {


        lvTaskXJ.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                getDataList();
            }
        });
        lvTaskXJ.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The pull-to-refresh list counts its header as position 0, so row positions are
                // one ahead of list indexes.
                XunjPointItem xunjPointItem = list.get(position - 1);
                // In mode 0 the upload row is always hidden. Otherwise it is offered only for a
                // point not yet done, with distance above 0 and below its radius: with radius
                // "50", distance 32.5 shows it, while 0 or 50.0 (which getOrderList still keeps)
                // hides it.
                if (listCase != 0) {
                    if (!xunjPointItem.isPointStatus() && xunjPointItem.getDistance() > 0 && xunjPointItem.getDistance() < Integer.parseInt(xunjPointItem.getValidradius())) {
                        doPoint(xunjPointItem.get_id(), false);
                    } else {  //当网点状态已完成或距离大于判断半径时
                        doPoint(xunjPointItem.get_id(), true);
                    }
                } else {
                    doPoint(xunjPointItem.get_id(), true);

                }


            }
        });


        tvHeaderTitle.setText("任务详情");

        Intent intent = getIntent();
        if (intent != null) {
            taskid = intent.getStringExtra("id");

        }

        // Arguments for the map fragment: the task map page with token and task id, and no title
        // bar.
        Bundle bundle = new Bundle();
        bundle.putString("appUrl", getAppUrl("/static/apps/yg/page/map/index.html?") + "token=" + pref.getString("token", "") +"&id="+ taskid);
        bundle.putString("title","");
        bundle.putBoolean("isTitle",false);

        scadaMainFragment.setArguments(bundle);
        // Adding only when fl_indent holds no fragment keeps a second map fragment from being
        // stacked on one already there.
        if (getSupportFragmentManager().findFragmentById(R.id.fl_indent) == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.fl_indent, scadaMainFragment)
                    .show(scadaMainFragment).commit();
        }

        rgType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.rb_all:
                        listCase = 0;
                        break;
                    case R.id.rb_arrive:
                        listCase = 1;
                        // Entering mode 1 re-runs getOrderList so the in-range list uses the
                        // latest fix instead of waiting for the runnable.
                        getOrderList(allPlist);
                        break;
                    case R.id.rb_map:
                        listCase = 2;
                        break;
                }
                refresh();
            }
        });
    }


    @OnClick({R.id.iv_back})

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                this.finish();
                // Clears a static flag on MainActivity2 as this screen closes.
                MainActivity2.isfromnotice = false;
                break;
            default:
                break;

        }
    }

    @Override
    public void onDestroy() {
        stopGps();
        // Cancels a list request still in flight; removing the callbacks then stops the two-minute
        // re-sort once the screen is gone.
        if (httpHandler != null) {
            httpHandler.cancel();
        }
        handler.removeCallbacks(runnable);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        // Runs on every resume, so returning from a page opened by doPoint reloads the points.
        getDataList();
        super.onResume();
    }


    @Override
    public void onPause() {
        super.onPause();

    }

    private void getDataList() {

        try {

            RequestParams params = NetUtil.getJsonRequestParams();
            // Request body is a JSON object with Token from preferences and taskId.
            String myString = new JSONStringer()
                    .object()
                    .key("Token").value(pref.getString("token", ""))
                    .key("taskId").value(taskid)
                    .endObject().toString();
            params.setBodyEntity(new StringEntity(myString, "UTF-8"));
            String url = getUrl("/szyj/patrol/tasks");
            httpHandler = NetUtil.getHttpUtils().send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {
                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    stopProgressDialog();
                    String data = responseInfo.result;
                    try {
                        JSONObject jsonObject = new JSONObject(data);
                        int code = jsonObject.optInt("Code");
                        // mlist is emptied before the code is checked, so a failed response drops
                        // the previous tasks while allPlist keeps its points.
                        mlist.clear();
                        if (code == 0) {
                            mlist = gson.<List<XunjListItem>>fromJson(jsonObject.optString("Response"), new TypeToken<List<XunjListItem>>() {
                            }.getType());
                            allPlist.clear();
                            // Only the first task in Response supplies points; allPlist is
                            // refilled in place.
                            allPlist.addAll( mlist.get(0).getPoints());
                            // Distances and newList are rebuilt before refresh so mode 1 reflects
                            // the new points.
                            getOrderList(allPlist);
                            refresh();


                        } else {
                            T.showShort(TaskPointListActivity.this, jsonObject.optString("Message"));
                            lvTaskXJ.onRefreshComplete();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        T.showShort(TaskPointListActivity.this, getResources().getString(R.string.network_error));
                        lvTaskXJ.onRefreshComplete();
                    }

                }

                @Override
                public void onStart() {
                    super.onStart();
                    startProgressDialog("");
                }

                @Override
                public void onFailure(HttpException e, String s) {
                    stopProgressDialog();
                    T.showShort(TaskPointListActivity.this, getResources().getString(R.string.network_error));
                    lvTaskXJ.onRefreshComplete();
                }
            });
        } catch (Exception err) {
            // Errors while building the request body are printed and no request is sent.
            err.printStackTrace();
        }

    }


    private void refresh() {
        list.clear();
        // Mode 2 only swaps visibility: the map container is shown and the list hidden.
        if (listCase == 2) {
            flIndent.setVisibility(View.VISIBLE);
            lvTaskXJ.setVisibility(View.GONE);
        } else {

            flIndent.setVisibility(View.GONE);
            lvTaskXJ.setVisibility(View.VISIBLE);

            if (listCase == 0) {
                list.addAll(allPlist);
            } else if (listCase == 1) {
                list.addAll(newList);
            }
            // With no points, one blank XunjPointItem is added, so the list shows a single empty
            // row instead of nothing.
            if (list == null || list.size() <= 0) {
                XunjPointItem xunjPointItem = new XunjPointItem();
                list.add(xunjPointItem);
            }
            // The adapter is created on the first refresh with the list instance; later calls only
            // notify it.
            if (taskPointListAdapter == null) {
                taskPointListAdapter = new TaskPointListAdapter(TaskPointListActivity.this, list);
                lvTaskXJ.setAdapter(taskPointListAdapter);
            } else {
                taskPointListAdapter.notifyDataSetChanged();
            }
            lvTaskXJ.onRefreshComplete();
        }

    }




    /**
     * Handles no message kinds; it is used only to post and remove the re-sort runnable on the
     * main thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                default:
                    break;
            }
        }
    };


    // Re-sorts the nearby points every Time milliseconds
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            getOrderList(allPlist);
            // Reschedules itself until onDestroy removes it. Each run updates distances and
            // newList but does not call refresh, so the screen changes only on the next refresh.
            handler.postDelayed(this, Time);
        }
    };


    /**
     * The parameter shadows the field list. The current fix is Config.lat/lng, and coorY is used
     * as latitude, coorX as longitude. A point is kept when its distance is at most its radius.
     * With radius "50", 32.5 and 50.0 are kept and 50.1 is dropped. Distance is written on every
     * point.
     */
    private void getOrderList(List<XunjPointItem> list) {
        LatLng latLng2 = new LatLng(Config.lat, Config.lng);
        // newList is cleared and refilled in place, so refresh can copy it directly.
        newList.clear();
        for (XunjPointItem xunjPointItem : list) {
            LatLng latLng1 = new LatLng(xunjPointItem.getCoorY(), xunjPointItem.getCoorX());
            float results = MapUtil.getDistance(latLng1, latLng2);
            // The radius string must hold an integer; a non-numeric value throws
            // NumberFormatException.
            int i = Integer.parseInt(xunjPointItem.getValidradius());
            xunjPointItem.setDistance(results);
            if(results<=i) {
                newList.add(xunjPointItem);
            }

        }

        Collections.sort(newList,distanceComparator);    //排序
    }


    /**
     * Builds a bottom dialog for one point with rows for map, report and, unless hideUpload is
     * true, upload. Each row dismisses the dialog and starts ScadaMainActivity with a web page URL
     * carrying the token and the point id.
     */
    private void doPoint(final String id, boolean hideUpload) {
        LinearLayout linearLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.item_do_point, null);
        RelativeLayout rlLocation = (RelativeLayout) linearLayout.findViewById(R.id.rl_location);
        RelativeLayout rlLastinfo = (RelativeLayout) linearLayout.findViewById(R.id.rl_lastinfo);
        RelativeLayout rlUpload = (RelativeLayout) linearLayout.findViewById(R.id.rl_upload);
        if (hideUpload) {
            rlUpload.setVisibility(View.GONE);

        } else {
            rlUpload.setVisibility(View.VISIBLE);
        }
        final Dialog dialog = new AlertDialog.Builder(this).setView(linearLayout).create();
        // One Intent is shared by the three row handlers; each sets its class and extras before
        // starting it.
        final Intent i = new Intent();

        rlLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                String former = getAppUrl("/static/apps/yg/page/map/index.html?") + "type=xj&token=" + pref.getString("token", "") + "&id=" + id;
                i.setClass(TaskPointListActivity.this, ScadaMainActivity.class);
                i.putExtra("appUrl", former);
                i.putExtra("title", "地图");
                startActivity(i);

            }
        });

        rlLastinfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                String former = getAppUrl("/static/apps/yg/page/xcsb/index.html?") + "token=" + pref.getString("token", "") + "&id=" + id;
                i.setClass(TaskPointListActivity.this, ScadaMainActivity.class);
                i.putExtra("appUrl", former);
                i.putExtra("title", "巡查上报");
                startActivity(i);

            }
        });

        rlUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Unlike the report row, the upload page also gets rp=true and the task id.
                String former = getAppUrl("/static/apps/yg/page/xcsb/index.html?") + "rp=true&token=" + pref.getString("token", "") + "&id=" + id + "&task=" + taskid;
                i.setClass(TaskPointListActivity.this, ScadaMainActivity.class);
                i.putExtra("appUrl", former);
                i.putExtra("title", "巡查上报");
                startActivity(i);
            }
        });

        // Touching outside closes the dialog without opening anything.
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.show();
    }

}
