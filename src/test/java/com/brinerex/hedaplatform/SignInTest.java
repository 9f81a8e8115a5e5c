/*
 * Robolectric tests that build the app's screens, act on their views and check results against a
 * stub server. Each action that reaches the network is followed by a TestSupport.waitFor poll on a
 * visible outcome, such as a toast, a started activity, a shown error or a stored preference. The
 * checks then read saved preferences, AppSettings and the requests the server recorded. Static
 * fields on MainActivity2 and MessageService, the preferences and the server's data outlive a
 * single test, so setUp and tearDown reset them.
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
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brinerex.hedaplatform.Service.MessageService;
import com.brinerex.hedaplatform.activity.CheckSystemActivity;
import com.brinerex.hedaplatform.activity.FirstPageActivity;
import com.brinerex.hedaplatform.activity.LoginActivity;
import com.brinerex.hedaplatform.activity.MainActivity2;
import com.brinerex.hedaplatform.activity.QuestionDetailActivity;
import com.brinerex.hedaplatform.activity.QuestionListActivity;
import com.brinerex.hedaplatform.application.AppSettings;
import com.brinerex.hedaplatform.fragment.AlarmFragment;
import com.brinerex.hedaplatform.fragment.GuideOneFragment;
import com.brinerex.hedaplatform.fragment.GuideThreeFragment;
import com.brinerex.hedaplatform.fragment.GuideTwoFragment;
import com.brinerex.hedaplatform.fragment.MainFragment;
import com.brinerex.hedaplatform.fragment.MessageFragment;
import com.brinerex.hedaplatform.fragment.MineFragment;
import com.brinerex.hedaplatform.model.VersionMsg;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import cn.jpush.android.api.JPushInterface;

import stubserver.StubServer;

/** Start, sign-in and the main screen against the stub server: guide, SMS code, units, token, main tabs, FAQ, push id. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * Phones the stub server treats differently: ONE_UNIT ends up with unit "c1", SEVERAL_UNITS is
     * offered four units, and NO_UNIT is refused.
     */
    private static final String ONE_UNIT = "13800000001";
    private static final String SEVERAL_UNITS = "13800000002";
    private static final String NO_UNIT = "13800000003";
    /**
     * Path of the SMS-code request, used both to filter recorded requests and to count them.
     */
    private static final String CODE = "/service/1.1/app/verify/code";
    private StubServer server;

    @Before
    public void setUp() {
        server = TestSupport.server();
        TestSupport.settings();
        // MainActivity2.uid is static, so a value left by an earlier test would let the wait on
        // "u1" pass too early.
        MainActivity2.uid = null;
    }

    @After
    public void tearDown() throws Exception {
        // The static tab index and version-prompt flag survive into the next test unless cleared
        // here, so a later MainActivity2 would start on a different tab or skip the update dialog.
        MainActivity2.uid = null;
        MainActivity2.currentTabIndex = 0;
        MainActivity2.isShowVersion = false;
        TestSupport.reset();
    }

    /** Types the phone and taps "get code" until the server's code has been sent. */
    private LoginActivity askCode(String phone) throws Exception {
        // setup() runs the full create, start and resume sequence, so the views are ready for
        // input.
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.et_user)).setText(phone);
        a.findViewById(R.id.btn_request_code).performClick();
        // The request finishes off the test thread, so the method returns only after the success
        // toast appears; callers can then ask the server for the issued code.
        TestSupport.waitFor("the SMS code", () -> "验证码已发送".equals(ShadowToast.getTextOfLatestToast()));
        return a;
    }

    /**
     * Does not wait; callers follow it with started, opened or error to observe the outcome.
     */
    private void logIn(LoginActivity a, String code) {
        ((EditText) a.findViewById(R.id.et_pwd)).setText(code);
        a.findViewById(R.id.btn_login).performClick();
    }

    /** Waits for the screen the activity starts and returns its intent. */
    private Intent started(Activity a) throws Exception {
        // peek leaves the intent queued so the poll can repeat; get then removes it, so the next
        // call to started sees the following activity.
        TestSupport.waitFor("the next screen", () -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    private String opened(Activity a) throws Exception {
        return started(a).getComponent().getClassName();
    }

    private String error(LoginActivity a) throws Exception {
        TextView err = (TextView) a.findViewById(R.id.error_msg);
        // After the error becomes visible, the assertion also proves the failed attempt did not
        // navigate anywhere.
        TestSupport.waitFor("the error message", () -> err.getVisibility() == View.VISIBLE);
        assertNull(shadowOf(a).peekNextStartedActivity());
        return err.getText().toString();
    }

    /** The class of the one shown (added, not hidden) tab page. */
    private static Class<?> shown(FragmentActivity a) {
        // Only fragments in the tab container count; it returns null when none is visible and
        // fails if two are.
        Class<?> c = null;
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f.getId() == R.id.fragment_container && !f.isHidden()) {
                assertNull("two fragments shown", c);
                c = f.getClass();
            }
        }
        return c;
    }

    @Test
    public void theFirstStartShowsTheGuideThenLogin() throws Exception {
        FirstPageActivity a = Robolectric.buildActivity(FirstPageActivity.class).setup().get();
        // On a first start nothing is launched until the user leaves the guide.
        assertNull(shadowOf(a).peekNextStartedActivity());
        ViewPager pager = (ViewPager) a.findViewById(R.id.vp_first);
        assertEquals(3, pager.getAdapter().getCount());
        Set<Class<?>> pages = new HashSet<Class<?>>();
        // Idling the main looper lets the ViewPager commit its fragment transactions; the set
        // gathers every page ever attached, so order and caching don't affect the comparison.
        for (int i = 0; i < 3; i++) {
            pager.setCurrentItem(i);
            ShadowLooper.idleMainLooper();
            for (Fragment f : a.getSupportFragmentManager().getFragments()) {
                pages.add(f.getClass());
            }
        }
        assertEquals(new HashSet<Class<?>>(Arrays.asList(GuideOneFragment.class, GuideTwoFragment.class,
                GuideThreeFragment.class)), pages);
        // Leaving the guide opens login, finishes the guide screen and stores the "first" marker
        // that later starts check.
        a.findViewById(R.id.ib_go).performClick();
        assertEquals(LoginActivity.class.getName(), opened(a));
        assertTrue(a.isFinishing());
        assertEquals("first", TestSupport.prefs().getString("first", null));
    }

    @Test
    public void aLaterStartSkipsTheGuide() throws Exception {
        // With the marker already stored, the guide is skipped and login opens directly.
        TestSupport.prefs().edit().putString("first", "first").commit();
        Activity a = Robolectric.buildActivity(FirstPageActivity.class).setup().get();
        assertEquals(LoginActivity.class.getName(), opened(a));
        assertTrue(a.isFinishing());
        // Once signed in, the same start screen goes to the main screen instead of login.
        TestSupport.signIn(ONE_UNIT);
        a = Robolectric.buildActivity(FirstPageActivity.class).setup().get();
        assertEquals(MainActivity2.class.getName(), opened(a));
    }

    @Test
    public void aPhoneWithOneUnitSignsInToTheMainScreen() throws Exception {
        Predicate<Map<String, Object>> typed = r -> ONE_UNIT.equals(r.get("Mobile")); // the phone typed: the wait is the check
        // The count of matching requests taken before the tap is passed to sent, which sets apart
        // requests recorded before this one.
        int asked = TestSupport.carrying(CODE, typed).size();
        LoginActivity a = askCode(ONE_UNIT);
        // The code request carries a "_host" field alongside the phone number.
        assertEquals("www.platform.example", TestSupport.sent(CODE, asked, typed).get("_host"));
        // The stub server issues the code, and the test reads it back to enter the right value.
        logIn(a, server.smsCode(ONE_UNIT));
        assertEquals(MainActivity2.class.getName(), opened(a));
        assertTrue(a.isFinishing());
        SharedPreferences p = TestSupport.prefs();
        AppSettings s = TestSupport.settings();
        // The token depends on both phone and unit, so "c1" here is the unit chosen automatically
        // for a single-unit phone.
        assertEquals(server.token(ONE_UNIT, "c1"), p.getString("token", null));
        assertEquals(p.getString("token", null), s.TOKEN.get());
        assertEquals("c1", p.getString("cid", null));
        assertEquals("sn-c1", p.getString("sn", null));
        assertEquals(ONE_UNIT, p.getString("phone", null));
        assertEquals("城东水务移动平台", p.getString("appName", null));
        assertEquals(server.address(), p.getString("url", null));
        assertEquals(server.address(), p.getString("Scadaurl", null));
        assertEquals(server.address(), s.Domain.get());
        assertEquals(server.address(), s.Scada.get());
        // DomainLan is built from "localhost" and the port, while Domain and Scada hold the full
        // server address.
        assertEquals("localhost:" + server.port(), s.DomainLan.get());
        assertEquals("http://" + server.address() + "/impl", p.getString("implUrl", null));
        assertEquals("4", p.getString("menuColumn", null));
        assertTrue(p.getBoolean("isnative", false));
    }

    @Test
    public void aPhoneWithSeveralUnitsPicksOneInTheUnitChooser() throws Exception {
        LoginActivity login = askCode(SEVERAL_UNITS);
        logIn(login, server.smsCode(SEVERAL_UNITS));
        Intent i = started(login);
        assertEquals(CheckSystemActivity.class.getName(), i.getComponent().getClassName());
        // With several units, no token is stored until one is picked in the chooser.
        assertNull(TestSupport.prefs().getString("token", null));

        CheckSystemActivity a = Robolectric.buildActivity(CheckSystemActivity.class, i).setup().get();
        ListView list = ((PullToRefreshListView) a.findViewById(R.id.lv_message)).getRefreshableView();
        // Idling lets the chooser's load post its rows to the list.
        ShadowLooper.idleMainLooper();
        String[] names = {"城东水务", "城西水务", "热线中心", "设备巡检"};
        assertEquals(names.length + 1, list.getCount()); // row 0 is the pull header
        for (int n = 0; n < names.length; n++) {
            // The adapter positions are offset by one because of the header row.
            View row = list.getAdapter().getView(n + 1, null, list);
            assertEquals(names[n], ((TextView) row.findViewById(R.id.tv_title)).getText().toString());
        }
        String cid = "570dbd590bb9ab4e6cc5ad87";
        Predicate<Map<String, Object>> chosen = r -> cid.equals(r.get("Cid")); // the unit tapped: the wait is the check
        int before = TestSupport.carrying("/service/1.1/app/auth2/token", chosen).size();
        // The flag is static; clearing it first shows that choosing a unit is what sets it.
        MessageService.isgetpersons = false;
        // Position 4 is header plus the fourth name, the unit whose cid is above; getChildAt(4)
        // relies on every row being laid out.
        list.performItemClick(list.getChildAt(4), 4, 0);
        assertEquals(MainActivity2.class.getName(), opened(a));
        Map<String, Object> asked = TestSupport.sent("/service/1.1/app/auth2/token", before, chosen);
        // The token request carries the phone as well as the chosen unit.
        assertEquals(SEVERAL_UNITS, asked.get("Mobile"));
        SharedPreferences p = TestSupport.prefs();
        assertEquals(server.token(SEVERAL_UNITS, cid), p.getString("token", null));
        assertEquals(cid, p.getString("cid", null));
        assertEquals("设备巡检平台", p.getString("appName", null));
        assertEquals("3", p.getString("menuColumn", null));
        // hideContact is stored as the string "true", not a boolean.
        assertEquals("true", p.getString("hideContact", null));
        assertTrue(MessageService.isgetpersons);
    }

    @Test
    public void aMalformedPhoneSendsNoRequest() throws Exception {
        // Baselines taken before acting, so any request this test causes would show as a larger
        // count.
        int codes = server.requests(CODE).size();
        int logins = server.requests("/service/1.1/app/auth2").size();
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.et_user)).setText("1380000001");
        a.findViewById(R.id.btn_request_code).performClick();
        assertEquals(a.getString(R.string.error_phone), error(a));
        // Logging in with the same bad phone is stopped by the same check.
        logIn(a, "123456");
        assertEquals(a.getString(R.string.error_phone), error(a));
        // settle lets pending background work run, so a request that was wrongly sent late would
        // still be counted.
        TestSupport.settle();
        assertEquals(codes, server.requests(CODE).size());
        assertEquals(logins, server.requests("/service/1.1/app/auth2").size());
    }

    @Test
    public void aPhoneWithNoUnitIsRefused() throws Exception {
        LoginActivity a = askCode(NO_UNIT);
        logIn(a, server.smsCode(NO_UNIT));
        TestSupport.waitFor("the refusal", () -> "请先开通系统！".equals(ShadowToast.getTextOfLatestToast()));
        // A refused phone neither navigates nor stores a token.
        assertNull(shadowOf(a).peekNextStartedActivity());
        assertNull(TestSupport.prefs().getString("token", null));
    }

    @Test
    public void aWrongCodeShowsTheServersMessage() throws Exception {
        LoginActivity a = askCode(ONE_UNIT);
        // Picks a code sure to differ from the issued one: if the issued code is "000000",
        // "111111" is used instead.
        logIn(a, "000000".equals(server.smsCode(ONE_UNIT)) ? "111111" : "000000");
        assertEquals("验证码错误", error(a));
    }

    @Test
    public void theMainScreenKnowsTheUserOffersTheUpdateAndSwitchesTabs() throws Exception {
        TestSupport.signIn(ONE_UNIT);
        // The original version entry is saved and restored in the finally block, so other tests
        // keep the stub's default.
        Object version = server.data().get("version");
        Map<String, Object> newer = new HashMap<String, Object>();
        newer.put("Version", "1.2.3");
        newer.put("Url", "/download/hedaplatform-1.2.3.apk");
        // "&" separates note lines; the stored note below shows it turned into a newline.
        newer.put("Describe", "修复已知问题&新增报警提醒");
        server.data().put("version", newer);
        try {
            MainActivity2 a = Robolectric.buildActivity(MainActivity2.class).setup().get();
            Set<String> services = new HashSet<String>();
            // getNextStartedService removes each intent it returns, so the loop drains every
            // service the main screen started.
            for (Intent i; (i = shadowOf(a).getNextStartedService()) != null; ) {
                services.add(i.getComponent().getClassName());
            }
            assertTrue(services.contains(MessageService.class.getName()));
            TestSupport.waitFor("who the user is", () -> "u1".equals(MainActivity2.uid));
            TestSupport.waitFor("the login user", () -> "张三".equals(TestSupport.prefs().getString("loginUser", null)));
            TestSupport.waitFor("the update prompt", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(d.isShowing());
            assertEquals("发现有新版本是否更新", shadowOf(d).getMessage().toString());
            // The relative Url is joined to a fixed download host, not to the stub server's
            // address.
            assertEquals("https://www.app-server.example/download/hedaplatform-1.2.3.apk", MainActivity2.apkUrl);
            assertEquals("1.2.3", TestSupport.prefs().getString("toastVersion", null));
            assertTrue(MainActivity2.isShowVersion);
            List<VersionMsg> notes = DbUtils.create(a).findAll(Selector.from(VersionMsg.class));
            assertNotNull(notes);
            // The newest note is the last row; earlier rows may remain from other runs in the same
            // database.
            VersionMsg note = notes.get(notes.size() - 1);
            assertEquals("修复已知问题\n新增报警提醒", note.getMessage());
            assertFalse(note.getIsRead());

            assertEquals(MainFragment.class, shown(a));
            // Home comes last so the loop ends on the starting tab; (t + 3) % 4 is the previous
            // tab, e.g. t = 0 gives 3, the home tab selected at start.
            int[] tabs = {R.id.message, R.id.task, R.id.set, R.id.home};
            Class<?>[] pages = {MessageFragment.class, AlarmFragment.class, MineFragment.class, MainFragment.class};
            for (int t = 0; t < tabs.length; t++) {
                a.findViewById(tabs[t]).performClick();
                ShadowLooper.idleMainLooper();
                assertEquals(pages[t], shown(a));
                assertTrue(a.findViewById(tabs[t]).isSelected());
                assertFalse(a.findViewById(tabs[(t + 3) % 4]).isSelected());
            }
        } finally {
            // Restores the version entry even when an assertion above fails.
            server.data().put("version", version);
        }
    }

    @Test
    public void theLoginFaqOpensEachQuestion() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.iv_question).performClick();
        Intent i = started(login);
        assertEquals(QuestionListActivity.class.getName(), i.getComponent().getClassName());
        QuestionListActivity list = Robolectric.buildActivity(QuestionListActivity.class, i).setup().get();
        int[] items = {R.id.question_1, R.id.question_2, R.id.question_3};
        // The first line shown for each question, in the same order as the items.
        int[] lines = {R.string.q1_line1, R.string.q2_line1, R.string.q3_line1};
        for (int q = 0; q < 3; q++) {
            list.findViewById(items[q]).performClick();
            // started consumes the intent, so each pass sees the detail screen opened by its own
            // click.
            i = started(list);
            assertEquals(QuestionDetailActivity.class.getName(), i.getComponent().getClassName());
            Activity d = Robolectric.buildActivity(QuestionDetailActivity.class, i).setup().get();
            assertEquals(d.getString(R.string.question), ((TextView) d.findViewById(R.id.tv_header_title)).getText().toString());
            assertEquals(d.getString(lines[q]), ((TextView) d.findViewById(R.id.q_line1)).getText().toString());
            // Only the second question (q == 1) hides its third line.
            assertEquals(q == 1 ? View.GONE : View.VISIBLE, d.findViewById(R.id.q_line3).getVisibility());
        }
    }

    @Test
    public void theLoginScreenRegistersThePushId() throws Exception {
        Robolectric.buildActivity(LoginActivity.class).setup();
        // The login screen sets isJGSuccess once push registration completes.
        TestSupport.waitFor("the push registration", () -> TestSupport.prefs().getBoolean("isJGSuccess", false));
        String id = JPushInterface.getRegistrationID(TestSupport.app());
        int found = 0;
        // Counts kept push records carrying this device's registration id; exactly one means it
        // was sent once and not repeated.
        for (Object o : server.kept("jpush")) {
            found += id.equals(((Map<?, ?>) o).get("RegistrationId")) ? 1 : 0;
        }
        assertEquals(1, found);
    }
}
