/*
 * Lets the user choose which unit (identified by a Cid) to sign in to, from a list held in `list`
 * and shown through `SystemNameAdapter`. The list comes from the cached "TokenCount" JSON in
 * preferences when no token is stored, or otherwise from the getauth service via `refresh`.
 * Tapping an entry posts the phone number and that entry's Cid to the token service. The reply is
 * turned into a `TokenCount`, its domain and real-time addresses are written to `AppSettings`, and
 * the login is saved through `Common` before `toMainActivity` moves on. Only a launch from
 * MineFragment enables pull-to-refresh and the close button.
 */
package com.brinerex.hedaplatform.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.brinerex.hedaplatform.R;
import com.brinerex.hedaplatform.Service.MessageService;
import com.brinerex.hedaplatform.adapter.SystemNameAdapter;
import com.brinerex.hedaplatform.application.AppSettings;
import com.brinerex.hedaplatform.model.TokenCount;
import com.brinerex.hedaplatform.unity.Common;
import com.brinerex.hedaplatform.unity.NetUtil;
import com.brinerex.hedaplatform.unity.RequestCallBackImpl;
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
import java.util.List;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * 切换单位
 */
public class CheckSystemActivity extends BaseActivity {

	@ViewInject(R.id.lv_message)
	private PullToRefreshListView systemNamelist;
	@ViewInject(R.id.tv_header_title)
	private TextView tvHeaderTitle;
	@ViewInject(R.id.bt_action)
	private Button btAction;
	/**
	 * Backing list shared with the adapter; it is changed in place, so each change is followed by
	 * `notifyDataSetChanged`.
	 */
	private List<TokenCount> list;
	private SystemNameAdapter systemNameAdapter;
	private Intent fromIntent;

	private Common common = new Common();

	/**
	 * Set in the token success handler just before `toMainActivity` reads it; true when the chosen
	 * Cid differs from the "cid" held in preferences.
	 */
	private boolean ischanged = false;

	/**
	 * Holds only the most recently sent request, since each send overwrites it; `onDestroy`
	 * cancels that one.
	 */
	private HttpHandler<String> httpHandler = null;
	/**
	 * Page name reported to Umeng in `onResume` and `onPause`.
	 */
	private String mPageName = "change_system";
	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_system_check);
		ViewUtils.inject(this);
		init();
	}

	private void init() {
		fromIntent = getIntent();

		// The "from" extra decides the mode: "MineFragment" shows the close button and wires
		// pull-to-refresh to `refresh`; any other value, or none, disables pulling and hides the
		// button.
		if (fromIntent.getStringExtra("from") != null
				&& "MineFragment".equals(fromIntent.getStringExtra("from"))) {
			btAction.setVisibility(View.VISIBLE);
			systemNamelist
					.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
						@Override
						public void onRefresh(
								PullToRefreshBase<ListView> refreshView) {
							systemNamelist
									.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
							refresh();
						}
					});
		} else {
			systemNamelist.setMode(PullToRefreshBase.Mode.DISABLED);
			btAction.setVisibility(View.GONE);
		}
		tvHeaderTitle.setText("选择单位");

		list = new ArrayList<TokenCount>();

		systemNameAdapter = new SystemNameAdapter(this, list);
		systemNamelist.setAdapter(systemNameAdapter);
		systemNamelist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Any exception while building or sending the request is only printed, so the tap
				// then does nothing visible.
				try {
					RequestParams params = NetUtil.getJsonRequestParams();
					// The code treats position 1 as the first element of `list`. Tapping it sends
					// a body such as {"Mobile":"<stored phone>","Cid":"<that entry's Cid>"}.
					String myString = new JSONStringer()
							.object()
							.key("Mobile")
							.value(pref.getString("phone", "")) // 手机号码
							.key("Cid").value(list.get(position - 1).getCid())
							.endObject().toString();
					params.setBodyEntity(new StringEntity(myString, "UTF-8"));

					httpHandler = NetUtil.getHttpUtils().send(HttpRequest.HttpMethod.POST,
							"https://www.platform-host.example/service/1.1/app/auth2/token",
							params, new RequestCallBack<String>() {
								@Override
								public void onSuccess(
										ResponseInfo<String> responseInfo) {
									stopProgressDialog();
									String data = responseInfo.result;
									try {
										JSONObject jsonObject = new JSONObject(
												data);
										// `optInt` gives 0 when "Code" is absent, so only a
										// nonzero Code reaches the Message toast.
										int code = jsonObject.optInt("Code");
										if (code == 0) {
											JSONObject resp = jsonObject
													.getJSONObject("Response");
											TokenCount tokenCount = new TokenCount();
											tokenCount.setName(resp
													.optString("Name"));
											tokenCount.setCid(resp.optString("Cid"));
											tokenCount.setToken(resp.optString("Token"));
											tokenCount.setSn(resp.optString("Sn"));
											tokenCount.setDomain(resp.optString("Domain"));
											// The domain is saved to app settings here as well as
											// on the `TokenCount`, so it takes effect whether or
											// not "Exts" is present.
											AppSettings
													.getAppSetting(
															CheckSystemActivity.this).Domain
													.set(resp.optString("Domain"));
											tokenCount.setAppId(resp.optString("AppId"));
											tokenCount.setAppName(resp
													.optString("AppName"));
											tokenCount
													.setExts(resp
															.optString("Exts"));
											// "Exts" is kept as raw text above and parsed here as
											// an object. If it is missing or not an object,
											// `optJSONObject` returns null and none of the
											// extension fields below are set.
											JSONObject ExtsObject = resp
													.optJSONObject("Exts");
											if (ExtsObject != null) {
												// `optString` returns an empty string for a missing
												// key, so a missing or empty "isnative" falls to the
												// else branch and yields false.
												if (ExtsObject
														.optString("isnative") != null
														&& !""
																.equals(ExtsObject
																		.optString("isnative"))) {
													// optBoolean accepts true, false or those words as
													// strings; any other value is read as false.
													tokenCount
															.setIsnative(ExtsObject
																	.optBoolean("isnative"));
												} else {
													tokenCount
															.setIsnative(false);
												}

												if (ExtsObject
														.optString("appurl") != null
														&& !""
																.equals(ExtsObject
																		.optString("appurl"))) {
													// The Scada setting is written only when "appurl" is
													// non-empty; otherwise the value already in
													// `AppSettings` stays as it was. The same holds for
													// the two LAN settings below.
													tokenCount
															.setAppurl(ExtsObject
																	.optString("appurl"));
													// Scada实时地址
													AppSettings
															.getAppSetting(
																	CheckSystemActivity.this).Scada
															.set(ExtsObject
																	.optString("appurl"));
												}
												// 内网域名
												if ((ExtsObject
														.optString("doman_lan") != null)
														&& !""
																.equals(ExtsObject
																		.optString("doman_lan"))) {
													tokenCount
															.setDoman_lan(ExtsObject
																	.optString("doman_lan"));
													AppSettings
															.getAppSetting(
																	CheckSystemActivity.this).DomainLan
															.set(ExtsObject
																	.optString("doman_lan"));
												}
												// 内网实时地址
												if ((ExtsObject
														.optString("appurl_lan") != null)
														&& !""
																.equals(ExtsObject
																		.optString("appurl_lan"))) {
													tokenCount
															.setAppurl_lan(ExtsObject
																	.optString("appurl_lan"));
													AppSettings
															.getAppSetting(
																	CheckSystemActivity.this).ScadaLan
															.set(ExtsObject
																	.optString("appurl_lan"));
												}
												// These four keys are copied only when non-empty.
												// `getString` cannot throw here because the
												// `optString` check has already shown the key
												// exists.
												if (!TextUtils
														.isEmpty(ExtsObject
																.optString("implUrl"))) {
													tokenCount
															.setImplUrl(ExtsObject
																	.optString("implUrl"));
												}

												if (!TextUtils
														.isEmpty(ExtsObject
																.optString("menuColumn"))) {
													tokenCount
															.setMenuColumn(ExtsObject
																	.getString("menuColumn"));
												}

												if (!TextUtils
														.isEmpty(ExtsObject
																.optString("hideMenu"))) {
													tokenCount
															.setHideMenu(ExtsObject
																	.getString("hideMenu"));

												}

												if (!TextUtils
														.isEmpty(ExtsObject
																.optString("hideContact"))) {
													tokenCount
															.setHideContact(ExtsObject
																	.getString("hideContact"));

												}

											}

											// Compares against the "cid" in preferences as it
											// stands before `common.saveLogin` runs. For example,
											// stored "12" and picked "12" gives false, and picked
											// "15" gives true.
											if (pref.getString(
													"cid", "").equals(
													tokenCount.getCid())) {
												ischanged = false;
											} else {
												ischanged = true;
											}

											common.saveLogin(
													CheckSystemActivity.this,
													tokenCount);

											systemNameAdapter
													.notifyDataSetChanged();
											// Sets the shared `MessageService.isgetpersons` flag
											// before leaving this screen.
											MessageService.isgetpersons = true;
											toMainActivity();
										} else {
											T.showShort(
													CheckSystemActivity.this,
													jsonObject.optString("Message"));
										}

									} catch (Exception e) {
										// Any exception while parsing, including a missing
										// "Response" object that makes `getJSONObject` throw, is
										// shown as the network error toast.
										e.printStackTrace();
										T.showShort(
												CheckSystemActivity.this,
												getResources().getString(
														R.string.network_error));
									}
								}

								@Override
								public void onStart() {
									super.onStart();
									startProgressDialog("");
								}

								@Override
								public void onFailure(HttpException e,
										String msg) {
									stopProgressDialog();
									T.showShort(
											CheckSystemActivity.this,
											getResources().getString(
													R.string.network_error));
								}
							});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		// With no stored token, the list is filled from the cached "TokenCount" JSON without any
		// request; otherwise it is loaded from the server.
		if (TextUtils.isEmpty(pref.getString("token", ""))) {
			List<TokenCount> temp = new Gson().fromJson(
					pref.getString("TokenCount", ""),
					new TypeToken<List<TokenCount>>() {
					}.getType());
			list.addAll(temp);
			systemNameAdapter.notifyDataSetChanged();
		} else {
			refresh();
		}
	}

	@OnClick({ R.id.bt_action })
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.bt_action:
			// Closes the picker without choosing a unit and clears `MainActivity2.isfromnotice`.
			finish();
			MainActivity2.isfromnotice = false;
			break;
		default:
			break;
		}

	}

	/**
	 * The running `MainActivity2` instance is finished, and `ISCHANGESYSTEM` is set, only when the
	 * screen came from MineFragment and a different Cid was chosen. In every case `Common` opens
	 * the main screen and this activity finishes.
	 */
	private void toMainActivity() {
		if (fromIntent.getStringExtra("from") != null
				&& "MineFragment".equals(fromIntent.getStringExtra("from"))
				&& ischanged) {
			MainActivity2.ISCHANGESYSTEM = true;
			MainActivity2.instance.finish();
		}
		common.toMainActivity(this);
		finish();
	}

	/**
	 * Posts {"Mobile": phone, "Token": token} from preferences to getauth. The "Response" array
	 * then replaces the contents of `list`, and each entry's AppName serves as both name and app
	 * name.
	 */
	private void refresh() {
		try {
			RequestParams params = NetUtil.getJsonRequestParams();
			// 向JSONStringer对象中写入一个JSONObject对象
			String myString = new JSONStringer()
					.object()
					.key("Mobile")
					.value(pref.getString("phone", "")) // 手机号码
					.key("Token").value(pref.getString("token", ""))
					.endObject().toString();
			params.setBodyEntity(new StringEntity(myString, "UTF-8"));
			String url = "https://www.platform-host.example/service/1.1/app/getauth";
			httpHandler = NetUtil.getHttpUtils().send(HttpRequest.HttpMethod.POST, url,
					params, new RequestCallBackImpl<String>() {
						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							stopProgressDialog();
							String data = responseInfo.result;
							try {
								JSONObject jsonObject = new JSONObject(data);
								int code = jsonObject.optInt("Code");
								if (code == 0) {
									JSONArray jsonArray = jsonObject
											.optJSONArray("Response");
									// Cleared before refilling so repeated pulls do not duplicate
									// entries.
									list.clear();
									for (int i = 0; i < jsonArray.length(); i++) {
										JSONObject response = jsonArray
												.getJSONObject(i);
										TokenCount tokenCount = new TokenCount();
										tokenCount.setName(response
												.optString("AppName"));
										tokenCount.setCid(response
												.optString("Cid"));
										tokenCount.setAppName(response
												.optString("AppName"));
										list.add(tokenCount);
									}
									systemNameAdapter.notifyDataSetChanged();
									// `onRefreshComplete` runs on the success, error-code,
									// parse-error, failure and send-exception paths, so the pull
									// indicator is reset whichever way the request ends.
									systemNamelist.onRefreshComplete();
								} else {
									T.showShort(
											CheckSystemActivity.this,
											jsonObject.optString("Message"));
									systemNamelist.onRefreshComplete();
								}
							}

							catch (JSONException e) {
								e.printStackTrace();
								systemNamelist.onRefreshComplete();
							}
						}

						@Override
						public void onStart() {
							super.onStart();
							// The progress dialog shown here is closed in `onSuccess` and
							// `onFailure`.
							startProgressDialog("");
						}

						@Override
						public void onFailure(HttpException e, String msg) {
							stopProgressDialog();
							systemNamelist.onRefreshComplete();
							T.showShort(CheckSystemActivity.this,
									getResources().getString(
											R.string.network_error));
						}
					});
		} catch (Exception e) {
			systemNamelist.onRefreshComplete();
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Umeng page and session tracking here is paired with the calls in `onPause`.
		MobclickAgent.onPageStart(mPageName);
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(mPageName);
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		// Cancels the last request sent, if there is one, before the activity is torn down.
		if (httpHandler != null) {
			httpHandler.cancel();
		}
		super.onDestroy();
	}

}
