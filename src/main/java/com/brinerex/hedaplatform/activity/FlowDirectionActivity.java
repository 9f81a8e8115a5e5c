package com.brinerex.hedaplatform.activity;

import com.brinerex.hedaplatform.R;

/**
 * Water flow direction (menu code "water"): the map around the current location.
 */
public class FlowDirectionActivity extends MapActivity {

    @Override
    protected int getTitleId() {
        return R.string.scr_flow_direction;
    }
}
