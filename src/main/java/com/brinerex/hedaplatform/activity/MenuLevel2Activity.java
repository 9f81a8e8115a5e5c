/*
 * Shows a second-level menu whose items arrive as a JSON array in the launching intent's
 * "menuData" extra, and opens the screen or web page that each item's Val string names. onCreate
 * turns the array into MainNav items for the list. A tap runs getAppCode on the item's Val to get
 * a short code, and a switch on that code builds the intent, sometimes taking a payload out of Val
 * with getCameraInfo or a bracket search and appending the stored token. Some branches write
 * values through the inherited editor before they start the next screen, so the preference store
 * is part of that hand-off. MenuClick repeats the dispatch over a raw JSONArray and reads the
 * tapped index from the clicked view's tag.
 */
package com.brinerex.hedaplatform.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brinerex.hedaplatform.R;
import com.brinerex.hedaplatform.adapter.MenuLevel2Adapter;
import com.brinerex.hedaplatform.model.MainNav;
import com.brinerex.hedaplatform.unity.T;
import com.brinerex.hedaplatform.unity.ToastUtil;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on the inherited pref and editor for the login token and for values handed to later
 * screens, and on the inherited getAppUrl, getUrl and getResource helpers to build addresses and
 * messages.
 */
public class MenuLevel2Activity extends BaseActivity {
    private TextView txtHeader;
    private ListView lvMenus;
    /**
     * Reassigned on every onCreate, so after nested menus have been opened it refers to the most
     * recently created instance.
     */
    public static MenuLevel2Activity activity;
    /**
     * Shared by the list listener: it reads the incoming array into MainNav objects and writes
     * child lists back to JSON for the next menu screen or the preference store.
     */
    private Gson gson = new Gson();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu_level2);
        // Published before any parsing, so the static reference is set even when the menu data
        // below fails to parse.
        activity = this;
        txtHeader = (TextView) findViewById(R.id.tv_header_title);
        lvMenus = (ListView) findViewById(R.id.lv_menu);
        // The header shows whatever title the caller sent; a nested menu receives its parent
        // item's name here.
        txtHeader.setText(getIntent().getStringExtra("title"));
        try {
            // Malformed menuData throws JSONException into the outer catch, and the screen is left
            // with only its header and an empty list.
            JSONArray menus = new JSONArray(getIntent().getStringExtra("menuData"));
            // An empty array sets no adapter and no listener, so nothing on the list can be
            // tapped.
            if (menus.length() > 0) {
                // The array is turned back into text so Gson can bind it to a typed list; the
                // anonymous TypeToken subclass keeps the List<MainNav> element type that erasure
                // would otherwise lose. The list is final because the listener below captures it.
                final List<MainNav> list = gson.fromJson(menus.toString(), new TypeToken<List<MainNav>>() {
                }.getType());
                lvMenus.setAdapter(new MenuLevel2Adapter(this,list));
                lvMenus.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        {
                            // The position i indexes the same list the adapter was built from, so
                            // the tapped row and the item read here stay in step.
                            MainNav menu = list.get(i);
                            // Items that carry children are refused with a toast and never reach
                            // the switch, so only leaf items are dispatched from this listener.
                            if (menu.getChildren() != null && menu.getChildren().size() > 0) {
                                ToastUtil.show(MenuLevel2Activity.this, "菜单配置不正确，请确认！");
                            } else {
                                String appName = menu.getName();
                                String Val = menu.getVal();
                                List<MainNav> menuList = menu.getChildren();
                                // For example, a Val of "!camera?{...}" yields "camera", and any
                                // code that begins with "url" comes back as plain "url".
                                String appCode = getAppCode(Val);
                                // One new intent per tap; every branch sets its own target class
                                // and extras on it.
                                Intent i1 = new Intent();
                                // The switch compares strings with equals, so a code must match a
                                // case label exactly, including case; any code with no matching
                                // label falls through to default.
                                switch (appCode) {
                                    case "camera":
                                        i1.setClass(MenuLevel2Activity.this, VideoSourceActivity.class);
                                        // The camera branch passes the text between the outermost
                                        // braces of Val, without the braces themselves, as the
                                        // "info" extra.
                                        i1.putExtra("info", getCameraInfo(Val));
                                        startActivity(i1);
                                        break;
                                    case "url":
                                        // The token from the preference store is appended straight
                                        // after the getAppUrl result with no separator added here,
                                        // and an empty token is appended as "token=" if none is
                                        // stored.
                                        String appUrl = getAppUrl(Val) + "token=" + pref.getString("token", "");
                                        i1.setClass(MenuLevel2Activity.this, ScadaMainActivity.class);
                                        i1.putExtra("appUrl", appUrl);
                                        i1.putExtra("title", appName);
                                        startActivity(i1);
                                        break;
                                    case "scada":
                                        // The SCADA settings are read from a parenthesised JSON
                                        // object in Val, from the first "(" to the last ")", so
                                        // nested parentheses inside the object stay intact.
                                        int start1 = StringUtils.indexOf(Val, "(");
                                        int end1 = StringUtils.lastIndexOf(Val, ")");
                                        // With either bracket missing, all three keys are reset to
                                        // empty so the next screen never sees values left over
                                        // from an earlier item.
                                        if (start1 == -1 || end1 == -1) {
                                            editor.putString("NATIVE_SCADA_AREA_ID", "");
                                            editor.putString("NATIVE_SCADA_DTYPE_ID", "");
                                            editor.putString("NATIVE_SCADA_STTYPE_ID", "");
                                            editor.apply();
                                        } else {
                                            // Keeps only the text inside the brackets; for
                                            // "!scada?({"areaId":"5"})" this gives {"areaId":"5"}.
                                            Val = StringUtils.substring(Val, start1 + 1, end1);
                                            try {
                                                JSONObject obj = new JSONObject(Val);
                                                // optString returns "" for a missing key, so an
                                                // absent field and an empty one both end up stored
                                                // as "".
                                                if (!TextUtils.isEmpty(obj.optString("areaId"))) {
                                                    editor.putString("NATIVE_SCADA_AREA_ID", obj.optString("areaId"));
                                                } else {
                                                    editor.putString("NATIVE_SCADA_AREA_ID", "");
                                                }
                                                if (!TextUtils.isEmpty(obj.optString("DTYPEId"))) {
                                                    editor.putString("NATIVE_SCADA_DTYPE_ID", obj.optString("DTYPEId"));
                                                } else {
                                                    editor.putString("NATIVE_SCADA_DTYPE_ID", "");
                                                }
                                                if (!TextUtils.isEmpty(obj.optString("STTYPEId"))) {
                                                    editor.putString("NATIVE_SCADA_STTYPE_ID", obj.optString("STTYPEId"));
                                                } else {
                                                    editor.putString("NATIVE_SCADA_STTYPE_ID", "");
                                                }
                                                // apply is called before startActivity below, so the
                                                // new values are already in the in-memory
                                                // preferences when the next screen starts.
                                                editor.apply();
                                            } catch (Exception e) {
                                                // A parse failure still opens the SCADA screen, but
                                                // with all three keys cleared rather than partly
                                                // filled.
                                                e.printStackTrace();
                                                editor.putString("NATIVE_SCADA_AREA_ID", "");
                                                editor.putString("NATIVE_SCADA_DTYPE_ID", "");
                                                editor.putString("NATIVE_SCADA_STTYPE_ID", "");
                                                editor.apply();
                                            }
                                        }

                                        // This launch runs on every path through the scada branch,
                                        // whether the keys were filled or cleared.
                                        i1.setClass(MenuLevel2Activity.this, MainScadaActivity2.class);
                                        startActivity(i1);
                                        break;
                                    case "xsbi":
                                        i1.setClass(MenuLevel2Activity.this, com.brinerex.bi.activity.MainActivity.class);
                                        startActivity(i1);
                                        break;
                                    case "szjc":
                                        i1.setClass(MenuLevel2Activity.this, WaterWriteTopicActivity.class);
                                        startActivity(i1);
                                        break;
                                    case "ecgsH5":
                                        // The text between the first "{" and the last "}" becomes
                                        // the hash route of the bundled web page.
                                        int startEcgs = StringUtils.indexOf(Val, "{");
                                        int endEcgs = StringUtils.lastIndexOf(Val, "}");
                                        Val = StringUtils.substring(Val, startEcgs + 1, endEcgs);
                                        String appUrl1 = "file:///android_asset/rcgsapp/index.html#" + Val + "?token=" + pref.getString("token", "");
                                        i1.setClass(MenuLevel2Activity.this, ScadaMainActivity.class);
                                        i1.putExtra("appUrl", appUrl1);
                                        i1.putExtra("title", appName);
                                        startActivity(i1);
                                        break;
                                    case "warn":
                                        i1.setClass(MenuLevel2Activity.this, WarnListActivity.class);
                                        startActivity(i1);
                                        break;
                                    case "schedual":
                                        // The token is placed inside the path handed to getUrl,
                                        // unlike the url branch, which appends it after getAppUrl.
                                        String appUrl2 = getUrl("/static/apps/paiban/#!/mine?token=" + pref.getString("token", ""));
                                        i1.setClass(MenuLevel2Activity.this, ScadaMainActivity.class);
                                        i1.putExtra("appUrl", appUrl2);
                                        i1.putExtra("title", "我的排班");
                                        startActivity(i1);
                                        break;
                                    // The case label is a non-ASCII string, so the code part of
                                    // Val must contain exactly those characters.
                                    case "隐患点":
                                        i1.setClass(MenuLevel2Activity.this, TroubleReportMainActivity.class);
                                        startActivity(i1);
                                        break;
                                    case "water":
                                        i1.setClass(MenuLevel2Activity.this, FlowDirectionActivity.class);
                                        startActivity(i1);
                                        break;
                                    case "navigator":
                                        i1.setClass(MenuLevel2Activity.this, NearMainActivity.class);
                                        startActivity(i1);
                                        break;
                                    case "map":
                                        i1.setClass(MenuLevel2Activity.this, MapActivity.class);
                                        startActivity(i1);
                                        break;
                                    case "works":
                                        // Built the same way as the url branch; only the code that
                                        // selects it differs.
                                        String taskUrl = getAppUrl(Val) + "token=" + pref.getString("token", "");
                                        i1.setClass(MenuLevel2Activity.this, ScadaMainActivity.class);
                                        i1.putExtra("appUrl", taskUrl);
                                        i1.putExtra("title", appName);
                                        startActivity(i1);
                                        break;
                                    case "ecgsGate":
                                        i1.setClass(MenuLevel2Activity.this, DoorManageActivity.class);
                                        startActivity(i1);
                                        break;
                                    case "menu":
                                        // A "menu" item opens a new copy of this screen with its
                                        // own children as the new menu data.
                                        if (menuList != null && menuList.size() > 0) {
                                            i1.setClass(MenuLevel2Activity.this, MenuLevel2Activity.class);
                                            i1.putExtra("title", appName);
                                            // FLAG_ACTIVITY_NEW_TASK is set only for "menu" and
                                            // not for "menuLevel2", which otherwise does the same
                                            // thing.
                                            i1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            // The children are written back to JSON so that the
                                            // new instance parses them in onCreate exactly like a
                                            // top-level menu.
                                            i1.putExtra("menuData", gson.toJson(menuList));
                                            startActivity(i1);
                                        } else {
                                            // With no children there is nothing to open, so the
                                            // app_undo message is shown instead.
                                            T.showShort(MenuLevel2Activity.this, getResource(R.string.app_undo));
                                        }
                                        break;
                                    case "menuLevel2":
                                        if (menuList != null && menuList.size() > 0) {
                                            i1.setClass(MenuLevel2Activity.this, MenuLevel2Activity.class);
                                            i1.putExtra("title", appName);
                                            i1.putExtra("menuData", gson.toJson(menuList));
                                            startActivity(i1);
                                        } else {
                                            T.showShort(MenuLevel2Activity.this, getResource(R.string.app_undo));
                                        }
                                        break;
                                    case "backup":
                                        i1.setClass(MenuLevel2Activity.this, FileManagementActivity.class);
                                        startActivity(i1);
                                        break;
                                    case "yggs_livetest":
                                        i1.setClass(MenuLevel2Activity.this, TaskJianCPointListActivity.class);
                                        startActivity(i1);
                                        break;
                                    case "yggs_obsever":
                                        i1.setClass(MenuLevel2Activity.this, TaskGuanCPointListActivity.class);
                                        startActivity(i1);
                                        break;
                                    case "yggs_xj":
                                        i1.setClass(MenuLevel2Activity.this, TaskXunjActivity.class);
                                        startActivity(i1);
                                        break;
                                    case "yggs_map":
                                        // A fixed map path goes through getAppUrl in place of the
                                        // item's Val, so this entry ignores any payload Val
                                        // carries.
                                        String appUrl3 = getAppUrl("/static/apps/yg/page/map/index.html?") + "token=" + pref.getString("token", "");
                                        i1.setClass(MenuLevel2Activity.this, ScadaMainActivity.class);
                                        i1.putExtra("appUrl", appUrl3);
                                        i1.putExtra("title", "地图");
                                        startActivity(i1);
                                        break;
                                    case "sxps_map":
                                        i1.setClass(MenuLevel2Activity.this, MapSewageTreatmentActivity.class);
                                        startActivity(i1);
                                        break;
                                    default:
                                        // Any other code is treated as a web app that needs its
                                        // child entries, which are handed over through the
                                        // preference store and not through the intent.
                                        if (menuList != null && menuList.size() > 0) {
                                            // Title and mid are added as further query parameters
                                            // after the token, in that order, without encoding.
                                            String appUrl4 = getAppUrl(Val) + "token=" + pref.getString("token", "")
                                                    + "&title=" + appName+"&mid="+ menu.getMId();
                                            // Stored under the same key name the intent extra
                                            // uses; each such launch overwrites the value stored
                                            // by the previous one.
                                            editor.putString("menuData", gson.toJson(menuList));
                                            editor.apply();
                                            i1.setClass(MenuLevel2Activity.this, ScadaMainActivity.class);
                                            i1.putExtra("appUrl", appUrl4);
                                            i1.putExtra("title", appName);
                                            startActivity(i1);
                                        } else {
                                            T.showShort(MenuLevel2Activity.this, getResource(R.string.app_undo));
                                        }
                                        break;
                                }
                            }
                        }
                    }
                });
            }
        } catch (JSONException e) {
            // Only the parse of the menu array is guarded here; errors thrown inside the click
            // listener run later and are not caught by this block.
            e.printStackTrace();
        }
    }

    //返回
    public void onBack(View view) {
        // Closes only this level, returning to whatever screen opened it.
        finish();
    }


    /**
     * Dispatches on raw JSON instead of MainNav, reading the fields by their capitalised JSON
     * names. Compared with the list listener it has no children pre-check and no ecgsH5, ecgsGate
     * or menuLevel2 cases, so those codes reach default here.
     */
    public class MenuClick implements View.OnClickListener {
        /**
         * Kept by reference; the tag index read in onClick must be a valid position in this array.
         */
        private JSONArray menus;

        public MenuClick(JSONArray menus) {
            this.menus = menus;
        }

        @Override
        public void onClick(View view) {
            try {
                // The clicked view's tag must hold an Integer; a missing index or an out-of-range
                // index throws JSONException and is caught below.
                JSONObject tempObj = menus.getJSONObject((Integer) view.getTag());
                // getString and getJSONArray throw when Name, Val or Children is absent, so such
                // an item is logged and nothing opens.
                String appName = tempObj.getString("Name");
                String Val = tempObj.getString("Val");
                JSONArray menuList = tempObj.getJSONArray("Children");
                String appCode = getAppCode(Val);
                Intent i = new Intent();
                // The cases mirror the list listener one for one; a change to a target or a URL
                // format has to be made in both switches.
                switch (appCode) {
                    case "camera":
                        i.setClass(MenuLevel2Activity.this, VideoSourceActivity.class);
                        i.putExtra("info", getCameraInfo(Val));
                        startActivity(i);
                        break;
                    case "url":
                        String appUrl = getAppUrl(Val) + "token=" + pref.getString("token", "");
                        i.setClass(MenuLevel2Activity.this, ScadaMainActivity.class);
                        i.putExtra("appUrl", appUrl);
                        i.putExtra("title", appName);
                        startActivity(i);
                        break;
                    case "scada":
                        int start1 = StringUtils.indexOf(Val, "(");
                        int end1 = StringUtils.lastIndexOf(Val, ")");
                        if (start1 == -1 || end1 == -1) {
                            editor.putString("NATIVE_SCADA_AREA_ID", "");
                            editor.putString("NATIVE_SCADA_DTYPE_ID", "");
                            editor.putString("NATIVE_SCADA_STTYPE_ID", "");
                            editor.apply();
                        } else {
                            // Same bracket extraction and three-key reset as the list listener,
                            // with the same fallback to empty values on a parse failure.
                            Val = StringUtils.substring(Val, start1 + 1, end1);
                            try {
                                JSONObject obj = new JSONObject(Val);
                                if (!TextUtils.isEmpty(obj.optString("areaId"))) {
                                    editor.putString("NATIVE_SCADA_AREA_ID", obj.optString("areaId"));
                                } else {
                                    editor.putString("NATIVE_SCADA_AREA_ID", "");
                                }
                                if (!TextUtils.isEmpty(obj.optString("DTYPEId"))) {
                                    editor.putString("NATIVE_SCADA_DTYPE_ID", obj.optString("DTYPEId"));
                                } else {
                                    editor.putString("NATIVE_SCADA_DTYPE_ID", "");
                                }
                                if (!TextUtils.isEmpty(obj.optString("STTYPEId"))) {
                                    editor.putString("NATIVE_SCADA_STTYPE_ID", obj.optString("STTYPEId"));
                                } else {
                                    editor.putString("NATIVE_SCADA_STTYPE_ID", "");
                                }
                                editor.apply();
                            } catch (Exception e) {
                                e.printStackTrace();
                                editor.putString("NATIVE_SCADA_AREA_ID", "");
                                editor.putString("NATIVE_SCADA_DTYPE_ID", "");
                                editor.putString("NATIVE_SCADA_STTYPE_ID", "");
                                editor.apply();
                            }
                        }

                        i.setClass(MenuLevel2Activity.this, MainScadaActivity2.class);
                        startActivity(i);
                        break;
                    case "xsbi":
                        i.setClass(MenuLevel2Activity.this, com.brinerex.bi.activity.MainActivity.class);
                        startActivity(i);
                        break;
                    case "szjc":
                        i.setClass(MenuLevel2Activity.this, WaterWriteTopicActivity.class);
                        startActivity(i);
                        break;
                    case "warn":
                        i.setClass(MenuLevel2Activity.this, WarnListActivity.class);
                        startActivity(i);
                        break;
                    case "schedual":
                        String appUrl2 = getUrl("/static/apps/paiban/#!/mine?token=" + pref.getString("token", ""));
                        i.setClass(MenuLevel2Activity.this, ScadaMainActivity.class);
                        i.putExtra("appUrl", appUrl2);
                        i.putExtra("title", "我的排班");
                        startActivity(i);
                        break;
                    case "隐患点":
                        i.setClass(MenuLevel2Activity.this, TroubleReportMainActivity.class);
                        startActivity(i);
                        break;
                    case "water":
                        i.setClass(MenuLevel2Activity.this, FlowDirectionActivity.class);
                        startActivity(i);
                        break;
                    case "navigator":
                        i.setClass(MenuLevel2Activity.this, NearMainActivity.class);
                        startActivity(i);
                        break;
                    case "map":
                        i.setClass(MenuLevel2Activity.this, MapActivity.class);
                        startActivity(i);
                        break;
                    case "works":
                        String taskUrl = getAppUrl(Val) + "token=" + pref.getString("token", "");
                        i.setClass(MenuLevel2Activity.this, ScadaMainActivity.class);
                        i.putExtra("appUrl", taskUrl);
                        i.putExtra("title", appName);
                        startActivity(i);
                        break;
                    case "menu":
                        if (menuList != null && menuList.length() > 0) {
                            i.setClass(MenuLevel2Activity.this, MenuLevel2Activity.class);
                            i.putExtra("title", appName);
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // The JSONArray is passed on as its own text, so the new instance
                            // parses it just as it would parse Gson output.
                            i.putExtra("menuData", menuList.toString());
                            startActivity(i);
                        } else {
                            T.showShort(MenuLevel2Activity.this, getResource(R.string.app_undo));
                        }
                        break;
                    case "backup":
                        i.setClass(MenuLevel2Activity.this, FileManagementActivity.class);
                        startActivity(i);
                        break;
                    case "yggs_livetest":
                        i.setClass(MenuLevel2Activity.this, TaskJianCPointListActivity.class);
                        startActivity(i);
                        break;
                    case "yggs_obsever":
                        i.setClass(MenuLevel2Activity.this, TaskGuanCPointListActivity.class);
                        startActivity(i);
                        break;
                    case "yggs_xj":
                        i.setClass(MenuLevel2Activity.this, TaskXunjActivity.class);
                        startActivity(i);
                        break;
                    case "yggs_map":
                        String appUrl3 = getAppUrl("/static/apps/yg/page/map/index.html?") + "token=" + pref.getString("token", "");
                        i.setClass(MenuLevel2Activity.this, ScadaMainActivity.class);
                        i.putExtra("appUrl", appUrl3);
                        i.putExtra("title", "地图");
                        startActivity(i);
                        break;
                    case "sxps_map":
                        i.setClass(MenuLevel2Activity.this, MapSewageTreatmentActivity.class);
                        startActivity(i);
                        break;
                    default:
                        // Here an item with children reaches the web-app branch, because this
                        // listener has no pre-check that rejects it.
                        if (menuList != null && menuList.length() > 0) {
                            String appUrl4 = getAppUrl(Val) + "token=" + pref.getString("token", "")
                                    + "&title=" + appName+"&mid="+tempObj.getString("MId");
                            // MId is read with getString, so a missing MId throws before this
                            // store happens and nothing is launched.
                            editor.putString("menuData", menuList.toString());
                            editor.apply();
                            i.setClass(MenuLevel2Activity.this, ScadaMainActivity.class);
                            i.putExtra("appUrl", appUrl4);
                            i.putExtra("title", appName);
                            startActivity(i);
                        } else {
                            T.showShort(MenuLevel2Activity.this, getResource(R.string.app_undo));
                        }
                        break;
                }
            } catch (JSONException e) {
                // Any JSON failure above ends the click silently apart from the logged stack
                // trace; no toast is shown.
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the code between the first "!" and the first "?" of Val, or from the "!" to the end
     * when there is no "?". With no "!", indexOf gives -1 and the code starts at position 0.
     */
    public String getAppCode(String Val) {
        int start = StringUtils.indexOf(Val, "!");
        int end = StringUtils.indexOf(Val, "?");
        String code = "";
        // end > 0 rather than end >= 0, so a "?" at position 0 is treated as absent and the code
        // runs to the end of the string.
        if (end > 0) {
            code = StringUtils.substring(Val, start + 1, end);
        } else {
            code = StringUtils.substring(Val, start + 1);
        }
        // An "app" code is replaced by whatever getAppUrl returns for the whole Val, which the
        // caller's switch then matches against its labels.
        if ("app".equals(code)) {
            code = getAppUrl(Val);
        } else if (code.indexOf("url") == 0) {
            code = "url";
        }
        return code;
    }

    /**
     * Returns the text strictly between the first "{" and the last "}" of Val, so for
     * "!camera?{a{b}}" the result is a{b}.
     */
    public String getCameraInfo(String Val) {
        int start = StringUtils.indexOf(Val, "{");
        int end = StringUtils.lastIndexOf(Val, "}");
        return StringUtils.substring(Val, start + 1, end);
    }

}
