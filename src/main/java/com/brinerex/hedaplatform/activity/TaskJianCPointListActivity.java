/*
 * Loads detection points from the server and shows them in one of three modes: all points, points
 * within each point's valid radius sorted nearest first, or an embedded web map fragment. mlist
 * keeps the last server response, getOrderList turns it into the filtered and sorted newList, and
 * refresh copies the list for the current mode into list, the list the adapter shows. A repeating
 * runnable rebuilds newList every two minutes from the position stored in Config, while onResume
 * and pull-to-refresh fetch mlist again. Tapping a row opens a bottom dialog whose options open
 * ScadaMainActivity with a page URL built from the token and the point id.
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
import com.brinerex.hedaplatform.adapter.TaskJianCPointListAdapter;
import com.brinerex.hedaplatform.fragment.ScadaMainFragment;
import com.brinerex.hedaplatform.model.JianCPointItem;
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

public class TaskJianCPointListActivity extends BaseActivity {
    @ViewInject(R.id.iv_back)
    private ImageView ivBack;
    @ViewInject(R.id.tv_header_title)
    private TextView tvHeaderTitle;
    @ViewInject(R.id.rb_map)
    private RadioButton rbMap; //地图
    @ViewInject(R.id.rb_arrive)
    private RadioButton rbArrive; //已到达
    @ViewInject(R.id.rb_all)
    private TextView  rbAll; //全部
    @ViewInject(R.id.rg_type)
    private RadioGroup rgType;
    @ViewInject(R.id.fl_indent)//地图
    private FrameLayout flIndent;
    @ViewInject(R.id.lv_task_xj)
    private PullToRefreshListView lvTaskXJ;
    private String taskid = "";
    /**
     * Keeps the latest request so onDestroy can cancel it if it is still running.
     */
    private HttpHandler<String> httpHandler = null;
    private Gson gson = new Gson();
    private List<JianCPointItem> mlist = new ArrayList<>();
    /**
     * The adapter holds this exact object, so refresh clears and refills it in place; assigning a
     * new list here would leave the adapter showing stale rows.
     */
    private List<JianCPointItem> list = new ArrayList<>();
    /**
     * Subset of mlist within each point's radius, sorted by ascending distance; rebuilt only by
     * getOrderList.
     */
    private List<JianCPointItem> newList = new ArrayList<>();
    private TaskJianCPointListAdapter taskJianCPointListAdapter = null;
    //任务地图标识：0，全部；1:小于半径；2：地图
    private int listCase = 0;
    private DistanceComparator distanceComparator = new DistanceComparator();
    //间隔时间
    private int Time = 1000 * 60 * 2;
    /**
     * The single code carries its own quotes, so after the body clean-up in getDataList it arrives
     * as a JSON string inside the codes array.
     */
    private List<String> codesList = new ArrayList<>();
    //scada fragment
    private ScadaMainFragment scadaMainFragment = new ScadaMainFragment();


    /**
     * Used only to schedule runnable on the main thread; no message is ever sent to it in this
     * class.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    break;
            }
        }

        ;
    };
    /**
     * Re-filters mlist against the current position and reschedules itself. It does not call
     * refresh, so the shown rows take the new order only at the next refresh.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            getOrderList(mlist);
            handler.postDelayed(this, Time);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_point);
        ViewUtils.inject(this);
        statrGps();
        // The first pass runs at once on the still empty mlist; the callback is removed in
        // onDestroy so it stops with the activity.
        handler.post(runnable);
        init();
        // Filled before the first getDataList, which only runs from onResume or a pull, both after
        // onCreate.
        codesList.clear();
        codesList.add("\"DETECTION\"");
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
                // shifted by one.
                JianCPointItem jianCPointItem = list.get(position - 1);
                // In the all mode, or when the distance is negative, the dialog opens without the
                // upload option.
                if (listCase == 0 || jianCPointItem.getDistance() < 0) {
                    doPoint(jianCPointItem.get_id(),true);
                    return;
                }
                // an empty radius means no limit, as in getOrderList
                String validradius = jianCPointItem.getValidradius();
                int radius = Integer.parseInt(validradius.equals("") ? "0" : validradius);
                // Example: radius 50 and distance 80 hides upload, distance 30 shows it; radius 0
                // never hides it.
                if (radius != 0 && jianCPointItem.getDistance() > radius) {
                    doPoint(jianCPointItem.get_id(),true);
                } else {
                    doPoint(jianCPointItem.get_id(),false);
                }
            }
        });

        tvHeaderTitle.setText("检测上报");
        Intent intent = getIntent();
        if (intent != null) {
            taskid = intent.getStringExtra("id");
        }
        Bundle bundle = new Bundle();
        // The map page is opened in observe mode with the stored token appended.
        bundle.putString("appUrl", getAppUrl("/static/apps/yg/page/map/index.html?") + "token=" +
                pref.getString("token", "") + "&type=" + "observe");
        bundle.putString("title", "");
        bundle.putBoolean("isTitle", false);
        scadaMainFragment.setArguments(bundle);
        // Adding only when the container is empty keeps a second map fragment from stacking on top
        // after the activity is recreated.
        if (getSupportFragmentManager().findFragmentById(R.id.fl_indent) == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.fl_indent, scadaMainFragment).show(scadaMainFragment).commit();
        }
        rgType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.rb_map:
                        listCase = 2;
                        break;
                    case R.id.rb_arrive:
                        // newList is rebuilt before refresh so this mode uses the latest position
                        // rather than the last runnable pass.
                        listCase = 1;
                        getOrderList(mlist);
                        break;
                    case R.id.rb_all:
                        listCase = 0;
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
                finish();
                break;
        }
    }

    @Override
    public void onDestroy() {
        stopGps();
        if (httpHandler != null) {
            httpHandler.cancel();
        }
        handler.removeCallbacks(runnable);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        // Reloads on every resume, so the list is current again after coming back from a page
        // opened by doPoint.
        getDataList();
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    /**
     * Posts the token and codes; on Code 0 replaces mlist, re-filters and redraws, otherwise shows
     * the server message and stops the pull animation. An exception while building the body is
     * only printed and no request is sent.
     */
    private void getDataList() {
        try {
            RequestParams params = NetUtil.getJsonRequestParams();
            String codes = new JSONStringer().object().key("Token")
                    .value(pref.getString("token", "")).key("codes").value(codesList).endObject()
                    .toString();
            // JSONStringer writes the list as its text form in an escaped string, so codes would
            // arrive as the quoted string "[\"DETECTION\"]". Stripping backslashes and the quotes
            // around the brackets turns it into the array ["DETECTION"].
            params.setBodyEntity(new StringEntity(codes.replaceAll("\\\\", "")
                    .replace("\"[", "[").replace("]\"", "]"), "UTF-8"));
            String url = getUrl("/szyj/map/index.json");
            httpHandler = NetUtil.getHttpUtils().send(HttpRequest.HttpMethod.POST, url, params,
                    new RequestCallBack<String>() {

                        @Override
                        public void onSuccess(ResponseInfo<String> responseInfo) {
                            stopProgressDialog();
                            String data = responseInfo.result;
                            try {
                                JSONObject jsonObject = new JSONObject(data);
                                int Code = jsonObject.optInt("Code");
                                if (Code == 0) {
                                    // mlist gets a new object here, which is fine because refresh
                                    // copies from it rather than sharing it with the adapter.
                                    mlist = gson.fromJson(jsonObject.optString("Response"), new TypeToken<List<JianCPointItem>>() {
                                    }.getType());
                                    // The filter runs before refresh so the in-radius mode shows
                                    // the new data at once.
                                    getOrderList(mlist);
                                    refresh();
                                } else {
                                    T.showShort(TaskJianCPointListActivity.this, jsonObject.optString("Message"));
                                    lvTaskXJ.onRefreshComplete();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                T.showShort(TaskJianCPointListActivity.this, getResources().getString(R.string.network_error));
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
                            T.showShort(TaskJianCPointListActivity.this, getResources().getString(R.string.network_error));
                            lvTaskXJ.onRefreshComplete();
                        }
                    }
            );
        } catch (
                Exception e)

        {
            e.printStackTrace();
        }
    }

    /**
     * Mode 2 only swaps visibility and leaves list empty; modes 0 and 1 fill list from mlist or
     * newList and redraw it.
     */
    private void refresh() {
        list.clear();
        if (listCase == 2) {
            flIndent.setVisibility(View.VISIBLE);
            lvTaskXJ.setVisibility(View.GONE);
        } else {
            flIndent.setVisibility(View.GONE);
            lvTaskXJ.setVisibility(View.VISIBLE);
            if (listCase == 0) {
                list.addAll(mlist);
            } else if (listCase == 1) {
                list.addAll(newList);
            }
            if (list == null || list.size() <= 0) {
                // An empty result still shows one row built from a blank JianCPointItem.
                JianCPointItem jianCPointItem = new JianCPointItem();
                list.add(jianCPointItem);
            }
            // The adapter is made once over list; later calls only notify it because list is the
            // same object.
            if (taskJianCPointListAdapter == null) {
                taskJianCPointListAdapter = new TaskJianCPointListAdapter(this, list);
                lvTaskXJ.setAdapter(taskJianCPointListAdapter);
            } else {
                taskJianCPointListAdapter.notifyDataSetChanged();
            }
            lvTaskXJ.onRefreshComplete();
        }
    }

    //重新排序
    private void getOrderList(List<JianCPointItem> list) {
        LatLng youLatLng = new LatLng(Config.lat, Config.lng);
        newList.clear();
        for (JianCPointItem jianCPointItem : list) {
            // CoorY is used as latitude and CoorX as longitude.
            LatLng markerLatLng = new LatLng(jianCPointItem.getCoorY(), jianCPointItem.getCoorX());
            float distance = MapUtil.getDistance(markerLatLng, youLatLng);
            // An empty radius is read as 0, meaning no limit. Example: radius "100" keeps a point
            // 40 away and drops one 150 away; only kept items have their distance updated.
            int validradius = Integer.parseInt(jianCPointItem.getValidradius().equals("") ? "0" : jianCPointItem.getValidradius());
            if (distance <= validradius || validradius == 0) {
                jianCPointItem.setDistance(distance);
                newList.add(jianCPointItem);
            }
        }
        Collections.sort(newList, distanceComparator);
    }

    //重新排序
    static class DistanceComparator implements Comparator {
        public int compare(Object arg0, Object arg1) {
            JianCPointItem user0 = (JianCPointItem) arg0;
            JianCPointItem user1 = (JianCPointItem) arg1;
            return new Double(user0.getDistance()).compareTo(new Double(user1.getDistance()));
        }
    }

    /**
     * Shows a bottom dialog with map, last info and upload rows. flag true hides the upload row,
     * and each row dismisses the dialog and opens ScadaMainActivity with its own page URL and the
     * point id.
     */
    private void doPoint(final String id, boolean flag) {
        LinearLayout wholeLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.item_do_point, null);
        RelativeLayout rlLocation = (RelativeLayout) wholeLayout.findViewById(R.id.rl_location);
        RelativeLayout rlLastinfo = (RelativeLayout) wholeLayout.findViewById(R.id.rl_lastinfo);
        RelativeLayout rlUpload = (RelativeLayout) wholeLayout.findViewById(R.id.rl_upload);
        TextView tvUpload = (TextView) wholeLayout.findViewById(R.id.tv_upload);
        tvUpload.setText("检测上报");
        if (flag) {
            rlUpload.setVisibility(View.GONE);
        } else {
            rlUpload.setVisibility(View.VISIBLE);
        }
        final Dialog dialog = new AlertDialog.Builder(this).setView(wholeLayout).create();
        // One Intent is shared by the three rows; only one row can fire because each dismisses the
        // dialog first.
        final Intent intent = new Intent();
        rlLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The map page opens in test mode focused on this point's id.
                String url = getAppUrl("/static/apps/yg/page/map/index.html?") + "type=" + "test" + "&token=" + pref.getString("token", "")+"&id="+id;
                intent.setClass(TaskJianCPointListActivity.this, ScadaMainActivity.class);
                intent.putExtra("appUrl", url);
                intent.putExtra("title", "地图");
                startActivity(intent);
            }
        });
        rlLastinfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                String url = getAppUrl("/static/apps/yg/page/jcsb/index.html?") + "token=" + pref.getString("token", "")+"&id="+id;
                intent.setClass(TaskJianCPointListActivity.this, ScadaMainActivity.class);
                intent.putExtra("appUrl", url);
                intent.putExtra("title", "检测上报");
                startActivity(intent);
            }
        });

        rlUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Same page as last info but with rp=true, the only thing that sets upload apart.
                String url = getAppUrl("/static/apps/yg/page/jcsb/index.html?") + "rp=true&token=" + pref.getString("token", "")+"&id="+id;
                intent.setClass(TaskJianCPointListActivity.this, ScadaMainActivity.class);
                intent.putExtra("appUrl", url);
                intent.putExtra("title", "检测上报");
                startActivity(intent);
            }
        });
        dialog.setCanceledOnTouchOutside(true);
        // Anchors the dialog to the bottom of the screen; tapping outside it closes it without
        // opening anything.
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.show();
    }
}
