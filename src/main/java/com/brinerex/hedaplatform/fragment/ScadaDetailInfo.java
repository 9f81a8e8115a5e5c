/*
 * A fragment that shows one station's detail record and its photos, lets the user add photos and
 * opens a map screen to change its location. initData posts the station id from
 * ScadaDetailActivity to the stationInfo endpoint, keeps the parsed StationInfo in mStationInfo
 * and fills the text views and photosList, which backs the grid adapter. Picking photos returns
 * through onActivityResult, which writes thumbnails, appends them to the grid and uploads them on
 * a background thread; each file the server accepts is then linked to the station by
 * addStationPic. Photo taps and the location button do nothing until mStationInfo has been loaded.
 */
package com.brinerex.hedaplatform.fragment;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.brinerex.hedaplatform.R;
import com.brinerex.hedaplatform.activity.ScadaDetailActivity;
import com.brinerex.hedaplatform.activity.ScadaDetailMapActivity;
import com.brinerex.hedaplatform.adapter.GridPhotoAdapterEx;
import com.brinerex.hedaplatform.application.AppSettings;
import com.brinerex.hedaplatform.model.ScadaData.Pic;
import com.brinerex.hedaplatform.model.ScadaData.StationInfo;
import com.brinerex.hedaplatform.unity.FileFeedbackUpload;
import com.brinerex.hedaplatform.unity.ImageUtils;
import com.brinerex.hedaplatform.unity.NetUtil;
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

public class ScadaDetailInfo extends BaseFragmentEx {

    /**
     * Request code for the image picker; onActivityResult uses it to tell the picker's result
     * apart from the map screen's.
     */
    public static int REQUEST_IMAGE = 1;
    /**
     * Request code for the map screen; its result reloads the station data whatever the result
     * code is.
     */
    public static int REQUEST_LOCATION = 2;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The view is inflated and injected only once, so the same rootView is reused when the
        // fragment's view is created again; it must first be detached from its old parent, or
        // adding it to the new container would fail because a view can have only one parent.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        } else {
            rootView = inflater.inflate(R.layout.fragment_scada_detail_info, container, false);
            ViewUtils.inject(this, rootView);
            bUtils = new BitmapUtils(getContext());
        }
        // Marks the view as ready before calling the base class's lazyLoad.
        isPrepared = true;
        lazyLoad();
        return rootView;
    }

    private View rootView;
    private BitmapUtils bUtils;

    /**
     * Pattern used only by getDateFromString.
     */
    SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    // 设备种类
    @ViewInject(R.id.tv_zdlx)
    TextView tv_zdlx;

    // 设备型号
    @ViewInject(R.id.tv_sbxh)
    TextView tv_sbxh;

    // 电量卡号
    @ViewInject(R.id.tv_sbkh)
    TextView tv_sbkh;

    // 设备厂商
    @ViewInject(R.id.tv_sbfz)
    TextView tv_sbfz;

    // 设备状态
    @ViewInject(R.id.tv_sbzt)
    TextView tv_sbzt;

    // 采集周期
    @ViewInject(R.id.tv_sczq)
    TextView tv_sczq;

    // 超时时间
    @ViewInject(R.id.tv_cssd)
    TextView tv_cssd;

    // 安装人员
    @ViewInject(R.id.tv_azry)
    TextView tv_azry;

    // 安装时间
    @ViewInject(R.id.tv_azrq)
    TextView tv_azrq;

    // 安装地址
    @ViewInject(R.id.tv_azdz)
    TextView tv_azdz;

    // 终端名称
    @ViewInject(R.id.tv_zdmc)
    TextView tv_zdmc;

    // 设备别名
    @ViewInject(R.id.tv_zdqc)
    TextView tv_zdqc;

    @ViewInject(R.id.tv_xlh)
    TextView tv_xlh;

    @ViewInject(R.id.tv_zdbh)
    TextView tv_zdbh;
    /**
     * 照片
     */
    @ViewInject(R.id.gv_photo)
    private GridView gvPhoto;
    /**
     * Shares photosList with this fragment, so any change to the list must be followed by
     * notifyDataSetChanged.
     */
    private GridPhotoAdapterEx adapter;


    private Gson gson = new Gson();
    /**
     * Holds only the most recent request, because addStationPic also stores its handler here;
     * onDestroy therefore cancels whichever request was started last.
     */
    private HttpHandler<String> httpHandler = null;
    private StationInfo mStationInfo;
    private List<String> photosList = new ArrayList<>();
    private ImageUtils imageUtils = new ImageUtils();
    /**
     * Folder on external storage where the thumbnails to upload are written.
     */
    private String photo_tosend_path = Environment.getExternalStorageDirectory().getPath() + File.separator + "photo_tosend" + File.separator;
    /**
     * Limit on the number of photos in the grid; it also sets how many more the picker may select.
     */
    private int photosize = 5;
    private FileFeedbackUpload fileFeedbackUpload = new FileFeedbackUpload();

    /**
     * Builds the adapter over photosList with a limit of photosize and sets up grid taps; it
     * returns null.
     */
    @Override
    public View initView() {
        Log.d("TAG", "ScadaDetailInfo->initView()");
        adapter = new GridPhotoAdapterEx(getActivity(),photosList,R.layout.item_grid_photo,photosize);
        gvPhoto.setAdapter(adapter);
        gvPhoto.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(mStationInfo != null){
                    // A tap on the position just past the last photo opens the picker, but only
                    // while there is still room. For example, with 3 photos, tapping position 3
                    // lets up to 5 − 3 = 2 more be picked. Any other tap shows that photo.
                    if(position == photosList.size() && photosList.size()<photosize){
                        getphotos(photosList.size());
                    }else{
                        showImage(photosList.get(position),position);
                    }
                }
            }
        });
        return null;
    }

    /**
     * 获取图片
     */
    private void getphotos(int size) {
        // Opens the multi-image selector with the camera shown and a selection count of photosize
        // minus the photos already held; the result comes back under REQUEST_IMAGE.
        Intent intent = new Intent(getActivity(), MultiImageSelectorActivity.class);
        // 是否显示拍摄图片
        intent.putExtra("show_camera", true);
        // 最大可选择图片数量
        intent.putExtra("max_select_count", photosize - size);
        // 设置选择模式
        intent.putExtra("select_count_mode", 1);
        startActivityForResult(intent, REQUEST_IMAGE);
    }

    /**
     * 显示图片
     * @param filepath
     * @param position
     */
    private void showImage(String filepath, int position) {
        // Shows the photo full screen. The dialog must be shown before its window content can be
        // set, and the item_image view then replaces the layout set first. The delete icon is
        // hidden, and a tap on the image closes the dialog. photosList mixes server URLs with
        // local thumbnail paths, and both are passed to bUtils.display.
        final AlertDialog dlg = new AlertDialog.Builder(getActivity(), R.style.FullScreenDialog).create();
        dlg.show();

        Window window = dlg.getWindow();
        window.setContentView(R.layout.activity_user_feedback);
        View view01 = LayoutInflater.from(getActivity()).inflate(R.layout.item_image, null);
        ImageView image = (ImageView) view01.findViewById(R.id.iv_photo);
        ImageView iv_delete = (ImageView) view01.findViewById(R.id.iv_delete);
        iv_delete.setVisibility(View.GONE);
        bUtils.display(image, filepath);
        dlg.getWindow().setContentView(view01);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
            }
        });
    }

    @Override
    public void initData() {
        // Assumes the hosting activity is a ScadaDetailActivity; the cast fails under any other
        // host.
        getData(((ScadaDetailActivity) getActivity()).getStationId());
    }

    private void getData(String stationId) {
        Log.d("TAG", "ScadaDetailInfo->getData()" + stationId);
        try {
            RequestParams params = NetUtil.getJsonRequestParams();

            // The request body is a JSON object holding the stored token, the server address under
            // the key "Doman", and the station id.
            String myString = new JSONStringer().object()
                    .key("Token").value(AppSettings.getAppSetting(getActivity()).TOKEN.get())
                    .key("Doman").value(AppSettings.getAppSetting(getActivity()).SERVER_ADDRESS.get())
                    .key("Id").value(stationId)
                    .endObject().toString();

            params.setBodyEntity(new StringEntity(myString, "UTF-8"));
            httpHandler = NetUtil.getHttpUtils().send(HttpRequest.HttpMethod.POST, getScadaUrl("/api/app/stationInfo"), params, new RequestCallBack<String>() {
                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    Log.d("TAG", "ScadaDetailInfo->getData() onSuccess" + responseInfo.result);
                    stopProgressDialog();
                    String data = responseInfo.result;
                    try {
                        JSONObject jsonObject = new JSONObject(data);
                        int code = jsonObject.optInt("Code");
                        // Only Code 0 fills the screen. Code 99999 shows the server's Message, and
                        // any other code is ignored without notice.
                        if (code == 0) {
                            mStationInfo = gson.fromJson(jsonObject.optString("Response"), StationInfo.class);
                            tv_xlh.setText(mStationInfo.mac);
                            tv_zdbh.setText(mStationInfo.sn);
                            //设备类型
                            JsonElement sttypeElement = new JsonParser().parse(pref.getString("STTYPE", ""));
                            JsonArray sttypearr = sttypeElement.isJsonArray() ? sttypeElement.getAsJsonArray() : null;
                            if (sttypearr == null || sttypearr.size() <= 0) {
                                tv_zdlx.setText("");
                            } else {
                                // Shows the Name of the first entry whose Value equals
                                // mStationInfo.ty and then stops. If no entry matches, the text
                                // view keeps whatever it showed before.
                                for (int i = 0; i < sttypearr.size(); i++) {
                                    JsonObject object = sttypearr.get(i).getAsJsonObject();
                                    if (object.get("Value") != null && !TextUtils.isEmpty(mStationInfo.ty) && mStationInfo.ty.equals(object.get("Value").getAsString())) {
                                        if (object.get("Name") != null) {
                                            tv_zdlx.setText(object.get("Name").getAsString());
                                        }
                                        break;
                                    }
                                }
                            }
                            //设备型号
                            tv_sbxh.setText(mStationInfo.dnm);
                            //电量卡号
                            tv_sbkh.setText(mStationInfo.sim);
                            //设备厂商
                            tv_sbfz.setText(mStationInfo.pf);
                            //设备状态
                            tv_sbzt.setText(mStationInfo.state);
                            //采集周期
                            tv_sczq.setText(mStationInfo.frnm);
                            //超时时间
                            tv_cssd.setText(mStationInfo.offmin);
                            //安装人员
                            tv_azry.setText(mStationInfo.op);
                            //安装日期
                            tv_azrq.setText(mStationInfo.optime);
                            //安装地址
                            tv_azdz.setText(mStationInfo.addr);
                            //终端名称
                            tv_zdmc.setText(mStationInfo.nm);
                            //设备别名
                            tv_zdqc.setText(mStationInfo.name);

                            //加载图片
                            photosList.clear();
                            for (Pic p : mStationInfo.pic){
                                photosList.add("http://" + (String) AppSettings.getAppSetting(getActivity()).SERVER_ADDRESS.get() + p.path);
                            }
                            adapter.notifyDataSetChanged();

                        } else if (code == 99999) {
                            T.showShort(getActivity(), jsonObject.optString("Message"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onStart() {
                    super.onStart();
                    // Shows the progress dialog when the request starts; both onSuccess and
                    // onFailure close it.
                    startProgressDialog("");
                }

                @Override
                public void onFailure(HttpException e, String s) {
                    Log.d("TAG", "ScadaDetailInfo->getData() onFailure");
                    stopProgressDialog();
                    T.showShort(getActivity(), getResources().getString(R.string.network_error));
                }
            });
        } catch (Exception e) {
            Log.d("TAG", "ScadaDetailInfo->getData() Exception " + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        // Cancels the pending request, if any, so its callback does not run against a destroyed
        // fragment.
        if (httpHandler != null) {
            httpHandler.cancel();
        }
        super.onDestroy();
    }

    @Override
    public String getTitle() {
        return "信息";
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For each picked image, writes a thumbnail into photo_tosend_path, named from ImageUtils'
        // temp name followed by the original file name. An image that fails is skipped with a
        // toast naming it. Only the thumbnails that succeed are shown and uploaded.
        if (resultCode == getActivity().RESULT_OK && requestCode == REQUEST_IMAGE) {
            List<String> newPics = new ArrayList<>();
            List<String> path = data.getStringArrayListExtra("select_result");
            for (String s : path) {
                File file = new File(s);
                String newpath = photo_tosend_path + imageUtils.getTempFileName() + file.getName();
                try {
                    imageUtils.createImageThumbnail(getActivity(), s, newpath, 600, 90);
                    newPics.add(newpath);
                } catch (Exception e) {
                    T.showShort(getActivity(), "图片处理失败：" + file.getName());
                }
            }
            photosList.addAll(newPics);
            adapter.notifyDataSetChanged();
            uploadNewPhoto(newPics);
        }
        // Reloads the station after the map screen returns, whatever its result code, so a changed
        // position or address is shown.
        if(requestCode == REQUEST_LOCATION){
            initData();
        }
    }

    /**
     * 上传图片
     *
     * @param newPics
     */
    private void uploadNewPhoto(final List<String> newPics) {
        // Uploads run one after another on a new thread. For each file, a non-empty Response.name
        // from the upload call is passed to addStationPic together with the local file name. An
        // empty name shows a toast and skips the remaining files. An exception also ends the loop
        // and closes the progress dialog.
        new Thread() {
            public void run() {
                try {
                    for (String s : newPics) {
                        File mFile = new File(s);
                        String res = fileFeedbackUpload.uploadFile(mFile, getScadaUrl("/api/app/uploadfile"), AppSettings.getAppSetting(getActivity()).TOKEN.get(), AppSettings.getAppSetting(getActivity()).SERVER_ADDRESS.get());
                        JSONObject jsonObject = new JSONObject(res);
                        String purl = jsonObject.getJSONObject("Response").optString("name");

                        if (purl != null && !"".equals(purl)) {
                            addStationPic(purl, mFile.getName());
                        } else {
                            T.showShort(getActivity(), "上传失败，请重新上传");
                            return;
                        }
                    }
                } catch (Exception e) {
                    stopProgressDialog();
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * 将图片记录给添加到服务器
     *
     * @param picstr       图片名称
     * @param picDispName 图片实际名称
     */
    private void addStationPic(String picstr, String picDispName) {
        try {
            RequestParams params = NetUtil.getJsonRequestParams();

            // Builds the same Token, Doman and Id body as getData, plus the name the server gave
            // the file and the display name.
            String mInfo = new JSONStringer().object()
                    .key("Token").value(AppSettings.getAppSetting(getActivity()).TOKEN.get())
                    .key("Doman").value(AppSettings.getAppSetting(getActivity()).SERVER_ADDRESS.get())
                    .key("Id").value(((ScadaDetailActivity) getActivity()).getStationId())
                    .key("Picstr").value(picstr)
                    .key("PicDispName").value(picDispName)
                    .endObject().toString();

            // Removes every backslash and unquotes any string value that starts with "[" or ends
            // with "]". For example, "Picstr":"[1]" becomes "Picstr":[1], so such values are sent
            // as raw JSON arrays.
            String myString = mInfo.replaceAll("\\\\", "").replace("\"[", "[").replace("]\"", "]");
            params.setBodyEntity(new StringEntity(myString, "UTF-8"));
            httpHandler = NetUtil.getHttpUtils().send(HttpRequest.HttpMethod.POST, getScadaUrl("/api/app/addStationPic"), params, new RequestCallBack<String>() {
                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    stopProgressDialog();
                    String data = responseInfo.result;
                    try {
                        JSONObject jsonObject = new JSONObject(data);
                        int code = jsonObject.optInt("Code");
                        // A non-zero Code shows the server's Message in place of the success
                        // toast.
                        if (code == 0) {
                            T.showShort(getActivity(), "上传成功");
                        } else {
                            T.showShort(getActivity(), jsonObject.optString("Message"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onStart() {
                    super.onStart();
                }

                @Override
                public void onFailure(HttpException e, String s) {
                    stopProgressDialog();
                    T.showShort(getActivity(), getResources().getString(R.string.network_error));
                }
            });
        } catch (Exception e) {
            stopProgressDialog();
            e.printStackTrace();
        }
    }

    /**
     * 修改位置
     * @param view
     */
    @OnClick(R.id.tv_change_location)
    public void onChangeLocation(View view){
        // Does nothing until the station has loaded.
        if(mStationInfo != null){
            Intent intent = new Intent(getActivity(),ScadaDetailMapActivity.class);
            if(mStationInfo.pos != null){
                // pos is read as longitude then latitude. For example, "120.5,30.2" sends lng
                // 120.5 and lat 30.2. A value that does not split into exactly two parts sends no
                // coordinates, and the map screen receives only the id, name and address.
                String[] pos = mStationInfo.pos.split(",");
                if(pos.length == 2){
                    intent.putExtra("lat",Double.parseDouble(pos[1]));
                    intent.putExtra("lng",Double.parseDouble(pos[0]));
                }
            }
            intent.putExtra("stid", ((ScadaDetailActivity) getActivity()).getStationId());
            intent.putExtra("stationname",mStationInfo.nm);
            intent.putExtra("addr", mStationInfo.addr);
            // Started under REQUEST_LOCATION so that onActivityResult reloads the data when the
            // map screen closes.
            startActivityForResult(intent,REQUEST_LOCATION);
        }

    }

    /**
     * "yyyy-MM-dd HH:mm"格式的字符转化为时间long型
     *
     * @param time
     * @return
     */
    public long getDateFromString(String time) {
        // Returns epoch milliseconds, or -1 when the text does not parse with sf. A null argument
        // also returns -1, because the exception that parse throws is swallowed.
        long l = -1;
        Date d;
        try {
            d = sf.parse(time);
            l = d.getTime();
        } catch (Exception e) {
        }
        return l;
    }
}
