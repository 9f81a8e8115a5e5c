/*
 * Process-wide application object that initialises push messaging and the crash handler, starts
 * GPSSaveService, and owns one location client. It copies each fix into Config's static fields and
 * forwards it to registered listeners. onCreate must publish the instance and build the client
 * before asking AppSettings for the run state, because that lookup uses getInstance and
 * changeLocationState ignores a null client. It also keeps a list of activities, which exit
 * finishes and clears.
 */
package com.brinerex.hedaplatform.application;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDexApplication;

import cn.jpush.android.api.JPushInterface;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.brinerex.hedaplatform.Service.GPSSaveService;
import com.brinerex.hedaplatform.model.RunState;
import com.brinerex.hedaplatform.unity.Config;
import com.brinerex.hedaplatform.unity.CrashHandler;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class ExitApplication extends MultiDexApplication implements AMapLocationListener {
    private List<Activity> activityList = new LinkedList<Activity>();
    private SharedPreferences pref;

    public SharedPreferences getPref() {
        return pref;
    }
    private GPSSaveService gpsSaveService;
    private static ExitApplication application;

    @Override
    public void onCreate() {
        super.onCreate();

        pref = PreferenceManager.getDefaultSharedPreferences(this);
        JPushInterface.setDebugMode(true);
        JPushInterface.init(this);
        CrashHandler crashHandler = CrashHandler.getInstance();
        // 注册crashHandler
        crashHandler.init(getApplicationContext());
        // Set before getAppSetting(getInstance()) below, which would otherwise receive null.
        application = this;
        initEngineManager(this);

        gpsSaveService = new GPSSaveService();
        Intent serverIntent = new Intent(getApplicationContext(),
                GPSSaveService.class);
        startService(serverIntent);

        // Resumes location updates at startup unless the saved run state is Person_Off.
        changeLocationState(AppSettings.getAppSetting(getInstance()).getRunState() != RunState.Person_Off ? true : false);
    }

    private AMapLocationClient locClient = null;
    private AMapLocationClientOption locOption = null;
    /**
     * Static and guarded by its own lock; shared by every caller of putLocListener and
     * removeLocListener.
     */
    private static List<AMapLocationListener> locListeners = new ArrayList<>();

    public void initEngineManager(Context context) {
        locClient = new AMapLocationClient(getApplicationContext());
        locOption = new AMapLocationClientOption();
        // 设置定位模式为高精度模式
        locOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        locOption.setSensorEnable(true);
        // time is an instance field initialised before onCreate runs, so the interval is 2000 ms
        // here even though the field is declared further down.
        locOption.setInterval(time);

        locOption.setNeedAddress(false);

        locClient.setLocationListener(this);
        locClient.setLocationOption(locOption);
    }

    public void changeLocationState(boolean state) {
        if (state) {
            if (locClient != null) {
                locClient.startLocation();
            }
        } else {
            // Stopping is skipped when the client is absent or not started.
            if (locClient != null && locClient.isStarted()) {
                locClient.stopLocation();
            }
        }
    }

    public Boolean putLocListener(AMapLocationListener listener) {
        synchronized (locListeners) {
            // Duplicates are ignored, and the method always returns true.
            if (locListeners.indexOf(listener) == -1) {
                locListeners.add(listener);
            }
        }
        return true;
    }

    public Boolean removeLocListener(AMapLocationListener listener) {
        synchronized (locListeners) {
            // Returns remove's result when the listener is present, and true when it was never
            // registered.
            if (locListeners.indexOf(listener) >= 0) {
                return locListeners.remove(listener);
            }
        }
        return true;
    }

    public static ExitApplication getInstance() {
        return application;
    }

    // 添加Activity到容器中
    public void addActivity(Activity activity) {
        activityList.add(activity);
    }

    // 遍历所有Activity，销毁
    public void exit() {
        if (activityList != null) {
            // i is stepped back by one after each removal and then advanced again, so every pass
            // reads and removes index 0 until the list is empty. Finishing or null entries are
            // dropped without calling finish.
            for (int i = 0; activityList.size() > 0; i++) {
                Activity activity = activityList.get(i);
                if (activity == null || activity.isFinishing()) {

                } else {
                    activity.finish();
                }
                activityList.remove(i);
                i--;
            }
        }
    }

    private int time = 2000;
    private AMapLocation location;

    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        if (aMapLocation != null) {
            location = aMapLocation;
            Config.lng = aMapLocation.getLongitude();
            Config.lat = aMapLocation.getLatitude();
            Config.bearing = aMapLocation.getBearing();
            Config.speed = aMapLocation.getSpeed();

            // Listeners run on the callback thread while the list lock is held, so a slow listener
            // delays registration calls from other threads.
            synchronized (locListeners) {
                for (AMapLocationListener click : locListeners) {
                    click.onLocationChanged(aMapLocation);
                }
            }
        }
    }

    public AMapLocation getLocation() {
        return location;
    }
}
