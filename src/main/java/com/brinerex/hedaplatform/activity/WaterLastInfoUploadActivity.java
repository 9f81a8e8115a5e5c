/*
 * Lets the user fill in a manual water sample record and post it to the server. onCreate sets up
 * the views and then builds the sampler names once, from the contact groups held in
 * ContactFragment.mList. The date, time and sampler fields are filled through picker dialogs
 * opened from the shared click handler; the other fields are sent as their text stands. The upload
 * button puts every field, plus the saved token, into one JSON body and posts it. The request
 * handle is kept so onDestroy can cancel it.
 */
package com.brinerex.hedaplatform.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brinerex.hedaplatform.R;
import com.brinerex.hedaplatform.fragment.ContactFragment;
import com.brinerex.hedaplatform.model.Contact;
import com.brinerex.hedaplatform.model.ContactGroup;
import com.brinerex.hedaplatform.unity.NetUtil;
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

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class WaterLastInfoUploadActivity extends BaseActivity {

	@ViewInject(R.id.iv_back)
	private ImageView ivBack;

	@ViewInject(R.id.tv_check_date)
	private TextView tvCheckDate;
	@ViewInject(R.id.tv_check_time)
	private TextView tvCheckTime;
	@ViewInject(R.id.tv_time)
	private TextView tvTime;
	@ViewInject(R.id.tv_header_title)
	private TextView tvHeaderTitle;
	@ViewInject(R.id.tv_Cyr)
	private TextView tvCyr;

	@ViewInject(R.id.tv_name)
	private TextView tvName;
	@ViewInject(R.id.tv_style)
	private TextView tvStyle;
	@ViewInject(R.id.tv_yul)
	private TextView tvYul;
	@ViewInject(R.id.tv_no)
	private TextView tvNo;
	@ViewInject(R.id.tv_ph)
	private TextView tvPh;
	@ViewInject(R.id.tv_zd)
	private TextView tvZd;
	@ViewInject(R.id.tv_Jyr)
	private TextView tvJyr;
	
	@ViewInject(R.id.bt_cancel)
	private Button btCancel;
	@ViewInject(R.id.bt_upload)
	private Button btUpload;
	/**
	 * Holds the request started by the last upload, so onDestroy can cancel it; it stays null
	 * until the first upload.
	 */
	private HttpHandler<String> httpHandler = null;
	/**
	 * A copy of cyrList made in init; the sampler dialog reads only this array.
	 */
	private String[] item;
	private List<String> cyrList = new ArrayList<String>();
	private Gson gson = new Gson();
	/**
	 * The name tapped in the sampler dialog; empty means no row was tapped since the dialog last
	 * opened.
	 */
	private String checked = "";
	private SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_water_last_info);
		ViewUtils.inject(this);
		init();
	}

	private void init() {
		tvHeaderTitle.setText("近一次记录");
		// The list must be filled before it is copied into item, or the dialog would show no rows.
		getcyrList();
		item = cyrList.toArray(new String[cyrList.size()]);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * 上传采样记录到服务器
	 */
	private void upLoadLocation() {
		try {
			RequestParams params = NetUtil.getJsonRequestParams();
			// JcDate is the picked date parsed at local midnight, with milliseconds divided by
			// 1000 and cast to int seconds; JcTime goes as its "H:mm" text. An empty or malformed
			// date makes stringToDate throw, and the outer catch then stops the upload silently.
			String jsonContent = new JSONStringer()
					.object()
					.key("Token")
					.value(pref.getString("token", ""))

					.key("JcDate")
					.value((int) (stringToDate(tvCheckDate.getText().toString(), "yyyy-MM-dd").getTime() / 1000))

					.key("JcTime")
					.value(tvCheckTime.getText().toString())
					 .key("Zd")
					.value(tvZd.getText().toString())
					
					
					.key("Yul")
					.value(tvYul.getText().toString())
					.key("Ph")
					.value(tvPh.getText().toString())
					
					.key("Cyr")
					.value(tvCyr.getText().toString())
					.key("Jlr")
					.value(tvJyr.getText().toString())
					.key("Jcd")
					.value(tvNo.getText().toString())
					
					.endObject().toString();
			// UTF-8 keeps non-ASCII field text, such as names, intact in the body.
			params.setBodyEntity(new StringEntity(jsonContent, "UTF-8"));
			httpHandler = NetUtil
					.getHttpUtils()
					.send(HttpRequest.HttpMethod.POST,
							getUrl("/hd/manualsample/save.json"), params,
							new RequestCallBack<String>() {

								@Override
								public void onSuccess(ResponseInfo<String> rsponseInfo) {
									// Both outcomes close the progress dialog opened in onStart.
									// Code 0 means saved and closes the screen; any other code
									// shows the server's Message, and a body that is not JSON
									// shows the failure toast.
									stopProgressDialog();
									String data = rsponseInfo.result;
									try {
										JSONObject jsonData = new JSONObject(
												data);
										int code = jsonData
												.optInt("Code");
										if (code == 0) {
											finish();
											T.showShort(
													WaterLastInfoUploadActivity.this,
													"上传成功");
										} else {
											T.showShort(
													WaterLastInfoUploadActivity.this,
													jsonData.optString("Message"));
										}
									} catch (JSONException e) {
										e.printStackTrace();
										T.showShort(WaterLastInfoUploadActivity.this, "上传失败");
									}
								}

								@Override
								public void onStart() {
									super.onStart();
									// Runs before the request goes out, so the progress dialog
									// covers the whole wait.
									startProgressDialog("");
								}

								@Override
								public void onFailure(HttpException error,
										String msg) {
									stopProgressDialog();
									// Transport failures show only the generic network error text;
									// the screen stays open so the user can retry.
									T
											.showShort(
													WaterLastInfoUploadActivity.this,
													getResources()
															.getString(
																	R.string.network_error));
								}
							});
		} catch (Exception e) {
			// Parse and JSON-building errors land here before anything is sent, so the user gets
			// no message.
			e.printStackTrace();
		}
	}

	@OnClick({ R.id.iv_back, R.id.bt_cancel, R.id.bt_upload,
			R.id.tv_check_date, R.id.tv_check_time, R.id.tv_Cyr })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;

		case R.id.bt_upload:
			upLoadLocation();
			break;

		// Tapping the sampler field opens the single-choice sampler dialog.
		case R.id.tv_Cyr:
			doNewVersionUpdate();
			break;
		case R.id.tv_check_date:
			getdate();
			break;
		case R.id.tv_check_time:
			getdatetime();
			break;
		case R.id.bt_cancel:
			finish();
			break;
		}

	}

	private void getdatetime() {
		Calendar c = Calendar.getInstance();
		new TimePickerDialog(WaterLastInfoUploadActivity.this,
				new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker view, int hourOfDay,
							int minute) {
						// Only the minute is padded, so 9 hours 5 minutes shows "9:05". The picker
						// is 24-hour, so hours run 0 to 23.
						String min = minute + "";
						if (minute <= 9) {
							min = "0" + minute;
						}
						tvCheckTime.setText(hourOfDay + ":" + min);
					}
				}, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true)
				.show();
	}

	private void getdate() {
		Calendar c = Calendar.getInstance();
		new DatePickerDialog(WaterLastInfoUploadActivity.this,
				new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						// DatePicker months are 0-based, hence the +1. Month index 2, day 7 gives
						// "03-07", which keeps the text in the yyyy-MM-dd form that the upload
						// parses.
						String mon = (monthOfYear + 1) + "";
						if ((monthOfYear + 1) <= 9) {
							mon = "0" + (monthOfYear + 1);
						}
						String dom = dayOfMonth + "";
						if (dayOfMonth <= 9) {
							dom = "0" + dayOfMonth;
						}

						tvCheckDate.setText(year + "-" + mon + "-" + dom);
					}
				}, c.get(Calendar.YEAR), c.get(Calendar.MONTH),
				c.get(Calendar.DAY_OF_MONTH)).show();
	}

	/**
	 * Each group's user field is a JSON list of contacts; only contacts with dutyId 99 are added,
	 * by name. Empty or null lists are skipped, duplicate names are kept, and an empty mList gives
	 * an empty list.
	 */
	private void getcyrList() {
		cyrList.clear();
		for (ContactGroup contactGroup : ContactFragment.mList) {
			List<Contact> cList = new ArrayList<Contact>();
			cList = gson.fromJson(contactGroup.getUser(),
					new TypeToken<List<Contact>>() {
					}.getType());
			if (cList != null && cList.size() > 0) {
				for (Contact contact : cList) {
					if (contact.getDutyId() == 99) {
						cyrList.add(contact.getName());
					}
				}
			}
		}
	}

	public void doNewVersionUpdate() {
		checked = "";
		// Row 0 is shown as checked, but checked stays empty until a row is tapped. On OK, no tap
		// falls back to item[0]; with no samplers, tvCyr is left unchanged.
		Dialog dialog = new AlertDialog.Builder(this)
				.setTitle("选择采样人")
				.setSingleChoiceItems(item, 0,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								checked = item[which];
							}
						})

				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if ("".equals(checked)) {
							if (item.length > 0) {
								tvCyr.setText(item[0]);
							}
						} else {
							tvCyr.setText(checked);
						}
						dialog.dismiss();
					}
				}).create();

		// 点击对话框外部不可取消
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	// 将字符串转为日期类型
	public static Date stringToDate(String strTime, String formatType)
			throws ParseException {
		// A new formatter per call uses the device's default time zone; text that does not match
		// formatType throws ParseException to the caller.
		SimpleDateFormat formatter = new SimpleDateFormat(formatType);
		return formatter.parse(strTime);
	}

	@Override
	protected void onDestroy() {
		// Cancels any upload still pending when the screen is destroyed.
		if (httpHandler != null) {
			httpHandler.cancel();
		}
		super.onDestroy();
	}
}
