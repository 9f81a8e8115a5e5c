/*
 * Drives the app's home screen and the screens it opens under Robolectric, against a stub HTTP
 * server whose served data a test may edit before signing in. A test signs in through TestSupport,
 * then openMain builds MainActivity2, waits for the home grid to fill and drains the queue of
 * started activities, so each later next() returns only what the test itself started. Helpers find
 * grid items by name, tap them, read badges, build the activity a started intent names, and read
 * web view state through ShadowWebView. The server is reset before and after each test, because
 * tests edit its live data.
 */
package com.brinerex.hedaplatform;

import static com.brinerex.hedaplatform.TestSupport.app;
import static com.brinerex.hedaplatform.TestSupport.prefs;
import static com.brinerex.hedaplatform.TestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.*;
import android.content.pm.*;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.*;

import com.brinerex.bi.activity.CabinLandAtivity;
import com.brinerex.hedaplatform.activity.*;
import com.brinerex.hedaplatform.model.MainNav;
import com.brinerex.hedaplatform.model.RunState;
import com.brinerex.hedaplatform.unity.Common;
import com.brinerex.hedaplatform.zxing.camera.CaptureActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.handmark.pulltorefresh.library.*;

import java.io.*;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import cn.com.reformer.rfBleService.BleService;
import me.nereo.multi_image_selector.MultiImageSelectorActivity;

import org.json.JSONArray;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

/** Home tab, menu codes, duty schedule, QR scan, the web-app container and its bridge, version update and BI. */
@RunWith(RobolectricTestRunner.class)
public class HomeMenuTest {
    /**
     * Two sign-in phone numbers and a unit id: ONE signs in with no unit id, MANY with a unit id
     * chosen per test, and WEST is one such id, also looked up through unit().
     */
    private static final String ONE = "13800000001", MANY = "13800000002", WEST = "5514076f42de3814dd180529";
    private StubServer server;
    /**
     * base is the stub server's http prefix that expected page URLs start with; token is set by
     * home() and appears in expected query strings and request matchers.
     */
    private String base, token;
    /**
     * The home activity from the latest openMain; grid, tap and badge all read from it.
     */
    private MainActivity2 main;

    @Before
    public void setUp() {
        // The server instance comes from TestSupport, and reset() restores its defaults so data
        // edited by an earlier test is not served here.
        server = TestSupport.server();
        server.reset();
        base = "http://" + server.address();
        // Reported as mounted because the download, upload and update paths below write files to
        // external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() throws Exception {
        server.reset(); // some tests change the live data
        TestSupport.reset();
    }

    /**
     * Signs in with a phone number and an optional unit id, keeps the returned token for expected
     * URLs, then opens the home screen.
     */
    private void home(String phone, String cid) throws Exception {
        token = TestSupport.signIn(phone, cid);
        openMain();
    }

    /** The main screen, once its home grid shows the menu. */
    private void openMain() throws Exception {
        // setup() runs the activity through create, start and resume before the wait below polls
        // for the menu.
        main = Robolectric.buildActivity(MainActivity2.class).setup().get();
        waitFor("the home menu", () -> grid().getAdapter() != null && grid().getAdapter().getCount() > 0);
        // Drains every intent queued while opening, so the first next() after a tap returns only
        // what that tap started.
        while (next() != null) {
            // drop what opening started
        }
    }

    /**
     * Looked up on each call, so after a second home() it follows the new main activity.
     */
    private AdapterView<?> grid() {
        return (AdapterView<?>) main.findViewById(R.id.gv_nav);
    }

    /**
     * Linear search by MainNav name; returns -1 when no item matches, which tap asserts against
     * and the first test uses to show an item is absent from the grid.
     */
    private int position(String name) {
        for (int i = 0; i < grid().getAdapter().getCount(); i++) {
            if (name.equals(((MainNav) grid().getAdapter().getItem(i)).getName())) {
                return i;
            }
        }
        return -1;
    }

    /** Taps the home item; returns the screen it starts (null if none). */
    private Intent tap(String name) {
        int i = position(name);
        assertTrue(name, i >= 0);
        // The position doubles as the item id; the view argument is null because the click is
        // dispatched to the listener without a row view.
        grid().performItemClick(null, i, i);
        return next();
    }

    private String badge(String name) {
        // Builds a fresh item view through the adapter instead of reading a laid-out child, then
        // reads its count badge.
        TextView c = (TextView) grid().getAdapter().getView(position(name), null, (ViewGroup) grid()).findViewById(R.id.tv_count);
        // A hidden badge reads as "", so a three-item check such as "3 1 " means the third item
        // shows no count.
        return c.getVisibility() == View.VISIBLE ? c.getText().toString() : "";
    }

    private static Intent next() {
        // Pops the next started intent from the application shadow; null when the queue is empty.
        return shadowOf(app()).getNextStartedActivity();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Activity> T open(Intent i) throws Exception {
        // Builds whatever activity class the intent's component names and passes the intent in;
        // the cast is unchecked, so the caller's type must match that class.
        return (T) Robolectric.buildActivity((Class<T>) Class.forName(i.getComponent().getClassName()), i).setup().get();
    }

    /**
     * Accepts either a View or an Activity, because the embedded web pane is a fragment view while
     * other screens are activities.
     */
    private static void click(Object v, int id) {
        (v instanceof View ? ((View) v).findViewById(id) : ((Activity) v).findViewById(id)).performClick();
    }

    private static int vis(Activity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static ShadowWebView web(Activity a) {
        return shadowOf((WebView) a.findViewById(R.id.wv_main));
    }

    private static void waitForPage(ShadowWebView w, String start) throws Exception {
        // Polls until the last loaded URL starts with the prefix; also used for the javascript:
        // URLs the app loads to call page callbacks.
        waitFor(start, () -> w.getLastLoadedUrl().startsWith(start));
    }

    private static String pref(String key) {
        return prefs().getString(key, null);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> m(Object o) {
        return (Map<String, Object>) o;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> l(Object o) {
        return (List<Object>) o;
    }

    private Map<String, Object> unit(String cid) {
        // Finds a unit by its Cid in the served data; the map returned is live, so a put changes
        // what the server sends next.
        for (Object u : l(server.data().get("units"))) {
            if (cid.equals(m(u).get("Cid"))) {
                return m(u);
            }
        }
        return null;
    }

    /** The home page's node of the served menu tree. */
    private Map<String, Object> homeMenu() {
        // Main menu node, its Children list, then its first entry; edits made here reach the
        // served menu tree.
        return m(l(m(m(server.data().get("menus")).get("main")).get("Children")).get(0));
    }

    @Test
    public void theHomeShowsTheUnitsMenuWithBadgesAndRefreshes() throws Exception {
        home(MANY, WEST);
        assertEquals("城西水务移动平台", text(main, R.id.main_title));
        assertEquals(4, ((GridView) grid()).getNumColumns());
        assertEquals(View.VISIBLE, vis(main, R.id.index_img));
        assertEquals(View.VISIBLE, vis(main, R.id.banner_main_alpha)); // two banners fade
        // The home page's web pane loads the home app from the unit's server.
        assertEquals(base + "/static/apps/home/index.html", web(main).getLastLoadedUrl());
        assertEquals("3 1 ", badge("泵站报警") + " " + badge("巡检任务") + " " + badge("管网地图")); // A10, by MId
        assertEquals(-1, position("通讯录")); // a tab of its own
        waitFor("the unread version note", () -> "1".equals(text(main, R.id.unread_msg)));

        unit(WEST).put("AppName", "城西水务");
        // Matches menu-tree requests carrying this session's token, the unit's Sn and the MId
        // "app".
        Predicate<Map<String, Object>> same = r -> token.equals(r.get("Token")) // what opening the home sent
                && unit(WEST).get("Sn").equals(r.get("Sn")) && "app".equals(r.get("MId"));
        // Counts matching requests made so far, so the check after the pull can tell a new request
        // from those sent on opening.
        int menus = TestSupport.carrying("/hd/menu/tree.json", same).size();
        // A pull-to-refresh on the nav scroll view reloads the menu and the unit's name.
        TestSupport.pull(main.findViewById(R.id.sv_nav), true);
        waitFor("the new title", () -> "城西水务".equals(text(main, R.id.main_title)));
        TestSupport.sent("/hd/menu/tree.json", menus, same); // the menu again
        // The refreshed name is also stored in the preferences.
        assertEquals("城西水务", pref("appName"));
    }

    @Test
    public void otherUnitsBadgesColumnsAndOneBanner() throws Exception {
        // A single banner replaces the defaults, so the fading pair stays hidden and the default
        // slider shows instead.
        m(m(server.data().get("menus")).get("main")).put("Banners", Arrays.asList("/upload/banner1.jpg"));
        home(MANY, "570dbd590bb9ab4e6cc5ad87"); // inspection to-dos (A11), three columns
        // " 4" means 工单受理 shows no badge and 事件上报 shows 4.
        assertEquals(" 4", badge("工单受理") + " " + badge("事件上报"));
        assertEquals(3, ((GridView) grid()).getNumColumns());
        assertEquals(View.VISIBLE, vis(main, R.id.default_siler));
        assertEquals(View.GONE, vis(main, R.id.banner_main_alpha));
        // Signing in again builds a new main activity and token for another unit with its own
        // badges.
        home(MANY, "578446848c637b07ccca1f5a"); // work orders (A9)
        assertEquals("2 2", badge("工单受理") + " " + badge("工单审核"));
    }

    @Test
    public void aConnectFailureRetriesOnTheOtherNetworkAndRefusalsAreShown() throws Exception {
        TestSupport.signIn(ONE);
        // url points at an unreachable local port while the LAN address points at the stub server,
        // so the first connection fails.
        prefs().edit().putString("url", "127.0.0.1:9").putString("doman_lan", server.address()).commit();
        openMain();
        // After opening, the two addresses are swapped: the one that answered is now kept as url.
        assertEquals(server.address() + " 127.0.0.1:9", pref("url") + " " + pref("doman_lan"));
        // An invalid token makes the next refresh a refused request whose message is shown as a
        // toast.
        prefs().edit().putString("token", "not-a-token").commit();
        TestSupport.pull(main.findViewById(R.id.sv_nav), true);
        waitFor("a refusal", () -> "登录已失效，请重新登录".equals(ShadowToast.getTextOfLatestToast()));
        // Setting the unit's Menu to "none" serves no menu, so the home screen opens without a
        // grid to wait for.
        unit("c1").put("Menu", "none");
        TestSupport.signIn(ONE);
        Robolectric.buildActivity(MainActivity2.class).setup();
        waitFor("no menu", () -> "未配置菜单".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void everyMenuCodeOpensItsScreen() throws Exception {
        // The first home item gets a scada code whose JSON parameters end up in three preferences,
        // checked after the loop.
        Map<String, Object> scada = m(l(homeMenu().get("Children")).get(0));
        scada.put("Val", "!scada?({\"areaId\":\"a1\",\"DTYPEId\":\"d1,d2\",\"STTYPEId\":\"3\"})");
        // Expected "info" extra for 视频监控 is the text between the first '{' and the last '}' of its
        // Val; for "a{b}c" that would be "b".
        String camera = (String) m(l(homeMenu().get("Children")).get(10)).get("Val");
        // Replaces the second item of the first section under 更多应用 with the 综合办公 entry, so that
        // section lists an item with children.
        l(m(l(m(l(homeMenu().get("Children")).get(21)).get("Children")).get(0)).get("Children"))
                .set(1, l(homeMenu().get("Children")).get(23)); // 综合办公 in 更多应用's section 管网
        home(ONE, null);
        String t = "token=" + token;
        // Each row is a home item name, the activity it must start, then pairs of extra key and
        // expected string value.
        Object[][] table = {
                {"实时监测", MainScadaActivity2.class}, {"泵站报警", WarnListActivity.class},
                {"泵站地图", MapSewageTreatmentActivity.class}, {"水质采样", WaterWriteTopicActivity.class},
                {"巡检任务", TaskXunjActivity.class}, {"观察点", TaskGuanCPointListActivity.class},
                {"检测点", TaskJianCPointListActivity.class}, {"管网地图", MapActivity.class},
                {"附近站点", NearMainActivity.class}, {"管网流向", FlowDirectionActivity.class},
                {"视频监控", VideoSourceActivity.class, "info", camera.substring(camera.indexOf('{') + 1, camera.lastIndexOf('}'))},
                {"隐患点", TroubleReportMainActivity.class}, {"文件管理", FileManagementActivity.class},
                {"门禁", DoorManageActivity.class}, {"数据分析", com.brinerex.bi.activity.MainActivity.class},
                {"我的排班", ScadaMainActivity.class, "appUrl", base + "/static/apps/paiban/#!/mine?" + t, "title", "我的排班"},
                {"工单受理", ScadaMainActivity.class, "appUrl", base + "/static/apps/WO_Hotline/index.html#orderList?" + t, "title", "工单受理"},
                {"工作任务", ScadaMainActivity.class, "appUrl", base + "/static/apps/works/index.html?type=1&" + t, "title", "工作任务"},
                {"巡查地图", ScadaMainActivity.class, "appUrl", base + "/static/apps/yg/page/map/index.html?" + t, "title", "地图"},
                {"二次供水", ScadaMainActivity.class, "appUrl", "file:///android_asset/rcgsapp/index.html#/home?" + t, "title", "二次供水"},
                {"综合办公", ScadaMainActivity.class, "appUrl", base + "/static/apps/oa/index.html?" + t + "&title=" + Uri.encode("综合办公") + "&mid=m-oa"},
                {"更多应用", MenuActivity.class, "title", "更多应用"}, {"常用功能", MenuLevel2Activity.class, "title", "常用功能"}};
        // Binds the door screen's BLE service to a locally set-up instance so opening that screen
        // can connect.
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), BleService.class),
                Robolectric.setupService(BleService.class).onBind(null)); // the door controller's service
        for (Object[] row : table) {
            Intent i = tap((String) row[0]);
            assertEquals(row[0] + " opens", ((Class<?>) row[1]).getName(), i.getComponent().getClassName());
            // Steps over the key/value pairs that follow the name and class, two cells at a time.
            for (int k = 2; k < row.length; k += 2) {
                assertEquals(row[0] + " " + row[k], row[k + 1], i.getStringExtra((String) row[k]));
            }
            // The opened screen must either stay open or finish after starting another screen,
            // which next() then drains.
            assertTrue(row[0] + " shows", !open(i).isFinishing() || next() != null); // or hands over
        }
        assertEquals("a1|d1,d2|3", pref("NATIVE_SCADA_AREA_ID") + "|" + pref("NATIVE_SCADA_DTYPE_ID") + "|" + pref("NATIVE_SCADA_STTYPE_ID"));
        // Opening 综合办公 stores its children as JSON, whose first entry is 请假.
        assertEquals("请假", new JSONArray(pref("menuData")).getJSONObject(0).getString("Name"));
        // null means no screen started for a code the app does not know and that has no children.
        assertNull(tap("计划管理")); // an unknown code without children
        assertEquals("该功能暂未开放", ShadowToast.getTextOfLatestToast());

        MenuActivity m = open(tap("更多应用")); // sections 管网 and 办公, dispatched the same way
        assertEquals("管网", text(m, R.id.txt_P_name));
        click(m, R.id.ll_menu_c_1);
        assertEquals(WarnListActivity.class.getName(), next().getComponent().getClassName());
        // The second slot holds 综合办公, whose page URL carries its title and menu id.
        click(m, R.id.ll_menu_c_2); // an item with children: its page, with its id
        assertEquals(base + "/static/apps/oa/index.html?" + t + "&title=" + Uri.encode("综合办公") + "&mid=m-oa", next().getStringExtra("appUrl"));
        ((ViewGroup) m.findViewById(R.id.ll_menu)).getChildAt(1).findViewById(R.id.ll_menu_c_1).performClick();
        assertEquals(base + "/static/apps/notice/index.html?" + t, next().getStringExtra("appUrl"));
        ListView list = (ListView) open(tap("常用功能")).findViewById(R.id.lv_menu);
        list.performItemClick(null, 1, 1);
        assertEquals(TaskGuanCPointListActivity.class.getName(), next().getComponent().getClassName());
        // Row 2 is an entry with children, which this list does not open.
        list.performItemClick(null, 2, 2); // an entry with children is refused here
        assertNull(next());
        assertEquals("菜单配置不正确，请确认！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void myDutyScheduleOpensThePaibanPage() throws Exception {
        home(ONE, null);
        // The duty-schedule icon opens the paiban page in the web container with the session
        // token.
        click(main, R.id.pb);
        Intent i = next();
        assertEquals(base + "/static/apps/paiban/#!/mine?token=" + token, i.getStringExtra("appUrl"));
        assertEquals(i.getStringExtra("appUrl"), web(open(i)).getLastLoadedUrl());
    }

    @Test
    public void aScannedCodeOpensItsPageWithTheTokenForTheUnitsHost() throws Exception {
        home(ONE, null);
        // A 240 by 240 QR code holding a device page URL on the unit's own host.
        BitMatrix qr = new QRCodeWriter().encode(base + "/static/apps/device/index.html?id=7", BarcodeFormat.QR_CODE, 240, 240);
        click(main, R.id.iv_scan);
        Intent scan = next();
        // Opens the scanner with the intent the scan icon started, so its result can be handed
        // back to main later.
        Activity camera = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
        // The camera preview is the first child of the content view; its fake holder lets the test
        // fire the surface callbacks.
        ShadowSurfaceView.FakeSurfaceHolder preview = shadowOf((SurfaceView) ((ViewGroup) camera.findViewById(android.R.id.content)).getChildAt(0))
                .getFakeSurfaceHolder();
        for (SurfaceHolder.Callback c : preview.getCallbacks()) {
            // surfaceCreated is fired by hand so the scanner opens the camera and starts taking
            // preview frames.
            c.surfaceCreated(preview);
        }
        // a camera sends frame after frame: while the scanner is open, the next shows the code turned a further quarter
        for (int turn = 0; turn < 4 && !camera.isFinishing(); turn++) {
            // NV21 holds a full luma plane plus a half-size chroma plane: 640*480 = 307200 luma
            // bytes and 153600 chroma bytes, 460800 in all.
            byte[] frame = new byte[640 * 480 * 3 / 2]; // what the camera sees: a 640x480 NV21 preview frame, the code on white
            Arrays.fill(frame, (byte) 0xff);
            for (int i = 0; i < 240 * 240; i++) {
                int x = i % 240, y = i / 240;
                // Turn 1 reads the code's module (y, 239 - x), a quarter turn; turn 2 a half turn;
                // turn 3 three quarters.
                boolean dark = turn == 0 ? qr.get(x, y) : turn == 1 ? qr.get(y, 239 - x) : turn == 2 ? qr.get(239 - x, 239 - y) : qr.get(239 - y, x);
                // Only luma bytes are written, with the code centred: columns 200 to 439 ((640 -
                // 240) / 2 = 200) and rows 120 to 359 ((480 - 240) / 2 = 120).
                frame[(120 + y) * 640 + 200 + x] = (byte) (dark ? 0 : 0xff);
            }
            // The scanner's camera field is read by reflection so its preview callback can be fed
            // the frame.
            shadowOf((Camera) ReflectionHelpers.getField(camera, "camera")).invokePreviewCallback(frame);
        }
        assertTrue(camera.isFinishing());
        // Hands the scanner's result code and intent back to the home screen as its activity
        // result.
        shadowOf(main).receiveResult(scan, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        Intent page = next();
        // The token is joined with & because the scanned URL already has a query.
        assertEquals(base + "/static/apps/device/index.html?id=7&token=" + token, page.getStringExtra("appUrl"));
        assertEquals(page.getStringExtra("appUrl"), web(open(page)).getLastLoadedUrl());
        // the token goes only to the unit's own host
        assertEquals("https://www.example.org/a?x=1", scanned("https://www.example.org/a?x=1"));
        // A relative scanned path gets the unit's host prefixed, and the token follows the
        // trailing ? directly.
        assertEquals(base + "/b.html?token=" + token, scanned("/b.html?"));
    }

    /** Taps the scan icon; the scanner answers with the text. Returns the URL of the page opened. */
    private String scanned(String text) {
        click(main, R.id.iv_scan);
        Intent scan = next();
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        shadowOf(main).receiveResult(scan, CaptureActivity.RESULT_SCANNED, new Intent().putExtra(CaptureActivity.RESULT, text));
        return next().getStringExtra("appUrl");
    }

    @Test
    public void theWebContainerNavigatesItsPages() throws Exception {
        home(ONE, null);
        MenuActivity menu = open(tap("更多应用"));
        ((ViewGroup) menu.findViewById(R.id.ll_menu)).getChildAt(1).findViewById(R.id.ll_menu_c_1).performClick();
        ScadaMainActivity a = open(next());
        WebView wv = (WebView) a.findViewById(R.id.wv_main);
        ShadowWebView w = shadowOf(wv);
        assertEquals(base + "/static/apps/notice/index.html?token=" + token, w.getLastLoadedUrl());
        assertEquals("通知公告", text(a, R.id.tv_header_title));
        String chart = base + "/static/apps/notice/chart.html?rotate=true";
        // Builds a two-page history so that back and forward have somewhere to go.
        w.pushEntryToHistory(w.getLastLoadedUrl());
        w.pushEntryToHistory(chart); // the page opens another
        // Finishing a page whose URL has rotate=true shows the orientation button.
        w.getWebViewClient().onPageFinished(wv, chart);
        assertEquals(View.VISIBLE, vis(a, R.id.iv_change));
        click(a, R.id.iv_change);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
        click(a, R.id.iv_bar_refresh);
        click(a, R.id.iv_bar_back);
        click(a, R.id.iv_bar_next);
        // Refresh, back and next each call the web view exactly once.
        assertEquals("1 1 1", w.getReloadInvocations() + " " + w.getGoBackInvocations() + " " + w.getGoForwardInvocations());
        assertTrue(!a.isFinishing());
        // A finished page URL carrying appback=1 closes the container.
        w.getWebViewClient().onPageFinished(wv, base + "/static/apps/notice/done.html?appback=1");
        assertTrue(a.isFinishing());

        // With no appUrl extra the container loads its built-in default page, token placeholder
        // included.
        a = open(new Intent(app(), ScadaMainActivity.class)); // no page given: the default one
        assertEquals("https://platform.example/static/weixin/apps/zw/index.html?token=YOUR_TOKEN&#&pageHome",
                web(a).getLastLoadedUrl());
        // The home button also finishes the activity kept in this static field, so the test sets
        // it to the open menu.
        MenuActivity.activity = menu;
        click(a, R.id.iv_bar_home);
        assertTrue(a.isFinishing() && menu.isFinishing());
    }

    @Test
    public void theEmbeddedWebPaneTellsTheMainScreenAndDownloads() throws Exception {
        home(ONE, null);
        TaskGuanCPointListActivity task = open(tap("观察点"));
        // The web pane lives in a fragment held in fl_indent.
        View pane = task.getSupportFragmentManager().findFragmentById(R.id.fl_indent).getView();
        WebView wv = (WebView) pane.findViewById(R.id.wv_main);
        ShadowWebView w = shadowOf(wv);
        assertEquals(base + "/static/apps/yg/page/map/index.html?token=" + token + "&type=observe", w.getLastLoadedUrl());
        // Leaving the pane's start page hides the main screen's tab bar after a short delay, so
        // the looper is advanced 400 ms.
        w.getWebViewClient().onPageFinished(wv, base + "/static/apps/yg/page/point.html"); // off its start page
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        assertEquals(View.GONE, vis(main, R.id.tab));
        // Back on the start URL, the tab bar shows again after the same delay.
        w.getWebViewClient().onPageFinished(wv, w.getLastLoadedUrl());
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, vis(main, R.id.tab));
        click(pane, R.id.iv_bar_refresh);
        assertEquals(1, w.getReloadInvocations());
        downloads(w, base + "/static/docs/guide.html", "text/html");
    }

    /** The page downloads the file: it is saved under the download folder and opened. */
    private void downloads(ShadowWebView w, String url, String type) throws Exception {
        w.getDownloadListener().onDownloadStart(url, "", "", "", 5);
        waitFor("the saved file opened", () -> shadowOf(app()).peekNextStartedActivity() != null);
        Intent view = next();
        File saved = new File(Common.file_save_path, Common.getReallyFileName(url));
        assertEquals(Intent.ACTION_VIEW + " " + saved.getPath(), view.getAction() + " " + view.getData().getPath());
        assertTrue(type.equals(view.getType()) && saved.length() > 0);
    }

    @Test
    public void thePageUsesStateNameMenuLocationAndNavigation() throws Exception {
        // The location fix is taken from these system properties; the finally block clears them so
        // other tests are not affected.
        System.setProperty("amap.location.lat", "30.5");
        System.setProperty("amap.location.lng", "120.5");
        try {
            home(ONE, null);
            ScadaMainActivity a = open(tap("综合办公"));
            // The page's "native" JavaScript interface is the activity itself, so its methods can
            // be called directly.
            ScadaMainActivity bridge = (ScadaMainActivity) web(a).getJavascriptInterface("native");
            assertEquals(1, bridge.setRunState(RunState.Person_On.ordinal()));
            Map<String, Object> sign = TestSupport.sent("/hd/obj/sign.json", r -> Double.valueOf(1).equals(r.get("State"))); // on duty: the wait is the check
            assertEquals(token, sign.get("Token"));
            // Exactly one sign record is kept by the server after the state change.
            assertEquals(1, server.kept("signs").size());
            assertEquals(RunState.Person_On.ordinal(), bridge.getRunState());
            assertEquals("张三", bridge.getName());
            assertEquals("请假", new JSONArray(bridge.getMenu("m-oa")).getJSONObject(0).getString("Name"));
            ShadowLooper.idleMainLooper(); // a location fix
            // The location is returned as longitude, then latitude.
            assertEquals("120.5,30.5", bridge.getLocation());
            shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            assertEquals(1, bridge.checkGps());

            // Dialog item 0 picks riding, item 1 the other route screen; the loop checks both.
            for (Class<?> way : new Class<?>[]{RideRouteCalculateActivity.class, SingleRouteCalculateActivity.class}) {
                bridge.gaodeNav(120.6, 30.6, "一号泵站");
                ShadowLooper.idleMainLooper();
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(way == RideRouteCalculateActivity.class ? 0 : 1);
                Intent nav = next();
                assertEquals(way.getName(), nav.getComponent().getClassName());
                // The start comes from the location fix and the end from the arguments, each sent
                // as separate latitude and longitude extras.
                assertEquals(Arrays.asList(30.5, 120.5, 30.6, 120.6), Arrays.asList(nav.getDoubleExtra("latstart", 0),
                        nav.getDoubleExtra("lngstart", 0), nav.getDoubleExtra("latend", 0), nav.getDoubleExtra("lngend", 0)));
            }
        } finally {
            System.clearProperty("amap.location.lat");
            System.clearProperty("amap.location.lng");
        }
    }

    @Test
    public void thePageScansUploadsRecordsShowsVideoAndDownloads() throws Exception {
        home(ONE, null);
        ScadaMainActivity a = open(tap("工单受理"));
        ShadowWebView w = web(a);
        ScadaMainActivity bridge = (ScadaMainActivity) w.getJavascriptInterface("native");
        bridge.QRScan();
        shadowOf(a).receiveResult(next(), CaptureActivity.RESULT_SCANNED, new Intent().putExtra(CaptureActivity.RESULT, "PUMP-7"));
        // The scanned text is passed back to the page as a quoted argument of QRScanCallBack.
        assertEquals("javascript:QRScanCallBack(\"PUMP-7\")", w.getLastLoadedUrl());

        ArrayList<String> paths = new ArrayList<String>();
        // Two small image files on external storage stand in as the picked photos.
        for (String name : new String[]{"a.png", "b.png"}) {
            File f = new File(Environment.getExternalStorageDirectory(), name);
            Files.write(f.toPath(), name.getBytes());
            paths.add(f.getPath());
        }
        bridge.upload("pic1");
        Intent pick = next();
        // The image picker is opened with a limit of 9 photos.
        assertEquals(9, pick.getIntExtra(MultiImageSelectorActivity.EXTRA_SELECT_COUNT, 0));
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().putStringArrayListExtra(MultiImageSelectorActivity.EXTRA_RESULT, paths));
        // The upload result reaches the page as a getImgUrl call, which the wait below looks for.
        waitForPage(w, "javascript:getImgUrl(");
        assertEquals(2, server.kept("uploads").size());
        // The callback carries the id the page passed to upload and the stored path of each file.
        assertTrue(w.getLastLoadedUrl(), w.getLastLoadedUrl().contains("\"id\":\"pic1\"")
                && w.getLastLoadedUrl().contains(stored("a.png")) && w.getLastLoadedUrl().contains(stored("b.png")));
        downloads(w, base + stored("a.png"), "image/*");

        // Without the RECORD_AUDIO permission the page gets 无权限 and no recording starts.
        assertEquals("无权限", bridge.startAudio("voice.mp3"));
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertEquals("开始录音", bridge.startAudio("voice.mp3"));
        // The recorder's output file in the public Music folder, written here as if the microphone
        // had filled it.
        File rec = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "record.mp3");
        Files.write(rec.toPath(), "voice".getBytes()); // what the microphone recorded
        bridge.endAudio(); // F2
        waitForPage(w, "javascript:getMediaUrl('http://");
        // endAudio reports the upload of the page-named file as a full URL on the unit's host.
        assertEquals("javascript:getMediaUrl('" + base + stored("voice.mp3") + "')", w.getLastLoadedUrl());
        bridge.stopAudio(); // F1
        waitForPage(w, "javascript:getMediaUrl('/upload/");
        // stopAudio reports the recorded file by its relative stored path.
        assertEquals("javascript:getMediaUrl('" + stored("record.mp3") + "')", w.getLastLoadedUrl());

        bridge.showVideo("/static/video/cam1.mp4");
        Intent v = next();
        // The video is opened with a full URL on the unit's host and the type video/mp4.
        assertEquals(base + "/static/video/cam1.mp4 video/mp4", v.getDataString() + " " + v.getType());
    }

    /** Where the server stored the uploaded file of this name. */
    private String stored(String name) {
        // The server stores each upload under a path ending with "-" and the original name;
        // failure lists what was kept.
        for (Object p : server.kept("uploads")) {
            if (((String) p).endsWith("-" + name)) {
                return (String) p;
            }
        }
        throw new AssertionError("no upload named " + name + ": " + server.kept("uploads"));
    }

    /** Opens the main screen with a newer version (than the installed 1.0) on the server; returns the update prompt. */
    private AlertDialog updatePrompt(String version) throws Exception {
        // Sets the version the server reports before opening, so the check done on opening finds
        // it newer.
        m(server.data().get("version")).put("Version", version);
        home(ONE, null);
        // Waits for a dialog titled 软件更新, the update prompt.
        waitFor("the update prompt", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "软件更新".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void versionsAreComparedPartByPart() throws Exception {
        // Installed 1.9.1 against served 1.10: compared part by part, 10 > 9 in the second part
        // makes 1.10 newer, though as plain text "1.10" sorts before "1.9.1".
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).versionName = "1.9.1";
        // Cleared first, so the assertion below shows that the check set it.
        MainActivity2.isShowVersion = false;
        updatePrompt("1.10");
        assertTrue(MainActivity2.isShowVersion); // the settings show the newer version
    }

    @Test
    public void aNewVersionIsDownloadedAndHandedToTheInstaller() throws Exception {
        AlertDialog prompt = updatePrompt("1.2");
        PackageManager pm = app().getPackageManager();
        Signature[] ours = {new Signature("0a1b2c")};
        // The installed app and the downloaded archive get the same signature, so the check on the
        // download passes.
        shadowOf(pm).getInternalMutablePackageInfo(app().getPackageName()).signatures = ours;
        File apk = new File(Environment.getExternalStorageDirectory(), "ApkUpdateAndroid.apk");
        PackageInfo archive = new PackageInfo(); // what the package parser reads from the downloaded file
        archive.packageName = app().getPackageName();
        archive.signatures = ours;
        // Registers what the package manager reports for the downloaded file's path.
        shadowOf(pm).setPackageArchiveInfo(apk.getPath(), archive);
        // The positive button starts the download.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the installer", () -> shadowOf(app()).peekNextStartedActivity() != null);
        Intent install = next();
        // The installer intent points at the downloaded file with the package-archive MIME type.
        assertEquals("application/vnd.android.package-archive " + apk.getPath(), install.getType() + " " + install.getData().getPath());
        assertEquals("1.2", pref("toastVersion"));
    }

    @Test
    public void anUpdateNotSignedLikeTheAppIsRefused() throws Exception {
        // No archive info is registered for the download here, so it fails the signature check.
        updatePrompt("1.2").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the refusal", () -> "更新包校验失败".equals(ShadowToast.getTextOfLatestToast()));
        // null: no installer was started.
        assertNull(next());
    }

    @Test
    public void theBiPartShowsTilesAlarmsAndUser() throws Exception {
        home(ONE, null);
        // The controller is kept so the screen can be recreated later.
        ActivityController<com.brinerex.bi.activity.MainActivity> screen = Robolectric.buildActivity(com.brinerex.bi.activity.MainActivity.class, tap("数据分析")).setup();
        com.brinerex.bi.activity.MainActivity bi = screen.get();
        AdapterView<?> tiles = (AdapterView<?>) bi.findViewById(R.id.gv_nav);
        waitFor("the BI tiles", () -> tiles.getAdapter() != null);
        assertEquals(2, tiles.getAdapter().getCount());
        // The BI tiles are asked for from the BI's own host with the session token.
        Map<String, Object> asked = TestSupport.sent("/hd/menu/tree.json", // the BI's own host
                r -> token.equals(r.get("Token")) && "demo.example:9015".equals(r.get("_host")));
        assertEquals("ios analytics", asked.get("Mid") + " " + asked.get("Sn"));
        // Position 1 opens the second tile, whose index is sent as an extra.
        tiles.performItemClick(null, 1, 1);
        Intent c = next();
        assertEquals("供水量 1", c.getStringExtra("title") + " " + c.getIntExtra("index", -1));
        CabinLandAtivity cabin = open(c);
        assertEquals("供水量", text(cabin, R.id.tv_header_title));
        assertEquals("http://demo.example:9015/static/apps/bi/supply.html?token=" + token, web(cabin).getLastLoadedUrl());

        click(bi, R.id.rb_bi_warn);
        ShadowLooper.idleMainLooper();
        assertEquals(4, ((ViewPager) bi.findViewById(R.id.vp_warn)).getAdapter().getCount());
        ListView rows = ((PullToRefreshListView) bi.findViewById(R.id.lv_warn)).getRefreshableView();
        // Counts only data rows, leaving out the list's header and footer views.
        assertEquals(9, rows.getAdapter().getCount() - rows.getHeaderViewsCount() - rows.getFooterViewsCount());
        click(bi, R.id.rb_bi_user);
        ShadowLooper.idleMainLooper();
        click(bi, R.id.rl_reset_pwd);
        assertEquals("重置密码", ShadowToast.getTextOfLatestToast());
        // Recreating rebuilds the screen as on a rotation; the user tab chosen before must come
        // back in front.
        bi = screen.recreate().get(); // turned: each tab comes back once, the user's in front
        ShadowLooper.idleMainLooper();
        // Each of the three tabs is added to the content frame once, with no duplicates.
        assertEquals(3, ((ViewGroup) bi.findViewById(R.id.fl_bi_content)).getChildCount());
        assertTrue(bi.findViewById(R.id.rl_reset_pwd).isShown());
    }
}
