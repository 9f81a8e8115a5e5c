package com.brinerex.hedaplatform;

import com.brinerex.hedaplatform.application.AppSettings;
import com.brinerex.hedaplatform.application.ExitApplication;

import java.lang.reflect.Field;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

/**
 * Shared test set-up. Robolectric makes a new application for each test but keeps the classes, so the
 * singletons that the real process holds once (AppSettings, the application's location listeners) are
 * cleared after each test.
 */
public class TestSupport {

    public static ExitApplication app() {
        return (ExitApplication) RuntimeEnvironment.getApplication();
    }

    /** The app's settings, with the server address on this machine. */
    public static AppSettings settings() {
        AppSettings settings = AppSettings.getAppSetting(app());
        // nothing listens here: uploads fail fast instead of reaching the address the code names
        settings.SERVER_ADDRESS.set("127.0.0.1:9");
        return settings;
    }

    public static void reset() throws Exception {
        Field f = AppSettings.class.getDeclaredField("INSTANCE");
        f.setAccessible(true);
        f.set(null, null);
        f = ExitApplication.class.getDeclaredField("locListeners");
        f.setAccessible(true);
        ((List<?>) f.get(null)).clear();
    }
}
