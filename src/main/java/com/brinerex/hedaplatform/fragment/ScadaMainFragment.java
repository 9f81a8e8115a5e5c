/*
 * Hosts a WebView that opens the page passed in the "appUrl" argument, or a fixed start page
 * without one, inside a title bar and a back/refresh bar. A WebViewClient hands mailto:, geo: and
 * tel: links to other apps and, after each page load, shows or hides the title bar, sets
 * isbackHome and, 300 ms later, passes 0 or 1 to the ActivityCallBridge. File picks requested by
 * the page reach this fragment through MyWebChromeClient, open an image chooser, and are answered
 * in onActivityResult. Downloads run on a DownloaderTask that saves the file under
 * Common.file_save_path and then tries to open it. onKeyDown reads isbackHome to choose between
 * going back in the WebView and finishing the activity.
 */
package com.brinerex.hedaplatform.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brinerex.hedaplatform.R;
import com.brinerex.hedaplatform.listener.ActivityCallBridge;
import com.brinerex.hedaplatform.unity.Common;
import com.brinerex.hedaplatform.unity.DateUtil;
import com.brinerex.hedaplatform.unity.StringUtil;
import com.brinerex.hedaplatform.unity.T;
import com.brinerex.hedaplatform.widget.MyWebChromeClient;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLDecoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Acts as the MyWebChromeClient.WebCall callback, so the chrome client set in init() calls
 * fileChose, fileChose5 and onProgressChanged here.
 */
public class ScadaMainFragment extends BaseFragment implements MyWebChromeClient.WebCall {
	private ImageView ivBack;
	private WebView wvMain;
	private TextView tvHeaderTitle;
	private RelativeLayout rlTitle, rlMain;
	private LinearLayout rlBar;
	private Common common = new Common();
	/**
	 * istitle comes from the "isTitle" argument and keeps the title bar hidden when false;
	 * isbackHome is rewritten after every page load and, while true, makes the back key finish the
	 * activity instead of going back in history.
	 */
	private boolean istitle = true,isbackHome=true;
	/**
	 * Holds the start URL; onPageFinished compares each loaded URL with it, bare and with "#!/"
	 * added, to spot the home page.
	 */
	private String urltitle;
	private ActivityCallBridge mBridge;

	private ImageView ivBarBack, ivBarHome, ivBarShare, ivBarRefresh;
	/**
	 * Rotation shown on the refresh button from a click until the next page finishes loading.
	 */
	private Animation operatingAnim = null;



	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.activity_scada_main, container, false);
		// pref and editor are inherited fields and are set here before anything reads them.
		pref = PreferenceManager.getDefaultSharedPreferences(getContext());
		editor = pref.edit();
		initView(view);
		operatingAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_rotate);
		// The linear interpolator makes the rotation turn at a steady speed instead of easing in
		// and out.
		LinearInterpolator lin = new LinearInterpolator();
		operatingAnim.setInterpolator(lin);
		mBridge = ActivityCallBridge.getInstance();
		// init() must run after initView, since it uses the views found there, and after the
		// animation and bridge are set, since page-load callbacks use both.
		init();
		return view;
	}

	@Override
	public void onResume() {
		// The WebView settings, clients and the start page load are set up once in onCreateView.
		super.onResume();
	}

	/**
	 * Needs the fragment to have been created with arguments, since the "title" value is read from
	 * them directly here.
	 */
	private void initView(View v) {
		Bundle bundle = getArguments();
		wvMain = (WebView) v.findViewById(R.id.wv_main);
		ivBack = (ImageView) v.findViewById(R.id.iv_back);
		tvHeaderTitle = (TextView) v.findViewById(R.id.tv_header_title);
		rlTitle = (RelativeLayout) v.findViewById(R.id.rl_title);
		rlMain = (RelativeLayout) v.findViewById(R.id.rl_main);
		rlBar = (LinearLayout) v.findViewById(R.id.rl_bar);
		tvHeaderTitle.setText(bundle.getString("title"));
		ivBack.setVisibility(View.GONE);
		ivBarBack = (ImageView) v.findViewById(R.id.iv_bar_back);
		ivBarHome = (ImageView) v.findViewById(R.id.iv_bar_home);
		ivBarShare = (ImageView) v.findViewById(R.id.iv_bar_share);
		ivBarRefresh = (ImageView) v.findViewById(R.id.iv_bar_refresh);
		// myListener only acts on back and refresh; clicks on home, share or the title bar reach
		// its default branch and do nothing.
		ivBarBack.setOnClickListener(myListener);
		ivBarHome.setOnClickListener(myListener);
		ivBarShare.setOnClickListener(myListener);
		ivBarRefresh.setOnClickListener(myListener);
		rlTitle.setOnClickListener(myListener);
	}

	private void init() {
		String appUrl = "";
		Bundle bundle = getArguments();
		// Without arguments appUrl stays empty, so the fixed start page below is loaded and the
		// title bar keeps its layout visibility.
		if (bundle != null) {
			tvHeaderTitle.setText(bundle.getString("title"));
			appUrl = bundle.getString("appUrl");
			urltitle=appUrl;
			// getBoolean gives false when "isTitle" is missing, so the title bar is hidden unless
			// the caller sets it to true.
			istitle = bundle.getBoolean("isTitle");
			if (!istitle) {
				rlTitle.setVisibility(View.GONE);
			}
		}
		WebSettings webSettings = wvMain.getSettings();
		// JavaScript and DOM storage are switched on for the loaded pages, and file access is
		// allowed.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setBuiltInZoomControls(false);
		webSettings.setDomStorageEnabled(true);
		webSettings.setAllowFileAccess(true);
		wvMain.setVerticalScrollBarEnabled(false);

		// Downloads started by the page go to MyWebViewDownLoadListener instead of being handled
		// by the WebView.
		wvMain.setDownloadListener(new MyWebViewDownLoadListener());
		wvMain.setWebChromeClient(new MyWebChromeClient(this));
		wvMain.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean ret = false;
				// These schemes are opened by another app through ACTION_VIEW, and returning true
				// keeps the WebView from loading them; any other URL gets the default handling.
				if (url.startsWith("mailto:") || url.startsWith("geo:") || url.startsWith("tel:")) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(intent);
					ret = true;
				} else {
					ret = super.shouldOverrideUrlLoading(view, url);
				}
				return ret;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// Ends the refresh rotation started in myListener, whichever page finished.
				if (operatingAnim != null) {
					ivBarRefresh.clearAnimation();
				}
				// A URL counts as home when it contains "home" anywhere or equals the start URL;
				// for a start URL U, both U and U#!/ match.
				if(url.indexOf("home") != -1 || url.equals(urltitle+"#!/") || url.equals(urltitle)){
					if (!istitle) {
						rlTitle.setVisibility(View.GONE);
					} else {
						rlTitle.setVisibility(View.VISIBLE);
					}
					isbackHome=true;
					// The bridge call is posted 300 ms later on the title bar's handler; home
					// pages pass 0.
					rlTitle.postDelayed(new Runnable() {

						@Override
						public void run() {
							mBridge.invokeMethod(0);
						}
					}, 300);
				}else{
					// On other pages the title bar is hidden, the back key goes through WebView
					// history, and 1 is passed to the bridge after 300 ms.
					isbackHome=false;
					rlTitle.setVisibility(View.GONE);
					rlTitle.postDelayed(new Runnable() {

						@Override
						public void run() {
							mBridge.invokeMethod(1);
						}
					}, 300);
				}
			}
		});
		if (StringUtil.isNotEmpty(appUrl)) {
			wvMain.loadUrl(appUrl);
		} else {
			wvMain.loadUrl("https://portal.example/static/apps/index.html?token"
					+ "=YOUR_TOKEN&#&pageHome");
		}
	}

	/**
	 * Called by MyWebChromeClient with the callback for the single-URI file pick.
	 */
	@Override
	public void fileChose(ValueCallback<Uri> mUploadMessage) {
		openFileChooserImpl(mUploadMessage);
	}

	/**
	 * Called for the array-based file pick; the callback is kept until onActivityResult answers
	 * it.
	 */
	@Override
	public void fileChose5(ValueCallback<Uri[]> mUploadMessageForAndroid5) {
		openFileChooserImplForAndroid5(mUploadMessageForAndroid5);
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress) {
	}

	/**
	 * Refuses to download unless external storage is mounted, then opens a progress dialog that
	 * DownloaderTask.onPostExecute closes.
	 */
	private class MyWebViewDownLoadListener implements DownloadListener {
		@Override
		public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
				long contentLength) {
			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				T.showShort(getContext(), "需要SD卡。");
				return;
			}
			startProgressDialog("");
			DownloaderTask task = new DownloaderTask();
			task.execute(url);
		}
	}

	/** 通知文件上传 **/
	public ValueCallback<Uri> mUploadMessage;
	/** 5.0后通知文件上传 **/
	public ValueCallback<Uri[]> mUploadMessageForAndroid5;
	/**
	 * Request codes that tell onActivityResult which of the two pending callbacks to answer.
	 */
	public final static int FILECHOOSER_RESULTCODE = 1;
	public final static int FILECHOOSER_RESULTCODE_FOR_ANDROID_5 = 2;

	/**
	 * Keeps the callback in mUploadMessage and asks for one openable image through a system
	 * chooser.
	 */
	private void openFileChooserImpl(ValueCallback<Uri> uploadMsg) {

		mUploadMessage = uploadMsg;

		Intent i = new Intent(Intent.ACTION_GET_CONTENT);

		i.addCategory(Intent.CATEGORY_OPENABLE);

		i.setType("image/*");

		startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE);

	}

	/**
	 * Works like openFileChooserImpl, but stores the array callback and builds the chooser intent
	 * by hand with EXTRA_INTENT and a title.
	 */
	private void openFileChooserImplForAndroid5(ValueCallback<Uri[]> uploadMsg) {

		mUploadMessageForAndroid5 = uploadMsg;

		Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);

		contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);

		contentSelectionIntent.setType("image/*");

		Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);

		chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);

		chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");

		startActivityForResult(chooserIntent, FILECHOOSER_RESULTCODE_FOR_ANDROID_5);

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// On cancel or failure each pending callback gets an empty answer, null or an empty array,
		// and is cleared, so the page's pending pick ends with no file.
		if (resultCode != Activity.RESULT_OK) {

			if (mUploadMessage != null) {

				mUploadMessage.onReceiveValue(null);

				mUploadMessage = null;

			}

			if (mUploadMessageForAndroid5 != null) { // for android 5.0+

				mUploadMessageForAndroid5.onReceiveValue(new Uri[] {});

				mUploadMessageForAndroid5 = null;

			}

		} else {

			if (requestCode == FILECHOOSER_RESULTCODE) {

				if (null == mUploadMessage) {
					return;
				}

				// Only the single URI from intent.getData() is passed on; with no intent the page
				// gets null.
				Uri result = intent == null || resultCode != Activity.RESULT_OK ? null : intent.getData();

				mUploadMessage.onReceiveValue(result);

				mUploadMessage = null;

			} else if (requestCode == FILECHOOSER_RESULTCODE_FOR_ANDROID_5) {

				if (null == mUploadMessageForAndroid5)
					return;

				Uri result = intent == null || resultCode != Activity.RESULT_OK ? null : intent.getData();

				// A missing URI is sent as an empty array rather than null.
				if (result != null) {

					mUploadMessageForAndroid5.onReceiveValue(new Uri[] { result });

				} else {

					mUploadMessageForAndroid5.onReceiveValue(new Uri[] {});

				}

				mUploadMessageForAndroid5 = null;

			}

		}

	}

	/**
	 * Runs the HTTP download off the main thread and returns the saved file name, or null on any
	 * failure, to onPostExecute.
	 */
	private class DownloaderTask extends AsyncTask<String, Void, String> {

		/**
		 * 下载文件，返回保存的文件名，失败时返回 null
		 */
		@Override
		protected String doInBackground(String... params) {
			String url = params[0];
			Common.getReallyFileName(url);
			// The name is the part after the last '/', URL-decoded, then cut to its last path part
			// by File.getName; for example .../docs/a%2Fb.pdf decodes to a/b.pdf and ends as
			// b.pdf.
			String resultName = url.substring(url.lastIndexOf("/") + 1);
			resultName = URLDecoder.decode(resultName);
			resultName = new File(resultName).getName();

			Log.i("tag", "fileName=" + resultName);

			// Creates the save folder and any missing parents.
			File dir = new File(Common.file_save_path);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			File file = new File(dir, resultName);
			// An existing name gets a timestamp prefix from DateUtil, so report.pdf becomes
			// yyyyMMddHHmmss_report.pdf with the current time filled in.
			if (file.exists()) {
				resultName = DateUtil.getCurrentDate("yyyyMMddHHmmss_", 0) + resultName;
				Log.i("tag", "The file has already exists.");
			}
			// Returns null unless the final file, once made canonical, sits directly inside the
			// save folder.
			if (!isInDirectory(dir, new File(dir, resultName))) {
				return null;
			}
			try {
				HttpClient client = new DefaultHttpClient();
				try {
				HttpGet get = new HttpGet(url);
				HttpResponse response = client.execute(get);
				// Only status 200 writes the body through common.writeToSDCard; any other status,
				// or any exception, gives null.
				if (HttpURLConnection.HTTP_OK == response.getStatusLine().getStatusCode()) {
					HttpEntity entity = response.getEntity();
					InputStream input = entity.getContent();
					try {
					common.writeToSDCard(resultName, input);
					} finally {
					// The stream is closed even when writing throws.
					input.close();
					}
				} else {
					resultName = null;
				}
				} finally {
					// Shuts the client's connections down on every path, including failures.
					client.getConnectionManager().shutdown();
				}
			} catch (Exception e) {
				e.printStackTrace();
				resultName = null;
			}

			return resultName;
		}

		/**
		 * True when the canonical parent of file equals the canonical dir, so names with ".." or
		 * links leading elsewhere fail; an IOException also gives false.
		 */
		private boolean isInDirectory(File dir, File file) {
			try {
				File parent = file.getCanonicalFile().getParentFile();
				return parent != null && parent.equals(dir.getCanonicalFile());
			} catch (IOException e) {
				return false;
			}
		}

		/**
		 * 下载结束
		 */
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Closes the dialog opened in onDownloadStart before reporting the result.
			stopProgressDialog();
			if (result == null) {
				Toast t = Toast.makeText(getContext(), "连接错误！请稍后再试！", Toast.LENGTH_LONG);
				t.setGravity(Gravity.CENTER, 0, 0);
				t.show();
			} else {
				try {
					File dir = new File(Common.file_save_path);
					File file = new File(dir, result);
					// The saved file is opened through common.getFileIntent; if starting it
					// throws, for example when no app handles the type, a different message is
					// shown instead.
					Intent intent = common.getFileIntent(file);
					startActivity(intent);
					T.showShort(getActivity(), "已保存到SD卡！");
				} catch (Exception e) {
					T.showShort(getActivity(), "已保存到SD卡，请先安装相关软件！");
				}
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

	}

	@Override
	public void onDestroy() {
		// Zoom controls are switched back on and the WebView is hidden and detached from rlMain
		// before destroy() is called.
		wvMain.getSettings().setBuiltInZoomControls(true);
		wvMain.setVisibility(View.GONE);
		rlMain.removeView(wvMain);
		wvMain.destroy();

		super.onDestroy();
	}

	/**
	 * Goes one page back only when the WebView has history and the current page is not home; in
	 * every other case, including any other key code, the activity is finished.
	 */
	public void onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && wvMain.canGoBack()&&!isbackHome) {
			wvMain.goBack();
			return ;
		}
		getActivity().finish();
	}

	
	private View.OnClickListener myListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.iv_bar_back:
				wvMain.goBack();
				break;
			case R.id.iv_bar_refresh:
				// The rotation runs until onPageFinished clears it.
				if (operatingAnim != null) {
					ivBarRefresh.startAnimation(operatingAnim);
				}
				wvMain.reload();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Passes the clicked view's tag as position, so every view using this listener must carry an
	 * Integer tag or the cast fails.
	 */
	public abstract static class MyClickListener implements View.OnClickListener {
		public abstract void myOnClick(int position, View v);

		@Override
		public void onClick(View v) {
			myOnClick((Integer) v.getTag(), v);
		}
	};
}
