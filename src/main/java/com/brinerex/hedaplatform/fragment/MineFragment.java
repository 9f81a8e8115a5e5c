/*
 * Implements the "mine" tab, which shows the signed-in user's name, duty and photo and offers rows
 * that open other screens or clear the cache. onCreateView inflates the layout and hands it to
 * initView. initView binds the views, wires every row to one shared click listener, and makes a
 * pull-to-refresh call getTokenInfo. getTokenInfo also runs on every onResume and posts the stored
 * token and uid to the user-info endpoint. On success it fills the header views, stores the name
 * in preferences and merges the profile into ContactFragment.PERSONINFO under the same uid key.
 */
package com.brinerex.hedaplatform.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.brinerex.hedaplatform.R;
import com.brinerex.hedaplatform.activity.ChangeNetWorkActivity;
import com.brinerex.hedaplatform.activity.CheckSystemActivity;
import com.brinerex.hedaplatform.activity.ContactFragmentActivity;
import com.brinerex.hedaplatform.activity.MainActivity2;
import com.brinerex.hedaplatform.activity.MineinfoActivity;
import com.brinerex.hedaplatform.activity.SetActivity;
import com.brinerex.hedaplatform.activity.UserFeedbackActivity;
import com.brinerex.hedaplatform.model.Contact;
import com.brinerex.hedaplatform.unity.Common;
import com.brinerex.hedaplatform.unity.NetUtil;
import com.brinerex.hedaplatform.unity.T;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.File;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class MineFragment extends BaseFragment {

    /**
     * Clickable rows; all of them are registered with myListener, which tells them apart by view
     * id.
     */
    private RelativeLayout rlInfo,rlCont,rlSet,rlClean,rlFeedback,rlChangeSystem,rlChangeNetwork;
    private TextView name,duty;
    private ImageView photo;
    /**
     * Pull-to-refresh container; every path out of a request callback, except the early return
     * when detached, calls onRefreshComplete so the spinner stops.
     */
    private PullToRefreshScrollView svMine;
    /**
     * Copied from MainActivity2.uid in initView. It is sent in the request body and used as the
     * key into ContactFragment.PERSONINFO.
     */
    private String uid;
    private Common common = new Common();
    private TextView tvPaib;
    /**
     * Contact section, hidden when the hideContact preference holds the string "true".
     */
    private LinearLayout llContact;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mine, container, false);
        initView(view);
        return view;
    }

    /**
     * A single listener for all rows, so adding a row means both registering it in initView and
     * adding a case for its id here.
     */
    private View.OnClickListener myListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        Intent intent = new Intent();
            // Rows that only navigate get an empty Intent with a target class; only the
            // change-system row adds an extra, from=MineFragment.
            switch (v.getId()){
                case R.id.rl_info:
                    intent.setClass(getContext(),MineinfoActivity.class);
                    startActivity(intent);
                    break;
                case R.id.rl_set:
                    intent.setClass(getContext(),SetActivity.class);
                    startActivity(intent);
                    break;
                case R.id.rl_cont:
                    intent.setClass(getContext(),ContactFragmentActivity.class);
                    startActivity(intent);
                    break;
                case R.id.rl_clean:
                    // Records in preferences that a cache clear happened, then removes the WebView
                    // databases and the files in the app cache directory.
                    editor.putBoolean("CLEAR_CACHE", true);
                    editor.apply();
                    getActivity().deleteDatabase("webview.db");
                    getActivity().deleteDatabase("webviewCache.db");
                    // Passing the current time as the cutoff selects every file last modified
                    // before the click, which in practice is the whole cache. The returned count
                    // is ignored.
                    clearCacheFolder(getActivity().getCacheDir(),System.currentTimeMillis());
                    T.showShort(getContext()," 清除成功");
                    break;
                case R.id.rl_feedback:
                    intent.setClass(getContext(),UserFeedbackActivity.class);
                    startActivity(intent);
                    break;
                case R.id.rl_change_system:
                    intent.putExtra("from","MineFragment");
                    intent.setClass(getContext(),CheckSystemActivity.class);
                    startActivity(intent);
                    break;
                case R.id.rl_change_network:
                    intent.setClass(getContext(), ChangeNetWorkActivity.class);
                    startActivity(intent);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Must run before getTokenInfo, since it sets uid and pref, which the request reads.
     */
    private void initView(View view) {
        uid = MainActivity2.uid;
        rlInfo = (RelativeLayout) view.findViewById(R.id.rl_info);
        rlCont = (RelativeLayout) view.findViewById(R.id.rl_cont);
        rlSet = (RelativeLayout) view.findViewById(R.id.rl_set);
        rlClean = (RelativeLayout) view.findViewById(R.id.rl_clean);
        rlFeedback = (RelativeLayout) view.findViewById(R.id.rl_feedback);
        rlChangeSystem = (RelativeLayout) view.findViewById(R.id.rl_change_system);
        rlChangeNetwork = (RelativeLayout) view.findViewById(R.id.rl_change_network);
        name = (TextView) view.findViewById(R.id.tv_name);
        duty = (TextView) view.findViewById(R.id.tv_duty);
        photo = (ImageView) view.findViewById(R.id.iv_photo);
        svMine = (PullToRefreshScrollView) view.findViewById(R.id.sv_mine);
        tvPaib = (TextView) view.findViewById(R.id.tv_paib);
        llContact = (LinearLayout) view.findViewById(R.id.ll_contact);
        pref = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Any value other than exactly "true", including a missing key read as "", leaves the
        // contact section visible.
        if ("true".equals(pref.getString("hideContact",""))){
            llContact.setVisibility(View.GONE);
        }else {
            llContact.setVisibility(View.VISIBLE);
        }

        rlInfo.setOnClickListener(myListener);
        rlCont.setOnClickListener(myListener);
        rlSet.setOnClickListener(myListener);
        rlClean.setOnClickListener(myListener);
        rlFeedback.setOnClickListener(myListener);
        rlChangeSystem.setOnClickListener(myListener);
        rlChangeNetwork.setOnClickListener(myListener);

        // Pulling the scroll view down refetches the profile. The spinner is stopped by the
        // request callbacks, not here.
        svMine.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
                getTokenInfo();
            }
        });

    }

    @Override
    public void onResume() {
        // The profile is refetched each time the fragment resumes, not only on first creation.
        getTokenInfo();
        super.onResume();
    }
    //递归删除目录中修改时间早于给定时间戳的文件，返回删除数量
    private int clearCacheFolder(File dir, long numDays) {
        int deletedFiles = 0;
        if (dir!= null && dir.isDirectory()) {
            try {
                // If listing fails and listFiles returns null, the loop throws. The catch swallows
                // it and returns the count gathered so far.
                for (File child : dir.listFiles()) {
                    if (child.isDirectory()) {
                        deletedFiles += clearCacheFolder(child, numDays);
                    }
                    if (child.lastModified() < numDays) {
                        // Only successful deletes are counted. A directory that still has children
                        // fails to delete and is not counted.
                        if (child.delete()) {
                            deletedFiles++;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return deletedFiles;
    }

    public void getTokenInfo(){
        try {
            RequestParams params = NetUtil.getJsonRequestParams();
            // Builds a body like {"Token":"…","Uid":"…"}, with the token read from preferences and
            // defaulting to "".
            String myString = new JSONStringer().object().key("Token")
                    .value(pref.getString("token","")).key("Uid").value(uid).endObject().toString();
            params.setBodyEntity(new StringEntity(myString,"UTF-8"));
            NetUtil.getHttpUtils().send(HttpRequest.HttpMethod.POST,
                    getUrl("/hd/user/info.json"), params,
                    new RequestCallBack<String>() {
                        @Override
                        public void onSuccess(ResponseInfo<String> result) {
                            // The callback can arrive after the fragment has detached. It returns
                            // early then, before touching views or calling onRefreshComplete.
                            if (getActivity() == null) {
                                return;
                            }
                            String data = result.result;
                            try {
                                JSONObject jsonObject = new JSONObject(data);
                                int code = jsonObject.optInt("Code");
                                // Code 0 means the profile is in Response; 99999 carries a
                                // user-facing Message; any other code only stops the refresh
                                // spinner.
                                if (code == 0){
                                    JSONObject response = jsonObject.optJSONObject("Response");
                                    String dutyStr = response.optString("Duty");
                                    String nameStr = response.optString("Name");
                                    String icon = response.optString("Icon");
                                    name.setText(nameStr);
                                    editor.putString("loginUser", nameStr);
                                    editor.apply();
                                    duty.setText(dutyStr);
                                    // An existing Contact for this uid is updated in place, so any
                                    // fields not set here keep their previous values in the shared
                                    // map.
                                    Contact contact = ContactFragment.PERSONINFO.get(uid);
                                    if (contact == null) {
                                        contact = new Contact();
                                    }
                                    contact.setName(nameStr);
                                    contact.setDuty(dutyStr);
                                    contact.setIcon(icon);
                                    contact.setMobi(response.optString("Mobi"));
                                    contact.setTel(response.optString("Tel"));
                                    contact.setShort(response.optString("Short"));
                                    contact.setEmail(response.optString("Email"));
                                    ContactFragment.PERSONINFO.put(uid, contact);
                                    BitmapUtils bitmapUtils = new BitmapUtils(getActivity());
                                    if (icon.indexOf("upload") != -1 && icon.indexOf("http") ==-1){
                                        bitmapUtils.display(photo, common.getUrl(icon,getActivity()));
                                    }else {
                                        photo.setImageResource(R.drawable.face);
                                    }
                                    svMine.onRefreshComplete();

                                }else if(code == 99999){
                                    String msg = jsonObject.optString("Message");
                                    T.showShort(getContext(),msg);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            svMine.onRefreshComplete();
                        }

                        @Override
                        public void onFailure(HttpException error, String msg) {
                            // On network failure nothing on screen changes apart from stopping the
                            // refresh spinner, so the previously shown profile stays.
                            svMine.onRefreshComplete();
                        }
                    });
        }catch (Exception e){
            e.printStackTrace();
        }
    }


}
