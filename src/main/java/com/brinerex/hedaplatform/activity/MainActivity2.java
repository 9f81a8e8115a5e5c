/*
 * Hosts the main tabbed screen. It builds four fragments: the main, message and alarm fragments
 * are added at creation, and the mine fragment is added the first time its tab is chosen. Tab
 * clicks and notification flags in onResume hide and show them through the static currentTabIndex.
 * A registered broadcast receiver and every resume refresh the unread message and task badges
 * through Common. Creation also starts MessageService, initialises JPush, asks for storage, camera
 * and location permissions via EasyPermissions and fetches the user id for the stored token. The
 * first resume of each instance asks the server for the latest Android version, records the
 * installed version in the local VersionMsg table and may show an update prompt.
 */
package com.brinerex.hedaplatform.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.google.gson.Gson;
import com.brinerex.hedaplatform.R;
import com.brinerex.hedaplatform.Service.MessageService;
import com.brinerex.hedaplatform.fragment.AlarmFragment;
import com.brinerex.hedaplatform.fragment.ContactFragment;
import com.brinerex.hedaplatform.fragment.MainFragment;
import com.brinerex.hedaplatform.fragment.MessageFragment;
import com.brinerex.hedaplatform.fragment.MineFragment;
import com.brinerex.hedaplatform.fragment.ScadaMainFragment;
import com.brinerex.hedaplatform.fragment.TaskTopicFragment;
import com.brinerex.hedaplatform.listener.ActivityCallBridge;
import com.brinerex.hedaplatform.model.VersionMsg;
import com.brinerex.hedaplatform.unity.BaseUtil;
import com.brinerex.hedaplatform.unity.Common;
import com.brinerex.hedaplatform.unity.Config;
import com.brinerex.hedaplatform.unity.NetUtil;
import com.brinerex.hedaplatform.unity.T;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class MainActivity2 extends BaseActivity implements ActivityCallBridge.OnMethodCallback, EasyPermissions.PermissionCallbacks  {

    public static final int MESSAGE_BLUETOOTH = 6;
    public static final int MESSAGE_DEVICE_NAME = 4;
    private static final int MESSAGE_READ = 2;
    private static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_TOAST = 5;
    private static final int MESSAGE_WRITE = 3;
    /**
     * Request codes handed to EasyPermissions; its result comes back through
     * onRequestPermissionsResult, and the method annotated with the same code is run again once
     * the permission is granted.
     */
    private static final int RC_CAMERA_PERM = 123;
    private static final int RC_LOCATION_CONTACTS_PERM = 124;
    private static final int RC_EXTERNAL_STORAGE = 126;
    private static final int RC_SETTINGS_SCREEN = 125;

    @ViewInject(R.id.tab)
    private LinearLayout llTab;
    @ViewInject(R.id.unread_msg)
    private TextView tvMsgNo;
    @ViewInject(R.id.unread_tsk)
    private TextView tvtskNo;
    @ViewInject(R.id.rl_fragment)
    private RelativeLayout rlFragment;

    private ImageView[] imTabs;
    private RelativeLayout[] mTabs;
    private Fragment[] fragments;
    private Common common = new Common();
    private AlarmFragment alarmFragment;
    private MessageFragment messageFragment;
    private MainFragment mainFragment;
    private MineFragment mineFragment;
    private TaskTopicFragment taskTopicFragment;
    private Gson gson= new Gson();
    private ScadaMainFragment scadaMainFragment;

    /**
     * Static, so its value outlives this instance; onDestroy puts it back to 0 so a new instance
     * starts on the home tab, which is the one shown at creation.
     */
    public static int currentTabIndex = 0;
    public static boolean ISCHANGESYSTEM = false;
    public static MainActivity2 instance = null;
    private RelativeLayout rlImage;
    private ImageView ivMain;
    /**
     * When true together with currentTabIndex 1 or 2, the next onResume forces that tab visible
     * and then clears the flag.
     */
    public static boolean isfromnotice = false;
    public static boolean isForeground = true;
    private messageCountReceiver receiver;
    private DbUtils db;
    private VersionMsg versionMsg;
    private String toastVersion;

    public static boolean isShowVersion = false;
    private String netVersion;
    /**
     * Makes the version check in onResume run only on the first resume of each instance.
     */
    public boolean isRemind =false;
    private ActivityCallBridge mBridge;
    private HttpHandler<String> httpHandler2 = null;
    private String UPDATE_SERVERAPK = "ApkUpdateAndroid.apk";
    private SimpleDateFormat formatter = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss");
    private String Describe;
    private ProgressDialog pd = null;
    public static String apkUrl;
    public static String uid;
    /**
     * 任务更新消息广播
     *
     */
    public class messageCountReceiver extends BroadcastReceiver {
        /**
         * Both actions registered in initBroadCast end here; any exception from the badge refresh
         * is swallowed so a bad broadcast cannot crash the screen.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                common.refreshNo(MainActivity2.this,tvMsgNo,tvtskNo);
            } catch (Exception e) {

            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main2);
        ViewUtils.inject(this);
        MainActivity2.instance = this;
        db = DbUtils.create(this);
        Intent intent = new Intent(this, MessageService.class);
        startService(intent);
        JPushInterface.init(getApplicationContext());
        initBroadCast();
        initView();
        // Map data is loaded only while ContactFragment.PERSONINFO holds at most 100 entries.
        if (ContactFragment.PERSONINFO.size()<=100){
        common.getMapData(this);
       }

        // Must run after initView, because the fragments array reads the fragment fields that
        // initView creates; before that they are null.
        firstReflesh();
        // After a recreation, e.g. a rotation, the restored fragments give way to the new ones.
        FragmentTransaction initTrx = getSupportFragmentManager().beginTransaction();
        for (Fragment old : getSupportFragmentManager().getFragments()) {
            initTrx.remove(old);
        }
        // Only the main, message and alarm fragments are added here, with main visible; the mine
        // fragment is added lazily by onTabClicked the first time tab 3 is chosen.
        initTrx
                .add(R.id.fragment_container, mainFragment)
                .show(mainFragment)
                .add(R.id.fragment_container, messageFragment)
                .hide(messageFragment)
                .add(R.id.fragment_container, alarmFragment)
                .hide(alarmFragment)
                .commit();
        //获得单例
        mBridge= ActivityCallBridge.getInstance();
        // Registers this activity so that doMethod receives the bridge's show or hide tab bar
        // requests.
        mBridge.setOnMethodCallback(this);

        //检查读写权限
        externalstorageTask();
        //检查相机 拍照吧
        cameraTask();
        //检查地图权限
        locationAndContactsTask();
        // Runs after the permission requests. Those requests do not block, so this network call
        // starts while any permission dialog is still open.
        getTokenInfo(this);
    }

    /**
     * Posts {"Token": stored token} as a UTF-8 JSON body; an empty string is sent if no token is
     * stored. The reply is handled asynchronously, and a failed request is ignored.
     */
    public void  getTokenInfo(Context activity) {
        pref= PreferenceManager.getDefaultSharedPreferences(activity);
        try{
            RequestParams params = NetUtil.getJsonRequestParams();
            String  myString = new JSONStringer()
                    .object()
                    .key("Token")
                    .value(pref.getString("token",""))
                    .endObject()
                    .toString();
            params.setBodyEntity(new StringEntity(myString,
                    "UTF-8"));
            NetUtil.getHttpUtils().send(HttpRequest.HttpMethod.POST, getUrl("/hd/token/info.json"), params, new RequestCallBack<String>() {
                        @Override
                        public void onSuccess(ResponseInfo<String> responseInfo) {
                            String data = responseInfo.result;
                            try {
                                JSONObject jsonObject = new JSONObject(data);
                                int Code = jsonObject.optInt("Code");
                                // Only on Code 0 are the static uid and the "loginUser" preference
                                // (from the response's "nm") updated; any other code leaves both
                                // unchanged.
                                if (Code == 0) {
                                    JSONObject resp = jsonObject.optJSONObject("Response");
                                    uid=resp.optString("uid");
                                    String name=resp.optString("nm");
                                    editor.putString("loginUser", name);
                                    editor.apply();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(HttpException e, String s) {
                        }
                    }
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initView() {
        messageFragment = new MessageFragment();
        alarmFragment = new AlarmFragment();
        mainFragment = new MainFragment();
        mineFragment = new MineFragment();
        ivMain=(ImageView) findViewById(R.id.iv_main);
        rlImage=(RelativeLayout) findViewById(R.id.rl_image);
        // The arrays have five slots but only indices 0 to 3 are filled, matching the four tab ids
        // mapped in onTabClicked.
        mTabs = new RelativeLayout[5];
        mTabs[0] = (RelativeLayout) findViewById(R.id.home);
        mTabs[1] = (RelativeLayout) findViewById(R.id.message);
        mTabs[2] = (RelativeLayout) findViewById(R.id.task);
        mTabs[3] = (RelativeLayout) findViewById(R.id.set);
        imTabs = new ImageView[5];
        imTabs[0] = (ImageView) findViewById(R.id.iv_home);
        imTabs[1] = (ImageView) findViewById(R.id.iv_message);
        imTabs[2] = (ImageView) findViewById(R.id.iv_task);
        imTabs[3] = (ImageView) findViewById(R.id.iv_set);
        //把第一个tab设为选中状态
        mTabs[0].setSelected(true);

    }

    /**
     * 注册消息广播
     */
    private void initBroadCast() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.brinerex.hedaplatform.MESSAGE");
        filter.addAction("com.brinerex.hedaplatform.TASK");
        // Priority matters only for ordered broadcasts; both actions lead to the same badge
        // refresh.
        filter.setPriority(1000);
        receiver = new messageCountReceiver();
        // The receiver is unregistered in onDestroy; both calls must stay paired.
        registerReceiver(receiver, filter);
    }

    public void onTabClicked(View view) {
        MobclickAgent.onEvent(this, "click");
        // If no user id has been fetched yet, every tab click asks Common for token info again.
        if (uid ==null ||"".equals(uid)){
           common.getTokenInfo(this);
        }
        // Tab ids map to indices home 0, message 1, task 2, set 3; fragments holds main, message,
        // alarm and mine in that order, so the task tab shows alarmFragment. An unknown id leaves
        // index at its previous value.
        switch (view.getId()) {
            case R.id.home:
                index = 0;
                break;
            case R.id.task:
                index = 2;
                break;
            case R.id.message:
                index = 1;
                break;
            case R.id.set:
                index = 3;
                break;
        }
        // Example: from home (0) clicking message sets index 1, hides fragments[0] and shows
        // fragments[1]; clicking the current tab instead calls onResume on that fragment directly
        // so it refreshes in place.
        if (index != currentTabIndex) {
            FragmentTransaction trx = getSupportFragmentManager()
                    .beginTransaction();
            trx.hide(fragments[currentTabIndex]);
            if (!fragments[index].isAdded()) {
                trx.add(R.id.fragment_container, fragments[index]);
            }
            trx.show(fragments[index]).commit();
        }else {
            fragments[index].onResume();
        }
        mTabs[currentTabIndex].setSelected(false);

        mTabs[index].setSelected(true);
        currentTabIndex = index;
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        currentTabIndex = 0;
        super.onDestroy();
    }

    /**
     * Each resume tags Config.TO_CONTACT as "HOME", clears notifications, and refreshes badges at
     * the end so counts are current whichever branch runs.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Config.TO_CONTACT="HOME";
        MobclickAgent.onResume(this);
        common.cleanNotification(this);
        // Shows only the tab the notification flag asks for, and syncs the tab highlight to match,
        // since the last tab shown may differ.
        if (currentTabIndex == 1 && isfromnotice) {
            getSupportFragmentManager().beginTransaction()
                    .hide(fragments[0])
                    .hide(fragments[2])
                    .hide(fragments[3])
                    .show(fragments[1])
                    .commit();
            mTabs[0].setSelected(false);
            mTabs[2].setSelected(false);
            mTabs[3].setSelected(false);
            mTabs[1].setSelected(true);
            isfromnotice = false;
        } else if (currentTabIndex == 2 && isfromnotice) {
            isfromnotice = false;
            getSupportFragmentManager().beginTransaction()
                    .hide(fragments[0])
                    .hide(fragments[1])
                    .hide(fragments[3])
                    .show(fragments[2])
                    .commit();
            mTabs[0].setSelected(false);
            mTabs[1].setSelected(false);
            mTabs[3].setSelected(false);
            mTabs[2].setSelected(true);
        } else {
            // Without a notification redirect, currentTabIndex takes the last tab clicked, which
            // starts at 0.
            currentTabIndex = index;
        }
        if (rlImage.getVisibility() != View.GONE) {
            rlImage.setVisibility(View.GONE);
        }
        // Also sets MessageService.isgetpersons on that first resume.
        if (!isRemind) {
            verifyVersion();
            isRemind = true;
            MessageService.isgetpersons=true;
        }
        common.refreshNo(this,tvMsgNo,tvtskNo);
    }

    /**
     * 检查新版本
     */
    private void verifyVersion() {
        // Posts {"Code":"hddz"} to the version endpoint. Code 0 hands the Android version to
        // upDateVersion, Code 99999 shows the server's Message text, and a transport failure shows
        // the network error toast.
        try {

            String url = "https://www.app-server.example/api/1.1/app/version";
            RequestParams params = NetUtil.getJsonRequestParams();
            String  myString = new JSONStringer()
                    .object()
                    .key("Code")
                    .value("hddz")
                    .endObject()
                    .toString();
            params.setBodyEntity(new StringEntity(myString,
                    "UTF-8"));

            Log.d("myString",myString);
            httpHandler2 = NetUtil.getHttpUtils().send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {
                        @Override
                        public void onSuccess(ResponseInfo<String> responseInfo) {
                            String data = responseInfo.result;
                            Log.d("ver",data);
                            try {
                                JSONObject jsonObject = new JSONObject(data);
                                int Code = jsonObject.optInt("Code");
                                if (Code == 0) {
                                    JSONObject resp = jsonObject.optJSONObject("Response");
                                    netVersion =resp.optJSONObject("Android").optString("Version");
                                    /** 获取apk文件的下载地址*/
                                    apkUrl = "https://www.app-server.example"+resp.optJSONObject("Android").optString("Url");
                                    String  describe = resp.optJSONObject("Android").optString("Describe");
                                    // The description uses "&" as a line separator, e.g. "Fix
                                    // A&Fix B" becomes two lines; it is stored in Describe before
                                    // upDateVersion runs, so dbVersionMsg saves this text.
                                    Describe =describe.replace("&", "\n");
                                    upDateVersion(netVersion);
                                } else if (Code == 99999) {
                                    T.showShort(MainActivity2.this,jsonObject.optString("Message"));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(HttpException e, String s) {
                            T.showShort(MainActivity2.this,getResources().getString(R.string.network_error));
                        }
                    }
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called with the installed app version. A row is written only when that version is newer than
     * the "versionname" preference (default "0.0"); that preference is then set to it, so the same
     * version is recorded only once. Example: stored "1.2", version "1.3" gives compare < 0, a row
     * is written, and the next call with "1.3" compares equal and skips.
     */
    public void dbVersionMsg(String version){
        try {
            if (BaseUtil.compareVersion(pref.getString("versionname", "0.0"), version) < 0) {
                List<VersionMsg> list = db.findAll(Selector.from(VersionMsg.class));
                if (list != null && list.size() > 0)
                    versionMsg = list.get(list.size() - 1);
                Date date = new Date(System.currentTimeMillis());
                String datetime = formatter.format(date);
                if (versionMsg != null) {
                    if (!versionMsg.getSversion().equals(version)) {
                        versionMsg.setSversion(version);
                        versionMsg.setCreated(datetime);
                        versionMsg.setMessage("" + Describe);
                        versionMsg.setRead(false);
                        db.save(versionMsg);
                    }
                } else {
                    versionMsg = new VersionMsg();
                    versionMsg.setRead(false);
                    versionMsg.setCreated(datetime);
                    versionMsg.setSversion(version);
                    versionMsg.setMessage("" + Describe);
                    db.save(versionMsg);
                }
                editor.putString("versionname", version);
                editor.commit();
                // A new or changed unread version row can change the badge counts, so they are
                // refreshed right after saving.
                common.refreshNo(this,tvMsgNo,tvtskNo);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void upDateVersion(String netVersion){
        String appVersion = BaseUtil
                .getAppVersionName(MainActivity2.this);
        // Records the installed version before comparing it with netVersion; only what follows
        // uses the server version.
        dbVersionMsg(appVersion);
        // Versions are compared part by part, e.g. "1.10" is newer than "1.9". The update prompt
        // appears only while "toastVersion" is empty; storing netVersion next keeps this condition
        // false until that preference is cleared.
        if (BaseUtil.compareVersion(netVersion, appVersion) > 0 &&
                "".equals(pref.getString("toastVersion", ""))) {
            editor.putString("toastVersion", netVersion);
            editor.commit();
            common.doNewVersionUpdate(this);
        }
        // Set to true when the installed version is older than the server's; nothing in this class
        // sets it back to false.
        if (BaseUtil.compareVersion(appVersion, netVersion) < 0){
            isShowVersion = true;
        }
    }

    /**
     * Tab chosen by the last onTabClicked; its starting value 0 matches the home tab shown at
     * creation.
     */
    private int index;

    /**
     * 初始化片段
     */
    private void firstReflesh() {
        // The array order fixes which fragment each tab index shows; taskTopicFragment is created
        // but not placed in it.
        taskTopicFragment = new TaskTopicFragment();
        fragments = new Fragment[] {mainFragment, messageFragment, alarmFragment,mineFragment };
    }

    /**
     * Type 0 shows the tab bar and gives the fragment area a 40dp bottom margin so content ends
     * above the bar. Any other value hides the bar and lets the content fill the screen.
     */
    @Override
    public void doMethod(Integer type) {
        if (type==0) {
            llTab.setVisibility(View.VISIBLE);
            rlFragment.setLayoutParams(new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            ((ViewGroup.MarginLayoutParams) rlFragment.getLayoutParams()).setMargins(0, 0, 0, common.dip2px(this,40));
        }else{
            llTab.setVisibility(View.GONE);
            rlFragment.setLayoutParams(new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Starts true, so both back-key branches report the key as consumed; only other keys defer
        // to the superclass result.
        boolean isFrognment = true;
        //当前tab为scada且不是原生页面时，返回键交给scadaMainFragment处理
        if (keyCode == KeyEvent.KEYCODE_BACK && currentTabIndex==2 && !pref.getBoolean("isnative",false))  {
            scadaMainFragment.onKeyDown(keyCode, event);
        }else if (keyCode == KeyEvent.KEYCODE_BACK){
            // Outside that case, back closes this activity directly.
            finish();
        }else{
            isFrognment = super.onKeyDown(keyCode, event);
        }
        return isFrognment;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // EasyPermissions sorts the results into onPermissionsGranted or onPermissionsDenied and
        // reruns the matching @AfterPermissionGranted method.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {

    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // (Optional) Check whether the user denied permissions and checked NEVER ASK AGAIN.
        // This will display a dialog directing them to enable the permission in app settings.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this, getString(R.string.rationale_ask_again))
                    .setTitle(getString(R.string.title_settings_dialog))
                    .setPositiveButton(getString(R.string.setting))
                    .setNegativeButton(getString(R.string.cancel), null /* click listener */)
                    .setRequestCode(RC_SETTINGS_SCREEN)
                    .build()
                    .show();
        }
    }
    /**
     * 相机权限
     */
    @AfterPermissionGranted(RC_CAMERA_PERM)
    public void cameraTask() {
        // Requests the permission only when it is missing. After a grant the annotation reruns
        // this method, which then finds the permission held and does nothing.
        if (!EasyPermissions.hasPermissions(this, Manifest.permission.CAMERA)) {
            // Ask for one permission
            EasyPermissions.requestPermissions(this, getString(R.string.rationale_camera),
                    RC_CAMERA_PERM, Manifest.permission.CAMERA);
        }
    }
    /**
     * 读写SD卡权限
     */
    @AfterPermissionGranted(RC_EXTERNAL_STORAGE)
    public void externalstorageTask() {
        // Same pattern as cameraTask, for external storage writes.
        String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (!EasyPermissions.hasPermissions(this, perms)) {
            // Ask for one permission
            EasyPermissions.requestPermissions(this, getString(R.string.rationale_exstore_contacts),
                    RC_EXTERNAL_STORAGE, perms);
        }
    }
    /**
     * 位置权限
     */
    @AfterPermissionGranted(RC_LOCATION_CONTACTS_PERM)
    public void locationAndContactsTask() {
        // Same pattern as cameraTask; only fine location is requested despite the method's name.
        String[] perms = {Manifest.permission.ACCESS_FINE_LOCATION};
        if (!EasyPermissions.hasPermissions(this, perms)) {
            // Ask for one permission
            EasyPermissions.requestPermissions(this, getString(R.string.rationale_location_contacts),
                    RC_LOCATION_CONTACTS_PERM, perms);

        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with MobclickAgent.onResume in onResume so the analytics session brackets each
        // visible period.
        MobclickAgent.onPause(this);
    }

}
