package com.brinerex.bi.activity;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.brinerex.hedaplatform.R;
import com.brinerex.hedaplatform.activity.BaseActivity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A BI tile's page (extras "title" and "index"): the web page of entry "index" of the BI menu
 * HomeFragment saved in pref "menu", loaded from the BI host with the session token.
 */
public class CabinLandAtivity extends BaseActivity {
    private static final String BI_HOST = "http://demo.example:9015";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cabin_land);
        ((TextView) findViewById(R.id.tv_header_title)).setText(getIntent().getStringExtra("title"));
        WebView wvMain = (WebView) findViewById(R.id.wv_main);
        wvMain.getSettings().setJavaScriptEnabled(true);
        wvMain.setWebViewClient(new WebViewClient());
        String url = getPageUrl();
        if (url != null) {
            wvMain.loadUrl(url);
        }
    }

    /** The entry's Val (the part inside braces when it has them), made absolute; null if none. */
    private String getPageUrl() {
        try {
            JSONObject item = new JSONArray(pref.getString("menu", "[]")).optJSONObject(getIntent().getIntExtra("index", 0));
            String val = item == null ? "" : item.optString("Val");
            if (val.indexOf('{') != -1 && val.lastIndexOf('}') > val.indexOf('{')) {
                val = val.substring(val.indexOf('{') + 1, val.lastIndexOf('}'));
            }
            if (val.length() == 0) {
                return null;
            }
            if (!val.startsWith("http")) {
                val = BI_HOST + val;
            }
            return val + (val.indexOf('?') == -1 ? "?" : "&") + "token=" + pref.getString("token", "");
        } catch (Exception e) {
            return null;
        }
    }
}
