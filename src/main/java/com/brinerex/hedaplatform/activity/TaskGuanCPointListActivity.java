/*
 * Shows observation points fetched from the server as a pull-to-refresh list, filtered to all
 * points or to points within reach of the current position, or replaced by an embedded map page.
 * onResume posts a request whose response fills mlist; getOrderList then measures each point
 * against Config.lat/Config.lng into the sorted newList, and refresh copies mlist or newList into
 * list, the one list the adapter holds. A repeating runnable recomputes newList every two minutes.
 * Tapping a row opens a bottom dialog whose actions start ScadaMainActivity with web page URLs
 * built from the token and the point id.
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
import com.brinerex.hedaplatform.adapter.TaskGuancPointListAdapter;
import com.brinerex.hedaplatform.fragment.ScadaMainFragment;
import com.brinerex.hedaplatform.model.GuanCPointItem;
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

public class TaskGuanCPointListActivity extends BaseActivity {
    @ViewInject(R.id.fl_indent)
    private FrameLayout flIndent;
    @ViewInject(R.id.iv_back)
    private ImageView ivBack;
    @ViewInject(R.id.rb_all)
    private TextView rbAll;
    @ViewInject(R.id.rb_arrive)
    private RadioButton rbArrive;
    @ViewInject(R.id.rb_map)
    private RadioButton rbMap;
    @ViewInject(R.id.rg_type)
    private RadioGroup rgType;
    @ViewInject(R.id.tv_header_title)
    private TextView tvHeaderTitle;
    @ViewInject(R.id.lv_task_xj)
    private PullToRefreshListView lvTaskXJ;

    /**
     * Id read from the launching intent's "id" extra; it may become null if the extra is absent.
     */
    private String taskid = "";
    private HttpHandler<String> httpHandler = null;
    private Gson gson = new Gson();
    /**
     * Full point list from the last successful response; the gson result replaces it, so it is not
     * the same instance across requests.
     */
    private List<GuanCPointItem> mlist = new ArrayList<GuanCPointItem>();
    /**
     * Backing list handed to the adapter once; refresh clears and refills this same instance so
     * notifyDataSetChanged sees the change.
     */
    private List<GuanCPointItem> list = new ArrayList<GuanCPointItem>();
    /**
     * Points within their valid radius, sorted by ascending distance; rebuilt in place by
     * getOrderList.
     */
    private List<GuanCPointItem> newList = new ArrayList<GuanCPointItem>();
    private TaskGuancPointListAdapter taskGuancPointListAdapter = null;
    /**
     * 2 selects the embedded map page instead of the list.
     */
    private int listCase = 0;//0:全部;1.到达范围
    private DistanceComparator distanceComparator = new DistanceComparator();
    /**
     * Repeat interval in milliseconds: 2 * 60000 = 120000, two minutes.
     */
    private int Time = 2 * 60000;
    /**
     * Entries carry their own quotes because getDataList turns this list into JSON by text
     * replacement.
     */
    private List<String> codesList = new ArrayList<>();
    private ScadaMainFragment scadaMainFragment = new ScadaMainFragment();

    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    break;
                default:
                    break;
            }
        };
    };

    /**
     * Only rebuilds newList; the shown list changes on the next refresh call.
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
        // The runnable runs after onCreate returns, so its first pass sees the still-empty mlist.
        handler.post(runnable);
        init();
        // Must be filled before onResume sends the first request, which reads codesList.
        codesList.clear();
        codesList.add("\"OBSERVE\"");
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
                // The pull-to-refresh list counts one header row before the data rows, hence
                // position - 1.
                GuanCPointItem guanCPointItem = list.get(position - 1);
                // The upload row is shown only in the in-range view, and only for an item whose
                // distance is not negative and is within its validradius (an empty one or 0 is no
                // limit, as in getOrderList). Every other case hides it.
                if (listCase == 0 || guanCPointItem.getDistance() < 0 || !"".equals(guanCPointItem.getValidradius()) && Integer.parseInt(guanCPointItem.getValidradius()) != 0 && guanCPointItem.getDistance() > Integer.parseInt(guanCPointItem.getValidradius())) {
                    doPoint(guanCPointItem.get_id(), true);
                } else {
                    doPoint(guanCPointItem.get_id(), false);
                }
            }
        });
        tvHeaderTitle.setText("观测上报");
        Intent intent = getIntent();
        if (intent != null) {
            taskid = intent.getStringExtra("id");
        }

        Bundle bundle = new Bundle();
        bundle.putString("appUrl", getAppUrl("/static/apps/yg/page/map/index.html?")
                + "token=" + pref.getString("token", "") + "&type=observe");
        bundle.putString("title", "");
        bundle.putBoolean("isTitle", false);
        scadaMainFragment.setArguments(bundle);
        // When the activity is recreated, the fragment manager already holds the restored
        // fragment, and adding again would stack a second copy in fl_indent.
        if (getSupportFragmentManager().findFragmentById(R.id.fl_indent) == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.fl_indent, scadaMainFragment).show(scadaMainFragment).commit();
        }
        rgType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.rb_all://0:全部
                        listCase = 0;
                        break;
                    case R.id.rb_arrive://1.到达范围
                        listCase = 1;
                        // Recomputes the in-range list from the current position before refresh
                        // shows it.
                        getOrderList(mlist);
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
                finish();
                break;
        }
    }

    @Override
    public void onDestroy() {
        stopGps();
        if (httpHandler != null) {
            // Cancels a pending request so its callback does not touch the list or dialog of a
            // finished activity.
            httpHandler.cancel();
        }
        // Stops the runnable from rescheduling itself every two minutes.
        handler.removeCallbacks(runnable);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        // Reloads on every return to the screen, not only on first start.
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
            // codesList is passed as a plain object, so it is written as a quoted string of its
            // toString with escaped inner quotes.
            String myString = new JSONStringer().object().key("Token")
                    .value(pref.getString("token", ""))
                    .key("codes").value(codesList)
                    .endObject().toString();
            // Removing the backslashes and the quotes around the brackets turns that string into a
            // real JSON array, e.g. "codes":["OBSERVE"]. The replaceAll also strips any backslash
            // elsewhere in the body.
            params.setBodyEntity(new StringEntity(myString.replaceAll("\\\\", "")
                    .replace("\"[", "[")
                    .replace("]\"", "]"), "UTF-8"));
            String url = getUrl("/szyj/map/index.json");
            httpHandler = NetUtil.getHttpUtils().send(HttpRequest.HttpMethod.POST, url, params,
                    new RequestCallBack<String>() {
                        @Override
                        public void onSuccess(ResponseInfo<String> responseInfo) {
                            stopProgressDialog();
                            String data = responseInfo.result;
                            try {
                                JSONObject jsonObject = new JSONObject(data);
                                int code = jsonObject.optInt("Code");
                                // A Code of 0 means success; any other code shows the server
                                // Message and only ends the refresh animation, leaving the shown
                                // list unchanged.
                                if (code == 0) {
                                    mlist = gson.fromJson(jsonObject.optString("Response"),
                                            new TypeToken<List<GuanCPointItem>>() {
                                            }.getType());
                                    // newList must be rebuilt from the new mlist before refresh,
                                    // or the in-range view would show points from the previous
                                    // response.
                                    getOrderList(mlist);
                                    refresh();
                                } else {
                                    T.showShort(TaskGuanCPointListActivity.this,
                                            jsonObject.optString("Message"));
                                    lvTaskXJ.onRefreshComplete();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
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
                            T.showShort(TaskGuanCPointListActivity.this, getResources().getString(R.string.network_error));
                            lvTaskXJ.onRefreshComplete();
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks what to show from listCase: the map frame for 2, otherwise the list filled from mlist
     * (0) or newList (1).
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
            // An empty result still gets one blank item, so the adapter always has a row to draw.
            if (list == null || list.size() <= 0) {
                GuanCPointItem guanCPointItem = new GuanCPointItem();
                list.add(guanCPointItem);
            }
            if (taskGuancPointListAdapter == null) {
                taskGuancPointListAdapter = new TaskGuancPointListAdapter(this, list);
                lvTaskXJ.setAdapter(taskGuancPointListAdapter);
            } else {
                taskGuancPointListAdapter.notifyDataSetChanged();
            }
            // Ends the pull-to-refresh animation started by a pull or by getDataList.
            lvTaskXJ.onRefreshComplete();
        }
    }

    //获取可上报的观测点列表
    private void getOrderList(List<GuanCPointItem> list) {
        // Reference point is the last position stored in Config; coordinates default to whatever
        // Config holds before any fix.
        LatLng latLng2 = new LatLng(Config.lat, Config.lng);
        newList.clear();
        int i = 0;
        for (GuanCPointItem guanCPointItem : list) {
            // CoorY is used as latitude and coorX as longitude.
            LatLng latLng1 = new LatLng(guanCPointItem.getCoorY(), guanCPointItem.getCoorX());
            float results = MapUtil.getDistance(latLng1, latLng2);
            // An empty validradius becomes 0; a non-numeric one throws NumberFormatException.
            i = Integer.parseInt(guanCPointItem.getValidradius().equals("") ? "0" : guanCPointItem.getValidradius());
            // A radius of 0 means no limit. Example: radius "50" keeps a point 30.5 m away and
            // drops one 80 m away; radius "" keeps both.
            if (results <= i || i == 0) {
                // Distance is only stored on points that pass, so points outside their radius keep
                // whatever distance they had before.
                guanCPointItem.setDistance(results);
                newList.add(guanCPointItem);
            }
        }
        // Nearest point first.
        Collections.sort(newList, distanceComparator);
    }

    /**
     * Shows a bottom action dialog for point id; b true hides the upload row.
     */
    private void doPoint(final String id, boolean b) {
        // One intent is shared by the three row handlers; each handler dismisses the dialog first,
        // so only one of them fills and starts it.
        final Intent i = new Intent();
        final LinearLayout linearLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.item_do_point, null);
        RelativeLayout rlLocation = (RelativeLayout) linearLayout.findViewById(R.id.rl_location);
        RelativeLayout rlLastinfo = (RelativeLayout) linearLayout.findViewById(R.id.rl_lastinfo);
        RelativeLayout rlUpload = (RelativeLayout) linearLayout.findViewById(R.id.rl_upload);
        TextView tvUpload = (TextView) linearLayout.findViewById(R.id.tv_upload);
        tvUpload.setText("观测上报");
        if (b) {
            rlUpload.setVisibility(View.GONE);
        } else {
            rlUpload.setVisibility(View.VISIBLE);
        }
        final Dialog dialog = new AlertDialog.Builder(this).setView(linearLayout).create();
        rlLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Map page for this point, opened in ScadaMainActivity.
                String appUrl = getAppUrl("/static/apps/yg/page/map/index.html?")
                        + "type=observe&token=" + pref.getString("token", "")
                        + "&id=" + id;
                i.setClass(TaskGuanCPointListActivity.this, ScadaMainActivity.class);
                i.putExtra("appUrl", appUrl);
                i.putExtra("title", "地图");
                startActivity(i);
            }
        });
        rlLastinfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Report page without the rp flag, opened by the last-info row.
                String appUrl = getAppUrl("/static/apps/yg/page/gcsb/index.html?")
                        + "token=" + pref.getString("token", "")
                        + "&id=" + id;
                i.setClass(TaskGuanCPointListActivity.this, ScadaMainActivity.class);
                i.putExtra("appUrl", appUrl);
                i.putExtra("title", "观测上报");
                startActivity(i);
            }
        });
        rlUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Same report page as the last-info row plus rp=true; this row is only reachable
                // when the upload row is visible.
                String appUrl = getAppUrl("/static/apps/yg/page/gcsb/index.html?")
                        + "rp=true&token=" + pref.getString("token", "")
                        + "&id=" + id;
                i.setClass(TaskGuanCPointListActivity.this, ScadaMainActivity.class);
                i.putExtra("appUrl", appUrl);
                i.putExtra("title", "观测上报");
                startActivity(i);
            }
        });
        dialog.setCanceledOnTouchOutside(true);
        // Anchors the dialog to the bottom of the screen.
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.show();
    }

    /**
     * Orders points by ascending distance by boxing each distance as Double and using its
     * compareTo; used raw, so any non-GuanCPointItem element would fail the cast.
     */
    static class DistanceComparator implements Comparator {
        @Override
        public int compare(Object o1, Object o2) {
            GuanCPointItem p1 = (GuanCPointItem) o1;
            GuanCPointItem p2 = (GuanCPointItem) o2;
            return new Double(p1.getDistance()).compareTo(new Double(p2.getDistance()));
        }
    }
}
