/*
 * Shows an app inside the host: the header shows the "appName" intent extra, and a bottom
 * navigation bar is built from Config.menuList. A WebView shows the first entry's page at start.
 * Picking a tab either loads that entry's page or, when the entry has children, opens a dialog
 * listing them whose choice loads the child's page. Each page load goes through showWebView.
 */
package com.brinerex.hedaplatform.activity;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem;
import com.google.gson.Gson;
import com.brinerex.hedaplatform.R;
import com.brinerex.hedaplatform.model.MainNav;
import com.brinerex.hedaplatform.unity.Config;
import com.brinerex.hedaplatform.unity.StringUtil;
import com.brinerex.hedaplatform.unity.T;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.List;

/**
 * 内部加载应用 应用列表显示
 */
public class InAppActivity extends BaseActivity  {
	@ViewInject(R.id.tv_header_title)
	private TextView 	 tvHeaderTitle;
	@ViewInject(R.id.wv_main)
	private WebView      wvMain;
	/**
	 * Top-level entries in the same order as the tabs, so a tab position indexes this list
	 * directly.
	 */
	private List<MainNav> menuList;
	/**
	 * Children shown by the open dialog, kept here so its click listener can resolve the chosen
	 * index.
	 */
	private List<MainNav> twoList;
	private Gson gson = new Gson();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_in_app);
		// Injection must come before init, which reads the injected views.
		ViewUtils.inject(this);
		init();
	}
	public void init(){
		if(getIntent()!=null){
			String appName = getIntent().getStringExtra("appName");
			tvHeaderTitle.setText(appName);
		}
		setOneMenu();
		// Starts on the first top-level entry, matching tab 0 selected in setOneMenu.
		showWebView(menuList.get(0).getVal());
	}
	
	private void showWebView(String appUrl){
		// When StringUtil.isNotEmpty rejects the address from getAppUrl, a short notice replaces
		// the page and the WebView is left as it was.
		if(!StringUtil.isNotEmpty(getAppUrl(appUrl))){
			T.showShort(InAppActivity.this, "建设中...");
		}else{
			WebSettings webSettings = wvMain.getSettings();  
			webSettings.setJavaScriptEnabled(true);  
			webSettings.setBuiltInZoomControls(true);  
			webSettings.setDomStorageEnabled(true);
			wvMain.setVerticalScrollBarEnabled(false);
			WebViewClient view = new WebViewClient() { 
				 @Override
				 public boolean shouldOverrideUrlLoading(WebView view, String url) {
				     // A link followed inside the page shows the progress dialog, which stays up
				     // until onPageFinished closes it.
				     startProgressDialog("");
					 return super.shouldOverrideUrlLoading(view, url);
				  }
	
			     @Override
			     public void onPageFinished(WebView view, String url) {  
			          stopProgressDialog();
			     }  
			};  
			wvMain.setWebViewClient(view);
			wvMain.loadUrl(getAppUrl(appUrl));
		}
	}
	
	public void setOneMenu(){
		try {
			menuList = Config.menuList;
		    AHBottomNavigation bottomNavigation = (AHBottomNavigation) findViewById(R.id.bottom_navigation);
		    // Adds one tab per entry, all with the same default icon.
		    for(MainNav mainNav:menuList){
		    	 AHBottomNavigationItem item = new AHBottomNavigationItem(mainNav.getName(),R.drawable.icon_default);
		         bottomNavigation.addItem(item);
		    }
		    		    
		    bottomNavigation.setDefaultBackgroundColor(Color.parseColor("#FEFEFE"));
		    // Disable the translation inside the CoordinatorLayout
	        bottomNavigation.setBehaviorTranslationEnabled(false);
	        // Force the titles to be displayed
	        bottomNavigation.setForceTitlesDisplay(true);
	        // Set current item programmatically
	        bottomNavigation.setCurrentItem(0);
	        bottomNavigation.setOnTabSelectedListener(new AHBottomNavigation.OnTabSelectedListener() {
	        @Override
	        public boolean onTabSelected(int position, boolean wasSelected) {
	        	// An entry with children opens the sub-menu, and only a leaf entry loads a page
	        	// directly.
	        	if(menuList.get(position).getChildren().size()>0){
	                setTwoMenu(menuList.get(position).getChildren());
	        	}else{
	        		showWebView(menuList.get(position).getVal());
	        	}
					
	            return true;
	        }});
	        
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void setTwoMenu(List<MainNav> list){	
		twoList = list;
		// Names are filled in list order, so the dialog's index maps to the same element of
		// twoList.
		String [] menus = new String[list.size()];
		for(int i=0;i<list.size();i++){
			menus[i] = list.get(i).getName();
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(menus,new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The chosen sub-item loads its page, then the dialog closes.
				if(which>=0){
					showWebView(twoList.get(which).getVal());
				}
				dialog.dismiss();
			}
        	
        });
        builder.show();
	}
	
	/**
	 * The back icon closes this screen.
	 */
	@OnClick({R.id.iv_back})
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		default:
			break;
		}
	}
	
}
