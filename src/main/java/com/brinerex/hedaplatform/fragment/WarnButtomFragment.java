/*
 * Fragment that fetches the alarm list every time it resumes and flips between two pages with a
 * radio group. onResume calls initView, which calls getData; getData POSTs a JSON body holding the
 * stored token and domain, and keeps the request handle in httpHandler so that onPause can cancel
 * it. While the request runs, the hosting MainScadaActivity2 shows a progress dialog. The outcome
 * then switches between the load-failure view and the filter bar. reflash loads a bundled HTML
 * page into the WebView.
 */
package com.brinerex.hedaplatform.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brinerex.hedaplatform.R;
import com.brinerex.hedaplatform.activity.MainScadaActivity2;
import com.brinerex.hedaplatform.model.ScadaData.Alarm;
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

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class WarnButtomFragment extends BaseFragment {
	private static final long serialVersionUID = 1L;
	@ViewInject(R.id.tv_Vals)
	private TextView tv_Vals;
	@ViewInject(R.id.tv_Unit)
	private TextView tv_Unit;
	@ViewInject(R.id.tv_js)
	private TextView tv_js;

	@ViewInject(R.id.lv_warn)
	private ListView lv_warn;

	@ViewInject(R.id.rgp_container)
	private RadioGroup rgp_container;
	@ViewInject(R.id.rb_bjqx)
	private RadioButton rb_bjqr;
	@ViewInject(R.id.rgp_container)
	private RadioGroup rb_bjqx;
	@ViewInject(R.id.web_detail)
	private WebView web_detail;
	@ViewInject(R.id.filpper)
	private ViewFlipper filpper;
	private View vLoadFail;

	/**
	 * Set by getData and cleared only in onPause, so it is null before the first fetch and after a
	 * pause.
	 */
	private HttpHandler<String> httpHandler = null;
	private Gson gson = new Gson();
	private int page = 1;

	private boolean isRefreshing = false;
	private LinearLayout llay_sift;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_warn_list_common,
				container, false);
		// Injection must run before any @ViewInject field is used; until then those fields are
		// null and the next line would throw.
		ViewUtils.inject(this, view);
		rgp_container.setOnCheckedChangeListener(changeL);
		// UTF-8 decoding and JavaScript are enabled so that local HTML pages loaded into this
		// WebView, such as the one reflash opens, display and run their scripts.
		web_detail.getSettings().setDefaultTextEncodingName("utf-8");
		web_detail.getSettings().setJavaScriptEnabled(true);
		vLoadFail = view.findViewById(R.id.v_loadfail);
		llay_sift = (LinearLayout) view.findViewById(R.id.llay_sift);
		// Kept so that onResume can pass the root view to initView.
		this.view = view;
		return view;
	}

	public void reflash() {
		web_detail.loadUrl("file:///android_asset/sline/realline.html");
	}

	@Override
	public void onResume() {
		// Runs before super.onResume, so fresh data is requested on every resume, including a
		// return from a pause.
		initView(view);
		super.onResume();
	}

	@Override
	public void onPause() {
		// The alarm request is dropped here; onResume fetches again.
		if (httpHandler != null) {
			// After cancelling, the progress dialog that onStart opened is dismissed here, guarded
			// by the instanceof check before the cast.
			httpHandler.cancel();
			httpHandler = null;
			isRefreshing = false;
			if (getActivity() instanceof MainScadaActivity2) {
				((MainScadaActivity2) getActivity()).stopProgressDialog();
			}
		}
		super.onPause();
	}

	private Fragment mFm = null;
	private Map<Integer, Fragment> mCacheFragments = new HashMap<>();
	private View view;
	private Handler handler = new Handler() {
	};
	private RadioGroup.OnCheckedChangeListener changeL = new RadioGroup.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// rb_bjqx steps back with the push_right animations and rb_bjqr steps forward with the
			// push_left pair. Any other id leaves the flipper unchanged.
			switch (checkedId) {
			case R.id.rb_bjqx:
				filpper.setInAnimation(AnimationUtils.loadAnimation(
						getContext(), R.anim.push_right_in));
				filpper.setOutAnimation(AnimationUtils.loadAnimation(
						getContext(), R.anim.push_right_out));
				filpper.showPrevious();
				break;
			case R.id.rb_bjqr:
				filpper.setInAnimation(AnimationUtils.loadAnimation(
						getContext(), R.anim.push_left_in));
				filpper.setOutAnimation(AnimationUtils.loadAnimation(
						getContext(), R.anim.push_left_out));
				filpper.showNext();
				break;
			default:
				break;
			}
		}
	};

	private void getData(View view) {
		try {
			RequestParams params = NetUtil.getJsonRequestParams();

			// Builds {"Token": ..., "Doman": ...} from shared preferences, using "" when a key is
			// absent.
			String myString = new JSONStringer().object().key("Token")
					.value(pref.getString("token", "")).key("Doman")
					.value(pref.getString("url", "")).endObject().toString();
			params.setBodyEntity(new StringEntity(myString, "UTF-8"));
			// The send is asynchronous: this returns at once with the handle, and the callbacks
			// below run later.
			httpHandler = NetUtil.getHttpUtils().send(HttpRequest.HttpMethod.POST,
					getScadaUrl("/api/app/alarmList"), params,
					new RequestCallBack<String>() {

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							isRefreshing = false;
							((MainScadaActivity2) getActivity())
									.stopProgressDialog();
							String data = responseInfo.result;
							try {
								JSONObject jsonObject = new JSONObject(data);
								// optInt returns 0 when "Code" is missing or not numeric, so such
								// a reply takes the success branch.
								int code = jsonObject.optInt("Code");

								if (code == 0) {// 返回结果成功
									vLoadFail.setVisibility(View.GONE);
									llay_sift.setVisibility(View.VISIBLE);

									// TypeToken keeps the List<Alarm> element type that Gson
									// needs. getString throws JSONException when "Response" is
									// absent, and the catch below handles that.
									List<Alarm> list = gson.fromJson(
											jsonObject.getString("Response"),
											new TypeToken<List<Alarm>>() {
											}.getType());
								} else if (code == 99999) {
									// Shows the server's Message for code 99999. Any other nonzero
									// code leaves both views as they were.
									T.showShort(getActivity(),
											jsonObject.optString("Message"));
								}
							} catch (JSONException e) {
								// Parse errors are only logged, and the views keep whatever state
								// the success branch had set by then.
								e.printStackTrace();
							}

						}

						@Override
						public void onStart() {
							super.onStart();
							((MainScadaActivity2) getActivity())
									.startProgressDialog("");
						}

						@Override
						public void onFailure(HttpException e, String s) {
							isRefreshing = false;
							((MainScadaActivity2) getActivity())
									.stopProgressDialog();
							// On failure the error toast appears and the visibility is the inverse
							// of success: the failure view is shown and the filter bar is hidden.
							T.showShort(
									getActivity(),
									getResources().getString(
											R.string.network_error));
							vLoadFail.setVisibility(View.VISIBLE);
							llay_sift.setVisibility(View.GONE);
						}
					});
		} catch (Exception e) {
			// Errors raised while building the body or starting the send are only logged, so no
			// request goes out and no dialog is opened.
			e.printStackTrace();
		}
	}

	/**
	 * Only delegates to getData.
	 */
	private void initView(View view) {
		getData(view);
	}
}
