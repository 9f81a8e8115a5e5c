/*
 * Hosts a WebView that loads the page named by the starting intent and hands this activity to that
 * page's script under the name "native", so the page can call the @JavascriptInterface methods
 * below. Answers go back to the page by loading "javascript:" URLs that call page functions such
 * as QRScanCallBack, getImgUrl and getMediaUrl. onActivityResult sorts replies from the scanner,
 * file chooser and image selector by request code. A location client started in onCreate writes
 * the static Config coordinates every 2000 ms until onDestroy stops it. Downloads run in an
 * AsyncTask that saves the file and then tries to open it.
 */
package com.brinerex.hedaplatform.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.baoyz.actionsheet.ActionSheet;
import com.google.gson.Gson;
import com.brinerex.hedaplatform.R;
import com.brinerex.hedaplatform.application.AppSettings;
import com.brinerex.hedaplatform.application.ExitApplication;
import com.brinerex.hedaplatform.model.RunState;
import com.brinerex.hedaplatform.unity.Common;
import com.brinerex.hedaplatform.unity.Config;
import com.brinerex.hedaplatform.unity.DateUtil;
import com.brinerex.hedaplatform.unity.FileImageUpload;
import com.brinerex.hedaplatform.unity.MediaUtils;
import com.brinerex.hedaplatform.unity.NetUtil;
import com.brinerex.hedaplatform.unity.RequestCallBackImpl;
import com.brinerex.hedaplatform.unity.StringUtil;
import com.brinerex.hedaplatform.unity.T;
import com.brinerex.hedaplatform.widget.MyWebChromeClient;
import com.brinerex.hedaplatform.zxing.camera.CaptureActivity;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * SCADA 主页
 */
public class ScadaMainActivity extends BaseActivity implements MyWebChromeClient.WebCall,AMapLocationListener {
    public static final int INPUT_FILE_REQUEST_CODE = 1;
    /**
     * Request code for the multi-image selector started by upload(); when its result comes back,
     * onActivityResult uploads each chosen file on its own thread.
     */
    public static final int REQUEST_UPLOAD = 88;
    /**
     * Request code for the QR scanner started by QRScan(); onActivityResult treats the scan as
     * done only when the scanner also returns result code 10.
     */
    private static final int RESULT_CODE = 100;
    /**
     * Request code for the single-URI file chooser used on systems below 5.0; onActivityResult
     * answers mUploadMessage under it.
     */
    private static final int FILECHOOSER_RESULTCODE = 2;
    /**
     * Request code for the URI-array chooser used on 5.0 and above; onActivityResult answers
     * mUploadMessageForAndroid5 under it and falls back to the camera file.
     */
    public static final int FILECHOOSER_RESULTCODE_FOR_ANDROID_5 = 3;

    @ViewInject(R.id.iv_change)
    private ImageView ivChange;

    @ViewInject(R.id.bt_refresh)
    private Button btRefresh;

    @ViewInject(R.id.rl_error)
    private RelativeLayout rlError;

    @ViewInject(R.id.rl_title)
    private RelativeLayout rlTitle;

    @ViewInject(R.id.rl_main)
    private RelativeLayout rlMain;

    @ViewInject(R.id.rl_bar)
    private LinearLayout rlBar;

    @ViewInject(R.id.progressBar1)
    private ProgressBar progressBar1;

    @ViewInject(R.id.tv_header_title)
    private TextView tvHeaderTitle;

    @ViewInject(R.id.wv_main)
    private WebView wvMain;

    /**
     * Pending callback from the page's file input on systems below 5.0; it is kept until
     * onActivityResult passes it a URI or null, then set to null so it is answered only once.
     */
    private ValueCallback<Uri> mUploadMessage;

    /**
     * Pending URI-array callback from the page's file input on 5.0 and above; onActivityResult
     * passes it either one URI or an empty array and then clears it.
     */
    public ValueCallback<Uri[]> mUploadMessageForAndroid5;

    private Common common = new Common();

    private String mCameraPhotoPath;

    /**
     * Output path that the camera intent was told to write to. Every call to createCameraIntent
     * replaces it, so onActivityResult checks the path of the chooser built last.
     */
    private String nCameraPhotoPath;

    private ValueCallback<Uri[]> mFilePathCallback;

    // 声明AMapLocationClient类对象
    private AMapLocationClient locClient = null;
    // 声明AMapLocationClientOption对象
    private AMapLocationClientOption locOption = null;
    /**
     * Location request interval in milliseconds, passed to setInterval in initEngineManager.
     */
    private  int time = 2000;

    @ViewInject(R.id.iv_bar_back)
    private ImageView ivBarBack;

    @ViewInject(R.id.iv_bar_next)
    private ImageView ivBarNext;

    @ViewInject(R.id.iv_bar_refresh)
    private ImageView ivBarRefresh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views must be injected before init() and the cache clearing touch wvMain. Location
        // starts last, after the page has begun to load.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scada_main);
        ViewUtils.inject(this);
        // The flag defaults to true, so on the first launch the WebView cache, form data and
        // history are cleared. The flag is then stored as false, and later launches skip this step
        // until something sets it back.
        if(pref.getBoolean("CLEAR_CACHE", true)){
            wvMain.clearCache(true);
            wvMain.clearFormData();
            wvMain.clearHistory();
            editor.putBoolean("CLEAR_CACHE", false);
            editor.apply();
        }
        init();
        this.initEngineManager(this);
    }

    @SuppressLint("SdCardPath")
    private File createImageFile() {
        File imageFile = new File(Environment.getExternalStorageDirectory()+"/", "tmp.png");
        mCameraPhotoPath = imageFile.getAbsolutePath();//获得照片的绝对路径
        if (!imageFile.exists()){
            try {
                imageFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return imageFile;
    }

    /**
     * Set by onReceivedError on a host-lookup failure and cleared at each page start and by the
     * refresh button. onPageFinished reads it to show or hide the error views.
     */
    private boolean iserror = false;

    /**
     * Rotation animation for the bar refresh icon. It is started on refresh clicks and cleared in
     * onPageFinished, so it spins while the page reloads.
     */
    private Animation operatingAnim = null;

    private void init()
    {
        // Any non-empty "hideMenu" preference hides the bottom navigation bar for this screen.
        if(!TextUtils.isEmpty(pref.getString("hideMenu",""))){
            rlBar.setVisibility(View.GONE);
        }
        operatingAnim= AnimationUtils.loadAnimation(this,R.anim.anim_rotate);
        LinearInterpolator lin = new LinearInterpolator();
        operatingAnim.setInterpolator(lin);

        String appUrl = "";
        if (getIntent() != null) {
            // The extra may be missing, which leaves appUrl null; the check at the end of init
            // then loads the built-in address instead.
            appUrl = getIntent().getStringExtra("appUrl");
            tvHeaderTitle.setText(getIntent().getStringExtra("title"));
        }

        WebSettings webSettings = wvMain.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(false);
        /*********** H5新特性 ***********/
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setGeolocationEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        wvMain.setVerticalScrollBarEnabled(false);
        wvMain.setDownloadListener(new MyWebViewDownLoadListener());
        wvMain.setWebChromeClient(new MyWebChromeClient(this));
        // 开启硬件加速
        if (Build.VERSION.SDK_INT >= 19) {
            wvMain.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            wvMain.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        wvMain.setWebViewClient(new WebViewClient() {
            // URLs containing ".exe" only get a message. mailto:, geo: and tel: links go to an
            // outside app, and returning true stops the WebView from loading them itself. Every
            // other URL takes the default behaviour.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                final boolean b;
                if (url.contains(".exe")) {
                    T.showShort(ScadaMainActivity.this, "exe文件无法在APP端打开，请在PC端打开！");
                    b = false;
                } else if (url.startsWith("mailto:") || url.startsWith("geo:") || url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    b = true;
                } else {
                    b = super.shouldOverrideUrlLoading(view, url);
                }
                return b;
            }

            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Each new page load starts with no error, so a failure on an earlier page does
                // not keep the error views shown.
                iserror = false;
            }

            // This runs after every page load. It stops the refresh spin, may close the screen,
            // sets the allowed orientation, shows or hides the error views, and enables the
            // forward button only when there is forward history.
            public void onPageFinished(WebView view, String url) {
                if(operatingAnim!=null){
                    ivBarRefresh.clearAnimation();
                }
                // A page whose URL contains "appback" closes this screen, which lets the web app
                // leave the activity by navigating there.
                if (url.indexOf("appback")!=-1){
                    finish();
                    MainActivity2.isfromnotice = false;
                }

                // The rotate button appears only when "rotate=true" occurs after the first
                // character of the URL. Any other page hides the button and forces portrait, which
                // undoes a landscape switch made on an earlier page.
                if(url.indexOf("rotate=true")>0){
                    ivChange.setVisibility(View.VISIBLE);
                }
                else {
                    ivChange.setVisibility(View.GONE);
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
                // Shows the title bar, error panel and progress bar together when the load failed;
                // otherwise hides all three.
                isVisibleT(iserror);
                if(wvMain.canGoForward()){
                    ivBarNext.setClickable(true);
                    ivBarNext.setImageResource(R.drawable.icon_bar_next);
                }
                else {
                    ivBarNext.setClickable(false);
                    ivBarNext.setImageResource(R.drawable.icon_bar_nextdnt);
                }
            }


            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // -2 is WebViewClient.ERROR_HOST_LOOKUP. Only that error marks the page as failed,
                // so other load errors leave the error views hidden.
                if (errorCode == -2) {
                    iserror = true;
                }
            }

            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {

            }
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // On any certificate error the load is cancelled rather than continued.
                handler.cancel();
            }
        });
        // Every public @JavascriptInterface method of this activity becomes callable from the
        // loaded page's script as native.methodName(...). Those calls do not arrive on the UI
        // thread, which is why the WebView callbacks below are sent through a Handler.
        wvMain.addJavascriptInterface(this,"native");
        // API 16 and above call the setter directly. Older versions look the method up by
        // reflection, and a failed lookup or call is only printed.
        if (Build.VERSION.SDK_INT >= 16) {
            wvMain.getSettings().setAllowUniversalAccessFromFileURLs(false);
        }else{
            try
            {
                Class<?> clazz = wvMain.getSettings().getClass();
                Method method = clazz.getMethod(
                        "setAllowUniversalAccessFromFileURLs", boolean.class);
                if (method != null) {
                    method.invoke(wvMain.getSettings(), false);
                }
            }
            catch (NoSuchMethodException e)
            {
                e.printStackTrace();
            }
            catch (InvocationTargetException e)
            {
                e.printStackTrace();
            }
            catch (IllegalAccessException e)
            {
                e.printStackTrace();
            }
        }

        // On API 19 and above the WebView content can be inspected with remote debugging tools.
        if(Build.VERSION.SDK_INT>=19){
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // Loads the URL passed in the intent, or falls back to the built-in start page when none
        // was given.
        if(StringUtil.isNotEmpty(appUrl)){
            wvMain.loadUrl(appUrl);
        }else {
            wvMain.loadUrl("https://platform.example/static/weixin/apps/zw/index.html?token=YOUR_TOKEN&#&pageHome");
        }
    }

    /**
     * The title bar, error panel and progress bar are switched as one group: all visible when isv
     * is true, all gone otherwise.
     */
    private void isVisibleT(boolean isv){
        if(isv){
            rlTitle.setVisibility(View.VISIBLE);
            rlError.setVisibility(View.VISIBLE);
            progressBar1.setVisibility(View.VISIBLE);
        }
        else {
            rlError.setVisibility(View.GONE);
            rlTitle.setVisibility(View.GONE);
            progressBar1.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the client on the application context, requests high-accuracy fixes every time
     * milliseconds without address lookup, and reports them to onLocationChanged. Requests
     * continue until onDestroy stops the client.
     */
    public void initEngineManager(Context context) {
        //声明LocationClient类
        locClient = new AMapLocationClient(getApplicationContext());
        //初始化定位参数
        locOption = new AMapLocationClientOption();
        //设置定位模式为高精度模式
        locOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        //设置定位间隔
        locOption.setInterval(time);
        //设置定位地址信息
        locOption.setNeedAddress(false);
        //设置定位监听
        locClient.setLocationListener(this);
        //设置定位参数
        locClient.setLocationOption(locOption);
        // 此方法为每隔固定时间会发起一次定位请求，为了减少电量消耗或网络流量消耗，
        // 注意设置合适的定位时间的间隔（最小间隔支持为2000ms），并且在合适时间调用stopLocation()方法来取消定位请求
        // 在定位结束后，在合适的生命周期调用onDestroy()方法
        // 在单次定位情况下，定位无论成功与否，都无需调用stopLocation()方法移除请求，定位sdk内部会移除
        locClient.startLocation();
    }

    // 5.0以下
    private void openFileChooserImpl(ValueCallback<Uri> uploadMsg) {
        // Keeps the callback so onActivityResult can answer it. The chooser actually started comes
        // from createDefaultOpenableIntent, which offers camera, video and any openable file.
        mUploadMessage = uploadMsg;
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        startActivityForResult( createDefaultOpenableIntent(), FILECHOOSER_RESULTCODE );
    }
    // 5.0以上
    private void openFileChooserImplForAndroid5(ValueCallback<Uri[]> uploadMsg) {
        // Keeps the array callback for onActivityResult. As on older systems, the activity started
        // is the chooser from createDefaultOpenableIntent under
        // FILECHOOSER_RESULTCODE_FOR_ANDROID_5.
        mUploadMessageForAndroid5 = uploadMsg;
        Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
        contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
        contentSelectionIntent.setType("image/*");
        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
        chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
        chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
        startActivityForResult( createDefaultOpenableIntent(), FILECHOOSER_RESULTCODE_FOR_ANDROID_5 );
    }
    private Intent createDefaultOpenableIntent() {
        // Create and return a chooser with the default OPENABLE
        // actions including the camera and camcorder.
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        Intent chooser = createChooserIntent(createCameraIntent(), creatVideoIntent());
        chooser.putExtra(Intent.EXTRA_INTENT, i);
        return chooser;
    }

    /**
     * EXTRA_INITIAL_INTENTS places the given intents at the top of the chooser, beside the apps
     * that match the chooser's own EXTRA_INTENT.
     */
    private Intent createChooserIntent(Intent... intents) {
        Intent chooser = new Intent(Intent.ACTION_CHOOSER);
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents);
        chooser.putExtra(Intent.EXTRA_TITLE, "图片选择");
        return chooser;
    }

    /**
     * The photo goes to DCIM/browser-photos/<current millis>.jpg, so each chooser gets its own
     * file name. The path is recorded before the intent is returned, so a camera reply with no
     * data can still find the file.
     */
    private Intent createCameraIntent() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File externalDataDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        File cameraDataDir = new File(externalDataDir.getAbsolutePath() + File.separator + "browser-photos");
        cameraDataDir.mkdirs();
        String mCameraFilePath = cameraDataDir.getAbsolutePath() + File.separator + System.currentTimeMillis() + ".jpg";
        nCameraPhotoPath = mCameraFilePath;
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(mCameraFilePath)));
        return cameraIntent;
    }

    private Intent creatVideoIntent()
    {
        // Video capture stops after 20 seconds, and quality 1 asks for high quality.
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 20);
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
        return intent;
    }

    private Intent createCamcorderIntent() {
        return new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
    }

    @JavascriptInterface
    public void showVideo(final String url){
        // The argument is passed through getUrl, then the system is asked for a viewer of type
        // video/mp4. If no app can play it, startActivity throws ActivityNotFoundException.
        Uri uri = Uri.parse(getUrl(url));
        //调用系统自带的播放器
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "video/mp4");
        startActivity(intent);
    }

    private Intent createSoundRecorderIntent() {
        return new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The scanner replies with result code 10 under RESULT_CODE, and the scanned text is
        // handed to the page's QRScanCallBack.
        if (requestCode == RESULT_CODE && resultCode == 10) { // 二维码扫描
            String codeContent = intent
                    .getStringExtra(CaptureActivity.RESULT);
            if (!TextUtils.isEmpty(codeContent)) {
                // JSONObject.quote wraps the text in quotes and escapes it, so any scanned content
                // becomes one valid JavaScript string argument.
                wvMain.loadUrl("javascript:QRScanCallBack(" + JSONObject.quote(codeContent) + ")");
            }
        }
        else{
            // Any other non-OK reply cancels both pending file callbacks, with null for the old
            // form and an empty array for the new one, so the page's file input is not left
            // waiting. This also ends a cancelled image-selector round before any upload starts.
            if (resultCode != RESULT_OK) {// 如果没有成功，直接返回
                if (null != mUploadMessage) {
                    mUploadMessage.onReceiveValue(null);
                    mUploadMessage = null;
                }
                if (null != mUploadMessageForAndroid5) {
                    mUploadMessageForAndroid5.onReceiveValue(new Uri[]{});
                    mUploadMessageForAndroid5 = null;
                }
                return;
            }

            if (requestCode == FILECHOOSER_RESULTCODE) {
                if (null == mUploadMessage) {
                    return;
                }
                Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();

                mUploadMessage.onReceiveValue(result); // 从结果中解析uri
                mUploadMessage = null;
            } else if (requestCode == FILECHOOSER_RESULTCODE_FOR_ANDROID_5) {
                if (null == mUploadMessageForAndroid5) {
                    return;
                }
                Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();

                // A camera capture returns no Intent, so on RESULT_OK with no data the file
                // written at nCameraPhotoPath is used if it exists, and it is broadcast to the
                // media scanner.
                if (result == null && intent == null && resultCode == RESULT_OK) {
                    File cameraFile = new File(nCameraPhotoPath);
                    if (cameraFile.exists()) {
                        result = Uri.fromFile(cameraFile);
                        // Broadcast to the media scanner that we have a new photo
                        // so it will be added into the gallery for the user.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, result));
                    }
                }
                // The page always gets an array: one URI on success, or an empty one when nothing
                // came back or no camera file exists.
                if (result != null) {
                    mUploadMessageForAndroid5.onReceiveValue(new Uri[]{result});
                } else {
                    mUploadMessageForAndroid5.onReceiveValue(new Uri[]{});
                }
                mUploadMessageForAndroid5 = null;
            }
            // Each selected path is uploaded on its own thread, up to 9 from upload(). The page is
            // told only once, after the last thread finishes.
            if (requestCode == REQUEST_UPLOAD) {
                startProgressDialog("");
                final List<String> path = intent.getStringArrayListExtra(MultiImageSelectorActivity.EXTRA_RESULT);
                pathUpload = new ArrayList<>();
                // A one-element array so the anonymous threads can change the count. The same
                // object also serves as the lock that guards both the counter and pathUpload.
                final int[] finished = {0};
                final FileImageUpload fileImageUpload = new FileImageUpload();
                for (final String s : path) {
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Each file is posted to getUrl("/upload") with the stored token. The
                            // server name is read from the "name" field of the JSON reply, and a
                            // failed parse leaves name null.
                            String data = fileImageUpload.uploadFile(new File(s), getUrl("/upload"), pref.getString("token", ""));
                            String name = null;
                            try {
                                JSONObject jsonObject = new JSONObject(data);
                                name = jsonObject.getString("name");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            final boolean done;
                            // The count and list are updated under one lock, so exactly one thread
                            // sees the count reach path.size(). For example, with 3 files where
                            // one upload fails, the third thread to finish sees 3 == 3, and the
                            // list holds the 2 names in the order the uploads finished.
                            synchronized (finished) {
                                if (name != null) {
                                    pathUpload.add(name);
                                }
                                finished[0]++;
                                done = finished[0] == path.size();
                            }
                            if (done) {
                                // WebView calls must run on the UI thread, so the last worker
                                // posts the reply through handler, which was created on the main
                                // thread.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        stopProgressDialog();
                                        Map<String, Object> map = new HashMap<>();
                                        map.put("id", imgId);
                                        map.put("param", pathUpload);
                                        // The page receives a JSON string such as
                                        // {"id":"<imgId>","param":["n1","n2"]} inside single
                                        // quotes, carrying the id that upload() stored.
                                        wvMain.loadUrl("javascript:getImgUrl('" + new Gson().toJson(map) + "')");
                                    }
                                });
                            }
                        }
                    });
                    thread.start();
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first steps through the WebView history and leaves the activity only when there is
        // none.
        if (keyCode == KeyEvent.KEYCODE_BACK && wvMain.canGoBack()) {
            wvMain.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @OnClick({R.id.iv_back,R.id.bt_refresh,R.id.iv_bar_back,R.id.iv_bar_next,R.id.iv_bar_refresh,R.id.iv_bar_home,R.id.iv_change,R.id.tv_header_title})
    public void onClick(View v) {
        // Any tap on these controls first stops a running recording without saving it.
        if(mediaUtils!=null&&mediaUtils.isRecording()){
            mediaUtils.stopRecordUnSave();
        }
        switch (v.getId()) {
            case R.id.iv_back:
                if (wvMain.canGoBack()) {
                    wvMain.goBack();
                } else {
                    finish();
                    MainActivity2.isfromnotice = false;
                }
                break;
            case R.id.bt_refresh:
                // Clearing the flag before reload lets onPageFinished hide the error views if the
                // retry succeeds.
                iserror = false;
                wvMain.reload();
                break;

            case R.id.iv_bar_back:
                if (wvMain.canGoBack()) {
                    wvMain.goBack();
                } else {
                    finish();
                    MainActivity2.isfromnotice = false;
                }
                break;
            case R.id.iv_bar_next:
                if (wvMain.canGoForward()) {
                    wvMain.goForward();
                }
                break;

            case R.id.iv_bar_home:
                // Home closes any open MenuActivity and MenuLevel2Activity through their static
                // instance fields, then this screen.
                if(MenuActivity.activity!=null){
                    MenuActivity.activity.finish();
                }
                if(MenuLevel2Activity.activity!=null){
                    MenuLevel2Activity.activity.finish();
                }
                finish();
                MainActivity2.isfromnotice = false;
                break;

            case R.id.iv_bar_refresh:
                // The animation is posted to the view's queue so it starts after the click is
                // handled; onPageFinished clears it when the reload finishes.
                ivBarRefresh.post(new Runnable() {
                    @Override
                    public void run() {
                        if(operatingAnim!=null){
                            ivBarRefresh.startAnimation(operatingAnim);
                        }
                    }
                });
                wvMain.reload();
                break;

            case R.id.iv_change:
                // Toggles between landscape and portrait. The resulting configuration change
                // reaches onConfigurationChanged, which reloads the page.
                if(getRequestedOrientation()!=ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                else
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // The location client is stopped and destroyed before the WebView, so no further fixes
        // arrive during teardown.
        if (locClient != null) {
            locClient.stopLocation();
            locClient.onDestroy();
        }
        WebSettings ws = wvMain.getSettings();
        ws.setBuiltInZoomControls(true);
        wvMain.setVisibility(View.GONE);

        // The WebView is destroyed and then taken out of its layout before the activity itself is
        // torn down.
        wvMain.destroy();
        rlMain.removeView(wvMain);
        super.onDestroy();
    }

    private class MyWebViewDownLoadListener implements DownloadListener {

        @SuppressWarnings("deprecation")
        @Override
        public void onDownloadStart(String url, String arg1, String arg2,
                                    String arg3, long arg4) {
            // Downloads need mounted external storage; without it only a message is shown. URLs
            // containing ".exe" are skipped with no message.
            if (!android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
                T.showShort(ScadaMainActivity.this,"需要SD卡。");
            }
            else {
                if(!url.contains(".exe")){
                    DownloaderTask task = new DownloaderTask();
                    task.execute(url);
                }
            }
        }
    }

    /**
     * Saves a download into the common save folder. It returns the name it saved under, or null on
     * any failure; onPostExecute uses that result to open the file or report an error.
     */
    private class DownloaderTask extends AsyncTask<String, Void, String> {
        public DownloaderTask() {
            super();
        }

        @Override
        protected String doInBackground(String... params) {
            String url = params[0];
            common.getReallyFileName(url);
            //文件名
            String fileName =url.substring(url.lastIndexOf("/")+1);
            //对文件名解码
            fileName= URLDecoder.decode(fileName);
            // Decoding can bring back slashes, so getName keeps only the last segment. For
            // example, ".../a%2Fb.pdf" decodes to "a/b.pdf" and becomes "b.pdf".
            fileName = new File(fileName).getName();
            /**
             * 获得存储的路径
             */
            String file_save_path = common.file_save_path;
            File file = new File(file_save_path);
            if (!file.exists()) {
                file.mkdirs();// 建立一个新的文件夹
            }
            // A name that would resolve outside the save folder, such as "..", ends the task with
            // null before anything is fetched.
            if (!isInsideFolder(file, fileName)) {
                return null;
            }
            File isFile = new File(file, fileName);
            // When the name is already taken, a timestamp in the pattern yyyyMMddHHmmss_ is added
            // in front, so the older file is kept. The check happens before the download, so the
            // prefix is added even if the fetch later fails.
            if (isFile.exists()) {
                String currentTime = DateUtil.getCurrentDate("yyyyMMddHHmmss_",0);
                fileName =currentTime +fileName;
            }
            try {
                HttpClient client = new DefaultHttpClient();
                try {
                    HttpGet get = new HttpGet(url);
                    HttpResponse response = client.execute(get);
                    // Only HTTP 200 writes the body. Any other status, or any exception during the
                    // request or write, makes the result null.
                    if (HttpStatus.SC_OK == response.getStatusLine().getStatusCode()) {
                        HttpEntity entity = response.getEntity();
                        InputStream input = entity.getContent();
                        try {
                            // 把输入流写进SDCard
                            common.writeToSDCard(fileName, input);
                        } finally {
                            input.close();
                        }
                        // 返回文件名
                    } else {
                        // 失败
                        fileName = null;
                    }
                } finally {
                    // The connection manager is shut down whether the request succeeds or throws.
                    client.getConnectionManager().shutdown();
                }
            } catch (Exception e) {
                e.printStackTrace();
                fileName = null;
            }
            return fileName;
        }

        /**
         * Canonical paths resolve "." and ".." before comparing. The name is accepted only when
         * its resolved parent is exactly the folder. For example, "x.pdf" passes, and ".." fails
         * because its parent is the folder's own parent. An IOException also counts as outside.
         */
        private boolean isInsideFolder(File folder, String name) {
            try {
                File parent = new File(folder, name).getCanonicalFile().getParentFile();
                return parent != null && parent.equals(folder.getCanonicalFile());
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }

        protected void onCancelled() {
            super.onCancelled();
        }

        /**
         * A null result shows a centred connection-error toast. Otherwise the saved file is looked
         * up under the same save path and opened; if no app can open it, a message says the file
         * was saved.
         */
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result == null) {
                Toast t = Toast.makeText(ScadaMainActivity.this, "连接错误！请稍后再试！", Toast.LENGTH_LONG);
                t.setGravity(Gravity.CENTER,0,0);
                t.show();
            } else {
                try {
                    File filea = new File(Common.file_save_path, result);
                    Intent intent = common.getFileIntent(filea);
                    startActivity(intent);
                    T.showShort(ScadaMainActivity.this,"已保存到SD卡！");
                }
                catch (Exception ex){
                    T.showShort(ScadaMainActivity.this,"已保存到SD卡，请先安装相关软件！");
                }
            }
        }

        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }
    }

    @Override
    public void fileChose(ValueCallback<Uri> uploadMsg) {
        openFileChooserImpl(uploadMsg);
    }

    @Override
    public void fileChose5(ValueCallback<Uri[]> uploadMsg) {
        // Called by MyWebChromeClient on 5.0 and above; it hands over to the URI-array chooser
        // flow.
        openFileChooserImplForAndroid5(uploadMsg);
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        // Progress values under 100 update the bar. At 100 the bar is hidden here only for failed
        // loads; for successful ones onPageFinished hides it through isVisibleT.
        if (newProgress == 100) {
            if (iserror) {
                progressBar1.setVisibility(View.GONE);
            }
        } else {
            progressBar1.setProgress(newProgress);
        }
    }

    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        // Each non-null fix overwrites the shared Config coordinates, bearing and speed.
        // getLocation and gaodeNav read these values.
        if(aMapLocation!=null){
            Config.lng=aMapLocation.getLongitude();
            Config.lat=aMapLocation.getLatitude();
            Config.bearing = aMapLocation.getBearing();
            Config.speed = aMapLocation.getSpeed();
        }
    }

    @JavascriptInterface
    public int getRunState() {
        // Returns the stored run state as its enum ordinal, the same number setRunState accepts.
        return AppSettings.getAppSetting(ExitApplication.getInstance()).getRunState().ordinal();
    }

    @JavascriptInterface
    public int checkGps() {
        // Returns 1 only when the GPS provider is on and fine location permission is granted;
        // otherwise it returns 0, including when there is no location service.
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);  //地理位置管理器
        if (locationManager != null) {
            boolean gpsProviderEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean actionStartGPS = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            return actionStartGPS && gpsProviderEnabled ? 1 : 0;
        }
        return 0;
    }

    @JavascriptInterface
    public int setRunState(int runState) {
        try {
            AppSettings.getAppSetting(ExitApplication.getInstance()).setRunState(RunState.values()[runState]);
            sign(runState);
            return 1;
        } catch (Exception ex) {
            return 0;
        }
    }

    public void sign(int runState){
        try{
            // Posts {"Token":<stored token>,"State":<runState>} as a UTF-8 JSON body to the sign
            // endpoint. No callback is passed, so the reply is not read, and errors while building
            // the request are only printed.
            String url=getUrl("/hd/obj/sign.json");
            RequestParams params = NetUtil.getJsonRequestParams();
            String myString = new JSONStringer().object().key("Token").value(pref.getString("token", "")).key("State").value(runState).endObject().toString();
            params.setBodyEntity(new StringEntity(myString, "UTF-8"));
            NetUtil.getHttpUtils().send(HttpRequest.HttpMethod.POST,url,params,null);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public String getLocation() {
        return Config.lng + "," + Config.lat;
    }

    @JavascriptInterface
    public String getName() {
        // Returns the stored "loginUser" preference, or an empty string when none is stored.
        return pref.getString("loginUser", "");
    }

    @JavascriptInterface
    public String getMenu(final String mid) {
        // Returns the cached "menuData" preference string, or an empty string.
        return pref.getString("menuData", "");
    }

    @JavascriptInterface
    public void gaodeNav(final double lng, final double lat, String addr) {
        // Shows a two-choice sheet. Index 0 (walking) opens RideRouteCalculateActivity and any
        // other choice opens SingleRouteCalculateActivity. Both get the current Config position as
        // the start and the passed coordinates as the end.
        ActionSheet.createBuilder(this, getSupportFragmentManager())
                .setCancelButtonTitle("取消")
                .setOtherButtonTitles("步行", "驾车")
                .setCancelableOnTouchOutside(true)
                .setListener(new ActionSheet.ActionSheetListener() {
                    @Override
                    public void onDismiss(ActionSheet actionSheet, boolean isCancel) {

                    }

                    @Override
                    public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                        Intent intent = new Intent();
                        if (index == 0) {
                            intent.setClass(ScadaMainActivity.this, RideRouteCalculateActivity.class);
                        } else {
                            intent.setClass(ScadaMainActivity.this, SingleRouteCalculateActivity.class);
                        }
                        intent.putExtra("latstart", Config.lat);
                        intent.putExtra("lngstart", Config.lng);
                        intent.putExtra("latend", lat);
                        intent.putExtra("lngend", lng);
                        startActivity(intent);
                    }
                }).show();
    }

    @JavascriptInterface
    public void QRScan() {
        // Starts the scanner under RESULT_CODE; the text comes back through onActivityResult to
        // QRScanCallBack.
        Intent openCameraIntent = new Intent(this, CaptureActivity.class);
        startActivityForResult(openCameraIntent, RESULT_CODE);
    }

    /**
     * Id passed by the page to upload(); it is sent back with the uploaded names so the page can
     * tell which input they belong to.
     */
    private String imgId;

    /**
     * Created with the activity on the main thread, so its posts and messages run where WebView
     * calls are allowed. Message 1 carries the upload reply from stopAudio and passes its "name"
     * field, or an empty string on failure, to getMediaUrl.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                String data = (String) msg.obj;
                if (!TextUtils.isEmpty(data)) {
                    try {
                        JSONObject jsonObject = new JSONObject(data);
                        wvMain.loadUrl("javascript:getMediaUrl('" + jsonObject.optString("name")+ "')");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        wvMain.loadUrl("javascript:getMediaUrl('')");
                        T.showShort(ScadaMainActivity.this,"录音上传失败，请重试！");
                    }
                } else {
                    wvMain.loadUrl("javascript:getMediaUrl('')");
                    T.showShort(ScadaMainActivity.this,"录音上传失败，请重试！");
                }
            }
        }
    };

    @JavascriptInterface
    public void upload(String id) {
        // The id is stored before the selector opens because the reply arrives later, in
        // onActivityResult. Up to 9 images may be picked, the camera is offered, and mode 1
        // selects several.
        imgId = id;
        Intent intent = new Intent(this, MultiImageSelectorActivity.class);
        // 是否显示调用相机拍照
        intent.putExtra(MultiImageSelectorActivity.EXTRA_SHOW_CAMERA, true);
        // 最大图片选择数量
        intent.putExtra(MultiImageSelectorActivity.EXTRA_SELECT_COUNT, 9);
        // 设置模式 (支持 单选/MultiImageSelectorActivity.MODE_SINGLE 或者 多选/MultiImageSelectorActivity.MODE_MULTI)
        intent.putExtra(MultiImageSelectorActivity.EXTRA_SELECT_MODE, 1);
        startActivityForResult(intent, REQUEST_UPLOAD);
    }

    /**
     * Names returned by the server for the current image batch. It is recreated for each selector
     * result and filled by the worker threads under the counter's lock.
     */
    private List<String> pathUpload;

    /**
     * Full path of the recording file; set by startAudio and read by endAudio and stopAudio.
     */
    private String FileName = "";
    /**
     * Name passed by the page to startAudio; endAudio sends it along with the audio data.
     */
    private String FileNameStr = "";
    private MediaUtils mediaUtils;
    @JavascriptInterface
    public String startAudio(String fileName) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            return "无权限";
        }
        FileNameStr = fileName;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            try {
                FileName = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath()+"/record.mp3";
                File file = new File(FileName);
                if (file.exists()) {
                    file.delete();
                }
                mediaUtils = new MediaUtils(this);
                mediaUtils.setRecorderType(0);
                mediaUtils.setTargetDir(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC));
                mediaUtils.setTargetName("record.mp3");
                mediaUtils.record();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return "开始录音";
    }

    @JavascriptInterface
    public void endAudio() {
        try {
            if(mediaUtils!=null){
                mediaUtils.stopRecordSave();
            }
            FileInputStream in = new FileInputStream(new File(FileName));
            byte[] bytes;
            int length;
            try {
                // available() is taken as the whole file size, and the Base64 step encodes only
                // the bytes that read() actually returned.
                bytes = new byte[in.available()];//新建与输入流对应大小的字节数组
                length = in.read(bytes);
            } finally {
                in.close();
            }
            String mediaStr = Base64.encodeToString(bytes, 0, length, Base64.DEFAULT);
            String myString = new JSONStringer().object().key("media").value(mediaStr).key("name").value(FileNameStr).endObject().toString();
            RequestParams params = new RequestParams();
            params.addBodyParameter("Action","uploadmedia");
            params.addBodyParameter("Parameters", myString);
            NetUtil.getHttpUtils().send(HttpRequest.HttpMethod.POST, pref.getString("implUrl", ""), params, new RequestCallBackImpl<String>() {
                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    try{
                        JSONObject jsonObject = new JSONObject(responseInfo.result);
                        if(jsonObject.getInt("Result")==1){
                            wvMain.loadUrl("javascript:getMediaUrl('" + jsonObject.getString("Data")+ "')");
                        }
                        else {
                            wvMain.loadUrl("javascript:getMediaUrl('')");
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                        wvMain.loadUrl("javascript:getMediaUrl('')");
                    }
                }
                @Override
                public void onFailure(HttpException error, String msg) {
                    wvMain.loadUrl("javascript:getMediaUrl('')");
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
            // Errors while reading or sending are reported to the page through the main-thread
            // handler, because this method is called from script.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    wvMain.loadUrl("javascript:getMediaUrl('')");
                }
            });
        }
    }

    @JavascriptInterface
    public void stopAudio() {
        if(mediaUtils!=null){
            mediaUtils.stopRecordSave();
        }
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                FileImageUpload fileImageUpload = new FileImageUpload();
                String data = fileImageUpload.uploadFile(new File(FileName), getUrl("/upload"), pref.getString("token", ""));
                handler.sendMessage(handler.obtainMessage(1, data));
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The activity handles configuration changes itself, such as the rotation set by the
        // rotate button, and reloads the page so it lays out for the new size.
        wvMain.reload();
    }
}
