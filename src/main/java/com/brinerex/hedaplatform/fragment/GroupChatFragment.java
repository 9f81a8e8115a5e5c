/*
 * Shows the user's group list in a pull-to-refresh list, loaded by a POST whose host and token
 * come from the default shared preferences. getGroupList runs when the view is built, on every
 * resume and on each pull; its callback replaces mlist, and refresh() rebuilds the adapter and
 * refills the static groupItemIds map keyed by group id. Tapping a row opens GroupChatListActivity
 * with that group's id and owner. At most one request is held in httpHandler, and it is cancelled
 * before a new one starts and when the fragment is destroyed.
 */
package com.brinerex.hedaplatform.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.brinerex.hedaplatform.R;
import com.brinerex.hedaplatform.activity.GroupChatListActivity;
import com.brinerex.hedaplatform.adapter.GroupAdapter;
import com.brinerex.hedaplatform.model.GroupListItem;
import com.brinerex.hedaplatform.unity.NetUtil;
import com.brinerex.hedaplatform.unity.T;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class GroupChatFragment extends BaseFragment {

    private PullToRefreshListView lvgroup;
    private GroupAdapter mAdapter = null;
    private HttpHandler<String> httpHandler = null;
    private List<GroupListItem> mlist = new ArrayList<>();
    /**
     * Static, so it is shared by every instance of this fragment and outlives it. It is refilled
     * from mlist on each refresh, and a later item with the same id overwrites an earlier one.
     */
    public static Map<String,GroupListItem> groupItemIds = new HashMap<>();

    private Gson gson = new Gson();
    private SharedPreferences pref;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_group, container, false);

        lvgroup = (PullToRefreshListView)view.findViewById(R.id.lv_group);
        init();

        return view;
    }

    private void init(){
        // pref must be set before getGroupList, because both the request body and the URL read
        // from it.
        pref = PreferenceManager.getDefaultSharedPreferences(getActivity());

        getGroupList();
        lvgroup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), GroupChatListActivity.class);
                // The click position counts one row before the data rows, so position 1 maps to
                // mlist index 0.
                intent.putExtra("groupid",mlist.get(position -1).getId());
                intent.putExtra("owner",mlist.get(position -1).getOwner());
                startActivity(intent);
            }
        });
        //下拉刷新
        lvgroup.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        // Because the mode is PULL_FROM_START, only a pull down from the top reaches this listener
        // and reloads.
        lvgroup.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                getGroupList();
            }
        });
    }

    @Override
    public void onResume() {
        // On the first display this call comes on top of the load started in init, and the earlier
        // request is cancelled.
        getGroupList();
        super.onResume();
    }

    @Override
    public void onDestroy() {
        if (httpHandler != null) {
            httpHandler.cancel();
        }
        super.onDestroy();
    }

    /**
     * 刷新
     */
    private void refresh(){
        // A new adapter is built each time because onSuccess assigns a new list object to mlist
        // instead of filling the old one.
        mAdapter = new GroupAdapter(getActivity(),mlist,R.layout.item_group);
        lvgroup.setAdapter(mAdapter);
        // Ends the pull indicator whether the load came from a pull, a resume or the first
        // display.
        lvgroup.onRefreshComplete();
        groupItemIds.clear();
        for(GroupListItem groupListItem:mlist){
            groupItemIds.put(groupListItem.getId(),groupListItem);
        }
    }

    @OnClick(R.id.ib_add)
    public void onClick(View v){
        switch (v.getId()){
            default:
                return;
        }
    }

    /**
     *查询圈子列表
     */
    private void getGroupList(){
        // Both onCreateView and onResume load, so an earlier request still out is cancelled first.
        if (httpHandler != null) {
            httpHandler.cancel();
        }
        try{
            RequestParams params = NetUtil.getJsonRequestParams();
            // Builds the body {"Token": <stored token>, "Owner": false}. If no token is stored, an
            // empty string is sent.
            String myString = new JSONStringer().object().key("Token").value(pref.getString("token","")).key("Owner")
                    .value(false).endObject().toString();

            params.setBodyEntity(new StringEntity(myString,"UTF-8"));
            String url = "http://"+pref.getString("url","") +"/hd/user/group/query.json";

            // The returned handle is kept so that the next call or onDestroy can cancel this
            // request.
            httpHandler = NetUtil.getHttpUtils().send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {
                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    stopProgressDialog();
                    String data = responseInfo.result;
                    try{
                        JSONObject jsonObject = new JSONObject(data);
                        int code = jsonObject.optInt("Code");
                        // The list is cleared before Code is checked, so a reply with a non-zero
                        // Code leaves nothing to show.
                        mlist.clear();
                        if(code == 0){
                            // Response holds a JSON array in string form, which Gson turns into
                            // GroupListItem objects.
                            mlist =  gson.fromJson(jsonObject.optString("Response"),new TypeToken<List<GroupListItem>>(){}.getType());
                            refresh();
                        }else{
                            // For a non-zero Code, the server's Message is shown as a toast, and
                            // refresh then shows the emptied list.
                            T.showShort(getActivity(), jsonObject.optString("Message"));
                            refresh();
                        }
                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                }

                @Override
                public void onStart() {
                    super.onStart();
                    // The progress dialog opened here is closed in onSuccess or onFailure.
                    startProgressDialog("");
                }

                @Override
                public void onFailure(HttpException e, String s) {
                    stopProgressDialog();
                    // A network failure keeps the list already on screen and only ends the pull
                    // indicator and the dialog.
                    lvgroup.onRefreshComplete();
                    T.showShort(getActivity(), getResources().getString(R.string.network_error));
                }
            });
        }catch (Exception e){
            // If building the request throws, no callback runs, so no dialog was opened and
            // nothing needs closing.
            e.printStackTrace();

        }


    }

}
