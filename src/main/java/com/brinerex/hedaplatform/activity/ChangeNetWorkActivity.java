/*
 * Lets the user switch between LAN and outside server addresses. init checks rb_in when either
 * stored host equals its LAN value from AppSettings, and rb_out otherwise. It then listens for
 * changes and rewrites the url and Scadaurl preferences that getUrl and getScadaUrl read. Each
 * active host key has a partner key that holds the address not in use.
 */
package com.brinerex.hedaplatform.activity;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.brinerex.hedaplatform.R;
import com.brinerex.hedaplatform.application.AppSettings;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.event.OnClick;

public class ChangeNetWorkActivity extends BaseActivity {

    RadioGroup rg_network;
    RadioButton rb_in;
    RadioButton rb_out;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_net_work);
        ViewUtils.inject(this);
        init();
    }

    @OnClick(R.id.iv_back)
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            default:
                break;
        }
    }

    private void init() {

        // The radio group is looked up directly; only the back click is injected.
        rg_network = (RadioGroup) findViewById(R.id.rg_network);
        pref = PreferenceManager.getDefaultSharedPreferences(this);
        // A match on either host counts as LAN, so a mixed state shows rb_in.
        if ((pref.getString("url", "").equals(AppSettings.getAppSetting(this).DomainLan.get())) || (pref.getString("Scadaurl", "").equals(AppSettings.getAppSetting(this).ScadaLan.get()))) {
            rg_network.check(R.id.rb_in);
        } else {
            rg_network.check(R.id.rb_out);
        }
        rg_network.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                pref = PreferenceManager.getDefaultSharedPreferences(ChangeNetWorkActivity.this);
                editor = pref.edit();
                // With rb_out, the LAN address moves to the partner key and the outside Domain or
                // Scada becomes active; rb_in does the reverse. For example, choosing rb_in with
                // DomainLan set makes url equal DomainLan and doman_lan equal Domain.
                if (checkedId == R.id.rb_out) {
                    // Each pair is rewritten only when its LAN value is non-empty; with no LAN
                    // configured, that host stays unchanged whichever button is chosen.
                    if (AppSettings.getAppSetting(ChangeNetWorkActivity.this).DomainLan.get().length() > 0) {
                        editor.putString("doman_lan", AppSettings.getAppSetting(ChangeNetWorkActivity.this).DomainLan.get());
                        editor.putString("url", AppSettings.getAppSetting(ChangeNetWorkActivity.this).Domain.get());
                    }
                    if (AppSettings.getAppSetting(ChangeNetWorkActivity.this).ScadaLan.get().length() > 0) {
                        editor.putString("appurl_lan", AppSettings.getAppSetting(ChangeNetWorkActivity.this).ScadaLan.get());
                        editor.putString("Scadaurl", AppSettings.getAppSetting(ChangeNetWorkActivity.this).Scada.get());
                    }
                } else {
                    if (AppSettings.getAppSetting(ChangeNetWorkActivity.this).DomainLan.get().length() > 0) {
                        editor.putString("url", AppSettings.getAppSetting(ChangeNetWorkActivity.this).DomainLan.get());
                        editor.putString("doman_lan", AppSettings.getAppSetting(ChangeNetWorkActivity.this).Domain.get());
                    }
                    if (AppSettings.getAppSetting(ChangeNetWorkActivity.this).ScadaLan.get().length() > 0) {
                        editor.putString("Scadaurl", AppSettings.getAppSetting(ChangeNetWorkActivity.this).ScadaLan.get());
                        editor.putString("appurl_lan", AppSettings.getAppSetting(ChangeNetWorkActivity.this).Scada.get());
                    }
                }
                // commit writes synchronously, so the new hosts are in place before any later
                // getUrl or getScadaUrl call.
                editor.commit();
            }
        });
    }
}
