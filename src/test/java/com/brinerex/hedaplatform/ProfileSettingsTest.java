/*
 * Robolectric tests that drive the Mine tab of the main screen against a stub HTTP server. Each
 * test signs a phone number in through the TestSupport helpers, builds MainActivity2, taps a
 * MineFragment row and follows the started Intent into the next activity. It then checks the
 * screen text, shared preferences, the AppSettings run state, and what the stub server received or
 * kept. Static fields of the app outlive each test in the shared JVM, so setUp and tearDown both
 * reset them. Network work finishes off the main thread, so results are awaited with waitFor
 * rather than asserted at once.
 */
package com.brinerex.hedaplatform;

import static com.brinerex.hedaplatform.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.*;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.brinerex.hedaplatform.Service.GPSSaveService;
import com.brinerex.hedaplatform.Service.MessageService;
import com.brinerex.hedaplatform.activity.*;
import com.brinerex.hedaplatform.application.AppSettings;
import com.brinerex.hedaplatform.application.ExitApplication;
import com.brinerex.hedaplatform.fragment.ContactFragment;
import com.brinerex.hedaplatform.fragment.MessageFragment;
import com.brinerex.hedaplatform.fragment.MineFragment;
import com.brinerex.hedaplatform.model.*;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.*;
import java.util.concurrent.TimeUnit;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.*;

import stubserver.StubServer;

/** The Mine tab: profile, settings (duty, vehicle, notifications, logout, version), cache, network, unit, feedback; the duty track. */
@RunWith(RobolectricTestRunner.class)
public class ProfileSettingsTest {
    private static final String ME = "13800000001";   // 张三, 调度员, one unit
    private static final String BOSS = "13800000002"; // 李四, 主任, with an icon, four units
    private static final String PLATE = "浙A12345";
    /**
     * Reset before and after every test; the After reset reloads the stub's default data that
     * tests such as the version test edit.
     */
    private StubServer server;
    /**
     * Set only by tests that build a service, so tearDown can destroy it; it stays null otherwise.
     */
    private ServiceController<?> service;

    @Before
    public void setUp() {
        server = server();
        server.reset();
        // home waits for uid to become non-null, so a value left from an earlier test would let
        // that wait pass before the main screen has loaded the user.
        MainActivity2.uid = null;
        // Emptied so the profile test really waits for the directory to be filled again.
        ContactFragment.PERSONINFO.clear();
        // image() writes its pictures to external storage, which must read as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() throws Exception {
        // Destroying the built service stops its work from running into the next test.
        if (service != null) {
            service.destroy();
        }
        MainActivity2.uid = null;
        // The version and unit-switch tests set these static flags, and nothing else clears them.
        MainActivity2.isShowVersion = false;
        MainActivity2.ISCHANGESYSTEM = false;
        server.reset(); // data.json again for later tests
        TestSupport.reset();
    }

    /** Signs in, opens the main screen and, once it knows the user's id, its Mine tab. */
    private MainActivity2 home(String phone) throws Exception {
        signIn(phone);
        // setup() runs create, start and resume, so the main screen starts its own requests here.
        MainActivity2 home = Robolectric.buildActivity(MainActivity2.class).setup().get();
        waitFor("my user id", () -> MainActivity2.uid != null);
        // The Mine tab is shown only after this click, and idling the main looper lets the
        // fragment transaction commit so the tab has a view.
        home.findViewById(R.id.set).performClick();
        ShadowLooper.idleMainLooper();
        return home;
    }

    private static View tab(MainActivity2 home, Class<?> type) {
        // Returns the root view of the first attached fragment of the wanted class; failing with
        // AssertionError names the missing tab instead of ending in a null dereference.
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f.getView();
            }
        }
        throw new AssertionError("no tab " + type);
    }

    /** Taps a row of the Mine tab and opens the screen it starts. */
    private static <T extends Activity> T open(MainActivity2 home, int row, Class<T> type) {
        tab(home, MineFragment.class).findViewById(row).performClick();
        // The row's click starts an activity on the main screen, so the Intent is read from home,
        // not from the fragment.
        return follow(home, type);
    }

    private static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent i = started(from);
        // Checks that the Intent names the expected screen before building it, so a wrong target
        // fails here rather than in a later cast.
        assertEquals(type.getName(), i.getComponent().getClassName());
        // The activity is built from the started Intent so that any extras it carries reach the
        // new screen.
        return Robolectric.buildActivity(type, i).setup().get();
    }

    /** The next screen started (the main screen's permission requests are passed over). */
    private static Intent started(Activity from) {
        // Reads the started-activity queue one Intent at a time. Intents without a component are
        // dropped and the next is read, and null comes back once the queue is empty. Example: a
        // queue of [permission request with no component, MineinfoActivity] yields the
        // MineinfoActivity Intent.
        Intent i = shadowOf(from).getNextStartedActivity();
        return i == null || i.getComponent() != null ? i : started(from);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static String pref(String key) {
        // Null for an absent key, which lets the logout test use assertNull to prove a key was
        // removed.
        return prefs().getString(key, null);
    }

    private static void waitToast(String text) throws Exception {
        // Looks only at the latest toast, so a later toast would hide this one from the wait.
        waitFor(text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private Object kept(String name, int i, String key) {
        // The stub keeps the bodies it accepted under a name; this reads field key of the i-th
        // body, so numbers come back as JSON numbers, for example 1 for State.
        return ((Map<?, ?>) server.kept(name).get(i)).get(key);
    }

    private static boolean locating() throws Exception {
        // The location client is a private field of the application, so it is read by reflection;
        // isStarted tells whether location updates are running.
        Field f = ExitApplication.class.getDeclaredField("locClient");
        f.setAccessible(true);
        return ((AMapLocationClient) f.get(app())).isStarted();
    }

    private static RunState state() {
        return AppSettings.getAppSetting(app()).getRunState();
    }

    @Test
    public void myProfileCardAndInfoPageShowTheSignedInUser() throws Exception {
        MainActivity2 home = home(BOSS);
        View mine = tab(home, MineFragment.class);
        // The profile loads in the background, so the name is awaited before the other fields are
        // asserted.
        waitFor("my profile", () -> "李四".equals(text(mine, R.id.tv_name)));
        assertEquals("主任", text(mine, R.id.tv_duty));
        Map<String, Object> asked = sent("/hd/user/info.json", r -> "u2".equals(r.get("Uid"))); // the wait checks Uid
        // The profile request must carry the token that sign-in stored.
        assertEquals(pref("token"), asked.get("Token"));
        assertEquals("李四", pref("loginUser"));
        ImageView photo = (ImageView) mine.findViewById(R.id.iv_photo);
        // This user has an icon, so the photo view ends up holding a BitmapDrawable once it has
        // downloaded.
        waitFor("my icon", () -> photo.getDrawable() instanceof BitmapDrawable);

        waitFor("the directory", () -> ContactFragment.PERSONINFO.containsKey("u2")); // the info page reads it as it opens
        View info = open(home, R.id.rl_info, MineinfoActivity.class).getWindow().getDecorView();
        assertEquals("李四", text(info, R.id.tv_name));
        assertEquals("主任", text(info, R.id.tv_duty));
        assertEquals(BOSS, text(info, R.id.tv_phone));
    }

    @Test
    public void goingOnAndOffDutyAsAPersonAndWithARegisteredVehicle() throws Exception {
        MainActivity2 home = home(ME);
        SetActivity set = open(home, R.id.rl_set, SetActivity.class);
        // Location is off before any switch is touched, so the true result below comes from the
        // duty switch.
        assertFalse(locating());
        set.findViewById(R.id.switch_person).performClick();
        // Going on duty as a person starts location and sends a first sign with State 1.
        waitFor("on duty", () -> state() == RunState.Person_On);
        assertTrue(locating());
        assertEquals(1, kept("signs", 0, "State"));

        set.findViewById(R.id.switch_car).performClick(); // lets the plate be typed and registered
        ((EditText) set.findViewById(R.id.car_ed)).setText(PLATE);
        set.findViewById(R.id.btn_car_reg).performClick();
        // The plate is stored only after the server accepts it, which this toast announces.
        waitToast("车辆上传成功");
        AppSettings s = settings();
        assertEquals(PLATE, s.CAR_NO.get());
        // The car token is kept both in AppSettings and in preferences, and the two copies must
        // match.
        assertEquals(s.CAR_TOKEN.get(), pref("carToken"));
        set.finish();

        // The screen is reopened so the stored plate is read back from settings.
        set = open(home, R.id.rl_set, SetActivity.class); // shows the stored plate
        assertEquals(PLATE, text(set.getWindow().getDecorView(), R.id.car_ed));
        set.findViewById(R.id.switch_car).performClick();
        // The car switch moves the state to Car_On, and the second sign carries the plate.
        waitFor("on duty with the car", () -> state() == RunState.Car_On);
        assertEquals(PLATE, kept("signs", 1, "car"));
        assertEquals(1, kept("signs", 1, "State"));

        set.findViewById(R.id.switch_person).performClick();
        // Turning the person switch off ends duty: location stops and the third sign sends State
        // 0.
        waitFor("off duty", () -> state() == RunState.Person_Off);
        assertFalse(locating());
        assertEquals(0, kept("signs", 2, "State"));
    }

    @Test
    public void aRefusedSignShowsTheServersMessageAndOfflineTheSwitchTurnsBack() throws Exception {
        MainActivity2 home = home(ME);
        SetActivity set = open(home, R.id.rl_set, SetActivity.class);
        // A token the stub does not know makes it refuse the sign with the message that is then
        // shown.
        prefs().edit().putString("token", "not-a-token").commit();
        set.findViewById(R.id.switch_person).performClick();
        waitToast("登录已失效，请重新登录");
        // After a refusal the state stays Person_Off and location is not started.
        assertEquals(RunState.Person_Off, state());
        assertFalse(locating());

        set.finish();
        set = open(home, R.id.rl_set, SetActivity.class);
        // No active network info makes the activity treat the device as offline.
        shadowOf((ConnectivityManager) set.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        CompoundButton person = (CompoundButton) set.findViewById(R.id.switch_person);
        person.performClick();
        // Offline, the switch is turned back at once on the main thread and a toast explains why.
        assertFalse(person.isChecked());
        assertEquals("网络连接不畅", ShadowToast.getTextOfLatestToast());
        settle();
        // Only the earlier refused sign reached the server; the offline click sent nothing.
        assertEquals(1, server.requests("/hd/obj/sign.json").size());
    }

    @Test
    public void onDutyTheQueuedTrackIsUploadedAndWhatTheServerKeptIsDeleted() throws Exception {
        String token = signIn(ME);
        AppSettings s = settings(); // server_address: the stub
        // The car token is obtained by posting the user token and plate straight to the stub's
        // auth endpoint, as registering a vehicle would.
        s.CAR_TOKEN.set(post("http://" + server.address() + "/hd/user/auth.json",
                new JSONObject().put("Token", token).put("Car", PLATE)).getJSONObject("Response").getString("Token"));
        s.setRunState(RunState.Person_On);
        app().changeLocationState(false); // the fixes come from the test alone
        // create() alone builds the service; the fixes below are fed to it by hand.
        service = Robolectric.buildService(GPSSaveService.class).create();
        GPSSaveService gps = (GPSSaveService) service.get();
        // Two fixes under Person_On, at latitudes 30.0 and 30.001, belong to the person.
        gps.onLocationChanged(fix(30.0));
        gps.onLocationChanged(fix(30.001));
        s.setRunState(RunState.Car_On);
        app().changeLocationState(false);
        // One fix under Car_On, at 30.002, belongs to the car.
        gps.onLocationChanged(fix(30.002));

        DbUtils db = DbUtils.create(app());
        // Waits until the stub holds all three points and the local Position table is empty, that
        // is until every uploaded point has been deleted locally.
        waitFor("the track uploaded", () -> server.kept("gps").size() == 3 && rows(db) == 0);
        for (Object o : server.kept("gps")) { // the person's points with the user's token, the car's with the car token
            Map<?, ?> p = (Map<?, ?>) o;
            assertEquals("u1", p.get("uid"));
            assertEquals(120.0, ((Number) p.get("Lng")).doubleValue(), 1e-9);
            // The cut at 30.0015 splits the fixes: 30.002 is the car fix and must carry the plate,
            // while 30.0 and 30.001 are the person's and must carry none.
            assertEquals(((Number) p.get("Lat")).doubleValue() > 30.0015 ? PLATE : null, p.get("car"));
        }
    }

    private static int rows(DbUtils db) {
        try {
            // findAll may return null when there are no rows, which counts as 0; an exception
            // becomes an AssertionError so the waitFor lambda throws nothing checked.
            List<Position> l = db.findAll(Selector.from(Position.class));
            return l == null ? 0 : l.size();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static AMapLocation fix(double lat) {
        AMapLocation loc = new AMapLocation("test");
        loc.setLatitude(lat);
        // Every fix has longitude 120.0, which the upload test checks on each kept point.
        loc.setLongitude(120.0);
        loc.setTime(System.currentTimeMillis());
        return loc;
    }

    @Test
    public void notificationSwitchesAreStoredAndMessageServiceHonoursThem() throws Exception {
        SetActivity set = open(home(ME), R.id.rl_set, SetActivity.class);
        // One click each turns messages on and sound off; both are stored at once, so the
        // preferences can be asserted without waiting.
        set.findViewById(R.id.switch_msg).performClick();
        set.findViewById(R.id.switch_sound).performClick();
        assertTrue(prefs().getBoolean("isMsgChecked", false));
        assertFalse(prefs().getBoolean("isSoundChecked", true));
        assertTrue(prefs().getBoolean("isVibrateChecked", true)); // untouched: on

        Vibrator vibrator = (Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE);
        // Clears any vibration pattern left from earlier, so the check below sees only this alert.
        ShadowVibrator.reset();
        // Queues a message from u2 to u1 on the stub for the service to fetch.
        server.message("u2", "u1", "请回电");
        MessageService.MESSAGEING = true; // armed as in a fresh process
        service = Robolectric.buildService(MessageService.class).create();
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS); // no task of the app: the service waits
        TestSupport.settle();
        // With no app task in front, the service has not polled, so nothing is broadcast.
        assertFalse(told("请回电"));
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName(app(), SetActivity.class); // the app in front: the service polls
        // Reporting the app's SetActivity as the top task lets the service start polling.
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(top));
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        waitFor("the message", () -> told("请回电"));
        // Vibration is on, so the alert plays this on-off pattern in milliseconds.
        assertArrayEquals(new long[]{0, 300, 200, 300}, shadowOf(vibrator).getPattern());

        // Turning vibration off is stored at once; the next alert must not vibrate.
        set.findViewById(R.id.switch_vibrate).performClick();
        assertFalse(prefs().getBoolean("isVibrateChecked", true));
        ShadowVibrator.reset();
        Thread.sleep(2500); // past the service's 2 s guard against repeated alerts, with margin
        server.message("u2", "u1", "收到请回复");
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS); // the next poll
        waitFor("the second message", () -> told("收到请回复"));
        // A null pattern shows no vibration was started for the second message.
        assertNull(shadowOf(vibrator).getPattern());
    }

    private static boolean told(String text) {
        // Scans every broadcast the application sent for the MESSAGE action with this text in its
        // Message extra.
        for (Intent i : shadowOf(app()).getBroadcastIntents()) {
            if ("com.brinerex.hedaplatform.MESSAGE".equals(i.getAction()) && text.equals(i.getStringExtra("Message"))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void logoutIsRefusedOnDutyAndOtherwiseEndsTheSession() throws Exception {
        MainActivity2 home = home(ME);
        // The state is set before the screen opens, so the screen starts out on duty.
        settings().setRunState(RunState.Person_On);
        SetActivity set = open(home, R.id.rl_set, SetActivity.class);
        set.findViewById(R.id.rl_logout).performClick();
        // While on duty, logging out only shows this toast and opens no dialog.
        assertEquals("退出账户前，请先下班", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        settings().setRunState(RunState.Person_Off);
        // The token is read before logout, because logout removes it from preferences.
        String token = pref("token");
        set.findViewById(R.id.iv_login_out).performClick();
        // Confirming the dialog runs the logout, and idling the looper lets its steps finish.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Logout starts the login screen and finishes the settings screen.
        assertEquals(LoginActivity.class.getName(), started(set).getComponent().getClassName());
        assertTrue(set.isFinishing());
        // Each session key must be gone from preferences after logout.
        for (String key : new String[]{"token", "url", "cid", "name"}) {
            assertNull(key, pref(key));
        }
        Map<String, Object> unbind = sent("/app/auth/jpushid", r -> "".equals(r.get("RegistrationId"))); // the push id unbound: the wait checks RegistrationId
        assertEquals(token, unbind.get("Token"));
    }

    @Test
    public void cleaningDeletesTheWebCache() throws Exception {
        MainActivity2 home = home(ME);
        // A file under the cache's web folder and a webview.db database stand for the web cache;
        // its modification time is set a second in the past.
        File cached = new File(home.getCacheDir(), "web/page.html");
        cached.getParentFile().mkdirs();
        new FileOutputStream(cached).close();
        cached.setLastModified(System.currentTimeMillis() - 1000);
        home.openOrCreateDatabase("webview.db", 0, null).close();
        // Cleaning runs on the click itself, so the results are checked without waiting.
        tab(home, MineFragment.class).findViewById(R.id.rl_clean).performClick();
        assertFalse(cached.exists());
        assertFalse(home.getDatabasePath("webview.db").exists());
        assertTrue(prefs().getBoolean("CLEAR_CACHE", false));
        // The toast text begins with a space, exactly as the app shows it.
        assertEquals(" 清除成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void intranetAndExtranetAddressesFollowTheChoice() throws Exception {
        MainActivity2 home = home(ME);
        String out = server.address(), in = "localhost:" + server.port(); // A3's Domain and doman_lan
        ChangeNetWorkActivity net = open(home, R.id.rl_change_network, ChangeNetWorkActivity.class);
        // The extranet choice is selected when the screen opens.
        assertTrue(((CompoundButton) net.findViewById(R.id.rb_out)).isChecked());
        net.findViewById(R.id.rb_in).performClick();
        // Choosing the intranet writes its address to url and Scadaurl and keeps the extranet one
        // in doman_lan.
        assertEquals(in, pref("url"));
        assertEquals(in, pref("Scadaurl"));
        assertEquals(out, pref("doman_lan"));

        // Pulling the Mine tab makes the next profile request, which must go to the intranet
        // address.
        TestSupport.pull(tab(home, MineFragment.class).findViewById(R.id.sv_mine), true); // the next call
        // The stub records the host each request was sent to under _host.
        waitFor("the profile asked of " + in, () -> server.requests("/hd/user/info.json").stream().anyMatch(r -> in.equals(r.get("_host"))));

        net.findViewById(R.id.rb_out).performClick();
        // Choosing the extranet again restores url.
        assertEquals(out, pref("url"));
    }

    @Test
    public void switchingUnitListsTheUnitsAndRestartsTheMainScreenOnTheChosenOne() throws Exception {
        MainActivity2 home = home(BOSS);
        CheckSystemActivity check = open(home, R.id.rl_change_system, CheckSystemActivity.class);
        PullToRefreshBase<?> pull = (PullToRefreshBase<?>) check.findViewById(R.id.lv_message);
        ListView list = (ListView) pull.getRefreshableView();
        waitFor("the units", () -> list.getAdapter().getCount() == 5); // the pull header and four units
        // Counts the earlier unit-list requests for this phone, so the wait below accepts only a
        // request sent after the pull.
        int seen = carrying("/service/1.1/app/getauth", r -> BOSS.equals(r.get("Mobile"))).size();
        TestSupport.pull(pull, true);
        Map<String, Object> again = sent("/service/1.1/app/getauth", seen, r -> BOSS.equals(r.get("Mobile"))); // the wait checks Mobile
        assertEquals(pref("token"), again.get("Token"));
        // A hidden header means the refresh has finished and the list has been filled again.
        waitFor("the units again", () -> !pull.isHeaderShown());
        // Position 2 counts the pull header at 0, so it is the second unit.
        waitShown("城西水务移动平台", () -> ((TokenCount) list.getAdapter().getItem(2)).getName());

        list.performItemClick(null, 2, 2);
        // Choosing a unit fetches its token and then sets this flag.
        waitFor("the unit's token", () -> MainActivity2.ISCHANGESYSTEM);
        assertEquals(MainActivity2.class.getName(), started(check).getComponent().getClassName());
        // The main screen is restarted and the old one finished.
        assertTrue(home.isFinishing());
        // The stub data's cid for the chosen unit; the token stored for it must be the one the
        // stub issues for this phone in this unit, both in preferences and in AppSettings.
        String cid = "5514076f42de3814dd180529";
        assertEquals(cid, pref("cid"));
        assertEquals(server.token(BOSS, cid), pref("token"));
        assertEquals(server.token(BOSS, cid), settings().TOKEN.get());
    }

    @Test
    public void aReportIsSentWithItsPhotosAndAnEmptyDescriptionIsRefused() throws Exception {
        UserFeedbackActivity a = open(home(ME), R.id.rl_feedback, UserFeedbackActivity.class);
        a.findViewById(R.id.bt_upload).performClick();
        // An empty description is refused with a toast before any request is made.
        assertEquals("留下意见吧", ShadowToast.getTextOfLatestToast());
        settle();
        assertTrue(server.requests("/api/1.1/app/feedback").isEmpty());

        // Choosing this type makes the report's Type the value asserted below.
        a.findViewById(R.id.rl_check_second).performClick();
        ((EditText) a.findViewById(R.id.et_description)).setText("地图打不开");
        AdapterView<?> grid = (AdapterView<?>) a.findViewById(R.id.gv_photo);
        grid.performItemClick(null, 0, 0); // the add cell
        Intent pick = started(a);
        assertEquals(MultiImageSelectorActivity.class.getName(), pick.getComponent().getClassName());
        // The picker is asked to allow up to five images.
        assertEquals(5, pick.getIntExtra(MultiImageSelectorActivity.EXTRA_SELECT_COUNT, 0));
        ArrayList<String> picked = new ArrayList<String>(Arrays.asList(image("a.png"), image("b.png")));
        // Hands back two picked files as the picker's result.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().putStringArrayListExtra(MultiImageSelectorActivity.EXTRA_RESULT, picked));
        assertEquals(3, grid.getAdapter().getCount()); // two photos and the add cell

        a.findViewById(R.id.bt_upload).performClick();
        waitToast("上传成功");
        assertTrue(a.isFinishing());
        // Each photo is uploaded once, so two photos give two upload requests.
        assertEquals(2, server.requests("/api/1.1/app/upload").size());
        // Finds the upload whose file name ends in a.png's name.
        Map<String, Object> upload = sent("/api/1.1/app/upload", r -> r.get("_files") instanceof List
                && ((List<?>) r.get("_files")).stream().anyMatch(f -> f.toString().endsWith("_a.png"))); // a.png's
        // The upload carries the user's Cid from the stub data.
        assertEquals("c1", upload.get("Cid"));
        assertTrue(((List<?>) upload.get("_files")).get(0).toString().matches("\\d{8}_.*_a\\.png")); // the compressed copy
        assertEquals("其他问题", kept("feedback", 0, "Type"));
        assertEquals("地图打不开", kept("feedback", 0, "Describe"));
        assertEquals(ME, kept("feedback", 0, "Mobile"));
        List<?> images = (List<?>) kept("feedback", 0, "Images");
        // The report lists one image URL per uploaded photo.
        assertEquals(2, images.size());
        for (Object url : images) {
            assertTrue(url.toString(), url.toString().startsWith("https://www.feedback-service.example/upload/"));
        }
    }

    private static String image(String name) throws Exception {
        // Writes an 800 by 600 ARGB PNG to external storage and returns its path for the picker
        // result.
        File f = new File(Environment.getExternalStorageDirectory(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f.getPath();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aNewVersionIsNotedAndOfferedFromTheSettings() throws Exception {
        ((Map<String, Object>) server.data().get("version")).put("Version", "1.1");
        MainActivity2 home = home(ME);
        // The main screen's version check sets this flag once it sees the newer version.
        waitFor("the version check", () -> MainActivity2.isShowVersion);
        home.findViewById(R.id.message).performClick();
        home.findViewById(R.id.message).performClick(); // again: the list is read anew
        ListView list = (ListView) tab(home, MessageFragment.class).findViewById(R.id.lv_message);
        // The row appears once the message list has loaded its topics.
        waitFor("the version row", () -> versionRow(list) > 0);
        list.performItemClick(null, versionRow(list), 0);
        VersionSystemActivity notes = follow(home, VersionSystemActivity.class);
        ListView rows = (ListView) ((PullToRefreshBase<?>) notes.findViewById(R.id.lv_message)).getRefreshableView();
        // The notes list holds two rows: the pull header and one note.
        assertEquals(2, rows.getAdapter().getCount());
        assertEquals("首个正式版本\n消息与报警实时提醒", ((VersionMsg) rows.getAdapter().getItem(1)).getMessage());
        List<VersionMsg> stored = DbUtils.create(app()).findAll(Selector.from(VersionMsg.class));
        // Opening the notes marks every stored note as read.
        for (VersionMsg m : stored) {
            assertTrue(m.getIsRead());
        }

        View check = open(home, R.id.rl_set, SetActivity.class).findViewById(R.id.rl_check_version);
        // With a newer version known, the check row is shown in the settings.
        assertEquals(View.VISIBLE, check.getVisibility());
        check.performClick();
        // Tapping the check row opens a dialog offering the update.
        assertEquals("发现有新版本是否更新", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    private static int versionRow(ListView list) {
        // Starts at 1 to skip the pull header at position 0. It returns -1 while the adapter is
        // null or no row has the version type, which the caller's > 0 test treats as not found.
        for (int i = 1; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object o = list.getAdapter().getItem(i);
            if (o instanceof MessageTopic && "version".equals(((MessageTopic) o).getType())) {
                return i;
            }
        }
        return -1;
    }
}
