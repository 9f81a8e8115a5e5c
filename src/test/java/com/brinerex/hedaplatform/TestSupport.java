package com.brinerex.hedaplatform;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import com.brinerex.hedaplatform.Service.MessageService;
import com.brinerex.hedaplatform.application.AppSettings;
import com.brinerex.hedaplatform.application.ExitApplication;
import com.brinerex.hedaplatform.model.TokenCount;
import com.brinerex.hedaplatform.unity.Common;
import com.lidroid.xutils.HttpUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubserver.StubServer;

/**
 * Shared test set-up. Robolectric makes a new application for each test but keeps the classes, so the
 * singletons that the real process holds once (AppSettings, the application's location listeners) are
 * cleared after each test, once what it left running has ended. The stub server (stubs/server) runs once
 * per JVM; tests can sign in the way LoginActivity does and wait for the app's results while running the
 * main looper.
 */
public class TestSupport {
    private static final String LOGIN = "https://www.platform.example/service/1.1/app/";

    public static ExitApplication app() {
        return (ExitApplication) RuntimeEnvironment.getApplication();
    }

    /** The stub server, started once per JVM. */
    public static StubServer server() {
        return StubServer.start();
    }

    /** The app's settings, with the server addresses (server_address and the fixed ones) on the stub server. */
    public static AppSettings settings() {
        String address = server().address();
        AppSettings settings = AppSettings.getAppSetting(app());
        settings.SERVER_ADDRESS.set(address);
        settings.TODO_ADDRESS.set(address);
        settings.METER_ADDRESS.set(address);
        settings.READER_ADDRESS.set(address);
        return settings;
    }

    public static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    /** Signs in to the phone's first unit; see {@link #signIn(String, String)}. */
    public static String signIn(String phone) throws Exception {
        return signIn(phone, null);
    }

    /**
     * Signs in as LoginActivity does: asks for the SMS code, reads it from the server, checks it, takes the
     * token for the unit (the phone's first if cid is null) and saves it with Common.saveLogin as
     * LoginActivity.doLoginPost does. Returns the token.
     */
    public static String signIn(String phone, String cid) throws Exception {
        AppSettings settings = settings();
        post(LOGIN + "verify/code", new JSONObject().put("Mobile", phone));
        JSONObject units = post(LOGIN + "auth2", new JSONObject().put("Mobile", phone).put("Verify", server().smsCode(phone)));
        prefs().edit().putString("phone", phone).apply();
        if (cid == null) {
            cid = units.getJSONArray("Response").getJSONObject(0).optString("Cid");
        }
        JSONObject json = post(LOGIN + "auth2/token", new JSONObject().put("Mobile", phone).put("Cid", cid)).getJSONObject("Response");
        TokenCount tc = new TokenCount();
        tc.setName(json.optString("Name"));
        tc.setCid(json.optString("Cid"));
        tc.setToken(json.optString("Token"));
        tc.setSn(json.optString("Sn"));
        tc.setDomain(json.optString("Domain"));
        settings.Domain.set(json.optString("Domain"));
        tc.setAppId(json.optString("AppId"));
        tc.setAppName(json.optString("AppName"));
        tc.setExts(json.optString("Exts"));
        JSONObject exts = json.optJSONObject("Exts");
        if (exts != null) {
            tc.setIsnative(!exts.optString("isnative").isEmpty() && exts.getBoolean("isnative"));
            if (!exts.optString("appurl").isEmpty()) {
                tc.setAppurl(exts.optString("appurl"));
                settings.Scada.set(exts.optString("appurl"));
            }
            if (!exts.optString("doman_lan").isEmpty()) {
                tc.setDoman_lan(exts.optString("doman_lan"));
                settings.DomainLan.set(exts.optString("doman_lan"));
            }
            if (!exts.optString("appurl_lan").isEmpty()) {
                tc.setAppurl_lan(exts.optString("appurl_lan"));
                settings.ScadaLan.set(exts.optString("appurl_lan"));
            }
            tc.setImplUrl(exts.optString("implUrl", null));
            tc.setMenuColumn(exts.optString("menuColumn", null));
            tc.setHideMenu(exts.optString("hideMenu", null));
            tc.setHideContact(exts.optString("hideContact", null));
        }
        new Common().saveLogin(app(), tc);
        return tc.getToken();
    }

    /** POSTs a JSON body and returns the answer; fails unless its Code is 0. */
    public static JSONObject post(String url, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            byte[] b = new byte[4096];
            for (int n; (n = in.read(b)) > 0; ) {
                buf.write(b, 0, n);
            }
        }
        JSONObject json = new JSONObject(buf.toString("UTF-8"));
        if (json.optInt("Code") != 0) {
            throw new AssertionError(url + ": " + json);
        }
        return json;
    }

    /** Runs the main looper, with short sleeps, until the condition holds (requests under way answer); fails after 60 s. */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** The requests on the path that carry what an action sends (the test's condition on a request's fields), oldest first. */
    public static List<Map<String, Object>> carrying(String path, Predicate<Map<String, Object>> carries) {
        List<Map<String, Object>> l = server().requests(path);
        l.removeIf(carries.negate());
        return l;
    }

    /** Waits for a request on the path that carries what the action sends and returns it (the newest); fails after 60 s if none comes. */
    public static Map<String, Object> sent(String path, Predicate<Map<String, Object>> carries) throws InterruptedException {
        return sent(path, 0, carries);
    }

    /** The same for an action that sends again what an earlier one sent: waits for more than the {@code seen} such requests counted before it. */
    public static Map<String, Object> sent(String path, int seen, Predicate<Map<String, Object>> carries) throws InterruptedException {
        waitFor("a request to " + path + " that carries what was sent", () -> carrying(path, carries).size() > seen);
        List<Map<String, Object>> l = carrying(path, carries);
        return l.get(l.size() - 1);
    }

    /** Waits for what the screen shows to equal what is due (the server's answer to the request); fails after 60 s, showing both. */
    public static void waitShown(Object due, Supplier<?> shown) throws InterruptedException {
        try {
            waitFor("the screen to show " + due, () -> due.equals(shown.get()));
        } catch (AssertionError e) {
            assertEquals(due, shown.get());
            throw e;
        }
    }

    /**
     * Waits until the app's requests under way (xUtils' worker pool) have been answered and their callbacks have run.
     * A worker that has taken a request off the queue but not yet begun it is neither active nor queued, only not parked.
     */
    public static void settle() throws Exception {
        Field f = HttpUtils.class.getDeclaredField("EXECUTOR");
        f.setAccessible(true);
        ThreadPoolExecutor pool = (ThreadPoolExecutor) f.get(null);
        waitFor("the requests under way", () -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && workersParked()
                && shadowOf(Looper.getMainLooper()).isIdle());
    }

    private static boolean workersParked() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("HttpUtils") && t.getState() != Thread.State.WAITING) {
                return false;
            }
        }
        return true;
    }

    /** A finger's drags 200 px down (or up) on a pull-to-refresh view: to its top (bottom), then one more, the pull. */
    public static void pull(View ptr, boolean down) {
        View v = ((PullToRefreshBase<?>) ptr).getRefreshableView();
        float x = 10, y = ptr.getHeight() / 2f, to = y + (down ? 200 : -200); // by the left edge: a table's fixed name column, not its scrolling values
        for (int i = 0; i < 50; i++) {
            boolean atEnd = !v.canScrollVertically(down ? -1 : 1);
            ptr.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
            ptr.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, x, to, 0));
            ptr.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, x, to, 0)); // held: no fling
            if (atEnd) {
                return;
            }
        }
        throw new AssertionError("the view does not reach its end");
    }

    /** Ends what one test leaves running (requests, the GPS upload thread) and clears the singletons. */
    public static void reset() throws Exception {
        for (Thread t : Thread.getAllStackTraces().keySet()) { // a destroyed GPSSaveService's upload thread, woken from its sleep, ends
            if (t.getClass().getName().endsWith("GPSSaveService$SendTempContent")) {
                t.interrupt();
                t.join(60000);
                if (t.isAlive()) {
                    throw new AssertionError("GPSSaveService's upload thread still runs: destroy the service");
                }
            }
        }
        settle();
        Field f = AppSettings.class.getDeclaredField("INSTANCE");
        f.setAccessible(true);
        f.set(null, null);
        f = ExitApplication.class.getDeclaredField("locListeners");
        f.setAccessible(true);
        ((List<?>) f.get(null)).clear();
        f = Common.class.getDeclaredField("lastClickTime");
        f.setAccessible(true);
        f.set(null, 0L);
        MessageService.MESSAGEING = true;
    }
}
