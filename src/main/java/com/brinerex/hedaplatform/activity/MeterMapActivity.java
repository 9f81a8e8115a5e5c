package com.brinerex.hedaplatform.activity;

import com.brinerex.hedaplatform.R;

/**
 * Meter position, opened from the meter reading form without extras: the reader stands at the
 * meter, so the map marks the current location.
 */
public class MeterMapActivity extends MapActivity {

    @Override
    protected int getTitleId() {
        return R.string.scr_meter_map;
    }
}
