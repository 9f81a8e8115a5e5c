/*
 * Logs a user in with a mobile number and a one-time code sent to it. requestCode checks the
 * number and posts a code request, and a 60-second countdown keeps the request button disabled.
 * doLogin posts the number and code and gets back the list of systems open to that number. With
 * one system, doLoginPost trades its Cid for a token whose fields and Exts settings go into a
 * TokenCount and AppSettings. With several, the list is stored as JSON and CheckSystemActivity is
 * opened instead. onDestroy cancels the two request handles and the timer.
 */
package com.brinerex.hedaplatform.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.brinerex.hedaplatform.R;
import com.brinerex.hedaplatform.application.AppSettings;
import com.brinerex.hedaplatform.application.ExitApplication;
import com.brinerex.hedaplatform.model.TokenCount;
import com.brinerex.hedaplatform.unity.Common;
import com.brinerex.hedaplatform.unity.NetUtil;
import com.brinerex.hedaplatform.unity.StringUtil;
import com.brinerex.hedaplatform.unity.T;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * Uses pref, editor and the progress-dialog methods inherited from BaseActivity without
 * qualification.
 */
public class LoginActivity extends BaseActivity {

	/**
	 * The four views are bound by ViewUtils.inject in onCreate and stay null until that call, so
	 * nothing may use them earlier.
	 */
	@ViewInject(R.id.et_user)
	private EditText etUser;
	@ViewInject(R.id.et_pwd)
	private EditText etPwd;
	@ViewInject(R.id.error_msg)
	private TextView errMsg;
	@ViewInject(R.id.btn_request_code)
	private Button requestCodeBtn;

	/**
	 * Shared by the login request and the token request; doLoginPost overwrites it, so onDestroy
	 * cancels only the later of the two.
	 */
	private HttpHandler<String> httpHandler = null;
	/**
	 * Kept only so onDestroy can cancel a code request still in flight.
	 */
	private HttpHandler<String> httpHandler2 = null;
    private Context mContext;
	private int seconds = 60;
	private Common common = new Common();
    /**
     * The same name goes to onPageStart in onResume and onPageEnd in onPause, so the two analytics
     * calls pair up.
     */
    private String mPageName ="login";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		ViewUtils.inject(this);//注入view和事件
        mContext = this;
		common.isConnect(getUrl(""), this);
		// When the isJGSuccess flag is absent, the default false means postjgIdEX is called; once
		// the flag is true the call is skipped.
		boolean ruccess = pref.getBoolean("isJGSuccess", false);
		if (!ruccess) {
			common.postjgIdEX(this);
		}
	}
	
	private void requestCode() {
		// Hiding errMsg first clears any earlier message. An empty number shows error_phone_null,
		// a pattern mismatch shows error_phone, and either one returns without sending.
		errMsg.setVisibility(View.GONE);
		String user = etUser.getText().toString();
		if(!StringUtil.isNotEmpty(user)) {
			errMsg.setText(R.string.error_phone_null);
			errMsg.setVisibility(View.VISIBLE);
			return;
		}
		if(!isMobileNO(user)) {
			errMsg.setText(R.string.error_phone);
			errMsg.setVisibility(View.VISIBLE);
			return;
		}
		verify();
	}

	
	/**
	 * Matches exactly 11 digits: a 1, then 3, 4, 5, 7 or 8, then nine more digits. "13812345678"
	 * passes, "12812345678" fails on its second digit, and "1381234567" has only ten digits and
	 * fails. Spaces anywhere also fail because matches() tests the whole string.
	 */
	public static boolean isMobileNO(String mobiles) {
		Pattern pattern = Pattern
				.compile("^((13[0-9])|(15[0-9])|(14[0-9])|(18[0-9])|(17[0-9]))\\d{8}$");

		Matcher matcher = pattern.matcher(mobiles);

		return matcher.matches();
	};

	@OnClick({R.id.btn_request_code,R.id.btn_login,R.id.iv_question })
	public void onClick(View v) {
		switch (v.getId()) {
            case R.id.btn_request_code:
                requestCode();
                break;
            case R.id.btn_login:
                // Before every login attempt, including ones validation will reject, this sends an
                // analytics "click" event with fixed attributes and the value 12000.
                errMsg.setVisibility(View.GONE);
                //有值传递
                Map<String,String> map_value = new HashMap<String, String>();
                map_value.put("type","popular");
                map_value.put("artist","JJLin");
                MobclickAgent.onEventValue(this,"click",map_value,12000);
                doLogin();
                break;
            case R.id.iv_question:
                Intent intent = new Intent(LoginActivity.this,QuestionListActivity.class);
                startActivity(intent);
                break;
        }
	}
	/**
	 * 发送手机获取验证码
	 **/
	private void verify(){

        // Reads the field again rather than taking a parameter; requestCode, the only caller, has
        // already validated it.
        String user = etUser.getText().toString();
		try {
			RequestParams params = NetUtil.getJsonRequestParams();
			// The request body is {"Mobile": trimmed number}, encoded as UTF-8 JSON.
			String myString = new JSONStringer().object().key("Mobile").value(user.trim())
                    .endObject().toString();
			StringEntity entity = new StringEntity(myString, "UTF-8");
			params.setBodyEntity(entity);
            String url = "https://www.platform.example/service/1.1/app/verify/code";
			httpHandler2 = NetUtil.getHttpUtils().send(HttpRequest.HttpMethod.POST,
                    url, params, new RequestCallBack<String>() {
				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					stopProgressDialog();
					String data = responseInfo.result;
					try {
						JSONObject jsonObject = new JSONObject(data);
						int code = jsonObject.optInt("Code");
						// Code 0 means the code was sent, so the countdown starts and focus moves
						// to the code field. Any other code shows the server's Message and calls
						// onFinish directly, which only re-enables the button.
						if (code == 0) {
							timer.start();
							T.showShort(LoginActivity.this, "验证码已发送");
                            etPwd.requestFocus();
						} else {
                            T.showShort(LoginActivity.this, jsonObject.optString("Message"));
                            timer.onFinish();
						}
					} catch (JSONException e1) {
						// A body that is not JSON is only logged. The dialog is already closed and
						// the button keeps its current state.
						e1.printStackTrace();
					}
				}
				
				@Override
            	public void onStart() {
	        		super.onStart();
	                // The dialog opens when the request starts, and the success, failure and
	                // exception paths each close it.
	                startProgressDialog("");
	            }
				@Override
				public void onFailure(HttpException error, String msg) {
                	stopProgressDialog();
					T.showShort(LoginActivity.this, getResources().getString(R.string.network_error));
					timer.onFinish();
				}
			});
		}catch(Exception e) {
            // Covers failures while building or sending the request and resets the button the same
            // way a failed response does.
            stopProgressDialog();
			e.printStackTrace();
			timer.onFinish();
		}
	}

	/**
	 * 登录
	 **/
	private void doLogin() {
		// Declared final because the anonymous callback reads it to save the phone and to pass it
		// to doLoginPost.
		final String user = etUser.getText().toString();
		String pwd = etPwd.getText().toString();
        if(!StringUtil.isNotEmpty(user)) {
            errMsg.setVisibility(View.VISIBLE);
            errMsg.setText(R.string.error_phone_null);
            return;
        }
        if(!isMobileNO(user)) {
			errMsg.setText(R.string.error_phone);
			errMsg.setVisibility(View.VISIBLE);
			return;
		}
		// On top of the two number checks from requestCode, an empty code shows error_code and
		// stops here.
		if(!StringUtil.isNotEmpty(pwd)) {
            errMsg.setVisibility(View.VISIBLE);
			errMsg.setText(R.string.error_code);
			return;
		}
        try {
            RequestParams params = NetUtil.getJsonRequestParams();
            // The request body is {"Mobile": number, "Verify": code}, with both values trimmed.
            String myString = new JSONStringer().object().key("Mobile").value(user.trim()).key("Verify").value(pwd.trim())
                    .endObject().toString();
            StringEntity entity = new StringEntity(myString, "UTF-8");
            params.setBodyEntity(entity);
            String url = "https://www.platform.example/service/1.1/app/auth2";
            httpHandler = NetUtil.getHttpUtils().send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {

                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    stopProgressDialog();
                    String data = responseInfo.result;
                    try {
                        JSONObject jsonObject = new JSONObject(data);
                        int code = jsonObject.optInt("Code");
                        if (code == 0) {
                            // Response is an array of the systems this number can use. The phone
                            // is saved under "phone" only when the array has at least one entry.
                            JSONArray jsonArray = jsonObject.optJSONArray("Response");
                            if (jsonArray!=null && jsonArray.length()>0){
                                editor.putString("phone", user.trim());
                                editor.apply();
                                //若是1个系统直接登录
                                if(jsonArray.length()==1){
                                    try {
                                        // With exactly one system its Cid is used straight away.
                                        // An exception while building that request is only logged,
                                        // and the user stays on this screen.
                                        doLoginPost(user,jsonArray.getJSONObject(0).optString("Cid"));
                                    } catch (Exception e1) {
                                        e1.printStackTrace();
                                    }
                                }else{ //若是系统>1，去选择
                                    // Each entry stores Name as both its name and its app name,
                                    // plus its Cid. The list is saved as JSON under "TokenCount",
                                    // and this screen finishes after starting CheckSystemActivity.
                                    List<TokenCount> ls = new ArrayList<>();
                                    for (int i=0;i<jsonArray.length();i++){
                                        JSONObject json = jsonArray.getJSONObject(i);
                                        TokenCount token = new TokenCount();
                                        token.setName(json
                                                .optString("Name"));
                                        token.setCid(
                                                json.optString("Cid"));
                                        token.setAppName(json
                                                .optString("Name"));
                                        ls.add(token);
                                    }
                                    editor.putString("TokenCount", new Gson().toJson(ls));
                                    editor.apply();
                                    Intent intentss = new Intent(LoginActivity.this, CheckSystemActivity.class);
                                    startActivity(intentss);
                                    finish();
                                }
                            }else{ //若没有对应系统
                                // A missing or empty array with Code 0 shows this toast, and
                                // nothing is saved.
                                T.showShort(LoginActivity.this, "请先开通系统！");
                            }
                        } else {
                            // A non-zero code puts the server's Message in errMsg inline rather
                            // than in a toast.
                            errMsg.setVisibility(View.VISIBLE);
                            errMsg.setText(jsonObject.optString("Message"));
                        }
                    } catch (JSONException e1) {
                        // JSONException, including one thrown by getJSONObject inside the loop, is
                        // only logged and leaves the user here.
                        e1.printStackTrace();
                    }
                }

                @Override
                public void onStart() {
                    super.onStart();
                    startProgressDialog("");
                }
                @Override
                public void onFailure(HttpException error, String msg) {
                    stopProgressDialog();
                    T.showShort(LoginActivity.this, getResources().getString(R.string.network_error));
                }
            });
        }catch(Exception e) {
            // A failure while building the request is only logged; the user sees no message.
            e.printStackTrace();
        }
	}

    /**
     * Unlike the other two requests, its callback has no onStart override, so no progress dialog
     * appears while it runs. doLogin closed its own dialog before calling this.
     */
    private void doLoginPost(final String user,String cid) throws Exception {
        RequestParams params = NetUtil.getJsonRequestParams();
        String myString = new JSONStringer().object().key("Mobile").value(user.trim()).key("Cid").value(cid)
                .endObject().toString();
        StringEntity entity = new StringEntity(myString, "UTF-8");
        params.setBodyEntity(entity);
        String url = "https://www.platform.example/service/1.1/app/auth2/token";
        // Overwrites httpHandler, so onDestroy cancels this token request rather than the finished
        // auth2 one.
        httpHandler = NetUtil.getHttpUtils().send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                stopProgressDialog();
                String data = responseInfo.result;
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    int code = jsonObject.optInt("Code");
                    if (code == 0) {
                        // getJSONObject throws if Response is missing or is not an object. The
                        // catch below then shows network_error.
                        JSONObject json = jsonObject.getJSONObject("Response");
                        TokenCount tokenCount = new TokenCount();
                        tokenCount.setName(json.optString("Name"));
                        tokenCount.setCid(json.optString("Cid"));
                        tokenCount.setToken(json.optString("Token"));
                        tokenCount.setSn(json.optString("Sn"));
                        tokenCount.setDomain(json.optString("Domain"));
                        // Domain goes into AppSettings as well as tokenCount, and is an empty
                        // string if the key is absent.
                        AppSettings.getAppSetting(LoginActivity.this).Domain
                                .set(json.optString("Domain"));
                        tokenCount.setAppId(json.optString("AppId"));
                        tokenCount.setAppName(json.optString("AppName"));
                        // Exts is kept whole as a string, then read as an object for single
                        // settings. If Exts holds a JSON string rather than an object,
                        // optJSONObject returns null and the whole block below is skipped.
                        tokenCount.setExts(json.optString("Exts"));
                        JSONObject ExtsObject = json.optJSONObject("Exts");

                        if(ExtsObject !=null){
                            // optString never returns null; a missing key gives "". optBoolean
                            // accepts true/false or the strings "true"/"false". Any other value
                            // is read as false.
                            if(ExtsObject.optString("isnative")!=null&&!"".equals(ExtsObject.optString("isnative"))){
                                // For example, {"isnative": true} gives true, {"isnative": "yes"}
                                // gives false, and a missing key takes the else branch and also
                                // gives false.
                                tokenCount.setIsnative(ExtsObject.optBoolean("isnative"));
                            }else{
                                tokenCount.setIsnative(false);
                            }
                            // appurl, doman_lan and appurl_lan each set both tokenCount and the
                            // matching AppSettings entry, and only when non-empty. An empty or
                            // missing value leaves that AppSettings entry as it was.
                            if(ExtsObject.optString("appurl")!=null&&!"".equals(ExtsObject.optString("appurl"))){
                                tokenCount.setAppurl(ExtsObject.optString("appurl"));
                                AppSettings.getAppSetting(LoginActivity.this).Scada
                                        .set(ExtsObject.optString("appurl"));
                            }
                            if(ExtsObject.optString("doman_lan")!=null&&!"".equals(ExtsObject.optString("doman_lan"))){
                                tokenCount.setDoman_lan(ExtsObject.optString("doman_lan"));
                                AppSettings.getAppSetting(LoginActivity.this).DomainLan
                                        .set(ExtsObject.optString("doman_lan"));
                            }
                            if(ExtsObject.optString("appurl_lan")!=null&&!"".equals(ExtsObject.optString("appurl_lan"))){
                                tokenCount.setAppurl_lan(ExtsObject.optString("appurl_lan"));
                                AppSettings.getAppSetting(LoginActivity.this).ScadaLan
                                        .set(ExtsObject.optString("appurl_lan"));
                            }

                            // These four settings go only into tokenCount. Each is copied only
                            // when its optString value is non-empty.
                            if(!TextUtils.isEmpty(ExtsObject.optString("implUrl"))){
                                tokenCount.setImplUrl(ExtsObject.optString("implUrl"));
                            }
                            if(!TextUtils.isEmpty(ExtsObject.optString("menuColumn"))){
                                tokenCount.setMenuColumn(ExtsObject.getString("menuColumn"));
                            }
                            if(!TextUtils.isEmpty(ExtsObject.optString("hideMenu"))){
                                tokenCount.setHideMenu(ExtsObject.getString("hideMenu"));
                            }
                            if(!TextUtils.isEmpty(ExtsObject.optString("hideContact"))){
                                tokenCount.setHideContact(ExtsObject.getString("hideContact"));
                            }

                        }

                        // Reached only when Code is 0 and Response parsed as an object. The filled
                        // TokenCount is passed to common.saveLogin before toMainActivity.
                        common.saveLogin(LoginActivity.this,tokenCount);
                        common.toMainActivity(LoginActivity.this);
                    } else {
                        T.showShort(LoginActivity.this, jsonObject.optString("Message"));
                    }
                } catch (Exception e2) {
                    // Any exception while parsing shows the same network_error toast as a failed
                    // request, even though the network call succeeded.
                    e2.printStackTrace();
                    T.showShort(LoginActivity.this, getResources().getString(R.string.network_error));
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                stopProgressDialog();
                T.showShort(LoginActivity.this, getResources().getString(R.string.network_error));
            }
        });
    }

	/**
	 * 获取验证码的倒计时
	 */
	private CountDownTimer timer = new CountDownTimer(60000, 1000) {
		// Runs for 60000 ms with a tick every 1000 ms. Each tick disables the button and shows
		// whole seconds left; 42500 ms remaining shows 42 because integer division drops the
		// fraction.
		@Override
		public void onTick(long millisUntilFinished) {
			requestCodeBtn.setEnabled(false);
			requestCodeBtn.setText("剩余(" + millisUntilFinished / 1000 + ")秒");
		}

		/**
		 * 计时完毕时触发
		 */
		@Override
		public void onFinish() {
			// Also called directly from verify after a failure to reset the button. It does not
			// cancel a running countdown.
			requestCodeBtn.setEnabled(true);
			requestCodeBtn.setText("获取验证码");
		}

	};


	@Override
	protected void onDestroy() {
		// Cancelling both requests and the timer keeps callbacks and ticks from updating views
		// after the activity is destroyed.
		if (httpHandler != null) {
			httpHandler.cancel();
		}
		if (httpHandler2 != null) {
			httpHandler2.cancel();
		}
		timer.cancel();
		super.onDestroy();
	}

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(mPageName); //统计页面
        MobclickAgent.onResume(this);          //统计时长
        // Clears the code field on every return to this screen, so a code typed earlier has to be
        // entered again.
        etPwd.setText("");
        // Only shows a warning; the buttons stay usable with no network.
        if(!NetUtil.isNetworkAvailable(LoginActivity.this)){
            T.showShort(LoginActivity.this,  getResources().getString(R.string.network_none));
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes this screen and calls ExitApplication.exit. Returning true keeps the
        // default back handling from also running.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.finish();
            ExitApplication.getInstance().exit();
            return true;
        }
        return super.onKeyDown(keyCode, event);

    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the onPageStart and onResume calls made in onResume.
        MobclickAgent.onPageEnd(mPageName);
        MobclickAgent.onPause(this);
    }
}
