/*
 * Binds each nearby site to a list row, showing its name and its straight-line distance from a
 * device position kept in default shared preferences. The position is read again for every row, so
 * the Latitude and Longitude keys must hold numeric strings before the list first renders.
 */
package com.brinerex.hedaplatform.adapter.table;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.brinerex.hedaplatform.R;
import com.brinerex.hedaplatform.adapter.CommonAdapter;
import com.brinerex.hedaplatform.adapter.ViewHolder;
import com.brinerex.hedaplatform.model.NearbyViewItem;
import com.lidroid.xutils.BitmapUtils;

import java.util.List;

/**
 * 附近监控适配器
 */
public class NearbyViewAdapter extends CommonAdapter<NearbyViewItem>{
    private SharedPreferences pref;
    public NearbyViewAdapter(Context context, List<NearbyViewItem> mDatas) {
        super(context, mDatas, R.layout.item_nearby);
        pref = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public void convert(ViewHolder holder, NearbyViewItem nearbyViewItem, int position) {
        new BitmapUtils(mContext);
        TextView name = holder.getView(R.id.tv_name);
        TextView styleValue = holder.getView(R.id.tv_style_value);
        TextView distance = holder.getView(R.id.tv_distance);
        ImageView photo = holder.getView(R.id.iv_photo);
        name.setText(nearbyViewItem.getName());
        // A missing key yields the empty default, which makes Double.parseDouble throw
        // NumberFormatException and stops the row from binding.
        LatLng myLatLng = new LatLng(Double.parseDouble(pref.getString("Latitude","")),
                Double.parseDouble(pref.getString("Longitude","")));
        // LatLng takes latitude first, so the site's Y coordinate serves as latitude and X as
        // longitude.
        LatLng siteLatLng = new LatLng(nearbyViewItem.getCoorY(),nearbyViewItem.getCoorX());
        // The float distance in metres is printed as is, so 152.5 m shows as 152.5米.
        distance.setText(AMapUtils.calculateLineDistance(myLatLng,siteLatLng)+"米");
    }
}
