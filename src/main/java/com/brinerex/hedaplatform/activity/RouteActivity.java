/*
 * A bare Activity that only calls the superclass onCreate and sets no content.
 */
package com.brinerex.hedaplatform.activity;

import android.app.Activity;
import android.os.Bundle;

/**
 * 
 * @描述:路线规划页面
 */
public class RouteActivity extends  Activity {
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

}
