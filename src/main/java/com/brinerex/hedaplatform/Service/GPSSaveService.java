/*
 * Saves location fixes to a local database and uploads them to the server in batches from a
 * background thread. Fixes arrive through onLocationChanged. A fix is stored only if the device
 * has moved far enough or enough fixes have been skipped. SendTempContent polls the database every
 * two seconds and posts stored positions with the token that matches their Model. It deletes rows
 * only after the server answers with code 0. The pendingUploads counter is shared between the
 * polling thread and the HTTP callbacks, and it stops a new batch from being read while a previous
 * one is still in flight.
 */
package com.brinerex.hedaplatform.Service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.brinerex.hedaplatform.application.AppSettings;
import com.brinerex.hedaplatform.application.ExitApplication;
import com.brinerex.hedaplatform.model.Position;
import com.brinerex.hedaplatform.model.RunState;
import com.brinerex.hedaplatform.unity.MapUtil;
import com.brinerex.hedaplatform.unity.NetUtil;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class GPSSaveService extends Service implements
		AMapLocationListener{

	private static final String TAG = "GPSSaveService";

	private static PowerManager.WakeLock lockStatic = null;

	/**
	 * Volatile because the upload thread reads it on each loop pass, and clearing it in onDestroy
	 * ends that loop.
	 */
	private static volatile boolean SERVICE_RUNNING = false;
	public static final String REFLASH_INTERVAL = "REFLASH_INTERVAL";

	private Timer getContentTimer;
	private Timer checkLocationTimer;

	private int serviceError;

	private Handler h;
	/**
	 * Counts consecutive fixes skipped since the last stored one; reset to 0 each time a fix is
	 * stored.
	 */
	private int noSendTimes = 0;
	private GPSSaveServiceBinder binder = new GPSSaveServiceBinder();
	private AMapLocation lastTimeLocation = null;
	DbUtils db = null;
	/**
	 * Raised before each POST and lowered on success, failure or a build error. While it is above
	 * zero, the polling thread reads no new batch, so rows still awaiting deletion are not sent
	 * again.
	 */
	private final AtomicInteger pendingUploads = new AtomicInteger();

	@Override
	public void onLocationChanged(AMapLocation loc) {
		// Fixes are ignored entirely while the run state is Person_Off.
		if (AppSettings.getAppSetting(ExitApplication.getInstance()).getRunState() != RunState.Person_Off) {
			// Example with GPS_TIMEOUT_REQUEST set to 5 and no movement: the next six callbacks
			// raise noSendTimes to 6, and the seventh sees 6 > 5 and stores the fix.
			if (lastTimeLocation == null
					|| MapUtil.getDistance(loc, lastTimeLocation) > AppSettings
							.getAppSetting(ExitApplication.getInstance()).GPS_DIST_REQUEST
							.get()
					|| noSendTimes > AppSettings
							.getAppSetting(ExitApplication.getInstance()).GPS_TIMEOUT_REQUEST
							.get()) {
				noSendTimes = 0;
				lastTimeLocation = loc;
				sendgps(loc);
			} else {
				noSendTimes++;
				Log.d(TAG, "location is not change");
			}
		}

	}

	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * Lazily creates a single partial wake lock shared by all instances; synchronized so
	 * concurrent first calls cannot create two.
	 */
	protected static synchronized PowerManager.WakeLock getLock(Context context) {
		if (lockStatic == null) {
			PowerManager mgr = (PowerManager) context
					.getSystemService(Context.POWER_SERVICE);
			lockStatic = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
					"GPSSaveServiceLock");
		}
		return (lockStatic);
	}

	public static class GPSSaveServiceBinder extends Binder {
		
	}
	
	protected Handler getHandler() {
		return h;
	}

	public int getServiceError() {
		return serviceError;
	}

	public void onCreate() {
		Log.v(TAG, "onCreate");
		super.onCreate();

		// Set before the thread starts so its first loop check passes.
		SERVICE_RUNNING = true;
		db = DbUtils.create(this);
		SendTempContent sendTempContent = new SendTempContent();
		sendTempContent.start();
		// Registers this service with the application object so it receives location callbacks.
		ExitApplication.getInstance().putLocListener(this);

	}

	public void onDestroy() {
		// The upload thread notices this only at its next loop check, so it may finish one more
		// sleep and upload pass.
		SERVICE_RUNNING = false;
		super.onDestroy();
		try {
			getContentTimer.cancel();
			checkLocationTimer.cancel();
		}catch (Exception e){
			Log.d(TAG, "location provider start Error" + e.getMessage());
		}
	}

	/**
	 * Only writes to the local database; the network send happens later in SendTempContent.
	 */
	private void sendgps(AMapLocation loc) {
		// A fix with either coordinate exactly zero is dropped.
		if (loc.getLongitude() != 0D && loc.getLatitude() != 0D) {
			try {
				// Model is 1 while the state is Car_On and 0 otherwise, and the time is converted
				// from milliseconds to whole seconds.
				Position position = new Position(AppSettings.getAppSetting(ExitApplication.getInstance()).getRunState() == RunState.Car_On ? 1 : 0,loc.getTime() / 1000L, loc.getLatitude(), loc.getLongitude(),loc.getSpeed(),loc.getBearing());
				db.save(position);
			} catch (DbException e) {
			}
		}

	}

	class SendTempContent extends Thread {
		@Override
		public void run() {
			Log.d(TAG, "start send temp content");
			// Each pass runs at most one batch read and then sleeps 2000 ms, whether or not
			// anything was sent.
			while (SERVICE_RUNNING) {
				try {
					// A null list skips the pass while earlier uploads are unanswered.
					List<Position> attList = pendingUploads.get() > 0 ? null : db.findAll(Selector.from(
							Position.class).orderBy("Time").limit(0).offset(10));
					if (attList != null && attList.size() > 0) {
						// Positions whose model differs from the first one are uploaded separately with the other token
						List<Position> listRemove = new ArrayList<Position>();
						for (Position p : attList) {
							if (p.Model != attList.get(0).Model) {
								listRemove.add(p);
							}
						}
						if(listRemove.size()>0){
							for (Position p : listRemove) {
								attList.remove(p);
							}
							// The token for the split-off group is chosen from its first entry's
							// Model: 0 uses TOKEN, and any other value uses CAR_TOKEN.
							if(listRemove.get(0).Model == 0){
								String token = AppSettings.getAppSetting(ExitApplication.getInstance()).TOKEN.get();
								locationUpload(token, listRemove);
							}else{
								String token = AppSettings.getAppSetting(ExitApplication.getInstance()).CAR_TOKEN.get();
								locationUpload(token, listRemove);
							}
						}

						// Same token choice for the remaining entries, which all share the first
						// entry's Model.
						if(attList.get(0).Model == 0){
							String token = AppSettings.getAppSetting(ExitApplication.getInstance()).TOKEN.get();
							locationUpload(token, attList);
						}else{
							String token = AppSettings.getAppSetting(ExitApplication.getInstance()).CAR_TOKEN.get();
							locationUpload(token, attList);
						}
					}
				} catch (Exception ex) {
					Log.d(TAG, "send GPS ERROR " + ex.getMessage());
				}
				try {
					Thread.sleep(2000);
				} catch (Exception e) {
					Log.d(TAG, "sleep error ");
				}
			}
			Log.d(TAG, "finish send temp content");
		}

		private void locationUpload(String token,final List<Position> attList){
			// Incremented before any work so the polling thread pauses even if the request is
			// still being built.
			pendingUploads.incrementAndGet();
			try {
				List<String> attStringList = new ArrayList<>();
				for (Position p : attList) {
					// Positions with a zero latitude or longitude are left out of the request
					// body, but they are still in attList and are deleted on success.
					if (p.Lat != 0 && p.Lng != 0)
						attStringList.add(p.toString());
				}
				RequestParams reqParams = NetUtil.getJsonRequestParams();
				String json = "";
				JSONStringer js = new JSONStringer()
						.object()
						.key("Token")
						.value(token)
						.key("Trace")
						.value(attStringList)
						.endObject();
				// Unescape the trace entries so they are sent as raw JSON rather than strings
				json = js.toString().replaceAll("\\\\", "").replace("\"[", "[").replace("]\"", "]");
				reqParams.setBodyEntity(new StringEntity(json, "UTF-8"));
				NetUtil.getHttpUtils().send(HttpRequest.HttpMethod.POST, NetUtil.getAbsoluteUrl("/hd/obj/ping.json", null), reqParams, new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						String data = responseInfo.result;
						try {
							JSONObject jsonObject = new JSONObject(data);
							JSONObject jResult = jsonObject.optJSONObject("Response");
							int responseID = jsonObject.optInt("Code");
							// Any other code, or a response without Code (optInt gives 0 then), is
							// treated accordingly: nonzero keeps the rows for a later retry.
							if(responseID == 0) {
								Log.d("\u4e0a\u4f20GPS","\u7ecf\u7eac\u5ea6\u4e0a\u4f20\u6210\u529f");
								// 发送成功，删除已上传的记录。
								db.deleteAll(attList);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						} catch (DbException e) {
							e.printStackTrace();
						} finally {
							// In finally so that parse and database errors still release the
							// counter.
							pendingUploads.decrementAndGet();
						}
					}
					@Override
					public void onFailure(HttpException e, String s) {
						pendingUploads.decrementAndGet();
					}
				});
			} catch (Exception e) {
				// Covers failures before the request is handed off, such as JSON or encoding
				// errors, which would otherwise leave the counter stuck above zero.
				pendingUploads.decrementAndGet();
				e.printStackTrace();
			}
		}

	}

}
