/*
 * Runs the home screen: it loads a menu tree from the server, fills a grid of navigation tiles, a
 * banner or single header image, an icon and an embedded H5 page, and opens the right screen when
 * a tile is tapped. onResume, and each broadcast caught by MsgReceiver, first fetch badge counts
 * chosen by the stored cid, then call getNav, which parses the tree into mList and redraws through
 * refresh and refreshSlider. Pull-to-refresh goes through getAppName, which reloads the app title
 * and then calls getNav. SharedPreferences carry token, cid, mid and counts between these
 * requests. httpHandler holds the latest menu or title request so it can be cancelled.
 */
package com.brinerex.hedaplatform.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.bingoogolapple.bgabanner.BGABanner;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.brinerex.bi.activity.MainActivity;
import com.brinerex.hedaplatform.application.AppSettings;
import com.brinerex.hedaplatform.R;
import com.brinerex.hedaplatform.Service.MessageService;
import com.brinerex.hedaplatform.activity.DoorManageActivity;
import com.brinerex.hedaplatform.activity.FileManagementActivity;
import com.brinerex.hedaplatform.activity.FlowDirectionActivity;
import com.brinerex.hedaplatform.activity.MainActivity2;
import com.brinerex.hedaplatform.activity.MainScadaActivity2;
import com.brinerex.hedaplatform.activity.MapActivity;
import com.brinerex.hedaplatform.activity.MapSewageTreatmentActivity;
import com.brinerex.hedaplatform.activity.MenuActivity;
import com.brinerex.hedaplatform.activity.MenuLevel2Activity;
import com.brinerex.hedaplatform.activity.NearMainActivity;
import com.brinerex.hedaplatform.activity.ScadaMainActivity;
import com.brinerex.hedaplatform.activity.TaskGuanCPointListActivity;
import com.brinerex.hedaplatform.activity.TaskJianCPointListActivity;
import com.brinerex.hedaplatform.activity.TaskXunjActivity;
import com.brinerex.hedaplatform.activity.TroubleReportMainActivity;
import com.brinerex.hedaplatform.activity.VideoSourceActivity;
import com.brinerex.hedaplatform.activity.WarnListActivity;
import com.brinerex.hedaplatform.activity.WaterWriteTopicActivity;
import com.brinerex.hedaplatform.adapter.MainNavAdpter;
import com.brinerex.hedaplatform.application.ExitApplication;
import com.brinerex.hedaplatform.model.MainNav;
import com.brinerex.hedaplatform.unity.Common;
import com.brinerex.hedaplatform.unity.NetUtil;
import com.brinerex.hedaplatform.unity.RequestCallBackImpl;
import com.brinerex.hedaplatform.widget.MyGridView;
import com.brinerex.hedaplatform.zxing.camera.CaptureActivity;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * 功能:首页
 */
public class MainFragment extends BaseFragment implements BGABanner.OnItemClickListener, BGABanner.Adapter {

    /**
     * Title bar text, set from the stored appName when the view is created and again when
     * getAppName finds a match.
     */
    private TextView mainTile;
    private TextView userInfo;
    /**
     * Shown only when the matching menu entry has a non-empty Icon; otherwise hidden.
     */
    private ImageView indexImg;//首页图标
    private ImageView ivScan;
    private BGABanner mAlphaBanner;
    /**
     * Used instead of the banner when there are zero or one banner images; see refreshSlider.
     */
    private ImageView defaultSiler;//默认轮播图
    /**
     * Pull-to-refresh container; its indicator is stopped through onRefreshComplete on every
     * success and error path of getNav and getAppName.
     */
    private PullToRefreshScrollView svNav;
    private MyGridView gvNav;
    private TextView tvUser;//登录用户信息
    private TextView tvPb;//排班
    private WebView wvMain;
    /**
     * Tiles shown in the grid. getNav clears and refills this same list, and refresh wraps it in a
     * new adapter, so the adapter and the list stay in step.
     */
    private List<MainNav> mList = new ArrayList<>();
    /**
     * Relative image paths, resolved with getUrl in refreshSlider. It is replaced only when the
     * server returns a non-empty Banners list, so an empty reply keeps the previous images.
     */
    private List<String> sliderImgUrls = new ArrayList<>();//轮播图地址
    private MainNavAdpter mMainNavAdpter = null;//首页适配器
    /**
     * Handle of the most recent getNav or getAppName request. The badge requests sent from
     * onResume and MsgReceiver are not stored here, so cancel() does not reach them.
     */
    private HttpHandler<String> httpHandler = null;
    private Gson gson = new Gson();
    /**
     * Icon path of the menu entry whose MId equals the stored mid; empty or null hides indexImg.
     */
    private String appIconUrl;//首页图标地址
    /**
     * Val of the same matching entry; refresh loads it into wvMain.
     */
    private String mianh5url; //首页h5 URL
    private BitmapUtils bitmapUtils;
    /**
     * Raw Banners list parsed by Gson; it can be null when the field is missing, which the check
     * before use allows for.
     */
    private List<String> soildUrl = new ArrayList<>();
    private Common common = new Common();
    /**
     * Counts connection failures reported with exception code 0 in getNav; it goes back to zero at
     * the fourth failure.
     */
    private int connectTimes = 0;
    private MainActivity2 mainActivity2;
    /**
     * Badge counts keyed by menu MId, filled by the jiaobiao.json request. getNav applies them
     * after the preference-based counts, so a count here wins for the same tile.
     */
    private Map<String, Integer> mapBadge = new HashMap<String, Integer>();
    public static String info;
    /**
     * Created in init and registered on the host activity; onDestroyView unregisters it.
     */
    MsgReceiver receiver = null;

    /**
     * pref must be set before initView, because initView reads menuColumn from it. Data is not
     * loaded here: onResume starts the first getNav, so the grid stays empty until that reply
     * arrives.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_main, container, false);
        mainActivity2 = (MainActivity2) getActivity();
        // pref and editor are fields of the base class; every later read of token, cid, mid and
        // the counts goes through them.
        pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        this.editor = pref.edit();
        initView(view);
        init();
        nav();
        mainTile.setText(pref.getString("appName", ""));
        // Registers the host activity with the app-wide ExitApplication list.
        ExitApplication.getInstance().addActivity(getActivity());
        return view;
    }

    private void initView(View v) {
        // Binds every view before init and nav attach listeners to them; calling those first would
        // fail on null views.
        this.mainTile = (TextView) v.findViewById(R.id.main_title);
        this.userInfo = (TextView) v.findViewById(R.id.user_info);
        this.indexImg = (ImageView) v.findViewById(R.id.index_img);//首页图标
        mAlphaBanner = (BGABanner) v.findViewById(R.id.banner_main_alpha);
        defaultSiler = (ImageView) v.findViewById(R.id.default_siler);
        svNav = (PullToRefreshScrollView) v.findViewById(R.id.sv_nav);
        gvNav = (MyGridView) v.findViewById(R.id.gv_nav);
        // menuColumn is stored as text, defaulting to "4"; a value that is not a whole number
        // makes Integer.parseInt throw.
        gvNav.setNumColumns(Integer.parseInt(pref.getString("menuColumn", "4")));
        // Looks up the same id as userInfo, so tvUser and userInfo are one view.
        tvUser = (TextView) v.findViewById(R.id.user_info);
        tvPb = (TextView) v.findViewById(R.id.pb);
        wvMain = (WebView) v.findViewById(R.id.wv_main);
        ivScan = (ImageView) v.findViewById(R.id.iv_scan);

        // newListen's switch handles only the pb and iv_scan ids, so no case in it matches this
        // view.
        tvUser.setOnClickListener(newListen);
        tvPb.setOnClickListener(newListen);
        ivScan.setOnClickListener(newListen);
    }

    /**
     * Registers MsgReceiver for the MESSAGE action and sets up pull-to-refresh on svNav.
     */
    private void init() {
        //注册广播接受者，java代码中注册
        //创建IntentFilter对象
        IntentFilter filter = new IntentFilter("com.brinerex.hedaplatform.MESSAGE");
        //注册广播
        receiver = new MsgReceiver();
        // Registered on the activity, not the fragment, so it must be undone in onDestroyView. A
        // new view built later registers a new receiver in its own init call.
        getActivity().registerReceiver(receiver, filter);
        this.bitmapUtils = new BitmapUtils(getActivity());

        //增加下拉刷新
        this.svNav.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        this.svNav.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
            @Override
            public void onRefresh(final PullToRefreshBase<ScrollView> refreshView) {
                // Cancels the previous menu or title request before getAppName starts a new one,
                // so an older reply cannot redraw the list after the refresh.
                if (httpHandler != null) {
                    httpHandler.cancel();
                }
                // Refresh goes through getAppName rather than straight to getNav; getAppName calls
                // getNav only when it finds a matching app, and otherwise just stops the
                // indicator.
                getAppName();
                // Sets MessageService.isgetpersons to true and clears the adapter's second-level
                // flag on each manual refresh.
                MessageService.isgetpersons = true;
                if (mMainNavAdpter != null) {
                    mMainNavAdpter.setIssecond(false);
                }
            }
        });

    }

    // 在自定义Fragment内部的销毁方法onDestroyView()里取消广播注册
    @Override
    public void onDestroyView() {
        // init always assigns the receiver, so this guard only matters if the view is torn down
        // before init has run.
        if (receiver != null) {
            getActivity().unregisterReceiver(receiver);
        }
        super.onDestroyView();
    }

    /**
     * Handles the scheduling and scan buttons.
     */
    private View.OnClickListener newListen = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.pb:
                    Intent i = new Intent();
                    // Scheduling page path with the token placed after "#!/mine?", in the hash
                    // route, and resolved through getUrl before ScadaMainActivity opens it.
                    String appUrl = getUrl("/static/apps/paiban/#!/mine?token=" + (pref.getString("token", "")));
                    i.setClass(getActivity(), ScadaMainActivity.class);
                    i.putExtra("appUrl", appUrl);
                    startActivity(i);

                    break;
                case R.id.iv_scan:
                    Intent intent = new Intent(getActivity(), CaptureActivity.class);
                    // Request code 10 is matched in onActivityResult, which also requires result
                    // code 10.
                    startActivityForResult(intent, 10);
                    break;
            }

        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Acts only when CaptureActivity returns result code 10 for request 10. Any other result,
        // such as cancelling, is ignored.
        if (requestCode == 10 && resultCode == 10) {
            if (data.getStringExtra(CaptureActivity.RESULT) != null) {
                String url = data.getStringExtra(CaptureActivity.RESULT);
                boolean serverUrl = true;
                // Text that Common.isUrl rejects is treated as a server path, resolved through
                // getUrl and always given the token. A full URL gets the token only when its host
                // matches the server's.
                if (!Common.isUrl(url)) {
                    url = getUrl(url);
                } else {
                    serverUrl = isServerUrl(url);
                }
                if (serverUrl) {
                    url = (url + (url.contains("?") ? (url.endsWith("?") ? "" : "&") : ("?"))) + ("token=" + pref.getString("token", ""));
                }
                Intent i = new Intent();
                i.setClass(getActivity(), ScadaMainActivity.class);
                i.putExtra("appUrl", url);
                startActivity(i);
            } else {
                // No scan result text was returned, so a long toast reports an invalid address.
                com.brinerex.hedaplatform.unity.T.showLong(getActivity(), "非法地址");
            }
        }
    }

    //判断地址是否属于当前服务器
    private boolean isServerUrl(String url) {
        // Compares hosts without regard to case. If either host cannot be read, such as for text
        // with no scheme, the result is false and no token is appended.
        String host = Uri.parse(url).getHost();
        String serverHost = Uri.parse(getUrl("/")).getHost();
        return host != null && serverHost != null && host.equalsIgnoreCase(serverHost);
    }

    //导航点击事件
    private void nav() {
        // Maps each tapped tile to a screen by the code getAppCode takes from the tile's Val. Each
        // case builds the intent, and the extras it needs, on the shared Intent i.
        gvNav.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

                // Name, Val and children are read from the adapter at the tapped position. The
                // adapter wraps mList, so these are the tiles built in getNav.
                String appName = ((MainNav) mMainNavAdpter.getItem(position)).getName();
                String Val = ((MainNav) mMainNavAdpter.getItem(position)).getVal();
                List<MainNav> menuList = ((MainNav) mMainNavAdpter.getItem(position)).getChildren();
                String appCode = getAppCode(Val);
                Intent i = new Intent();
                switch (appCode) {
                    case "url":
                        // The token is placed right after getAppUrl's result, and no "?" or "&" is
                        // added here.
                        String appUrl = getAppUrl(Val) + "token=" + (pref.getString("token", ""));
                        i.setClass(getActivity(), ScadaMainActivity.class);
                        i.putExtra("appUrl", appUrl);
                        i.putExtra("title", appName);
                        startActivity(i);
                        break;
                    case "sxps_map":
                        i.setClass(getActivity(), MapSewageTreatmentActivity.class);
                        startActivity(i);
                        break;
                    case "warn":
                        i.setClass(getActivity(), WarnListActivity.class);
                        startActivity(i);
                        break;
                    case "navigator":
                        i.setClass(getActivity(), NearMainActivity.class);
                        startActivity(i);
                        break;
                    case "water":
                        i.setClass(getActivity(), FlowDirectionActivity.class);
                        startActivity(i);
                        break;
                    case "map":
                        i.setClass(getActivity(), MapActivity.class);
                        startActivity(i);
                        break;
                    case "camera":
                        i.setClass(getActivity(), VideoSourceActivity.class);
                        // The camera screen gets its info extra from getCameraInfo applied to the
                        // same Val.
                        i.putExtra("info", getCameraInfo(Val));
                        startActivity(i);
                        break;
                    case "works":
                        // Same URL building as the url case; works tiles also open in
                        // ScadaMainActivity with the tile name as title.
                        String taskUrl = getAppUrl(Val) + "token=" + (pref.getString("token", ""));
                        i.setClass(getActivity(), ScadaMainActivity.class);
                        i.putExtra("appUrl", taskUrl);
                        i.putExtra("title", appName);
                        startActivity(i);
                        break;
                    case "xsbi":
                        i.setClass(getActivity(), MainActivity.class);
                        startActivity(i);
                        break;
                    case "szjc":
                        i.setClass(getActivity(), WaterWriteTopicActivity.class);
                        startActivity(i);
                        break;
                    case "yggs_xj":
                        i.setClass(getActivity(), TaskXunjActivity.class);
                        startActivity(i);
                        break;
                    case "yggs_livetest":
                        i.setClass(getActivity(), TaskJianCPointListActivity.class);
                        startActivity(i);
                        break;
                    case "yggs_obsever":
                        i.setClass(getActivity(), TaskGuanCPointListActivity.class);
                        startActivity(i);
                        break;
                    case "yggs_map":
                        // Uses a fixed map path that already ends in "?", so "token=" follows it
                        // directly.
                        String url = getAppUrl("/static/apps/yg/page/map/index.html?") + "token=" + (pref.getString("token", ""));
                        i.setClass(getActivity(), ScadaMainActivity.class);
                        i.putExtra("appUrl", url);
                        i.putExtra("title", "地图");
                        startActivity(i);
                        break;
                    case "隐患点":
                        i.setClass(getActivity(), TroubleReportMainActivity.class);
                        startActivity(i);
                        break;
                    case "backup":
                        i.setClass(getActivity(), FileManagementActivity.class);
                        startActivity(i);
                        break;
                    case "schedual":
                        // Same scheduling address as the pb button, with a fixed title for the
                        // page.
                        String myScheduleUrl = getUrl("/static/apps/paiban/#!/mine?token=" + (pref.getString("token", "")));
                        i.setClass(getActivity(), ScadaMainActivity.class);
                        i.putExtra("appUrl", myScheduleUrl);
                        i.putExtra("title", "我的排班");
                        startActivity(i);
                        break;
                    case "ecgsH5":
                        int startEcgs = StringUtils.indexOf(Val, "{");
                        int endEcgs = StringUtils.lastIndexOf(Val, "}");
                        Val = StringUtils.substring(Val, startEcgs + 1, endEcgs);
                        String appUrlEcgs = "file:///android_asset/rcgsapp/index.html#" + Val + "?" + "token=" + (pref.getString("token", ""));
                        i.setClass(getActivity(), ScadaMainActivity.class);
                        i.putExtra("appUrl", appUrlEcgs);
                        i.putExtra("title", appName);
                        startActivity(i);
                        break;
                    case "ecgsGate":
                        i.setClass(getActivity(), DoorManageActivity.class);
                        startActivity(i);
                        break;
                    case "menu":
                        // A menu tile needs at least one child. The children are sent to
                        // MenuActivity as JSON in the menuData extra; an empty or null list shows
                        // a toast instead.
                        if (menuList != null && menuList.size() > 0) {
                            i.setClass(getActivity(), MenuActivity.class);
                            i.putExtra("title", appName);
                            i.putExtra("menuData", gson.toJson(((MainNav) mMainNavAdpter.getItem(position)).getChildren()));
                            startActivity(i);
                        } else {
                            com.brinerex.hedaplatform.unity.T.showShort(getActivity(), getResource(R.string.app_undo));
                        }
                        break;
                    case "menuLevel2":
                        // Same rule as the menu case, but the children go to MenuLevel2Activity.
                        if (menuList != null && menuList.size() > 0) {
                            i.setClass(getActivity(), MenuLevel2Activity.class);
                            i.putExtra("title", appName);
                            i.putExtra("menuData", gson.toJson(((MainNav) mMainNavAdpter.getItem(position)).getChildren()));
                            startActivity(i);
                        } else {
                            com.brinerex.hedaplatform.unity.T.showShort(getActivity(), getResource(R.string.app_undo));
                        }
                        break;
                    case "scada":
                        // Reads the JSON between the first "(" and the last ")" of Val. For
                        // "!scada?({\"areaId\":\"5\"})" the area id is stored as "5" and the two
                        // type ids as "". MainScadaActivity2 receives no extras, so these three
                        // preferences are how the ids reach it.
                        int start = StringUtils.indexOf(Val, "(");
                        int end = StringUtils.lastIndexOf(Val, ")");
                        if (start != -1 && end != -1) {
                            Val = StringUtils.substring(Val, start + 1, end);
                            try {
                                JSONObject obj = new JSONObject(Val);
                                // Each id that is missing or empty is written as "", so an id from
                                // an earlier scada tap never carries over.
                                if (!TextUtils.isEmpty(obj.optString("areaId"))) {
                                    editor.putString("NATIVE_SCADA_AREA_ID", obj.optString("areaId"));
                                } else {
                                    editor.putString("NATIVE_SCADA_AREA_ID", "");
                                }
                                if (!TextUtils.isEmpty(obj.optString("DTYPEId"))) {
                                    editor.putString("NATIVE_SCADA_DTYPE_ID", obj.optString("DTYPEId"));
                                } else {
                                    editor.putString("NATIVE_SCADA_DTYPE_ID", "");
                                }
                                if (!TextUtils.isEmpty(obj.optString("STTYPEId"))) {
                                    editor.putString("NATIVE_SCADA_STTYPE_ID", obj.optString("STTYPEId"));
                                } else {
                                    editor.putString("NATIVE_SCADA_STTYPE_ID", "");
                                }
                                editor.apply();
                            } catch (Exception e) {
                                e.printStackTrace();
                                editor.putString("NATIVE_SCADA_AREA_ID", "");
                                editor.putString("NATIVE_SCADA_DTYPE_ID", "");
                                editor.putString("NATIVE_SCADA_STTYPE_ID", "");
                                editor.apply();
                            }
                        } else {
                            // No parentheses in Val means no filter either, and the three ids are
                            // cleared.
                            editor.putString("NATIVE_SCADA_AREA_ID", "");
                            editor.putString("NATIVE_SCADA_DTYPE_ID", "");
                            editor.putString("NATIVE_SCADA_STTYPE_ID", "");
                            editor.apply();
                        }
                        i.setClass(getActivity(), MainScadaActivity2.class);
                        startActivity(i);
                        break;
                    default:
                        // An unknown code opens as a web page only when the tile has children.
                        // Title and mid go into the query, with the title percent-encoded by
                        // Uri.encode. The children are saved to the menuData preference, not sent
                        // as an extra.
                        if (menuList != null && menuList.size() > 0) {
                            String appurlDefault = getAppUrl(Val) + "token=" + (pref.getString("token", "")) + "&title=" + Uri.encode(appName) + "&mid=" + ((MainNav) mMainNavAdpter.getItem(position)).getMId();
                            editor.putString("menuData", gson.toJson(((MainNav) mMainNavAdpter.getItem(position)).getChildren()));
                            editor.apply();
                            i.setClass(getActivity(), ScadaMainActivity.class);
                            i.putExtra("appUrl", appurlDefault);
                            i.putExtra("title", appName);
                            startActivity(i);
                        } else {
                            com.brinerex.hedaplatform.unity.T.showShort(getActivity(), getResource(R.string.app_undo));
                        }
                        break;
                }
            }
        });
    }

    //判断何种类型应用
    public String getAppCode(String Val) {
        String code;
        // With no "!", start is -1, so the code starts at index 0.
        int start = StringUtils.indexOf(Val, "!");
        int end = StringUtils.indexOf(Val, "?");
        // When "?" is missing or at index 0, the rest of the string after "!" is used. When "?"
        // comes before "!", StringUtils.substring returns "" because start is greater than end.
        if (end > 0) {
            code = StringUtils.substring(Val, start + 1, end);
        } else {
            code = StringUtils.substring(Val, start + 1);
        }
        if ("app".equals(code)) {
            code = getAppUrl(Val);
        } else if (code.indexOf("url") == 0) {
            code = "url";
        }
        return code;
    }

    @Override
    public void onBannerItemClick(BGABanner banner, View view, Object model, int position) {
    }

    /**
     * Called by BGABanner for each page. The model is one of the full image URLs given to setData
     * in refreshSlider, and Glide shows the holder drawable while loading and on error.
     */
    @Override
    public void fillBannerItem(BGABanner banner, View view, Object model, int position) {
        Glide.with(getActivity())
                .load(model)
                .placeholder(R.drawable.holder)
                .error(R.drawable.holder)
                .into((ImageView) view);
    }

    //刷新轮播图
    public void refreshSlider() {
        if (sliderImgUrls.size() > 0) {
            if (sliderImgUrls.size() == 1) {
                defaultSiler.setVisibility(View.VISIBLE);
                mAlphaBanner.setVisibility(View.GONE);
                bitmapUtils.display(defaultSiler, getUrl(sliderImgUrls.get(0)));
            } else {
                defaultSiler.setVisibility(View.GONE);
                mAlphaBanner.setVisibility(View.VISIBLE);
                List<String> imgResources = new ArrayList<>();
                for (String imgPath : sliderImgUrls) {
                    imgResources.add(getUrl(imgPath));
                }
                // setAdapter(this) makes fillBannerItem draw each page, so it must be set before
                // setData supplies the models.
                mAlphaBanner.setAdapter(this);
                mAlphaBanner.setData(imgResources, null);
            }
        } else {
            defaultSiler.setVisibility(View.VISIBLE);
            mAlphaBanner.setVisibility(View.GONE);
            defaultSiler.setImageResource(R.drawable.holder);
        }
    }

    /**
     * Posts the session to the menu tree endpoint. From the reply it takes banners, then the entry
     * whose MId equals the stored mid, whose icon, H5 page and children become the header and
     * tiles. On success it redraws through refresh and refreshSlider; connection failures retry
     * here.
     */
    private void getNav() {
        try {
            RequestParams params = NetUtil.getJsonRequestParams();
            // The body looks like {"Token":"T","Sn":"S","MId":"app"}, with "app" used when no mid
            // is stored.
            String myString = new JSONStringer().object().key("Token").value(pref.getString("token", "")).key("Sn").value(pref.getString("sn", "")).key("MId").value(pref.getString("mid", "app")).endObject().toString();
            params.setBodyEntity(new StringEntity(myString, "UTF-8"));
            httpHandler = NetUtil.getHttpUtils().send(HttpRequest.HttpMethod.POST, getUrl("/hd/menu/tree.json"), params, new RequestCallBack<String>() {
                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    // Dismisses the dialog that onResume opens with startProgressDialog("").
                    stopProgressDialog();
                    String data = responseInfo.result;

                    try {
                        JSONObject jsonObject = new JSONObject(data);
                        JSONObject jResult = jsonObject.optJSONObject("Response");
                        // Code is read from the top-level object, while the tree itself sits under
                        // Response.
                        int code = jsonObject.optInt("Code");
                        if (code == 0) {
                            JSONArray jArray = jResult.optJSONArray("Children");
                            soildUrl = gson.fromJson(jResult.optString("Banners"), new TypeToken<List<String>>() {
                            }.getType());
                            // Banners update only on a non-empty list; otherwise the slider keeps
                            // its previous images.
                            if (soildUrl != null && soildUrl.size() > 0) {
                                sliderImgUrls = soildUrl;
                            }
                            for (int i = 0; i < jArray.length(); i++) {
                                JSONObject jo = jArray.getJSONObject(i);
                                // Only entries matching the stored mid are used. Each match clears
                                // mList and refills it, so with several matches the last one's
                                // children remain.
                                if (pref.getString("mid", "app").equals(jo.optString("MId"))) {
                                    appIconUrl = jo.optString("Icon");
                                    mianh5url = jo.optString("Val");
                                    if (appIconUrl != null && !"".equals(appIconUrl)) {
                                        bitmapUtils.display(indexImg, getUrl(appIconUrl));
                                        indexImg.setVisibility(View.VISIBLE);
                                    } else {
                                        indexImg.setVisibility(View.GONE);
                                    }
                                    List<MainNav> newList = new ArrayList<>();
                                    newList = gson.fromJson(jo.optString("Children"), new TypeToken<List<MainNav>>() {
                                    }.getType());
                                    // Clearing here, inside the match, means that when no entry
                                    // matches, mList keeps its previous tiles for refresh to
                                    // redraw.
                                    mList.clear();
                                    for (MainNav mainNav : newList) {
                                        String strcode = getAppCode(mainNav.getVal());
                                        // These three fixed Val strings take their badge from
                                        // preferences written by the badge requests: UnAccept,
                                        // UnCheck and BXSBGL_TODO_COUNT, each defaulting to 0.
                                        if ("!url?{/static/apps/WO_Hotline/index.html#orderList?}".equals(mainNav.getVal())) {
                                            mainNav.setCount("" + pref.getInt("UnAccept", 0));
                                        }
                                        if ("!url?{/static/apps/WO_Hotline/index.html#auditList?}".equals(mainNav.getVal())) {
                                            mainNav.setCount("" + pref.getInt("UnCheck", 0));
                                        }
                                        if ("!url?{/static/apps/benxi/#/eventlist?}".equals(mainNav.getVal())) {
                                            mainNav.setCount("" + pref.getInt("BXSBGL_TODO_COUNT", 0));
                                        }
                                        // Applied after the fixed-Val counts, so a count from
                                        // mapBadge wins for the same tile.
                                        if (mapBadge.containsKey(mainNav.getMId())) {
                                            mainNav.setCount(mapBadge.get(mainNav.getMId()).toString());
                                        }

                                        // Tiles coded message, contact or setting are left out of
                                        // the grid.
                                        if (!strcode.equals("message") && !strcode.equals("contact") && !strcode.equals("setting")) {//联系人 通知 我的
                                            mList.add(mainNav);
                                        }
                                    }
                                }
                            }
                            // refresh must run after the loop, since it builds the adapter from
                            // the refilled mList and loads mianh5url.
                            refresh();
                            refreshSlider();
                            // After the grid is drawn, Common fetches token info and the shared
                            // map data.
                            common.getTokenInfo(getActivity());//获取token
                            common.getMapData(getActivity());//获取公共地图数据

                        } else if (code == 99999) {
                            // Code 99999 shows the server's Message as a toast.
                            com.brinerex.hedaplatform.unity.T.showShort(getActivity(), jsonObject.optString("Message"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A JSON parse error stops the pull indicator.
                        svNav.onRefreshComplete();
                    }
                }

                @Override
                public void onStart() {
                    super.onStart();
                }

                @Override
                public void onFailure(HttpException e, String s) {
                    // Exception code 0 is treated as a failed connection. Failures one to three
                    // call common.exchangeSystem and send getNav again. The fourth resets the
                    // counter, dismisses the dialog and shows the network error, so at most four
                    // requests go out in a row.
                    if (e.getExceptionCode() == 0) {//连接失败时重新尝试连接
                        connectTimes++;
                        if (connectTimes >= 4) {//四次链接不上之后提示错误
                            stopProgressDialog();
                            svNav.onRefreshComplete();
                            connectTimes = 0;
                            com.brinerex.hedaplatform.unity.T.showShort(getActivity(), getResources().getString(R.string.network_error));
                            return;
                        } else {//四次以内进行链接
                            common.exchangeSystem(getActivity());
                            getNav();
                        }
                    } else {
                        // Any other HTTP error stops at once, with no retry.
                        stopProgressDialog();
                        com.brinerex.hedaplatform.unity.T.showShort(getActivity(), getResources().getString(R.string.network_error));
                        svNav.onRefreshComplete();
                    }

                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void refresh() {

        // A new adapter over the same mList is set on every redraw. It also replaces the
        // mMainNavAdpter that the click listener and pull-to-refresh use.
        mMainNavAdpter = new MainNavAdpter(getActivity(), mList);
        gvNav.setAdapter(mMainNavAdpter);
        // Ends the pull-to-refresh started by the user or by getAppName.
        svNav.onRefreshComplete();
        // Loads the Val of the matched menu entry into the embedded WebView.
        wvMain.loadUrl(mianh5url);

    }

    @Override
    public void onDestroy() {
        // Cancels the latest menu or title request so its callback does not touch views after the
        // fragment is gone.
        if (httpHandler != null) {
            httpHandler.cancel();
        }
        super.onDestroy();
    }

    /**
     * Each time the screen resumes it opens a progress dialog and picks a badge request by the
     * stored cid. Every path, on success, on failure or when sending throws, ends in one getNav
     * call, whose reply closes the dialog.
     */
    @Override
    public void onResume() {
        super.onResume();
        startProgressDialog("");
        if ("578446848c637b07ccca1f5a".equals(pref.getString("cid", ""))) {
            try {
                // Account and Pwd are both taken from the stored phone. They go out as the
                // Parameters query value with Action=extlogin, to the address stored under
                // implUrl.
                String myString = new JSONStringer().object().key("Account").value(pref.getString("phone", "")).key("Pwd").value(pref.getString("phone", "")).endObject().toString();
                RequestParams params = new RequestParams();
                params.addQueryStringParameter("Action", "extlogin");
                params.addQueryStringParameter("Parameters", myString);
                NetUtil.getHttpUtils().send(HttpRequest.HttpMethod.POST, pref.getString("implUrl", ""), params, new RequestCallBackImpl<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        try {
                            JSONObject jsonObject = new JSONObject(responseInfo.result);
                            int code = jsonObject.getInt("Result");
                            // Result 1 stores UnAccept and sets UnCheck to UnDelayAudit plus
                            // UnRefundAudit; for example "3" and "2" give 5. Any other result sets
                            // both to 0. A value that is not a number throws, and getNav still
                            // runs.
                            if (code == 1) {
                                JSONObject jsonObject2 = jsonObject.getJSONObject("Data").getJSONObject("Indexs");
                                editor.putInt("UnAccept", Integer.parseInt(jsonObject2.getString("UnAccept")));
                                editor.putInt("UnCheck", Integer.parseInt(jsonObject2.getString("UnDelayAudit")) + Integer.parseInt(jsonObject2.getString("UnRefundAudit")));
                                editor.apply();
                            } else {
                                editor.putInt("UnAccept", 0);
                                editor.putInt("UnCheck", 0);
                                editor.apply();
                            }
                            getNav();
                        } catch (Exception e) {
                            e.printStackTrace();
                            getNav();
                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        getNav();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                getNav();
            }
        } else if ("5514076f42de3814dd180529".equals(pref.getString("cid", ""))) {
            try {
                RequestParams params = NetUtil.getJsonRequestParams();
                // Sends {"token":"T"}; with Code 0, each Response item adds its mid and count to
                // mapBadge for getNav to apply.
                String myString = new JSONStringer().object().key("token").value(pref.getString("token", "")).endObject().toString();
                params.setBodyEntity(new StringEntity(myString, "UTF-8"));
                NetUtil.getHttpUtils().send(HttpRequest.HttpMethod.POST, getUrl("/shaoxing/app/jiaobiao.json"), params, new RequestCallBackImpl<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        try {
                            JSONObject jsonObject = new JSONObject(responseInfo.result);
                            int code = jsonObject.getInt("Code");
                            if (code == 0) {
                                JSONArray arr = jsonObject.getJSONArray("Response");
                                if (arr != null && arr.length() > 0) {
                                    for (int i = 0; i < arr.length(); i++) {
                                        JSONObject obj = arr.getJSONObject(i);
                                        // Existing keys are overwritten, but a mid missing from
                                        // this reply keeps its earlier count.
                                        mapBadge.put(obj.getString("mid"), obj.getInt("count"));
                                    }
                                }
                            }
                            getNav();
                        } catch (Exception e) {
                            e.printStackTrace();
                            getNav();
                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        getNav();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                getNav();
            }
        } else if ("570dbd590bb9ab4e6cc5ad87".equals(pref.getString("cid", ""))) {
            try {
                RequestParams params = NetUtil.getJsonRequestParams();
                String myString = new JSONStringer().object().key("Phone").value(pref.getString("phone", "")).endObject().toString();
                params.setBodyEntity(new StringEntity(myString, "UTF-8"));
                NetUtil.getHttpUtils().send(HttpRequest.HttpMethod.POST, "http://" + AppSettings.getAppSetting(getActivity()).TODO_ADDRESS.get() + "/SBXJ/ToDoCounts", params, new RequestCallBackImpl<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        try {
                            JSONObject jsonObject = new JSONObject(responseInfo.result);
                            int code = jsonObject.getInt("Code");
                            if (code == 0) {
                                // The Response number is stored as BXSBGL_TODO_COUNT, which getNav
                                // reads for the event list tile.
                                editor.putInt("BXSBGL_TODO_COUNT", jsonObject.getInt("Response"));
                                editor.apply();
                            }
                            getNav();
                        } catch (Exception e) {
                            e.printStackTrace();
                            getNav();
                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        getNav();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                getNav();
            }
        } else {
            getNav();
        }
    }

    //根据类型获取下标
    private int getNavMlistPosition(String s) {
        int i = 0;
        for (MainNav mn : mList) {
            String Val = mn.getVal();
            String appCode = getAppCode(Val);
            if (appCode.equals(s)) {
                return i;
            }
            i++;
        }
        // The loop ends only when nothing matched, leaving i equal to mList.size(). The result is
        // then 0, the same as a match on the first tile.
        if (i >= mList.size()) {
            i = 0;
        }
        return i;
    }

    //从新获取应用名称
    private void getAppName() {
        try {
            RequestParams params = NetUtil.getJsonRequestParams();
            String myString = new JSONStringer().object().key("Mobile").value(pref.getString("phone", "")).key("Token").value(pref.getString("token", "")).endObject().toString();
            params.setBodyEntity(new StringEntity(myString, "UTF-8"));
            String url = "https://auth.example/platform/1.1/app/getauth";
            // Stored in httpHandler, so a later pull cancels it; the getNav it starts then
            // replaces the handle.
            httpHandler = NetUtil.getHttpUtils().send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBackImpl<String>() {
                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    String data = responseInfo.result;
                    try {
                        JSONObject jsonObject = new JSONObject(data);
                        int code = jsonObject.optInt("Code");
                        if (code == 0) {//请求成功
                            JSONArray jsonArray = jsonObject.optJSONArray("Response");
                            try {
                                boolean matched = false;
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject response = jsonArray.getJSONObject(i);
                                    if (response.optString("Token").equals(pref.getString("token", "")) && response.optString("Cid").equals(pref.getString("cid", ""))) {
                                        editor.putString("appName", response.optString("AppName"));
                                        editor.apply();
                                        mainTile.setText(response.optString("AppName"));
                                        getNav();
                                        matched = true;
                                        break;
                                    }
                                }
                                // With no matching app, getNav is not called, and the indicator is
                                // stopped here instead.
                                if (!matched) {
                                    svNav.onRefreshComplete();
                                }
                            } catch (Exception ex) {
                                svNav.onRefreshComplete();
                            }
                        } else {
                            // A non-zero Code shows the server Message and stops the refresh
                            // without reloading the menu.
                            com.brinerex.hedaplatform.unity.T.showShort(getActivity(), jsonObject.optString("Message"));
                            svNav.onRefreshComplete();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        svNav.onRefreshComplete();
                    }
                }

                @Override
                public void onStart() {
                    super.onStart();
                }

                @Override
                public void onFailure(HttpException e, String s) {
                    // A failed request dismisses the dialog, stops the indicator and shows the
                    // network error; it does not retry like getNav does.
                    stopProgressDialog();
                    svNav.onRefreshComplete();
                    com.brinerex.hedaplatform.unity.T.showShort(getActivity(), getResources().getString(R.string.network_error));
                }
            });
        } catch (Exception e) {
            svNav.onRefreshComplete();
            e.printStackTrace();
        }
    }

    /**
     * 自定义广播接收器
     */
    public class MsgReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("578446848c637b07ccca1f5a".equals(pref.getString("cid", ""))) {
                try {
                    String myString = new JSONStringer().object().key("Account").value(pref.getString("phone", "")).key("Pwd").value(pref.getString("phone", "")).endObject().toString();
                    RequestParams params = new RequestParams();
                    params.addQueryStringParameter("Action", "extlogin");
                    params.addQueryStringParameter("Parameters", myString);
                    // Same extlogin request as in onResume, refreshing UnAccept and UnCheck before
                    // the tiles are rebuilt.
                    NetUtil.getHttpUtils().send(HttpRequest.HttpMethod.POST, pref.getString("implUrl", ""), params, new RequestCallBackImpl<String>() {
                        @Override
                        public void onSuccess(ResponseInfo<String> responseInfo) {
                            try {
                                JSONObject jsonObject = new JSONObject(responseInfo.result);
                                int code = jsonObject.getInt("Result");
                                if (code == 1) {
                                    JSONObject jsonObject2 = jsonObject.getJSONObject("Data").getJSONObject("Indexs");
                                    editor.putInt("UnAccept", Integer.parseInt(jsonObject2.getString("UnAccept")));
                                    editor.putInt("UnCheck", Integer.parseInt(jsonObject2.getString("UnDelayAudit")) + Integer.parseInt(jsonObject2.getString("UnRefundAudit")));
                                    editor.apply();
                                } else {
                                    editor.putInt("UnAccept", 0);
                                    editor.putInt("UnCheck", 0);
                                    editor.apply();
                                }
                                getNav();
                            } catch (Exception e) {
                                e.printStackTrace();
                                getNav();
                            }
                        }

                        @Override
                        public void onFailure(HttpException error, String msg) {
                            getNav();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    getNav();
                }
            } else if ("5514076f42de3814dd180529".equals(pref.getString("cid", ""))) {
                try {
                    RequestParams params = NetUtil.getJsonRequestParams();
                    String myString = new JSONStringer().object().key("token").value(pref.getString("token", "")).endObject().toString();
                    params.setBodyEntity(new StringEntity(myString, "UTF-8"));
                    // Same badge request as in onResume; counts go into mapBadge, which getNav
                    // then applies to tiles by MId.
                    NetUtil.getHttpUtils().send(HttpRequest.HttpMethod.POST, getUrl("/shaoxing/app/jiaobiao.json"), params, new RequestCallBackImpl<String>() {
                        @Override
                        public void onSuccess(ResponseInfo<String> responseInfo) {
                            try {
                                JSONObject jsonObject = new JSONObject(responseInfo.result);
                                int code = jsonObject.getInt("Code");
                                if (code == 0) {
                                    JSONArray arr = jsonObject.getJSONArray("Response");
                                    if (arr != null && arr.length() > 0) {
                                        for (int i = 0; i < arr.length(); i++) {
                                            JSONObject obj = arr.getJSONObject(i);
                                            mapBadge.put(obj.getString("mid"), obj.getInt("count"));
                                        }
                                    }
                                }
                                getNav();
                            } catch (Exception e) {
                                e.printStackTrace();
                                getNav();
                            }
                        }

                        @Override
                        public void onFailure(HttpException error, String msg) {
                            getNav();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    getNav();
                }
            } else {
                // For any other cid the menu is simply reloaded.
                getNav();
            }
        }
    }
}
