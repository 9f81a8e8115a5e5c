/*
 * Lets the user reorder SCADA column titles and show or hide them in a swipe-and-drag list, then
 * hands the edited list back to the caller. initData loads the titles from the database, or from a
 * "titleList" extra when the caller passes one, which also marks the session as filtered. The
 * adapter, the swipe menu and the drag listener all read and change the single mQQList. The back
 * arrow, the finish button and the hardware back key each save the list to the database only when
 * it was not filtered, then return it with result code 1000. Drag callbacks also keep
 * ScadaRealtimeFragment.oldtitlename on the same title after a move.
 */
package com.brinerex.hedaplatform.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinerex.hedaplatform.R;
import com.brinerex.hedaplatform.fragment.ScadaRealtimeFragment;
import com.brinerex.hedaplatform.model.ScadaData.ScadaTitle;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.yydcdut.sdlv.DragListView;
import com.yydcdut.sdlv.Menu;
import com.yydcdut.sdlv.MenuItem;
import com.yydcdut.sdlv.SlideAndDragListView;

import java.util.ArrayList;
import java.util.List;

public class ScadaScreeningActivity extends BaseActivity implements
		SlideAndDragListView.OnListItemLongClickListener,
		DragListView.OnDragListener,
		SlideAndDragListView.OnMenuItemClickListener {
	private final static String TAG = ScadaScreeningActivity.class
			.getSimpleName();
	private SlideAndDragListView<ScadaTitle> mListView;
	private List<Menu> mMenuList = null;
	/**
	 * Reassigned only in initData, before initUiAndListener hands this list object to the drag
	 * listener; replacing it later would leave that listener holding a different list from the one
	 * the adapter shows.
	 */
	private List<ScadaTitle> mQQList = new ArrayList<>();
	private DbUtils db;
	/**
	 * True when the titles came from the launching intent; such a list is returned to the caller
	 * but never written over the database table.
	 */
	private boolean isFilter = false;
	/**
	 * One-based position where the current drag began, set by onDragViewStart and read by
	 * onDragViewDown.
	 */
	private int startp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sdlv);
		ViewUtils.inject(this);
		db = DbUtils.create(this);
		// The menu and the loaded list must exist before initUiAndListener attaches them to the
		// list view.
		initData();
		initMenu();
		initUiAndListener();
	}

	@OnClick({R.id.iv_back, R.id.tv_finish})
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.iv_back:
			case R.id.tv_finish:
				try {
					// Replaces the whole table with the current list so the stored order and
					// visibility match the screen; a failed write is swallowed and the activity
					// still finishes.
					if (!isFilter) {
						db.deleteAll(ScadaTitle.class);
						db.saveAll(mQQList);
					}
				} catch (Exception e) {
				}
				Intent intent = new Intent();
				intent.putParcelableArrayListExtra("titleList", (ArrayList) mQQList);
				setResult(1000, intent);
				finish();
				break;
		}
	}

	public void initData() {
		try {
			mQQList.clear();
			// The database result replaces the cleared list, and an intent-supplied list then
			// replaces that in turn, so the intent wins when both exist.
			mQQList = db.findAll(Selector.from(ScadaTitle.class));
			if ((ArrayList<ScadaTitle>) getIntent().<ScadaTitle>getParcelableArrayListExtra("titleList") != null) {
				isFilter = true;
				mQQList = getIntent().getParcelableArrayListExtra("titleList");
			}
		} catch (Exception e) {
		}
	}

	public void initMenu() {
		mMenuList = new ArrayList<Menu>();
		Menu menu;
		// The loop runs once, giving a single menu with one red hide/show button.
		for (int i = 0; i < 1; i++) {
			menu = new Menu(false, true, i);

			MenuItem.Builder builder = new MenuItem.Builder().setWidth((int) this.getResources().getDimension(R.dimen.slv_item_bg_btn2_width)).
					setBackground(new ColorDrawable(Color.RED)).setText("隐藏VS显示").setDirection(-1).setTextColor(Color.WHITE).setTextSize(10);
			menu.addItem(builder.build());

			mMenuList.add(menu);
		}
	}

	public void initUiAndListener() {
		mListView = (SlideAndDragListView) findViewById(R.id.lv_edit);
		mListView.setMenu(mMenuList);
		mListView.setAdapter(mAdapter);
		mListView.setOnListItemLongClickListener(this);
		mListView.setOnDragListener(this, mQQList);
		mListView.setOnMenuItemClickListener(this);
	}

	private BaseAdapter mAdapter = new BaseAdapter() {
		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			return 0;
		}

		@Override
		public int getCount() {
			return mQQList.size();
		}

		@Override
		public Object getItem(int position) {
			return mQQList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CustomViewHolder holder = null;
			if (convertView == null) {
				holder = new CustomViewHolder();
				convertView = LayoutInflater.from(ScadaScreeningActivity.this).inflate(R.layout.item_parameter_screening, null);
				holder.imgLogo = (ImageView) convertView.findViewById(R.id.iv_check);
				holder.txtName = (TextView) convertView.findViewById(R.id.tv_title);
				holder.imgLogo.setOnClickListener(mOnClickListener);
				convertView.setTag(holder);
			} else {
				holder = (CustomViewHolder) convertView.getTag();
			}
			ScadaTitle item = (ScadaTitle) getItem(position);
			// Storing the position on the icon lets the one shared click listener find which item
			// to toggle, since recycled rows are rebound to other positions.
			holder.imgLogo.setTag(Integer.valueOf(position));
			holder.txtName.setText(item.getName());
			// The icon reflects the visibility flag, so toggling the flag and calling
			// notifyDataSetChanged is enough to update the row.
			if (item.isVisible()) {
				holder.imgLogo.setImageResource(R.drawable.tg_cont_select_down);
			} else {
				holder.imgLogo.setImageResource(R.drawable.tg_cont_select_up);
			}
			return convertView;
		}

		class CustomViewHolder {
			public TextView txtName;
			public ImageView imgLogo;
		}

		// toggles the visibility of the item whose position is stored in the view's tag
		private View.OnClickListener mOnClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Object obj = v.getTag();
				if (obj instanceof Integer) {
					Integer pos = (Integer) obj;
					mQQList.get(pos).setIsVisible(!mQQList.get(pos).isVisible());
					notifyDataSetChanged();
				}
			}

		};

	};

	@Override
	public void onListItemLongClick(View view, int position) {
	}

	@Override
	public void onDragViewStart(int position) {
		// Adding one puts the start in the same one-based numbering that is compared with
		// ScadaRealtimeFragment.oldtitlename.
		startp = position + 1;
		Log.i(TAG, "onDragViewStart   " + position);
	}

	@Override
	public void onDragViewMoving(int position) {
		Log.i(TAG, "onDragViewMoving   " + position);
	}

	@Override
	public void onDragViewDown(int position) {
		Log.i(TAG, "onDragViewDown   " + position);
		int dropPosition = position + 1;
		// Only a remembered position from the start to the drop, inclusive, changes. Dragging from
		// 2 to 5 turns 2 into 5 and lowers 3 to 5 by one, so 4 becomes 3. Dragging from 5 to 2
		// raises 2 to 4 by one, so 3 becomes 4. Positions outside that span keep their value.
		if (ScadaRealtimeFragment.oldtitlename > startp && ScadaRealtimeFragment.oldtitlename > dropPosition) {
			// the remembered title lies after the moved range
		} else if (ScadaRealtimeFragment.oldtitlename < startp && ScadaRealtimeFragment.oldtitlename < dropPosition) {
			// the remembered title lies before the moved range
		} else {
			if (ScadaRealtimeFragment.oldtitlename < startp) {
				ScadaRealtimeFragment.oldtitlename = ScadaRealtimeFragment.oldtitlename + 1;

			} else if (ScadaRealtimeFragment.oldtitlename == startp) {
				ScadaRealtimeFragment.oldtitlename = dropPosition;
			} else if (ScadaRealtimeFragment.oldtitlename > startp) {
				ScadaRealtimeFragment.oldtitlename = ScadaRealtimeFragment.oldtitlename - 1;
			}
		}
	}

	@Override
	public int onMenuItemClick(View v, int itemPosition, int buttonPosition,
							   int direction) {
		// Same toggle as the row icon, reached through the swipe menu; itemPosition indexes
		// mQQList directly.
		mQQList.get(itemPosition).setIsVisible(!mQQList.get(itemPosition).isVisible());
		mAdapter.notifyDataSetChanged();
		return 1;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Saves and returns the list the same way as the back arrow; returning true consumes the
		// key so the default back handling does not also run.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			try {
				if (!isFilter) {
					db.deleteAll(ScadaTitle.class);
					db.saveAll(mQQList);
				}
			} catch (Exception e) {
			}
			Intent intent = new Intent();
			intent.putParcelableArrayListExtra("titleList", (ArrayList) mQQList);
			setResult(1000, intent);
			finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
}
