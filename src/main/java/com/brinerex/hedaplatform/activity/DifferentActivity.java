/*
 * Lets the user review, remove and reorder favourite stations held in the shared list
 * ScadaOptionalFragment.MapDataNew2, then saves the result to the server. Each resume posts to
 * myStationsRealNew and rebuilds that list as one map per station, keyed by title key, which the
 * anonymous adapter shows as Sn and Name. A row leaves the list either locally through the swipe
 * menu, or after a confirm dialog opened from the row image, through a setStationFav request that
 * removes the row once the server answers Code 0. The Finish button gathers every remaining
 * station id and posts them to setStationFavAll, closing the screen on success, while the back key
 * is held so the edit ends through that button. All three requests send a JSON body built with
 * JSONStringer and show a network error toast on failure.
 */
package com.brinerex.hedaplatform.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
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

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brinerex.hedaplatform.R;
import com.brinerex.hedaplatform.fragment.ScadaOptionalFragment;
import com.brinerex.hedaplatform.model.ScadaData.ScadaDataNew;
import com.brinerex.hedaplatform.model.ScadaData.ScadaTitle;
import com.brinerex.hedaplatform.unity.NetUtil;
import com.brinerex.hedaplatform.unity.T;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.yydcdut.sdlv.DragListView;
import com.yydcdut.sdlv.Menu;
import com.yydcdut.sdlv.MenuItem;
import com.yydcdut.sdlv.SlideAndDragListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * 差异化Activity
 */
public class DifferentActivity extends BaseActivity implements SlideAndDragListView.OnListItemLongClickListener, DragListView.OnDragListener, SlideAndDragListView.OnListItemClickListener, SlideAndDragListView.OnMenuItemClickListener, SlideAndDragListView.OnItemDeleteListener {
    private final static String TAG = DifferentActivity.class.getSimpleName();
    private DbUtils db;
    /**
     * Holds the handle of the latest request; each of the three request methods overwrites it.
     */
    private HttpHandler<String> httpHandler = null;

    /**
     * Typed on the row map kept in ScadaOptionalFragment.MapDataNew2, the list the adapter reads
     * and the drag listener is given.
     */
    private SlideAndDragListView<Map<String, ScadaDataNew>> mListView;
    /**
     * Holds the single swipe menu built in initMenu.
     */
    private List<Menu> mMenuList;

    /**
     * Station ids wrapped in double quotes, rebuilt from the shared list just before each upload;
     * the quotes let the body cleanup in Upload produce a JSON array of strings.
     */
    private List<String> stationIds = new ArrayList<String>();
    /**
     * Parses the title array of the favourites response into ScadaTitle objects.
     */
    private Gson gson=new Gson();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_optional_editor);
        ViewUtils.inject(this);
        db = DbUtils.create(this);
        // Order matters: the menu list must exist before initUiAndListener hands it to the list
        // view, while the rows themselves arrive later from onResume.
        initData();
        initMenu();
        initUiAndListener();
    }

    /**
     * Nothing to prepare here; rows come from getOptionalData on each resume.
     */
    public void initData() {
    }


    public void initMenu() {
        mMenuList = new ArrayList<Menu>(2);
        Menu menu0 = new Menu(false, true, 0);
        // One red delete button with direction -1, the direction clickMenuBtn0 checks; it is
        // button position 0 there.
        menu0.addItem(new MenuItem.Builder().setWidth((int) getResources().getDimension(R.dimen.slv_item_bg_btn2_width))
                .setBackground(new ColorDrawable(Color.RED))
                .setText("删除")
                .setDirection(-1)
                .setTextColor(Color.WHITE)
                .setTextSize(10)
                .build());
        mMenuList.add(menu0);
        //所有的Menu创建完毕以后，使用Adapter映射列表项
    }

    public void initUiAndListener() {
        mListView = (SlideAndDragListView) findViewById(R.id.lv_edit);
        mListView.setMenu(mMenuList);
        mListView.setAdapter(mAdapter);
        mListView.setOnListItemLongClickListener(this);
        // The drag support is handed the shared row list itself, the same list the adapter shows
        // and getStationIds reads.
        mListView.setOnDragListener(this, ScadaOptionalFragment.MapDataNew2);
        mListView.setOnListItemClickListener(this);
        mListView.setOnMenuItemClickListener(this);
        mListView.setOnItemDeleteListener(this);
    }


    /**
     * Long press, drag and plain click callbacks only log the position.
     */
    @Override
    public void onListItemLongClick(View view, int position) {
        Log.i(TAG, "onListItemLongClick   " + position);
    }


    @Override
    public void onDragViewStart(int position) {
        Log.i(TAG, "onDragViewStart   " + position);
    }

    @Override
    public void onDragViewMoving(int position) {
        Log.i(TAG, "onDragViewMoving   " + position);
    }

    @Override
    public void onDragViewDown(int position) {
        Log.i(TAG, "onDragViewDown   " + position);
    }

    @Override
    public void onListItemClick(View v, int position) {
        Log.i(TAG, "onListItemClick   " + position);
    }


    @Override
    public int onMenuItemClick(View v, int itemPosition, int buttonPosition, int direction) {
        Log.i(TAG, "onMenuItemClick   " + itemPosition + "   " + buttonPosition + "   " + direction);
        // The adapter reports view type 0 for every row, so each menu click goes to clickMenuBtn0.
        int viewType = mAdapter.getItemViewType(itemPosition);
        switch (viewType) {
            case 0:
                return clickMenuBtn0(buttonPosition, direction);
        }
        return 0;
    }

    // 返回值交给SlideAndDragListView决定菜单点击后的动作
    private int clickMenuBtn0(int buttonPosition, int direction) {
        // Only direction -1 is handled, and the menu has one button, so its delete button at
        // position 0 yields 2 and every other case yields 0.
        switch (direction) {
            case -1:
                switch (buttonPosition) {
                    case 0:
                        return 2;
                    case 2:
                        return 1;
                }
        }
        return 0;
    }

    @Override
    public void onItemDelete(View view, int position) {
        // The list view counts header rows in position, so they are subtracted to get the data
        // index. The removal is local only; the server learns of it when Finish uploads the
        // remaining ids.
        ScadaOptionalFragment.MapDataNew2.remove(position - mListView.getHeaderViewsCount());
        this.mAdapter.notifyDataSetChanged();

    }

    /**
     * Confirms before removing a favourite on the server; position is the value the adapter stored
     * in the row image's tag.
     */
    public void doNewVersionUpdate(final int position) {

        Dialog dialog = new AlertDialog.Builder(this)


                .setTitle("确定要删除吗?")
                .setPositiveButton("删除", new
                        DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Map<String, ScadaDataNew> mapItem = ScadaOptionalFragment.MapDataNew2.get(position);
                                Set<String> keys = mapItem.keySet();
                                // Every entry in a row map carries the same Name, Time, Id and Sn,
                                // so any one of them identifies the station. A row built while the
                                // title list was empty holds one entry with only the station
                                // fields, so next() always has an element.
                                ScadaDataNew item = mapItem.get(keys.iterator().next());
                                // The row stays in the list until the request succeeds;
                                // deletOptionalData removes it in its success callback.
                                deletOptionalData(item.getId(), position);
                                dialog.dismiss();
                            }
                        }).setNegativeButton("取消",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create();
        dialog.show();
    }
    /**
     * Bound by ViewUtils.inject in onCreate.
     */
    @OnClick({R.id.btn_finish,R.id.btn_add})
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btn_finish:
                // Ids must be collected first, since Upload reads stationIds while building the
                // body.
                getStationIds();
                Upload();
                break;
            case R.id.btn_add:
                // When the add screen closes, onResume reloads the favourites from the server.
                startActivity(new Intent(this, ScadaAddStationActivity.class));

                break;
            default:
                break;
        }
    }

    private void getStationIds()
    {
        // Cleared first so a repeated Finish press does not send duplicate ids.
        stationIds.clear();
        for (Map<String, ScadaDataNew> mapItem : ScadaOptionalFragment.MapDataNew2) {
            Set<String> keys = mapItem.keySet();
            ScadaDataNew item = mapItem.get(keys.iterator().next());
            // Quoted by hand: stations 7 and 9 give the texts "7" and "9" with their quotes, so
            // the list's toString reads ["7", "9"].
            stationIds.add("\"" + item.getId() + "\"");
        }

    }

    private void Upload() {
        try {
            RequestParams params = NetUtil.getJsonRequestParams();
            String str = new JSONStringer().object()
                    //serialize a key/value pair
                    .key("Token").value(pref.getString("token", ""))
                    .key("Doman").value(pref.getString("url", ""))
                    .key("stids").value(stationIds)
                    .key("Size").value(999)
                    .endObject().toString();
            // Undoes that quoting: dropping backslashes and the quotes beside the brackets turns
            // "[\"7\", \"9\"]" into ["7", "9"]. Every backslash in the body is removed, including
            // any in the token or domain.
            params.setBodyEntity(new StringEntity(str.replaceAll("\\\\", "").replace("\"[", "[").replace("]\"", "]"), "UTF-8"));  //设置请求参数
            String appUrl=getScadaUrl("/api/app/setStationFavAll");
            httpHandler = NetUtil.getHttpUtils().send(HttpRequest.HttpMethod.POST, appUrl, params, new RequestCallBack<String>() {
                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    stopProgressDialog();
                    String data = responseInfo.result;
                    try {
                        JSONObject jsonObject = new JSONObject(data);
                        int code = jsonObject.optInt("Code");
                        // Only Code 0 closes the screen; 99999 shows the server's Message, and any
                        // other code leaves the screen open without notice.
                        switch (code) {
                            //成功
                            case 0:
                                {
                                    finish();
                                }
                                break;
                            //统一返回的其他编码
                            case 99999:
                                T.showShort(DifferentActivity.this, jsonObject.optString("Message"));
                                break;
                            default:
                                break;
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
                    // The progress dialog opens as the request starts; onSuccess and onFailure
                    // both close it.
                    startProgressDialog("");

                }

                @Override
                public void onFailure(HttpException e, String s) {
                    stopProgressDialog();
                    T.showShort(DifferentActivity.this, getResources().getString(R.string.network_error));
                }
            });
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Replaces the shared list with the server's favourites. It runs on every resume, so on Code 0
     * any local removal or reorder not yet uploaded is replaced by the server's list.
     */
    public void getOptionalData() {
        try {
            RequestParams params = NetUtil.getJsonRequestParams();
            String str = new JSONStringer().object()
                    //serialize a key/value pair
                    .key("Token").value(pref.getString("token", ""))
                    .key("Doman").value(pref.getString("url",""))
                    .key("Size").value(999)
                    .key("OnlyFav").value(true)
                    .endObject().toString();
            // No value here is a list, so the cleanup can only strip backslashes.
            params.setBodyEntity(new StringEntity(str.replaceAll("\\\\","").replace("\"[","[").replace("]\"","]"),"UTF-8"));  //设置请求参数
            String appUrl=getScadaUrl("/api/app/myStationsRealNew");
            httpHandler = NetUtil.getHttpUtils().send(HttpRequest.HttpMethod.POST, appUrl, params, new RequestCallBack<String>() {
                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    stopProgressDialog();
                    String data = responseInfo.result;
                    try {
                        JSONObject jsonObject = new JSONObject(data);
                        int code = jsonObject.optInt("Code");
                        switch (code) {
                            //成功获取数据
                            case 0:
                            {

                                List<ScadaTitle> titleList=new ArrayList<ScadaTitle>();
                                JSONObject jsonResponse=jsonObject.getJSONObject("Response");
                                // optString never returns null; an empty title string sends
                                // control to the else branch, which empties the rows.
                                if (jsonResponse.optString("title")!=null &&!"".equals(jsonResponse.optString("title"))){
                                    List<ScadaTitle> titles=gson.fromJson(jsonResponse.optString("title"), new TypeToken<List<ScadaTitle>>() {}.getType());
                                    titleList = titles;
                                    // Cleared only after the titles parse, so a Gson failure lands
                                    // in the catch below with the old rows still in place.
                                    ScadaOptionalFragment.MapDataNew2.clear();
                                    // If data is missing, jArray is null, the loop throws, and the
                                    // catch shows the list already cleared.
                                    JSONArray jArray= jsonResponse.optJSONArray("data");
                                    for (int i = 0; i < jArray.length(); i++) {

                                        Map<String, ScadaDataNew>  mapData = new HashMap<String, ScadaDataNew>();
                                        JSONObject jo = jArray.getJSONObject(i);
                                        String jName=jo.optString("Name");
                                        String jTime=jo.optString("Time");
                                        String jId=jo.optString("Id");
                                        String jSn=jo.optString("Sn");
                                        for (int j = 0; j < titleList.size() ; j++) {
                                            ScadaDataNew scadaDataNew=new ScadaDataNew();
                                            scadaDataNew.setName(jName);
                                            scadaDataNew.setTime(jTime);
                                            scadaDataNew.setId(jId);
                                            scadaDataNew.setSn(jSn);
                                            // optString gives "" for a missing field, so in
                                            // practice the else branch runs only when the key text
                                            // is "null".
                                            if(jo.optString("v"+titleList.get(j).getKey())!=null&&!"null".equals(titleList.get(j).getKey())){
                                                // For a title with key 3 this reads v3 as value, c3
                                                // as style and o3 as sensor id.
                                                scadaDataNew.setValue(jo.optString("v"+titleList.get(j).getKey()));
                                                scadaDataNew.setStyle(jo.optString("c"+titleList.get(j).getKey()));
                                                scadaDataNew.setSensorId(jo.optString("o"+titleList.get(j).getKey()));
                                            }else {
                                                scadaDataNew.setValue("");
                                                scadaDataNew.setStyle("");
                                                scadaDataNew.setSensorId("");

                                            }
                                            // Keyed by title key, so titles sharing a key
                                            // overwrite each other and the map keeps one entry per
                                            // distinct key.
                                            mapData.put(titleList.get(j).getKey(),scadaDataNew);
                                        }
                                        if (mapData.isEmpty()) {
                                            // With no titles, one entry keeps the station fields so the row can be shown and uploaded.
                                            ScadaDataNew scadaDataNew=new ScadaDataNew();
                                            scadaDataNew.setName(jName);
                                            scadaDataNew.setTime(jTime);
                                            scadaDataNew.setId(jId);
                                            scadaDataNew.setSn(jSn);
                                            scadaDataNew.setValue("");
                                            scadaDataNew.setStyle("");
                                            scadaDataNew.setSensorId("");
                                            // The empty key cannot clash with a title key because
                                            // the map was empty.
                                            mapData.put("",scadaDataNew);
                                        }
                                        ScadaOptionalFragment.MapDataNew2.add(mapData);
                                    }
                                    mAdapter.notifyDataSetChanged();
                              }else {
                                    ScadaOptionalFragment.MapDataNew2.clear();
                                    mAdapter.notifyDataSetChanged();
                                }
                            }
                            break;
                            //统一返回的其他编码
                            case 99999:
                                T.showShort(DifferentActivity.this, jsonObject.optString("Message"));
                                break;
                            default:
                                break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Notified anyway because the list may already be cleared or partly
                        // refilled.
                        mAdapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        e.printStackTrace();
                        mAdapter.notifyDataSetChanged();
                    }
                }

                @Override
                public void onStart() {
                    super.onStart();
                    startProgressDialog("");

                }

                @Override
                public void onFailure(HttpException e, String s) {
                    stopProgressDialog();
                    T.showShort(DifferentActivity.this, getResources().getString(R.string.network_error));
                }
            });
        } catch (Exception e) {
            stopProgressDialog();
            e.printStackTrace();
        }
    }
    /**
     * Unfavourites one station on the server by sending sid with fav false; the row at position is
     * removed only after Code 0.
     */
    public void deletOptionalData(String stid,int position) {
        try {
            RequestParams params = NetUtil.getJsonRequestParams();
            String str = new JSONStringer().object()
                    //serialize a key/value pair
                    .key("Token").value(pref.getString("token",""))
                    .key("Doman").value(pref.getString("url",""))
                    .key("sid").value(stid)
                    .key("fav").value(false)
                    .endObject().toString();
            // No value here is a list, so the cleanup can only strip backslashes.
            params.setBodyEntity(new StringEntity(str.replaceAll("\\\\","").replace("\"[","[").replace("]\"","]"),"UTF-8"));  //设置请求参数
            String appUrl=getScadaUrl("/api/app/setStationFav");
            httpHandler = NetUtil.getHttpUtils().send(HttpRequest.HttpMethod.POST, appUrl, params, new RequestCallBack<String>() {
                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    stopProgressDialog();
                    String data = responseInfo.result;
                    try {
                        JSONObject jsonObject = new JSONObject(data);
                        int code = jsonObject.optInt("Code");
                        switch (code) {
                            //成功
                            case 0:
                            {
                                // Header rows are subtracted, as in onItemDelete, to turn the list
                                // position into a data index.
                                ScadaOptionalFragment.MapDataNew2.remove(position - mListView.getHeaderViewsCount());
                                mAdapter.notifyDataSetChanged();

                            }
                            break;
                            //统一返回的其他编码
                            case 99999:
                                T.showShort(DifferentActivity.this, jsonObject.optString("Message"));
                                break;
                            default:
                                break;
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
                    startProgressDialog("");

                }

                @Override
                public void onFailure(HttpException e, String s) {
                    stopProgressDialog();
                    T.showShort(DifferentActivity.this, getResources().getString(R.string.network_error));
                }
            });
        } catch (Exception e) {

            e.printStackTrace();
        }
    }


    /**
     * Reads rows straight from the shared list on each call, so changes to it appear after
     * notifyDataSetChanged.
     */
    private BaseAdapter mAdapter = new BaseAdapter() {


        @Override
        public int getCount() {
            return ScadaOptionalFragment.MapDataNew2.size();
        }

        @Override
        public Object getItem(int position) {
           return ScadaOptionalFragment.MapDataNew2.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            // Every row uses type 0, the only type onMenuItemClick and getView handle.
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        // One listener serves all rows; it reads the row position back from the tag getView sets
        // on the image.
        private View.OnClickListener mOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Object o = v.getTag();
                if (o instanceof Integer) {
                    doNewVersionUpdate((int) o);
                }
            }
        };

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CustomViewHolder cvh;
            // Views are recycled: only a new view is inflated and wired, and the holder in its tag
            // saves repeated lookups.
            if (convertView == null) {
                cvh = new CustomViewHolder();
                convertView = LayoutInflater.from(DifferentActivity.this).inflate(R.layout.item_qq, null);
                cvh.imgLogo = (ImageView) convertView.findViewById(R.id.img_item_qq);
                cvh.txtName = (TextView) convertView.findViewById(R.id.txt_item_qq_title);
                cvh.txtContent = (TextView) convertView.findViewById(R.id.txt_item_qq_content);
                cvh.imgLogo.setOnClickListener(mOnClickListener);
                convertView.setTag(cvh);
            } else {
                cvh = (CustomViewHolder) convertView.getTag();
            }

            int viewType = getItemViewType(position);
            Map<String, ScadaDataNew> mapItem = (Map<String, ScadaDataNew>) getItem(position);
            Set<String> keys = mapItem.keySet();
            // The map always holds at least one entry, since getOptionalData adds a placeholder
            // when there are no titles.
            ScadaDataNew item = mapItem.get(keys.iterator().next());
            switch (viewType) {
                case 0:
                    // The tag is reset on every bind because a recycled view may have shown
                    // another position.
                    cvh.imgLogo.setTag(position);
                    cvh.txtContent.setText(item.getName());
                    // The title view shows Sn and the content view shows Name.
                    cvh.txtName.setText(item.getSn());
                    break;
            }
            return convertView;
        }

        // Caches the three child views of one row so getView finds them without searching the
        // layout again.
        class CustomViewHolder {
            public ImageView imgLogo;
            public TextView txtName;
            public TextView txtContent;
        }
    };


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed and only shows a tip, so the screen stays until a successful upload
        // calls finish().
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            T.showShort(this,getResource(R.string.msg_back_tip));
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Favourites are requested on every resume, including the return from the add screen; the
     * request is sent before super.onResume() but its answer arrives later through the callback.
     */
    @Override
    protected void onResume() {
        //获取自选站点
        getOptionalData();


        super.onResume();
    }
}
