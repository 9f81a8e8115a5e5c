package com.brinerex.hedaplatform.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Menu code "navigator": opens the nearby stations screen (NearbyViewActivity) in its place.
 */
public class NearMainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, NearbyViewActivity.class));
        finish();
    }
}
