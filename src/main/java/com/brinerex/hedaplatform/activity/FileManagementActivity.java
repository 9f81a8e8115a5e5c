/*
 * Lists the files in the app's save directory, newest first, either grouped by age in an
 * expandable list (the all tab) or as a flat list filtered by type. getDataList rereads the
 * directory, refills the three type lists and the age groups in expandList, then calls refresh.
 * refresh picks which view to show from listCase and fills newList for the flat view. A reload
 * runs on every resume, on each pull-to-refresh and after each delete, while a tab change only
 * calls refresh on the lists already built. Each adapter is created once over these same list
 * objects, so the lists are cleared and refilled in place and the adapters are only notified.
 */
package com.brinerex.hedaplatform.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.brinerex.hedaplatform.R;
import com.brinerex.hedaplatform.adapter.FileExpandableListAdapter;
import com.brinerex.hedaplatform.adapter.FileListAdapter;
import com.brinerex.hedaplatform.listener.MyClickListener;
import com.brinerex.hedaplatform.model.FileExpandItem;
import com.brinerex.hedaplatform.unity.Common;
import com.brinerex.hedaplatform.unity.DateUtil;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * 文件管理
 * 
 */
public class FileManagementActivity extends BaseActivity {
	@ViewInject(R.id.rg_type)
	private RadioGroup rgType;
	@ViewInject(R.id.lv_list)
	private PullToRefreshListView lvList;
	@ViewInject(R.id.lv_expList)
	private PullToRefreshExpandableListView lvexpList;

	/**
	 * Supplies the save directory path and the MIME type string used to classify each file.
	 */
	private Common common = new Common();
	/**
	 * Orders files by modification time, newest first.
	 */
	private DistanceComparator distanceComparator = new DistanceComparator();
	// 数据总集合
	private List<FileExpandItem> expandList = new ArrayList<FileExpandItem>();
	// 三个子集合
	private List<File> docList = new ArrayList<File>();
	private List<File> phoList = new ArrayList<File>();
	private List<File> othList = new ArrayList<File>();
	// 新集合
	private List<File> newList = new ArrayList<File>();

	// 列表类型--0全部 1文档 2照片 3其他
	private int listCase = 0;

	/**
	 * Both adapters are created lazily by the first refresh and keep references to expandList and
	 * newList, so those lists must never be reassigned.
	 */
	private FileExpandableListAdapter fileExpandableListAdapter = null;
	private FileListAdapter fileListAdapter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_file_management);
		ViewUtils.inject(this);
		// init needs the views injected by ViewUtils.inject, so it must run after it.
		init();
	}

	private void init() {
		lvexpList
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ExpandableListView>() {
					@Override
					public void onRefresh(
							PullToRefreshBase<ExpandableListView> refreshView) {
						// Both pull-to-refresh views reload from disk, not just redraw.
						getDataList();
					}
				});
		lvList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				getDataList();
			}
		});
		// A tab change only switches listCase and redraws without rereading the directory; an
		// unmatched id leaves listCase unchanged.
		rgType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.rb_one:
					listCase = 0;
					break;
				case R.id.rb_two:
					listCase = 1;
					break;
				case R.id.rb_three:
					// 照片
					listCase = 2;
					break;
				case R.id.rb_four:
					// 其他
					listCase = 3;
					break;
				}
				refresh();
			}
		});
	}

	@OnClick({ R.id.iv_back })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			this.finish();
			MainActivity2.isfromnotice = false;
			break;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		// Reloading on each resume picks up files added or removed while the screen was hidden.
		getDataList();
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * position1 of -1 means position2 indexes the flat newList; otherwise position1 is a group
	 * index in expandList and position2 a child within it. After the file is deleted from disk, a
	 * full reload rebuilds every list.
	 */
	private MyClickListener mListener = new MyClickListener() {
		@Override
		public void myOnClick(int position1, int position2, View v) {
			if (position1 == -1) {
				newList.get(position2).delete();
			} else {
				expandList.get(position1).getFlist().get(position2).delete();
			}
			getDataList();
		}
	};

	private void getDataList() {
		try {
			File file = new File(common.file_save_path);
			// listFiles returns null when the path is not a readable directory, and Arrays.asList
			// then throws before any list is cleared. The catch below only ends the refresh
			// animations, so the previous data stays on screen.
			List<File> savelist = Arrays.asList(new File(
					common.file_save_path).listFiles());
			// Sorting before bucketing keeps every type list and age group newest first, since
			// files are appended in sorted order.
			Collections.sort(savelist, distanceComparator);

			Date date_end = new Date();
			List<File> clist_1 = new ArrayList<File>();
			List<File> clist_2 = new ArrayList<File>();
			List<File> clist_3 = new ArrayList<File>();
			List<File> clist_4 = new ArrayList<File>();
			List<File> clist_5 = new ArrayList<File>();

			// Cleared in place because the adapters hold these exact list objects.
			expandList.clear();
			docList.clear();
			phoList.clear();
			othList.clear();
			for (File c : savelist) {
				String type = common.getFileType(c);
				if (type.equals("application/vnd.ms-excel")
						|| type.equals("application/vnd.ms-word")) {
					// Excel、Word文档
					docList.add(c);
				} else if (type.equals("image/*")) {
					phoList.add(c);
				} else {
					othList.add(c);
				}
				long mills = c.lastModified();
				Date date = new Date(mills);
				// 以天为单位
				int i = DateUtil.getGapCount(date, date_end);
				if (i <= 0) {
					clist_1.add(c);
				} else if (i < 7) {
					clist_2.add(c);
				} else {
					// 以月为单位
					int j = DateUtil.dateIntervalMonth(date, date_end);
					if (j <= 0) {
						clist_3.add(c);
					} else if (j < 2) {
						clist_4.add(c);
					} else {
						clist_5.add(c);
					}
				}
			}
			// Only non-empty buckets become groups, always in newest-to-oldest order, so group
			// indices shift when a bucket is empty; mListener's position1 indexes this list.
			if (clist_1.size() > 0) {
				FileExpandItem fileExpandItem = new FileExpandItem();
				fileExpandItem.setFtitle(getResource(R.string.today));
				fileExpandItem.setFlist(clist_1);
				expandList.add(fileExpandItem);
			}
			if (clist_2.size() > 0) {
				FileExpandItem fileExpandItem = new FileExpandItem();
				fileExpandItem.setFtitle(getResource(R.string.in_a_week));
				fileExpandItem.setFlist(clist_2);
				expandList.add(fileExpandItem);
			}
			if (clist_3.size() > 0) {
				FileExpandItem fileExpandItem = new FileExpandItem();
				fileExpandItem.setFtitle(getResource(R.string.a_week_ago));
				fileExpandItem.setFlist(clist_3);
				expandList.add(fileExpandItem);
			}
			if (clist_4.size() > 0) {
				FileExpandItem fileExpandItem = new FileExpandItem();
				fileExpandItem.setFtitle(getResource(R.string.a_month_ago));
				fileExpandItem.setFlist(clist_4);
				expandList.add(fileExpandItem);
			}
			if (clist_5.size() > 0) {
				FileExpandItem fileExpandItem = new FileExpandItem();
				fileExpandItem.setFtitle(getResource(R.string.two_month_ago));
				fileExpandItem.setFlist(clist_5);
				expandList.add(fileExpandItem);
			}

			refresh();
		} catch (Exception e) {
			// Any failure during the reload ends both pull-to-refresh animations.
			e.printStackTrace();
			lvexpList.onRefreshComplete();
			lvList.onRefreshComplete();
		}
	}

	private void refresh() {
		// 全部
		if (listCase == 0 && expandList != null && expandList.size() > 0) {
			lvexpList.setVisibility(View.VISIBLE);
			lvList.setVisibility(View.GONE);

			if (fileExpandableListAdapter == null) {
				fileExpandableListAdapter = new FileExpandableListAdapter(
						expandList, FileManagementActivity.this, mListener);
				ExpandableListView mView = lvexpList.getRefreshableView();
				mView.setGroupIndicator(null);
				mView.setAdapter(fileExpandableListAdapter);
				// Expanding group 0 is valid because this branch requires expandList to be
				// non-empty, and it happens only when the adapter is first created.
				mView.expandGroup(0);
			} else {
				fileExpandableListAdapter.notifyDataSetChanged();
			}
			lvexpList.onRefreshComplete();
		} else {
			lvexpList.setVisibility(View.GONE);
			lvList.setVisibility(View.VISIBLE);

			newList.clear();
			// 文档列表
			if (listCase == 1) {
				newList.addAll(docList);
			}
			// 照片列表
			else if (listCase == 2) {
				newList.addAll(phoList);
			}
			// 其他列表
			else if (listCase == 3) {
				newList.addAll(othList);
			}

			// An empty result gets a single File with an empty path, so the flat list always has
			// one row.
			if (newList == null || newList.size() <= 0) {
				File file = new File("");
				newList.add(file);
			}

			if (fileListAdapter == null) {
				fileListAdapter = new FileListAdapter(
						FileManagementActivity.this, newList, mListener);
				lvList.setAdapter(fileListAdapter);
			} else {
				fileListAdapter.notifyDataSetChanged();
			}

			// The flat branch ends its refresh animation after 1000 ms, while the expandable
			// branch ends it at once.
			lvList.postDelayed(new Runnable() {
				@Override
				public void run() {
					lvList.onRefreshComplete();
				}
			}, 1000);
		}
	}

	/**
	 * Raw Comparator: boxes both lastModified values as Double and compares them in reverse, so a
	 * file at 2000 sorts before one at 1000.
	 */
	static class DistanceComparator implements Comparator {
		public int compare(Object object1, Object object2) {// 实现接口中的方法
			File p1 = (File) object1; // 强制转换
			File p2 = (File) object2;
			return new Double(p2.lastModified())
					.compareTo(new Double(p1.lastModified())); // 按修改时间倒序，最新的排在前面
		}
	}
}
