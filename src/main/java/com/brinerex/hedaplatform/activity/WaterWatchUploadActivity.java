/*
 * Collects a water observation report on one screen and posts it as a JSON body. The marker id
 * comes from the launching intent. The time text starts at the current minute and can be replaced
 * through a date picker that chains into a time picker. Picked photos are compressed into a local
 * folder and listed in a grid, and several text fields are filled from single-choice dialogs. The
 * upload button turns three radio groups into digits and sends them, with the token, marker id and
 * time text, to the observe report endpoint; a reply with Code 0 closes the screen.
 */
package com.brinerex.hedaplatform.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.gson.Gson;
import com.brinerex.hedaplatform.R;
import com.brinerex.hedaplatform.adapter.GridPhotoAdapter;
import com.brinerex.hedaplatform.unity.ImageUtils;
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

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class WaterWatchUploadActivity extends BaseActivity {
    @ViewInject(R.id.iv_back)
    private ImageView ivBack;
    @ViewInject(R.id.tv_header_title)
    private TextView tvHeaderTitle;
    @ViewInject(R.id.iv_action)
    private ImageView ivAction;
    @ViewInject(R.id.tv_point)
    private TextView tvPoint;
    @ViewInject(R.id.tv_time)
    private TextView tvTime;
    @ViewInject(R.id.gv_photo)
    private GridView gvPhoto;
    @ViewInject(R.id.tv_smell)
    private TextView tvSmell;
    @ViewInject(R.id.tv_smell_level)
    private TextView tvSmellLevel;
    @ViewInject(R.id.tv_color)
    private TextView tvColor;
    @ViewInject(R.id.tv_color_level)
    private TextView tvColorLevel;
    @ViewInject(R.id.tv_floater)
    private TextView tvFloater;
    @ViewInject(R.id.tv_floater_no)
    private TextView tvFloaterNo;
    @ViewInject(R.id.tv_fish)
    private TextView tvFish;
    @ViewInject(R.id.tv_fish_no)
    private TextView tvFishNo;
    @ViewInject(R.id.rg_qj)
    private RadioGroup rgQj;
    @ViewInject(R.id.rg_yl)
    private RadioGroup rgYl;
    @ViewInject(R.id.rg_yc)
    private RadioGroup rgYc;
    @ViewInject(R.id.bt_upload)
    private Button btUpload;

    /**
     * Holds only the handle of the most recent send, overwritten on each upload, so onDestroy can
     * cancel it; it stays null until the first request.
     */
    private HttpHandler<String> httpHandler = null;
    private Gson gson = new Gson();
    /**
     * Produces minute precision with no seconds, the same shape getdatetime builds by hand, so the
     * time text looks alike whichever way it was set.
     */
    private SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    /**
     * If the intent has no "markerId" extra, getStringExtra returns null and replaces this empty
     * default, and that null is what the upload sends as op_id.
     */
    private String markerid = "";
    /**
     * Holds paths of the compressed copies, not the picked originals; the grid adapter is given
     * this same list, so every add or remove must be followed by notifyDataSetChanged.
     */
    private List<String> photosList = new ArrayList<String>();
    private GridPhotoAdapter adapter;
    /**
     * Upper bound on photos; the grid click test and the picker's remaining count both read it.
     */
    private int photosize = 5;

    /**
     * Request code that onActivityResult matches to recognise the selector's reply.
     */
    private int REQUEST_IMAGE = 1111;
    /**
     * Ends with a separator so a file name can be appended directly when building a compressed
     * copy's path.
     */
    private String photo_tosend_path = Environment
            .getExternalStorageDirectory().getPath()
            + File.separator
            + "photo_watch"
            + File.separator;

    /**
     * year through minute carry the chosen date from the date dialog to the time dialog; month is
     * stored 1-based after onDateSet.
     */
    private int year;
    private int month;
    private int day;
    private int hour;
    private int minute;
    private File filepath = new File(photo_tosend_path);
    private ImageUtils imageUtils = new ImageUtils();
    /**
     * Option texts shared by every single-choice dialog, filled once by initData.
     */
    private List<String> mlist = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_water_watch_upload);
        ViewUtils.inject(this);

        // init reads injected views, so it has to run after ViewUtils.inject.
        init();
        initData();
    }

    private void init() {
        tvHeaderTitle.setText("观测上报");
        ivAction.setImageResource(R.drawable.mapperson);
        ivAction.setVisibility(View.VISIBLE);
        Intent intent = getIntent();
        // Without a "markerId" extra the marker id is null instead of an empty string.
        if (intent != null) {
            markerid = intent.getStringExtra("markerId");
        }

        // Seeds the time text with the current time, so an upload without using the pickers sends
        // the moment the screen opened.
        Date date = new Date(System.currentTimeMillis());
        String datetime = formatter.format(date);
        tvTime.setText(datetime);

        adapter = new GridPhotoAdapter(this, photosList, R.layout.item_grid_photo);
        gvPhoto.setAdapter(adapter);
        gvPhoto.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // A position equal to the list size is the cell after the last photo; it opens the
                // picker only while below photosize. With 3 photos, tapping position 3 calls
                // getphotos(3), which lets the selector return at most 2.
                if (position == photosList.size() && photosList.size() < photosize) {
                    if (photosList.size() == photosize) {
                        T.showShort(WaterWatchUploadActivity.this, "最多只能添加5张图片， 长按可以删除不需要的图片。");
                    } else {
                        getphotos(photosList.size());
                    }
                } else {
                    showImage(photosList.get(position), position);
                }
            }
        });

        gvPhoto.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                boolean flag = false;
                // A long press on the cell after the last photo, while below the cap, is not
                // consumed; any other position drops that path from the list and refreshes the
                // grid.
                if (i == photosList.size() && photosList.size() != photosize) {
                    flag = false;
                } else {
                    photosList.remove(i);
                    adapter.notifyDataSetChanged();
                    flag = true;
                }
                return flag;
            }
        });
    }

    private void initData() {
        // Gives each single-choice dialog seven options, "1" to "7".
        mlist.add("1");
        mlist.add("2");
        mlist.add("3");
        mlist.add("4");
        mlist.add("5");
        mlist.add("6");
        mlist.add("7");
    }

    private void getphotos(int size) {
        // Opens the selector with camera shown and a limit equal to the free slots; the extras are
        // read by the selector library by these keys.
        Intent intent = new Intent(this, MultiImageSelectorActivity.class);
        // whether show camera
        intent.putExtra("show_camera", true);
        // max select image amount
        intent.putExtra("max_select_count", photosize - size);
        // select mode
        intent.putExtra("select_count_mode", 1);
        // The reply arrives in onActivityResult under REQUEST_IMAGE.
        startActivityForResult(intent, REQUEST_IMAGE);
    }

    /**
     * Shows one photo in a full-screen dialog; tapping the image closes it, and the delete icon
     * removes the path at position from the grid and closes it.
     */
    private void showImage(String filepath, final int position) {
        final AlertDialog dlg = new AlertDialog.Builder(this, R.style.FullScreenDialog)
                .create();
        // The content view is set after show(), so the inflated item view replaces the dialog's
        // own layout.
        dlg.show();
        Window window = dlg.getWindow();
        window.setContentView(R.layout.activity_water_watch_upload);

        View view = LayoutInflater.from(this).inflate(R.layout.item_image, null);
        ImageView image = (ImageView) view.findViewById(R.id.iv_photo);
        ImageView delete = (ImageView) view.findViewById(R.id.iv_delete);
        // decodeFile returns null when the file cannot be decoded, which leaves the image view
        // empty.
        image.setImageBitmap(BitmapFactory.decodeFile(filepath));
        dlg.getWindow().setContentView(view);

        image.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dlg.dismiss();
            }
        });

        delete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // position was captured when the dialog opened and indexes photosList as it is
                // now.
                photosList.remove(position);
                adapter.notifyDataSetChanged();
                dlg.dismiss();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK reply to the image request is handled; a cancelled pick changes
        // nothing.
        if (requestCode == REQUEST_IMAGE) {
            if (resultCode == RESULT_OK) {
                // select_result holds the absolute paths the user picked, in selection order.
                List<String> path = data.getStringArrayListExtra("select_result");
                for (String s : path) {
                    File sf = new File(s);
                    // The copy name is the folder plus a temporary prefix plus the original name,
                    // so "IMG_1.jpg" becomes the photo folder path, then the prefix, then
                    // "IMG_1.jpg".
                    String newpath = photo_tosend_path + ImageUtils.getTempFileName() + sf.getName();
                    // A photo is added only once its compressed copy was written; a failure shows
                    // a toast with that file name and the loop moves on to the next pick.
                    try {
                        // 压缩图片
                        ImageUtils.createImageThumbnail(this, s, newpath, 600, 90);
                        photosList.add(newpath);
                    } catch (Exception e) {
                        T.showShort(this, "图片处理失败：" + sf.getName());
                    }
                }
                // One refresh after the loop updates the grid for the whole batch.
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void getInfo() {
        try {
            RequestParams params = NetUtil.getJsonRequestParams();
            String myString = new JSONStringer()
                    .object()
                    .key("Token").value(pref.getString("token", ""))
                    .key("point_type").value("observe")
                    .key("point_id").value(markerid)
                    .endObject().toString();
            params.setBodyEntity(new StringEntity(myString, "UTF-8"));
            httpHandler = NetUtil.getHttpUtils().send(HttpRequest.HttpMethod.POST,
                    getUrl("/szyj/point/info.json"), params,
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
                                    T.showShort(WaterWatchUploadActivity.this, "上传成功");
                                } else {
                                    T.showShort(WaterWatchUploadActivity.this, jsonObject.optString("Message"));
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
                            T.showShort(WaterWatchUploadActivity.this, getResources().getString(R.string.network_error));
                        }
                    }
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void upLoadLocation(int qj, int yl, int yc) {
        try {
            // items holds one JSON object text with empty item fields; it is turned into an array
            // in the body below.
            List<String> items = new ArrayList<>();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("item_type", "");
            jsonObject.put("item_id", "");
            jsonObject.put("item_value", "");
            items.add(jsonObject.toString());

            RequestParams params = NetUtil.getJsonRequestParams();
            // The radio digits are sent as strings, so qj of 1 goes out as "1".
            String myString = new JSONStringer()
                    .object()
                    .key("Token").value(pref.getString("token", ""))
                    .key("op_id").value(markerid)
                    .key("observe_time").value(tvTime.getText().toString())
                    .key("items").value(items)
                    .key("observe_pic").value("")
                    .key("observe_xjbqj").value(qj + "")
                    .key("observe_xjbyl").value(yl + "")
                    .key("observe_isnormal").value(yc + "")
                    .endObject().toString();
            // JSONStringer writes the list through toString as a quoted, escaped string, like
            // "[{\"item_type\":\"\",...}]"; deleting every backslash and the quotes around the
            // brackets turns it into the array [{"item_type":"",...}]. These replacements act on
            // the whole body, so any other value with a backslash or a quote beside a bracket is
            // changed too.
            params.setBodyEntity(new StringEntity(myString.replaceAll("\\\\", "").replace("\"[", "[").replace("]\"", "]"), "UTF-8"));
            // Replaces the handle kept for onDestroy with this request's.
            httpHandler = NetUtil.getHttpUtils().send(HttpRequest.HttpMethod.POST,
                    getUrl("/szyj/observe/report"), params,
                    new RequestCallBack<String>() {
                        @Override
                        public void onSuccess(ResponseInfo<String> responseInfo) {
                            stopProgressDialog();
                            String data = responseInfo.result;
                            try {
                                JSONObject jsonObject = new JSONObject(data);
                                // optInt yields 0 when Code is absent or not a number, so such a
                                // reply is also taken as success and closes the screen.
                                int code = jsonObject.optInt("Code");
                                if (code == 0) {
                                    finish();
                                    T.showShort(WaterWatchUploadActivity.this, "上传成功");
                                } else {
                                    T.showShort(WaterWatchUploadActivity.this, jsonObject.optString("Message"));
                                }
                            } catch (JSONException e) {
                                // A body that is not JSON leaves the outcome unknown, so the user
                                // is told it could not be confirmed and the screen stays open.
                                e.printStackTrace();
                                T.showShort(WaterWatchUploadActivity.this, "服务器返回异常，无法确认是否上传成功");
                            }
                        }

                        @Override
                        public void onStart() {
                            // The progress dialog shown here is closed on both success and
                            // failure.
                            super.onStart();
                            startProgressDialog("");
                        }

                        @Override
                        public void onFailure(HttpException e, String s) {
                            stopProgressDialog();
                            T.showShort(WaterWatchUploadActivity.this, getResources().getString(R.string.network_error));
                        }
                    }
            );
        } catch (Exception e) {
            // An error while building the body only prints; no request is sent and no progress
            // dialog appears.
            e.printStackTrace();
        }
    }

    private void getdatetime() {
        // 首先获取日历
        Calendar c = Calendar.getInstance();
        // 实例化TimePickerDialog
        TimePickerDialog pd = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay,
                                  int minute) {
                // Stores the picked time and formats it with the year, month and day kept by
                // onDateSet.
                WaterWatchUploadActivity.this.minute = minute;
                WaterWatchUploadActivity.this.hour = hourOfDay;
                String yea = year + "";
                String mon = "";
                // Each part except the year is padded to two digits by prefixing "0" when it is 9
                // or less; month 3, day 5, hour 9, minute 7 give "-03-05 09:07" after the year.
                if (month <= 9) {
                    mon = "0" + month;
                } else {
                    mon = month + "";
                }
                String day = "";
                if (WaterWatchUploadActivity.this.day <= 9) {
                    day = "0" + WaterWatchUploadActivity.this.day;
                } else {
                    day = WaterWatchUploadActivity.this.day + "";
                }
                String hou = "";
                if (hour <= 9) {
                    hou = "0" + hour;
                } else {
                    hou = hour + "";
                }
                String s = "";
                if (WaterWatchUploadActivity.this.minute <= 9) {
                    s = "0" + WaterWatchUploadActivity.this.minute;
                } else {
                    s = WaterWatchUploadActivity.this.minute + "";
                }
                tvTime.setText(yea + "-" + mon + "-" + day + " " + hou + ":" + s);
            }
        }, // 回调
                // 初始化
                c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE),
                true); // true表示采用24小时制
        pd.show();
    }

    /**
     * 获取日期
     */
    private void getdate() {
        // The dialog opens on today's date from this Calendar.
        Calendar c = Calendar.getInstance();
        year = c.get(Calendar.YEAR);
        // These preset values are never shown: the time dialog opens only from onDateSet, which
        // replaces year, month and day, and onTimeSet replaces hour and minute before formatting.
        month = 3;
        day = 5;
        hour = 11;
        minute = 12;

        DatePickerDialog dp = new DatePickerDialog(this,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year,
                                          int monthOfYear, int dayOfMonth) {
                        WaterWatchUploadActivity.this.year = year;
                        // DatePicker months are 0-based, so March arrives as 2 and is stored as 3
                        // for display.
                        WaterWatchUploadActivity.this.month = monthOfYear + 1;
                        WaterWatchUploadActivity.this.day = dayOfMonth;
                        // Chains straight into the time dialog, so a date alone never updates the
                        // text.
                        getdatetime();
                    }
                },
                c.get(Calendar.YEAR), c.get(Calendar.MONTH),
                c.get(Calendar.DAY_OF_MONTH));
        dp.show();
    }


    /**
     * 单选对话框，选中项写入tv
     */
    public void doNewVersionUpdate(String title, List<String> list, final TextView tv) {

        // Copies the options into an array so the click callback can map the tapped index to its
        // text.
        final String[] item = list.toArray(new String[list.size()]);

        // Index 0 is only shown as preselected; tv changes only when an option is actually tapped.
        Dialog dialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setSingleChoiceItems(item,
                        //默认选中的选项
                        0,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                tv.setText(item[which]);
                                dialog.dismiss();

                            }
                        })
                .create();

        // Taps outside do not close the dialog, but the back key still can, leaving tv unchanged.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    public static Date stringToDate(String strTime, String formatType)
            throws ParseException {
        // A new formatter per call means no format state is shared between calls; text that does
        // not match formatType throws ParseException to the caller.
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
        // Cancels only the last request sent, so a pending upload stops when the screen goes away.
        if (httpHandler != null) {
            httpHandler.cancel();
        }
        super.onDestroy();
    }

    @OnClick({
            R.id.iv_back,
            R.id.bt_upload,
            R.id.tv_point,
            R.id.tv_time,
            R.id.tv_smell,
            R.id.tv_smell_level,
            R.id.tv_color,
            R.id.tv_color_level,
            R.id.tv_floater,
            R.id.tv_floater_no,
            R.id.tv_fish,
            R.id.tv_fish_no
    })
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.bt_upload:
                int qj = 0, yl = 0, yc = 0;
                // getCheckedRadioButtonId returns -1 when nothing is checked, so an unchecked
                // group counts as the second option, 2.
                int jhh = rgQj.getCheckedRadioButtonId();
                if (jhh == R.id.up1) {
                    qj = 1;
                } else {
                    qj = 2;
                }

                int jhh1 = rgYl.getCheckedRadioButtonId();
                if (jhh1 == R.id.up2) {
                    yl = 1;
                } else {
                    yl = 2;
                }

                int jhh2 = rgYc.getCheckedRadioButtonId();
                if (jhh2 == R.id.usual) {
                    yc = 1;
                } else {
                    yc = 2;
                }

                // Each radio group goes out as one digit, 1 for the first option and 2 otherwise.
                upLoadLocation(qj, yl, yc);
                break;
            case R.id.tv_point:
                //观测点
                doNewVersionUpdate("观测点", mlist, tvPoint);
                // Every field below opens the same seven options and writes the choice into its
                // own text view.
                break;
            case R.id.tv_time:
                //观测时间
                getdate();
                break;
            case R.id.tv_smell:
                doNewVersionUpdate("水体气味", mlist, tvSmell);
                break;
            case R.id.tv_smell_level:
                doNewVersionUpdate("水体气味程度", mlist, tvSmellLevel);
                break;
            case R.id.tv_color:
                doNewVersionUpdate("水体颜色", mlist, tvColor);
                break;
            case R.id.tv_color_level:
                doNewVersionUpdate("水体颜色程度", mlist, tvColorLevel);
                break;
            case R.id.tv_floater:
                doNewVersionUpdate("漂浮物", mlist, tvFloater);
                break;
            case R.id.tv_floater_no:
                doNewVersionUpdate("漂浮物数目", mlist, tvFloaterNo);
                break;
            case R.id.tv_fish:
                doNewVersionUpdate("水体鱼类", mlist, tvFish);
                break;
            case R.id.tv_fish_no:
                doNewVersionUpdate("水体鱼类数目", mlist, tvFishNo);
                break;
        }
    }
}
