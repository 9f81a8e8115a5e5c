/*
 * Shows one sampling point passed in by intent extras and lets the user fill in a water-quality
 * record, then posts it as JSON to the save endpoint. At creation, the sampler choices are
 * collected from the static contact groups in ContactFragment and frozen into the item array. The
 * check date defaults to today, and the recorder is the current user's contact name. The date and
 * time labels are set through picker dialogs and the sampler through a single-choice dialog. The
 * upload reads every value back from the labels. httpHandler holds the latest request so onDestroy
 * can cancel it.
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

public class WaterWriteDetailActivity extends BaseActivity {

    @ViewInject(R.id.tv_header_title)
    private TextView tvHeaderTitle;
    @ViewInject(R.id.iv_back)
    private ImageView ivBack;
    @ViewInject(R.id.tv_no)
    private TextView tvNo;
    @ViewInject(R.id.tv_style)
    private TextView tvStyle;
    @ViewInject(R.id.tv_name)
    private TextView tvName;
    @ViewInject(R.id.tv_time)
    private TextView tvTime;
    @ViewInject(R.id.tv_check_date)
    private TextView tvCheckDate;
    @ViewInject(R.id.tv_check_time)
    private TextView tvCheckTime;
    @ViewInject(R.id.tv_zd)
    private TextView tvZd;
    @ViewInject(R.id.tv_yul)
    private TextView tvYul;
    @ViewInject(R.id.tv_ph)
    private TextView tvPh;
    @ViewInject(R.id.tv_Cyr)
    private TextView tvCyr;
    @ViewInject(R.id.tv_Jyr)
    private TextView tvJyr;
    @ViewInject(R.id.bt_upload)
    private Button btUpload;
    @ViewInject(R.id.bt_cancel)
    private Button btCancel;

    /**
     * Set by each upload tap; only the most recent request is kept, and that is the one onDestroy
     * cancels.
     */
    private HttpHandler<String> httpHandler = null;
    private List<String> cyrList = new ArrayList<>();
    private Gson gson = new Gson();
    /**
     * Array copy of cyrList taken once in init; later changes to cyrList would not reach the
     * sampler dialog.
     */
    private String[] item;
    /**
     * Name tapped in the sampler dialog, or empty when nothing has been tapped since the dialog
     * opened.
     */
    private String checked = "";
    /**
     * Same pattern the upload passes to stringToDate, so the default date written in init parses
     * back without error.
     */
    private SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_water_write_detail);
        ViewUtils.inject(this);
        init();
    }

    private void init() {
        tvHeaderTitle.setText("水质上报");
        // Must run before the toArray on the next line, since item is a copy of cyrList at that
        // moment.
        getcyrList();
        item = cyrList.toArray(new String[cyrList.size()]);
        Intent i = getIntent();
        if (i != null) {
            Intent intent = getIntent();
            tvNo.setText(intent.getStringExtra("number"));
            tvStyle.setText(intent.getStringExtra("tp"));
            tvName.setText(intent.getStringExtra("nm"));
            tvTime.setText(intent.getStringExtra("date"));
        }
        // Only the date part is kept, so the upload later sends midnight of that day in the
        // device's default time zone.
        Date date = new Date(System.currentTimeMillis());
        String datetime = formatter.format(date);
        tvCheckDate.setText(datetime);
        // getName is called on the lookup result directly, so PERSONINFO must already hold an
        // entry for MainActivity2.uid when this screen opens.
        Contact contact = ContactFragment.PERSONINFO.get(MainActivity2.uid);
        tvJyr.setText(contact.getName());
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void upLoadLocation() {
        try {
            // Every field is read from the on-screen labels at tap time. The date label is parsed
            // with the yyyy-MM-dd pattern and its milliseconds are divided by 1000, so a getTime
            // of 1,500,000,000,000 becomes 1500000000. A label that fails to parse throws
            // ParseException, which the outer catch only prints, so no request is sent and no
            // message is shown.
            RequestParams params = NetUtil.getJsonRequestParams();
            // JcDate is sent as seconds since the epoch
            String myString = new JSONStringer().object().key("Token").value(pref.getString("token", ""))
                    .key("JcDate").value((int) (stringToDate(tvCheckDate.getText().toString(), "yyyy-MM-dd").getTime() / 1000)).key("JcTime").value(tvCheckTime.getText().toString())
                    .key("Zd").value(tvZd.getText().toString()).key("Yul").value(tvYul.getText().toString())
                    .key("Ph").value(tvPh.getText().toString()).key("Cyr").value(tvCyr.getText().toString())
                    .key("Jlr").value(tvJyr.getText().toString()).key("Jcd").value(tvNo.getText().toString())
                    .endObject()
                    .toString();
            // The body is encoded as UTF-8 so non-ASCII text in the labels reaches the server
            // intact.
            params.setBodyEntity(new StringEntity(myString, "UTF-8"));
            httpHandler = NetUtil.getHttpUtils().send(HttpRequest.HttpMethod.POST, getUrl("/hd/manualsample/save.json"),
                    params, new RequestCallBack<String>() {
                        @Override
                        public void onSuccess(ResponseInfo<String> responseInfo) {
                            stopProgressDialog();
                            String data = responseInfo.result;
                            try {
                                JSONObject jsonObject = new JSONObject(data);
                                int code = jsonObject.optInt("Code");
                                // Code 0 means saved and closes the screen; any other code leaves
                                // the form open and shows the server's Message text.
                                if (code == 0) {
                                    finish();
                                    T.showShort(WaterWriteDetailActivity.this, "上传成功");

                                } else {
                                    T.showShort(WaterWriteDetailActivity.this, jsonObject.optString("Message"));
                                }

                            } catch (JSONException e) {
                                // A reply body that is not valid JSON lands here and is reported
                                // to the user as an upload failure.
                                e.printStackTrace();
                                T.showShort(WaterWriteDetailActivity.this, "上传失败");
                            }
                        }

                        @Override
                        public void onStart() {
                            super.onStart();
                            // The progress dialog opened here is closed in both onSuccess and
                            // onFailure.
                            startProgressDialog("");
                        }

                        @Override
                        public void onFailure(HttpException e, String s) {
                            stopProgressDialog();
                            T.showShort(WaterWriteDetailActivity.this, getResources().getString(R.string.network_error));
                        }
                    });

        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * ViewUtils.inject binds this one handler to the six listed ids, so an id added to the switch
     * must also be added to this list.
     */
    @OnClick({R.id.iv_back, R.id.bt_upload, R.id.tv_Cyr, R.id.tv_check_date, R.id.tv_check_time, R.id.bt_cancel})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.bt_upload:
                upLoadLocation();
                break;
            case R.id.tv_Cyr:
                // Tapping the sampler label opens the single-choice picker rather than an editor.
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
            default:
                break;
        }
    }

    private void getdatetime() {
        Calendar c = Calendar.getInstance();
        // Opens in 24-hour mode at the current hour and minute.
        TimePickerDialog dp = new TimePickerDialog(this,

                new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hour, int minute) {
                        // Only the minute is padded: hour 9 and minute 5 give "9:05", while hour
                        // 14 and minute 30 give "14:30".
                        String min = minute + "";
                        if (minute <= 9)
                            min = "0" + minute;
                        tvCheckTime.setText(hour+":"+min);

                    }
                }, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true);
        dp.show();
    }

    private void getdate() {
        Calendar c = Calendar.getInstance();
        DatePickerDialog dp = new DatePickerDialog(this,
                new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // The picker's month is zero-based, so 1 is added before padding. Month
                        // index 2 and day 7 give "-03-07", matching the yyyy-MM-dd pattern the
                        // upload parses.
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
                c.get(Calendar.DAY_OF_MONTH));
        dp.show();
    }

    // collects the names of all contacts whose duty id is 99 (samplers)
    private void getcyrList() {
        cyrList.clear();
        for (ContactGroup contactGroup : ContactFragment.mList) {
            // Each group stores its members as a JSON array string. Groups that parse to null or
            // an empty list are skipped, and a name found in several groups is added once per
            // occurrence.
            List<Contact> myList = gson.fromJson(contactGroup.getUser(), new TypeToken<List<Contact>>() {
            }.getType());
            if ((myList != null) && (myList.size() > 0)) {
                for (Contact contact : myList) {
                    if (contact.getDutyId() == 99) {
                        cyrList.add(contact.getName());
                    }
                }
            }
        }
    }

    /**
     * Sampler picker. The first entry shows as selected, but checked stays "" until a tap, so OK
     * without tapping takes item[0]. checked is cleared at each opening.
     */
    public void doNewVersionUpdate() {
        checked = "";

        Dialog dialog = new AlertDialog.Builder(this)
                .setTitle("选择采样人")
                .setSingleChoiceItems(item, 0, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        checked = item[which];
                    }
                })
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if ("".equals(checked)) {
                            // With no samplers at all, OK leaves the label as it was.
                            if (item.length > 0) {
                                tvCyr.setText(item[0]);
                            }

                        } else {
                            tvCyr.setText(checked);
                        }
                        dialog.dismiss();
                    }
                })
                .create();
        // Only outside touches are blocked; there is no cancel button, so the dialog closes
        // through OK or the back key.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Builds a fresh SimpleDateFormat on each call with the default locale and time zone, and
     * passes any ParseException to the caller.
     */
    public static Date stringToDate(String strTime, String formatType)
            throws ParseException {
        SimpleDateFormat formatter = new SimpleDateFormat(formatType);
        Date date = formatter.parse(strTime);
        return date;
    }

    @Override
    protected void onDestroy() {
        // Null until the first upload tap; otherwise cancels the request that may still be
        // running.
        if (httpHandler != null) {
            httpHandler.cancel();
        }
        super.onDestroy();
    }


}
