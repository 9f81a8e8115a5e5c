/*
 * Entry screen for one meter reading. On creation it takes "meterId" from the launching intent and
 * POSTs it to the reader/info endpoint, then fills in the serial, name, address, last reading date
 * and value, plus today's date. The add icon opens a multi-image picker that is capped at five
 * photos in total; picked photos are shown as thumbnails and kept in fList. The submit button
 * checks the entered reading and date, then POSTs them to reader/save. A success returns RESULT_OK
 * and finishes, and onDestroy cancels either request if it is still pending.
 */
package com.brinerex.hedaplatform.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brinerex.hedaplatform.R;
import com.brinerex.hedaplatform.application.AppSettings;
import com.brinerex.hedaplatform.unity.BaseUtil;
import com.brinerex.hedaplatform.unity.NetUtil;
import com.brinerex.hedaplatform.unity.StringUtil;
import com.brinerex.hedaplatform.unity.T;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * 抄表录入
 */
public class MeterReadAddActivity extends BaseActivity {

    @ViewInject(R.id.tv_sn)
    private TextView tvSn;
    @ViewInject(R.id.tv_name)
    private TextView tvName;
    @ViewInject(R.id.tv_address)
    private TextView tvAddress;
    @ViewInject(R.id.tv_last_date)
    private TextView tvLastDate;
    @ViewInject(R.id.tv_last_read)
    private TextView tvLastRead;
    @ViewInject(R.id.et_read)
    private EditText etRead;
    @ViewInject(R.id.tv_date)
    private TextView tvDate;
    @ViewInject(R.id.ll_image)
    private LinearLayout llImage;
    @ViewInject(R.id.iv_add)
    private ImageView ivAdd;
    /**
     * Cap on photos; showDialog asks the picker for only the remaining slots, computed from this
     * and fList's size.
     */
    private int maxImageNum = 5;
    // 图片封装为一个数组
    private List<File> fList = new ArrayList<File>();
    private List<String> pList = new ArrayList<>();
    BitmapUtils bitmapUtils;
    /**
     * Formats today's date for tvDate, and addMeater later sends that text as the "date" field.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Set from the "meterId" intent extra in init, before getData runs, and sent in both the info
     * and save requests.
     */
    private String meterId;
    /**
     * Handler of the reader/info request, kept so onDestroy can cancel it.
     */
    private HttpHandler<String> httpHandler = null;
    /**
     * Handler of the reader/save request, kept for the same reason.
     */
    private HttpHandler<String> httpHandler2 = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_meter_read_add);
        ViewUtils.inject(this);
        init();
    }

    @Override
    protected void onDestroy() {
        // Cancelling pending requests keeps their callbacks from updating views or finishing an
        // activity that is already being destroyed.
        if (httpHandler != null) {
            httpHandler.cancel();
        }
        if (httpHandler2 != null) {
            httpHandler2.cancel();
        }
        super.onDestroy();
    }

    private void init() {
        // Created before any picker result arrives, because onActivityResult uses it to load
        // thumbnails from file paths.
        bitmapUtils = new BitmapUtils(this);
        if (getIntent() != null) {
            meterId = getIntent().getStringExtra("meterId");
        }
        // Loading starts at once, so the meter details show up without any user action.
        getData();
    }

    private void getData() {
        try {
            RequestParams params = NetUtil.getJsonRequestParams();
            // Request body is {"Token": ..., "meterId": meterId}; the host comes from the
            // READER_ADDRESS app setting, and the path is fixed.
            String myString = new JSONStringer().object().key("Token").value("YOUR_TOKEN")
                    .key("meterId").value(meterId)
                    .endObject().toString();
            params.setBodyEntity(new StringEntity(myString, "UTF-8"));
            String url = "http://" + AppSettings.getAppSetting(getApplicationContext()).READER_ADDRESS.get() + "/fqjl/1.0/reader/info";
            httpHandler = NetUtil.getHttpUtils().send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {
                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    // onStart opened the progress dialog, so both the success and failure
                    // callbacks must close it.
                    stopProgressDialog();
                    String data = responseInfo.result;
                    Log.d("data", data);
                    try {
                        JSONObject jsonObject = new JSONObject(data);
                        int code = jsonObject.optInt("Code");
                        if (code == 0) {
                            JSONObject jResult = jsonObject.optJSONObject("Response");
                            tvSn.setText(jResult.optString("sn"));
                            tvName.setText(jResult.optString("name"));
                            tvAddress.setText(jResult.optString("addr"));
                            tvLastDate.setText(jResult.optString("lastDate"));
                            // The last reading is read as an int and given a cubic-metre suffix,
                            // e.g. "lastReader": 120 shows as "120m³".
                            tvLastRead.setText(jResult.optInt("lastReader") + "m³");
                            // Today's date is filled in only after a successful info response, and
                            // addMeater refuses to save while this text is empty.
                            tvDate.setText(sdf.format(new Date()));
                        } else if (code == 99999) {
                            T.showShort(MeterReadAddActivity.this, jsonObject.optString("Message"));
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
                    stopProgressDialog();
                    T.showShort(MeterReadAddActivity.this, getResources().getString(R.string.network_error));
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showDialog() {
        // The picker opens only while fewer than five photos are held. For example, with 2 already
        // picked it is asked for at most 5 − 2 = 3 more.
        if (fList.size() < 5) {
            Intent intent = new Intent(this, MultiImageSelectorActivity.class);
            // 是否显示调用相机拍照
            intent.putExtra("show_camera", true);
            // 最大图片选择数量
            intent.putExtra("max_select_count", maxImageNum - fList.size());
            // 选择模式
            intent.putExtra("select_count_mode", 1);
            // Request code 3 is the one onActivityResult checks for, to tell picker results apart.
            startActivityForResult(intent, 3);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are ignored when the picker is cancelled or the request code differs, so fList
        // and the thumbnails stay unchanged.
        if (resultCode == RESULT_OK && requestCode == 3) {
            // 获取返回的图片列表
            List<String> path = data.getStringArrayListExtra("select_result");

            for (int i = 0; i < path.size(); i++) {
                ImageView iv = new ImageView(this);
                bitmapUtils.display(iv, path.get(i));
                // Each thumbnail is inserted at index 0, ahead of the existing children, so within
                // one batch the last path ends up first.
                llImage.addView(iv, 0);
                // Thumbnails are 45dp squares, center-cropped, with an 8dp right margin, all
                // converted to pixels for this device.
                int width = BaseUtil.dip2px(this, 45);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, width);
                iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                params.setMargins(0, 0, BaseUtil.dip2px(this, 8), 0);
                iv.setLayoutParams(params);
                fList.add(new File(path.get(i)));
            }
            // The add icon hides once the total reaches five, e.g. 3 earlier plus 2 new, and is
            // shown again otherwise.
            if (fList.size() >= 5) {
                ivAdd.setVisibility(View.GONE);
            } else {
                ivAdd.setVisibility(View.VISIBLE);
            }
        }
    }



    /**
     * 抄表
     */
    public void addMeater() {
        String reader = etRead.getText().toString();
        String date = tvDate.getText().toString();
        // The reading is checked before the date, so only the first missing value is reported.
        if (!StringUtil.isNotEmpty(reader)) {
            T.showShort(this, "请填写本期抄表值");
        } else if (!StringUtil.isNotEmpty(date)) {
            T.showShort(this, "抄表日期为空");
        } else {
            try {
                RequestParams params = NetUtil.getJsonRequestParams();
                // The body carries Token, meterId, the date shown on screen, and the reading
                // exactly as typed.
                String myString = new JSONStringer().object().key("Token").value("YOUR_TOKEN")
                        .key("meterId").value(meterId)
                        .key("date").value(date)
                        .key("reader").value(reader)
                        .key("pictures").value("[]")
                        .endObject().toString();
                params.setBodyEntity(new StringEntity(myString, "UTF-8"));
                String url = "http://" + AppSettings.getAppSetting(getApplicationContext()).READER_ADDRESS.get() + "/fqjl/1.0/reader/save";
                httpHandler2 = NetUtil.getHttpUtils().send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        stopProgressDialog();
                        String data = responseInfo.result;
                        Log.d("save", "data: " + data);
                        try {
                            JSONObject jsonObject = new JSONObject(data);
                            int code = jsonObject.optInt("Code");
                            if (code == 0) {
                                // RESULT_OK tells the list screen, which started this one with
                                // request code 1, to clear its rows and fetch them again.
                                setResult(RESULT_OK);
                                finish();
                            } else if (code == 99999) {
                                T.showShort(MeterReadAddActivity.this, jsonObject.optString("Message"));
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
                        stopProgressDialog();
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * The GPS icon and the GPS text share one case, and both open MeterMapActivity.
     */
    @OnClick({R.id.iv_back,R.id.iv_add,R.id.iv_gps,R.id.tv_gps,R.id.btn_add})
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_back:
                finish();
                break;
            case R.id.iv_add:
                showDialog();
                break;
            case R.id.tv_gps:
            case R.id.iv_gps:
                Intent i = new Intent(this,MeterMapActivity.class);
                startActivity(i);
                break;
            case R.id.btn_add:
                addMeater();
                break;
        }
    }
}
