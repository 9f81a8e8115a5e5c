/*
 * Runs the home screen of the app. On creation it starts MessageService if it is not running,
 * registers a receiver for message-count broadcasts, fetches the current user's name and the menu
 * tree from the server, and plays a fade-in animation over a cover image. The menu response fills
 * mList, the grid adapter and the banner images. Grid taps open a screen chosen by the code parsed
 * from each item's value. The first resume checks the server's version, and an accepted update
 * downloads the APK on a worker thread, checks its signature and hands it to the installer.
 */
package com.brinerex.hedaplatform.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.bingoogolapple.bgabanner.BGABanner;
import cn.jpush.android.api.JPushInterface;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.brinerex.hedaplatform.R;
import com.brinerex.hedaplatform.Service.MessageService;
import com.brinerex.hedaplatform.adapter.MainNavAdpter;
import com.brinerex.hedaplatform.application.ExitApplication;
import com.brinerex.hedaplatform.model.MainNav;
import com.brinerex.hedaplatform.model.VersionMsg;
import com.brinerex.hedaplatform.receiver.ExampleUtil;
import com.brinerex.hedaplatform.unity.BaseUtil;
import com.brinerex.hedaplatform.unity.Common;
import com.brinerex.hedaplatform.unity.Config;
import com.brinerex.hedaplatform.unity.NetUtil;
import com.brinerex.hedaplatform.unity.StringUtil;
import com.brinerex.hedaplatform.unity.T;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * Acts as both the click listener and the item adapter for the banner. That is why refreshSlider
 * passes `this` to setAdapter, and why fillBannerItem loads each banner image.
 */
public class MainActivity extends BaseActivity implements BGABanner.OnItemClickListener, BGABanner.Adapter {
    private static final String TAG = "MainActivity";
    public static boolean isForeground = true;
    private DbUtils db;
    private String appIconUrl;
    private Bitmap appIcon,silderImg;
    /**
     * Shared by the grid adapter, both receivers and getNavMlistPosition. getNav replaces the
     * whole list, and receivers and onResume change an item's count in place.
     */
    private List<MainNav> mList = new ArrayList<MainNav>();
    private Map<String, Bitmap> map = new HashMap<String, Bitmap>();
    /**
     * Banner image paths as the server sends them; getUrl turns them into full URLs when they are
     * shown. getNav replaces this list only when the server sends at least one banner, so an empty
     * reply keeps the earlier images.
     */
    private List<String> sliderImgUrls = new ArrayList<String>();
    @ViewInject(R.id.iv_main)
    private ImageView ivMain;
    @ViewInject(R.id.default_siler)
    private ImageView default_siler;
    @ViewInject(R.id.index_img)
    private ImageView indexImg;
    @ViewInject(R.id.rl_image)
    private RelativeLayout rlImage;
    ProgressDialog pd = null;
    private BitmapUtils bitmapUtils;
    /**
     * Set only by a successful version check. downFile reads it once the user accepts the update.
     */
    String apkUrl;
    /**
     * File name under external storage. downFile writes the APK here and update reads the same
     * file back, so both must use this one name.
     */
    String UPDATE_SERVERAPK = "ApkUpdateAndroid.apk";
    private MainNavAdpter mMainNavAdpter = null;
    /**
     * Handle for the menu request. It is kept so a new pull-to-refresh and onDestroy can cancel a
     * request still in flight.
     */
    private HttpHandler<String> httpHandler = null;
    /**
     * Handle for the version request, cancelled in onDestroy.
     */
    private HttpHandler<String> httpHandler2 = null;
    @ViewInject(R.id.user_info)
    private TextView userInfo;
    @ViewInject(R.id.main_title)
    private TextView mainTile;
    /**
     * Filled by getTokenInfo and sent to UserActivity when the user name is tapped. It stays null
     * until that request succeeds.
     */
    public static String uid;
    private PullToRefreshGridView gvNav;
    private Gson gson = new Gson();
    private String netVersion;
    private AlertDialog dialog = null;
    /**
     * Raw banner list from the last menu reply. Gson returns null when the Banners field is
     * missing.
     */
    private List<String> soildUrl = new ArrayList<String>();
    @ViewInject(R.id.banner_main_alpha)
    private BGABanner mAlphaBanner;
    /**
     * An instance field, so it is false again whenever the activity is created anew. The version
     * check therefore runs once per activity instance.
     */
    public boolean isRemind = false;
    /**
     * Text shown in the user line, such as "Manager:User1". It is public static so other classes
     * can read it without an instance.
     */
    public static String info;
    private VersionMsg versionMsg;
    /**
     * Release notes from the server, with each "&" turned into a line break. dbVersionMsg stores
     * this text.
     */
    private String Describe;
    private SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private Common common = new Common();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The static flag on MessageService stops a second startService call when the service is
        // already running.
        if (!MessageService.isStartService) {
            startService(new Intent(this, MessageService.class));
        }
        init();
        ViewUtils.inject(this);
        // Fetches the menu and banners. When the reply arrives, the callback builds the grid
        // adapter that nav's click handler reads.
        getNav();
        nav();
        infirst();
        mainTile.setText(pref.getString("appName", ""));
        ExitApplication.getInstance().addActivity(this);
    }

    /**
     * Prepares the database, the user-info request, the broadcast receiver, JPush, the image
     * loader and the pull-to-refresh grid. onCreate calls it before view injection.
     */
    public void init() {
        db = DbUtils.create(this);
        //当前用户信息
        getTokenInfo();
        // One receiver handles the two app actions and MESSAGE_RECEIVED_ACTION. onDestroy must
        // unregister it.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.brinerex.hedaplatform.MESSAGE");
        filter.addAction("com.brinerex.hedaplatform.TASK");
        // Priority only affects the order of ordered broadcasts. Normal broadcasts reach every
        // receiver regardless.
        filter.setPriority(1000);
        //新增带消息数量响应的广播
        filter.addAction(MESSAGE_RECEIVED_ACTION);
        receiver = new messageCountReceiver();
        registerReceiver(receiver, filter);
        JPushInterface.init(getApplicationContext());
        //图片初始化
        bitmapUtils = new BitmapUtils(this);
        // Looked up by hand rather than injected, because init runs before ViewUtils.inject.
        gvNav = (PullToRefreshGridView) findViewById(R.id.gv_nav);
        gvNav.setMode(PullToRefreshBase.Mode.PULL_FROM_START);// 只能下拉刷新
        // 刷新
        gvNav.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridView>() {

            @Override
            public void onRefresh(PullToRefreshBase<GridView> refreshView) {
                //主控页面刷新时，取消已经发出但未执行的请求，再从网络获取数据
                if (httpHandler != null) {
                    httpHandler.cancel();
                }
                // Starts a new menu request. Its success callback calls refresh, which ends the
                // pull-to-refresh spinner.
                getNav();
                // Resets the adapter's flag while the list reloads. The same flag is set in the
                // receiver and in onResume.
                if (mMainNavAdpter != null) {
                    mMainNavAdpter.setIssecond(false);
                }
            }
        });
    }

    /**
     * Shows a short toast. MessageReceiver uses it to display a push message.
     */
    private void setCostomMsg(String msg){
        T.showShort(this, msg);
    }

    //启动动画
    private void infirst() {
        //启动app加载动画效果
        AlphaAnimation animi = (AlphaAnimation) AnimationUtils.loadAnimation(this,
                R.anim.anim_start);
        // Plays the start fade on the cover image. The listener is attached after startAnimation,
        // but it still runs because the end callback fires only after later frames.
        ivMain.startAnimation(animi);
        animi.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // After the fade, the cover shows the start drawable dimmed.
                // ImageView.setAlpha(int) takes values from 0 to 255, so 70 is about 27% opacity.
                ivMain.setImageResource(R.drawable.start);
                ivMain.setAlpha(70);
            }
        });
    }

    //获取当前用户信息
    public void getTokenInfo() {
        // Sends {"Token": token} to the token-info endpoint and fills uid, the stored loginUser
        // and the user line. Any exception while building the request is only logged.
        try {
            RequestParams params = NetUtil.getJsonRequestParams();
            String myString = new JSONStringer()
                    .object()
                    .key("Token")
                    .value(pref.getString("token", ""))
                    .endObject().toString();
            params.setBodyEntity(new StringEntity(myString, "UTF-8"));
            HttpUtils httpUtils1 = NetUtil.getHttpUtils();
            httpUtils1.send(
                    HttpRequest.HttpMethod.POST,
                    getUrl("/hd/token/info.json"), params, new RequestCallBack<String>() {

                        @Override
                        public void onSuccess(ResponseInfo<String> responseInfo) {
                            String data = responseInfo.result;
                            JSONObject jsonObject = null;
                            try {
                                jsonObject = new JSONObject(data);
                                // Code 0 means success and 99999 shows the server's message. Any
                                // other code is ignored without feedback.
                                int code = jsonObject.optInt("Code");
                                if (0 == code) {
                                    jsonObject = jsonObject.optJSONObject("Response");
                                    // optString returns an empty string, not null, for missing
                                    // keys. uid is therefore at worst empty after a successful
                                    // reply.
                                    uid = jsonObject.optString("uid");
                                    String dutyName = jsonObject.optString("duty_name");
                                    String userName = jsonObject.optString("nm");
                                    //保存当前用户名，作为用户标识
                                    editor.putString("loginUser",userName);
                                    editor.apply();
                                    // Builds the user line from the duty and the name. Duty
                                    // "Manager" and name "User1" give "Manager:User1". A missing
                                    // duty gives "User1", and a missing name gives "Manager:".
                                    StringBuffer str = new StringBuffer("");
                                    //判断当前用户是否有职务职称，有则设置显示在用户名前
                                    if (StringUtil.isNotEmpty(dutyName)) {
                                        str.append(dutyName + ":");
                                    }
                                    if (StringUtil.isNotEmpty(userName)) {
                                        str.append(userName);
                                    }
                                    info = str.toString();
                                    // An empty result leaves the text view as it is instead of
                                    // clearing it.
                                    if (StringUtil.isNotEmpty(info)) {
                                        userInfo.setText(info);
                                    }
                                } else if (99999 == code) {
                                    T.showShort(MainActivity.this,jsonObject.optString("Message"));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(HttpException e, String s) {
                            // A failed request also hides the rlImage cover. Otherwise that cover
                            // would stay up with no data arriving.
                            rlImage.setVisibility(View.GONE);
                            T.showShort(MainActivity.this,getResources().getString(R.string.network_error));
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 主控点击事件
     */
    private void nav() {
        // Maps each tapped grid item to a screen using the code from getAppCode on the item's
        // value. Items without a known code open their child menu, or show a not-available toast
        // when there is none.
        gvNav.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reads the item from mMainNavAdpter, so clicks depend on refresh having built the
                // adapter from the current mList.
                String appName = ((MainNav) mMainNavAdpter.getItem(position)).getName();
                String Val = ((MainNav) mMainNavAdpter.getItem(position)).getVal();
                List<MainNav> menuList = ((MainNav) mMainNavAdpter.getItem(position)).getChildren();
                // For example, "x!contact" gives "contact" and "x!url?y=1" gives "url". A value
                // marked "app" gives whatever getAppUrl returns.
                String appCode = getAppCode(Val);
                Intent i = new Intent();
                switch (appCode) {
                    case "contact":
                        i.setClass(MainActivity.this, ContactFragmentActivity.class);
                        startActivity(i);
                        break;
                    // Messages have a grid tile that only shows an unread count, so tapping it
                    // does nothing.
                    case "message":
                        break;
                    case "works":
                        // The token is appended directly as "token=…". No "?" or "&" separator is
                        // added here.
                        String taskUrl = getAppUrl(Val) + "token=" + pref.getString("token", "");
                        i.setClass(MainActivity.this, ScadaMainActivity.class);
                        i.putExtra("appUrl", taskUrl);
                        startActivity(i);
                        break;
                    case "water":
                        i.setClass(MainActivity.this, FlowDirectionActivity.class);
                        startActivity(i);
                        break;
                    case "setting":
                        i.setClass(MainActivity.this, SetActivity.class);
                        startActivity(i);
                        break;
                    case "隐患点":
                        i.setClass(MainActivity.this, TroubleReportMainActivity.class);
                        startActivity(i);
                        break;
                    case "navigator":
                        i.setClass(MainActivity.this, NearMainActivity.class);
                        startActivity(i);
                        break;
                    case "map":
                        i.setClass(MainActivity.this, MapActivity.class);
                        startActivity(i);
                        break;
                    case "szjc":
                        i.setClass(MainActivity.this, WaterWriteTopicActivity.class);
                        startActivity(i);
                        break;
                    case "url":
                        String appUrl = getAppUrl(Val) + "token=" + pref.getString("token", "");
                        i.setClass(MainActivity.this, ScadaMainActivity.class);
                        i.putExtra("appUrl", appUrl);
                        startActivity(i);
                        break;
                    case "xsbi":
                        i.setClass(MainActivity.this, com.brinerex.bi.activity.MainActivity.class);
                        startActivity(i);
                        break;
                    default:
                        // Child menus are handed over through the static Config.menuList, not the
                        // Intent. Only the title travels as an extra.
                        if (menuList != null && menuList.size() > 0) {
                            Config.menuList = menuList;
                            i.setClass(MainActivity.this, InAppActivity.class);
                            i.putExtra("appName", appName);
                            startActivity(i);
                        } else {
                            T.showShort(MainActivity.this, getResource(R.string.app_undo));
                        }
                        break;
                }
            }
        });
    }

    /**
     * 获取APP类型
     */
    public String getAppCode(String Val) {
        //app类型
        String code;
        // StringUtils.indexOf returns -1 when the character is absent. With no "!", start + 1 is 0
        // and the code is read from the start of the value.
        int start = StringUtils.indexOf(Val, "!");
        int end = StringUtils.indexOf(Val, "?");
        // A "?" at index 0 is treated as absent, and so is no "?" at all. In both cases the code
        // runs to the end of the string.
        if (end > 0) {
            code = StringUtils.substring(Val, start + 1, end);
        } else {
            code = StringUtils.substring(Val, start + 1);
        }
        // For "app" values the real code comes from getAppUrl on the same value. That result is
        // what the switch in nav matches.
        if ("app".equals(code)) {
            code = getAppUrl(Val);
        } else if (code.indexOf("url") == 0) {
            // Any code that begins with "url", such as "urlreport", becomes plain "url", so all
            // such items share one case in nav.
            code = "url";
        }
        return code;
    }

    /**
     * 版本验证
     */
    private void verifyVersion() {
        // Posts a fixed product code to the update service. It reads the Android version, APK path
        // and release notes from the reply, records the notes, then compares versions.
        try {
            //更新地址
            String url = "https://update.example/api/1.1/app/version";
            RequestParams params = NetUtil.getJsonRequestParams();
            String myString = new JSONStringer()
                    .object()
                    .key("Code")
                    .value("hddz")
                    .endObject().toString();
            params.setBodyEntity(new StringEntity(myString, "UTF-8"));
            HttpUtils httpUtils2 = NetUtil.getHttpUtils();
            httpHandler2 = httpUtils2.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {
                        @Override
                        public void onSuccess(ResponseInfo<String> responseInfo) {
                            String data = responseInfo.result;
                            JSONObject jsonObject = null;
                            try {
                                jsonObject = new JSONObject(data);
                                int code = jsonObject.optInt("Code");
                                if (0 == code) {
                                    jsonObject = jsonObject.optJSONObject("Response");
                                    //服务器最新版本
                                    netVersion = jsonObject.optJSONObject("Android").optString("Version");
                                    //服务器更新地址
                                    apkUrl = "https://update.example" + jsonObject.optJSONObject("Android").optString("Url");
                                    //最新版本信息描述
                                    String describe =jsonObject.optJSONObject("Android").optString("Describe");
                                    // For example, "Fix A&Fix B" becomes two lines, "Fix A" and
                                    // "Fix B".
                                    Describe = describe.replace("&","\n");
                                    // The installed version name, not the server's, is recorded
                                    // here. The server's version is recorded only when the user
                                    // accepts the update.
                                    String versionname = BaseUtil.getAppVersionName(MainActivity.this);
                                    //将描述信息注入数据库
                                    dbVersionMsg(versionname);
                                    // Compares against the server version that was just parsed.
                                    // netVersion is also kept in the field for the dialog's accept
                                    // handler.
                                    upDateVersion(netVersion);
                                } else if (99999 == code) {
                                    T.showShort(MainActivity.this,jsonObject.optString("Message"));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(HttpException e, String s) {
                            rlImage.setVisibility(View.GONE);
                            T.showShort(MainActivity.this,getResources().getString(R.string.network_error));
                        }
                    }
            );
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 判断版本是否更新
     */
    private void upDateVersion(String netVersion){
        // Only an installed version older than the server's shows the update prompt; equal or
        // newer versions do nothing.
        String appVersion = BaseUtil.getAppVersionName(this);
        // A prompt appears only when the installed version is older than the server's.
        if (BaseUtil.compareVersion(appVersion, netVersion) < 0) {
            doNewVersionUpdate();
        }
    }

    /**
     * Builds the "updating" dialog once on first use and reuses it on later calls.
     */
    private void showDialog() {
        if (dialog == null) {
            dialog = new AlertDialog.Builder(this)
                    .setTitle("正在更新")
                    .setMessage("系统版本过旧，正在为您下载最新版本")
                    .create();
        }
        dialog.show();
    }

    /**
     * Injected click handler for the two header views. The view id chooses the target screen.
     */
    @OnClick({R.id.pb, R.id.user_info})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.pb:
                Intent i = new Intent();
                // Opens a web page inside ScadaMainActivity with the token as a query parameter
                // after the "#!" route.
                String appUrl = getUrl("/static/apps/paiban/#!/mine?token=" + pref.getString("token", ""));
                i.setClass(MainActivity.this, ScadaMainActivity.class);
                i.putExtra("appUrl", appUrl);
                startActivity(i);
                break;
            case R.id.user_info:
                Intent intent1 = new Intent(this, UserActivity.class);
                // uid is null if getTokenInfo has not yet succeeded.
                intent1.putExtra("id", uid);
                startActivity(intent1);
                break;
        }
    }

    /**
     * 刷新主控列表
     */
    private void refresh() {
        // getNavMlistPosition returns mList.size() when no item has the "message" code. The bounds
        // check then skips the unread-count update.
        int position2 = getNavMlistPosition("message");
        if (position2 < mList.size()) {
            mList.get(position2).setCount(common.getUnreadMessage(MainActivity.this)+"");//填入未读消息
        }
        // Builds a new adapter over the current mList on each refresh, so the grid and nav's click
        // lookups always use the same list.
        mMainNavAdpter = new MainNavAdpter(MainActivity.this, mList);
        gvNav.setAdapter(mMainNavAdpter);
        //结束下拉刷新
        gvNav.onRefreshComplete();
    }

    /**
     * 获取主控列表
     */
    private void getNav() {
        // Posts the token, serial and module id ("app" by default) to the menu-tree endpoint. A
        // successful reply updates the banners, the top icon and mList, then redraws the grid and
        // banner.
        try {
            RequestParams params = NetUtil.getJsonRequestParams();
            String myString = new JSONStringer()
                    .object()
                    .key("Token")
                    .value(pref.getString("token", ""))
                    .key("Sn")
                    .value(pref.getString("sn", ""))
                    .key("MId")
                    .value(pref.getString("mid", "app"))
                    .endObject().toString();
            params.setBodyEntity(new StringEntity(myString, "UTF-8"));

            HttpUtils httpUtils = NetUtil.getHttpUtils();
            httpHandler = httpUtils.send(HttpRequest.HttpMethod.POST,
                    getUrl("/hd/menu/tree.json"), params, new RequestCallBack<String>() {

                        @Override
                        public void onSuccess(ResponseInfo<String> responseInfo) {
                            String data = responseInfo.result;
                            Log.d("data", data);
                            JSONObject jsonObject = null;
                            try {
                                jsonObject = new JSONObject(data);
                                JSONObject jResult = jsonObject.optJSONObject("Response");
                                int code = jsonObject.optInt("Code");
                                if (0 == code) {
                                    JSONArray jArray = jResult.optJSONArray("Children");
                                    // Banners is a JSON array of image paths, parsed with Gson
                                    // into a List of String.
                                    soildUrl = gson.fromJson(jResult.optString("Banners"),new TypeToken<List<String>>(){}.getType());
                                    if(soildUrl != null && soildUrl.size()>0){
                                        sliderImgUrls = soildUrl;
                                    }
                                    // Only entries whose MId equals the stored module id are used.
                                    // If several match, the last one wins. If none match, mList
                                    // keeps its earlier contents.
                                    for (int i = 0; i < jArray.length(); i++) {
                                        JSONObject jo = jArray.getJSONObject(i);
                                        if (pref.getString("mid", "app").equals(jo.optString("MId"))) {
                                            appIconUrl = jo.optString("Icon");
                                            if (appIconUrl != null && !"".equals(appIconUrl)) {
                                                bitmapUtils.display(indexImg, getUrl(appIconUrl));
                                            }
                                            // The matching entry's Children become the whole grid
                                            // list. They replace mList, so refresh must run
                                            // afterwards to rebuild the adapter.
                                            mList = gson.fromJson(jo.optString("Children"), new TypeToken<List<MainNav>>() {
                                            }.getType());
                                        }
                                    }
                                    // refresh must run before refreshSlider. refreshSlider may
                                    // hide the cover once the grid is ready.
                                    refresh();
                                    refreshSlider();
                                } else if (99999 == code) {
                                    T.showShort(MainActivity.this, jsonObject.optString("Message"));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onStart() {
                            super.onStart();
                        }

                        @Override
                        public void onFailure(HttpException e, String s) {
                            rlImage.setVisibility(View.GONE);
                            T.showShort(MainActivity.this,getResources().getString(R.string.network_error));
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private MessageReceiver mMessageReceiver;
    public static final String MESSAGE_RECEIVED_ACTION = "com.example.jpushdemo.MESSAGE_RECEIVED_ACTION";
    public static final String KEY_TITLE = "title";
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_EXTRAS = "extras";

    private messageCountReceiver receiver;

    /**
     * Updates one grid item's badge from a broadcast. It also switches the adapter's flag
     * depending on whether MessageService reports itself as started.
     */
    public class messageCountReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent.getAction() != null) {
                    // The "position" extra holds an app code such as "message", not an index.
                    // getNavMlistPosition turns it into one.
                    String mesaage = intent.getStringExtra("messageCount");
                    String s = intent.getStringExtra("position");
                    // With no matching item, the index equals mList.size() and get throws. The
                    // empty catch below then drops the broadcast.
                    int position = getNavMlistPosition(s);
                    mList.get(position).setCount(mesaage);
                    // While the service is not running, the first broadcast hides the cover and
                    // resets the adapter flag. Later broadcasts only change the count.
                    if (!MessageService.isStartService) {
                        //引导页消失
                        if (rlImage.getVisibility() != View.GONE) {
                            rlImage.setVisibility(View.GONE);
                            //在启动了MainActivity但是未启动service的情况下
                            if (mMainNavAdpter != null) {
                                //刷新图标状态为未开启服务
                                mMainNavAdpter.setIssecond(false);
                                mMainNavAdpter.notifyDataSetChanged();
                            }
                        }
                    } else {
                        // With the service running, each broadcast sets the flag to true and
                        // redraws the grid with the new count.
                        if (mMainNavAdpter != null) {
                            mMainNavAdpter.setIssecond(true);
                            mMainNavAdpter.notifyDataSetChanged();
                        }
                    }
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * Shows a push message and its extras as a short toast. The text reads "message : …" with an
     * "extras : …" line added when extras are present.
     */
    public class MessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (MESSAGE_RECEIVED_ACTION.equals(intent.getAction())) {
                String messge = intent.getStringExtra(KEY_MESSAGE);
                String extras = intent.getStringExtra(KEY_EXTRAS);
                StringBuilder showMsg = new StringBuilder();
                showMsg.append("message : " + messge + "\n");
                if (!ExampleUtil.isEmpty(extras)) {
                    showMsg.append("extras : " + extras + "\n");
                }
                setCostomMsg(showMsg.toString());
            }
        }
    }

    /**
     * 暂停activity后的恢复执行
     */
    @Override
    protected void onResume() {
        // Runs the version check on the first resume after creation. Later resumes instead reload
        // the unread count into the message item.
        super.onResume();
        if (!isRemind) {//每次启动程序才会去验证一次版本
            verifyVersion();//执行系统更新验证boolean值赋为true
            isRemind = true;
        } else {
            // The same bounds rule as in refresh applies: no "message" item means no count update.
            int position2 = getNavMlistPosition("message");
            if (position2 < mList.size()) {
                mList.get(position2).setCount(common.getUnreadMessage(MainActivity.this) + "");//填入未读消息
            }
        }
        //判断ADPTER未销毁时才执行,reloadViewData
        if (mMainNavAdpter != null) {
            // Each resume resets the flag and redraws the grid, so a changed count shows up.
            mMainNavAdpter.setIssecond(false);
            mMainNavAdpter.notifyDataSetChanged();
        }
    }

    /**
     * 对数据库内容进行操作
     */
    public void dbVersionMsg(String versionname){
        // Keeps the latest VersionMsg row in step with the given version name, stamped with the
        // current time and the release notes. It is called with the installed version after each
        // version check, and with the server version when the user accepts an update.
        try {
            // Only the last row returned is used. An empty table leaves versionMsg as it was from
            // an earlier call.
            List<VersionMsg> list = db.findAll(Selector.from(VersionMsg.class));
            if (list != null && list.size() > 0)
                versionMsg = list.get(list.size()-1);
            //创建时间
            Date date = new Date(System.currentTimeMillis());
            // The format is "yyyy-MM-dd HH:mm:ss", giving values such as "2000-01-31 13:05:00".
            String datetime = formatter.format(date);
            if(versionMsg != null){
                // A row already matching this version name is left untouched, so repeated checks
                // do not reset the notes or the read flag.
                if(!versionMsg.getSversion().equals(versionname)){
                    versionMsg.setSversion(versionname);
                    versionMsg.setCreated(datetime);
                    versionMsg.setMessage(Describe+"");
                    versionMsg.setRead(false);
                    // Describe + "" stores the text "null" when no notes have been parsed yet.
                    db.save(versionMsg);
                }
            }else{
                // The first call on an empty table creates the row and marks it unread.
                versionMsg = new VersionMsg();
                versionMsg.setRead(false);
                versionMsg.setCreated(datetime);
                versionMsg.setSversion(versionname);
                versionMsg.setMessage(Describe+"");
                db.save(versionMsg);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Cancels both pending requests before teardown so their callbacks do not touch views of a
     * destroyed activity. The unregister pairs with registerReceiver in init.
     */
    @Override
    protected void onDestroy() {
        //退出activity前关闭http请求
        if (httpHandler != null) {
            httpHandler.cancel();
        }
        if (httpHandler2 != null) {
            httpHandler2.cancel();
        }
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    /**
     * Created while the activity is being built on the main thread, so handleMessage runs on the
     * UI thread. That lets it close the progress dialog and start the installer.
     */
    Handler handler2 = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // pd is set in the update dialog's accept handler before downFile runs, so it is not
            // null when this message arrives.
            pd.cancel();
            update();
        }
    };

    /**
     * Asks whether to update. Accepting records the server version, prepares a spinner dialog and
     * starts the download; declining does nothing.
     */
    public void doNewVersionUpdate() {
        Dialog dialog = new AlertDialog.Builder(this)
                .setTitle("软件更新")
                .setMessage("发现有新版本是否更新")
                // 设置内容
                .setPositiveButton("更新",// 设置确定按钮
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Stores the new version name with the release notes before the
                                // download starts.
                                dbVersionMsg(netVersion);
                                pd = new ProgressDialog(MainActivity.this);
                                pd.setTitle("正在下载");
                                pd.setMessage("请稍后。。。");
                                pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                // apkUrl comes from the same version reply that opened this
                                // dialog.
                                downFile(apkUrl);
                            }
                        })
                .setNegativeButton("暂不更新",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).create();// 创建
        // 显示对话框
        dialog.show();
    }

    /**
     * Streams the APK to external storage on a new thread. When it finishes, the UI thread checks
     * and installs the file; on any error it closes the spinner and shows a failure toast.
     */
    public void downFile(final String url) {
        // Shown on the calling UI thread before the worker starts. Only the UI thread closes it,
        // either in handler2 or in the catch below.
        pd.show();
        new Thread() {

            @Override
            public void run() {
                // A blocking HTTP GET. This is why the work runs off the main thread.
                HttpClient hc = new DefaultHttpClient();
                HttpGet get = new HttpGet(url);
                try {
                    HttpResponse hr = hc.execute(get);
                    HttpEntity he = hr.getEntity();
                    long length = he.getContentLength();
                    InputStream is = he.getContent();
                    FileOutputStream fileOutputStream = null;
                    if (is != null) {
                        // The file is overwritten on every download, so only one update package
                        // exists at a time.
                        File file = new File(

                                Environment
                                        .getExternalStorageDirectory(),
                                UPDATE_SERVERAPK);
                        fileOutputStream = new FileOutputStream(
                                file);

                        // Copies the body in 1024-byte chunks until read returns -1.
                        byte[] b = new byte[1024];
                        int charb = -1;
                        int count = 0;
                        while ((charb = is.read(b)) != -1) {
                            fileOutputStream.write(b, 0, charb);
                            count += charb;

                        }

                    }
                    // If the content stream was null, fileOutputStream is still null here. The
                    // flush then throws and the catch reports a failed download.
                    fileOutputStream.flush();
                    if (fileOutputStream != null) {
                        fileOutputStream.close();
                    }
                    // Passes control back to the UI thread through handler2, which closes the
                    // dialog and calls update.
                    down();
                } catch (Exception e) {
                    e.printStackTrace();
                    // Errors go to the UI thread because the dialog and toast must be touched
                    // there.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            pd.cancel();
                            T.showShort(MainActivity.this, "下载失败");
                        }
                    });
                }
            }
        }.start();

    }

    /**
     * Sends an empty message to handler2 from a short-lived thread. Handler.sendMessage is
     * thread-safe, and the handler's looper delivers it on the main thread.
     */
    public void down() {
        new Thread() {
            @Override
            public void run() {
                Message message = handler2.obtainMessage();
                handler2.sendMessage(message);
            }

        }.start();
    }

    /**
     * 更新升级
     */
    public void update() {
        // Opens the downloaded APK with the system installer. It does so only after checking that
        // the package matches this app.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The flag starts the installer in a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        File url = new File(android.os.Environment
                .getExternalStorageDirectory(), UPDATE_SERVERAPK);
        // A package that fails the check is deleted so it cannot be installed later, and only a
        // toast is shown.
        if (!isSignedLikeThisApp(url)) {
            url.delete();
            T.showShort(MainActivity.this, "更新包校验失败");
            return;
        }
        intent.setDataAndType(

                Uri.fromFile(url),
                "application/vnd.android.package-archive");
        startActivity(intent);
    }

    /**
     * 校验安装包与当前应用的包名和签名一致
     */
    private boolean isSignedLikeThisApp(File apk) {
        // Returns true only when the archive can be parsed, carries signatures, has this app's
        // package name and has the same signatures. Any exception counts as a failed check.
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            // An unreadable archive, an unsigned one or another package's APK fails here without
            // comparing signatures.
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || !getPackageName().equals(archive.packageName)) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            // Arrays.equals needs the same number of signatures, each equal to its counterpart in
            // the same order.
            return Arrays.equals(archive.signatures, installed.signatures);
        } catch (Exception e) {
            e.printStackTrace();
            // An error while reading either package counts as a mismatch, so update deletes the
            // file.
            return false;
        }
    }

    /**
     * Banner taps are accepted but do nothing.
     */
    @Override
    public void onBannerItemClick(BGABanner banner, View view, Object model, int position) {

    }

    /**
     * 加载ImageView时图片适配器
     */
    @Override
    public void fillBannerItem(BGABanner banner, View view, Object model, int position) {
        // Loads each banner URL into its ImageView with Glide. The holder drawable shows while
        // loading and on errors.
        Glide.with(this)
                .load(model)
                .placeholder(R.drawable.holder)
                .error(R.drawable.holder)
                .into((ImageView) view);
    }

    /**
     * 刷新轮播图
     */
    public void refreshSlider(){
        // The number of banner paths picks the layout. Zero shows the holder image, one uses the
        // single ImageView, and two or more use the fading banner.
        if(sliderImgUrls.size()>0){
            // A single image skips the carousel and loads into the static ImageView through
            // BitmapUtils.
            if(sliderImgUrls.size()==1){
                default_siler.setVisibility(View.VISIBLE);
                mAlphaBanner.setVisibility(View.GONE);
                bitmapUtils.display(default_siler, getUrl(sliderImgUrls.get(0)));
            }else{
                default_siler.setVisibility(View.GONE);
                mAlphaBanner.setVisibility(View.VISIBLE);
                //渐变式轮播图
                List<String> imgResources = new ArrayList<>();
                // Each stored path is turned into a full URL before going to the banner.
                // fillBannerItem then receives these URLs as its model.
                for (String imgPath : sliderImgUrls) {
                    imgResources.add(getUrl(imgPath));
                }
                mAlphaBanner.setAdapter(this);
                mAlphaBanner.setData(imgResources, null);
            }
        }else{
            // With no banners, the static ImageView shows the holder drawable.
            default_siler.setVisibility(View.VISIBLE);
            mAlphaBanner.setVisibility(View.GONE);
            default_siler.setImageResource(R.drawable.holder);
        }
        //在启动了service的情况下
        if (MessageService.isStartService) {
            // When the service is already running, loading the menu is the cue to hide the cover.
            // Otherwise the first message-count broadcast or a network failure hides it.
            if (rlImage.getVisibility() != View.GONE) {
                rlImage.setVisibility(View.GONE);
            }
        }
    }
    /*
     * 通过url获取网络图片Bitmap对象
     */
    public Bitmap returnBitMap(String url) {
        // Downloads and decodes an image, blocking the calling thread. It returns null if the URL
        // is null, empty or has no "http" in it, or if an IOException occurs.
        URL myFileUrl = null;
        Bitmap bitmap = null;

        // "http" may appear anywhere in the string, so this also accepts URLs whose scheme is
        // https.
        if (url != null && !"".equals(url) && url.indexOf("http") != -1) {
            try {
                myFileUrl = new URL(url);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            try {
                HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
                conn.setDoInput(true);
                conn.connect();
                InputStream is = conn.getInputStream();
                // BitmapFactory returns null when the stream is not a decodable image, and that
                // null is returned as is.
                bitmap = BitmapFactory.decodeStream(is);
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    /**
     * 查找消息未读条数对应角标位置
     */
    private int getNavMlistPosition(String s){
        // A linear scan returning the index of the first item whose app code equals s. With codes
        // [contact, message, map], "message" gives 1, while "x" or null gives 3, the list size.
        int i = 0;
        for (MainNav mn:mList ) {
            String Val = mn.getVal();
            String appCode = getAppCode(Val);
            // Every item's value goes through getAppCode, so s must be a parsed code such as
            // "message", not a raw value.
            if(appCode.equals(s)){
                break;
            }
            i++;
        }
        // Callers must check the result against mList.size() before calling get, as refresh and
        // onResume do.
        return i;
    }
}
