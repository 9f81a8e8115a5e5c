/*
 * Builds each marker's info window as a single white TextView with black text showing the marker's
 * title. Because getInfoWindow always returns a complete view, getInfoContents returns null and
 * adds nothing.
 */
package com.brinerex.hedaplatform.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.Marker;

/** Info window of a station marker: the station name (the marker's title). */
public class InfoWindowAdapterd implements AMap.InfoWindowAdapter {
    private final Context context;

    public InfoWindowAdapterd(Context context) {
        this.context = context;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // A new view is made on every call. The padding values are in pixels, not dp.
        TextView view = new TextView(context);
        view.setBackgroundColor(Color.WHITE);
        view.setTextColor(Color.BLACK);
        view.setPadding(20, 10, 20, 10);
        view.setText(marker.getTitle());
        return view;
    }

    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }
}
