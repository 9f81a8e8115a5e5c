package com.brinerex.hedaplatform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.brinerex.hedaplatform.activity.CheckSystemActivity;
import com.brinerex.hedaplatform.activity.LoginActivity;
import com.brinerex.hedaplatform.activity.MainActivity2;
import com.brinerex.hedaplatform.activity.TroubleReportMainActivity;
import com.brinerex.hedaplatform.model.TokenCount;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Sign-in against the stub server: SMS code, units, token, and the server's refusals. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private static final String ONE_UNIT = "13800000001";
    private static final String SEVERAL_UNITS = "13800000002";
    private StubServer server;

    @Before
    public void setUp() {
        server = TestSupport.server();
        TestSupport.settings();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
    }

    /** Types the phone and taps "get code" until the server's code has been sent. */
    private LoginActivity askCode(String phone) throws Exception {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.et_user)).setText(phone);
        a.findViewById(R.id.btn_request_code).performClick();
        TestSupport.waitFor("the SMS code", () -> "验证码已发送".equals(ShadowToast.getTextOfLatestToast()));
        return a;
    }

    private void logIn(LoginActivity a, String code) {
        ((EditText) a.findViewById(R.id.et_pwd)).setText(code);
        a.findViewById(R.id.btn_login).performClick();
    }

    private String opened(LoginActivity a) throws Exception {
        TestSupport.waitFor("the next screen", () -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    private String error(LoginActivity a) throws Exception {
        TextView err = (TextView) a.findViewById(R.id.error_msg);
        TestSupport.waitFor("the error message", () -> err.getVisibility() == View.VISIBLE);
        assertNull(shadowOf(a).peekNextStartedActivity());
        return err.getText().toString();
    }

    @Test
    public void aPhoneWithOneUnitSignsInToTheMainScreen() throws Exception {
        LoginActivity a = askCode(ONE_UNIT);
        logIn(a, server.smsCode(ONE_UNIT));
        assertEquals(MainActivity2.class.getName(), opened(a));
        SharedPreferences p = TestSupport.prefs();
        assertEquals(server.token(ONE_UNIT, "c1"), p.getString("token", null));
        assertEquals(p.getString("token", null), TestSupport.settings().TOKEN.get());
        assertEquals("c1", p.getString("cid", null));
        assertEquals(ONE_UNIT, p.getString("phone", null));
        assertEquals("城东水务移动平台", p.getString("appName", null));
        assertEquals(server.address(), p.getString("url", null));
        assertEquals(server.address(), p.getString("Scadaurl", null));
        assertEquals("http://" + server.address() + "/impl", p.getString("implUrl", null));
        assertTrue(p.getBoolean("isnative", false));
    }

    @Test
    public void aPhoneWithSeveralUnitsGoesToTheUnitChooser() throws Exception {
        LoginActivity a = askCode(SEVERAL_UNITS);
        logIn(a, server.smsCode(SEVERAL_UNITS));
        assertEquals(CheckSystemActivity.class.getName(), opened(a));
        List<TokenCount> units = new Gson().fromJson(TestSupport.prefs().getString("TokenCount", ""),
                new TypeToken<List<TokenCount>>() {}.getType());
        assertEquals(4, units.size());
        assertEquals("城东水务", units.get(0).getAppName());
        assertNull(TestSupport.prefs().getString("token", null));
    }

    @Test
    public void aWrongCodeShowsTheServersMessage() throws Exception {
        LoginActivity a = askCode(ONE_UNIT);
        logIn(a, "000000".equals(server.smsCode(ONE_UNIT)) ? "111111" : "000000");
        assertEquals("验证码错误", error(a));
    }

    @Test
    public void anExpiredCodeIsRefused() throws Exception {
        LoginActivity a = askCode(ONE_UNIT);
        String code = server.smsCode(ONE_UNIT);
        server.expireSmsCode(ONE_UNIT);
        logIn(a, code);
        assertEquals("验证码已过期，请重新获取", error(a));
    }

    @Test
    public void aCallWithAnUnknownTokenIsRefused() throws Exception {
        TestSupport.signIn(ONE_UNIT);
        TestSupport.prefs().edit().putString("token", "not-a-token").commit();
        int before = server.requests("/hd/trouble/list.json").size();
        Robolectric.buildActivity(TroubleReportMainActivity.class).setup();
        TestSupport.waitFor("the refusal", () -> "登录已失效，请重新登录".equals(ShadowToast.getTextOfLatestToast()));
        List<Map<String, Object>> received = server.requests("/hd/trouble/list.json");
        assertEquals(before + 1, received.size());
        assertEquals("not-a-token", received.get(before).get("Token"));
    }
}
