/*
 * Runs a door-access screen that opens doors over Bluetooth LE through a bound BleService. Binding
 * starts in onCreate, and the key object rfBleKey stays null until onServiceConnected sets it up
 * and registers the completion listener. Until then, scan taps list nothing and open taps do
 * nothing. A scan tap rebuilds the device rows from the discovered devices, and tapping a row
 * stores it in choosedBleDev. The key row then sends an open request for that device's MAC, and
 * the result comes back asynchronously as a status code that the listener maps to a message and
 * key icon. onDestroy frees the key and unbinds.
 */
package com.brinerex.hedaplatform.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.reformer.rfBleService.BleDevContext;
import cn.com.reformer.rfBleService.BleService;
import cn.com.reformer.rfBleService.OnCompletedListener;

import com.brinerex.hedaplatform.R;
import com.brinerex.hedaplatform.unity.T;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;

/**
 * 门禁管理
 * 
 */
public class DoorManageActivity extends BaseActivity {
	/**
	 * Lock icon: reset to the locked image on every scan and row selection, and switched to ic_key
	 * only when an open request reports status 0.
	 */
	private ImageView ivKey;
	private LinearLayout llScan, llDevices;
	private TextView tvHeaderTitle;
	private RelativeLayout rlKey, rlInvite, rlTemp;

	/**
	 * Snapshot of the discovered devices taken at the last scan tap; null when the service was not
	 * yet connected.
	 */
	private ArrayList<BleDevContext> doors;
	private BleService mService = null;
	/**
	 * Cleared on every scan, so an open request can only target a row currently on screen.
	 */
	private BleDevContext choosedBleDev = null;
	private BleService.RfBleKey rfBleKey = null;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_door_manage);
		ViewUtils.inject(this);

		llScan = (LinearLayout) findViewById(R.id.ll_scan);
		tvHeaderTitle = (TextView) findViewById(R.id.tv_header_title);
		llDevices = (LinearLayout) findViewById(R.id.ll_devices);
		rlKey = (RelativeLayout) findViewById(R.id.rl_key);
		rlInvite = (RelativeLayout) findViewById(R.id.rl_invite);
		rlTemp = (RelativeLayout) findViewById(R.id.rl_temp);

		ivKey = (ImageView) findViewById(R.id.iv_key);

		tvHeaderTitle.setText("门禁管理");

		// Bind the BLE service
		Intent bindIntent = new Intent(this, BleService.class);
		// BIND_AUTO_CREATE starts the service if needed. The connection arrives later through
		// mServiceConnection, so rfBleKey is still null when the listeners below are attached.
		bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);

		llScan.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				choosedBleDev = null;
				ivKey.setBackgroundResource(R.drawable.ic_key_lock);
				doors = rfBleKey != null ? rfBleKey.getDiscoveredDevices() : null;

				// Removing the old rows first keeps repeated scans from stacking duplicate
				// entries.
				llDevices.removeAllViews();
				if (doors != null && doors.size() > 0) {
					rlTemp.setVisibility(View.VISIBLE);
					// dev is final so each row's click listener captures its own device.
					for (final BleDevContext dev : doors) {
						View view = View.inflate(DoorManageActivity.this,
								R.layout.view_key, null);

						final TextView txtName = (TextView) view
								.findViewById(R.id.txt_name);
						final TextView txtMac = (TextView) view
								.findViewById(R.id.txt_mac);
						final ImageView ivChecked = (ImageView) view
								.findViewById(R.id.iv_checked);

						txtName.setText(dev.name);
						// The MAC is shown as uppercase hex; for example, bytes {0x0A, (byte)
						// 0xFF} become "0AFF".
						txtMac.setText(bytesToHexString(dev.mac).toUpperCase());
						ivChecked.setBackgroundResource(R.drawable.ic_key_unchecked);
						llDevices.addView(view);

						// 设置选中
						view.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								choosedBleDev = dev;
								ivKey.setBackgroundResource(R.drawable.ic_key_lock);
								// The parent is llDevices. The loop checks only the tapped row and
								// unchecks every other row, and the cast assumes each row's root
								// view in view_key is a RelativeLayout.
								LinearLayout parent = (LinearLayout) v
										.getParent();

								if (parent != null && parent.getChildCount() > 0) {
									for (int i = 0; i < parent.getChildCount(); i++) {
										RelativeLayout child = (RelativeLayout) parent
												.getChildAt(i);
										final ImageView ivChildChecked = (ImageView) child
												.findViewById(R.id.iv_checked);
										if (v.equals(child)) {
											ivChildChecked
													.setBackgroundResource(R.drawable.ic_key_checked);
										} else {
											ivChildChecked
													.setBackgroundResource(R.drawable.ic_key_unchecked);
										}
									}
								}
							}
						});
					}
				} else {
					// A null or empty device list hides rlTemp and asks the user to turn on
					// Bluetooth.
					rlTemp.setVisibility(View.GONE);
					T.showShort(DoorManageActivity.this,
							"未检测到设备，请确认是否已开启蓝牙！");
				}
			}
		});

		rlKey.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opening needs a selected device; if the service has not connected yet, the tap
				// has no effect.
				if (choosedBleDev == null) {
					T.showShort(DoorManageActivity.this, "请先选择设备！");
				} else {
					if (rfBleKey != null) {
						T.showShort(DoorManageActivity.this, "正在开启...");
						// The outcome is not returned here; it arrives later through the
						// OnCompleted listener registered in onServiceConnected.
						rfBleKey.openDoor(choosedBleDev.mac, 500,
								"YOUR_DOOR_KEY");
					}
				}
			}
		});

		rlInvite.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				i.setClass(DoorManageActivity.this, ScadaMainActivity.class);
				// The stored token is appended as a query parameter, or an empty string when none
				// is saved.
				i.putExtra("appUrl",
						getUrl("/static/apps/menjin/index.html?token="
								+ pref.getString("token", "")));
				i.putExtra("title", "门禁管理");
				startActivity(i);
			}
		});
	}

	/**
	 * Wired by ViewUtils.inject in onCreate rather than by a setOnClickListener call.
	 */
	@OnClick({ R.id.iv_back })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// The key is freed while the service is still bound, then the binding is released before
		// the superclass teardown.
		if (rfBleKey != null) {
			rfBleKey.free();
		}
		if (mServiceConnection != null) {
			unbindService(mServiceConnection);
		}
		super.onDestroy();
	}

	private ServiceConnection mServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className,
				IBinder rawBinder) {
			// The cast to LocalBinder works only because BleService is bound in-process.
			mService = ((BleService.LocalBinder) rawBinder).getService();
			rfBleKey = mService.getRfBleKey();
			// init runs before the listener is registered, so completion callbacks reach this
			// screen from then on.
			rfBleKey.init(null);
			rfBleKey.setOnCompletedListener(new OnCompletedListener() {

				@Override
				public void OnCompleted(byte[] data, final int status) {
					// The callback updates views, so it posts to the UI thread; status is final so
					// the Runnable can capture it.
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// Status 0 means opened, 1 means the device rejected the password, 2
							// means a Bluetooth disconnect or connection failure, and 3 means the
							// retry limit or timeout was reached; any other code is shown raw.
							if (status == 0) {
								T
										.showShort(DoorManageActivity.this, "开启成功！");
								ivKey.setBackgroundResource(R.drawable.ic_key);
							} else if (status == 1) {
								T.showShort(DoorManageActivity.this,
										"开门失败，设备端应答开门密码错误！");
							} else if (status == 2) {
								T.showShort(DoorManageActivity.this,
										"开门失败，蓝牙异常断开或连接失败！");
							} else if (status == 3) {
								T.showShort(DoorManageActivity.this,
										"开门失败，重试次数限制或超时结束！");
							} else {
								T
										.showShort(DoorManageActivity.this, "错误码："
												+ status);
							}
						}
					});
				}
			});
		}

		public void onServiceDisconnected(ComponentName classname) {
			mService = null;
		}
	};

	/**
	 * Masking with 0xff maps each byte to 0–255, so a byte such as 0x80 gives "80" rather than a
	 * sign-extended "ffffff80". Values below 16 get a leading 0, so {0x05, (byte) 0xAB} becomes
	 * "05ab". A null or empty array returns null, not an empty string.
	 */
	public static String bytesToHexString(byte[] data) {

		StringBuilder builder = new StringBuilder("");
		String hexStr = null;
		if (data != null && data.length > 0) {
			for (int i = 0; i < data.length; i++) {
				int v = data[i] & 0xff;
				String hv = Integer.toHexString(v);
				if (hv.length() < 2) {
					builder.append(0);
				}
				builder.append(hv);
			}
			hexStr = builder.toString();
		}

		return hexStr;
	}
}
