/*
 * Robolectric tests that drive the app's SCADA screens against a local test server and check what
 * each screen shows and what it sent. Before each test the server is reset and a user is signed
 * in, so ask() can put the token into its direct requests. Expected values come from ask()'s
 * answers, not from fixed strings. The helpers turn views into texts joined by "|" (shown, rows,
 * tableRows, header) and build the same strings from JSON answers, so a screen and an answer
 * compare as equal lists. request() waits for a matching request and then for its answer to be
 * handled, so later assertions see the updated screen.
 */
package com.brinerex.hedaplatform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.*;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.*;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.brinerex.hedaplatform.activity.*;
import com.brinerex.hedaplatform.fragment.*;
import com.brinerex.hedaplatform.model.MainNav;
import com.brinerex.hedaplatform.model.ReceiveMsg;
import com.brinerex.hedaplatform.model.ScadaData.ScadaTitle;
import com.brinerex.hedaplatform.model.ScadaData.StationIdData;
import com.brinerex.hedaplatform.unity.DateUtil;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.*;
import java.util.function.Predicate;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/**
 * SCADA monitoring (home menu code scada): the station table with its filters and columns, search by
 * name, favourites, and one station's live values, trends, alarms, reports, info, photos and position.
 */
@RunWith(RobolectricTestRunner.class)
public class ScadaTest {
    /**
     * API is put in front of every path the helpers take, so tests pass only the last segment,
     * such as "stationReal". S3 holds the path of the station-table request, which the table's
     * first page, its load-more, its refreshes and the favourites tab all use.
     */
    private static final String API = "/api/app/", S3 = "myStationsRealNew";
    /**
     * Shared test server from TestSupport; requests(path) gives what the app sent on a path, and
     * data() gives the lists it answers from (stations, users, types, areas), which tests both
     * read and change.
     */
    private StubServer server;
    /**
     * Token from the sign-in; ask() adds it to each direct request so its answers match what the
     * signed-in app gets, and the report and info tests compare it with the Token field the app
     * sent.
     */
    private String token;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.server();
        // The reset comes before the sign-in, so the sign-in and its token work on fresh data
        // rather than on what an earlier test saved.
        server.reset();
        token = TestSupport.signIn("13800000001"); // 张三 (u1): favourites s1, s4
    }

    @After
    public void tearDown() throws Exception {
        // The server is reset here as well as in setUp, and TestSupport.reset follows it.
        server.reset();
        TestSupport.reset();
    }

    // ---- helpers

    private static Intent next() { return shadowOf(TestSupport.app()).getNextStartedActivity(); }

    @SuppressWarnings("unchecked")
    private static <T extends Activity> T open(Intent i) throws Exception {
        // Builds the activity class named in the intent's component by reflection and runs it
        // through setup() with that intent, so its extras reach onCreate. The cast is unchecked:
        // the caller's variable type must match the component, or a ClassCastException comes at
        // the assignment.
        return (T) Robolectric.buildActivity((Class<T>) Class.forName(i.getComponent().getClassName()), i).setup().get();
    }

    /**
     * Counts every request recorded on the path, whatever it carries; tests take the count before
     * and after an action to see how many requests that action made.
     */
    private int sent(String path) { return server.requests(API + path).size(); }

    /** Waits for the request on the path that carries what the action sends (see TestSupport.sent), and for its answer to be handled. */
    private Map<String, Object> request(String path, Predicate<Map<String, Object>> carries) throws Exception { return request(path, 0, carries); }

    /** The same when more than the seen ones counted before the action carry it. */
    private Map<String, Object> request(String path, int seen, Predicate<Map<String, Object>> carries) throws Exception {
        // TestSupport.sent waits for a matching request beyond the first `seen` matches. With seen
        // 0 the first match ever counts, so a test that already caused the same request passes a
        // count from seen(), taken before the action, as the refresh test does with n, n + 1 and n
        // + 2.
        Map<String, Object> r = TestSupport.sent(API + path, seen, carries);
        // Runs the app's handling of the answer, so a caller's next assertion sees the screen
        // after the answer, not before it.
        TestSupport.settle();
        return r;
    }

    /**
     * The number of requests so far on the path that match, used as the `seen` count for the next
     * request(path, seen, carries).
     */
    private int seen(String path, Predicate<Map<String, Object>> carries) { return TestSupport.carrying(API + path, carries).size(); }

    /** A request whose field is the value (numbers compared as whole numbers). */
    private static Predicate<Map<String, Object>> with(String key, Object value) {
        // When both the field and the expected value are numbers they are compared by intValue, so
        // a field parsed as 16.0 matches 16. Otherwise equals() on the expected value decides, so
        // a missing field (null) never matches. Example: with("From", 6) matches a body whose From
        // is 6.0.
        return q -> q.get(key) instanceof Number && value instanceof Number ? num(q.get(key)) == num(value) : value.equals(q.get(key));
    }

    /**
     * Only the latest toast is read, so this waits until the most recent toast is the given text;
     * an earlier toast with that text does not count once another has replaced it.
     */
    private static void waitToast(String text) throws Exception { TestSupport.waitFor(text, () -> text.equals(ShadowToast.getTextOfLatestToast())); }

    /** Asks the server as the app does (to compare what is shown with its answer). */
    private JSONObject ask(String path, JSONObject body) throws Exception {
        // Builds the URL from server.address(), not from the app's Scadaurl pref, so it still
        // reaches the test server after a test has pointed the app at another port. JSONObject.put
        // returns the same object, so the caller's body gains the Token field.
        return TestSupport.post("http://" + server.address() + API + path, body.put("Token", token));
    }

    /**
     * Moves the main looper's clock on 500 ms and runs every task due by then, which covers delays
     * such as the chart drawn 100 ms after its row.
     */
    private static void idle() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); }

    /** Lets the drawer slide (the frames the display would draw). */
    private static void slide(Activity a) {
        // 40 frames of 16 ms come to 640 ms; after each frame computeScroll lets the drawer's
        // scroller take its next step, since nothing under Robolectric draws the display that
        // would otherwise call it.
        for (int k = 0; k < 40; k++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            a.findViewById(R.id.drawer_layout).computeScroll();
        }
    }

    /** The visible texts under v, each followed by "|". */
    private static String shown(View v) {
        // A view that is not VISIBLE gives "" together with all its children, so text inside a
        // hidden group is never counted.
        if (v.getVisibility() != View.VISIBLE) return "";
        // Any TextView, including buttons, check boxes and edit boxes, ends the walk with its text
        // plus "|". Example: a row holding "城东水厂\n10:00", "0.32" and an empty value shown as "--"
        // reads "城东水厂\n10:00|0.32|--|".
        if (v instanceof TextView) return ((TextView) v).getText() + "|";
        StringBuilder b = new StringBuilder();
        // Children are read depth-first in child order, so the string follows the layout's order,
        // not the screen's positions.
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(shown(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    /**
     * The TextView is found by id anywhere under root; a cast fails if the id belongs to another
     * kind of view.
     */
    private static String text(View root, int id) { return ((TextView) root.findViewById(id)).getText().toString(); }

    /**
     * Searches from the window's decor view, so title-bar ids such as tv_header_title are found as
     * well as content ids.
     */
    private static String text(Activity a, int id) { return text(a.getWindow().getDecorView(), id); }

    /**
     * The screens draw a chart by loading a "javascript:loadData(...)" URL into a WebView, so the
     * last loaded URL holds the chart's data and series names that the tests match.
     */
    private static String chart(View root, int id) { return shadowOf((WebView) root.findViewById(id)).getLastLoadedUrl(); }

    /** The rows shown (the pull list's empty header row left out). */
    private static List<String> rows(ListView l) {
        List<String> r = new ArrayList<String>();
        // Only the children laid out now are read, not the adapter's whole count, and a row with
        // no visible text (the pull list's header) is dropped; shown runs twice per kept row.
        for (int i = 0; i < l.getChildCount(); i++) if (!shown(l.getChildAt(i)).isEmpty()) r.add(shown(l.getChildAt(i)));
        return r;
    }

    /** The rows ordered by the values of column k (blank lowest), the highest first if down; equal ones keep their order. */
    private static List<String> byColumn(List<String> rows, int k, boolean down) {
        List<String> r = new ArrayList<String>(rows);
        // Index 0 of the split is the name and time cell, so k = 1 is the first value column. "--"
        // counts as -1e6, below any value the table shows, and any other text must parse as a
        // number. Example: values 3.2, "--" and 5.0 sort up as "--", 3.2, 5.0.
        Comparator<String> c = Comparator.comparingDouble(x -> "--".equals(x.split("\\|")[k]) ? -1e6 : Double.parseDouble(x.split("\\|")[k]));
        // List.sort is stable and reversed() flips only the comparison, so rows with equal values
        // keep their order in both directions; down gives 5.0, 3.2, "--" for the example above.
        r.sort(down ? c.reversed() : c);
        return r;
    }

    /**
     * Turns a data index into a child index: header views come first and scrolled-off rows have no
     * child. Example: one header and the first visible position 0 put data row 2 at child 3. A row
     * off screen has no child, and getChildAt gives null.
     */
    private static View row(ListView l, int i) { return l.getChildAt(i + l.getHeaderViewsCount() - l.getFirstVisiblePosition()); }

    /** The rows an S3 answer gives: name and time, then the columns' values ("--" when empty), in the answer's or the given order. */
    private static List<String> rows(JSONObject answer, String... keys) throws Exception {
        JSONArray t = answer.getJSONArray("title"), d = answer.getJSONArray("data");
        List<String> r = new ArrayList<String>();
        for (int i = 0; i < d.length(); i++) {
            JSONObject o = d.getJSONObject(i);
            // The name and time share one cell joined by a newline, as the table's name cell shows
            // them, so the string matches shown() for that row.
            StringBuilder b = new StringBuilder(o.getString("Name") + "\n" + o.getString("Time") + "|");
            // Without keys the columns follow the answer's title array, and each value is read as
            // "v" plus that title's Key; with keys, only those columns in that order, for a table
            // whose columns were hidden or moved.
            for (int k = 0; k < (keys.length > 0 ? keys.length : t.length()); k++) {
                String v = o.optString("v" + (keys.length > 0 ? keys[k] : t.getJSONObject(k).getString("Key")));
                // optString gives "" for a missing field, and an empty value becomes "--", the
                // text the table shows for a blank cell.
                b.append(v.isEmpty() ? "--" : v).append('|');
            }
            r.add(b.toString());
        }
        return r;
    }

    /** The rows of a fixed-header table: the fixed first cell, then the others. */
    private static List<String> tableRows(View t) {
        // The table's second child holds the body; the body's first child is the column of fixed
        // first cells, and its second wraps the scrolling part, whose only child holds the rows of
        // the other cells.
        ViewGroup body = (ViewGroup) ((ViewGroup) ((ViewGroup) t).getChildAt(1)).getChildAt(0);
        ViewGroup fixed = (ViewGroup) body.getChildAt(0), cells = (ViewGroup) ((ViewGroup) body.getChildAt(1)).getChildAt(0);
        List<String> r = new ArrayList<String>();
        // Fixed cell i is joined with row i of the other cells, so both sides must hold the same
        // number of rows.
        for (int i = 0; i < fixed.getChildCount(); i++) r.add(shown(fixed.getChildAt(i)) + shown(cells.getChildAt(i)));
        return r;
    }

    /** The table rows an answer gives: its first field, then the others named. */
    private static List<String> tableRows(JSONArray answer, String first, String... fields) throws Exception {
        List<String> r = new ArrayList<String>();
        for (int i = 0; i < answer.length(); i++) {
            // optString gives "" for a missing first field; the alarm test passes "" as the field,
            // so each of its rows starts with an empty cell, "|".
            StringBuilder b = new StringBuilder(answer.getJSONObject(i).optString(first) + "|");
            for (String f : fields) b.append(answer.getJSONObject(i).optString(f)).append('|');
            r.add(b.toString());
        }
        return r;
    }

    private static List<String> strs(Object list) {
        List<String> r = new ArrayList<String>();
        // Nested lists become their bracketed text, Doubles become whole numbers, and anything
        // else is concatenated as is. Example: Divisions [["a2"]] gives ["[a2]"], whose toString
        // is "[[a2]]"; Ty [3.0, 4.0] gives ["3", "4"].
        for (Object o : (List<?>) list) r.add(o instanceof List ? strs(o).toString() : o instanceof Double ? "" + num(o) : "" + o);
        return r;
    }

    /**
     * intValue drops the fraction, so 16.0 gives 16 and 2592000.0 gives 2592000; anything that is
     * not a Number throws ClassCastException.
     */
    private static int num(Object o) { return ((Number) o).intValue(); }

    @SuppressWarnings("unchecked")
    private Map<String, Object> data(String list, String id) {
        // A linear scan of the named list in the server's data for the entry whose Id is id; null
        // when none matches, so a chained get on the result throws.
        for (Object x : (List<?>) server.data().get(list)) if (id.equals(((Map<String, Object>) x).get("Id"))) return (Map<String, Object>) x;
        return null;
    }

    /**
     * Read from the server's data, not from any screen, so it shows what the app saved, in the
     * order it was saved.
     */
    private List<String> favs() { return strs(data("users", "u1").get("Favs")); }

    /** The SCADA screen as the home grid's "实时监测" opens it. */
    private MainScadaActivity2 fromHome() throws Exception {
        MainActivity2 home = Robolectric.buildActivity(MainActivity2.class).setup().get();
        AdapterView<?> grid = (AdapterView<?>) home.findViewById(R.id.gv_nav);
        // The home grid fills after its menu is loaded, so items can only be clicked once the
        // adapter has some.
        TestSupport.waitFor("the home menu", () -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        // Drains every activity that opening home started, so that the next() after the click
        // returns the one the click started.
        while (next() != null) {
            // what opening the home started
        }
        for (int k = 0; k < grid.getAdapter().getCount(); k++) {
            // Clicks every item with that name, with a null view; if none matches, nothing starts
            // and next() gives null.
            if ("实时监测".equals(((MainNav) grid.getAdapter().getItem(k)).getName())) grid.performItemClick(null, k, k);
        }
        return scada(next());
    }

    /** Opens the SCADA screen with the menu's intent (pre-filters in prefs) and waits for the table and its filter lists. */
    private MainScadaActivity2 scada(Intent i) throws Exception {
        // Checks the target before building it, so a menu item that opens another screen fails
        // here rather than in a cast inside open().
        assertEquals(MainScadaActivity2.class.getName(), i.getComponent().getClassName());
        MainScadaActivity2 a = open(i);
        // The first rows mark the end of the table's first load; the table is read through the
        // realtime tab, so that tab must exist by then.
        TestSupport.waitFor("the table", () -> !rows(table(a)).isEmpty());
        TestSupport.settle(); // the types and the region tree, asked after the table came
        return a;
    }

    /**
     * A bare intent, without the home menu; pre-filters come only from prefs the test set before
     * this call.
     */
    private MainScadaActivity2 scada() throws Exception { return scada(new Intent(TestSupport.app(), MainScadaActivity2.class)); }

    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T tab(MainScadaActivity2 a, Class<T> c) {
        // The tabs are child fragments of a MainScadaFragment, not fragments of the activity, so
        // each such fragment's child manager is searched and the first instance of c is returned.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f instanceof MainScadaFragment) for (Fragment g : f.getChildFragmentManager().getFragments()) if (c.isInstance(g)) return (T) g;
        }
        // Reached when the tab has not been created yet, for example before the pager has built
        // it.
        throw new AssertionError("no " + c);
    }

    private static View realtime(MainScadaActivity2 a) { return tab(a, ScadaRealtimeFragment.class).getView(); }

    private static ListView table(MainScadaActivity2 a) {
        // The pull-to-refresh view wraps a ListView; rows() and row() read that inner list, whose
        // children include the pull header.
        return ((PullToRefreshListView) realtime(a).findViewById(R.id.hlistview_scroll_list)).getRefreshableView();
    }

    /**
     * Only visible titles count, so a column hidden by the column screen or by a filter drops out
     * of the string.
     */
    private static String header(MainScadaActivity2 a) { return shown(realtime(a).findViewById(R.id.ll_title)); }

    /**
     * The id must belong to a CompoundButton such as a CheckBox; a plain TextView would fail the
     * cast.
     */
    private static boolean checked(View root, int id) { return ((CompoundButton) root.findViewById(id)).isChecked(); }

    /** The tick boxes of a type grid: name, ✓ when ticked. */
    private static String boxes(Activity a, int grid) {
        AdapterView<?> g = (AdapterView<?>) a.findViewById(grid);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < g.getAdapter().getCount(); i++) {
            // Each box is built fresh from the adapter rather than read from the laid-out
            // children, so every item is read even if it is not on screen; every item view must be
            // a CheckBox.
            CheckBox c = (CheckBox) g.getAdapter().getView(i, null, (ViewGroup) g);
            // Example: "水厂|加压站|泵站✓|监测点✓|" means only the third and fourth boxes are ticked.
            b.append(c.getText()).append(c.isChecked() ? "✓|" : "|");
        }
        return b.toString();
    }

    /** Long-presses row from and drags it onto row to. */
    private static void drag(ListView l, int from, int to) {
        // The long-click listener is called directly to start the drag on row from, and then a
        // move and a lift are sent at one point 2 px below row to's top.
        l.getOnItemLongClickListener().onItemLongClick(l, l.getChildAt(from), from, from);
        float y = l.getChildAt(to).getTop() + 2;
        // The x of 10 keeps the touch inside the list; both rows must be laid out when the drag
        // starts, or getChildAt gives null.
        l.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, y, 0));
        l.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, y, 0));
        idle();
    }

    private static void swipeLeft(ListView l, int row) {
        // The touch is made at the row's middle height so it lands on that row alone.
        float y = l.getChildAt(row).getTop() + l.getChildAt(row).getHeight() / 2f;
        l.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 250, y, 0));
        // Down at x 250, lift at x 20 10 ms later, with no move between: a 230 px leftward swipe,
        // which in the favourites editor uncovers the row's delete button.
        l.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 20, y, 0));
        idle();
    }

    private static void search(EditText box, String query) {
        box.setText(query);
        // Calls the box's editor-action handling as the keyboard's search key would; setting the
        // text alone starts no search on this screen.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /** One station's detail, opened from a row of the table. */
    private ActivityController<ScadaDetailActivity> detail(MainScadaActivity2 a, int rowIndex) throws Exception {
        // The name cell (item_titlev) opens the station; a click elsewhere on the row is not used.
        row(table(a), rowIndex).findViewById(R.id.item_titlev).performClick();
        Intent i = next();
        // The intent carries the row's index under the extra named "posioton" and the ids of every
        // station in the table, six with the test data, which the detail screen steps through.
        assertEquals(rowIndex, i.getIntExtra("posioton", -1));
        assertEquals(6, ((List<?>) i.getSerializableExtra("idList")).size());
        ActivityController<ScadaDetailActivity> c = Robolectric.buildActivity(ScadaDetailActivity.class, i).setup();
        // Waits for the detail's first stationReal on the clicked row's station, so callers start
        // from a loaded screen.
        request("stationReal", with("StationId", ((List<StationIdData>) i.getSerializableExtra("idList")).get(rowIndex).getStId()));
        // The controller is returned so callers can pause, resume or destroy the detail screen.
        return c;
    }

    /** Shows tab k of the detail screen; returns its page. */
    private static View detailTab(ScadaDetailActivity d, int k) {
        ((TabLayout) d.findViewById(R.id.tabs)).getTabAt(k).select();
        // Lets the pager create and attach the page, so the view read next exists.
        idle();
        return ((android.support.v4.app.FragmentPagerAdapter) ((android.support.v4.view.ViewPager) d.findViewById(R.id.vp_view))
                .getAdapter()).getItem(k).getView();
    }

    /** Picks the day (at 00:00) in the date dialog shown. */
    private static void pickDate(long seconds) {
        // Lets the dialog opened by the tap appear before it is read.
        idle();
        AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
        Calendar c = Calendar.getInstance();
        // The seconds are turned into a day by the default time zone's Calendar; only the year,
        // month and day are set, and the time is set to 00:00.
        c.setTimeInMillis(seconds * 1000);
        find(dlg.getWindow().getDecorView(), DatePicker.class).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        TimePicker time = find(dlg.getWindow().getDecorView(), TimePicker.class);
        time.setHour(0);
        time.setMinute(0);
        // Confirming is what hands the date to the screen; without it the pickers' values stay in
        // the dialog.
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View v, Class<T> c) {
        // Depth-first and pre-order, so v itself is checked first and the first match wins; null
        // when no view under v has the type.
        if (c.isInstance(v)) return (T) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), c);
            if (t != null) return t;
        }
        return null;
    }

    /**
     * A row saved to the local database with DbUtils: the signed-in user's phone, cid "c1", a
     * sender name and an unread count, which the badge test adds up.
     */
    private static ReceiveMsg unread(String from, int n) {
        ReceiveMsg m = new ReceiveMsg();
        m.setPhone("13800000001");
        m.setCid("c1");
        m.setName(from);
        m.setUnreadCount(n);
        return m;
    }

    // ---- the station table

    @Test
    public void theStationTableShowsEveryStationInPagesAndRefreshes() throws Exception {
        MainScadaActivity2 a = fromHome();
        Map<String, Object> asked = request(S3, with("From", 0));
        // The first page starts at 0 with 16 rows and carries no Ty field, since no type filter is
        // set.
        assertEquals("0|16|false", num(asked.get("From")) + "|" + num(asked.get("Size")) + "|" + asked.containsKey("Ty"));
        JSONObject answer = ask(S3, new JSONObject().put("From", 0).put("Size", 16)).getJSONObject("Response");
        // The table's rows must equal the answer's rows in the answer's column order, with blanks
        // shown as "--".
        TestSupport.waitShown(rows(answer), () -> rows(table(a)));
        assertEquals("压力|出口压力|流量|水位|余氯|浊度|", header(a));

        // the value columns scroll together, the name column stays
        HorizontalScrollView row = (HorizontalScrollView) row(table(a), 2).findViewById(R.id.item_chscroll_scroll);
        // The touch down makes row 2's scroll view the one the others follow before it is
        // scrolled.
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        row.scrollTo(300, 0);
        TestSupport.waitFor("the header follows", () -> realtime(a).findViewById(R.id.item_scroll_title).getScrollX() == 300);

        TestSupport.pull(realtime(a).findViewById(R.id.hlistview_scroll_list), false); // the next page starts after the rows shown
        // The next page starts at 6, the number of rows shown, with the same page size of 16.
        assertEquals(16, num(request(S3, with("From", 6)).get("Size")));
        assertEquals("暂无更多数据", ShadowToast.getTextOfLatestToast());
        // An empty load-more adds nothing and leaves the six rows in place.
        TestSupport.waitShown(6, () -> rows(table(a)).size());

        Predicate<Map<String, Object>> shownAgain = q -> q.containsKey("Stations");
        int n = seen(S3, shownAgain); // every minute (the first after two) and on the refresh broadcast (tab 1): the rows shown again
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        // Only a refresh made after the n seen before counts; it sends the ids of the shown rows,
        // in table order, with Size 6, the number of rows, not 16.
        Map<String, Object> again = request(S3, n, shownAgain);
        assertEquals("[s1, s2, s3, s4, s5, s6]|6", strs(again.get("Stations")) + "|" + num(again.get("Size")));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        // One more minute gives exactly one more refresh, the match after n + 1.
        request(S3, n + 1, shownAgain);
        a.findViewById(R.id.rl_one).performClick();
        // The tab button makes a refresh of its own, the match after n + 2.
        assertEquals(6, num(request(S3, n + 2, shownAgain).get("Size")));
        TestSupport.waitShown(6, () -> rows(table(a)).size());
    }

    @Test
    public void theRegionAndTypeFiltersNarrowTheTableAndAllClearsThem() throws Exception {
        MainScadaActivity2 a = scada();
        View rt = realtime(a);
        // A load-more first, so that the filtered load below follows one.
        TestSupport.pull(rt.findViewById(R.id.hlistview_scroll_list), false); // a load-more first
        waitToast("暂无更多数据");
        ((ViewGroup) rt.findViewById(R.id.ll_title)).getChildAt(5).performClick(); // 浊度 sorted, past the region's columns
        // Opens the region tree in the drawer; the drawer needs slide() before its tree is read.
        rt.findViewById(R.id.tv_check_qy).performClick(); // the region tree in the drawer
        slide(a);
        ListView tree = (ListView) a.findViewById(R.id.id_tree);
        // The tick box in the first row reads "" through shown, so a leaf row starts with "|" and
        // a branch row does not.
        assertEquals(Arrays.asList("|全部|", "城东区|", "城西区|"), rows(tree)); // leaves have a tick box
        // Tapping a branch opens its leaves under it; it does not filter yet.
        tree.performItemClick(tree.getChildAt(2), 2, 2); // opens 城西区
        idle();
        assertEquals(Arrays.asList("|全部|", "城东区|", "城西区|", "|全部|", "|西溪街道|", "|北山街道|"), rows(tree));
        tree.performItemClick(tree.getChildAt(3), 3, 3); // all of 城西区
        slide(a);
        // Waits for the first request that carries Divisions, the region filter made by the tap on
        // row 3.
        Map<String, Object> asked = request(S3, q -> q.containsKey("Divisions"));
        // The chosen region a2 is sent inside a list, and no Ty is sent since no type is set.
        assertEquals("[[a2]]|false", strs(asked.get("Divisions")) + "|" + asked.containsKey("Ty"));
        TestSupport.waitShown(3, () -> rows(table(a)).size());
        assertEquals("压力|流量|水位|浊度|", header(a)); // the columns of its stations
        assertTrue(checked(rt, R.id.tv_check_qy));

        rt.findViewById(R.id.tv_check_lx).performClick(); // station and data types
        slide(a);
        assertEquals("水厂|加压站|泵站|监测点|", boxes(a, R.id.gv_zdlx)); // in use only
        assertEquals("压力计|流量计|液位计|水质仪|", boxes(a, R.id.gv_sjlx));
        ((AdapterView<?>) a.findViewById(R.id.gv_zdlx)).getChildAt(2).performClick(); // 泵站
        a.findViewById(R.id.btn_confirm).performClick();
        slide(a);
        // The type filter is sent with the region filter still set, so both narrow the table
        // together.
        asked = request(S3, q -> q.containsKey("Ty"));
        assertEquals("[3]|[[a2]]", strs(asked.get("Ty")) + "|" + strs(asked.get("Divisions")));
        TestSupport.waitShown(1, () -> rows(table(a)).size());
        // One row is left, the only station that is both in the region and of the ticked type.
        assertTrue(rows(table(a)).get(0).startsWith("城西泵站"));

        // Matches a first-page request with no filter at all; n counts those seen so far (the
        // first load), so the request waited for below is the one the 全部 tap makes.
        Predicate<Map<String, Object>> all = q -> !q.containsKey("Ty") && !q.containsKey("Divisions") && with("From", 0).test(q);
        int n = seen(S3, all); // the first load
        rt.findViewById(R.id.tv_check_qb).performClick(); // 全部
        request(S3, n, all);
        TestSupport.waitShown(6, () -> rows(table(a)).size());
        // 全部 also unticks both filter buttons.
        assertTrue(!checked(rt, R.id.tv_check_lx) && !checked(rt, R.id.tv_check_qy));
    }

    @Test
    public void theMenusPreFiltersApplyFromTheFirstLoad() throws Exception {
        TestSupport.prefs().edit().putString("NATIVE_SCADA_AREA_ID", "\"a2\"").putString("NATIVE_SCADA_STTYPE_ID", "\"3\",\"4\"")
                .putString("NATIVE_SCADA_DTYPE_ID", "\"3\"").commit(); // comma lists of quoted ids
        MainScadaActivity2 a = scada();
        Map<String, Object> asked = request(S3, with("From", 0));
        // Each quoted id in the prefs becomes one element; the area is sent nested in a list, the
        // two types and the one data type as flat lists.
        assertEquals("[[a2]]|[3, 4]|[3]", strs(asked.get("Divisions")) + "|" + strs(asked.get("Ty")) + "|" + strs(asked.get("DTypes")));
        TestSupport.waitShown(1, () -> rows(table(a)).size());
        assertTrue(rows(table(a)).get(0).startsWith("城西泵站"));
        View rt = realtime(a);
        // The pre-filters tick the region and type buttons and untick 全部.
        assertTrue(checked(rt, R.id.tv_check_qy) && checked(rt, R.id.tv_check_lx) && !checked(rt, R.id.tv_check_qb));
        rt.findViewById(R.id.tv_check_lx).performClick(); // the drawer shows them ticked
        slide(a);
        assertEquals("水厂|加压站|泵站✓|监测点✓|", boxes(a, R.id.gv_zdlx));
        assertEquals("压力计|流量计|液位计✓|水质仪|", boxes(a, R.id.gv_sjlx));
        rt.findViewById(R.id.tv_check_qb).performClick(); // 全部: every column's value
        // The unfiltered first page, asked directly, gives the rows the table must show after 全部.
        JSONObject answer = ask(S3, new JSONObject().put("From", 0).put("Size", 16)).getJSONObject("Response");
        TestSupport.waitShown(rows(answer), () -> rows(table(a)));
    }

    @Test
    public void theBarOpensHomeMessagesAndAlarmsWithTheirBadges() throws Exception {
        DbUtils db = DbUtils.create(TestSupport.app());
        // Two unread messages from one sender, and three from a station's sender, which the badges
        // count as alarms.
        db.save(unread("指挥中心", 2)); // a message
        db.save(unread("城西泵站", 3)); // alarms
        MainScadaActivity2 a = scada();
        View bar = a.findViewById(R.id.ll_message);
        TextView total = (TextView) ((ViewGroup) bar.getParent()).getChildAt(2).findViewById(R.id.unread_msg);
        // The message badge, the alarm badge and the total badge, 2 + 3 = 5.
        assertEquals("2|3|5", text(a, R.id.tv_msg_count) + "|" + text(a, R.id.tv_arm_count) + "|" + total.getText());
        // A second row for the same sender adds 1, so after the broadcast the message badge reads
        // 2 + 1 = 3 and the total 3 + 3 = 6.
        db.save(unread("指挥中心", 1));
        a.sendBroadcast(new Intent("com.brinerex.hedaplatform.MESSAGE"));
        idle();
        assertEquals("3|6", text(a, R.id.tv_msg_count) + "|" + total.getText());

        realtime(a).findViewById(R.id.iv_count).performClick(); // shows the bar for 2 s
        assertEquals(View.VISIBLE, bar.getVisibility());
        // Each bar button and the screen its click must start, read from the started activity's
        // intent.
        Object[][] buttons = {{R.id.rl_home, MainActivity2.class}, {R.id.rl_msg, MessageTopicActivity.class}, {R.id.rl_arm, AlarmTopicActivity.class}};
        for (Object[] b : buttons) {
            a.findViewById((Integer) b[0]).performClick();
            assertEquals(((Class<?>) b[1]).getName(), next().getComponent().getClassName());
        }
        // After 2 s the bar hides again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.GONE, bar.getVisibility());
        realtime(a).findViewById(R.id.iv_back).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void theServersRefusalAndAnUnreachableServerAreShown() throws Exception {
        // A token the server refuses; the first load must show the sign-in-expired toast and no
        // rows.
        TestSupport.prefs().edit().putString("token", "not-a-token").commit();
        MainScadaActivity2 a = open(new Intent(TestSupport.app(), MainScadaActivity2.class));
        waitToast("登录已失效，请重新登录");
        assertEquals(0, rows(table(a)).size());
        TestSupport.prefs().edit().putString("Scadaurl", "127.0.0.1:9").commit(); // a closed port
        // 全部 makes a new load, which must fail on the closed port.
        realtime(a).findViewById(R.id.tv_check_qb).performClick();
        waitToast("网络连接不畅");
        // A failed load shows the load-fail view and hides the column titles.
        assertEquals(View.VISIBLE, realtime(a).findViewById(R.id.v_loadfail).getVisibility());
        assertEquals(View.GONE, realtime(a).findViewById(R.id.ll_title).getVisibility());
    }

    // ---- columns

    @Test
    public void columnsAreHiddenAndReorderedAndTheTableKeepsTheOrder() throws Exception {
        MainScadaActivity2 a = scada();
        // The row count before the column screen, compared after the cancelled result.
        int count = table(a).getCount();
        realtime(a).findViewById(R.id.ll_cs).performClick();
        shadowOf(a).receiveResult(next(), Activity.RESULT_CANCELED, null); // left without a column list
        idle();
        assertEquals(count, table(a).getCount()); // each station still once
        // The load-more makes the later column change apply to rows from more than one page.
        TestSupport.pull(realtime(a).findViewById(R.id.hlistview_scroll_list), false); // a load-more: the rows below keep every page
        waitToast("暂无更多数据");
        realtime(a).findViewById(R.id.ll_cs).performClick();
        Intent i = next();
        // Opened from the column button, the intent carries no isFilter extra.
        assertTrue(!i.hasExtra("isFilter"));
        ScadaScreeningActivity s = open(i);
        ListView l = (ListView) s.findViewById(R.id.lv_edit);
        idle();
        assertEquals(Arrays.asList("压力|", "出口压力|", "流量|", "水位|", "余氯|", "浊度|"), rows(l));
        // Unticks 出口压力; the row stays in the list, as the next assertion shows.
        l.getChildAt(1).findViewById(R.id.iv_check).performClick(); // hide 出口压力
        drag(l, 2, 0); // 流量 first
        assertEquals(Arrays.asList("流量|", "压力|", "出口压力|", "水位|", "余氯|", "浊度|"), rows(l));
        s.findViewById(R.id.tv_finish).performClick();
        assertTrue(s.isFinishing());
        List<String> stored = new ArrayList<String>();
        // The column choice is stored in the local database as ScadaTitle rows, in the new order,
        // with a visible flag.
        for (Object t : DbUtils.create(TestSupport.app()).findAll(Selector.from(ScadaTitle.class))) {
            stored.add(((ScadaTitle) t).getName() + (((ScadaTitle) t).isVisible() ? "" : "(隐藏)"));
        }
        assertEquals(Arrays.asList("流量", "压力", "出口压力(隐藏)", "水位", "余氯", "浊度"), stored);

        // Result code 1000 hands the column screen's result intent back to the table.
        shadowOf(a).receiveResult(i, 1000, shadowOf(s).getResultIntent());
        idle();
        assertEquals("流量|压力|水位|余氯|浊度|", header(a));
        JSONObject answer = ask(S3, new JSONObject().put("From", 0).put("Size", 16)).getJSONObject("Response");
        // The keys are read as v-fields in this order, matching the five visible headers after the
        // change.
        TestSupport.waitShown(rows(answer, "3", "12", "7", "20", "21"), () -> rows(table(a)));
        Predicate<Map<String, Object>> reload = q -> q.containsKey("Stations");
        int n = seen(S3, reload);
        // A reload must keep the chosen order, not return to the server's.
        a.findViewById(R.id.rl_one).performClick(); // a reload keeps the order
        request(S3, n, reload);
        assertEquals("流量|压力|水位|余氯|浊度|", header(a));
    }

    @Test
    public void aColumnsHeaderSortsTheRowsBothWaysAndTheNameHeaderRestoresTheServersOrder() throws Exception {
        MainScadaActivity2 a = scada();
        List<String> served = rows(table(a));
        TextView pressure = (TextView) ((ViewGroup) realtime(a).findViewById(R.id.ll_title)).getChildAt(0);
        // The first tap on a column sorts highest first and marks its title with ↓.
        pressure.performClick(); // 压力: the highest first
        TestSupport.waitFor("the sorted rows", () -> !served.equals(rows(table(a))));
        // Column 1 of the row strings is 压力, the first value column.
        assertEquals(byColumn(served, 1, true), rows(table(a)));
        // While rows are sorted, the name header reads 原始顺序, and a tap on it returns the served
        // order.
        assertEquals("原始顺序|压力↓", text(realtime(a), R.id.item_titlev) + "|" + pressure.getText());
        List<String> down = rows(table(a));
        // A second tap on the same column gives the lowest first.
        pressure.performClick(); // the lowest first
        TestSupport.waitFor("the reversed rows", () -> !down.equals(rows(table(a))));
        assertEquals(byColumn(served, 1, false), rows(table(a)));
        assertEquals("压力↑", pressure.getText().toString());
        List<String> up = rows(table(a));
        realtime(a).findViewById(R.id.item_titlev).performClick(); // 站点名称: as served
        TestSupport.waitFor("the served order", () -> !up.equals(rows(table(a))));
        assertEquals(served, rows(table(a)));
        // Restoring the order also clears the arrow on 压力 and gives the name header back its own
        // text.
        assertEquals("站点名称|压力", text(realtime(a), R.id.item_titlev) + "|" + pressure.getText());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aColumnThatAFilteredLoadMoreAddsSortsTheEarlierRowsToo() throws Exception {
        TestSupport.prefs().edit().putString("NATIVE_SCADA_AREA_ID", "\"a2\"").commit(); // 城西区: no 出口压力
        MainScadaActivity2 a = scada();
        // A copy of s2 with a new id and name, placed in area a21, added after the first load, so
        // only the load-more brings it.
        Map<String, Object> s7 = new HashMap<String, Object>(data("stations", "s2")); // then a station there with it
        s7.put("Id", "s7");
        s7.put("Name", "西溪加压站");
        s7.put("Area", "a21");
        ((List<Object>) server.data().get("stations")).add(s7);
        TestSupport.pull(realtime(a).findViewById(R.id.hlistview_scroll_list), false);
        // The load-more starts at 3, the number of rows the region filter showed.
        request(S3, with("From", 3));
        ViewGroup title = (ViewGroup) realtime(a).findViewById(R.id.ll_title);
        // Taps the 出口压力 title, which exists only after the load-more brought a station with that
        // column.
        for (int k = 0; k < title.getChildCount(); k++) if ("出口压力".equals(((TextView) title.getChildAt(k)).getText().toString())) title.getChildAt(k).performClick();
        idle();
        List<String> names = new ArrayList<String>();
        for (String r : rows(table(a))) names.add(r.split("\n")[0]);
        // The new station, the only one with a value there, sorts first; the three earlier rows
        // have blanks and keep their order below it.
        assertEquals(Arrays.asList("西溪加压站", "城西泵站", "北区监测点", "西溪新建监测点"), names);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aTapOnEmptyTypesOrRegionsAsksTheServerOnce() throws Exception {
        Map<String, Object> types = (Map<String, Object>) server.data().get("types");
        // Empty station and data type lists, and below an empty region list, so the filter buttons
        // have nothing loaded to show.
        types.put("STTYPE", new ArrayList<Object>());
        types.put("DTYPE", new ArrayList<Object>());
        ((List<?>) server.data().get("areas")).clear();
        MainScadaActivity2 a = scada();
        // The counts after the first load, which already asked for both lists once.
        int t = sent("types"), d = sent("divisionTree");
        realtime(a).findViewById(R.id.tv_check_lx).performClick();
        realtime(a).findViewById(R.id.tv_check_qy).performClick();
        TestSupport.settle();
        // Each tap on an empty filter asks for its list again, once each.
        assertEquals(Arrays.asList(t + 1, d + 1), Arrays.asList(sent("types"), sent("divisionTree")));
    }

    @Test
    public void typesAndRegionsThatFailAfterTheScreenIsLeftAreDropped() throws Exception {
        try (ServerSocket silent = new ServerSocket(0)) { // takes the requests and answers none
            // The app's server address is pointed at the silent port, so every request from here
            // on hangs.
            TestSupport.prefs().edit().putString("Scadaurl", "127.0.0.1:" + silent.getLocalPort()).commit();
            ActivityController<MainScadaActivity2> c = Robolectric.buildActivity(MainScadaActivity2.class).setup();
            realtime(c.get()).findViewById(R.id.tv_check_lx).performClick(); // both asked for at the tap, the table still loading
            realtime(c.get()).findViewById(R.id.tv_check_qy).performClick();
            // The screen is destroyed while its requests still wait.
            c.pause().stop().destroy();
        } // closed: the requests fail once the screen is gone
        // Runs the failure handling after the screen is gone; the test passes when nothing throws.
        TestSupport.settle();
    }

    // ---- search by name

    @Test
    public void aStationIsFoundByNameAndOpened() throws Exception {
        MainScadaActivity2 a = scada();
        realtime(a).findViewById(R.id.iv_search).performClick();
        ScadaSearchNameActivity s = open(next());
        EditText q = (EditText) s.findViewById(R.id.et_users);
        // A name with no match gives the no-result toast.
        search(q, "无此站");
        waitToast("没有相关信息！");
        search(q, "泵站");
        ListView l = (ListView) s.findViewById(R.id.lv_contact);
        request("stationSearch", with("Query", "泵站"));
        // The found stations show as name and serial number.
        TestSupport.waitShown(Arrays.asList("城西泵站|SN-0003|", "滨江泵站|SN-0004|"), () -> rows(l));
        l.performItemClick(l.getChildAt(1), 1, 1);
        Intent i = next();
        // The picked row's intent carries the station's id and name.
        assertEquals("s4|滨江泵站", i.getStringExtra("ID") + "|" + i.getStringExtra("Name"));
        ScadaDetailActivity d = open(i);
        assertEquals("滨江泵站", text(d, R.id.tv_header_title));
        assertEquals(View.GONE, d.findViewById(R.id.iv_nex).getVisibility()); // one station: no stepping
        // The detail's first load asks for that station's live values.
        request("stationReal", with("StationId", "s4"));
    }

    // ---- favourites

    @Test
    public void favouritesShowTodaysChartsAndAreAddedReorderedRemovedAndSaved() throws Exception {
        MainScadaActivity2 a = scada();
        a.findViewById(R.id.rl_two).performClick();
        // The favourites tab asks for favourite stations only, with Size 9999.
        assertEquals(9999, num(request(S3, with("OnlyFav", true)).get("Size")));
        JSONObject answer = ask(S3, new JSONObject().put("OnlyFav", true).put("Size", 9999)).getJSONObject("Response");
        View tab = tab(a, ScadaOptionalFragment.class).getView();
        ListView l = (ListView) tab.findViewById(R.id.hlistview_scroll_list);
        TestSupport.waitShown(rows(answer), () -> rows(l)); // 城东水厂, 滨江泵站

        JSONObject column = answer.getJSONArray("title").getJSONObject(0);
        // The first station's sensor id for the first column, read as "o" plus that column's Key.
        String sensor = answer.getJSONArray("data").getJSONObject(0).getString("o" + column.getString("Key"));
        row(l, 0).findViewById(1).performClick(); // the first value of 城东水厂: today's chart
        // Waits for the trend request that carries that sensor among its ObjIds.
        Map<String, Object> trend = request("sensorHis", q -> q.get("ObjIds") instanceof List && strs(q.get("ObjIds")).contains(sensor));
        // Only that sensor is asked for, with Interval 3600, an hour in seconds.
        assertEquals("[" + sensor + "]|3600", strs(trend.get("ObjIds")) + "|" + trend.get("Interval"));
        View expanded = row(l, 0);
        // The opened row shows the highest, lowest and average value, each a number.
        assertTrue(shown(expanded.findViewById(R.id.ll_picture_info)).matches("最高值：[\\d.]+\\|最低值：[\\d.]+\\|平均值：[\\d.]+\\|"));
        idle(); // the chart is drawn 100 ms after the row
        // The chart is the first child of linearLayout_line, and its URL holds the column's name.
        String url = shadowOf((WebView) ((ViewGroup) expanded.findViewById(R.id.linearLayout_line)).getChildAt(0)).getLastLoadedUrl();
        assertTrue(url.startsWith("javascript:loadData([") && url.contains(column.getString("Name")));
        String scada = TestSupport.prefs().getString("Scadaurl", "");
        TestSupport.prefs().edit().putString("Scadaurl", "127.0.0.1:9").commit(); // a closed port: 滨江泵站's history does not come
        row(l, 1).findViewById(1).performClick();
        waitToast("网络连接失败，请稍后重试");
        View redrawn = l.getAdapter().getView(1 + l.getHeaderViewsCount(), null, l); // as the row comes back into view
        assertEquals(View.GONE, redrawn.findViewById(R.id.ll_picture_info).getVisibility()); // no chart, not 城东水厂's
        // Puts the real address back before the name tap, so the next screens reach the server.
        TestSupport.prefs().edit().putString("Scadaurl", scada).commit();
        row(l, 1).findViewById(R.id.item_titlev).performClick(); // a name opens the station
        Intent i = next();
        // From the favourites the detail gets position 1 and the ids of the two favourites only.
        assertEquals("1|2", i.getIntExtra("posioton", -1) + "|" + ((List<?>) i.getSerializableExtra("idList")).size());

        tab.findViewById(R.id.iv_add).performClick(); // the editor
        ActivityController<DifferentActivity> c = Robolectric.buildActivity(DifferentActivity.class, next()).setup();
        DifferentActivity d = c.get();
        ListView e = (ListView) d.findViewById(R.id.lv_edit);
        TestSupport.waitFor("the favourites", () -> rows(e).size() == 2);
        // The editor lists each favourite as serial number and name, in saved order.
        assertEquals(Arrays.asList("SN-0001|城东水厂|", "SN-0004|滨江泵站|"), rows(e));
        d.findViewById(R.id.btn_add).performClick(); // add two found by name
        ScadaAddStationActivity add = open(next());
        ((EditText) add.findViewById(R.id.et_users)).setText("监测点");
        ListView found = (ListView) add.findViewById(R.id.lv_contact);
        TestSupport.waitFor("the search", () -> rows(found).size() == 2);
        found.performItemClick(found.getChildAt(0), 0, 0);
        found.performItemClick(found.getChildAt(1), 1, 1);
        add.findViewById(R.id.btn_finish).performClick();
        TestSupport.waitFor("saved", add::isFinishing);
        // The two stations found are added after the existing favourites, in the order they were
        // picked.
        assertEquals(Arrays.asList("s1", "s4", "s5", "s6"), favs());

        // Pause and resume make the editor read the list again, now with four rows.
        c.pause().resume();
        TestSupport.waitFor("the new list", () -> rows(e).size() == 4);
        drag(e, 3, 0); // 西溪新建监测点 first
        swipeLeft(e, 1); // 城东水厂: its 删除 button (taken off here, saved with 完成)
        // The delete button is the third child of the swiped row.
        ViewGroup delete = (ViewGroup) ((ViewGroup) e.getChildAt(1)).getChildAt(2);
        assertEquals("删除|", shown(delete));
        delete.getChildAt(0).performClick();
        idle();
        assertEquals(Arrays.asList("SN-0006|西溪新建监测点|", "SN-0004|滨江泵站|", "SN-0005|北区监测点|"), rows(e));
        e.getChildAt(1).findViewById(R.id.img_item_qq).performClick(); // 滨江泵站: taken off at once, after asking
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The server's fav flag for s4 is set to false at once.
        assertEquals(false, request("setStationFav", with("sid", "s4")).get("fav"));
        assertEquals(Arrays.asList("SN-0006|西溪新建监测点|", "SN-0005|北区监测点|"), rows(e));

        d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)); // only 完成 leaves
        assertEquals("请点击完成保存后返回", ShadowToast.getTextOfLatestToast());
        d.findViewById(R.id.btn_finish).performClick();
        TestSupport.waitFor("saved", d::isFinishing);
        // Saved with 完成: the editor's order, without 城东水厂, which only the swipe-delete took out.
        assertEquals(Arrays.asList("s6", "s5"), favs());
    }

    // ---- one station

    @Test
    public void aStationShowsLiveValuesTrendsAndItsFavouriteStarAndStepsThroughTheList() throws Exception {
        ScadaDetailActivity d = detail(scada(), 0).get();
        assertEquals("城东水厂", text(d, R.id.tv_header_title));
        // The live values asked directly, to compare with the two panels.
        JSONArray sensors = ask("stationReal", new JSONObject().put("StationId", "s1")).getJSONObject("Response").getJSONArray("Sensors");
        // One trend request per panel.
        TestSupport.waitFor("both trends", () -> sent("sensorHis") == 2);
        for (int k = 0; k < 2; k++) { // two panels: the first two sensors
            View p = d.findViewById(k == 0 ? R.id.ic1 : R.id.ic2);
            JSONObject se = sensors.getJSONObject(k);
            // Each panel shows its sensor's name, value, unit and today's highest value.
            TestSupport.waitShown(se.getString("Name") + se.getString("Value") + se.getString("Unit") + se.getJSONObject("Today").getString("Max"),
                    () -> text(p, R.id.tv_value) + text(p, R.id.tv_data_now) + text(p, R.id.tv_unit) + text(p, R.id.tv_to_top));
            TestSupport.waitFor("the trend", () -> chart(p, R.id.wb_pic).startsWith("javascript:loadData("));
            assertTrue(chart(p, R.id.wb_pic).contains(se.getString("Name")));
        }

        Set<String> trends = new TreeSet<String>();
        // The union of ObjIds over every trend request made.
        for (Map<String, Object> r : server.requests(API + "sensorHis")) trends.addAll(strs(r.get("ObjIds")));
        // The union is exactly the first two sensors, so no other sensor was asked for.
        assertEquals("[" + sensors.getJSONObject(0).getString("ObjId") + ", " + sensors.getJSONObject(1).getString("ObjId") + "]", trends.toString());

        // 城东水厂 is a favourite, so the first tap removes it, leaving only s4.
        d.findViewById(R.id.iv_action).performClick(); // a favourite: the star takes it out, and back
        waitToast("已移出自选");
        assertEquals(Arrays.asList("s4"), favs());
        d.findViewById(R.id.iv_action).performClick();
        waitToast("已加入自选");
        // Adding it back puts s1 after s4.
        assertEquals(Arrays.asList("s4", "s1"), favs());

        d.findViewById(R.id.iv_nex).performClick();
        request("stationReal", with("StationId", "s2"));
        TestSupport.waitShown("东湖加压站", () -> text(d, R.id.tv_header_title));
        // Counts the requests for s1 so far, so the wait below is for the request that the back
        // tap makes.
        int n = seen("stationReal", with("StationId", "s1"));
        d.findViewById(R.id.iv_bre).performClick();
        request("stationReal", n, with("StationId", "s1"));
        TestSupport.waitShown("城东水厂", () -> text(d, R.id.tv_header_title));
        d.findViewById(R.id.iv_bre).performClick(); // from the first to the last: it has no sensors
        request("stationReal", with("StationId", "s6"));
        waitToast("未配置传感器，请先配置传感器");
        assertEquals("西溪新建监测点", text(d, R.id.tv_header_title));
        // With no sensors, the first panel is hidden.
        assertEquals(View.GONE, d.findViewById(R.id.ic1).getVisibility());

        d.findViewById(R.id.iv_count).performClick();
        assertEquals(View.VISIBLE, d.findViewById(R.id.ll_message).getVisibility());
        d.findViewById(R.id.iv_back).performClick();
        assertTrue(d.isFinishing());
    }

    @Test
    public void aTrendTakesYesterdayTheAverageOrAnotherStationsSensorAsOverlay() throws Exception {
        ActivityController<ScadaDetailActivity> c = detail(scada(), 0);
        View p = c.get().findViewById(R.id.ic1);
        // The detail's own trend, saved to compare after the overlay is taken off.
        TestSupport.waitFor("the trend", () -> sent("sensorHis") == 2 && chart(p, R.id.wb_pic).contains("loadData"));
        String own = chart(p, R.id.wb_pic);

        p.findViewById(R.id.bt_addon).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_yes).performClick();
        // Yesterday's overlay asks from yesterday's start to today's start.
        assertEquals(DateUtil.getTodayMin(), num(request("sensorHis", with("Begin", DateUtil.getYesterdayMin())).get("End")));
        TestSupport.waitFor("yesterday's curve", () -> chart(p, R.id.wb_pic).contains("昨日"));
        p.findViewById(R.id.bt_addon).performClick();
        // The average overlay adds a 平均 series to the chart.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_ave).performClick();
        assertTrue(chart(p, R.id.wb_pic).contains("平均"));

        p.findViewById(R.id.bt_addon).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_oth).performClick();
        ScadaAddPicActivity pick = open(next());
        search((EditText) pick.findViewById(R.id.et_users), "滨江");
        // The station search here sends a lower-case size of 10.
        assertEquals(10, num(request("stationSearch", with("Query", "滨江")).get("size")));
        ExpandableListView list = (ExpandableListView) pick.findViewById(R.id.explistview);
        TestSupport.waitFor("the stations", () -> list.getExpandableListAdapter() != null);
        list.expandGroup(0);
        idle();
        // Flat position 1 is the first child under the opened group 0.
        list.performItemClick(null, 1, 0); // its first sensor
        pick.findViewById(R.id.btn_add).performClick();
        assertTrue(pick.isFinishing());
        // Pause and resume make the detail take up the sensor picked on the other screen.
        c.pause().resume();
        // The overlay trend asks for the other station's picked sensor only.
        assertEquals("[o41]", strs(request("sensorHis", with("StationId", "s4")).get("ObjIds")).toString());
        TestSupport.waitFor("the other station's curve", () -> chart(p, R.id.wb_pic).contains("水位"));
        // After the resume the ScadaStaId pref reads empty.
        assertEquals("", TestSupport.prefs().getString("ScadaStaId", ""));

        p.findViewById(R.id.bt_addon).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_del).performClick(); // no overlay
        // Taking the overlay off gives back the chart's first URL exactly.
        assertEquals(own, chart(p, R.id.wb_pic));
    }

    @Test
    public void aStationsAlarmsAreListedBetweenTwoDates() throws Exception {
        // Row 3 is the station whose water level is over the limit.
        ScadaDetailActivity d = detail(scada(), 3).get(); // 滨江泵站: its water level is over the limit
        View p = detailTab(d, 1);
        // The alarm tab first asks from today's start for this station.
        Map<String, Object> asked = request("stationHisAlarms", with("start", DateUtil.getTodayMin()));
        assertEquals("s4", asked.get("stid"));
        // The table's columns in order, after an empty first cell.
        String[] fields = {"stnm", "state", "sensor", "tnm", "acnm", "st", "updated", "v", "ref", "rt", "rv", "ut", "reason"};
        JSONArray found = ask("stationHisAlarms", new JSONObject(asked)).getJSONArray("Response");
        assertTrue(found.length() > 0);
        TestSupport.waitShown(tableRows(found, "", fields), () -> tableRows(p.findViewById(R.id.table)));

        p.findViewById(R.id.tv_date_start).performClick(); // from yesterday
        // Picks the start at yesterday's 00:00; the search button then sends it.
        pickDate(DateUtil.getYesterdayMin());
        p.findViewById(R.id.id_search).performClick();
        asked = request("stationHisAlarms", with("start", DateUtil.getYesterdayMin()));
        assertEquals("s4", asked.get("stid"));
        found = ask("stationHisAlarms", new JSONObject(asked)).getJSONArray("Response");
        TestSupport.waitShown(tableRows(found, "", fields), () -> tableRows(p.findViewById(R.id.table)));

        detailTab(d, 0);
        // Steps to the next station while another tab shows; its alarms are asked for when the
        // alarm tab shows again.
        d.findViewById(R.id.iv_nex).performClick(); // the next station's alarms once the tab shows again
        request("stationReal", with("StationId", "s5"));
        detailTab(d, 1);
        request("stationHisAlarms", with("stid", "s5"));
    }

    @Test
    public void aStationWithoutSensorsHasNothingToStarOrChart() throws Exception {
        ScadaDetailActivity d = detail(scada(), 5).get(); // 西溪新建监测点
        waitToast("未配置传感器，请先配置传感器");
        // A star tap on a station without sensors must send no favourite change, as checked at the
        // end.
        d.findViewById(R.id.iv_action).performClick();
        View p = detailTab(d, 2);
        request("stationHisReport", with("StationId", "s6"));
        // Switching the report view must not send a favourite change either.
        p.findViewById(R.id.img_view_type).performClick();
        idle();
        assertEquals(0, sent("setStationFav"));
    }

    @Test
    public void aStationsHistoryIsReportedByRangeDayOrYearAsTableOrChart() throws Exception {
        ScadaDetailActivity d = detail(scada(), 0).get();
        View p = detailTab(d, 2);
        Map<String, Object> r = request("stationHisReport", with("Interval", 86400)); // this month so far, a row a day, the first sensor
        // Begin is the first day of this month; End is 60 s before today's start, that is 23:59
        // yesterday; Interval 86400 is one row a day.
        assertEquals(DateUtil.getTime("yyyy-MM-dd", DateUtil.getCurrentMonth() + "-01") + "|" + (DateUtil.getTodayMin() - 60) + "|86400|" + token,
                num(r.get("Begin")) + "|" + num(r.get("End")) + "|" + num(r.get("Interval")) + "|" + r.get("Token"));
        JSONObject answer = ask("stationHisReport", new JSONObject(r)).getJSONObject("Response");
        // The report's field for the first sensor is "v" plus the title's lower-case key.
        String key = "v" + answer.getJSONArray("title").getJSONObject(0).getString("key");
        TestSupport.waitShown(tableRows(answer.getJSONArray("data"), "time", key), () -> tableRows(p.findViewById(R.id.table)));

        Spinner type = (Spinner) p.findViewById(R.id.sp_report_type);
        type.setSelection(0); // one day, hourly, every sensor
        idle();
        r = request("stationHisReport", with("Begin", DateUtil.getTodayMin()));
        // One day: End is Begin + 86340, that is 86400 - 60, 23:59 of the day, with Interval 3600,
        // a row an hour.
        assertEquals((DateUtil.getTodayMin() + 86340) + "|3600", num(r.get("End")) + "|" + num(r.get("Interval")));
        answer = ask("stationHisReport", new JSONObject(r)).getJSONObject("Response");
        JSONArray titles = answer.getJSONArray("title");
        String[] keys = new String[titles.length()];
        for (int i = 0; i < keys.length; i++) keys[i] = "v" + titles.getJSONObject(i).getString("key");
        TestSupport.waitShown(tableRows(answer.getJSONArray("data"), "time", keys), () -> tableRows(p.findViewById(R.id.table)));

        p.findViewById(R.id.img_view_type).performClick(); // as a chart
        idle();
        String url = chart(p, R.id.webView);
        // The chart's data begin with the first linedata time, and its series is named as
        // name(Unit).
        assertTrue(url.startsWith("javascript:loadData([\"" + answer.getJSONArray("linedata").getJSONObject(0).getString("time")));
        assertTrue(url.contains(titles.getJSONObject(0).getString("name") + "(" + titles.getJSONObject(0).getString("Unit") + ")"));

        type.setSelection(2); // the year, a point a month
        idle();
        // The year, Interval 2592000 = 30 × 86400 s, starting at the year's first day.
        assertEquals(DateUtil.getTime("yyyy", DateUtil.getCurrentStringYear()), num(request("stationHisReport", with("Interval", 2592000)).get("Begin")));
        TestSupport.waitFor("the year's chart", () -> chart(p, R.id.webView).contains(DateUtil.getCurrentStringYear() + "-01"));
    }

    @Test
    public void aStationsInfoShowsAndTakesPhotosAndANewPosition() throws Exception {
        // Marks external storage as mounted, so the photo file below can be written there.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ScadaDetailActivity d = detail(scada(), 1).get(); // 东湖加压站, one photo
        View p = detailTab(d, 3);
        assertEquals(token, request("stationInfo", with("Id", "s2")).get("Token"));
        TestSupport.waitShown("东湖加压站|东湖站|SN-0002|00-1A-2B-3C-4D-02|加压站|RTU-2000|东湖路88号", () -> text(p, R.id.tv_zdmc) + "|" + text(p, R.id.tv_zdqc)
                + "|" + text(p, R.id.tv_zdbh) + "|" + text(p, R.id.tv_xlh) + "|" + text(p, R.id.tv_zdlx) + "|" + text(p, R.id.tv_sbxh) + "|" + text(p, R.id.tv_azdz));

        AdapterView<?> photos = (AdapterView<?>) p.findViewById(R.id.gv_photo);
        // One photo plus the add cell at the end.
        assertEquals(2, photos.getAdapter().getCount()); // the photo and the add cell
        photos.performItemClick(null, 1, 1);
        Intent pick = next();
        assertEquals(MultiImageSelectorActivity.class.getName(), pick.getComponent().getClassName());
        // The picker is opened for 4 images.
        assertEquals(4, pick.getIntExtra(MultiImageSelectorActivity.EXTRA_SELECT_COUNT, 0));
        File f = new File(Environment.getExternalStorageDirectory(), "泵房.png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            // Writes an 800 × 600 PNG that the picker result below points to.
            Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(d).receiveResult(pick, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(MultiImageSelectorActivity.EXTRA_RESULT, new ArrayList<String>(Arrays.asList(f.getPath()))));
        // The picked file is uploaded once, then its stored name is sent as Picstr for the
        // station.
        waitToast("上传成功");
        assertEquals(1, sent("uploadfile"));
        assertEquals(server.kept("uploads").get(0), request("addStationPic", with("Id", "s2")).get("Picstr"));
        // The station now has 2 photos, and the grid 3 cells.
        assertEquals(2, ((List<?>) data("stations", "s2").get("pic")).size());
        assertEquals(3, photos.getAdapter().getCount());

        p.findViewById(R.id.tv_change_location).performClick();
        Intent move = next();
        // The move screen gets the station's position, id, name and address.
        assertEquals("30.2558|120.2152|s2|东湖加压站|东湖路88号", move.getDoubleExtra("lat", 0) + "|" + move.getDoubleExtra("lng", 0) + "|"
                + move.getStringExtra("stid") + "|" + move.getStringExtra("stationname") + "|" + move.getStringExtra("addr"));
        ScadaDetailMapActivity m = open(move);
        assertEquals("东湖加压站|东湖路88号", text(m, R.id.tv_header_title) + "|" + text(m, R.id.tv_address));
        AMap map = ((MapView) m.findViewById(R.id.map)).getMap();
        // A tap on the map at a new point; only the save button sends it.
        map.onMapClickListener.onMapClick(new LatLng(30.26, 120.22)); // a tap on the map
        m.findViewById(R.id.btn_save).performClick();
        waitToast("保存成功");
        // The position is stored as "lng,lat".
        assertEquals("120.22,30.26", data("stations", "s2").get("pos"));
        assertEquals(1, server.kept("moves").size());
        assertTrue(m.isFinishing());
        // Hands the move screen's result back to the detail.
        shadowOf(d).receiveResult(move, shadowOf(m).getResultCode(), shadowOf(m).getResultIntent());
        // The info is asked again, the match after the first one.
        request("stationInfo", 1, with("Id", "s2")); // the info is read again
    }

    @Test
    public void leavingAStationOrTheFavouritesWhileTheyLoadEndsQuietlyWhenTheLoadsFail() throws Exception {
        ActivityController<MainScadaActivity2> c = Robolectric.buildActivity(MainScadaActivity2.class, new Intent(TestSupport.app(), MainScadaActivity2.class)).setup();
        // Waits for the table's first load as scada() does, but keeps the controller so the screen
        // can be destroyed.
        TestSupport.waitFor("the table", () -> !rows(table(c.get())).isEmpty());
        TestSupport.settle();
        ActivityController<ScadaDetailActivity> d = detail(c.get(), 0);
        try (ServerSocket silent = new ServerSocket(0)) { // takes the requests and answers none
            TestSupport.prefs().edit().putString("Scadaurl", "127.0.0.1:" + silent.getLocalPort()).commit();
            // The alarm and info tabs send requests that hang on the silent port.
            detailTab(d.get(), 1); // the alarms
            detailTab(d.get(), 3); // the info (and the report beside it)
            d.pause().stop().destroy();
            // The favourites tab sends a request that also hangs.
            c.get().findViewById(R.id.rl_two).performClick(); // the favourites
            idle();
            c.pause().stop().destroy();
        } // closed: the requests fail once the screens are gone
        // Runs the failures after both screens are gone; the test passes when nothing throws.
        TestSupport.settle();
    }
}
