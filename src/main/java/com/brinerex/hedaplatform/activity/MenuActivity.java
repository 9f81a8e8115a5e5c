/*
 * Builds a grouped icon menu from a JSON array passed in the launching intent, and sends each tap
 * to another screen. onCreate inflates one section per top-level entry, titled by its Name, and
 * lays its Children out two per row, loading each Icon through BitmapUtils. Every cell gets a
 * MenuClick listener that holds its group's Children array and reads the cell's index from the
 * view tag. On a tap, getAppCode pulls a code out of the entry's Val string. A switch on that code
 * picks the target activity, sometimes first writing values through editor or building a URL with
 * the stored token.
 */
package com.brinerex.hedaplatform.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brinerex.hedaplatform.R;
import com.brinerex.hedaplatform.unity.T;
import com.lidroid.xutils.BitmapUtils;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MenuActivity extends BaseActivity {

	/**
	 * Overwritten with the newest instance in each onCreate, so it refers to the most recently
	 * created menu screen.
	 */
	public static MenuActivity activity;
	private LinearLayout llMenu;
	private TextView txtHeader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_menu);
		activity = this;
		txtHeader = (TextView) findViewById(R.id.tv_header_title);
		txtHeader.setText(getIntent().getStringExtra("title"));
		llMenu = (LinearLayout) findViewById(R.id.ll_menu);
		try {
			// menuData must be a JSON array string; a parse failure or a missing Name or Children
			// key jumps to the catch below, keeping any sections already added.
			JSONArray array = new JSONArray(getIntent()
					.getStringExtra("menuData"));
			if (array != null && array.length() > 0) {
				// Empties the container so that only sections built from this array are shown.
				llMenu.removeAllViews();
				BitmapUtils bitmapUtils = new BitmapUtils(this);
				// The same drawable is shown while an icon loads and when it fails to load.
				bitmapUtils.configDefaultLoadFailedImage(R.drawable.ic_menu_fail);
				bitmapUtils.configDefaultLoadingImage(R.drawable.ic_menu_fail);
				for (int i = 0; i < array.length(); i++) {
					View v = View.inflate(this, R.layout.view_menu, null);
					TextView txtPName = (TextView) v
							.findViewById(R.id.txt_P_name);
					LinearLayout llPMenu = (LinearLayout) v
							.findViewById(R.id.ll_P_menu);
					String name = array.getJSONObject(i).getString("Name");
					txtPName.setText(name);
					JSONArray menus = array.getJSONObject(i).getJSONArray(
							"Children");
					if (menus != null && menus.length() > 0) {
						int j = 0;
						int k = 0;
						// The row count is the child count rounded up: 5 children give k = 3 rows,
						// and the last row holds index 4 alone.
						if (menus.length() % 2 == 0) {
							k = menus.length() / 2;
						} else {
							k = menus.length() / 2 + 1;
						}
						for (j = 0; j < k; j++) {
							View vChild = View.inflate(this,
									R.layout.view_menu_child, null);
							// 第一个view的view数据
							LinearLayout llMenuC1 = (LinearLayout) vChild
									.findViewById(R.id.ll_menu_c_1);
							ImageView imgIcon1 = (ImageView) vChild
									.findViewById(R.id.img_icon_1);
							TextView txtName1 = (TextView) vChild
									.findViewById(R.id.txt_name_1);
							// 第二个view的数据
							LinearLayout llMenuC2 = (LinearLayout) vChild
									.findViewById(R.id.ll_menu_c_2);
							ImageView imgIcon2 = (ImageView) vChild
									.findViewById(R.id.img_icon_2);
							TextView txtName2 = (TextView) vChild
									.findViewById(R.id.txt_name_2);
							// Tags store the child's index in menus (row j covers 2j and 2j+1),
							// which MenuClick reads back to pick the entry.
							llMenuC1.setTag(j * 2);
							llMenuC1.setOnClickListener(new MenuClick(menus));
							llMenuC2.setOnClickListener(new MenuClick(menus));

							llMenuC2.setTag(j * 2 + 1);
							txtName1.setText(menus.getJSONObject(j * 2)
									.getString("Name"));
						
							String icon = menus.getJSONObject(j * 2).getString(
									"Icon");
							if (icon.indexOf("http://") == -1) {
								bitmapUtils.display(imgIcon1,
										common.getUrl(icon, this));
							} else {
								bitmapUtils.display(imgIcon1, icon);
							}
							
							// In the last row of an odd count, index 2j+1 is past the end, so
							// getJSONObject throws and control reaches the catch.
							try {
								txtName2.setText(menus
										.getJSONObject(j * 2 + 1).getString(
												"Name"));
							
								icon = menus.getJSONObject(j * 2 + 1)
										.getString("Icon");
								if (icon.indexOf("http://") == -1) {
									bitmapUtils.display(imgIcon2,
											common.getUrl(icon, this));
								} else {
									bitmapUtils.display(imgIcon2, icon);
								}
							} catch (Exception e) {
								// odd number of children: hide the empty second slot
								llMenuC2.setVisibility(View.INVISIBLE);
							}
							
							llPMenu.addView(vChild);

						}
					}
					// The section is added even when it has no children, leaving just its title.
					llMenu.addView(v);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Click handler shared by both cells of every row in a group; it holds that group's Children
	 * array and finds the tapped entry by the Integer tag set in onCreate.
	 */
	public class MenuClick implements View.OnClickListener {

		private JSONArray menus;

		public MenuClick(JSONArray menus) {
			this.menus = menus;
		}

		@Override
		public void onClick(View v) {
			try {
				JSONObject tempObj = null;
				// The tag was autoboxed from an int in onCreate, so the Integer cast matches it.
				tempObj = menus.getJSONObject((Integer) v.getTag()); // 获取按钮数据
				String appName = tempObj.getString("Name"); // 取得应用名字
				String Val = tempObj.getString("Val"); // 取得应用值
				// getString and getJSONArray throw when a key is absent, so an entry lacking Name,
				// Val or Children ends in the catch at the bottom and nothing is launched.
				JSONArray menuList = tempObj.getJSONArray("Children"); // 取得下级菜单
				String appCode = getAppCode(Val);
				Intent i = new Intent();
				// A String switch compares with equals; a code matching no case falls to default.
				switch (appCode) {
				case "scada":
					// Takes the text between the first "(" and the last ")"; for Val
					// "!scada?({"areaId":"7"})" the code is "scada", the area id stored is "7" and
					// both type ids are stored blank.
					int start = StringUtils.indexOf(Val, "(");
					int end = StringUtils.lastIndexOf(Val, ")");
					if (start != -1 && end != -1) {
						Val = StringUtils.substring(Val, start + 1, end); // 取得括号内的子字符串
						try {
							JSONObject obj = new JSONObject(Val);
							// Each of the three keys is written on every path, blank when the
							// field is absent or empty, so values from an earlier tap never carry
							// over.
							if (!TextUtils.isEmpty(obj.optString("areaId"))) {
								editor.putString("NATIVE_SCADA_AREA_ID",
										obj.optString("areaId"));
							} else {
								editor.putString("NATIVE_SCADA_AREA_ID", "");
							}
							if (!TextUtils.isEmpty(obj.optString("DTYPEId"))) {
								editor.putString("NATIVE_SCADA_DTYPE_ID",
										obj.optString("DTYPEId"));
							} else {
								editor.putString("NATIVE_SCADA_DTYPE_ID", "");
							}
							if (!TextUtils.isEmpty(obj.optString("STTYPEId"))) {
								editor.putString("NATIVE_SCADA_STTYPE_ID",
										obj.optString("STTYPEId"));
							} else {
								editor.putString("NATIVE_SCADA_STTYPE_ID", "");
							}
							editor.apply();
						} catch (Exception e) {
							e.printStackTrace();
							editor.putString("NATIVE_SCADA_AREA_ID", "");
							editor.putString("NATIVE_SCADA_DTYPE_ID", "");
							editor.putString("NATIVE_SCADA_STTYPE_ID", "");
							editor.apply();
						}
					} else {
						editor.putString("NATIVE_SCADA_AREA_ID", "");
						editor.putString("NATIVE_SCADA_DTYPE_ID", "");
						editor.putString("NATIVE_SCADA_STTYPE_ID", "");
						editor.apply();

					}
					// Launched in every branch, whether or not parsing succeeded.
					i.setClass(MenuActivity.this,
							MainScadaActivity2.class);
					startActivity(i);

					break;
				case "sxps_map":
					i.setClass(MenuActivity.this,
							MapSewageTreatmentActivity.class);
					startActivity(i);

					break;
				case "water":
					i.setClass(MenuActivity.this,
							FlowDirectionActivity.class);
					startActivity(i);
					break;

				case "navigator":
					i.setClass(MenuActivity.this,
							 NearMainActivity.class);
					startActivity(i);
					break;
				case "map":
					i.setClass(MenuActivity.this, MapActivity.class);
					startActivity(i);
					break;
				case "schedual":
					String appUrl = "";
					appUrl = getUrl("/static/apps/paiban/#!/mine?token="
									+ pref.getString("token", ""));
					i.setClass(MenuActivity.this, ScadaMainActivity.class);
					i.putExtra("appUrl", appUrl);
					i.putExtra("title", "我的排班");
					startActivity(i);
					break;
				case "camera":
					i.setClass(MenuActivity.this, VideoSourceActivity.class);
					i.putExtra("info", getCameraInfo(Val));
					startActivity(i);
					break;
				case "url":
					String appUrl1;
					// The token parameter is appended directly after the getAppUrl result, with no
					// separator added here.
					appUrl1 = getAppUrl(Val) + "token="
							+ pref.getString("token", "");
					i.setClass(MenuActivity.this, ScadaMainActivity.class);
					i.putExtra("appUrl", appUrl1);
					i.putExtra("title", appName);
					startActivity(i);
					break;
				case "menu":
					if (menuList != null && menuList.length() > 0) {
						i.setClass(MenuActivity.this, MenuActivity.class);
						i.putExtra("title", appName);
						// Reopens this same activity with the chosen entry's Children as the new
						// menuData, so menus can nest to any depth; only this case sets
						// FLAG_ACTIVITY_NEW_TASK.
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						i.putExtra("menuData", menuList.toString());
						startActivity(i);
					} else {
						T.showShort(MenuActivity.this,
								getResource(R.string.app_undo));
					}
					break;
				case "menuLevel2":
					if (menuList != null && menuList.length() > 0) {
						// Unlike the "menu" case, the sub-items go to a different screen and no
						// flag is set.
						i.setClass(MenuActivity.this, MenuLevel2Activity.class);
						i.putExtra("title", appName);
						i.putExtra("menuData", menuList.toString());
						startActivity(i);
					} else {
						T.showShort(MenuActivity.this,
								getResource(R.string.app_undo));
					}

					break;
				case "works":
					String taskUrl = getAppUrl(Val)
							+ "token=" + pref.getString("token", "");
					i.setClass(MenuActivity.this, ScadaMainActivity.class);
					i.putExtra("appUrl", taskUrl);
					i.putExtra("title", appName);
					startActivity(i);
					break;
				case "ecgsGate":
					
					i.setClass(MenuActivity.this, DoorManageActivity.class);
					startActivity(i);
					break;
				case "ecgsH5":
					 // Keeps only the text between the first "{" and the last "}" and places it
					 // after "#" in a bundled asset page URL, followed by the token.
					 start = StringUtils.indexOf(Val, "{");
					 end = StringUtils.lastIndexOf(Val, "}");									
					 Val=StringUtils.substring(Val, start + 1, end);	
					 appUrl = "file:///android_asset/rcgsapp/index.html#"+Val+"?token="+pref.getString("token", "");
					 i.setClass(MenuActivity.this, ScadaMainActivity.class);
					i.putExtra("appUrl", appUrl);
					i.putExtra("title", appName);
					startActivity(i);
					
					break;
				case "隐患点":
					i.setClass(MenuActivity.this, TroubleReportMainActivity.class);
					startActivity(i);
					break;
				case "backup":
					i.setClass(MenuActivity.this, FileManagementActivity.class);
					startActivity(i);
					break;
				case "xsbi":
					i.setClass(MenuActivity.this, com.brinerex.bi.activity.MainActivity.class);
					startActivity(i);
					break;
				// 水质检测
				case "szjc":
					i.setClass(MenuActivity.this, WaterWriteTopicActivity.class);
					startActivity(i);
					break;
				case "yggs_xj":
					i.setClass(MenuActivity.this, TaskXunjActivity.class);
					startActivity(i);
					break;
				case "yggs_livetest":
					i.setClass(MenuActivity.this,
							TaskJianCPointListActivity.class);
					startActivity(i);
					break;
				case "yggs_obsever":
					i.setClass(MenuActivity.this,
							TaskGuanCPointListActivity.class);
					startActivity(i);
					break;
				// 地图
				case "yggs_map":
					String mapUrl = "";
					mapUrl = getAppUrl("/static/apps/yg/page/map/index.html?")
							+ "token=" + pref.getString("token", "");
					i.setClass(MenuActivity.this, ScadaMainActivity.class);
					i.putExtra("appUrl", mapUrl);
					i.putExtra("title", "地图");
					startActivity(i);
					break;
				// 告警显示
				case "warn":
					i.setClass(MenuActivity.this, WarnListActivity.class);
					startActivity(i);
					break;
				default:
					// An unmatched code opens a web page only when the entry has sub-items;
					// tempObj.getString("MId") throws if that key is absent, which skips the
					// launch.
					if (menuList != null && menuList.length() > 0) {
						String appUrl2;
						appUrl2 = getAppUrl(Val)
								+ "token="
								+ pref.getString("token", "")
								+ "&title="
								+ Uri.encode(appName)
								+ "&mid="
								+ tempObj.getString("MId");
						// The sub-item array is saved through editor under menuData before the
						// page is started.
						editor.putString("menuData", menuList.toString());
						editor.apply();

						i.setClass(MenuActivity.this, ScadaMainActivity.class);
						i.putExtra("appUrl", appUrl2);
						i.putExtra("title", appName);
						startActivity(i);
					} else {
						T.showShort(MenuActivity.this,
								getResource(R.string.app_undo));
					}
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	public void onBack(View view) {
		finish();
	}

	/**
	 * @Title: getAppCode
	 * @Description: 获取应用标识码
	 * @param Val
	 * @return 应用标识码
	 */
	public String getAppCode(String Val) {
		// Both delimiters are found with indexOf, so only the first "!" and the first "?" count;
		// with no "!" the start is -1 and the substring begins at 0.
		int start = StringUtils.indexOf(Val, "!"); // 以"!"作为分隔符
		int end = StringUtils.indexOf(Val, "?"); // 以"?"作为分隔符
		String code;
		// end > 0 treats a "?" at position 0 like no "?"; "!scada?x=1" yields "scada" and "!map"
		// yields "map".
		if (end > 0) { // 有？，截取"!"与"?"之间的标识码
			code = StringUtils.substring(Val, start + 1, end); 
		} else { // 没有？，截取"!"之后的标识码
			code = StringUtils.substring(Val, start + 1);
		}
		
		// A code of exactly "app" is replaced by the getAppUrl(Val) result, which then becomes the
		// switch key in onClick.
		if ("app".equals(code)) {
			code = getAppUrl(Val);
		} else if (code.indexOf("url") == 0) { // 标识码以url开头
			code = "url";
		}
		return code;
	}

	/**
	 * Returns the text between the first "{" and the last "}", braces excluded: "!camera?{id:3}"
	 * gives "id:3".
	 */
	public String getCameraInfo(String Val) {
		int start = StringUtils.indexOf(Val, "{");
		int end = StringUtils.lastIndexOf(Val, "}");
		return StringUtils.substring(Val, start + 1, end);
	}

}
