/*
 * Robolectric tests of the field-work screens, run against the StubServer from TestSupport. Each
 * test signs in with a fixed phone number and drives activities through clicks, dialogs and list
 * taps. It then checks the rows shown, the intents started, the requests the server received
 * (TestSupport.sent) and the records it kept. Loads finish asynchronously, so checks wait through
 * TestSupport.waitFor. Position comes from the amap.location system properties set by at(). Static
 * state on MainActivity2 and ContactFragment is cleared before each test because it outlives
 * activities.
 */
package com.brinerex.hedaplatform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.brinerex.hedaplatform.activity.*;
import com.brinerex.hedaplatform.fragment.ContactFragment;
import com.brinerex.hedaplatform.model.MainNav;
import com.brinerex.hedaplatform.model.ReceiveMsg;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lidroid.xutils.DbUtils;

import java.io.File;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Field work: patrol tasks, observation and detection rounds, work orders, water samples and uploads, meter reading. */
@RunWith(RobolectricTestRunner.class)
public class FieldWorkTest {
    private static final String PHONE = "13800000001"; // 张三 (u1), unit c1
    private static final String TODAY = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    /**
     * The patrol task list, the point list and the observation/detection rounds all use this list
     * id.
     */
    private static final int LIST = R.id.lv_task_xj;
    private StubServer server;
    private String token;

    @Before
    public void setUp() throws Exception {
        // The server is shared by all tests; reset clears its kept records and logged requests so
        // the counts below start at zero.
        server = TestSupport.server();
        server.reset();
        // These static fields survive between tests; clearing them makes home() wait for a fresh
        // uid and directory load.
        MainActivity2.uid = null;
        ContactFragment.PERSONINFO.clear();
        ContactFragment.mList.clear();
        // The token returned at sign-in is the one every expected web address must carry.
        token = TestSupport.signIn(PHONE);
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty("amap.location.lat");
        System.clearProperty("amap.location.lng");
        TestSupport.reset();
    }

    @Test
    public void myPatrolTasksOpenATasksPointsWithReportMapAndLastRecord() throws Exception {
        at(30.2531, 120.2130); // 11 m from 东湖路消火栓 (radius 50 m), 380 m from 东湖路阀门井 (radius 100 m)
        Activity tasks = fromHome("yggs_xj");
        assertTrue(tasks instanceof TaskXunjActivity);
        waitRows(tasks, LIST, "城东管网日常巡检", "滨江泵站周边巡查", "西溪片区月度巡检");
        // The in-progress filter leaves only the first task.
        tasks.findViewById(R.id.rb_processing).performClick();
        assertEquals(Arrays.asList("城东管网日常巡检"), rows(tasks, LIST));
        tap(tasks, LIST, 0);
        Activity points = open(next(tasks));
        waitRows(points, LIST, "东湖路阀门井", "东湖路消火栓");
        // Confirms the point list was asked for with the tapped task's id.
        assertEquals("t1", TestSupport.sent("/szyj/patrol/tasks", r -> r.containsKey("taskId")).get("taskId"));

        // The arrived tab keeps only points inside their radius: 11 m against 50 m keeps the
        // hydrant, while 380 m against 100 m drops the valve well.
        points.findViewById(R.id.rb_arrive).performClick();
        assertEquals(Arrays.asList("东湖路消火栓"), rows(points, LIST));
        tap(points, LIST, 0);
        // Only from the arrived tab does the report address carry rp=true.
        assertEquals(web("/static/apps/yg/page/xcsb/index.html?rp=true&token=" + token + "&id=p2&task=t1", "巡查上报"), dialogRow(points, R.id.rl_upload));

        points.findViewById(R.id.rb_all).performClick(); // the full list offers the map and the last record, no report
        tap(points, LIST, 0);
        // In the full list the point dialog hides the upload row.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.rl_upload).getVisibility());
        assertEquals(web("/static/apps/yg/page/map/index.html?type=xj&token=" + token + "&id=p1", "地图"), dialogRow(points, R.id.rl_location));
        // dialogRow consumed the previous dialog by clicking it, so the row is tapped again to get
        // a fresh one.
        tap(points, LIST, 0);
        assertEquals(web("/static/apps/yg/page/xcsb/index.html?token=" + token + "&id=p1", "巡查上报"), dialogRow(points, R.id.rl_lastinfo));

        // The map tab swaps the list for a fragment in fl_indent whose address names the whole
        // task rather than one point.
        points.findViewById(R.id.rb_map).performClick();
        assertEquals(View.GONE, points.findViewById(LIST).getVisibility());
        assertEquals(View.VISIBLE, points.findViewById(R.id.fl_indent).getVisibility());
        Fragment map = ((FragmentActivity) points).getSupportFragmentManager().findFragmentById(R.id.fl_indent);
        assertEquals(base() + "/static/apps/yg/page/map/index.html?token=" + token + "&id=t1", map.getArguments().getString("appUrl"));
    }

    @Test
    public void theObservationAndDetectionRoundsOpenAPointsReportPage() throws Exception {
        // ob2, the point without a radius, is expected as the last arrived row and so is the one
        // whose report opens.
        round("yggs_obsever", "OBSERVE", 30.2513, 120.2110, "gcsb", "观测上报", "ob2", "东湖路沉降观察点", "滨江堤岸渗水点"); // ob2: no radius
        round("yggs_livetest", "DETECTION", 30.2502, 120.2101, "jcsb", "检测上报", "dt1", "城东水厂出厂水", "北区管网末梢");
    }

    /** Opens the round from the home menu; the "arrived" tab starts with the nearest point (first name), its last point opens its report. */
    private void round(String code, String kind, double lat, double lng, String page, String title, String id, String... names) throws Exception {
        at(lat, lng);
        Activity a = fromHome(code);
        waitRows(a, LIST, names);
        // The same map endpoint serves both rounds; the request is picked by its codes list
        // holding only this round's kind.
        Map<String, Object> asked = TestSupport.sent("/szyj/map/index.json", r -> Arrays.asList(kind).equals(r.get("codes"))); // the wait checks the codes
        assertEquals(token, asked.get("Token"));
        a.findViewById(R.id.rb_arrive).performClick();
        List<String> arrived = rows(a, LIST);
        // The arrived tab is ordered nearest first, so the nearest name passed first must lead.
        // The last row is tapped, and its id is the `id` argument.
        assertEquals(names[0], arrived.get(0));
        tap(a, LIST, arrived.size() - 1);
        assertEquals(web("/static/apps/yg/page/" + page + "/index.html?rp=true&token=" + token + "&id=" + id, title), dialogRow(a, R.id.rl_upload));
    }

    @Test
    public void myWorkOrdersFromTheMessageCentrePageByTimeAndOpenTheForm() throws Exception {
        // The message button shows the message centre inside the home screen, and its task row
        // starts the work-order list.
        MainActivity2 home = home();
        home.findViewById(R.id.message).performClick();
        TestSupport.waitFor("the message centre", () -> home.findViewById(R.id.rl_task) != null);
        home.findViewById(R.id.rl_task).performClick();
        Activity orders = open(next(home));
        assertTrue(orders instanceof TaskShareListActivity);
        String[] shown = {"新工单：东湖路漏水抢修", "工单已派发：北区水压偏低", "工单待审核：滨江泵站液位计"};
        // One endpoint serves all pages: the first load sends neither bound, a pull from the top
        // sends MaxTime and a pull from the end sends MinTime.
        String m6 = "/app/auth/jpushget";
        Map<String, Object> first = TestSupport.sent(m6, r -> !r.containsKey("MaxTime") && !r.containsKey("MinTime"));
        waitRows(orders, R.id.lv_message, shown);

        // The stub's work orders are stored newest first, so index 0 gives the newest created time
        // and index 2 the oldest.
        List<Map<String, Object>> stored = (List<Map<String, Object>>) server.data().get("workorders");
        long newest = Long.parseLong((String) stored.get(0).get("created")), oldest = Long.parseLong((String) stored.get(2).get("created"));
        // Created 60 after the newest, so it is the only order returned for the newer page and is
        // listed on top.
        stored.add(new Gson().fromJson("{'msg':'新工单：西溪路爆管','type':'Workorder','title':'工单','created':'" + (newest + 60)
                + "','exts':{'Event':'wo4'}}", Map.class));
        // Sends MaxTime equal to the newest created time shown.
        pull(orders, false); // newer than the newest shown
        Map<String, Object> newer = TestSupport.sent(m6, r -> r.containsKey("MaxTime"));
        waitRows(orders, R.id.lv_message, "新工单：西溪路爆管", shown[0], shown[1], shown[2]);
        // Sends MinTime equal to the oldest shown; the server has nothing older, so the footer is
        // hidden once the load ends.
        pull(orders, true); // older than the oldest shown: none
        Map<String, Object> older = TestSupport.sent(m6, r -> r.containsKey("MinTime"));
        TestSupport.waitFor("the older page", () -> !((PullToRefreshListView) orders.findViewById(R.id.lv_message)).isFooterShown());
        // The first request's Mobile value is the signed-in phone, and the bounds match the
        // created times read from the stub's data.
        assertEquals(Arrays.asList(PHONE, "Workorder", "" + newest, "" + oldest), Arrays.asList(values(first, "Mobile", "Type").get(0),
                first.get("Type"), values(newer, "MaxTime").get(0), values(older, "MinTime").get(0)));
        // An empty older page leaves the four rows in place.
        TestSupport.waitShown(4, () -> rows(orders, R.id.lv_message).size());

        // Row 0 is now the added order, so row 1 is the first original one (wo1), which gives the
        // form path #!/form/wo1/0.
        tap(orders, R.id.lv_message, 1);
        Intent form = next(orders);
        // The form address is URL-encoded into the cl parameter of the bundled change.html page.
        assertEquals(Arrays.asList("file:///android_asset/change.html?cl=" + URLEncoder.encode(base() + "/static/apps/form/index.html?token=" + token
                + "#!/form/wo1/0"), "我的工单"), Arrays.asList(form.getStringExtra("appUrl"), form.getStringExtra("title")));
    }

    @Test
    public void aManualWaterSampleIsPostedForASamplingPoint() throws Exception {
        Activity topics = fromHome("szjc");
        waitRows(topics, R.id.lv_message, "城东水厂出厂水", "东湖路管网末梢", "北区二次供水水箱");
        // Row 1 is sampling point 002, as the number shown on the form confirms.
        tap(topics, R.id.lv_message, 1);
        Activity form = open(next(topics));
        assertTrue(form instanceof WaterWriteDetailActivity);
        // the point's number and type; the recorder is the signed-in user; the date today
        assertEquals(Arrays.asList("002", "管网水", "张三", TODAY), texts(form, R.id.tv_no, R.id.tv_style, R.id.tv_Jyr, R.id.tv_check_date));
        // Fills the three readings; fill() also sets the time to 9:05 and takes the first sampler.
        fill(form, "0.35", "0.6", "7.2");
        form.findViewById(R.id.bt_upload).performClick();
        TestSupport.waitFor("the upload", form::isFinishing);
        assertEquals("上传成功", ShadowToast.getTextOfLatestToast());
        Map<?, ?> kept = (Map<?, ?>) last(server.kept("samples"));
        // JcDate is local midnight of today in seconds, and JcTime is unpadded "9:05". Cyr is the
        // first sampler from the directory, Jlr is the recorder shown on the form and Jcd is the
        // point number.
        assertEquals(Arrays.asList("" + new SimpleDateFormat("yyyy-MM-dd").parse(TODAY).getTime() / 1000, "9:05", "0.35", "0.6", "7.2", "钱七", "张三", "002", "u1"),
                values(kept, "JcDate", "JcTime", "Zd", "Yul", "Ph", "Cyr", "Jlr", "Jcd", "uid"));
    }

    @Test
    public void theLastRecordFormRefusesAMissingValueAndPostsACompleteOne() throws Exception {
        // With an empty directory, the sampler dialog offers no one, and pressing OK leaves the
        // field blank.
        ContactFragment.mList.clear(); // no directory yet: no sampler to choose
        Activity none = Robolectric.buildActivity(WaterLastInfoUploadActivity.class).setup().get();
        none.findViewById(R.id.tv_Cyr).performClick();
        press((AlertDialog) ShadowDialog.getLatestDialog());
        assertEquals(Arrays.asList(""), texts(none, R.id.tv_Cyr));
        // Loads the directory that fills the sampler dialog for the next form.
        home(); // loads the directory the samplers come from
        Activity form = Robolectric.buildActivity(WaterLastInfoUploadActivity.class).setup().get();
        form.findViewById(R.id.tv_check_date).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so 4 is May, matching the date parsed in the final
        // assertion.
        date.updateDate(2024, 4, 7);
        press(date);
        ((TextView) form.findViewById(R.id.tv_no)).setText("001");
        ((TextView) form.findViewById(R.id.tv_Jyr)).setText("张三");
        // The empty chlorine value makes the form refuse the upload before any request is sent.
        fill(form, "0.3", "", "7.1"); // no chlorine
        form.findViewById(R.id.bt_upload).performClick();
        TestSupport.waitFor("the refusal", () -> "请填写完整的采样数据".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(form.isFinishing());
        // Nothing was kept, so the refused attempt never reached the server.
        assertTrue(server.kept("samples").isEmpty());

        ((TextView) form.findViewById(R.id.tv_yul)).setText("0.5");
        // With chlorine filled in, the same form now posts and closes.
        form.findViewById(R.id.bt_upload).performClick();
        TestSupport.waitFor("the upload", form::isFinishing);
        assertEquals(Arrays.asList("" + new SimpleDateFormat("yyyy-MM-dd").parse("2024-05-07").getTime() / 1000, "9:05", "0.3", "0.5", "7.1", "钱七", "张三", "001"),
                values((Map<?, ?>) last(server.kept("samples")), "JcDate", "JcTime", "Zd", "Yul", "Ph", "Cyr", "Jlr", "Jcd"));
    }

    @Test
    public void observationDetectionAndPatrolUploadsPostThePointsReport() throws Exception {
        // Each upload kept one report; since setUp reset the server, the total is exactly three.
        upload(WaterCheckUploadActivity.class, "dt1");
        upload(WaterWatchUploadActivity.class, "ob1");
        upload(WaterPatrolUploadActivity.class, "p2");
        assertEquals(3, server.kept("reports").size());
    }

    /** Opens the upload for the point: the report is posted and kept. */
    private void upload(Class<? extends Activity> cls, String point) throws Exception {
        // The markerId extra names the point the report is posted for.
        Activity a = Robolectric.buildActivity(cls, new Intent().putExtra("markerId", point)).setup().get();
        a.findViewById(R.id.bt_upload).performClick();
        TestSupport.waitFor("the report", a::isFinishing);
        assertEquals("上传成功", ShadowToast.getTextOfLatestToast());
        // The kept report carries the point as op_id and the signed-in user's uid.
        assertEquals(Arrays.asList(point, "u1"), values((Map<?, ?>) last(server.kept("reports")), "op_id", "uid"));
    }

    @Test
    public void anObservationSendsItsThreeChoicesAndKeepsTheFloaterCount() throws Exception {
        Activity watch = Robolectric.buildActivity(WaterWatchUploadActivity.class, new Intent().putExtra("markerId", "ob1")).setup().get();
        watch.findViewById(R.id.tv_floater_no).performClick();
        // Picks the third floater choice; the field shows "3" afterwards.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
        ((ViewGroup) watch.findViewById(R.id.rg_yl)).getChildAt(1).performClick(); // 无
        watch.findViewById(R.id.bt_upload).performClick();
        TestSupport.waitFor("the report", watch::isFinishing);
        assertEquals(Arrays.asList("1", "2", "1"), values((Map<?, ?>) last(server.kept("reports")), "observe_xjbqj", "observe_xjbyl", "observe_isnormal"));
        assertEquals("3", ((TextView) watch.findViewById(R.id.tv_floater_no)).getText().toString());
    }

    @Test
    public void aFinishedTaskDoesNotOpenAndServerRefusalsAreShown() throws Exception {
        Activity tasks = Robolectric.buildActivity(TaskXunjActivity.class).setup().get();
        waitRows(tasks, LIST, "城东管网日常巡检", "滨江泵站周边巡查", "西溪片区月度巡检");
        // The finished tab's task does not open: tapping it starts no activity.
        tasks.findViewById(R.id.rb_processed).performClick();
        tap(tasks, LIST, 0);
        assertNull(shadowOf(tasks).getNextStartedActivity());

        // The stub server does not know t9, and its refusal is shown as a toast.
        Robolectric.buildActivity(TaskPointListActivity.class, new Intent().putExtra("id", "t9")).setup();
        TestSupport.waitFor("the unknown task", () -> "任务不存在".equals(ShadowToast.getTextOfLatestToast()));
        Activity watch = Robolectric.buildActivity(WaterWatchUploadActivity.class, new Intent().putExtra("markerId", "x9")).setup().get();
        // Clears the earlier toast so the wait below can only match one raised by this upload.
        ShadowToast.reset();
        watch.findViewById(R.id.bt_upload).performClick();
        TestSupport.waitFor("the refused report", () -> "点位不存在".equals(ShadowToast.getTextOfLatestToast()));
        // A refused report leaves the screen open and keeps nothing.
        assertFalse(watch.isFinishing());
        assertTrue(server.kept("reports").isEmpty());
    }

    @Test
    public void leavingTheMeterListWhileItLoadsEndsQuietlyWhenTheLoadFails() throws Exception {
        // Port 0 binds a free port. The client's connection is accepted by the system but never
        // answered, so the request hangs.
        try (ServerSocket silent = new ServerSocket(0)) { // takes the request and answers none
            TestSupport.settings().METER_ADDRESS.set("127.0.0.1:" + silent.getLocalPort());
            // Runs the screen's whole lifecycle down to destroy while its request is still
            // pending.
            Robolectric.buildActivity(MeterReadListActivity.class).setup().pause().stop().destroy();
        } // closed: the request fails once the screen is gone
        // After the socket closes, the pending request fails; settling runs its callbacks against
        // the destroyed screen, and the test passes if none of them throws.
        TestSupport.settle();
    }

    @Test
    public void meterReadingFromTheUnreadListSavesDateReaderAndPhotos() throws Exception {
        // The map check below expects a marker at exactly this position.
        at(30.2505, 120.2106);
        FragmentActivity list = Robolectric.buildActivity(MeterReadListActivity.class).setup().get();
        // The meter lists live in fragments, so rows are read from the view of whichever fragment
        // is visible.
        waitRows(shown(list), R.id.lv_meter, "东湖小区1号表", "东湖小区2号表");
        // click() idles the looper so the tab's fragment switch is done before the rows are read.
        click(list, R.id.rb_readed);
        waitRows(shown(list), R.id.lv_meter, "滨江商铺总表", "西溪学校总表");
        click(list, R.id.rb_unreaded);
        tap(shown(list), R.id.lv_meter, 0);
        Activity add = open(next(list));
        TestSupport.waitFor("the meter", () -> "BJ-0001".equals(text(add, R.id.tv_sn)));
        TestSupport.waitShown(Arrays.asList("东湖小区1号表", "东湖路1号", "2024-04-28", "1234m³", TODAY),
                () -> texts(add, R.id.tv_name, R.id.tv_address, R.id.tv_last_date, R.id.tv_last_read, R.id.tv_date));

        add.findViewById(R.id.iv_add).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(add).getNextStartedActivityForResult();
        // Returns the picker's result as a list holding one temporary image path, as the photo
        // picker would.
        shadowOf(add).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra("select_result",
                new ArrayList<String>(Arrays.asList(File.createTempFile("meter", ".png").getPath()))));
        // Two children: the one photo and the add button.
        assertEquals(2, ((ViewGroup) add.findViewById(R.id.ll_image)).getChildCount()); // the photo and the add button

        add.findViewById(R.id.iv_gps).performClick();
        Activity map = open(next(add));
        assertTrue(map instanceof MeterMapActivity);
        AMap amap = ((MapView) map.findViewById(R.id.map)).getMap();
        TestSupport.waitFor("the location fix", () -> !amap.getMapScreenMarkers().isEmpty());
        // The marker sits at the position set by at() above.
        assertEquals("30.2505,120.2106", amap.getMapScreenMarkers().get(0).getPosition().latitude + "," + amap.getMapScreenMarkers().get(0).getPosition().longitude);

        ((TextView) add.findViewById(R.id.et_read)).setText("1288");
        add.findViewById(R.id.btn_add).performClick();
        TestSupport.waitFor("the reading", add::isFinishing);
        // RESULT_OK lets the calling list know a reading was saved.
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        assertEquals(Arrays.asList("m1", TODAY, "1288", "[]"), values((Map<?, ?>) last(server.kept("meterReads")), "meterId", "date", "reader", "pictures"));
    }

    @Test
    public void theMeterListReloadsAfterAReadingAndAReadingNeedsAValue() throws Exception {
        // This list shows read and unread meters together in one list.
        Activity list = Robolectric.buildActivity(MeterReadListTowActivity.class).setup().get();
        String[] meters = {"东湖小区1号表", "东湖小区2号表", "滨江商铺总表", "西溪学校总表"};
        waitRows(list, R.id.lv_meter, meters);
        String r3 = "/fqjl/1.0/reader/list";
        Predicate<Map<String, Object>> unsearched = r -> "".equals(r.get("search")); // the list as opened, no search typed
        // The first load asks for page 1 with 20 rows and an empty search.
        assertEquals(Arrays.asList("1", "20", ""), values(TestSupport.sent(r3, unsearched), "index", "size", "search"));
        tap(list, R.id.lv_meter, 1);
        // Started for a result so the result can be handed back below to trigger the reload.
        ShadowActivity.IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
        Activity add = open(started.intent);
        TestSupport.waitFor("the meter", () -> "BJ-0002".equals(text(add, R.id.tv_sn)));
        add.findViewById(R.id.btn_add).performClick(); // no reading typed
        // The empty reading is refused with a toast on the click itself.
        assertEquals("请填写本期抄表值", ShadowToast.getTextOfLatestToast());
        // Lets any queued work run before checking that no save request went out.
        TestSupport.settle();
        assertTrue(server.requests("/fqjl/1.0/reader/save").isEmpty());
        ((TextView) add.findViewById(R.id.et_read)).setText("870");
        add.findViewById(R.id.btn_add).performClick();
        TestSupport.waitFor("the reading", add::isFinishing);
        // Counts the unsearched list requests made so far, so the reload can be told apart from
        // them.
        int seen = TestSupport.carrying(r3, unsearched).size();
        // Hands the add screen's result code back to the list, which then reloads.
        shadowOf(list).receiveResult(started.intent, shadowOf(add).getResultCode(), null);
        TestSupport.sent(r3, seen, unsearched); // the reload
        TestSupport.settle(); // its answer shown (the same meters again)
        waitRows(list, R.id.lv_meter, meters);

        // An unknown meter id gets a refusal toast from the server.
        Robolectric.buildActivity(MeterReadAddActivity.class, new Intent().putExtra("meterId", "m9")).setup();
        TestSupport.waitFor("the unknown meter", () -> "水表不存在".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void theTaskCentreListsTheWorkOrdersStoredOnTheDeviceAndOpensOne() throws Exception {
        // Template for ReceiveMsg rows stored on the device; values are filled in by
        // String.format.
        String row = "{'phone':'" + PHONE + "','Type':'Workorder','nId':'%s','eventType':'%s','Created':'%s','message':'%s','cid':'%s'}";
        for (String[] r : new String[][]{{"wo1", "repair", "1714521600", "新工单：东湖路漏水抢修", "c1"},
                {"wo2", "dispatch", "1714608000", "工单已派发：北区水压偏低", "c1"}, {"wo3", "repair", "1714700000", "其他单位的工单", "c2"}}) {
            // Saved straight into the local database, which is where the task centre reads from.
            DbUtils.create(TestSupport.app()).save(new Gson().fromJson(String.format(row, (Object[]) r), ReceiveMsg.class));
        }
        Activity a = Robolectric.buildActivity(TaskMainActivity.class).setup().get();
        // Only unit c1's rows are listed, newest first: 1714608000 (wo2) comes before 1714521600
        // (wo1). The c2 row is left out.
        assertEquals(Arrays.asList("工单已派发：北区水压偏低", "新工单：东湖路漏水抢修"), rows(a, R.id.lv_task));
        tap(a, R.id.lv_task, 0);
        // The event type becomes the page route and nId becomes the Id parameter.
        assertEquals(base() + "/static/apps/xunjian/#/dispatch?token=" + token + "&Id=wo2", next(a).getStringExtra("appUrl"));
    }

    // ---- helpers

    private static void at(double lat, double lng) {
        // Both properties are cleared in tearDown.
        System.setProperty("amap.location.lat", String.valueOf(lat));
        System.setProperty("amap.location.lng", String.valueOf(lng));
    }

    private String base() {
        // address() gives host:port, so this is the root of every expected web address.
        return "http://" + server.address();
    }

    private List<String> web(String path, String title) {
        return Arrays.asList(base() + path, title);
    }

    /** Clicks a row of the point dialog; returns the address and title of the web page it opens. */
    private static List<String> dialogRow(Activity a, int row) {
        // The latest dialog is the one the preceding tap opened.
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, d.findViewById(row).getVisibility());
        d.findViewById(row).performClick();
        Intent i = next(a);
        // Every page from the point dialog opens in ScadaMainActivity.
        assertEquals(ScadaMainActivity.class.getName(), i.getComponent().getClassName());
        return Arrays.asList(i.getStringExtra("appUrl"), i.getStringExtra("title"));
    }

    /** The home screen with its menu, my uid and the directory loaded. */
    private MainActivity2 home() throws Exception {
        MainActivity2 home = Robolectric.buildActivity(MainActivity2.class).setup().get();
        GridView grid = (GridView) home.findViewById(R.id.gv_nav);
        // Waits until the menu has items, the uid is set to u1 and the directory holds u1, all of
        // which later steps rely on.
        TestSupport.waitFor("the home menu and directory", () -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0
                && "u1".equals(MainActivity2.uid) && ContactFragment.PERSONINFO.containsKey("u1"));
        // Drains activities the home screen started by itself, so next() returns only the one
        // started by a tap.
        while (shadowOf(home).getNextStartedActivity() != null) {
            // what the home screen started by itself
        }
        return home;
    }

    /** Taps the home menu item with this code and opens the screen it starts. */
    private Activity fromHome(String code) throws Exception {
        MainActivity2 home = home();
        GridView grid = (GridView) home.findViewById(R.id.gv_nav);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Matching on "!code?" keeps a code from also matching a longer code that starts with
            // it.
            if (((MainNav) grid.getAdapter().getItem(i)).getVal().startsWith("!" + code + "?")) {
                grid.performItemClick(null, i, i);
                return open(next(home));
            }
        }
        throw new AssertionError("no home item " + code);
    }

    private static Intent next(Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        assertNotNull("nothing started", i);
        return i;
    }

    @SuppressWarnings("unchecked")
    private static Activity open(Intent i) throws Exception {
        // Builds and sets up the activity class named by the intent, handing it the intent's
        // extras.
        return Robolectric.buildActivity((Class<Activity>) Class.forName(i.getComponent().getClassName()), i).setup().get();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        // Runs the work the click posted to the main looper.
        ShadowLooper.idleMainLooper();
    }

    /** The view of the fragment shown. */
    private static View shown(FragmentActivity a) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            // Returns the first visible fragment's view.
            if (f.isVisible()) {
                return f.getView();
            }
        }
        throw new AssertionError("no fragment shown");
    }

    private static ListView list(Object in, int id) {
        // An Activity is searched from its decor view; anything else must be a View, such as a
        // fragment's root.
        View root = in instanceof Activity ? ((Activity) in).getWindow().getDecorView() : (View) in;
        // The ids name PullToRefreshListView wrappers; the rows live in the inner ListView.
        return ((PullToRefreshListView) root.findViewById(id)).getRefreshableView();
    }

    /** The name (or message) shown in each row of the list. */
    private static List<String> rows(Object in, int id) {
        ListView lv = list(in, id);
        List<String> out = new ArrayList<String>();
        // Adapter positions include header views, so reading starts after them. A list with no
        // adapter yields no rows.
        for (int i = lv.getHeaderViewsCount(); lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
            View row = lv.getAdapter().getView(i, null, lv);
            // Takes the first of these text views a row has, so one helper serves task, message
            // and meter rows.
            for (int t : new int[]{R.id.tv_name, R.id.tv_content, R.id.tv_describe}) {
                if (row.findViewById(t) != null) {
                    out.add(((TextView) row.findViewById(t)).getText().toString());
                    break;
                }
            }
        }
        return out;
    }

    private static void waitRows(Object in, int id, String... names) throws InterruptedException {
        // Waits for the exact names in the exact order.
        TestSupport.waitFor(Arrays.toString(names), () -> Arrays.asList(names).equals(rows(in, id)));
    }

    private static void tap(Object in, int id, int row) {
        ListView lv = list(in, id);
        // Shifts the row by the header count so index 0 is the first data row.
        lv.performItemClick(null, row + lv.getHeaderViewsCount(), row);
    }

    private static void pull(Activity a, boolean fromEnd) {
        // TestSupport.pull takes the opposite flag: true pulls from the start.
        TestSupport.pull(a.findViewById(R.id.lv_message), !fromEnd);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static List<String> texts(Activity a, int... ids) {
        List<String> out = new ArrayList<String>();
        for (int id : ids) {
            out.add(text(a, id));
        }
        return out;
    }

    /** Types the values, picks 9:05 and the first sampler. */
    private static void fill(Activity form, String zd, String yul, String ph) {
        ((TextView) form.findViewById(R.id.tv_zd)).setText(zd);
        ((TextView) form.findViewById(R.id.tv_yul)).setText(yul);
        ((TextView) form.findViewById(R.id.tv_ph)).setText(ph);
        form.findViewById(R.id.tv_check_time).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(9, 5);
        press(time);
        form.findViewById(R.id.tv_Cyr).performClick();
        press((AlertDialog) ShadowDialog.getLatestDialog());
    }

    /** Presses the dialog's OK button (the dialog passes the press on through the main looper). */
    private static void press(AlertDialog d) {
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static <T> T last(List<T> l) {
        // Throws on an empty list, so callers need at least one kept record.
        return l.get(l.size() - 1);
    }

    /** The values as text (whole numbers without ".0"). */
    private static List<String> values(Map<?, ?> m, String... keys) {
        List<String> out = new ArrayList<String>();
        for (String k : keys) {
            Object v = m.get(k);
            // Gson reads JSON numbers as Double, so 20.0 becomes "20" while 0.35 stays "0.35".
            // Strings pass through unchanged, and a missing key gives "null".
            out.add(v instanceof Double && (Double) v == Math.rint((Double) v) ? "" + ((Double) v).longValue() : String.valueOf(v));
        }
        return out;
    }
}
