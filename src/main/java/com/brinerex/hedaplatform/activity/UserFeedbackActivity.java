/*
 * Collects a feedback form (name, phone, device model and OS release, a category chosen by two
 * rows, a description) plus up to five photos, then sends it to the feedback service. Photos
 * picked in the image selector are compressed into a scratch folder on external storage, and their
 * paths in photosList back the grid. On upload, uploadNewPhoto posts each photo in turn on a
 * background thread and collects the returned URLs in nameList; once every photo has a URL it
 * calls upLoadInfo, which posts the JSON record. With no photos, upLoadInfo is called directly.
 * clearInfo resets the form and empties the scratch folder at start, on cancel and on destroy.
 */
package com.brinerex.hedaplatform.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brinerex.hedaplatform.R;
import com.brinerex.hedaplatform.adapter.GridPhotoAdapter;
import com.brinerex.hedaplatform.unity.BaseUtil;
import com.brinerex.hedaplatform.unity.Common;
import com.brinerex.hedaplatform.unity.FileFeedbackUpload;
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
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class UserFeedbackActivity extends BaseActivity {

    @ViewInject(R.id.rl_check_first)
    private RelativeLayout rlCheckFirst;

    @ViewInject(R.id.iv_check_first)
    private ImageView ivCheckFirst;

    @ViewInject(R.id.iv_check_second)
    private ImageView ivCheckSecond;

    @ViewInject(R.id.et_name)
    private TextView etName;

    @ViewInject(R.id.et_photo)
    private TextView etPhoto;

    @ViewInject(R.id.tv_build)
    private TextView tvBuild;

    @ViewInject(R.id.et_description)
    private EditText etDescription;

    @ViewInject(R.id.gv_photo)
    private GridView gvPhoto;

    @ViewInject(R.id.tv_header_title)
    private TextView tvTitle;
    /**
     * True selects the first category; the two check rows set it, and clearInfo resets it to true
     * through rlCheckFirst.
     */
    private boolean ischeckedf = true;

    /**
     * Request code that onActivityResult matches to recognise the image selector's result.
     */
    private int REQUEST_IMAGE = 1234;

    /**
     * Paths of the compressed copies; the grid handlers treat position == photosList.size() as the
     * add cell, not a photo.
     */
    private List<String> photosList = new ArrayList<String>();

    private GridPhotoAdapter adapter;

    /**
     * Kept so onDestroy can cancel a POST that is still pending.
     */
    private HttpHandler<String> httpHandler = null;

    private FileFeedbackUpload fileFeedbackUpload = new FileFeedbackUpload();

    private ImageUtils imageUtils = new ImageUtils();

    /**
     * Server URLs returned per uploaded photo, sent as the Images array by upLoadInfo.
     */
    private List<String> nameList = new ArrayList<String>();

    /**
     * Photo limit; getphotos lets the selector pick only photosize minus the current count.
     */
    private int photosize = 5;

    /**
     * Scratch folder for compressed copies; clearInfo deletes its contents.
     */
    private String photo_tosend_path = Environment.getExternalStorageDirectory()
            .getPath() + File.separator + "photo_tosend"
            + File.separator;

    private File filepath = new File(photo_tosend_path);

    private Common common = new Common();

    private String mPageName = "feedback";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_feedback);
        ViewUtils.inject(this);
        // 初始化
        init();

    }

    private void init() {
        // 检查SD卡是否存在
        if (common.existSDCard()) {
            if (!filepath.exists()) {
                filepath.mkdirs();
            }
        } else {
            T.showShort(this, "请插入SD卡");
            finish();
        }
        tvTitle.setText("问题反馈");
        // Sent later as the System field, read back from this view.
        tvBuild.setText(Build.MODEL + "," + Build.VERSION.RELEASE);
        etName.setText(pref.getString("name", ""));
        etPhoto.setText(pref.getString("phone", ""));
        adapter = new GridPhotoAdapter(this, photosList, R.layout.item_grid_photo);
        gvPhoto.setAdapter(adapter);

        gvPhoto.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // With 2 photos, tapping position 2 opens the selector; tapping 0 or 1 opens the
                // preview for that photo.
                if (position == photosList.size() && photosList.size() < 5) {
                    if (photosList.size() == photosize) {
                        T.showShort(UserFeedbackActivity.this, "最多只能添加5张图片， 长按可以删除不需要的图片。");
                    } else {
                        // Passing the current count makes the selector's limit the remaining
                        // slots.
                        getphotos(photosList.size());
                    }
                } else {
                    showImage(photosList.get(position), position);
                }
            }
        });
        gvPhoto.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           int position, long id) {
                // A long press removes the photo at that position, but not the add cell; with five
                // photos every position is a photo. Returning true marks the press as handled.
                if (position != photosList.size() || photosList.size() == 5) {
                    photosList.remove(position);
                    adapter.notifyDataSetChanged();
                    return true;
                }
                return false;
            }
        });

        // Must run after the adapter is set, since clearInfo refreshes it; it also removes
        // leftovers in the scratch folder.
        clearInfo();

    }


    @OnClick({R.id.iv_back, R.id.rl_check_first, R.id.rl_check_second, R.id.bt_upload, R.id.tv_cancel})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_cancel:
                clearInfo();
                break;
            case R.id.iv_back:
                // Clears MainActivity2's static flag before closing.
                MainActivity2.isfromnotice = false;
                finish();
                break;
            case R.id.rl_check_first:
                ischeckedf = true;
                ivCheckFirst.setImageResource(R.drawable.tg_cont_select_down);
                ivCheckSecond.setImageResource(R.drawable.tg_cont_select_up);
                break;
            case R.id.rl_check_second:
                ischeckedf = false;
                ivCheckSecond.setImageResource(R.drawable.tg_cont_select_down);
                ivCheckFirst.setImageResource(R.drawable.tg_cont_select_up);
                break;
            case R.id.bt_upload:
                // An empty description stops here with a prompt; otherwise the progress dialog is
                // shown before either upload path.
                if (isfinishw()) {
                    startProgressDialog("");
                    // No photos means no upload step, so the feedback record is posted at once.
                    if (photosList.size() == 0) {
                        upLoadInfo();

                    } else {
                        uploadNewPhoto();
                    }
                }

                break;

        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each selected file is compressed into the scratch folder under a new name, and only
        // paths that compress without error enter photosList; the grid is refreshed once after the
        // loop.
        if (requestCode == REQUEST_IMAGE && resultCode == RESULT_OK) {
            List<String> path = data.getStringArrayListExtra("select_result");
            for (String s : path) {
                File sf = new File(s);
                String newpath = photo_tosend_path + ImageUtils.getTempFileName() + sf.getName();
                // 保存压缩后的图片
                try {
                    // If compression throws, that image is skipped with a message and the rest are
                    // still added.
                    imageUtils.createImageThumbnail(this, s, newpath, 600, 90);
                    photosList.add(newpath);
                } catch (Exception e) {
                    T.showShort(this, "图片处理失败：" + sf.getName());
                }
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * callOnClick runs the rl_check_first branch of onClick, so ischeckedf returns to true and the
     * check icons swap back. photosList is emptied and the grid refreshed before the folder's
     * files are deleted, so the grid never shows a deleted path.
     */
    private void clearInfo() {
        etName.setText(pref.getString("name", ""));
        etPhoto.setText(pref.getString("phone", ""));
        etDescription.setText("");
        rlCheckFirst.callOnClick();
        photosList.clear();
        adapter.notifyDataSetChanged();
        Common.deletechildFiles(filepath);
    }

    private void getphotos(int size) {
        Intent intent = new Intent(this, MultiImageSelectorActivity.class);
        intent.putExtra("show_camera", false);
        // With 3 photos already chosen, 5 - 3 = 2 more may be picked.
        intent.putExtra("max_select_count", photosize - size);
        intent.putExtra("select_count_mode", 1);
        startActivityForResult(intent, REQUEST_IMAGE);
    }

    /**
     * Builds the JSON body from the form views and nameList and POSTs it; on Code 0 it shows
     * success and finishes, otherwise it shows the server's Message.
     */
    private void upLoadInfo() {
        try {
            String type = "功能异常";
            // ischeckedf picks between the two category strings sent as Type.
            if (!ischeckedf)
                type = "其他问题";
            RequestParams params = NetUtil.getJsonRequestParams();
            String myString = new JSONStringer().object()
                    .key("SysName").value(pref.getString("appName", ""))
                    .key("Name").value(etName.getText().toString())
                    .key("Mobile").value(etPhoto.getText().toString())
                    .key("System").value(tvBuild.getText().toString())
                    .key("Version").value(BaseUtil.getAppVersionName(this))
                    .key("Type").value(type)
                    .key("Describe").value(etDescription.getText().toString())
                    .key("Images").value(new JSONArray(nameList))
                    .endObject().toString();

            // Images goes out as a JSON array, e.g. ["u1","u2"].
            params.setBodyEntity(new StringEntity(myString, "UTF-8"));
            String url = "https://www.feedback-service.example/api/1.1/app/feedback";
            httpHandler = NetUtil.getHttpUtils().send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {
                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    stopProgressDialog();
                    String data = responseInfo.result;
                    try {
                        JSONObject jsonObject = new JSONObject(data);
                        // optInt gives 0 when Code is absent, so a reply without Code is handled
                        // as success.
                        int code = jsonObject.optInt("Code");
                        if (code == 0) {
                            T.showShort(UserFeedbackActivity.this, "上传成功");
                            for (String s : nameList) {
                                File file = new File(s);
                                file.delete();
                            }
                            finish();
                        } else {
                            T.showShort(UserFeedbackActivity.this, jsonObject.optString("Message"));
                        }
                    } catch (JSONException e) {
                        // A reply that is not JSON leaves the activity open; the dialog was
                        // already stopped above.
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
                    T.showShort(UserFeedbackActivity.this, getResources().getString(R.string.network_error));
                }
            });
        } catch (Exception e) {
            // Covers errors while building the body or sending, so the dialog does not stay up.
            stopProgressDialog();
            e.printStackTrace();
        }

    }

    /**
     * Uploads photos one at a time, in photosList order, off the main thread, reading the "url"
     * field of each JSON reply.
     */
    private void uploadNewPhoto() {
        // Cleared first so URLs from an earlier attempt do not count toward the completion check
        // below.
        nameList.clear();
        new Thread() {
            @Override
            public void run() {
                try {
                    String url = "https://www.feedback-service.example/api/1.1/app/upload";
                    for (String s : photosList) {
                        File protraitFile = new File(s);
                        String res = fileFeedbackUpload.uploadFile(protraitFile, url, pref.getString("cid", ""));
                        JSONObject jsonObject = new JSONObject(res);
                        String purl = jsonObject.optString("url");
                        // With 3 photos, upLoadInfo runs only after the third URL is added.
                        if (purl != null && !"".equals(purl)) {
                            nameList.add(purl);
                            // 所有图片上传完成后提交反馈信息
                            if (nameList.size() == photosList.size()) {
                                upLoadInfo();
                            }
                        } else {
                            // An empty url ends the loop, so the remaining photos are not sent and
                            // upLoadInfo is not called.
                            T.showShort(UserFeedbackActivity.this, "上传失败，请重新上传");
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

    @Override
    protected void onDestroy() {
        if (httpHandler != null) {
            httpHandler.cancel();
        }
        // Empties the scratch folder when the screen goes away, whether or not feedback was sent.
        clearInfo();
        super.onDestroy();
    }

    /**
     * Full-screen preview of one photo: tapping the image closes it, and the delete icon removes
     * that position from photosList and refreshes the grid. The compressed file stays in the
     * folder until clearInfo.
     */
    private void showImage(final String filepath, final int position) {
        final AlertDialog dlg = new AlertDialog.Builder(this, R.style.FullScreenDialog).create();
        dlg.show();
        Window window = dlg.getWindow();

        window.setContentView(R.layout.activity_user_feedback);
        View view01 = LayoutInflater.from(this).inflate(R.layout.item_image, null);
        ImageView image = (ImageView) view01.findViewById(R.id.iv_photo);
        ImageView delete = (ImageView) view01.findViewById(R.id.iv_delete);
        image.setImageBitmap(BitmapFactory.decodeFile(filepath));
        window.setContentView(view01);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
            }
        });
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                photosList.remove(position);
                adapter.notifyDataSetChanged();
                dlg.dismiss();
            }
        });
    }

    /**
     * 检测是否填写了意见描述
     */
    private boolean isfinishw() {
        boolean valid = true;
        // Only an exactly empty description is rejected; text made only of spaces passes.
        if ("".equals(etDescription.getText().toString())) {
            valid = false;
            T.showShort(this, "留下意见吧");
        }
        return valid;
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(mPageName); //统计页面
        MobclickAgent.onResume(this);          //统计时长
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(mPageName);
        MobclickAgent.onPause(this);
    }
}
