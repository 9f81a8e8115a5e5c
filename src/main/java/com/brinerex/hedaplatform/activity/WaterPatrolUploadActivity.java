/*
 * Builds a patrol report screen whose form rows are swapped at runtime, and posts the report as
 * JSON. onCreate binds the annotated views, reads the marker id from the launching intent, and
 * fills the header fields plus a first row. Tapping one of the four header text views opens a
 * single-choice dialog over the seven labels in mlist. Picking a label rebuilds llMain with five
 * inflated rows chosen by the picked index, the last of which holds an upload button. That button,
 * like the bt_upload click case, calls upLoadLocation, which posts the token and markerid and
 * closes the screen when the reply's Code is 0.
 */
package com.brinerex.hedaplatform.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.brinerex.hedaplatform.R;
import com.brinerex.hedaplatform.model.WaterPatrol;
import com.brinerex.hedaplatform.model.WaterPatrolItem;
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
import java.util.Date;
import java.util.List;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * 水质巡查上报界面
 * */
public class WaterPatrolUploadActivity extends BaseActivity {
    @ViewInject(R.id.iv_action)
    private ImageView ivAction;
    @ViewInject(R.id.iv_back)
    private ImageView ivBack;
    @ViewInject(R.id.tv_header_title)
    private TextView tvHeaderTitle;
    @ViewInject(R.id.ll_main)
    private LinearLayout llMain;
    @ViewInject(R.id.tv_point)
    private TextView tvPoint;
    @ViewInject(R.id.tv_object)
    private TextView tvObject;
    @ViewInject(R.id.tv_content)
    private TextView tvContent;
    @ViewInject(R.id.tv_task)
    private TextView tvTask;

    /**
     * Holds only the most recently started request, because each send overwrites it. onDestroy can
     * therefore cancel just that one.
     */
    private HttpHandler<String> httpHandler = null;
    private String[] item;
    private List<String> cyrList = new ArrayList<>();
    private Gson gson = new Gson();
    private String checked = "";
    private SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Starts as an empty string, but init overwrites it with the intent extra, which is null when
     * the extra is absent. A null id is then written as JSON null in the request body.
     */
    private String markerid = "";
    /**
     * Rebuilt from scratch on every upload-button click, so titles from an earlier click never
     * carry over.
     */
    private String collectedText;
    /**
     * The seven option labels shown in every picker dialog. The index of the chosen label selects
     * one of the seven row arrangements in doNewVersionUpdate, so its size must match the switch
     * cases there.
     */
    private List<String> mlist = new ArrayList<>();
    private List<WaterPatrol> patrolList = new ArrayList<>();
    private List<WaterPatrolItem> patrolItemList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_water_patrol_upload);
        // Injection has to run before init, because the @ViewInject fields stay null until it
        // does, and init writes to tvHeaderTitle and ivAction straight away.
        ViewUtils.inject(this);
        init();
        initData();
    }

    private void init() {
        tvHeaderTitle.setText("巡查上报");
        ivAction.setImageResource(R.drawable.mapperson);
        ivAction.setVisibility(View.VISIBLE);
        Intent intent = getIntent();
        if (intent != null) {
            // The extra is read once at creation, and every later request sends this id.
            markerid = intent.getStringExtra("markerId");
        }
    }

    private void initData() {
        mlist.add("1");
        mlist.add("2");
        mlist.add("3");
        mlist.add("4");
        mlist.add("5");
        mlist.add("6");
        mlist.add("7");
        // Of the models built here, only waterPatrol feeds the screen; its getters fill three of
        // the header text views.
        String[] rainOptions = new String[]{"小雨", "中雨", "大雨"};
        String[] emptyOptions = new String[]{};
        WaterPatrolItem waterPatrolItem = new WaterPatrolItem("1", "鱼", "0", rainOptions, "0");
        WaterPatrolItem waterPatrolItem1 = new WaterPatrolItem("1", "起降", "1", emptyOptions, "0");
        WaterPatrolItem waterPatrolItem2 = new WaterPatrolItem("1", "名字", "0", emptyOptions, "0");
        WaterPatrol waterPatrol = new WaterPatrol("0", "第一", "a", "ds", "asd", new String[]{"0", "1", "2"});
        tvPoint.setText(waterPatrol.getXc_name());
        tvObject.setText(waterPatrol.getXc_xo_name());
        tvTask.setText(waterPatrol.getXc_remark());
        // Inflating with llMain as parent but attachToRoot false applies the LinearLayout's layout
        // params without attaching the row. addView then attaches it explicitly. The first pick in
        // any dialog removes this row along with the rest.
        View pointLayout = getLayoutInflater().inflate(R.layout.item_water_editview, llMain, false);
        TextView tv = (TextView) pointLayout.findViewById(R.id.tv_title);
        tv.setText("yudcvs");
        llMain.addView(pointLayout);
    }

    private void getInfo() {
        try {
            RequestParams params = NetUtil.getJsonRequestParams();
            // Posts the token and xo_id as a flat JSON object. The reply is handled like an upload
            // reply: a Code of 0 closes the screen, otherwise the server's Message is passed to
            // T.showShort.
            String myString = new JSONStringer().object()
                    .key("Token").value(pref.getString("token", ""))
                    .key("xo_id").value(markerid)
                    .endObject()
                    .toString();
            params.setBodyEntity(new StringEntity(myString, "UTF-8"));
            httpHandler = NetUtil.getHttpUtils().send(HttpRequest.HttpMethod.POST, getUrl("/szyj/point/info.json"), params, new RequestCallBack<String>() {
                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    stopProgressDialog();
                    String data = responseInfo.result;
                    try {
                        JSONObject jsonObject = new JSONObject(data);
                        // optInt returns 0 when "Code" is missing or not numeric, so such a reply
                        // takes the success branch.
                        int code = jsonObject.optInt("Code");
                        if (code == 0) {
                            finish();
                            T.showShort(WaterPatrolUploadActivity.this, "上传成功");
                        } else {
                            T.showShort(WaterPatrolUploadActivity.this, jsonObject.optString("Message"));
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
                    T.showShort(WaterPatrolUploadActivity.this, getResources().getString(R.string.network_error));
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void upLoadLocation() {
        try {
            // Carries a single item whose type, id and value are all empty strings.
            List<String> items = new ArrayList<>();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("item_type", "");
            jsonObject.put("item_id", "");
            jsonObject.put("item_value", "");
            items.add(jsonObject.toString());
            RequestParams params = NetUtil.getJsonRequestParams();
            String myString = new JSONStringer().object()
                    .key("Token").value(pref.getString("token", ""))
                    .key("op_id").value(markerid)
                    .key("items").value(items)
                    .key("observe_pic").value("")
                    .key("observe_xjbqj").value("")
                    .key("observe_xjbyl").value("")
                    .key("observe_isnormal").value("")
                    .endObject()
                    .toString();
            // JSONStringer writes a List through its toString as a quoted, escaped string, giving
            // "items":"[{\"item_type\":\"\",...}]". Stripping every backslash and the quotes next
            // to [ and ] turns that into a real nested array, "items":[{"item_type":"",...}]. The
            // replace runs on the whole body, so a backslash in the token or markerid is dropped
            // as well.
            params.setBodyEntity(new StringEntity(myString.replaceAll("\\\\", "").replace("\"[", "[").replace("]\"", "]"), "UTF-8"));
            httpHandler = NetUtil.getHttpUtils().send(HttpRequest.HttpMethod.POST, getUrl("/szyj/observe/report"), params, new RequestCallBack<String>() {
                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    stopProgressDialog();
                    String data = responseInfo.result;
                    try {
                        JSONObject jsonObject = new JSONObject(data);
                        // As with optInt elsewhere, a reply without a numeric "Code" counts as
                        // success and closes the screen.
                        int code = jsonObject.optInt("Code");
                        if (code == 0) {
                            finish();
                            T.showShort(WaterPatrolUploadActivity.this, "上传成功");
                        } else {
                            T.showShort(WaterPatrolUploadActivity.this, jsonObject.optString("Message"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        T.showShort(WaterPatrolUploadActivity.this, getResources().getString(R.string.network_error));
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
                    T.showShort(WaterPatrolUploadActivity.this, getResources().getString(R.string.network_error));
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The local item array shadows the field of the same name; the dialog uses only this copy of
     * lt. Passing 0 as the checked index preselects the first label, and every dialog shares
     * mlist, so all four pickers offer the same seven choices.
     */
    public void doNewVersionUpdate(String title, List<String> lt, TextView tv) {
        String[] item = (String[]) lt.toArray(new String[lt.size()]);
        Dialog newVersionDialog = new AlertDialog.Builder(this)
                        /* 设置title */
                .setTitle(title)
                        /* 设置单选选项 */
                        /* 设置事件监听 */
                .setSingleChoiceItems(item, 0, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // tv is the header view passed in, so the chosen label is written back to
                        // whichever field opened the dialog.
                        tv.setText(item[which]);
                        dialog.dismiss();
                        final List<View> vlist = new ArrayList<View>();
                        View pointLayout = null;
                        View objectLayout = null;
                        View photoLayout = null;
                        View radioLayout = null;
                        View contentLayout = null;
                         // Each index from 0 to 6 maps to a fixed mix of row layouts, and the
                         // fifth row is always the button layout. For example, which = 2 gives
                         // polldown, radio, polldown, polldown, then button.
                         switch (which) {
                            case 0:
                                pointLayout = getLayoutInflater().inflate(R.layout.item_water_radio, llMain, false);
                                objectLayout = getLayoutInflater().inflate(R.layout.item_water_polldown, llMain, false);
                                photoLayout = getLayoutInflater().inflate(R.layout.item_water_editview, llMain, false);
                                radioLayout = getLayoutInflater().inflate(R.layout.item_water_image, llMain, false);
                                contentLayout = getLayoutInflater().inflate(R.layout.item_water_button, llMain, false);
                                break;
                            case 1:
                                pointLayout = getLayoutInflater().inflate(R.layout.item_water_polldown, llMain, false);
                                objectLayout = getLayoutInflater().inflate(R.layout.item_water_image, llMain, false);
                                photoLayout = getLayoutInflater().inflate(R.layout.item_water_editview, llMain, false);
                                radioLayout = getLayoutInflater().inflate(R.layout.item_water_radio, llMain, false);
                                contentLayout = getLayoutInflater().inflate(R.layout.item_water_button, llMain, false);
                                break;
                            case 2:
                                pointLayout = getLayoutInflater().inflate(R.layout.item_water_polldown, llMain, false);
                                objectLayout = getLayoutInflater().inflate(R.layout.item_water_radio, llMain, false);
                                photoLayout = getLayoutInflater().inflate(R.layout.item_water_polldown, llMain, false);
                                radioLayout = getLayoutInflater().inflate(R.layout.item_water_polldown, llMain, false);
                                contentLayout = getLayoutInflater().inflate(R.layout.item_water_button, llMain, false);
                                break;
                            case 3:
                                pointLayout = getLayoutInflater().inflate(R.layout.item_water_editview, llMain, false);
                                objectLayout = getLayoutInflater().inflate(R.layout.item_water_editview, llMain, false);
                                photoLayout = getLayoutInflater().inflate(R.layout.item_water_radio, llMain, false);
                                radioLayout = getLayoutInflater().inflate(R.layout.item_water_editview, llMain, false);
                                contentLayout = getLayoutInflater().inflate(R.layout.item_water_button, llMain, false);
                                break;
                            case 4:
                                pointLayout = getLayoutInflater().inflate(R.layout.item_water_image, llMain, false);
                                objectLayout = getLayoutInflater().inflate(R.layout.item_water_radio, llMain, false);
                                photoLayout = getLayoutInflater().inflate(R.layout.item_water_image, llMain, false);
                                radioLayout = getLayoutInflater().inflate(R.layout.item_water_editview, llMain, false);
                                contentLayout = getLayoutInflater().inflate(R.layout.item_water_button, llMain, false);
                                break;
                            case 5:
                                pointLayout = getLayoutInflater().inflate(R.layout.item_water_polldown, llMain, false);
                                objectLayout = getLayoutInflater().inflate(R.layout.item_water_image, llMain, false);
                                photoLayout = getLayoutInflater().inflate(R.layout.item_water_radio, llMain, false);
                                radioLayout = getLayoutInflater().inflate(R.layout.item_water_image, llMain, false);
                                contentLayout = getLayoutInflater().inflate(R.layout.item_water_button, llMain, false);
                                break;
                            case 6:
                                pointLayout = getLayoutInflater().inflate(R.layout.item_water_editview, llMain, false);
                                objectLayout = getLayoutInflater().inflate(R.layout.item_water_radio, llMain, false);
                                photoLayout = getLayoutInflater().inflate(R.layout.item_water_image, llMain, false);
                                radioLayout = getLayoutInflater().inflate(R.layout.item_water_polldown, llMain, false);
                                contentLayout = getLayoutInflater().inflate(R.layout.item_water_button, llMain, false);
                                break;
                            default:
                                break;
                        }
                        // vlist keeps only the four non-button rows in display order. The upload
                        // loop reads exactly these four by index.
                        vlist.clear();
                        vlist.add(pointLayout);
                        vlist.add(objectLayout);
                        vlist.add(photoLayout);
                        vlist.add(radioLayout);
                        // Clearing first makes each pick replace the whole form instead of adding
                        // to it. The rows are freshly inflated, so anything entered in the
                        // previous set is discarded.
                        llMain.removeAllViews();
                        llMain.addView(pointLayout);
                        llMain.addView(objectLayout);
                        llMain.addView(photoLayout);
                        llMain.addView(radioLayout);
                        llMain.addView(contentLayout);
                        // The button is looked up inside the just-inflated button row rather than
                        // the activity layout, so each rebuild wires its own new button.
                        Button btton = (Button) contentLayout.findViewById(R.id.bt_upload);
                        btton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                collectedText = "";
                                // Concatenates the four row titles with no separator: titles "A",
                                // "B", "C" and "D" give "ABCD". Each of the four row layouts must
                                // contain a view with id tv_title for this lookup to find a
                                // TextView. The local tv here shadows the dialog's tv parameter
                                // and refers to the row title.
                                for (int i = 0; i < 4; i++) {
                                    TextView tv = (TextView) vlist.get(i).findViewById(R.id.tv_title);
                                    collectedText += tv.getText().toString();

                                }
                                // The collected text is only passed to T.showShort; upLoadLocation
                                // builds its body from fixed empty values and does not read
                                // collectedText.
                                T.showShort(WaterPatrolUploadActivity.this, collectedText);
                                upLoadLocation();
                            }
                        });
                    }
                }).create();
        // Touches outside the dialog no longer dismiss it; the back key still can, because the
        // dialog stays cancelable by default.
        newVersionDialog.setCanceledOnTouchOutside(false);
        newVersionDialog.show();
    }

    /**
     * Creates a new SimpleDateFormat from formatType on each call, for example "yyyy-MM-dd". It
     * throws ParseException when the start of strTime does not match that pattern.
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
        // Cancelling before super.onDestroy stops a pending callback from closing the screen or
        // showing messages after the activity is gone. Only the request held in httpHandler is
        // cancelled.
        if (httpHandler != null) {
            httpHandler.cancel();
        }
        super.onDestroy();
    }

    /**
     * ViewUtils.inject binds every listed id to this method, and the switch dispatches on the id
     * of the view that was clicked. The four text views differ only in dialog title and in which
     * view receives the chosen label.
     */
    @OnClick({R.id.iv_back, R.id.tv_content, R.id.tv_object, R.id.tv_point, R.id.tv_task, R.id.bt_upload})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_point:
                doNewVersionUpdate("观测点", mlist, tvPoint);
                break;
            case R.id.tv_object:
                doNewVersionUpdate("水体气味", mlist, tvObject);
                break;
            case R.id.tv_content:
                doNewVersionUpdate("水体颜色", mlist, tvContent);
                break;
            case R.id.tv_task:
                doNewVersionUpdate("水体气味程度", mlist, tvTask);
                break;
            case R.id.bt_upload:
                // Runs the same request as the button rebuilt into llMain.
                upLoadLocation();
                break;
            default:
                break;
        }
    }

}
