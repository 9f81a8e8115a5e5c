/*
 * Shows contacts grouped by department in a pinned-header expandable list, using the static
 * ContactFragment.mList and ContactFragment.PERSONINFO as its data. If PERSONINFO already holds
 * more than 100 entries, the cached groups are shown at once; otherwise maillist.json is fetched,
 * mList is rebuilt from the Response array, PERSONINFO is refilled as an id-to-contact map, and
 * then the list is shown. Tapping a contact opens UserActivity when the id matches
 * MainActivity2.uid and PersonActivity otherwise. The progress dialog opened in init is closed by
 * getData or by the error branches.
 */
package com.brinerex.hedaplatform.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brinerex.hedaplatform.R;
import com.brinerex.hedaplatform.activity.BaseActivity;
import com.brinerex.hedaplatform.activity.MainActivity2;
import com.brinerex.hedaplatform.activity.PersonActivity;
import com.brinerex.hedaplatform.activity.UserActivity;
import com.brinerex.hedaplatform.adapter.PinnedHeaderExpandableAdapter;
import com.brinerex.hedaplatform.model.Contact;
import com.brinerex.hedaplatform.model.ContactGroup;
import com.brinerex.hedaplatform.unity.Common;
import com.brinerex.hedaplatform.unity.NetUtil;
import com.brinerex.hedaplatform.unity.T;
import com.brinerex.hedaplatform.view.PinnedHeaderExpandableListView;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class MailListFragment extends BaseFragment{
    private PinnedHeaderExpandableAdapter adapter;

    private PinnedHeaderExpandableListView explistview;
    /**
     * Index of the one group GroupClickListener keeps expanded, or -1 when none is expanded.
     */
    private int expandFlag = -1;
    private SharedPreferences pref;
    private Common common;

    private BaseActivity ba = new BaseActivity();
    private Gson gson = new Gson();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mail_list, container, false);
        explistview = (PinnedHeaderExpandableListView)view.findViewById(R.id.explistview);
        pref = PreferenceManager.getDefaultSharedPreferences(getContext());
        init();
        return view;
    }

    @Override
    public void onResume() {
        // adapter is only set in getData, so until a load reaches getData, each resume runs init
        // again instead of just redrawing.
        if(adapter !=null){
            adapter.notifyDataSetChanged();
        }else{
            init();
        }
        super.onResume();
    }

    @Override
    public void onDestroy() {
        if (httpHandler != null) {
            httpHandler.cancel();
        }
        super.onDestroy();
    }

    private void init(){
        // The inflated item_contact_group row is the header view handed to the list.
        explistview.setHeaderView(getActivity().getLayoutInflater().inflate(
                R.layout.item_contact_group, explistview, false));

        startProgressDialog("");
        // The cache is used only above 100 contacts. For example, with 80 entries the mail list is
        // fetched again every time init runs.
        if(ContactFragment.PERSONINFO != null && ContactFragment.PERSONINFO.size()>100){
            getData();
        }else{
            getMapData();
        }
    }

    private void getData(){
        // The adapter is given ContactFragment.mList itself, so a later rebuild of that list
        // appears when onResume calls notifyDataSetChanged.
        adapter = new PinnedHeaderExpandableAdapter(ContactFragment.mList, getActivity(), explistview);
        explistview.setAdapter(adapter);
        stopProgressDialog();
        explistview.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                List<Contact> mlist = new ArrayList<>();
                // Each group's User field is a JSON array string, and it is parsed again on every
                // click.
                mlist = gson.fromJson(ContactFragment.mList.get(groupPosition).getUser(),new TypeToken<List<Contact>>(){}.getType());
                // Guards against a null list and an out-of-range child: with 3 contacts,
                // childPosition 3 opens nothing. Returning true marks the click handled either
                // way.
                if(mlist != null && mlist.size()>0 && mlist.size()>childPosition){
                    Contact contact = mlist.get(childPosition);
                    Intent intent;
                    if (contact.getId().equals(MainActivity2.uid)){
                        intent = new Intent(getContext(), UserActivity.class);
                    }else {
                        intent = new Intent(getContext(), PersonActivity.class);
                    }
                    intent.putExtra("id", contact.getId());
                    getContext().startActivity(intent);
                }
                return true;
            }
        });
    }

    @Override
    public String getUrl(String url) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String returnUrl = "http://"+pref.getString("url","") + url;
        return returnUrl;
    }

    /**
     * The single in-flight request, cancelled by the next getMapData call and by onDestroy.
     */
    private HttpHandler<String> httpHandler = null;
    private void getMapData(){
        // Both onCreateView and onResume load, so an earlier request still out is cancelled first.
        if (httpHandler != null) {
            httpHandler.cancel();
        }
        try{
            RequestParams params = NetUtil.getJsonRequestParams();
            // The body carries only the stored token, as {"Token": ...}.
            String myString = new JSONStringer().object().key("Token").value(pref.getString("token", "")).endObject().toString();

            params.setBodyEntity(new StringEntity(myString, "UTF-8"));


            String url = "http://"+pref.getString("url","") +"/hd/app/1.0/maillist.json";
            Log.d("url", url);
            httpHandler = NetUtil.getHttpUtils().send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {
                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    String data = responseInfo.result;
                    Log.d("data", data);
                    try{
                        JSONObject jsonObject = new JSONObject(data);
                        int code = jsonObject.optInt("Code");
                        if(code == 0){
                            JSONArray jArr = jsonObject.optJSONArray("Response");
                            // mList is cleared only when Code is 0, so a failed or rejected reply
                            // leaves the previous groups in place.
                            ContactFragment.mList.clear();
                            for(int i = 0;i<jArr.length();i++){
                                // Each element becomes a ContactGroup of its Department text and
                                // its User array kept as a raw JSON string.
                                ContactFragment.mList.add(new ContactGroup(jArr.optJSONObject(i).optString("Department"),jArr.optJSONObject(i).optString("User")));
                            }
                            // PERSONINFO is refilled before getData, so the id lookup matches the
                            // groups about to be shown.
                            savePersonInfo();
                            getData();
                        }else{
                            stopProgressDialog();
                        }
                    }catch (JSONException e){
                        e.printStackTrace();
                        stopProgressDialog();
                    }
                }

                @Override
                public void onStart() {
                    // Nothing is opened here, because init already started the progress dialog
                    // before this request.
                    super.onStart();
                }

                @Override
                public void onFailure(HttpException e, String s) {
                    stopProgressDialog();
                    T.showShort(getContext(), getResources().getString(R.string.network_error));
                }
            });
        }catch (Exception e){
            e.printStackTrace();
            stopProgressDialog();
        }
    }

    /**
     * 保存人员信息
     */
    private void savePersonInfo(){
        // Clearing first drops contacts absent from the new reply. If one id appears under two
        // departments, the contact from the later department wins.
        ContactFragment.PERSONINFO.clear();
        for(ContactGroup contactGroup:ContactFragment.mList){
            List<Contact> cList = gson.fromJson(contactGroup.getUser(),new TypeToken<List<Contact>>(){}.getType());
            // A group whose User string parses to null adds no contacts.
            if (cList == null) continue;
            for(Contact contact:cList){
                ContactFragment.PERSONINFO.put(contact.getId(),contact);
            }
        }
    }

    /**
     * Keeps at most one group open. The first click expands a group and scrolls it to the top,
     * clicking the same group collapses it, and clicking another group collapses the old one
     * first. For example, with group 2 open, a click on 5 collapses 2, expands 5 and sets
     * expandFlag to 5. Returning true replaces the list's own toggling.
     */
    class GroupClickListener implements ExpandableListView.OnGroupClickListener {
        @Override
        public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
            if (expandFlag == -1) {
                // 展开被选的组
                explistview.expandGroup(groupPosition);
                // 设置被选中的组置于顶端
                explistview.setSelectedGroup(groupPosition);
                expandFlag = groupPosition;
            } else if (expandFlag == groupPosition) {
                explistview.collapseGroup(expandFlag);
                expandFlag = -1;
            } else {
                explistview.collapseGroup(expandFlag);
                // 展开被选的group
                explistview.expandGroup(groupPosition);
                // 设置被选中的group置于顶端
                explistview.setSelectedGroup(groupPosition);
                expandFlag = groupPosition;
            }
            return true;
        }
    }
}
