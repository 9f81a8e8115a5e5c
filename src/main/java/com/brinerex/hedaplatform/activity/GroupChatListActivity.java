package com.brinerex.hedaplatform.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.brinerex.hedaplatform.R;
import com.brinerex.hedaplatform.adapter.GroupChatAdapter;
import com.brinerex.hedaplatform.fragment.GroupChatFragment;
import com.brinerex.hedaplatform.model.Chat;
import com.brinerex.hedaplatform.model.GroupItem;
import com.brinerex.hedaplatform.unity.Common;
import com.brinerex.hedaplatform.unity.Config;
import com.brinerex.hedaplatform.unity.NetUtil;
import com.brinerex.hedaplatform.unity.StringUtil;
import com.brinerex.hedaplatform.unity.T;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * Shows one group's chat. Older pages load through pull-to-refresh, text messages are sent to
 * every other member, and the local GroupItem summary rows keep this group's unread count at zero.
 */
public class GroupChatListActivity extends BaseActivity {

	@ViewInject(R.id.iv_person)
	private ImageView    ivPerson;
	@ViewInject(R.id.iv_phone)
	private ImageView    ivPhone;
	@ViewInject(R.id.et_chat)
	private EditText     etChat;
	@ViewInject(R.id.btn_send)
	private Button       btnSend;
	@ViewInject(R.id.tv_header_title)
	private TextView     tvHeaderTitle;
	@ViewInject(R.id.lv_chat)
	private PullToRefreshListView lvChat;
	@ViewInject(R.id.pb)
	private ProgressBar  pb;
	private messageCountReceiver receiver;
	private List<Chat>   mList = new ArrayList<>();
	private GroupChatAdapter mAdapter = null; 
	
	private HttpHandler<String> httpHandler = null;
	private HttpHandler<String> httpHandler2 = null;
	private HttpHandler<String> httpHandler3 = null;
	private Gson gson = new Gson();
	/**
	 * This format is also used for GroupItem times, so time strings compared in getpersonmsg come
	 * out the same for both.
	 */
	SimpleDateFormat  formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private int       time = 2000;
	private String    groupId = "";
	private String    owner = "";
	private String[]  groupitemids;
	private Common        common = new Common();
	//数据库操作类
	DbUtils db;
	/**
	 * Page size sent as Limit on each list request.
	 */
	private int messagecount = 10;
	private String LastId = "";
	private String groupname;
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat_list);
		ViewUtils.inject(this);
		init();
	}
	/**
	 * Message 1 scrolls to the last row. It is posted after refresh() so that the scroll sees the
	 * updated item count.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				((ListView)lvChat.getRefreshableView()).smoothScrollToPosition(mList.size());
				break;
			default:
				break;
			}
		}
	};
	private void init(){
	
		IntentFilter filter = new IntentFilter("com.brinerex.hedaplatform.MESSAGE");  
	    receiver = new messageCountReceiver();  
	    this.registerReceiver(receiver, filter);  
	    db = DbUtils.create(this);
	    common.initSoundPool(this);
		ivPhone.setVisibility(View.GONE);
		ivPerson.setImageResource(R.drawable.title_icon_people);
		Intent intent2 = getIntent();
		if(intent2!=null){
			groupId = intent2.getStringExtra("groupid");
			owner = intent2.getStringExtra("owner");
			// The group must already be in GroupChatFragment.groupItemIds under this id. Its user
			// list is the recipient list for sendMsg.
			groupitemids = GroupChatFragment.groupItemIds.get(groupId).getUsers();
			groupname = GroupChatFragment.groupItemIds.get(groupId).getName();
		}
		etChat.addTextChangedListener(new TextWatcher(){
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {
				// Sending is possible only while the box holds at least one character.
				if(s.toString().length()>0){
					btnSend.setEnabled(true);
				}else{
					btnSend.setEnabled(false);
				}
			}
			@Override
			public void afterTextChanged(Editable s) {}});

		// Each pull fetches the next older page, using the LastId cursor kept from the previous
		// response.
		lvChat.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				getData();
			}
		});
		initUnreadCount();
	}


    /**
     * Zeroes unread for every stored row of this phone, cid and group. It runs on create and again
     * on destroy, so messages counted while the screen was open are cleared.
     */
    public void initUnreadCount(){
        //将本群的未读消息数清零
    	try {
			List<GroupItem> list = db.findAll(Selector.from(GroupItem.class)
				    .where("phone", "=", pref.getString("phone", ""))
			        .and("cid", "=", pref.getString("cid", ""))
					.and(WhereBuilder.b("GroupId", "=", groupId))
					.orderBy("time", true));
			if(list !=null && list.size()>0){
			       for (GroupItem groupItem:list) {
			    	   groupItem.setUnreadCount(0);
			           
			           db.update(groupItem);
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}

     }
    private void getData(){
    	try {

        	RequestParams params = NetUtil.getJsonRequestParams();
    	    // An empty LastId marks the first page. Sort is DESC, so each page comes back newest
    	    // first.
    	    String myString = new JSONStringer().object()
    	    				
    	    				.key("Token").value(pref.getString("token",""))
    	    				.key("From").value("")
    	    				.key("Limit").value(messagecount)
    	    				.key("Type").value("Text")
    	    				.key("LastId").value(LastId)
    	    				.key("Sort").value("DESC")
    	    				.key("Group").value(groupId)
    	    				.endObject().toString();	
    	    params.setBodyEntity(new StringEntity(myString, HTTP.UTF_8));
            String url = getUrl("/hd/msg/list.json");
            httpHandler = NetUtil.getHttpUtils().send(HttpMethod.POST, url, params, new RequestCallBack<String>() {
				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					stopProgressDialog();
					lvChat.onRefreshComplete();
		        	String data = responseInfo.result;
		        	Log.d("data", data);
		        	try {
			    		JSONObject jsonObject = new JSONObject(data);
			    		JSONObject jResult = jsonObject.optJSONObject("Response");
			    		int code = jsonObject.optInt("Code");
			    		if(code == 0){
							List<Chat> nowlist = new ArrayList<Chat>();
					 		JSONArray jArray = jResult.optJSONArray("List");
							// Walking the array backwards stores the page oldest first. Ids 30,
							// 29, 28 become 28, 29, 30.
							for(int i=jArray.length()-1;i>=0;i--){
						 	  
						    	   JSONObject jo= (JSONObject) jArray.getJSONObject(i);
						    	   
						    	   	int From=1;//from为1时，显示在左边
						    	   	// Messages from the current user are drawn on the right (From
						    	   	// 2), all others on the left.
						    	   	if(MainActivity2.uid.equals(jo.optString("From"))){
						    	   	    From=2;//from为2时，显示在右边
						    	   	}
						    	    // Created is in seconds, and Date needs milliseconds.
						    	    // 1,700,000,000 becomes 1,700,000,000,000.
						    	    Date time = new Date(Long.valueOf(jo.optLong("Created")) * 1000);
						    	    nowlist.add(new Chat(jo.optString("Message"),
								 		       From,formatter.format(time),jo.optString("Name"),jo.optString("Group"),jo.optString("From")));
							}
							// The older page goes in front of what is already shown. mList is
							// refilled in place, never replaced, because the adapter holds this
							// same list object.
							List<Chat> clist = new ArrayList<Chat>();
		                    clist.clear();
		                    clist.addAll(mList);
							mList.clear();
							mList.addAll(nowlist);
							mList.addAll(clist);
							refresh();
							//第一次加载直接到最后一条
							if("".equals(LastId)){
								handler.sendEmptyMessage(1);
							}
							// The cursor moves only when the server returns a non-empty LastId.
							// Otherwise the next pull asks for the same page again.
							if(!jResult.optString("LastId").equals("")&&jResult.optString("LastId")!=null){
				    	    	LastId = jResult.optString("LastId");
				    	    }
			    		}else if(code == 99999){
			    			T.showShort(GroupChatListActivity.this,jsonObject.optString("Message"));
			    		}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				@Override
        		public void onStart() {
        			super.onStart();
        			startProgressDialog("");
        		}
				
				@Override
	    		public void onFailure(HttpException e, String s) {
	    			// 停止等待框
	    			stopProgressDialog();
	    			lvChat.onRefreshComplete();
	    			T.showShort(GroupChatListActivity.this, GroupChatListActivity.this.getResources().getString(R.string.network_error));
	    		}
            });
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    
    @Override
    protected void onPause() {
		super.onPause();
	}
	
	/**
	 * Pending requests are cancelled so their callbacks don't run on views of a destroyed screen.
	 * The receiver registered in init is removed here.
	 */
	@Override
	protected void onDestroy() {
		if(httpHandler!=null){
        	httpHandler.cancel();
        }
		if(httpHandler2!=null){
        	httpHandler2.cancel();
        }
		if(httpHandler3!=null){
        	httpHandler3.cancel();
        }
		initUnreadCount();
		unregisterReceiver(receiver); 
		super.onDestroy();
	}
    /**
     * The first call binds a new adapter to mList, and later calls only notify it. Both paths end
     * the pull-to-refresh state.
     */
    private void refresh(){
    	if(mAdapter==null){
			mAdapter = new GroupChatAdapter(GroupChatListActivity.this, mList);
			lvChat.setAdapter(mAdapter);
			lvChat.onRefreshComplete();
		}else{
			mAdapter.notifyDataSetChanged();
			lvChat.onRefreshComplete();
		}
    }

	//发送群聊消息
	private void sendMsg(){
		final String msg = etChat.getText().toString();
		if(StringUtil.isNotEmpty(msg)){			
			// The current user is left out of the recipients.
			List<String> idList = new ArrayList<String>();
			for(int i=0;i<groupitemids.length;i++){
				if(!groupitemids[i].equals(MainActivity2.uid)){
					idList.add(groupitemids[i]);
				}
			}
			try {
				RequestParams params = NetUtil.getJsonRequestParams(); 
				// To and Attachments go out as JSON arrays, so "To":["7","9"].
				String myString = new JSONStringer().object().key("Token").value(pref.getString("token",""))
						.key("To").value(new JSONArray(idList))
						.key("Type").value("Text")
						.key("Message").value(msg)
						.key("Attachments").value(new JSONArray())
						.key("Group").value(groupId)
						.endObject().toString();
				params.setBodyEntity(new StringEntity(myString, HTTP.UTF_8));
		        String url = getUrl("/hd/msg/send.json");
	            httpHandler2 = NetUtil.getHttpUtils().send(HttpMethod.POST, url, params, new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						pb.setVisibility(View.GONE);
			        	String data = responseInfo.result;
			        	Log.d("msg", data);
						try {
			        		JSONObject jsonObject = new JSONObject(data);
			        		int code = jsonObject.optInt("Code");
			        		if(code == 0){
			        			// A sent message is appended locally as an own message with the
			        			// current time, without reloading the list.
			        			mList.add(new Chat(msg,2,formatter.format(new Date()),"",groupId,MainActivity2.uid));
			        			//添加到本地
			        			chatDbDeal(msg);
			 			        refresh();
			 			        etChat.setText("");
			 			    	stopProgressDialog();
			 			       handler.sendEmptyMessage(1);
			        		}else if(code == 99999){
			        			T.showShort(GroupChatListActivity.this,jsonObject.optString("Message"));
			        		}
						} catch (Exception e) {
							e.printStackTrace();
							stopProgressDialog();
						}
						
					}
					
					@Override
		    		public void onFailure(HttpException e, String s) {
						pb.setVisibility(View.GONE);
		    			T.showShort(GroupChatListActivity.this, "发送失败");	    			
		    		}
	            });
			} catch (Exception e) {
				pb.setVisibility(View.GONE);
    			T.showShort(GroupChatListActivity.this, "发送失败");	    			
				e.printStackTrace();
			}
		}
	}

	/**
	 * Writes this group's summary row: last message, sender "我", current time, unread 0. A new row
	 * is created when none matches.
	 */
	public void chatDbDeal(String msg){
		 try {
			  	GroupItem groupItem = getGroup(pref.getString("phone", ""),groupId);
				if(groupItem==null){
					groupItem = new GroupItem();
				}
				    groupItem.setPhone(pref.getString("phone", ""));
				    groupItem.setCid(pref.getString("cid", ""));
					groupItem.setChatMan("我");
					groupItem.setChatManId(MainActivity2.uid);
					groupItem.setMessage(msg);
					groupItem.setTime(formatter.format(new Date()));
					groupItem.setGroupId(groupId);
					groupItem.setUnreadCount(0);
					groupItem.setGroupName(groupname);
					db.saveOrUpdate(groupItem);
			       
	 		} catch (Exception e) {
				e.printStackTrace();
	 			
	 		}   
	}
	
	/**
	 * Returns the row with the greatest time for this phone, cid and group, or null if none
	 * matches or the query throws. The yyyy-MM-dd HH:mm:ss strings sort in date order.
	 */
	public GroupItem getGroup(String phone,String groupId){
		GroupItem groupItem = null;
		try {
			List<GroupItem> list = db.findAll(Selector.from(GroupItem.class)
					   .where("phone", "=", phone)
					   .and("cid", "=", pref.getString("cid", ""))
					   .and(WhereBuilder.b("GroupId", "=", groupId))
					   .orderBy("time", true));
			if(list !=null && list.size()>0){
				groupItem = list.get(0);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		   
		return groupItem;
	}
	
	@OnClick({R.id.iv_back,R.id.iv_person,R.id.iv_phone,R.id.btn_send})
	public void onClick(View v) {
		switch (v.getId()) {
		// With TO_CONTACT "HOME", MainActivity2 opens on tab 1 and this screen stays open.
		// Otherwise the topic list opens and this screen finishes.
		case R.id.iv_back:
			if(Config.TO_CONTACT.equals("HOME")){
	           	startActivity(new Intent(this,MainActivity2.class));
	        	MainActivity2.currentTabIndex = 1;
	        	MainActivity2.isfromnotice = true;
			}else{
                startActivity(new Intent(this,MessageTopicActivity.class));
                GroupChatListActivity.this.finish();
			}
			break;
		case R.id.iv_person:
			Intent i = new Intent(this,ChatSetActivity.class);
			i.putExtra("groupid", groupId);
			i.putExtra("owner", owner);
			startActivity(i);
			break;
		case R.id.btn_send:
			pb.setVisibility(View.VISIBLE);
			sendMsg();
			break;
		default:
			break;
		}
	}
	/**
	 * Also runs right after onCreate, so the first load happens here. Each resume rereads the
	 * members and name, resets the cursor and list, and fetches the newest page again.
	 */
	@Override  
	protected void onResume() {  
		super.onResume(); 

		if(groupId!=null&&!"".equals(groupId))
		{
			groupitemids = GroupChatFragment.groupItemIds.get(groupId).getUsers();
			groupname = GroupChatFragment.groupItemIds.get(groupId).getName();
		}
        tvHeaderTitle.setText(groupname);
        LastId = "";
        mList.clear();
        getData();
	}
	
	/**
	 * Called when a new-message broadcast arrives. It appends the latest stored message for this
	 * group, unless it matches the last shown row by time and text. With no stored row or an empty
	 * list, the exception is caught and nothing is added.
	 */
	public void getpersonmsg(){
			try {
					  GroupItem groupItem = getGroup(pref.getString("phone", ""),groupId);
					  groupItem.setUnreadCount(0);
					  db.update(groupItem);
					  if(mList.get(mList.size()-1).getTime().equals(groupItem.getTime())&&mList.get(mList.size()-1).getContent().equals(groupItem.getMessage())){
                          return;
					  }else{
					  if(groupItem.getChatManId().equals(MainActivity2.uid)){
                         mList.add(new Chat(groupItem.getMessage(),2,groupItem.getTime(),groupItem.getChatMan(),groupId,groupItem.getChatManId()));
					  }else{
						 mList.add(new Chat(groupItem.getMessage(),1,groupItem.getTime(),groupItem.getChatMan(),groupId,groupItem.getChatManId())); 
					  } 
                      refresh();
                      handler.sendEmptyMessage(1);
					  }
			} catch (Exception e) {
				e.printStackTrace();
			}
	}

	public class messageCountReceiver extends BroadcastReceiver {  
		@Override  
		public void onReceive(Context context, Intent intent) {  
			try { 
		           if(intent.getAction()!=null){
		              getpersonmsg(); 
		           }

			} catch (Exception e) {
			} 
		 }  
	}
   
	/**
	 * The back key follows the same route as the header back button.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(Config.TO_CONTACT.equals("HOME")){
	           	startActivity(new Intent(this,MainActivity2.class));
	        	MainActivity2.currentTabIndex = 1;
	        	MainActivity2.isfromnotice = true;
			}else{
               startActivity(new Intent(this,MessageTopicActivity.class));
               GroupChatListActivity.this.finish();
			}
        	return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
	}
	
}
