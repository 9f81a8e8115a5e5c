/*
 * Drives the app in Robolectric against a stub server whose data each test resets, signing in
 * before every test. Screens are started from the home grid's intents, rows are read as text by
 * forcing a layout of the list, and the checks compare what the app posted, read back through
 * TestSupport.sent, and what it shows with what the server answers to an equivalent request made
 * by the test itself. Some tests change the server's data mid-test to see the app reload.
 */
package com.brinerex.hedaplatform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.brinerex.hedaplatform.activity.MainActivity2;
import com.brinerex.hedaplatform.activity.MainScadaActivity2;
import com.brinerex.hedaplatform.activity.ScadaDetailActivity;
import com.brinerex.hedaplatform.activity.WarnListActivity;
import com.brinerex.hedaplatform.fragment.MainScadaFragment;
import com.brinerex.hedaplatform.fragment.WarnListCommonCenterFragment;
import com.brinerex.hedaplatform.model.MainNav;
import com.brinerex.hedaplatform.model.ScadaData.StationIdData;
import com.brinerex.hedaplatform.view.tree.Node;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Alarms: the SCADA alarm tab (W1, its filters, a row's curve S5 and confirmations W2, the station) and the pump-station alarms (W3). */
@RunWith(RobolectricTestRunner.class)
public class AlarmsTest {
    /**
     * Posted by the alarm tab with its filters; serverAlarms posts it directly with no Ty, which
     * tells its requests apart from the app's.
     */
    private static final String W1 = "/api/app/alarmList";
    /**
     * Asked for a row's confirmations (with sids) and for a station's alarms over a span (with
     * start).
     */
    private static final String W2 = "/api/app/stationHisAlarms";
    /**
     * The pump alarm list, paged by From and Size.
     */
    private static final String W3 = "/pump/alarm.json";
    private StubServer server;
    /**
     * Compared with the Token field of the checked requests.
     */
    private String token;

    @Before
    public void setUp() throws Exception {
        // The data is reset before signing in so the sign-in and the test both start from the
        // default data.
        server = TestSupport.server();
        server.reset();
        token = TestSupport.signIn("13800000001");
    }

    @After
    public void tearDown() throws Exception {
        server.reset(); // some tests change the live data
        TestSupport.reset();
    }

    /** Taps the home grid item with that name and returns the screen it starts. */
    private Intent fromHome(String name) throws Exception {
        // setup creates, starts and resumes the home screen; its grid fills only after a reply, so
        // it is waited for.
        MainActivity2 home = Robolectric.buildActivity(MainActivity2.class).setup().get();
        AdapterView<?> grid = (AdapterView<?>) home.findViewById(R.id.gv_nav);
        TestSupport.waitFor("the home menu", () -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (name.equals(((MainNav) grid.getAdapter().getItem(i)).getName())) {
                // The click only records the intent; the caller builds the next screen from it, so
                // the extras the home screen chose go with it.
                grid.performItemClick(null, i, i);
                return shadowOf(home).getNextStartedActivity();
            }
        }
        throw new AssertionError("no menu item " + name);
    }

    /** Home "实时监测" (code scada), then the alarm tab, until its first list is shown. */
    private MainScadaActivity2 scadaAlarms() throws Exception {
        MainScadaActivity2 a = Robolectric.buildActivity(MainScadaActivity2.class, fromHome("实时监测")).setup().get();
        // rl_three switches to the alarm tab; the wait needs both the request and shown rows.
        a.findViewById(R.id.rl_three).performClick();
        TestSupport.waitFor("the alarms", () -> count(W1) > 0 && !rows(a).isEmpty());
        return a;
    }

    private int count(String path) {
        return server.requests(path).size();
    }

    /** The alarm tab's own views (the realtime tab beside it has views with the same ids). */
    private static View tab(MainScadaActivity2 a) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            // Only the children of MainScadaFragment are searched.
            for (Fragment c : f instanceof MainScadaFragment ? f.getChildFragmentManager().getFragments() : new ArrayList<Fragment>()) {
                if (c instanceof WarnListCommonCenterFragment) {
                    return c.getView();
                }
            }
        }
        throw new AssertionError("no alarm tab");
    }

    private static View root(Activity a) {
        return a instanceof MainScadaActivity2 ? tab((MainScadaActivity2) a) : a.getWindow().getDecorView();
    }

    private static ListView list(Activity a) {
        // The pull-to-refresh wrapper holds the ListView that has the rows.
        return ((PullToRefreshListView) root(a).findViewById(R.id.lv_warn)).getRefreshableView();
    }

    /** The shown rows of the list, each as the texts of its views joined with "|". */
    private static List<String> rows(Activity a) {
        ListView lv = list(a);
        // A forced 480 by 4000 px layout makes the list create child views for the rows that fit;
        // rows below 4000 px are not read.
        lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        lv.layout(0, 0, 480, 4000);
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < lv.getChildCount(); i++) {
            // Children without a station name view are skipped.
            if (lv.getChildAt(i).findViewById(R.id.tv_station_name) != null) {
                out.add(texts(lv.getChildAt(i)));
            }
        }
        return out;
    }

    private static View row(Activity a, String text) {
        // Forces the layout first so the children scanned match the current data.
        rows(a);
        ListView lv = list(a);
        for (int i = 0; i < lv.getChildCount(); i++) {
            if (texts(lv.getChildAt(i)).contains(text)) {
                return lv.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text + " in " + rows(a));
    }

    /** The page the chart of the station's open row loaded last ("" while the row is closed). */
    private static String curve(Activity a, String station) {
        WebView chart = (WebView) row(a, station).findViewById(R.id.web_detail);
        return chart == null ? "" : shadowOf(chart).getLastLoadedUrl();
    }

    /**
     * Walks the views depth first and joins every visible TextView's text with a trailing |; a
     * hidden view, or any view under a hidden parent, adds nothing. A row showing A, a gone label
     * and 4.8 reads A|4.8|.
     */
    private static String texts(View v) {
        if (v instanceof TextView) {
            return v.getVisibility() == View.VISIBLE ? ((TextView) v).getText() + "|" : "";
        }
        StringBuilder b = new StringBuilder();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (((ViewGroup) v).getChildAt(i).getVisibility() == View.VISIBLE) {
                b.append(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return b.toString();
    }

    /** What the server answers the app's own call now (station + text of each alarm). */
    private List<String> serverAlarms(JSONObject filter) throws Exception {
        // The filter gets Token added in place; each alarm becomes station|type|text| so it
        // compares with heads.
        JSONArray r = TestSupport.post("http://" + server.address() + W1, filter.put("Token", token)).getJSONArray("Response");
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < r.length(); i++) {
            out.add(r.getJSONObject(i).getString("stationName") + "|" + r.getJSONObject(i).getString("typeName") + "|" + r.getJSONObject(i).getString("text") + "|");
        }
        return out;
    }

    /** The first three texts of each row (station, alarm type, alarm text). */
    private static List<String> heads(List<String> rows) {
        return cols(rows, 0, 1, 2);
    }

    private static List<String> cols(List<String> rows, int... cols) {
        List<String> out = new ArrayList<String>();
        for (String r : rows) {
            StringBuilder b = new StringBuilder();
            for (int c : cols) {
                // Fields are picked by index after splitting on |; cols 0 and 2 of A|B|C|D| give
                // A|C|. A row with fewer fields throws.
                b.append(r.split("\\|")[c]).append('|');
            }
            out.add(b.toString());
        }
        return out;
    }

    @Test
    public void scadaAlarmTabShowsTheAlarmsAndARowOpensItsCurveHistoryAndStation() throws Exception {
        MainScadaActivity2 a = scadaAlarms();
        // The tab's load is the W1 request carrying Ty; an empty list there means no type filter.
        Map<String, Object> asked = TestSupport.sent(W1, r -> r.containsKey("Ty")); // the tab's load (this test's own posts carry no Ty)
        assertEquals(token, asked.get("Token"));
        assertEquals(Arrays.asList(), asked.get("Ty"));
        TestSupport.waitShown(serverAlarms(new JSONObject()), () -> heads(rows(a)));
        View row = row(a, "滨江泵站");
        assertTrue(texts(row).contains("水位超上限|报警值:|"));
        assertTrue(texts(row).contains("|  参考值|4.8|m|"));

        // Opening the row asks for the sensor history and for confirmations; the row is looked up
        // again in the wait, since the list's views can be rebound between reads.
        row.findViewById(R.id.rl_main).performClick();
        TestSupport.waitFor("the curve and the confirmations", () -> curve(a, "滨江泵站").startsWith("javascript:loadData(")
                && ((ListView) row(a, "滨江泵站").findViewById(R.id.lv_warn)).getAdapter().getCount() == 1);
        Map<String, Object> curve = TestSupport.sent("/api/app/sensorHis", r -> "s4".equals(r.get("StationId"))); // the wait checks the station
        assertEquals(Arrays.asList("o41"), curve.get("ObjIds"));
        Map<String, Object> confirmed = TestSupport.sent(W2, r -> r.containsKey("sids")); // the row's sensors' confirmations
        // The confirmations asked for are those of station s4, confirmed, for the row's sensor
        // o41.
        assertEquals(Arrays.asList("s4", true, Arrays.asList("o41")), Arrays.asList(confirmed.get("stid"), confirmed.get("confirm"), confirmed.get("sids")));
        row = row(a, "滨江泵站");
        WebView chart = (WebView) row.findViewById(R.id.web_detail);
        String js = shadowOf(chart).getLastLoadedUrl();
        assertTrue(js, js.startsWith("javascript:loadData([") && js.contains("\"sensorName\":\"水位\"") && js.contains("\"value\":\"4.8\""));
        // The rb_bjqr radio flips the row to its second page, the list of confirmations.
        row.findViewById(R.id.rb_bjqr).performClick();
        assertEquals(1, ((ViewFlipper) row.findViewById(R.id.filpper)).getDisplayedChild());
        ListView history = (ListView) row.findViewById(R.id.lv_warn);
        assertEquals(1, history.getAdapter().getCount());
        assertTrue(history.getAdapter().getItem(0).toString().endsWith(" 液位计已安排校准，水位正常"));

        // The station name starts the detail screen with the list of station ids and this one's
        // index under posioton.
        row.findViewById(R.id.tv_station_name).performClick();
        Intent detail = shadowOf(a).getNextStartedActivity();
        assertEquals(ScadaDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("warn", detail.getStringExtra("source"));
        List<StationIdData> ids = (List<StationIdData>) detail.getSerializableExtra("idList");
        assertEquals("s4", ids.get(detail.getIntExtra("posioton", -1)).getStId());
        ScadaDetailActivity d = Robolectric.buildActivity(ScadaDetailActivity.class, detail).setup().get();
        // Coming from an alarm, the detail screen opens on its second page, which asks W2 for the
        // station's alarms.
        assertEquals(1, ((ViewPager) d.findViewById(R.id.vp_view)).getCurrentItem());
        assertEquals("s4", TestSupport.sent(W2, r -> r.containsKey("start")).get("stid")); // the station's alarms over a time span
    }

    /** Lets the drawer slide to its end (the frames the display would draw). */
    private static void settle(Activity a) {
        // 40 steps of 16 ms, about 640 ms; computeScroll moves the drawer's scroller, since
        // nothing draws frames here.
        for (int k = 0; k < 40; k++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            a.findViewById(R.id.drawer_layout).computeScroll();
        }
    }

    private static void pick(ListView tree, String name) {
        for (int i = 0; i < tree.getAdapter().getCount(); i++) {
            if (name.equals(((Node) tree.getAdapter().getItem(i)).getName())) {
                // The click goes through the tree adapter's item listener, so a parent also opens
                // and its children join the list for the next pick.
                tree.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no area " + name);
    }

    @Test
    public void typeAndRegionFiltersNarrowTheAlarmsAndAllClearsThem() throws Exception {
        MainScadaActivity2 a = scadaAlarms();
        // btn_lx opens the type drawer; the third item is chosen and confirmed.
        tab(a).findViewById(R.id.btn_lx).performClick();
        AdapterView<?> types = (AdapterView<?>) a.findViewById(R.id.gv_zdlx);
        TestSupport.waitFor("the types", () -> types.getAdapter() != null && types.getAdapter().getCount() > 2);
        settle(a);
        assertEquals("泵站", ((TextView) types.getAdapter().getView(2, null, types)).getText().toString());
        types.getAdapter().getView(2, null, types).performClick();
        a.findViewById(R.id.btn_confirm).performClick();
        settle(a);
        Map<String, Object> asked = TestSupport.sent(W1, r -> r.containsKey("Divisions") && !Arrays.asList().equals(r.get("Ty")));
        // JSON numbers come back as doubles, so type 3 reads as 3.0.
        assertEquals(Arrays.asList(3.0), asked.get("Ty"));
        TestSupport.waitShown(serverAlarms(new JSONObject().put("Ty", new JSONArray().put(3))), () -> heads(rows(a)));
        assertEquals(Arrays.asList("滨江泵站|水位|水位超上限|"), heads(rows(a)));
        assertTrue(((RadioButton) tab(a).findViewById(R.id.btn_lx)).isChecked());

        tab(a).findViewById(R.id.btn_qy).performClick();
        ListView tree = (ListView) a.findViewById(R.id.id_tree);
        TestSupport.waitFor("the regions", () -> tree.getAdapter() != null && tree.getAdapter().getCount() > 0);
        settle(a);
        // The parent is picked first so its child is listed for the second pick.
        pick(tree, "城西区");
        pick(tree, "西溪街道");
        settle(a);
        asked = TestSupport.sent(W1, r -> String.valueOf(r.get("Divisions")).contains("a21")); // 西溪街道's, not 城西区's
        TestSupport.waitFor("no alarms", () -> rows(a).isEmpty());
        // The chosen area is sent as one entry holding a2 and a21, with the type filter kept.
        assertEquals(Arrays.asList(Arrays.asList("a2", "a21")), asked.get("Divisions"));
        assertEquals(Arrays.asList(3.0), asked.get("Ty"));
        // An empty result shows this toast and no rows.
        assertEquals("暂无更多数据", ShadowToast.getTextOfLatestToast());

        List<String> all = serverAlarms(new JSONObject());
        Predicate<Map<String, Object>> unfiltered = r -> Arrays.asList().equals(r.get("Ty")) && Arrays.asList().equals(r.get("Divisions"));
        // Counted before the tap, since earlier loads already match unfiltered; the count goes to
        // sent with the same predicate.
        int seen = TestSupport.carrying(W1, unfiltered).size();
        tab(a).findViewById(R.id.btn_qb).performClick();
        asked = TestSupport.sent(W1, seen, unfiltered); // the wait checks Ty [] and Divisions []
        // Tapping all also sends empty STypes and DTypes.
        assertEquals(Arrays.asList(token, Arrays.asList(), Arrays.asList()), Arrays.asList(asked.get("Token"), asked.get("STypes"), asked.get("DTypes")));
        TestSupport.waitShown(all, () -> heads(rows(a)));
        // The type radio is unchecked once the filters are cleared.
        assertFalse(((RadioButton) tab(a).findViewById(R.id.btn_lx)).isChecked());
    }

    @Test
    public void aTapOnEmptyTypesOrRegionsAsksTheServerOnce() throws Exception {
        // Both type lists empty and no areas in the stub data.
        Map<String, Object> types = (Map<String, Object>) server.data().get("types");
        types.put("STTYPE", new ArrayList<Object>());
        types.put("DTYPE", new ArrayList<Object>());
        ((List<?>) server.data().get("areas")).clear();
        MainScadaActivity2 a = scadaAlarms();
        // Counted after the tab's first load, so only the taps' requests add to them.
        int t = count("/api/app/types"), d = count("/api/app/divisionTree");
        tab(a).findViewById(R.id.btn_lx).performClick();
        tab(a).findViewById(R.id.btn_qy).performClick();
        TestSupport.settle();
        // Each tap on an empty filter asks its server exactly once.
        assertEquals(Arrays.asList(t + 1, d + 1), Arrays.asList(count("/api/app/types"), count("/api/app/divisionTree")));
    }

    @Test
    public void theAlarmListReloadsEveryMinute() throws Exception {
        MainScadaActivity2 a = scadaAlarms();
        assertTrue(heads(rows(a)).contains("滨江泵站|水位|水位超上限|"));
        for (Object x : (List<?>) server.data().get("stations")) {
            for (Object se : "s4".equals(((Map<?, ?>) x).get("Id")) ? (List<?>) ((Map<?, ?>) x).get("Sensors") : new ArrayList<Object>()) {
                ((Map<String, Object>) se).put("Hi", 9.0); // 滨江泵站 back within its limits
            }
        }
        // The server's answer is checked to have changed first, so the wait below can only pass on
        // a reload.
        List<String> now = serverAlarms(new JSONObject());
        assertFalse(now.contains("滨江泵站|水位|水位超上限|"));
        int n = count(W1);
        // No reload within 30 s; after 61 s in all there is one, so the period lies between the
        // two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        TestSupport.settle();
        assertEquals(n, count(W1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        TestSupport.waitFor("the alarms again", () -> heads(rows(a)).equals(now));
    }

    @Test
    public void onlyAConfirmedAlarmAsksForItsConfirmations() throws Exception {
        ((Map<?, ?>) server.data().get("confirms")).remove("o41");
        MainScadaActivity2 a = scadaAlarms();
        View row = row(a, "滨江泵站");
        assertEquals(R.drawable.ico_unok, shadowOf(((ImageView) row.findViewById(R.id.iv_state)).getDrawable()).getCreatedFromResId());
        row.findViewById(R.id.rl_main).performClick();
        TestSupport.waitFor("the curve", () -> curve(a, "滨江泵站").startsWith("javascript:loadData("));
        TestSupport.settle();
        // Opening the row must not ask W2, and its confirmation list stays empty.
        assertEquals(0, count(W2));
        assertEquals(0, ((ListView) row(a, "滨江泵站").findViewById(R.id.lv_warn)).getAdapter().getCount());
    }

    @Test
    public void aRefusedOrFailedAlarmLoadIsShown() throws Exception {
        MainScadaActivity2 a = scadaAlarms();
        // The refresh takes the token from the preferences; the server refuses it and the rows
        // shown stay.
        TestSupport.prefs().edit().putString("token", "not-a-token").commit();
        tab(a).findViewById(R.id.btn_qb).performClick();
        TestSupport.waitFor("the refusal", () -> "登录已失效，请重新登录".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(rows(a).isEmpty());
        // With Scadaurl changed the load fails: the failure view shows, the network error toast
        // appears and the filter bar is hidden.
        TestSupport.prefs().edit().putString("Scadaurl", "127.0.0.1:9").commit();
        tab(a).findViewById(R.id.btn_qb).performClick();
        TestSupport.waitFor("the failure", () -> tab(a).findViewById(R.id.v_loadfail).getVisibility() == View.VISIBLE);
        assertEquals(a.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, tab(a).findViewById(R.id.llay_sift).getVisibility());
    }

    /** What the server answers W3 now: station|name and alarm type of each row. */
    private List<String> serverPumpAlarms() throws Exception {
        // From 0 and Size 100 match the app's first page.
        JSONArray r = TestSupport.post("http://" + server.address() + W3, new JSONObject().put("Token", token).put("From", 0).put("Size", 100))
                .getJSONObject("Response").getJSONArray("Data");
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < r.length(); i++) {
            JSONObject w = r.getJSONObject(i);
            // Name and AlarmType are joined with a line break, as the row shows them in one text.
            out.add(w.getJSONObject("Station").getString("Name") + "|" + w.getString("Name") + "\n" + w.getString("AlarmType") + "|");
        }
        return out;
    }

    @Test
    public void pumpAlarmsListFromTheHomeMenuAndARowOpensItsWebDetail() throws Exception {
        Intent i = fromHome("泵站报警");
        assertEquals(WarnListActivity.class.getName(), i.getComponent().getClassName());
        WarnListActivity a = Robolectric.buildActivity(WarnListActivity.class, i).setup().get();
        TestSupport.waitFor("the pump alarms", () -> !rows(a).isEmpty());
        Map<String, Object> asked = TestSupport.sent(W3, r -> Double.valueOf(0).equals(r.get("From")));
        assertEquals(Arrays.asList(token, 0.0, 100.0), Arrays.asList(asked.get("Token"), asked.get("From"), asked.get("Size")));
        // Columns 0 and 2 are the station and the name with its alarm type.
        TestSupport.waitShown(serverPumpAlarms(), () -> cols(rows(a), 0, 2));
        String level = texts(row(a, "水位\n超上限报警"));
        assertTrue(level, level.startsWith("滨江泵站|处理中|水位\n超上限报警|") && level.contains("|  参考值|4.8|m|"));
        String pump = texts(row(a, "1号泵\n开关报警"));
        assertTrue(pump, pump.startsWith("城西泵站|") && pump.endsWith("|当前值|关|"));

        View row = row(a, "水位\n超上限报警");
        // The click uses the row's real position so the activity's item listener gets it as a tap.
        int pos = list(a).getPositionForView(row);
        list(a).performItemClick(row, pos, pos);
        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_wv).getVisibility());
        // The detail page gets the token, sensor o41 and station s4 in its query.
        assertEquals("http://" + server.address() + "/static/apps/spws/index.html?token=" + token + "&Sid=o41&stationId=s4",
                shadowOf((WebView) a.findViewById(R.id.wv_detail)).getLastLoadedUrl());
    }

    @Test
    public void pullingDownReloadsAndPullingUpAsksFromTheEnd() throws Exception {
        WarnListActivity a = Robolectric.buildActivity(WarnListActivity.class, fromHome("泵站报警")).setup().get();
        TestSupport.waitFor("the pump alarms", () -> !rows(a).isEmpty());
        TestSupport.waitShown(serverPumpAlarms(), () -> cols(rows(a), 0, 2));
        List<String> first = rows(a);
        PullToRefreshListView lv = (PullToRefreshListView) a.findViewById(R.id.lv_warn);
        TestSupport.pull(lv, false);
        // Pulling up asks From the count of rows shown, so the next page starts after them.
        assertEquals((double) first.size(), TestSupport.sent(W3, r -> !Double.valueOf(0).equals(r.get("From"))).get("From"));
        TestSupport.waitFor("the pull up done", () -> !lv.isFooterShown());
        // The rows are unchanged after the pull up.
        TestSupport.waitShown(first, () -> rows(a));
        ((List<?>) server.data().get("pumpSwitches")).clear(); // the pump's switch alarms are gone
        Predicate<Map<String, Object>> fromStart = r -> Double.valueOf(0).equals(r.get("From"));
        int seen = TestSupport.carrying(W3, fromStart).size();
        TestSupport.pull(lv, true);
        Map<String, Object> asked = TestSupport.sent(W3, seen, fromStart); // the wait checks From 0
        // The pull down asks the first page again with the same token and size.
        assertEquals(Arrays.asList(token, 100.0), Arrays.asList(asked.get("Token"), asked.get("Size")));
        TestSupport.waitFor("the pull down done", () -> !lv.isHeaderShown());
        TestSupport.waitShown(serverPumpAlarms(), () -> cols(rows(a), 0, 2));
        // With pumpSwitches cleared the reload shows fewer rows and no switch alarm.
        assertTrue(rows(a).size() < first.size() && !rows(a).toString().contains("开关报警"));
        TestSupport.prefs().edit().putString("token", "not-a-token").commit();
        TestSupport.pull(lv, true);
        // A refused pull down shows the refusal, keeps rows that match the server and hides the
        // header.
        TestSupport.waitFor("the refusal", () -> "登录已失效，请重新登录".equals(ShadowToast.getTextOfLatestToast()));
        TestSupport.waitShown(serverPumpAlarms(), () -> cols(rows(a), 0, 2));
        TestSupport.waitFor("the refused pull done", () -> !lv.isHeaderShown());
    }
}
