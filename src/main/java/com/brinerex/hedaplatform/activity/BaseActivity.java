/*
 * Base class for the app's screens. onCreate loads the default SharedPreferences, an editor and
 * the support FragmentManager before a subclass runs its own setup, so pref is ready for the
 * subclass's init. The class offers helpers that build http URLs from hosts stored in preferences,
 * a lazily created progress dialog, GPS on/off through the application instance, and JPush
 * resume/pause hooks.
 */
package com.brinerex.hedaplatform.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;

import cn.jpush.android.api.JPushInterface;

import com.brinerex.hedaplatform.application.AppSettings;
import com.brinerex.hedaplatform.application.ExitApplication;
import com.brinerex.hedaplatform.model.RunState;
import com.brinerex.hedaplatform.unity.Common;
import com.brinerex.hedaplatform.view.CustomProgressDialog;

import org.apache.commons.lang.StringUtils;

public class BaseActivity extends FragmentActivity {
    public SharedPreferences pref;
    public SharedPreferences.Editor editor;
    public FragmentManager fm;
    public Common common = new Common();
    private CustomProgressDialog progressDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
        // Runs on creation for every subclass, after preferences are loaded.
        common.cleanNotification(this);
    }


    private void init() {
        pref = PreferenceManager.getDefaultSharedPreferences(this);
        editor = pref.edit();
        fm = getSupportFragmentManager();
    }

    public String getUrl(String url) {
        String returnUrl = "http://" + pref.getString("url", "") + url;
        return returnUrl;
    }

    public String getResource(int id) {
        return getResources().getString(id);
    }

    public void startProgressDialog(String msg) {
        // The message is applied only when the dialog is created; calling again while it exists
        // reshows it with the earlier text.
        if (progressDialog == null) {
            progressDialog = new CustomProgressDialog(this, msg);
            progressDialog.setCanceledOnTouchOutside(false);
        }
        progressDialog.show();
    }

    public void stopProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            // Nulling the dialog lets the next start build a fresh one with a new message.
            progressDialog = null;
        }
    }

    public void statrGps() {
        ExitApplication.getInstance().changeLocationState(true);
    }


    public void stopGps() {
        // Location is switched off only when the run state is Person_Off; in any other state it
        // keeps running.
        if (AppSettings.getAppSetting(ExitApplication.getInstance()).getRunState().equals(RunState.Person_Off)) {
            ExitApplication.getInstance().changeLocationState(false);
        }
    }

    public String getScadaUrl(String url) {
        String returnUrl = "http://" + pref.getString("Scadaurl", "") + url;
        return returnUrl;
    }

    public String getAppUrl(String Val) {
        int start = StringUtils.indexOf(Val, "{");
        int end = StringUtils.lastIndexOf(Val, "}");
        String s = StringUtils.substring(Val, start + 1, end);
        if (!s.startsWith("http")) {
            s = String.format("http://%s%s", pref.getString("url", ""), s);
        }
        // Callers can then append key=value pairs directly: a ? is added if the URL has none, or
        // an & if a query already exists.
        if (!s.endsWith("?")) {
            if (s.indexOf("?") != -1) {
                s += "&";
            } else {
                s += "?";
            }
        }
        return s;
    }

    @Override
    protected void onResume() {
        super.onResume();
        JPushInterface.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        JPushInterface.onPause(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back always finishes this screen and reports the key as handled, so the default back
            // handling never runs.
            MainActivity2.isfromnotice = false;
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
