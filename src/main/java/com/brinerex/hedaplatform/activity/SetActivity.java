/*
 * Settings screen that switches the user's on-duty sign-in for a person and a car, registers a car
 * plate, stores notification preferences, and offers version check, feedback and logout. init
 * first fills the widgets from the stored run state and preferences, then attaches the listeners.
 * sign and carAuth post JSON to the server. Their callbacks write the outcome back into the shared
 * AppSettings run state and preferences, which other screens also read. Logout is allowed only
 * once the run state is Person_Off.
 */
package com.brinerex.hedaplatform.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brinerex.hedaplatform.R;
import com.brinerex.hedaplatform.application.AppSettings;
import com.brinerex.hedaplatform.application.ExitApplication;
import com.brinerex.hedaplatform.model.RunState;
import com.brinerex.hedaplatform.unity.BaseUtil;
import com.brinerex.hedaplatform.unity.Common;
import com.brinerex.hedaplatform.unity.Config;
import com.brinerex.hedaplatform.unity.NetUtil;
import com.brinerex.hedaplatform.unity.StringUtil;
import com.brinerex.hedaplatform.unity.T;
import com.kyleduo.switchbutton.SwitchButton;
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

import java.io.File;

import org.apache.commons.lang.StringUtils;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/*
 * 系统设置
 */
public class SetActivity extends BaseActivity {

	@ViewInject(R.id.car_ed)
	private TextView carEd;
	@ViewInject(R.id.btn_car_reg)
	private Button carRegBtn;

	@ViewInject(R.id.switch_person)
	private SwitchButton personSwitchBtn;
	@ViewInject(R.id.switch_car)
	private SwitchButton carSwitchBtn;
	@ViewInject(R.id.switch_msg)
	private SwitchButton msgSwitchBtn;
	@ViewInject(R.id.switch_sound)
	private SwitchButton soundSwitchBtn;
	@ViewInject(R.id.switch_vibrate)
	private SwitchButton vibrateSwitchBtn;
	
	@ViewInject(R.id.tv_version)
	private TextView tvVersion;
	@ViewInject(R.id.tv_header_title)
	private TextView tvHeaderTitle;
	
	@ViewInject(R.id.rl_logout)
	private RelativeLayout rlLogout;
	@ViewInject(R.id.car_layout)
	private RelativeLayout carLayout;
	
	@ViewInject(R.id.rl_check_version)
	private RelativeLayout rl_check_version;
	
	
	/**
	 * Holds the in-flight sign request so onDestroy can cancel it.
	 */
	private HttpHandler<String> httpHandler = null;
	private HttpHandler<String> httpHandler2 = null;
	private HttpHandler<String> httpHandler3 = null;

	private Common common = new Common();
	
	/**
	 * Page name reported to the analytics page start and end calls in onResume and onPause.
	 */
	private String mPageName ="set_system";
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set);
		// Injection must follow setContentView so the @ViewInject fields resolve; init
		// dereferences them right after.
		ViewUtils.inject(this);
		init();
	}


	private void init() {
		
		// A static flag on MainActivity2 decides whether the version-check row is shown at all.
		if (MainActivity2.isShowVersion) {
			rl_check_version.setVisibility(View.VISIBLE);
		}else {
			rl_check_version.setVisibility(View.GONE);
		}
		
		tvHeaderTitle.setText("系统设置");
		carEd.setText(AppSettings.getAppSetting(this).CAR_NO.get());
		tvVersion.setText("当前版本 " +BaseUtil.getAppVersionName(this));
		
		// Any state other than Person_Off checks the person switch and reveals the car section.
		// Car_On also checks the car switch and enables plate editing. For example, Person_On
		// gives a checked person switch and an unchecked car switch.
		if (!AppSettings.getAppSetting(ExitApplication.getInstance()).getRunState().equals(RunState.Person_Off)) {
			personSwitchBtn.setChecked(true);
			carLayout.setVisibility(View.VISIBLE);
			if(AppSettings.getAppSetting(ExitApplication.getInstance()).getRunState().equals(RunState.Car_On)){
				carSwitchBtn.setChecked(true);
				carEd.setEnabled(true);
				carRegBtn.setEnabled(true);
			}
		}
		
		// Sound and vibrate default to true when never saved. Only the true case calls setChecked,
		// so a stored false leaves the layout's default.
		Boolean isSoundChecked = pref.getBoolean("isSoundChecked", true);
		if (isSoundChecked) {
			soundSwitchBtn.setChecked(true);
		}

		Boolean isVibrateChecked = pref.getBoolean("isVibrateChecked", true);
		if (isVibrateChecked) {
			vibrateSwitchBtn.setChecked(true);
		}
		// Registration lets ExitApplication.exit() in logout close this screen too.
		ExitApplication.getInstance().addActivity(this);

		// The switches above were set before any listener was attached, so restoring saved state
		// sends no sign request.
		personSwitchBtn
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// With no network (state 0) the switch is flipped back and a toast is
						// shown instead of sending a request.
						if (NetUtil.getNetworkState(SetActivity.this) == 0) {
							personSwitchBtn.setChecked(!isChecked);
							T.showShort(SetActivity.this, "网络连接不畅");
						} else {
							// The visible car section changes at once. The run state itself
							// changes only when the server answers the sign call with code 0.
							if (isChecked) {
								carLayout.setVisibility(View.VISIBLE);
								sign(Config.SIGN_TYPE_PERSON, pref.getString("token",""), 1);
							} else {
								carLayout.setVisibility(View.GONE);
								sign(Config.SIGN_TYPE_PERSON, pref.getString("token",""), 0);
							}
						}
					}
				});

		// The message switch defaults to false, unlike sound and vibrate, and is also set before
		// its listener is attached.
		msgSwitchBtn.setChecked(pref.getBoolean("isMsgChecked",false));
		msgSwitchBtn
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Each toggle is committed immediately, so the value survives even if the
						// screen is closed straight after.
						editor.putBoolean("isMsgChecked", isChecked);
						editor.commit();
					}
				});

		soundSwitchBtn
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						editor.putBoolean("isSoundChecked", isChecked);
						editor.commit();
					}
				});

		vibrateSwitchBtn
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						editor.putBoolean("isVibrateChecked", isChecked);
						editor.commit();
					}
				});
		
		carSwitchBtn
		.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(isChecked){
					carEd.setEnabled(true);
					carRegBtn.setEnabled(true);
					// Signing the car on needs both a plate and a car token, which exist only
					// after a successful carAuth. Without them the switch just enables the input.
					if (StringUtil.isNotEmpty(AppSettings.getAppSetting(SetActivity.this).CAR_NO.get()) && StringUtil.isNotEmpty(AppSettings.getAppSetting(SetActivity.this).CAR_TOKEN.get())) {
						sign(Config.SIGN_TYPE_CAR, AppSettings.getAppSetting(SetActivity.this).CAR_TOKEN.get(), 1);
					}
				}else{
					carEd.setEnabled(false);
					carRegBtn.setEnabled(false);
					// Signing off is always attempted; sign itself does nothing if the car token
					// is empty.
					sign(Config.SIGN_TYPE_CAR, AppSettings.getAppSetting(SetActivity.this).CAR_TOKEN.get(), 0);
				}
			}
		});

	}

	/**
	 * These record the latest request so the response callback knows how to interpret it. A second
	 * sign call before the first reply overwrites them.
	 */
	private String signType;
	private int signState;
	/**
	 * Skips silently when the token is empty. Otherwise it posts {"Token": token, "State": state}
	 * to /hd/obj/sign.json, with state 1 for on and 0 for off.
	 */
	public void sign(String type, String token, int state) {
		if(!StringUtils.isEmpty(token)){
			signType = type;
			signState = state;
			try {
				String url = getUrl("/hd/obj/sign.json");
				RequestParams params = NetUtil.getJsonRequestParams();
				
				String myString = new JSONStringer().object()
						.key("Token").value(token)
						.key("State").value(state).endObject()
						.toString();
				params.setBodyEntity(new StringEntity(myString, "UTF-8"));
				
				httpHandler = NetUtil.getHttpUtils().send(HttpRequest.HttpMethod.POST,
						url, params, new RequestCallBack<String>() {

							@Override
							public void onStart() {
								super.onStart();
								// The progress dialog opened here is closed in both onSuccess and
								// onFailure.
								startProgressDialog("");
							}

							@Override
							public void onSuccess(ResponseInfo<String> responseInfo) {
								stopProgressDialog();
								String data = responseInfo.result;
								try {
									JSONObject jsonObject = new JSONObject(data);
									int code = jsonObject.optInt("Code");
									// For the person type, state 1 gives Person_On and 0 gives
									// Person_Off. Any other type gives Car_On only when state is 1
									// and a plate is stored, else Person_On. For example, turning
									// the car switch off (state 0) leaves the user at Person_On.
									if(code == 0){
										if(Config.SIGN_TYPE_PERSON.equals(signType)){
											if(signState == 1){
												AppSettings.getAppSetting(ExitApplication.getInstance()).setRunState(RunState.Person_On);
											}else if(signState == 0){
												AppSettings.getAppSetting(ExitApplication.getInstance()).setRunState(RunState.Person_Off);
											}
										}else{
											String carNo = AppSettings.getAppSetting(ExitApplication.getInstance()).CAR_NO.get();
											AppSettings.getAppSetting(ExitApplication.getInstance()).setRunState(signState == 1 && StringUtil.isNotEmpty(carNo) ? RunState.Car_On : RunState.Person_On);
										}
									}else if(code == 99999){
										T.showShort(SetActivity.this, jsonObject.optString("Message"));
									}
								} catch (JSONException e) {
									e.printStackTrace();
									// An unparseable reply falls back to Person_Off.
									AppSettings.getAppSetting(ExitApplication.getInstance()).setRunState(RunState.Person_Off);
								}

							}

							@Override
							public void onFailure(HttpException e, String s) {
								stopProgressDialog();
								T.showShort(SetActivity.this, getResources().getString(R.string.network_error));
							}
						});
			} catch (Exception e) {
				e.printStackTrace();
				// A failure while building or sending the request also resets the run state to
				// Person_Off.
				AppSettings.getAppSetting(ExitApplication.getInstance()).setRunState(RunState.Person_Off);
			}
		}
	}
	
	/**
	 * Posts the login token and plate to /hd/user/auth.json. On code 0 it stores the returned car
	 * token in both the preference key "carToken" and AppSettings, plus the plate. No progress
	 * dialog is shown, and a network failure is silent.
	 */
	public void carAuth(final String carNo){

		try {

			RequestParams params = NetUtil.getJsonRequestParams();
			
			String myString = new JSONStringer().object()
					.key("Token").value(AppSettings.getAppSetting(ExitApplication.getInstance()).TOKEN.get())
					.key("Car").value(carNo).endObject()
					.toString();
			params.setBodyEntity(new StringEntity(myString, "UTF-8"));
			
			NetUtil.getHttpUtils().send(HttpRequest.HttpMethod.POST,
					getUrl("/hd/user/auth.json"), params,
					new RequestCallBack<String>() {

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							String data = responseInfo.result;
							try {
								JSONObject jsonObject = new JSONObject(data);
								int code = jsonObject.optInt("Code");
								if (code == 0) {
									String carToken = jsonObject.optJSONObject("Response").optString("Token");
									editor.putString("carToken", carToken);
									AppSettings.getAppSetting(SetActivity.this).CAR_TOKEN.set(carToken);
									// Saving the plate here is what later lets the car switch send
									// a sign-on request.
									AppSettings.getAppSetting(SetActivity.this).CAR_NO.set(carNo);
									editor.commit();
									T.showShort(SetActivity.this, "车辆上传成功");
								} else {
									T.showShort(SetActivity.this, "车辆上传失败");
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}

						}

						@Override
						public void onFailure(HttpException e, String s) {

						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@OnClick({ R.id.iv_back, R.id.iv_login_out, R.id.btn_car_reg,
			R.id.rl_logout, R.id.rl_feedback, R.id.rl_check_version})
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			MainActivity2.isfromnotice=false;
			break;
		// The header icon and the logout row share the same guard: the user must be off duty
		// first.
		case R.id.iv_login_out:
			if(!AppSettings.getAppSetting(ExitApplication.getInstance()).getRunState().equals(RunState.Person_Off)){
				T.showShort(SetActivity.this, "退出账户前，请先下班");
			}else{
				logout();
			}
			break;
		case R.id.rl_check_version:
			
			common.doNewVersionUpdate(this);
			
			break;
		case R.id.btn_car_reg:
			// An empty plate is rejected locally with a prompt instead of being sent.
			if(StringUtil.isNotEmpty(carEd.getText().toString())){
				carAuth(carEd.getText().toString());
			}else{
				T.showShort(SetActivity.this, "请输入车牌号");
			}
			break;
			
		case R.id.rl_logout:
			if(!AppSettings.getAppSetting(ExitApplication.getInstance()).getRunState().equals(RunState.Person_Off)){
				T.showShort(SetActivity.this, "退出账户前，请先下班");
			}else{
				logout();
		}
		break;
		case R.id.rl_feedback:
			Intent intent = new Intent(this, UserFeedbackActivity.class);
			startActivity(intent);
			break;
			
		default:
			break;
		}
	}

	/**
	 * Recurses into each subdirectory before testing the entry itself, so a directory can be
	 * deleted only once its contents are gone, since File.delete fails on non-empty directories.
	 * numDays is compared directly with lastModified milliseconds, so it acts as an absolute
	 * cutoff time. Any exception, including a null listing, ends the loop and returns the count so
	 * far, nested deletions included.
	 */
	private int clearCacheFolder(File dir, long numDays) {
		int deletedFiles = 0;
		if (dir != null && dir.isDirectory()) {
			try {
				for (File child : dir.listFiles()) {
					if (child.isDirectory()) {
						deletedFiles += clearCacheFolder(child, numDays);
					}
					if (child.lastModified() < numDays) {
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

	@Override
	protected void onDestroy() {
		// Cancelling pending requests keeps their callbacks from touching this finished activity.
		if (httpHandler != null) {
			httpHandler.cancel();
		}
		if(httpHandler2 != null){
			httpHandler2.cancel();
		}
		if(httpHandler3 != null){
			httpHandler3.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Asks for confirmation. On confirm it sends the id through Common, removes token, url, cid
	 * and name from preferences, starts the login screen, and closes every activity registered
	 * with ExitApplication. Cancel only dismisses.
	 */
	public void logout() {
		Dialog dialog = new AlertDialog.Builder(this)
				.setTitle("您确定要退出账号？")
				.setPositiveButton("确认",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								startProgressDialog("");
								common.postjgId(SetActivity.this);
								
								editor.remove("token");
								editor.remove("url");
								editor.remove("cid");
								editor.remove("name");
								// commit writes synchronously, so the cleared login data is stored
								// before the login screen starts.
								editor.commit();
								stopProgressDialog();

								Intent i = new Intent(SetActivity.this,
										LoginActivity.class);
								startActivity(i);
								// The login screen is started first, then the registered
								// activities, this one included, are closed.
								ExitApplication.getInstance().exit();
							}
						})
				.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).create();
		dialog.show();
	}
	/**
	 * Page and session analytics begin here and are ended in onPause, keeping each start paired
	 * with an end.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// 开始页面统计  
		MobclickAgent.onPageStart(mPageName);
		// 开始Session统计
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		// 结束页面统计
		MobclickAgent.onPageEnd(mPageName);
		// 结束session统计
		MobclickAgent.onPause(this);
	}
}
