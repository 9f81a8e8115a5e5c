/*
 * Shows a live table of stations: a fixed name column plus value columns defined by the server,
 * all scrolling sideways together. getData posts the filters and paging to the realtime endpoint
 * and keeps the reply in jsonObject. loadList then turns titles and rows into MapDataNew (rows as
 * shown, possibly sorted) and MapDataNew2 (a snapshot used to restore order), rebuilds the header
 * through dynamicAdd, and lets refresh bind ScrollAdapter and reapply the active sort. Filters
 * come from saved preferences, the drawer (closeCondition), the screening and search activities, a
 * broadcast and a timed runnable. Shared flags such as stylep, needRefresh, isLoadmore and
 * isFilter decide how each reply is merged into what is already loaded.
 */
package com.brinerex.hedaplatform.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.brinerex.hedaplatform.R;
import com.brinerex.hedaplatform.activity.MainActivity2;
import com.brinerex.hedaplatform.activity.MainScadaActivity2;
import com.brinerex.hedaplatform.activity.ScadaDetailActivity;
import com.brinerex.hedaplatform.activity.ScadaScreeningActivity;
import com.brinerex.hedaplatform.activity.ScadaSearchNameActivity;
import com.brinerex.hedaplatform.inserface.ConditionCallBackInterface;
import com.brinerex.hedaplatform.inserface.DrawerViewInterface;
import com.brinerex.hedaplatform.model.ScadaData.BaseEntity;
import com.brinerex.hedaplatform.model.ScadaData.Divistion;
import com.brinerex.hedaplatform.model.ScadaData.ScadaDataNew;
import com.brinerex.hedaplatform.model.ScadaData.ScadaTitle;
import com.brinerex.hedaplatform.model.ScadaData.StationIdData;
import com.brinerex.hedaplatform.model.SearchCondition;
import com.brinerex.hedaplatform.unity.NetUtil;
import com.brinerex.hedaplatform.unity.T;
import com.brinerex.hedaplatform.widget.CHScrollView2;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * Implements ConditionCallBackInterface so the filter drawer opened with this fragment can report
 * back; every edit made there lands in the shared condition object and takes effect in
 * closeCondition.
 */
public class ScadaRealtimeFragment extends BaseFragment implements ConditionCallBackInterface{
    //当前排序列
    public static int oldtitlename = 0;
    /**
     * Header row of column titles; it is the first entry of mHScrollViews, so every row scroll
     * view added later is kept at its offset.
     */
    private CHScrollView2 headerScroll;
    /**
     * Header cells indexed by column: index 0 is the name title, index i is the title of titleList
     * entry i-1, and each cell's tag holds that index for the click listener.
     */
    private View[] TextViews;
    /**
     * Per-column direction flags. Only the entry of the active column carries meaning, because the
     * click listener replaces the whole array before it sets one entry.
     */
    private boolean[] isup;// 排列方式标识

    /**
     * One comparator reused for every sort; its key and direction are set just before each
     * Collections.sort call.
     */
    private ListComparator listComparator = new ListComparator();
    //标题联动滑动
    protected List<CHScrollView2> mHScrollViews = new ArrayList<>();
    //列表滑动处理
    public HorizontalScrollView mTouchView;
    private PullToRefreshListView mListView;
    /**
     * Created once, on the first refresh, around the MapDataNew list object, so rows must be
     * changed in place (clear, addAll, sort) and never by assigning a new list to the field.
     */
    private ScrollAdapter mAdapter = null;
    /**
     * Kept so onDestroy can cancel any request still running when the fragment goes away.
     */
    private HttpHandler<String> httpHandler = null, typesHandler = null, divisionsHandler = null;
    private Gson gson = new Gson();
    /**
     * Columns now shown. Entry i-1 belongs to header cell i and to cols[i], so all three must be
     * rebuilt together.
     */
    private List<ScadaTitle> titleList = new ArrayList<>();
    /**
     * Titles as parsed from the latest reply, before they are merged with saved or already shown
     * columns.
     */
    private List<ScadaTitle> titleListLine = new ArrayList<>();
    /**
     * Rows as displayed, each a map from column key to one cell; every cell also carries the
     * station name, time, id and sn.
     */
    private List<Map<String, ScadaDataNew>> MapDataNew = new ArrayList<>();
    /**
     * Copy of the rows taken after each load, before refresh reapplies the sort; tapping the name
     * column copies it back into MapDataNew.
     */
    private List<Map<String, ScadaDataNew>> MapDataNew2 = new ArrayList<>();
    /**
     * Station-type filter values, each wrapped in double quotes, e.g. "\"4\""; getData strips the
     * quotes and sends them as integers.
     */
    private List<String> STTYPEString = new ArrayList<>();
    /**
     * Device-type filter values, wrapped in double quotes and sent as strings.
     */
    private List<String> DTYPEString = new ArrayList<>();
    /**
     * Area filter: a list of quoted id paths, each running from a top-level area down.
     * getDivistions only looks at the first path.
     */
    private List<List<String>> selectIdString = new ArrayList<>();
    private boolean isfirst = true;//判断是否首次加载
    private boolean getlx = false;//类型加载完成后是否打开类型筛选
    private boolean getqy = false;//区域加载完成后是否打开区域筛选
    private boolean isSignal = false;//加载筛选条件时是否显示加载框
    private boolean isupp = false;//排序标识
    /**
     * Name column header; its label switches between the station-name text and the original-order
     * text, depending on whether a value column is sorted.
     */
    private TextView itemTitlev;//点击排序
    /**
     * Load mode read by refresh and the header click: 2 scrolls the list and columns back to the
     * start once the data arrives, 1 marks a timed reload, and 0 means nothing is pending. Both
     * readers set it back to 0.
     */
    private int stylep = 0;
    /**
     * Offset of the next page. A pull sets it to the number of rows loaded, and a full reload sets
     * it back to 0.
     */
    private int From = 0;
    /**
     * View ids of the columns: index 0 is item_titlev and index i is simply i. Row cells are given
     * the same ids, so the array also serves as the adapter's target ids.
     */
    private int[] horizontals;//储存动态列id
    /**
     * Column keys matching horizontals. Index 0 is a marker for the name column, and cols[1] is
     * the key read whenever a row's station name or id is needed.
     */
    private String[] cols;//储存动态列key
    /**
     * Last reply from the realtime endpoint; loadList reads it again whenever an activity returns.
     */
    private JSONObject jsonObject;
    private TextView unread_msg;
    private RelativeLayout rl_lbcontxt;
    private LinearLayout ll_title;
    private LinearLayout ll_lbtitle;
    private LinearLayout ll_sxtitle;
    private LinearLayout pictureinfo;

    /**
     * Set by the host. The type and area boxes call it to open the filter drawer, so it must be
     * set before those boxes are tapped.
     */
    private DrawerViewInterface drawerViewInterface;
    private boolean isSelectedArea = false;
    /**
     * Local xUtils database that holds the saved column list merged in compareTitleList.
     */
    private DbUtils db;
    private View vLoadFail;

    public void setDrawerViewInterface(DrawerViewInterface drawerViewInterface) {
        this.drawerViewInterface = drawerViewInterface;
    }

    /**
     * Registered in onResume and unregistered in onStop, so broadcast refreshes only arrive while
     * the fragment is visible.
     */
    private ScadaReceiver receiver = null;

    /**
     * Filter state shared with the drawer: type lists, area tree, selected ids, searchType and the
     * conditionChange flag.
     */
    private SearchCondition condition = new SearchCondition();
    /**
     * Area ids restored from preferences with their quotes removed, in the form the condition
     * object keeps.
     */
    private List<String> selectedArea = new ArrayList<>();

    /**
     * Undoes the registration made in onResume; the next onResume registers a new receiver.
     */
    @Override
    public void onStop() {
        if (receiver != null) {
            getActivity().unregisterReceiver(receiver);
        }
        super.onStop();
    }

    /**
     * Listens for the refresh action; ScadaReceiver then reloads the stations shown.
     */
    @Override
    public void onResume() {
        IntentFilter filter = new IntentFilter("com.brinerex.hedaplatform.scada_refresh");
        receiver = new ScadaReceiver();
        getActivity().registerReceiver(receiver, filter);
        super.onResume();
    }

    /**
     * The views annotated here are filled in by ViewUtils.inject in onCreateView, and the click
     * handler is bound the same way.
     */
    @ViewInject(R.id.ll_cs)
    LinearLayout ll_cs;
    @ViewInject(R.id.tv_check_qb)
    RadioButton tv_check_qb;
    @ViewInject(R.id.tv_check_lx)
    RadioButton tv_check_lx;
    @ViewInject(R.id.tv_check_qy)
    RadioButton tv_check_qy;

    /**
     * Has no message cases; it only runs the timed refresh on the main thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            }
        }
    };
    /**
     * 定时刷新
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Mode 1 and needRefresh make getData ask again for exactly the stations loaded and
            // replace their rows. The runnable then schedules itself once more, one minute later.
            stylep = 1;
            needRefresh = true;
            getData();
            handler.postDelayed(this, 1 * 60 * 1000);
        }
    };
    /**
     * The host is cast to this activity type, which the count button relies on for its dialog.
     */
    private MainScadaActivity2 mainScadaActivity2;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_realtime, container, false);
        // Preferences hold the saved filters, the token and the server address used in every
        // request body.
        pref= PreferenceManager.getDefaultSharedPreferences(getContext());
        editor=pref.edit();

        db = DbUtils.create(getContext());
        ViewUtils.inject(this, view);

        // Saved columns are wiped once: the flag defaults to true, is set to false only after the
        // delete succeeds, and a failed delete is tried again on the next start.
        if (pref.getBoolean("NATIVE_SCADA_CLEAR", true)) {
            try {
                db.deleteAll(ScadaTitle.class);
                editor.putBoolean("NATIVE_SCADA_CLEAR", false);
                editor.apply();
            } catch (DbException e) {
                e.printStackTrace();
            }
        }

        // Restores the saved area path. The raw comma-separated pieces go to selectIdString for
        // requests, while the unquoted, trimmed ids go to the condition; for example
        // "\"12\",\"34\"" gives the pieces "\"12\"" and "\"34\"" and the ids 12 and 34.
        if (!TextUtils.isEmpty(pref.getString("NATIVE_SCADA_AREA_ID", ""))) {
            isSelectedArea = true;
            tv_check_qy.setChecked(true);
            tv_check_qb.setChecked(false);
            List<String> temp = new ArrayList<>();
            String[] areas = pref.getString("NATIVE_SCADA_AREA_ID", "").split(",");
            for (String areaId:areas) {
                temp.add(areaId);
                selectedArea.add(areaId.replace("\"", "").trim());
            }

            condition.setSelectIds(selectedArea);
            // The whole saved path becomes the single entry of selectIdString, the one path
            // getDivistions marks in the tree.
            selectIdString.add(temp);
        }

        // Restores saved device types and moves the check from the all box to the type box.
        if (!TextUtils.isEmpty(pref.getString("NATIVE_SCADA_DTYPE_ID", ""))) {
            tv_check_lx.setChecked(true);
            tv_check_qb.setChecked(false);

            String[] dtypes = pref.getString("NATIVE_SCADA_DTYPE_ID", "").split(",");
            List<String> temp = new ArrayList<>();
            for (String dtype:dtypes) {
                temp.add(dtype);
            }

            DTYPEString = temp;
        }

        // Restores saved station types in their stored form; getData later removes any quotes and
        // parses each value as an integer.
        if (!TextUtils.isEmpty(pref.getString("NATIVE_SCADA_STTYPE_ID", ""))) {
            tv_check_lx.setChecked(true);
            tv_check_qb.setChecked(false);

            String[] sttypes = pref.getString("NATIVE_SCADA_STTYPE_ID", "").split(",");
            List<String> temp = new ArrayList<>();
            for (String sttype:sttypes) {
                temp.add(sttype);
            }
            STTYPEString = temp;
            
        }

        // Must run after the saved filters are restored, because it starts the first request,
        // which reads them.
        initViews(view);
        // Clears the static sort column so a new fragment starts in server order.
        oldtitlename = 0;
        mainScadaActivity2 = (MainScadaActivity2) getActivity();
        // The first timed reload comes two minutes after the view is created; after that the
        // runnable repeats every minute.
        handler.postDelayed(runnable, 2 * 60 * 1000);
        return view;
    }

    private void initViews(View view) {
        // 可拖动的顶部栏
        headerScroll = (CHScrollView2) view.findViewById(R.id.item_scroll_title);
        // The header scroll view is tied to this fragment like every row scroll view that
        // addHViews registers.
        headerScroll.setFragment1(this);
        headerScroll.setType(1);
        mListView = (PullToRefreshListView) view.findViewById(R.id.hlistview_scroll_list);
        pictureinfo=(LinearLayout)view.findViewById(R.id.ll_picture_info);
        // 将标题赋值为第一项
        itemTitlev = (TextView) view.findViewById(R.id.item_titlev);
        unread_msg = (TextView) view.findViewById(R.id.unread_msg);
        vLoadFail = view.findViewById(R.id.v_loadfail);
        rl_lbcontxt=(RelativeLayout)view.findViewById(R.id.rl_lbcontxt);
        ll_lbtitle=(LinearLayout)view.findViewById(R.id.ll_lbtitle);
        ll_sxtitle=(LinearLayout)view.findViewById(R.id.ll_sxtitle);
        // Only pulling from the end is enabled, and it loads the next page.
        mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {

                // Next page starts after the rows loaded: with 32 rows shown, the request asks for
                // 16 rows from offset 32.
                isLoadmore = true;
                From = MapDataNew.size();
                getData();
            }

        });
        ll_title = (LinearLayout) view.findViewById(R.id.ll_title);

        // 将头部添加滑动类放入List，后期用作联动
        mHScrollViews.add(headerScroll);

        // Mode 2 makes refresh scroll to the start once the first page arrives.
        startProgressDialog("");

        //第一次进入加载数据
        stylep = 2;
        getData();
    }

    /*添加标题动态列*/
    private void dynamicAdd() {

        // Rebuilds the header from titleList and sizes horizontals, cols, isup and TextViews to
        // the column count plus one for the name column; the caller must clear ll_title first, or
        // the header cells pile up.
        if (titleList != null && titleList.size() != 0) {

            ll_title.setVisibility(View.VISIBLE);
            // 保存动态列的id
            horizontals = new int[titleList.size() + 1];

            cols = new String[titleList.size() + 1];

            // The name cell keeps its layout id; the value columns get the ids 1 to n.
            horizontals[0] = R.id.item_titlev;
            // 升序降序标识
            isup = new boolean[titleList.size() + 1];
            // isup must be sized first. A sorted column past the new columns falls back to the
            // name column, and the current sort direction is carried into the rebuilt header.
            if (oldtitlename > titleList.size()) {
                oldtitlename = 0;
            }
            // Carries the last click's direction into the new flags; refresh then flips it and
            // clicks the column again, which sorts the rows in the same direction.
            isup[oldtitlename] = isupp;
            // 第一列的列名
            cols[0] = "999";// 名称列

            TextViews = new TextView[horizontals.length];

            TextViews[0] = itemTitlev;
            itemTitlev.setText("站点名称");
            TextViews[0].setTag(0);
            TextViews[0].setOnClickListener(titleclickListener);

            // 添加动态列
            for (int i = 1; i < titleList.size() + 1; i++) {
                // Header cells are 300 px wide, the same width the adapter gives row cells, so
                // header and rows line up.
                TextView showText = new TextView(getContext());
                showText.setText(titleList.get(i - 1).getName());
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                lp.width = 300;
                lp.gravity = Gravity.CENTER;
                showText.setLayoutParams(lp);
                showText.setGravity(Gravity.CENTER);
                // Ids 1 to n are reused in every row, so findViewById on a row with horizontals[i]
                // returns the cell for column i.
                int id = i;
                horizontals[i] = id;
                cols[i] = titleList.get(i - 1).getKey();
                TextViews[i] = showText;
                TextViews[i].setTag(i);
                TextViews[i].setOnClickListener(titleclickListener);

                TextViews[i].setId(id);
                // Hidden columns stay in every array, so indices never shift; if the sorted column
                // is hidden, the sort falls back to the name column.
                if(titleList.get(i - 1).isVisible()) {
                    TextViews[i].setVisibility(View.VISIBLE);
                } else {
                    TextViews[i].setVisibility(View.GONE);
                    if (oldtitlename == i) {
                        oldtitlename = 0;
                    }
                }
                ll_title.addView(showText);
            }
        } else {
            // With no columns there is nothing to show, and the header is hidden.
            ll_title.setVisibility(View.GONE);
        }
    }

    /**
     * Called for each newly inflated row. Each registered view is kept at the same offset, so the
     * last one gives the current position; the scroll is posted because the new row is not laid
     * out yet.
     */
    public void addHViews(final CHScrollView2 hScrollView) {

        if (!mHScrollViews.isEmpty()) {
            int size = mHScrollViews.size();
            CHScrollView2 scrollView;
            scrollView = mHScrollViews.get(size - 1);
            final int scrollX = scrollView.getScrollX();
            // 新加入的行与最后一个CHScrollView2的滚动位置保持一致
            if (scrollX != 0) {
                mListView.post(new Runnable() {
                    @Override
                    public void run() {
                        hScrollView.scrollTo(scrollX, 0);
                    }
                });
            }
        }
        hScrollView.setFragment1(this);
        hScrollView.setType(1);
        mHScrollViews.add(hScrollView);
    }

    /**
     * Passes a horizontal offset to every registered row and the header, leaving out mTouchView,
     * the view being dragged, so it is not scrolled twice.
     */
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        for (CHScrollView2 scrollView : mHScrollViews) {
            // 防止重复滑动
            if (mTouchView != scrollView)
                scrollView.smoothScrollTo(l, t);
        }
    }

    /**
     * No action; filter edits take effect only when the drawer closes.
     */
    @Override
    public void changeSearCondition(SearchCondition condition) {

    }

    /**
     * Runs when the drawer closes and uses searchType to tell which panel was open (0 area, 1
     * type), then reloads if the selection changed.
     */
    @Override
    public void closeCondition() {
        // When the temporary type selection returned by the getters differs from the stored one,
        // the stored copy is updated and the change flag is raised.
        if (!condition.selectDTYPETemp.equals(condition.getSelectDTYPETemp()) || !condition.selectSTTYPETemp.equals(condition.getSelectSTTYPETemp())) {
            condition.selectDTYPETemp = condition.getSelectDTYPETemp();
            condition.selectSTTYPETemp = condition.getSelectSTTYPETemp();
            condition.conditionChange = true;
        }

        if (condition.searchType == 0) {
            if (condition.getselectIds().size() == 0) {
                tv_check_qy.setChecked(false);
            }
            // Area ids are quoted again, since quoted values are what the request builder and the
            // tree marking expect.
            selectIdString = getListArray(condition.getselectIds());
        } else if (condition.searchType == 1) {
            // Type lists are rebuilt in place from the checked entries, quoted the same way as the
            // saved preferences.
            STTYPEString.clear();
            STTYPEString.addAll(getArray(condition.STTYPE));

            DTYPEString.clear();
            DTYPEString.addAll(getArray(condition.DTYPE));


            if (condition.getSelectSTTYPE().size() == 0 && condition.getSelectDTYPE().size() == 0) {
                tv_check_lx.setChecked(false);
            }
        }

        // The all box is checked only when no area, station type or device type is selected.
        if (condition.getselectIds().size() == 0 && condition.getSelectSTTYPE().size() == 0 && condition.getSelectDTYPE().size() == 0) {
            tv_check_qb.setChecked(true);
        } else {
            tv_check_qb.setChecked(false);
        }

        // A change that leaves no filter acts like a tap on the all box; otherwise the rows are
        // dropped and loading starts again from offset 0 with the new filters.
        if (condition.conditionChange) {
            if (condition.getselectIds().size() == 0 && condition.getSelectSTTYPE().size() == 0 && condition.getSelectDTYPE().size() == 0) {
                tv_check_qb.callOnClick();
            } else {
                startProgressDialog("");
                stylep = 2;
                MapDataNew.clear();
                MapDataNew2.clear();
                From = 0;
                getData();
            }
        }
    }

    /**
     * Collects the checked values in quotes; for entries with values 1 (checked) and 2 (unchecked)
     * it returns just "\"1\"".
     */
    private List<String> getArray(List<BaseEntity> list) {
        List<String> arrylist = new ArrayList<String>();
        for (BaseEntity baseEntity : list) {
            if (baseEntity.isChecked) {
                arrylist.add("\"" + baseEntity.Value + "\"");
            }
        }
        return arrylist;
    }

    /**
     * Quotes every id and keeps the nesting: [["5","7"]] becomes [["\"5\"","\"7\""]].
     */
    private List<List<String>> getListArray(List<List<String>> list) {
        List<List<String>> arrylist = new ArrayList<List<String>>();
        for (List<String> list1 : list) {
            List<String> list2 = new ArrayList<String>();
            list2.clear();
            for (String s : list1) {
                list2.add("\"" + s + "\"");
            }
            arrylist.add(list2);
        }
        return arrylist;
    }

    /**
     * 获取筛选条件Type
     */
    private void getConditionTypes() {
        // Loads the station and device type lists for the type drawer and marks the entries
        // already selected; with isSignal set, a dialog covers the request.
        try {
            RequestParams params = NetUtil.getJsonRequestParams();
            String myString = new JSONStringer().object()
                    .key("Token")
                    .value(pref.getString("token", ""))
                    .key("Doman")
                    .value(pref.getString("url", ""))
                    .endObject().toString();
            params.setBodyEntity(new StringEntity(myString, "UTF-8"));
            typesHandler = NetUtil.getHttpUtils().send(HttpRequest.HttpMethod.POST, getScadaUrl("/api/app/types"),
                    params, new RequestCallBack<String>() {
                        @Override
                        public void onSuccess(ResponseInfo<String> responseInfo) {
                            if (isSignal) {
                                stopProgressDialog();
                            }
                            String data = responseInfo.result;
                            JSONObject jsonObject;
                            try {
                                jsonObject = new JSONObject(data);
                                int code = jsonObject.optInt("Code");
                                // Code 0 is success and 99999 brings a message to show; any other
                                // code is ignored.
                                if (code == 0) {
                                    //接口返回成功
                                    condition.STTYPE = gson.fromJson(jsonObject.getJSONObject("Response").getString("STTYPE"),
                                            new TypeToken<List<BaseEntity>>() {
                                            }.getType());
                                    // An entry is checked when its quoted value equals a saved
                                    // selection, e.g. value 4 matches "\"4\"".
                                    for (BaseEntity entity : condition.STTYPE) {
                                        for (String stType : STTYPEString) {
                                            if (stType.equals("\"" + entity.Value + "\"")) {
                                                entity.isChecked = true;
                                            }
                                        }
                                    }

                                    // Only the raw station type list is cached in preferences; the
                                    // device type list is not.
                                    editor.putString("STTYPE", jsonObject.getJSONObject("Response").getString("STTYPE"));
                                    editor.commit();
                                    condition.DTYPE = gson.fromJson(jsonObject.getJSONObject("Response").getString("DTYPE"),
                                            new TypeToken<List<BaseEntity>>() {
                                            }.getType());

                                    for (BaseEntity entity : condition.DTYPE) {
                                        for (String dType : DTYPEString) {
                                            if (dType.equals("\"" + entity.Value + "\"")) {
                                                entity.isChecked = true;
                                            }
                                        }
                                    }

                                    // A tap that triggered this load is repeated once the data is
                                    // in, which opens the drawer if both lists came back
                                    // non-empty.
                                    if (getlx) {
                                        getlx = false;
                                        if (condition.DTYPE.size() > 0 && condition.STTYPE.size() > 0) {
                                            tv_check_lx.callOnClick();
                                        }
                                    }
                                } else if (code == 99999) {
                                    T.showShort(getActivity(),
                                            jsonObject.optString("Message"));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onStart() {
                            super.onStart();
                            if (isSignal)
                                startProgressDialog("");
                        }

                        @Override
                        public void onFailure(HttpException e, String s) {
                            if (isSignal) {
                                stopProgressDialog();
                            }
                            T.showShort(
                                    getActivity(),
                                    getResources().getString(
                                            R.string.network_error));
                        }

                    });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 获取地区树
     */
    private void getDivistions() {
        // Loads the area tree for the area drawer and marks the node on the selected path, in the
        // same way the type lists are handled.
        try {
            RequestParams params = NetUtil.getJsonRequestParams();
            String myString = new JSONStringer().object()
                    .key("Token")
                    .value(pref.getString("token", ""))
                    .key("Doman")
                    .value(pref.getString("url", ""))
                    .endObject().toString();
            params.setBodyEntity(new StringEntity(myString, "UTF-8"));
            divisionsHandler = NetUtil.getHttpUtils().send(
                    HttpRequest.HttpMethod.POST, getScadaUrl("/api/app/divisionTree"), params,
                    new RequestCallBack<String>() {
                        @Override
                        public void onSuccess(ResponseInfo<String> responseInfo) {
                            if (isSignal) {
                                stopProgressDialog();
                            }
                            String data = responseInfo.result;
                            JSONObject jsonObject;
                            try {
                                jsonObject = new JSONObject(data);
                                int code = jsonObject.optInt("Code");
                                if (code == 0) {
                                    List<Divistion> list = gson.fromJson(
                                            jsonObject.optString("Response"),
                                            new TypeToken<List<Divistion>>() {
                                            }.getType());
                                    if (list != null && list.size() > 0) {
                                        // The old tree is replaced only when the new one is
                                        // non-empty; an empty reply keeps the previous tree.
                                        condition.divistions.clear();

                                        // 按已选区域勾选树结构
                                        if (selectIdString != null && selectIdString.size() > 0) {
                                            // The path length picks the depth of the node to mark,
                                            // and each element must match at its own level; for
                                            // example ["\"3\"","\"8\""] marks child 8 under top
                                            // area 3. Paths longer than four mark nothing.
                                            List<String> temp = selectIdString.get(0);
                                            if (temp != null && temp.size() > 0) {
                                                int size = temp.size();
                                                if (size == 1) {
                                                    for (Divistion d : list) {
                                                        if (temp.get(0).equals("\"" + d.Id + "\"")) {
                                                            d.Checked = true;
                                                        }
                                                    }
                                                } else if (size == 2) {
                                                    for (Divistion d : list) {
                                                        if (temp.get(0).equals("\"" + d.Id + "\"")) {
                                                            for (Divistion c1 : d.Child) {
                                                                if (temp.get(1).trim().equals("\"" + c1.Id + "\"")) {
                                                                    c1.Checked = true;
                                                                }
                                                            }
                                                        }
                                                    }
                                                } else if (size == 3) {
                                                    for (Divistion d : list) {
                                                        if (temp.get(0).equals("\"" + d.Id + "\"")) {
                                                            for (Divistion c1 : d.Child) {
                                                                if (temp.get(1).trim().equals("\"" + c1.Id + "\"")) {
                                                                    for (Divistion c2 : c1.Child) {
                                                                        if (temp.get(2).trim().equals("\"" + c2.Id + "\"")) {
                                                                            c2.Checked = true;
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                } else if (size == 4) {
                                                    for (Divistion d : list) {
                                                        if (temp.get(0).equals("\"" + d.Id + "\"")) {
                                                            for (Divistion c1 : d.Child) {
                                                                if (temp.get(1).trim().equals("\"" + c1.Id + "\"")) {
                                                                    for (Divistion c2 : c1.Child) {
                                                                        if (temp.get(2).trim().equals("\"" + c2.Id + "\"")) {
                                                                            for (Divistion c3 : c2.Child) {
                                                                                if (temp.get(3).trim().equals("\"" + c3.Id + "\"")) {
                                                                                    c3.Checked = true;
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        condition.initDivistions(list);
                                    }
                                    // Repeats a pending area tap once the tree has loaded and is
                                    // non-empty.
                                    if (getqy) {
                                        getqy = false;
                                        if (condition.divistions.size() > 0) {
                                            tv_check_qy.callOnClick();
                                        }
                                    }
                                } else if (code == 99999) {
                                    T.showShort(getActivity(),
                                            jsonObject.optString("Message"));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onStart() {
                            super.onStart();
                            if (isSignal)
                                startProgressDialog("");
                        }

                        @Override
                        public void onFailure(HttpException e, String s) {
                            if (isSignal) {
                                stopProgressDialog();
                            }
                            T.showShort(
                                    getActivity(),
                                    getResources().getString(
                                            R.string.network_error));
                        }

                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads each row's station id from its first data column, since every cell holds the id; rows
     * with ids 10 and 11 give "\"10\"" and "\"11\"". At least one column is needed.
     */
    private List<String> getRefreshId(List<Map<String, ScadaDataNew>> datas) {
        List<String> temp = new ArrayList<>();
        if (datas != null && datas.size() > 0) {
            for (Map<String, ScadaDataNew> map : datas) {
                temp.add("\"" + map.get(cols[1]).getId() + "\"");
            }
        }
        return temp;
    }

    /**
     * 获取数据
     */
    private void getData() {
        // Builds and posts the realtime request: token and server address, any active filters,
        // then either a page (From and Size) or the list of loaded stations for a refresh.
        try {
            RequestParams params = NetUtil.getJsonRequestParams();
            JSONStringer jsonText = new JSONStringer();
            jsonText.object()
                    .key("Token")
                    .value(pref.getString("token", ""))
                    .key("Doman")
                    .value(pref.getString("url", ""));
            // Any active filter sets isFilter, and loadList then takes the server's columns as
            // they are instead of merging them with the saved columns.
            if (STTYPEString != null && STTYPEString.size() != 0) {
                isFilter = true;
                List<Integer> temp = new ArrayList<>();
                for (String s : STTYPEString) {
                    temp.add(Integer.valueOf(s.replace("\"", "")));
                }
                jsonText.key("Ty").value(temp);
            }

            if (DTYPEString != null && DTYPEString.size() != 0) {
                isFilter = true;
                jsonText.key("DTypes").value(DTYPEString);
            }

            if (selectIdString != null && selectIdString.size() != 0) {
                isFilter = true;
                jsonText.key("Divisions").value(selectIdString);
            }

            // A refresh with rows loaded asks for exactly those stations, sized to their count, so
            // the reply replaces the same set; with no rows it asks for the first page of 16.
            if (needRefresh) {
                if (MapDataNew == null || MapDataNew.size() == 0) {
                    From = 0;
                    jsonText.key("From").value(From);
                    jsonText.key("Size").value(16);
                } else {
                    jsonText.key("Stations").value(getRefreshId(MapDataNew));
                    jsonText.key("Size").value(MapDataNew.size());
                }
            } else {
                jsonText.key("From").value(From);
                jsonText.key("Size").value(16);
            }

            jsonText.endObject();

            String myString = jsonText.toString();
            // org.json writes a List value as a quoted string of its toString form, so
            // ["\"1\"","\"2\""] is sent as "[\"1\", \"2\"]". Removing the backslashes and the
            // quotes around the brackets turns it into the raw array ["1", "2"], which is why
            // values are stored with quotes.
            myString = myString.replaceAll("\\\\", "").replace("\"[", "[").replace("]\"", "]");
            params.setBodyEntity(new StringEntity(myString, "UTF-8"));
            httpHandler = NetUtil.getHttpUtils().send(HttpRequest.HttpMethod.POST, getScadaUrl("/api/app/myStationsRealNew"),
                    params, new RequestCallBack<String>() {
                        @Override
                        public void onSuccess(ResponseInfo<String> responseInfo) {
                            String data = responseInfo.result;
                            mListView.onRefreshComplete();
                            stopProgressDialog();

                            // A refresh clears the rows before parsing, so the reply replaces them
                            // instead of being added after them.
                            if (needRefresh) {
                                MapDataNew.clear();
                                MapDataNew2.clear();
                                needRefresh = false;
                            }

                            try {
                                // If the body is not valid JSON, loadList is skipped and the table
                                // stays unchanged.
                                jsonObject = new JSONObject(data);
                                vLoadFail.setVisibility(View.GONE);
                                ll_title.setVisibility(View.VISIBLE);
                                ll_lbtitle.setVisibility(View.VISIBLE);
                                ll_sxtitle.setVisibility(View.VISIBLE);
                                loadList();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Cleared only after loadList, which reads it while merging a further
                            // page.
                            isLoadmore = false;
                        }

                        @Override
                        public void onStart() {
                            super.onStart();
                        }

                        @Override
                        public void onFailure(HttpException e, String s) {
                            mListView.onRefreshComplete();
                            stopProgressDialog();
                            T.showShort(getActivity(), "网络连接不畅");
                            // The failure view replaces the table only when the first page of a
                            // normal load fails; a failed refresh or later page keeps the rows
                            // already shown.
                            if (!needRefresh && From == 0) {
                                vLoadFail.setVisibility(View.VISIBLE);
                                ll_title.setVisibility(View.GONE);
                                ll_lbtitle.setVisibility(View.GONE);
                                ll_sxtitle.setVisibility(View.GONE);
                            } else {
                                vLoadFail.setVisibility(View.GONE);
                                ll_title.setVisibility(View.VISIBLE);
                                ll_lbtitle.setVisibility(View.VISIBLE);
                                ll_sxtitle.setVisibility(View.VISIBLE);
                            }
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
            mListView.onRefreshComplete();
        }
    }

    /**
     * Set by a pull and read by loadList to merge the columns of a further page.
     */
    private boolean isLoadmore = false;
    /**
     * Set by getData whenever a filter is sent, and cleared by loadList when it reads it.
     */
    private boolean isFilter = false;
    /**
     * This re-parses the last response kept in jsonObject, so it can be called again after the
     * network call without a new request. No varargs means a normal load. One list replaces the
     * columns with the screening result and keeps the rows loaded. Two lists leave at once when
     * the response has titles.
     */
    private void loadList(ArrayList<? extends Parcelable>... lists) {
        int code;
        JSONArray jArray;
        try {
            // Code 0 is parsed; 99999 shows the server message; other codes change nothing.
            code = jsonObject.optInt("Code");
            if (code == 0) {
                //获取成功
                JSONObject jsonResponse = jsonObject
                        .getJSONObject("Response");
                // optString never returns null, so only an empty title field leads to the branch
                // that clears the rows.
                if (jsonResponse.optString("title") != null
                        && !"".equals(jsonResponse.optString("title"))) {
                    if (lists.length == 2)
                        return;

                    titleListLine = gson.fromJson(jsonResponse.optString("title"),
                            new TypeToken<List<ScadaTitle>>() {
                            }.getType());
                    jArray = jsonResponse.optJSONArray("data");
                    // With a filter active, a further page merges its columns into those shown,
                    // while a first page takes the server's columns and drops the old rows.
                    if (isFilter) {
                        isFilter = false;

                        if (isLoadmore) {
                            isLoadmore = false;

                            if (titleListLine == null || titleListLine.size() == 0) {
                                T.showShort(getActivity(), "暂无更多数据");
                                return;
                            }

                            Map<String, ScadaTitle> map = new HashMap<String, ScadaTitle>();
                            for (ScadaTitle title:titleList) {
                                if (!map.containsKey(title.getName())) {
                                    map.put(title.getName(), title);
                                }
                            }

                            for (ScadaTitle title:titleListLine) {
                                if (!map.containsKey(title.getName())) {
                                    map.put(title.getName(), title);
                                }
                            }

                            List<ScadaTitle> tempList = new ArrayList<>();
                            for (Map.Entry<String, ScadaTitle> entry:map.entrySet()) {
                                tempList.add(entry.getValue());
                            }

                            titleList = tempList;

                            // Rows of the earlier pages get a blank entry for each column this
                            // page adds, so every row keeps one entry per column key.
                            for (Map<String, ScadaDataNew> row : MapDataNew) {
                                // Any cell of the row works as the source, because every cell of a
                                // row carries the same station fields.
                                ScadaDataNew first = row.values().iterator().next();
                                for (ScadaTitle title : titleList) {
                                    if (!row.containsKey(title.getKey())) {
                                        ScadaDataNew scadaDataNew = new ScadaDataNew();
                                        scadaDataNew.setName(first.getName());
                                        scadaDataNew.setTime(first.getTime());
                                        scadaDataNew.setId(first.getId());
                                        scadaDataNew.setSn(first.getSn());
                                        scadaDataNew.setValue("");
                                        scadaDataNew.setStyle("");
                                        scadaDataNew.setSensorId("");
                                        row.put(title.getKey(), scadaDataNew);
                                    }
                                }
                            }
                        } else {
                            // The rows are cleared and the adapter is told at once, so it never
                            // draws old rows against the new columns.
                            titleList = titleListLine;

                            if (mAdapter != null) {
                                MapDataNew.clear();
                                MapDataNew2.clear();
                                mAdapter.notifyDataSetChanged();
                            }

                            if (titleListLine == null || titleListLine.size() == 0) {
                                T.showShort(getActivity(), "暂无更多数据");
                                return;
                            }
                        }

                    } else {
                        if (titleListLine == null || titleListLine.size() == 0) {
                            T.showShort(getActivity(), "暂无更多数据");
                            return;
                        }

                        // Unfiltered loads merge the server's columns with the saved ones, so
                        // names and visibility chosen earlier survive.
                        titleList = compareTitleList(titleListLine);
                    }

                    // Columns picked in the screening screen override the server's. The rows of
                    // every loaded page are kept in the server's order, and the cached response,
                    // only the last page, is not parsed again.
                    if (lists.length == 1) {
                        titleList = (List<ScadaTitle>) lists[0];
                        MapDataNew.clear();
                        MapDataNew.addAll(MapDataNew2);
                    }

                    // A reply with no rows, in a normal load, shows a message and leaves the
                    // header and table as they are.
                    if(lists.length == 0 && (jArray == null || jArray.length() == 0)) {
                        T.showShort(getActivity(), "暂无更多数据");
                        return;
                    }

                    // Only a normal load parses rows. For a column with key k, the value, style
                    // and sensor id come from the fields v k, c k and o k; a column whose key is
                    // the text "null" gets an empty cell.
                    for (int i = 0; lists.length == 0 && i < jArray.length(); i++) {
                        Map<String, ScadaDataNew> mapData = new HashMap<String, ScadaDataNew>();
                        JSONObject jo = jArray.getJSONObject(i);
                        String jName = jo.optString("Name");//站点名称
                        String jTime = jo.optString("Time");//最后数据发生时间
                        String jId = jo.optString("Id");
                        String jSn = jo.optString("Sn");

                        for (int j = 0; j < titleList.size(); j++) {//添加标题List长度
                            ScadaDataNew scadaDataNew = new ScadaDataNew();
                            scadaDataNew.setName(jName);
                            scadaDataNew.setTime(jTime);
                            scadaDataNew.setId(jId);
                            scadaDataNew.setSn(jSn);

                            if (jo.optString("v" + titleList.get(j).getKey()) == null || "null".equals(titleList.get(j).getKey())){
                                scadaDataNew.setValue("");
                                scadaDataNew.setStyle("");
                                scadaDataNew.setSensorId("");
                            } else {
                                scadaDataNew.setValue(jo.optString("v" + titleList.get(j).getKey()));
                                scadaDataNew.setStyle(jo.optString("c" + titleList.get(j).getKey()));
                                scadaDataNew.setSensorId(jo.optString("o" + titleList.get(j).getKey()));
                            }

                            mapData.put(titleList.get(j).getKey(), scadaDataNew);
                        }
                        MapDataNew.add(mapData);
                    }
                    // The snapshot is taken after new rows are appended and before refresh sorts
                    // again.
                    MapDataNew2.clear();
                    MapDataNew2.addAll(MapDataNew);

                    // The header is rebuilt from the final titleList before refresh, which needs
                    // isup and TextViews sized to it.
                    ll_title.removeAllViewsInLayout();
                    dynamicAdd();
                    refresh();
                } else {
                    // A reply without titles empties the table.
                    MapDataNew.clear();
                    refresh();
                }

                // After the first reply with code 0, the type lists and area tree are loaded once
                // in the background, without a dialog unless a tap has already set isSignal.
                if (isfirst){
                    isfirst = false;
                    getConditionTypes();
                    getDivistions();
                }
            } else if (code == 99999) {
                stopProgressDialog();
                T.showShort(getActivity(),jsonObject.optString("Message"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @OnClick({R.id.iv_back, R.id.iv_search, R.id.iv_count, R.id.tv_check_qb, R.id.tv_check_lx, R.id.tv_check_qy, R.id.ll_cs})
    public void onClickCondition(View v) {
        switch (v.getId()) {
            case R.id.iv_back://返回
                getActivity().finish();
                // The static flag on the main activity is cleared after this screen closes.
                MainActivity2.isfromnotice = false;
                break;
            case R.id.iv_count:
                // The count button calls the host activity, which is why the host must be
                // MainScadaActivity2.
                mainScadaActivity2.showdialog();
                break;
            case R.id.iv_search://搜索站点
                // The search screen returns with code 2000, which reads the cached reply again
                // without a new request.
                Intent i = new Intent(getContext(), ScadaSearchNameActivity.class);
                startActivityForResult(i, 2000);
                break;
            case R.id.tv_check_qb://全部复选框
                tv_check_qb.setChecked(true);
                tv_check_lx.setChecked(false);
                tv_check_qy.setChecked(false);

                // All filters are dropped, and the rows are reloaded from offset 0 with the scroll
                // reset.
                STTYPEString.clear();
                DTYPEString.clear();
                selectIdString.clear();

                startProgressDialog("");
                stylep = 2;
                MapDataNew.clear();
                MapDataNew2.clear();
                From = 0;
                getData();

                condition.clearselectIds();
                // Emptying the type lists means the next tap on the type box fetches them again
                // before the drawer can open.
                condition.STTYPE.clear();
                condition.DTYPE.clear();
                break;

            case R.id.tv_check_lx://类型复选框
                // The drawer opens only when both type lists are loaded. Otherwise they are
                // fetched with a dialog and the tap is repeated if both came non-empty.
                if (condition.DTYPE.size() > 0 && condition.STTYPE.size() > 0) {
                    // searchType tells closeCondition which panel the drawer showed.
                    condition.searchType = 1;
                    drawerViewInterface.openDrawer(R.layout.fragment_patrol_filter, condition, this);
                } else {
                    isSignal = true;
                    getlx = true;
                    getConditionTypes();
                }
                break;

            case R.id.tv_check_qy://区域复选框
                // Without a loaded tree, the tree is fetched with a dialog and the tap is repeated
                // if it came non-empty.
                if (condition.divistions.size() > 0) {
                    condition.searchType = 0;
                    drawerViewInterface.openDrawer(R.layout.fragment_patrol_filter, condition, this);
                } else {
                    isSignal = true;
                    getqy = true;
                    getDivistions();
                }
                break;

            case R.id.ll_cs:
               //筛选跳转到筛选Activity
                Intent intentCs = new Intent(getActivity(), ScadaScreeningActivity.class);
                // The screening screen gets the current columns only while an area or type filter
                // is active; it returns with code 1000.
                if (tv_check_qy.isChecked() || tv_check_lx.isChecked()) {
                    intentCs.putExtra("isFilter", true);
                    intentCs.putParcelableArrayListExtra("titleList",(ArrayList<ScadaTitle>)titleList);
                }
                startActivityForResult(intentCs,1000);
                break;
        }

    }

    /**
     * Set by timed, broadcast and detail-return reloads so getData requests the loaded stations
     * and onSuccess replaces their rows.
     */
    private boolean needRefresh = false;
    /**
     * Binds the rows to the list and reapplies the current sort, so a sorted table stays sorted
     * after each load.
     */
    private void refresh() {
        if (mAdapter == null) {
            mAdapter = new ScrollAdapter(getContext(), MapDataNew,
                    R.layout.common_item_hlistview2,
                    cols, horizontals);

            mListView.setAdapter(mAdapter);
        } else {
            mAdapter.notifyDataSetChanged();
        }

        stopProgressDialog();

        // Flips the active column's flag, and the click below flips it back while sorting:
        // descending on column 2 (true) becomes false, and the click sets it to true again and
        // sorts descending. A click on the name column restores the snapshot order instead.
        isup[oldtitlename] = !isup[oldtitlename];
        TextViews[oldtitlename].callOnClick();

        // Only mode 2 returns the list to the top and every row and the header to the left edge.
        if (stylep == 2) {
            mListView.getRefreshableView().setSelection(0);
            headerScroll.smoothScrollTo(0, 0);
            if (!mHScrollViews.isEmpty()) {
                for (CHScrollView2 s : mHScrollViews) {
                    s.smoothScrollTo(0, 0);
                }
            }
            stylep = 0;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // The screening screen's result is applied to the cached reply without a new request.
            case 1000://筛选接口传递值
                // A non-empty column list replaces the columns. Otherwise the current columns are
                // applied again.
                if (data != null && (ArrayList<ScadaTitle>) data.<ScadaTitle>getParcelableArrayListExtra("titleList") != null && data.getParcelableArrayListExtra("titleList").size() > 0) {
                    loadList((ArrayList<ScadaTitle>) data
                            .<ScadaTitle>getParcelableArrayListExtra("titleList"));
                } else {
                    loadList((ArrayList<ScadaTitle>) titleList);
                }
                break;

            case 2000://搜索站点接口返回
                // Two lists make loadList return at once when the cached reply has titles, so the
                // table is left as it is.
                loadList(new ArrayList<ScadaTitle>(), new ArrayList<ScadaTitle>());
                break;

            // Coming back from the detail screen reloads the stations shown and scrolls to the
            // start.
            case 3000:
                startProgressDialog("");
                stylep = 2;
                needRefresh = true;
                getData();
                break;

            default:
                break;
        }
    }

    /**
     * SimpleAdapter subclass that builds each row's cells itself in getView, reading titleList,
     * cols and horizontals from the fragment at bind time.
     */
    class ScrollAdapter extends SimpleAdapter {
        private Context context;
        private List<? extends Map<String, ?>> datas;
        private int res;
        private String[] from;
        private int[] to;

        public ScrollAdapter(Context context,
                             List<? extends Map<String, ?>> data, int resource,
                             String[] from, int[] to) {
            super(context, data, resource, from, to);
            this.context = context;
            this.datas = data;
            this.res = resource;
            this.from = from;
            this.to = to;
        }

        @Override
        public View getView(final int position, View convertView,
                            ViewGroup parent) {
            View view = convertView;
            View[] views = null;
            // Takes the latest ids, so rows follow a header rebuilt after the adapter was created.
            to = horizontals;
            // Columns are added only when a row is inflated, one per column in titleList at that
            // moment. A recycled row built for another column count is inflated anew.
            if (view == null || ((View[]) view.getTag()).length != to.length) {
                view = LayoutInflater.from(context).inflate(res, null);

                /*动态加列*/
                LinearLayout ll_title_size = (LinearLayout) view.findViewById(R.id.ll_title_size);
                // Adds one 300 px cell per column, with ids 1 to n, matching the header cells.
                for (int i = 1; i < titleList.size() + 1; i++) {
                    TextView showText = new TextView(getContext());
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.MATCH_PARENT);
                    lp.width = 300;
                    lp.gravity = Gravity.CENTER;
                    showText.setGravity(Gravity.CENTER);
                    showText.setLayoutParams(lp);
                    int id = i;
                    showText.setId(id);
                    ll_title_size.addView(showText);
                }

                // Registers the row's scroll view so it starts at, and stays at, the header's
                // offset.
                addHViews((CHScrollView2) view
                        .findViewById(R.id.item_chscroll_scroll));

                if (to != null && to.length > 0) {
                    views = new View[to.length];

                    for (int i = 0; i < to.length; i++) {
                        View tv = view.findViewById(to[i]);
                        views[i] = tv;
                    }
                }

                // The tag holds the cells in the order of horizontals, so a recycled row skips
                // findViewById and the check above can compare column counts.
                view.setTag(views);
            } else {
                views = (View[]) view.getTag();
            }

            // Every cell opens the detail screen with the ids of all rows, in the order shown, and
            // this row's position. The listener is set on each bind so the position is current.
            for (int i = 0; i < to.length; i++) {
                if(views[i]!=null){
                    views[i].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent i = new Intent (getContext(), ScadaDetailActivity.class);
                            i.putExtra("idList", (Serializable) getStationidList(MapDataNew));
                            i.putExtra("posioton", position);
                            startActivityForResult(i, 3000);
                        }
                    });
                }
            }

            View[] holders = (View[]) view.getTag();
            int len = holders.length;

            for (int i = 0; i < len; i++) {
                if (i == 0) {
                    // The name cell takes the station name and time from the first data column's
                    // cell and greys the text from the line break on; for "Well A\n10:05" the grey
                    // span starts at index 6.
                    ScadaDataNew scadaDataNew = (ScadaDataNew) datas.get(position).get(cols[1]);
                    if (scadaDataNew != null) {
                        ForegroundColorSpan greySpan = new ForegroundColorSpan(0xFFA3A3A3);
                        String s = scadaDataNew.getName() + "\n" + scadaDataNew.getTime();
                        SpannableStringBuilder builder1 = new SpannableStringBuilder(s);
                        int a = s.indexOf("\n");
                        builder1.setSpan(greySpan, a, s.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                        ((TextView) holders[i]).setText(builder1);

                        ((TextView) holders[i]).setTag(position);
                    }
                } else if(i<titleList.size()+1){
                    // A visible column shows its value, or "--" when empty. A non-empty style is
                    // parsed as a colour for the background with white text, otherwise the cell is
                    // white with black text.
                    if(titleList.get(i - 1).isVisible()) {
                        TextView tvnow = ((TextView) holders[i]);
                        tvnow.setVisibility(View.VISIBLE);

                        ScadaDataNew scadaDataNew = (ScadaDataNew) datas.get(position).get(cols[i]);
                        if (scadaDataNew != null) {
                            tvnow.setText(TextUtils.isEmpty(scadaDataNew.getValue()) ? "--" : scadaDataNew.getValue());
                            tvnow.setTag(position);
                            String s = scadaDataNew.getStyle();
                            if (!"".equals(s)) {
                                tvnow.setBackgroundColor(Color.parseColor(s));
                                tvnow.setTextColor(getContext().getResources().getColor(R.color.colorWhite));
                            } else {
                                tvnow.setBackgroundResource(R.color.colorWhite);
                                tvnow.setTextColor(getContext().getResources().getColor(R.color.colorBlack));
                            }
                        }
                    } else {
                        if(holders[i]!=null){
                            ((TextView) holders[i]).setVisibility(View.GONE);
                        }
                    }
                } else {
                    if(holders[i]!=null){
                        ((TextView) holders[i]).setVisibility(View.GONE);
                    }
                }
            }
            return view;
        }
    }

    /**
     * 标题点击事件
     */
    protected View.OnClickListener titleclickListener = new View.OnClickListener() {
        // Header click: the name column restores the snapshot order, and a value column sorts the
        // shown rows by its key, switching direction on repeated clicks.
        public void onClick(View v) {

            v.setBackgroundResource(R.drawable.linearlayout_green_round_selector);
            // 点击那一列
            int i = Integer.parseInt(String.valueOf(v.getTag()));

            // The previous sorted column gets its plain name back, without the arrow.
            if (oldtitlename != 0)
                ((TextView) TextViews[oldtitlename]).setText(titleList.get(oldtitlename - 1).getName());

            oldtitlename = i;

            if (i == 0) {
                // All direction flags are cleared, so the next value column clicked starts
                // descending.
                isup = new boolean[titleList.size() + 1];

                itemTitlev.setText("站点名称");
                MapDataNew.clear();
                MapDataNew.addAll(MapDataNew2);
            } else {
                // Switches the flag stored for this column: a first click (false) gives true,
                // shown with a down arrow and sorted descending, and a second click gives
                // ascending with an up arrow.
                isupp = !isup[i];

                if (isupp) {
                    ((TextView) v).setText(titleList.get(i - 1).getName()
                            + "↓");
                } else {
                    ((TextView) v).setText(titleList.get(i - 1).getName()
                            + "↑");
                }

                // 排序
                isup = new boolean[titleList.size() + 1];
                isup[i] = isupp;
                listComparator.isup = isupp;
                listComparator.type = titleList.get(i - 1).getKey();
                // Sorts the list the adapter shows in place, and relabels the name header so
                // tapping it brings back the snapshot order.
                Collections.sort(MapDataNew, listComparator);
                itemTitlev.setText("原始顺序");
            }
            mAdapter.notifyDataSetChanged();

            // A timed reload's mode is cleared here, since refresh only clears mode 2.
            if (stylep == 1) {
                stylep = 0;
            } else if (stylep == 0) {
            }
        }
    };

    /**
     * 排序
     */
    static
    class ListComparator implements Comparator {
        /**
         * Key of the column to compare; each row must hold a cell for it, which loadList makes
         * sure of.
         */
        private String type;
        /**
         * True sorts descending by comparing the second row's value with the first's.
         */
        private boolean isup = false;

        /**
         * Empty or null values count as -1000000, so they come first ascending and last
         * descending. Values are compared as doubles when both parse, e.g. 12.5 above 9; otherwise
         * as plain strings.
         */
        public int compare(Object object1, Object object2) {// 实现接口中的方法
            Map<String, ScadaDataNew> p1 = (Map<String, ScadaDataNew>) object1; // 强制转化
            Map<String, ScadaDataNew> p2 = (Map<String, ScadaDataNew>) object2;

            String a = "-1000000";// 比较时为空按小的算
            String b = "-1000000";
            if (p1.get(type).getValue() != null && !"".equals(p1.get(type).getValue()))
                a = p1.get(type).getValue();
            if (p2.get(type).getValue() != null && !"".equals(p2.get(type).getValue()))
                b = p2.get(type).getValue();
            if (isup) {
                try {
                    int x = Double.valueOf(b).compareTo(Double.valueOf(a));
                    return x;
                } catch (Exception e) {
                    int x = b.compareTo(a);
                    return x;
                }

            } else {
                try {
                    int x = Double.valueOf(a).compareTo(Double.valueOf(b));
                    return x;
                } catch (Exception e) {
                    int x = a.compareTo(b);
                    return x;
                }
            }
        }
    }

    /**
     * 合并本地保存的标题栏与接口返回的标题栏
     */
    private List<ScadaTitle> compareTitleList(List<ScadaTitle> list) {
        // Merges the server's columns with the saved ones by name and writes the result back to
        // the local table.
        List<ScadaTitle> newList = new ArrayList<>();
        List<ScadaTitle> dataList = new ArrayList<>();

        String token = pref.getString("token", "");
        String doman = pref.getString("url", "");

        try {
            // A failed read leaves the list empty, so the server's columns are saved as if none
            // had been stored.
            dataList = db.findAll(Selector.from(ScadaTitle.class));//列表数据源
        } catch (Exception e) {
            e.printStackTrace();
        }

        // With saved columns present, saved entries keep their names and state, and new server
        // columns are added. The merged set replaces the table, in the saved order with new server
        // columns after it. On a save failure this returns null.
        if (dataList != null && dataList.size() > 0) {
            // A LinkedHashMap keeps the saved order first, so columns the server adds appear at
            // the end.
            Map<String, ScadaTitle> map = new LinkedHashMap<>();
            for (ScadaTitle title : dataList) {
                if (!map.containsKey(title.getName())) {
                    map.put(title.getName(), title);
                }
            }

            for (ScadaTitle title : list) {
                if (!map.containsKey(title.getName())) {
                    map.put(title.getName(), title);
                }
            }

            List<ScadaTitle> tempList = new ArrayList<>();
            for (Map.Entry<String, ScadaTitle> entry : map.entrySet()) {
                tempList.add(entry.getValue());
            }

            dataList = tempList;
            try {
                db.deleteAll(ScadaTitle.class);
                db.saveAll(dataList);
                newList = dataList;
            } catch (Exception e) {
                e.printStackTrace();
                newList = null;
            }
        } else {
            for (ScadaTitle scadaTitle : list) {
                // Only columns saved for the first time are stamped with the current token and
                // server address.
                scadaTitle.setToken(token);
                scadaTitle.setDoman(doman);
                newList.add(scadaTitle);
            }

            try {
                db.saveAll(newList);
            } catch (Exception e) {
                e.printStackTrace();
                newList = null;
            }
        }

        return newList;
    }

    private List<StationIdData> getStationidList(List<Map<String, ScadaDataNew>> data) {
        // Builds the list passed to the detail screen in the rows' current order, taking each
        // station's name and id from its first data column.
        List<StationIdData> idList = new ArrayList<>();
        for (Map<String, ScadaDataNew> map : data) {
            StationIdData stationIdData = new StationIdData();
            stationIdData.setStName(map.get(cols[1]).getName());
            stationIdData.setStId(map.get(cols[1]).getId());
            idList.add(stationIdData);
        }

        return idList;
    }

    @Override
    public void onDestroy() {
        // Cancels any request in flight so no callback touches views after the fragment is
        // destroyed, and stops the timed reload.
        if (httpHandler != null) {
            httpHandler.cancel();
        }
        if (typesHandler != null) {
            typesHandler.cancel();
        }
        if (divisionsHandler != null) {
            divisionsHandler.cancel();
        }

        handler.removeCallbacks(runnable);
        super.onDestroy();
    }

    /**
     * On the refresh action it shows a dialog and reloads the stations shown by id. stylep is left
     * as it is, so the scroll position is usually kept.
     */
    public class ScadaReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            if ("com.brinerex.hedaplatform.scada_refresh".equals(intent.getAction())) {
                startProgressDialog("");
                needRefresh = true;
                getData();
            }
        }
    }

}
