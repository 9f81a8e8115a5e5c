/*
 * Exercises the map, nearby-station, navigation, downloaded-file, door-access, GIS, flow, hazard
 * and camera screens against the stub server. The map library reads its location from the
 * amap.location system properties, and the Bluetooth door scan reads its devices from
 * rfble.devices. Each test signs in during setUp. It reaches its screen either through fromHome,
 * which opens the home screen once and taps a grid item, or by building the activity directly with
 * open. Every controller that open builds is recorded, so tearDown can pause, stop and destroy it
 * before the properties and shared test state are cleared. Requests are checked through
 * TestSupport.sent, whose wait for a matching request is itself the assertion.
 */
package com.brinerex.hedaplatform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.brinerex.hedaplatform.activity.*;
import com.brinerex.hedaplatform.model.MainNav;
import com.brinerex.hedaplatform.unity.Common;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import cn.com.reformer.rfBleService.BleService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Maps, nearby stations, navigation, downloaded files, door access and the GIS, flow, hazard and camera screens. */
@RunWith(RobolectricTestRunner.class)
public class MapsDoorFilesTest {
    /**
     * The start point every route intent must carry; it is the same fix that setUp puts in the lat
     * and lng properties.
     */
    private static final String HERE = "30.25,120.21"; // beside 城东水厂
    private StubServer server;
    /**
     * This sign-in's token; requests are matched to this test by carrying it, and the web page
     * URLs checked below embed it.
     */
    private String token;
    /**
     * The home screen's menu grid, set by a test's first fromHome call; it starts as null in every
     * test because JUnit makes a new instance per test.
     */
    private GridView grid;
    /**
     * Every controller built through open, in opening order. tearDown winds each one down, so a
     * test that closes one itself removes it from this list first.
     */
    private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

    @Before
    public void setUp() throws Exception {
        // Set before any screen opens, so the very first location fix already has these
        // coordinates.
        System.setProperty("amap.location.lat", "30.25");
        System.setProperty("amap.location.lng", "120.21");
        server = TestSupport.server();
        token = TestSupport.signIn("13800000001");
    }

    @After
    public void tearDown() throws Exception {
        for (ActivityController<?> c : opened) {
            c.pause().stop().destroy();
        }
        System.clearProperty("amap.location.lat");
        System.clearProperty("amap.location.lng");
        // Only the door tests set rfble.devices; clearing a property that was never set does
        // nothing.
        System.clearProperty("rfble.devices");
        TestSupport.reset();
    }

    /** Taps the home grid's item of this menu code (the home is opened once per test); returns what it started. */
    private Intent fromHome(String code) throws Exception {
        if (grid == null) {
            grid = (GridView) open(new Intent(TestSupport.app(), MainActivity2.class)).findViewById(R.id.gv_nav);
            // The grid fills asynchronously from the menu data, so the wait polls until it has at
            // least one item.
            TestSupport.waitFor("the home menu", () -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        }
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Item values start with "!", the code and "?". The marks on both sides make "map"
            // match neither "!sxps_map?..." nor "!mapx?...".
            if (((MainNav) grid.getAdapter().getItem(i)).getVal().startsWith("!" + code + "?")) {
                grid.performItemClick(null, i, i);
                // The item starts its screen from the home activity, so the next started intent is
                // what the tap launched; it is null if the item started nothing.
                return shadowOf((Activity) grid.getContext()).getNextStartedActivity();
            }
        }
        throw new AssertionError("no menu item " + code);
    }

    @SuppressWarnings("unchecked")
    private <T extends Activity> T open(Intent i) throws Exception {
        // Builds the class named in the intent's component, with the intent as its launch intent,
        // and runs it to resumed; the unchecked cast takes the caller's T on trust.
        ActivityController<T> c = Robolectric.buildActivity((Class<T>) Class.forName(i.getComponent().getClassName()), i).setup();
        opened.add(c);
        // Runs work the screen posted during setup before the caller inspects it.
        ShadowLooper.idleMainLooper();
        return c.get();
    }

    private static AMap map(Activity a) {
        return ((MapView) a.findViewById(R.id.map)).getMap();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The request on the path that carries this sign-in's token, all the screen sends (the wait is the check). */
    private Map<String, Object> withToken(String path) throws Exception {
        return TestSupport.sent(path, r -> token.equals(r.get("Token")));
    }

    /** A route screen's start and end: "lat,lng>lat,lng". */
    private static String trip(Intent r) {
        // Missing extras read as 0, so a route without an end prints ">0.0,0.0". Doubles print in
        // their shortest form, so 30.25 and 120.21 give exactly the HERE text.
        return r.getDoubleExtra("latstart", 0) + "," + r.getDoubleExtra("lngstart", 0) + ">"
                + r.getDoubleExtra("latend", 0) + "," + r.getDoubleExtra("lngend", 0);
    }

    private static String toast(String what) throws Exception {
        // Any toast ends the wait, so callers reset ShadowToast first when an earlier toast could
        // satisfy it.
        TestSupport.waitFor(what, () -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    // ---- the sewage-station map and navigation

    /** The station map from the home grid, with its markers loaded and the station found by name. */
    private MapSewageTreatmentActivity sewageStationFound(String name) throws Exception {
        MapSewageTreatmentActivity a = open(fromHome("sxps_map"));
        // The search below needs both station markers loaded before it can find a station.
        TestSupport.waitFor("the station markers", () -> map(a).getMapScreenMarkers().size() == 2);
        ((EditText) a.findViewById(R.id.et_search)).setText(name);
        // Picks the first match of the typed name; the 700 ms idle lets work that the pick posted
        // with a delay run before the caller checks the screen.
        shadowOf((ListView) a.findViewById(R.id.lv_search)).performItemClick(0);
        ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);
        return a;
    }

    /** Drive, ride and walk as chosen in the route dialog. */
    private static List<Intent> routes(MapSewageTreatmentActivity a) {
        List<Intent> out = new ArrayList<Intent>();
        // Each pass opens the route dialog afresh and taps one row, so the list holds the drive,
        // ride and walk intents in that order.
        for (int id : new int[]{R.id.rl_first, R.id.rl_second, R.id.rl_third}) {
            a.findViewById(R.id.bt_navigation).performClick();
            ShadowDialog.getLatestDialog().findViewById(id).performClick();
            out.add(shadowOf(a).getNextStartedActivity());
        }
        return out;
    }

    @Test
    public void theSewageMapMarksStationsFindsOneShowsItsPageAndOffersRoutes() throws Exception {
        MapSewageTreatmentActivity a = sewageStationFound("滨江");
        // _host records which host the request reached, showing that the screen used the server
        // address from the settings.
        assertEquals(server.address(), withToken("/pump/realtime.json").get("_host"));
        // The station page URL ends in a station id: s4 for the station found by the search and s3
        // for the one whose marker is tapped below.
        String page = "http://" + server.address() + "/static/apps/spwsapp#/dandian?token=" + token + "&id=";
        WebView web = (WebView) a.findViewById(R.id.wv_main);
        assertEquals(page + "s4", shadowOf(web).getLastLoadedUrl());
        assertEquals(new LatLng(30.2120, 120.2230), map(a).getCameraPosition().target);
        assertEquals(View.VISIBLE, a.findViewById(R.id.rl_navigation).getVisibility());
        for (Marker m : map(a).getMapScreenMarkers()) {
            if ("城西泵站".equals(m.getTitle())) {
                // The click must not be consumed by the listener; the tap also moves the web page
                // to that station, as the next check shows.
                assertFalse(map(a).onMarkerClickListener.onMarkerClick(m));
            }
        }
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals(page + "s3", shadowOf(web).getLastLoadedUrl());
        List<Intent> routes = routes(a);
        Class<?>[] screens = {SingleRouteCalculateActivity.class, RideRouteCalculateActivity.class, WalkNavActivity.class};
        for (int i = 0; i < 3; i++) {
            Intent r = routes.get(i);
            assertEquals(screens[i].getName(), r.getComponent().getClassName());
            // Every mode starts at the current fix and ends at the marker-tapped station
            // (30.2702,120.1203), not at the searched one at 30.2120,120.2230.
            assertEquals(HERE + ">30.2702,120.1203", trip(r));
        }
    }

    @Test
    public void aSearchWithNoMatchListsNothingAndTheServersRefusalIsShown() throws Exception {
        MapSewageTreatmentActivity a = open(fromHome("sxps_map"));
        TestSupport.waitFor("the station markers", () -> map(a).getMapScreenMarkers().size() == 2);
        ((EditText) a.findViewById(R.id.et_search)).setText("水厂");
        // A name that matches no station leaves the search list empty.
        assertEquals(0, ((ListView) a.findViewById(R.id.lv_search)).getAdapter().getCount());
        // With a bad token stored, the next freshly opened map screen is refused by the server;
        // toasts are reset first so only the new one counts.
        TestSupport.prefs().edit().putString("token", "not-a-token").commit();
        ShadowToast.reset();
        open(new Intent(TestSupport.app(), MapSewageTreatmentActivity.class));
        assertEquals("登录已失效，请重新登录", toast("the refusal"));
    }

    @Test
    public void eachRouteChoiceGuidesFromTheCurrentPlaceToTheStation() throws Exception {
        // Each route from the station found by name must end at that station's coordinates.
        for (Intent route : routes(sewageStationFound("城西"))) {
            Activity nav = open(route);
            ShadowLooper.idleMainLooper();
            assertEquals(HERE + ">30.2702,120.1203", trip(route));
            ((com.amap.api.navi.AMapNaviView) nav.findViewById(R.id.navi_view)).viewListener.onNaviCancel();
            assertTrue(nav.isFinishing());
            opened.remove(opened.size() - 1).pause().stop().destroy();
        }
    }

    @Test
    public void aRouteWithoutAnEndPointClosesWithAMessage() throws Exception {
        // The intent has a start but no end; each screen built from a copy of it must toast and
        // finish during setup.
        Intent noEnd = new Intent().putExtra("latstart", 30.25).putExtra("lngstart", 120.21);
        Activity ride = open(new Intent(noEnd).setClass(TestSupport.app(), RideRouteCalculateActivity.class));
        assertEquals("请检查终点设置是否有误！", ShadowToast.getTextOfLatestToast());
        assertTrue(ride.isFinishing());
        Activity walk = open(new Intent(noEnd).setClass(TestSupport.app(), WalkNavActivity.class));
        assertEquals(walk.getString(R.string.scr_no_end_point), ShadowToast.getTextOfLatestToast());
        assertTrue(walk.isFinishing());
    }

    // ---- nearby stations

    private static ListView stationList(NearMainActivity a, int rows) throws Exception {
        ListView list = (ListView) a.findViewById(R.id.ll_item);
        // The list and the map must both reach the count, so a refresh that has filled only one of
        // them does not pass.
        TestSupport.waitFor(rows + " stations", () -> list.getAdapter() != null && list.getAdapter().getCount() == rows
                && map(a).getMapScreenMarkers().size() == rows);
        return list;
    }

    @Test
    public void nearbyStationsAreMappedListedWithDistanceAndRoutedTo() throws Exception {
        NearMainActivity a = open(fromHome("navigator"));
        ListView list = stationList(a, 6);
        // The screen stores the fix it used in prefs as text.
        assertEquals(30.25, Double.parseDouble(TestSupport.prefs().getString("Latitude", "")), 1e-9);
        assertEquals(server.address(), withToken("/hd/gis/list.json").get("_host"));
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("东湖加压站", text(row, R.id.tv_name));
        // The station at 30.2558,120.2152 lies about 644 m north and 500 m east of HERE, about 814
        // m in all. That gives three digits before the decimal point.
        assertTrue(text(row, R.id.tv_distance).matches("\\d{3}\\.\\d+米"));
        shadowOf(list).performItemClick(1);
        ShadowLooper.idleMainLooper();
        View info = a.findViewById(R.id.ll_nearby_info);
        assertEquals(View.VISIBLE, info.getVisibility());
        assertEquals("东湖加压站", text(info, R.id.tv_info_name));
        assertEquals("30.2558,120.2152", text(info, R.id.txt_address));
        String[] screens = {RideRouteCalculateActivity.class.getName(), SingleRouteCalculateActivity.class.getName()};
        for (int choice = 0; choice < 2; choice++) {
            info.findViewById(R.id.tv_go).performClick();
            ShadowLooper.idleMainLooper();
            // Dialog item 0 opens the ride screen and item 1 the driving route screen, in the
            // order of screens.
            shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(choice);
            Intent r = shadowOf(a).getNextStartedActivity();
            assertEquals(screens[choice], r.getComponent().getClassName());
            assertEquals(HERE + ">30.2558,120.2152", trip(r));
        }
    }

    @Test
    public void theDistanceChoiceKeepsOnlyStationsInRange() throws Exception {
        // Built without an intent, so the screen starts from an empty launch intent; it is still
        // added to opened for tearDown.
        ActivityController<NearMainActivity> c = Robolectric.buildActivity(NearMainActivity.class).setup();
        opened.add(c);
        NearMainActivity a = c.get();
        ListView list = stationList(a, 6);
        String[] names = {"城东水厂", "东湖加压站", "滨江泵站"};
        // choice indexes the distance options: row 0 is 1000 m and row 2 is 5000 m, which keep 2
        // and 3 stations.
        int[] rows = {2, 3}, choice = {0, 2}; // 1000 m, then 5000 m
        for (int k = 0; k < 2; k++) {
            a.findViewById(R.id.ll_distance_check).performClick();
            // The distance options reuse the station list view, so it shows the 4 options until
            // one is picked.
            assertEquals(4, list.getAdapter().getCount());
            shadowOf(list).performItemClick(choice[k]);
            stationList(a, rows[k]);
            for (int i = 0; i < rows[k]; i++) {
                // The markers come in the same order for both ranges, so the 5000 m set adds a
                // third station to the two kept at 1000 m.
                assertEquals(names[i], map(a).getMapScreenMarkers().get(i).getTitle());
            }
        }
        // The header keeps the last range chosen.
        assertEquals("5000米", text(a.getWindow().getDecorView(), R.id.tv_distance));
        // 30.40 is 0.15 degrees, about 16.6 km, north of the old fix. Pause and resume take a new
        // fix and bring back the unfiltered 6 stations, and the smallest range then keeps none.
        System.setProperty("amap.location.lat", "30.4000"); // far from every station; a fresh fix after a return
        c.pause().resume();
        stationList(a, 6);
        ShadowToast.reset();
        a.findViewById(R.id.ll_distance_check).performClick();
        shadowOf(list).performItemClick(0);
        assertEquals("没有查询到相关站点！", toast("no station in range"));
        assertEquals(0, list.getAdapter().getCount());
    }

    // ---- GIS map, flow direction, hazard points, cameras

    @Test
    public void theGisFlowHazardAndCameraScreensShowTheirContent() throws Exception {
        for (String code : new String[]{"map", "water"}) {
            Activity m = open(fromHome(code));
            assertEquals(m.getString(code.equals("map") ? R.string.scr_map : R.string.scr_flow_direction), text(m.getWindow().getDecorView(), R.id.tv_header_title));
            // These maps show only the location marker, so one marker means the fix has arrived.
            TestSupport.waitFor("a location fix", () -> map(m).getMapScreenMarkers().size() == 1);
            Marker me = map(m).getMapScreenMarkers().get(0);
            assertEquals(m.getString(R.string.scr_my_location), me.getTitle());
            // The marker sits at the coordinates set in setUp, and the camera is centred on it.
            assertEquals(new LatLng(30.25, 120.21), me.getPosition());
            assertEquals(me.getPosition(), map(m).getCameraPosition().target);
        }
        Activity hazards = open(fromHome("隐患点"));
        ListView rows = ((PullToRefreshBase<ListView>) hazards.findViewById(R.id.lv_message)).getRefreshableView();
        // Only data rows are counted, leaving out the pull-to-refresh list's header and footer
        // rows.
        TestSupport.waitFor("the hazard points", () -> rows.getAdapter().getCount() - rows.getHeaderViewsCount() - rows.getFooterViewsCount() == 2);
        Activity cameras = open(fromHome("camera"));
        ListView cams = ((PullToRefreshBase<ListView>) cameras.findViewById(R.id.lv_message)).getRefreshableView();
        Adapter ad = cams.getAdapter();
        assertEquals(2 + cams.getHeaderViewsCount() + cams.getFooterViewsCount(), ad.getCount());
        // The first position after the headers is the first data row.
        View first = ad.getView(cams.getHeaderViewsCount(), null, cams);
        assertEquals("一号摄像头", text(first, R.id.tv_name));
        assertEquals("Camera 01", text(first, R.id.tv_number));
    }

    // ---- downloaded files

    private static File file(String name, int daysOld) throws Exception {
        // The files go in the folder where the app saves downloads, so the screen lists them.
        File dir = new File(Common.file_save_path);
        dir.mkdirs();
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[2048]);
        }
        // The L makes the product a long: 70 days is 6,048,000,000 ms, which is past the int
        // range.
        f.setLastModified(System.currentTimeMillis() - daysOld * 86400000L);
        return f;
    }

    @Test
    public void downloadedFilesAreGroupedByDateAndTypeOpenedAndDeleted() throws Exception {
        File[] before = new File(Common.file_save_path).listFiles(); // other tests' downloads
        // listFiles returns null when the folder does not exist, so an empty array is used in that
        // case.
        for (File f : before == null ? new File[0] : before) {
            f.delete();
        }
        // Ages of 0, 3 and 70 days put one file into each of the three date groups, in the order
        // of titles.
        File xls = file("报表.xls", 0), jpg = file("现场.jpg", 3), txt = file("日志.txt", 70);
        Activity a = open(fromHome("backup"));
        ExpandableListAdapter groups = ((PullToRefreshBase<android.widget.ExpandableListView>) a.findViewById(R.id.lv_expList))
                .getRefreshableView().getExpandableListAdapter();
        String[] titles = {"今天", "一周内", "更早"};
        File[] files = {xls, jpg, txt};
        assertEquals(3, groups.getGroupCount());
        for (int g = 0; g < 3; g++) {
            assertEquals(titles[g], text(groups.getGroupView(g, true, null, null), R.id.tv_department));
            assertEquals(1, groups.getChildrenCount(g));
            assertEquals(files[g].getName(), text(groups.getChildView(g, 0, true, null, null), R.id.tv_name));
        }
        ListView flat = ((PullToRefreshBase<ListView>) a.findViewById(R.id.lv_list)).getRefreshableView();
        // Tabs two to four filter by type, and each shows one of the three files first in the flat
        // list, in the order of files.
        int[] tabs = {R.id.rb_two, R.id.rb_three, R.id.rb_four};
        for (int t = 0; t < 3; t++) {
            // A width above 0 shows that the tab was laid out as visible.
            assertTrue(a.findViewById(tabs[t]).getWidth() > 0); // every tab is shown
            a.findViewById(tabs[t]).performClick();
            assertEquals(View.VISIBLE, a.findViewById(R.id.lv_list).getVisibility());
            View row = flat.getAdapter().getView(flat.getHeaderViewsCount(), null, flat);
            assertEquals(files[t].getName(), text(row, R.id.tv_name));
            if (t == 1) {
                row.findViewById(R.id.bt_active).performClick();
                Intent view = shadowOf(a).getNextStartedActivity();
                assertEquals(Intent.ACTION_VIEW, view.getAction());
                assertEquals(Uri.fromFile(jpg), view.getData());
                assertEquals("image/*", view.getType());
                // Deleting removes the file from disk; the rebuilt first row then shows the
                // empty-list view.
                row.findViewById(R.id.delete).performClick();
                assertFalse(jpg.exists());
                row = flat.getAdapter().getView(flat.getHeaderViewsCount(), null, flat);
                assertEquals(View.VISIBLE, row.findViewById(R.id.ll_nothing).getVisibility());
            }
        }
        a.findViewById(R.id.rb_one).performClick();
        // Back on the date tab only 2 groups remain, because the deleted file was the only one in
        // its group.
        assertEquals(2, groups.getGroupCount());
    }

    // ---- door access

    private Activity doors(String devices) throws Exception {
        // Sets the devices a scan will find, then registers the service's binder so that the door
        // screen's bindService connects to it.
        System.setProperty("rfble.devices", devices);
        BleService ble = Robolectric.setupService(BleService.class);
        shadowOf(TestSupport.app()).setComponentNameAndServiceForBindService(
                new ComponentName(TestSupport.app(), BleService.class), ble.onBind(null));
        return open(fromHome("ecgsGate"));
    }

    @Test
    public void aChosenDoorOpensAndVisitorsAreInvitedOnTheWebPage() throws Exception {
        // Two controller addresses; the list shows the second one as 0A1B2C3D4E60, with the colons
        // removed.
        Activity a = doors("0A:1B:2C:3D:4E:5F,0A:1B:2C:3D:4E:60");
        a.findViewById(R.id.ll_scan).performClick();
        ViewGroup devices = (ViewGroup) a.findViewById(R.id.ll_devices);
        assertEquals(2, devices.getChildCount());
        assertEquals("0A1B2C3D4E60", text(devices.getChildAt(1), R.id.txt_mac));
        devices.getChildAt(1).performClick();
        a.findViewById(R.id.rl_key).performClick();
        // The progress toast appears on the tap; the result toast appears only after the looper
        // runs the reply.
        assertEquals("正在开启...", ShadowToast.getTextOfLatestToast());
        ShadowLooper.idleMainLooper();
        assertEquals("开启成功！", ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.rl_invite).performClick();
        Intent invite = shadowOf(a).getNextStartedActivity();
        assertEquals("门禁管理", invite.getStringExtra("title"));
        Activity web = open(invite);
        // The invite page gets the sign-in token in its query string.
        assertEquals("http://" + server.address() + "/static/apps/menjin/index.html?token=" + token,
                shadowOf((WebView) web.findViewById(R.id.wv_main)).getLastLoadedUrl());
    }

    @Test
    public void aScanBeforeTheBluetoothServiceIsBoundFindsNoDoor() throws Exception {
        // An unbindable service leaves the screen with no Bluetooth connection, so a scan finds
        // nothing.
        shadowOf(TestSupport.app()).declareComponentUnbindable(new ComponentName(TestSupport.app(), BleService.class));
        open(fromHome("ecgsGate")).findViewById(R.id.ll_scan).performClick();
        assertEquals("未检测到设备，请确认是否已开启蓝牙！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theDoorRefusesWithTheMessageOfEachOutcome() throws Exception {
        // An empty device list, so the first scan finds no door.
        Activity a = doors("");
        a.findViewById(R.id.ll_scan).performClick();
        assertEquals("未检测到设备，请确认是否已开启蓝牙！", ShadowToast.getTextOfLatestToast());
        // The "=other-key" suffix gives the first controller a different key, which makes it
        // answer with a wrong-password reply below.
        System.setProperty("rfble.devices", "0A:1B:2C:3D:4E:5F=other-key,0A:1B:2C:3D:4E:60");
        a.findViewById(R.id.ll_scan).performClick();
        a.findViewById(R.id.rl_key).performClick();
        // With no device chosen, the open request is refused before any controller is contacted.
        assertEquals("请先选择设备！", ShadowToast.getTextOfLatestToast());
        ViewGroup devices = (ViewGroup) a.findViewById(R.id.ll_devices);
        devices.getChildAt(0).performClick(); // a controller with another key
        a.findViewById(R.id.rl_key).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("开门失败，设备端应答开门密码错误！", ShadowToast.getTextOfLatestToast());
        devices.getChildAt(1).performClick();
        // Dropping the chosen address from the device list makes the connection attempt fail.
        System.setProperty("rfble.devices", "0A:1B:2C:3D:4E:5F"); // the chosen one is out of range now
        a.findViewById(R.id.rl_key).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("开门失败，蓝牙异常断开或连接失败！", ShadowToast.getTextOfLatestToast());
    }
}
