/*
 * Base fragment that loads default shared preferences and offers a reusable progress dialog plus
 * helpers for building server URLs from stored addresses. Subclasses rely on pref and editor being
 * set in onActivityCreated, or set them earlier themselves.
 */
package com.brinerex.hedaplatform.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brinerex.hedaplatform.application.ExitApplication;
import com.brinerex.hedaplatform.view.CustomProgressDialog;

import org.apache.commons.lang.StringUtils;

public class BaseFragment extends Fragment {
    public SharedPreferences pref;// 首选项
    public SharedPreferences.Editor editor;// 首选项编辑器
    private CustomProgressDialog progressDialog = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Preferences are loaded before calling super, so they are already set for anything
        // triggered during the superclass call.
        init();
        super.onActivityCreated(savedInstanceState);
    }

    private void init() {
        pref = PreferenceManager.getDefaultSharedPreferences(getContext());
        editor = pref.edit();
    }

    /**
     * 显示对话框
     */
    public void startProgressDialog(String msg) {
        // The message is used only when the dialog is first created; while an earlier dialog is
        // kept, a new msg is ignored.
        if (progressDialog == null) {
            progressDialog = new CustomProgressDialog(getActivity(), msg);
            // 点击对话框外部时不取消
            progressDialog.setCanceledOnTouchOutside(false);
        }
        progressDialog.show();
    }

    /**
     * 取消显示的对话框
     */
    public void stopProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            // Cleared so the next startProgressDialog builds a fresh dialog with its new message.
            progressDialog = null;
        }
    }

    public String getUrl(String url) {
        String returnUrl = "http://" + ExitApplication.getInstance().getPref().getString("url", "") + url;
        return returnUrl;
    }

    public String getScadaUrl(String url) {
        String returnUrl = "http://" + ExitApplication.getInstance().getPref().getString("Scadaurl", "") + url;
        return returnUrl;
    }

    public String getAppUrl(String Val) {
        // Takes the text between the first "{" and the last "}" of Val.
        int start = StringUtils.indexOf(Val, "{");
        int end = StringUtils.lastIndexOf(Val, "}");
        String s = StringUtils.substring(Val, start + 1, end);
        if (!s.startsWith("http")) {
            s = String.format("http://%s%s", pref.getString("url", ""), s);
        }
        // Ensures callers can append parameters directly: "/page" gets "?", "/page?a=1" gets "&",
        // and a URL already ending in "?" is left as is.
        if (!s.endsWith("?")) {
            if (s.indexOf("?") != -1) {
                s += "&";
            } else {
                s += "?";
            }
        }
        return s;
    }

    public String getCameraInfo(String Val) {
        int start = StringUtils.indexOf(Val, "{");
        int end = StringUtils.lastIndexOf(Val, "}");
        // Same brace extraction as getAppUrl, without any URL handling.
        return StringUtils.substring(Val, start + 1, end);
    }

    public String getResource(int id) {
        return getResources().getString(id);
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
