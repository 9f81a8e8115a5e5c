/*
 * Screen for reporting an observation for the point passed in as the markerId extra. The point and
 * sample-number fields are filled from a single-choice dialog over mlist. The time field is filled
 * from a date dialog followed by a time dialog. The upload button posts a report to
 * /szyj/observe/report, built from the token, markerid and the time text. A server Code of 0
 * closes the screen with a success toast; other codes show the server's Message, while onStart and
 * the callbacks show and hide the progress dialog.
 */
package com.brinerex.hedaplatform.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.gson.Gson;
import com.brinerex.hedaplatform.R;
import com.brinerex.hedaplatform.unity.NetUtil;
import com.brinerex.hedaplatform.unity.T;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;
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

/** 
 * 检测上报
 *  */
public class WaterCheckUploadActivity extends BaseActivity {

    @ViewInject(R.id.iv_back)
    private ImageView ivBack;
    
    @ViewInject(R.id.tv_header_title)
    private TextView tvHeaderTitle;
    
    @ViewInject(R.id.iv_action)
    private ImageView ivAction;
    
    @ViewInject(R.id.bt_upload)
    private Button btUpload;
    
    @ViewInject(R.id.et_name)
    private EditText etName;
    
   @ViewInject(R.id.et_ph)
    private EditText etPh;
   
   @ViewInject(R.id.et_yl)
    private EditText etYl;
    
    @ViewInject(R.id.tv_point)
    private TextView tvPoint;
    
    @ViewInject(R.id.tv_No)
    private TextView tvNo;
    
    @ViewInject(R.id.tv_time)
    private TextView tvTime;
    
    /**
     * Point id read from the launching intent; it stays empty when there is no intent.
     */
    private String markerid = "";
    
    /**
     * Handle of the most recent request, cancelled in onDestroy.
     */
    private HttpHandler<String> httpHandler = null;
    
    private String[] item;
    
    private List<String> cyrList = new ArrayList<String>();
    
    private Gson gson = new Gson();
    
    private String checked = "";
    
    private SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
    
    /**
     * Choices offered by both selection dialogs. initData fills it with seven entries, 1 to 7,
     * before any dialog can open.
     */
    private List<String> mlist=new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_water_check_upload);
        ViewUtils.inject(this);
        // init writes to the header views, so it must run after inject has bound them.
        init();
        initData();
    }

    private void init() {
        tvHeaderTitle.setText("检测上报");
        ivAction.setImageResource(R.drawable.mapperson);
        ivAction.setVisibility(View.VISIBLE);
        Intent intent = getIntent();
        if (intent != null) {
            markerid = intent.getStringExtra("markerId");
        }
    }
    private void initData(){
    	mlist.add("1");
    	mlist.add("2");
    	mlist.add("3");
    	mlist.add("4");
    	mlist.add("5");
    	mlist.add("6");
    	mlist.add("7");
    	
    }
    /**
     * Posts the token, point_type observe and markerid as point_id to the info path resolved by
     * getUrl. On Code 0 it closes the screen with a success toast; otherwise it shows the server
     * Message. A reply that is not JSON is only printed.
     */
    private void getInfo() {
        try {
            RequestParams params = NetUtil.getJsonRequestParams();
            String myString =
                    new JSONStringer().object().key("Token").value(pref.getString("token", "")).key("point_type")
                            .value("observe").key("point_id").value(markerid).endObject().toString();
            params.setBodyEntity(new StringEntity(myString, "UTF-8"));
            httpHandler =
                    NetUtil.getHttpUtils().send(HttpMethod.POST, getUrl("/szyj/point/info.json"), params,
                            new RequestCallBack<String>() {

                                @Override
                                public void onSuccess(ResponseInfo<String> responseInfo) {
                                    stopProgressDialog();
                                    String data = responseInfo.result;
                                    try {
                                        JSONObject jsonObject = new JSONObject(data);
                                        int code = jsonObject.optInt("Code");
                                        if (code == 0) {
                                        	finish();
                                            T.showShort(WaterCheckUploadActivity.this, "上传成功");
                                        } else {
                                            T.showShort(WaterCheckUploadActivity.this, jsonObject.optString("Message"));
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
                                public void onFailure(HttpException e, String msg) {
                                    stopProgressDialog();
                                    T
                                            .showShort(WaterCheckUploadActivity.this, getResources()
                                                    .getString(R.string.network_error));
                                }
                            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the report body. op_id is markerid and observe_time is the current tvTime text. items
     * holds one JSON object string whose three fields are empty, and the remaining observe_ fields
     * are sent as empty strings.
     */
    private void upLoadLocation(){
    	try {
    		List<String> items=new ArrayList<String>();
    		JSONObject jsonObject= new JSONObject();
    		jsonObject.put("item_type", "");
    		jsonObject.put("item_id", "");
    		jsonObject.put("item_value", "");
    		items.add(jsonObject.toString());
            RequestParams params = NetUtil.getJsonRequestParams();
            String myString =
                    new JSONStringer().object().key("Token").value(pref.getString("token", "")).key("op_id")
                            .value(markerid).key("observe_time").value(tvTime.getText().toString()).key("items").value(items)
                            .key("observe_pic").value("").key("observe_xjbqj").value("").key("observe_xjbyl").value("")
                            .key("observe_isnormal").value("").endObject().toString();
            // The items list reaches the body as a quoted string with escaped inner quotes.
            // Dropping every backslash, plus the quote before [ and after ], makes items a bare
            // JSON array, e.g. "[{\"item_type\":\"\"...}]" becomes [{"item_type":""...}].
            params.setBodyEntity(new StringEntity(myString.replaceAll("\\\\", "").replace("\"[", "[").replace("]\"", "]"), "UTF-8"));
            httpHandler =
                    NetUtil.getHttpUtils().send(HttpMethod.POST, getUrl("/szyj/observe/report"), params,
                            new RequestCallBack<String>() {

                                @Override
                                public void onSuccess(ResponseInfo<String> responseInfo) {
                                    stopProgressDialog();
                                    String data = responseInfo.result;
                                    try {
                                        JSONObject jsonObject = new JSONObject(data);
                                        int code = jsonObject.optInt("Code");
                                        // Success closes the screen and then shows the toast,
                                        // using this activity as the context.
                                        if (code == 0) {
                                        	finish();
                                            T.showShort(WaterCheckUploadActivity.this, "上传成功");
                                        } else {
                                            T.showShort(WaterCheckUploadActivity.this, jsonObject.optString("Message"));
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        // Unlike getInfo, a reply that is not JSON also shows a
                                        // failure toast. Network errors go to onFailure instead.
                                        T.showShort(WaterCheckUploadActivity.this, "上传失败");
                                    }
                                }

                                @Override
                                public void onStart() {
                                    super.onStart();
                                    startProgressDialog("");
                                }

                                @Override
                                public void onFailure(HttpException e, String msg) {
                                    stopProgressDialog();
                                    T
                                            .showShort(WaterCheckUploadActivity.this, getResources()
                                                    .getString(R.string.network_error));
                                }
                            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Opens a 24-hour time dialog starting at the current time. On set, the minute is zero-padded
     * but the hour is not, so 9 and 5 give 9:05. The result is appended to the text before the
     * first space in tvTime, which keeps the date and replaces any earlier time.
     */
    private void getdatetime(){
    	final Calendar c = Calendar.getInstance();
		new TimePickerDialog(WaterCheckUploadActivity.this,
				new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
						String min=minute+"";
						if(minute<=9){
							min="0"+minute;
						}
						String date = tvTime.getText().toString().split(" ")[0];
						tvTime.setText(date + " " + hourOfDay + ":" + min);
					
					}
				}, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true).show();
    	
    }
    /**
     * Opens a date dialog starting today and writes yyyy-MM-dd into tvTime. monthOfYear is
     * zero-based, so 2 becomes 03, and single-digit days get a leading zero. The whole text is
     * overwritten, including any time already set.
     */
    private void getdate() {
		final Calendar c = Calendar.getInstance();
		new DatePickerDialog(WaterCheckUploadActivity.this,
				new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						String mon=monthOfYear+1+"";
						if(monthOfYear+1<=9){
							mon="0"+(monthOfYear+1);
						}
						String dom=dayOfMonth+"";
						if(dayOfMonth<=9){
							dom="0"+dayOfMonth;
						}
					     
					     tvTime.setText(year + "-" + (mon) + "-" + dom);
						}
				}, c.get(Calendar.YEAR), // 传入年份
				c.get(Calendar.MONTH), // 传入月份
				c.get(Calendar.DAY_OF_MONTH)).show();// 传入天数
		
	}
    /**
     * Shows a single-choice list over list with the first entry pre-checked. Tapping an entry
     * writes it into tv and closes the dialog. Touches outside do not close the dialog, so tv
     * changes only when an entry is tapped.
     */
    public void doNewVersionUpdate(String title,List<String> list,final TextView tv) {
		final String[] item=(String[]) list.toArray(new String[list.size()]);
		
		Dialog dialog = new AlertDialog.Builder(this)
				.setTitle(title)
				.setSingleChoiceItems(
						item, 0, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								tv.setText(item[which]);
								dialog.dismiss();
							}
						}).create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}
	/**
	 * Parses strTime with a new formatter built from formatType. Text whose start does not match
	 * the pattern throws ParseException to the caller.
	 */
	public static Date stringToDate(String strTime, String formatType)
			throws ParseException {

		SimpleDateFormat formatter = new SimpleDateFormat(formatType);
		Date date = null;
		date = formatter.parse(strTime);

		return date;
	}
	
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Cancels the last request still held, if one was sent, before the activity is torn down.
        if (httpHandler != null) {
            httpHandler.cancel();
        }
        super.onDestroy();
    }

    @OnClick({ R.id.iv_back,R.id.bt_upload,R.id.tv_point,R.id.tv_No,R.id.tv_time,})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.bt_upload:
                upLoadLocation();
                break;
            case R.id.tv_point:
                doNewVersionUpdate("巡查点",mlist,tvPoint);
                break;
            case R.id.tv_No:
                doNewVersionUpdate("样品编号",mlist,tvNo);
                break;
            // Both dialogs open together; the date dialog, shown last, sits on top. After it
            // writes the date, the time dialog appends the time to that date text.
            case R.id.tv_time:
                getdatetime();
                getdate();
                break;
        }
    }
}
