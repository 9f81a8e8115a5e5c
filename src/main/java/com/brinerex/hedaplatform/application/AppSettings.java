/*
 * Holds the app's settings as typed preference objects backed by one private SharedPreferences
 * file, plus a static in-memory string map for runtime config. getAppSetting lazily builds the
 * single instance from the application context. Each public field is a CommonPreference whose get
 * reads its key, falling back to a default, and whose set writes it synchronously with commit. The
 * global, profile and default-profile references all point at the same file, so the global flag
 * never changes where values land. Changing the run state also starts or stops location updates on
 * the owning ExitApplication before the state is saved.
 */
package com.brinerex.hedaplatform.application;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.brinerex.hedaplatform.model.RunState;

import java.util.HashMap;

public class AppSettings {
    /**
     * Name of the SharedPreferences file that every preference here reads and writes;
     * getProfilePreferences opens the same name.
     */
    private static String SHARED_PREFERENCES_NAME = "com.brinerex.hedaplatform";

    /**
     * Each field below passes (id, default, global) and so is built with caching off, meaning
     * every get reads the file again. The id is the SharedPreferences key, so renaming it leaves
     * values saved under the old key unread.
     */
    public CommonPreference<Boolean> BLUETOOTH_DEVICE_STATE = new BooleanPreference(
            "bluetooth_device_state", false, true);
    public CommonPreference<String> BLUETOOTH_DEVICE_ADDRESS = new StringPreference(
            "bluetooth_device_address", "", true);
    public CommonPreference<String> USER_CODE = new StringPreference("user_code", "", true);
    public CommonPreference<String> UC = new StringPreference("uc", "", true);
    public CommonPreference<String> UN = new StringPreference("un", "", true);
    public CommonPreference<String> UPWD = new StringPreference("upwd", "", true);
    public CommonPreference<Boolean> AUTO_LOGIN = new BooleanPreference("auto_login", false, true);
    public CommonPreference<Long> LAST_LOGIN = new LongPreference("last_login", 0L, true);
    public CommonPreference<String> SERVER_ADDRESS = new StringPreference("server_address",
            "203.0.113.10:8383", true);
    public CommonPreference<String> TODO_ADDRESS = new StringPreference("todo_address",
            "203.0.113.10:8087", true);
    public CommonPreference<String> METER_ADDRESS = new StringPreference("meter_address",
            "203.0.113.10:8081", true);
    public CommonPreference<String> READER_ADDRESS = new StringPreference("reader_address",
            "192.168.100.104:8002", true);
    public CommonPreference<String> CID = new StringPreference("cid", "", true);
    public CommonPreference<Integer> GPS_TIMEOUT_REQUEST = new IntPreference(
            "gps_timeout_request", 10, true);
    public CommonPreference<Integer> GPS_DIST_REQUEST = new IntPreference("gps_dist_request", 5,
            true);
    public CommonPreference<Integer> OUT_TIME_CHECK_INTERVAL = new IntPreference(
            "out_time_check_interval", 10, true);
    public CommonPreference<Integer> SEND_TEMPCONTENT_INTERVAL = new IntPreference(
            "send_tempcontent_Interval", 10, true);//发送缓存信息的时间间隔
    public CommonPreference<String> TOKEN=new StringPreference("token","",true);
    public CommonPreference<String> CAR_TOKEN=new StringPreference("carToken","",true);
    public CommonPreference<String> CAR_NO=new StringPreference("car_no","",true);
    public CommonPreference<String> Domain=new StringPreference("sys_domain","",true);
    public CommonPreference<String> DomainLan=new StringPreference("sys_domain_lan","",true);
    public CommonPreference<String> Scada=new StringPreference("sys_scada","",true);
    public CommonPreference<String> ScadaLan=new StringPreference("sys_scada_lan","",true);

    /**
     * Stored as the constant's ordinal, and the array maps saved ints back to constants, so its
     * order must match RunState's declaration order for a round trip to return the same constant.
     * It is private so that writes go through setRunState and its location side effect.
     */
    private CommonPreference<RunState> RUN_STATE = new EnumIntPreference<RunState>("run_state",
            RunState.Person_Off, true,
            new RunState[]{RunState.Person_Off, RunState.Person_On, RunState.Car_On});

    /**
     * Static, process-wide key/value map, separate from the preference file and lost when the
     * process ends; every access locks on the map itself.
     */
    private static HashMap<String, String> globalConfig = new HashMap<String, String>();
    private SharedPreferences globalPreferences;
    private SharedPreferences profilePreferences;
    private SharedPreferences defaultProfilePreferences;
    private Boolean isLogin = false;
    private Application ctx;
    private static AppSettings INSTANCE = null;

    private AppSettings(Application app) {
        ctx = app;
        globalPreferences = ctx.getSharedPreferences(SHARED_PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        // All three references share one store, so getPreferences and getDefaultValue resolve to
        // the same file whichever way the global flag is set.
        profilePreferences = defaultProfilePreferences = globalPreferences;
    }

    /**
     * Double-checked lazy creation: the first caller's application context becomes the instance's
     * context, and contexts passed later are ignored.
     */
    public static AppSettings getAppSetting(Context ctx) {
        if (INSTANCE == null) {
            synchronized (ctx) {
                if (INSTANCE == null) {
                    INSTANCE = new AppSettings((Application) ctx.getApplicationContext());
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Returns the stored value, or the key itself when absent: with no entry for "abc" the call
     * returns "abc", so callers cannot tell a missing key from one mapped to its own name.
     */
    public static String getConfigValue(String key) {
        synchronized (globalConfig) {
            return (globalConfig != null && globalConfig.containsKey(key)) ? globalConfig.get(key)
                    : key;
        }
    }

    public static boolean findConfigValue(String key) {
        synchronized (globalConfig) {
            return (globalConfig != null && globalConfig.containsKey(key)) ? true : false;
        }
    }

    /**
     * Inserts or replaces; removing before put ends in the same state as a single put.
     */
    public static void putConfigValue(String key, String value) {
        synchronized (globalConfig) {
            if (!globalConfig.containsKey(key)) {
                globalConfig.put(key, value);
            } else {
                globalConfig.remove(key);
                globalConfig.put(key, value);
            }
        }
    }

    public interface AppPreference<T> {
        public T get();

        public boolean set(T value);

        public String getId();
    }

    /**
     * Base for typed preferences: subclasses supply only how to read and write one type under id,
     * while this class picks the store, the default and whether to use the cached value.
     */
    public abstract class CommonPreference<T> implements AppPreference<T> {
        private final String id;
        private final boolean global;
        private T defaultValue;
        private boolean cache;
        private T cachedValue;
        private SharedPreferences cachedPreference;

        /**
         * Leaves cache false, so get skips the cached-value shortcut and rereads the store on
         * every call.
         */
        public CommonPreference(String id, boolean global, T defaultValue) {
            this.id = id;
            this.global = global;
            this.defaultValue = defaultValue;
        }

        public CommonPreference(String id, boolean global, boolean cache, T defaultValue) {
            this.id = id;
            this.global = global;
            this.cache = cache;
            this.defaultValue = defaultValue;
        }

        @SuppressWarnings("unused")
        protected abstract T getValue(SharedPreferences preferences, T defaultValue);

        protected abstract boolean setValue(SharedPreferences preferences, T value);

        protected SharedPreferences getPreferences() {
            return (global) ? globalPreferences : profilePreferences;
        }

        @SuppressWarnings("unused")
        protected T getDefaultValue() {
            // Global preferences use the constructor default. Others first take a value saved
            // under the same key in the default-profile store, so a profile falls back to the
            // default profile before the hard-coded default.
            return (global) ? this.defaultValue : (defaultProfilePreferences.contains(getId())) ? getValue(
                    defaultProfilePreferences, defaultValue) : defaultValue;
        }

        @Override
        public T get() {
            // The cached value is reused only when caching is on, a value has been read or set,
            // and the store has not been swapped since.
            if (cache && cachedValue != null && cachedPreference == getPreferences()) {
                return cachedValue;
            }
            cachedPreference = getPreferences();
            cachedValue = getValue(cachedPreference, getDefaultValue());
            return cachedValue;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public boolean set(T value) {
            // The cache is updated only after setValue reports success, so a failed write leaves
            // get returning the previous value.
            SharedPreferences preference = getPreferences();
            if (setValue(preference, value)) {
                cachedValue = value;
                cachedPreference = preference;
                return true;
            }
            return false;
        }
    }

    private class StringPreference extends CommonPreference<String> {
        private StringPreference(String id, String defaultValue, boolean global) {
            super(id, global, defaultValue);
        }

        @Override
        protected String getValue(SharedPreferences preferences, String defaultValue) {
            return preferences.getString(getId(), defaultValue);
        }

        @Override
        protected boolean setValue(SharedPreferences preferences, String value) {
            // commit writes synchronously and returns whether the change was saved to persistent
            // storage, which becomes set's result.
            return preferences.edit().putString(getId(), value).commit();
        }
    }

    private class BooleanPreference extends CommonPreference<Boolean> {
        private BooleanPreference(String id, boolean defaultValue, boolean global) {
            super(id, global, defaultValue);
        }

        private BooleanPreference(String id, boolean defaultValue, boolean global, boolean cache) {
            super(id, global, cache, defaultValue);
        }

        @Override
        protected Boolean getValue(SharedPreferences preferences, Boolean defaultValue) {
            return preferences.getBoolean(getId(), defaultValue);
        }

        @Override
        protected boolean setValue(SharedPreferences preferences, Boolean value) {
            return preferences.edit().putBoolean(getId(), value).commit();
        }
    }

    private class IntPreference extends CommonPreference<Integer> {
        private IntPreference(String id, int defaultValue, boolean global) {
            super(id, global, defaultValue);
        }

        private IntPreference(String id, int defaultValue, boolean global, boolean cache) {
            super(id, global, cache, defaultValue);
        }

        @Override
        protected Integer getValue(SharedPreferences preferences, Integer defaultValue) {
            return preferences.getInt(getId(), defaultValue);
        }

        @Override
        protected boolean setValue(SharedPreferences preferences, Integer value) {
            return preferences.edit().putInt(getId(), value).commit();
        }
    }

    private class LongPreference extends CommonPreference<Long> {
        private LongPreference(String id, Long defaultValue, boolean global) {
            super(id, global, defaultValue);
        }

        private LongPreference(String id, Long defaultValue, boolean global, boolean cache) {
            super(id, global, cache, defaultValue);
        }

        @Override
        protected Long getValue(SharedPreferences preferences, Long defaultValue) {
            return preferences.getLong(getId(), defaultValue);
        }

        @Override
        protected boolean setValue(SharedPreferences preferences, Long value) {
            return preferences.edit().putLong(getId(), value).commit();
        }
    }

    private class EnumIntPreference<E extends Enum<E>> extends CommonPreference<E> {
        private final E[] values;
        private EnumIntPreference(String id, E defaultValue, boolean global, boolean cache,
                                  E[] values) {
            super(id, global, cache, defaultValue);
            this.values = values;
        }

        private EnumIntPreference(String id, E defaultValue, boolean global, E[] values) {
            super(id, global, defaultValue);
            this.values = values;
        }

        @Override
        protected E getValue(SharedPreferences preferences, E defaultValue) {
            // -1 marks a missing key. Any int outside 0..values.length-1 returns the default; for
            // example, a saved 5 with three constants yields Person_Off for RUN_STATE.
            int savedValue = preferences.getInt(getId(), -1);
            return savedValue >= 0 && savedValue < values.length ? values[savedValue]
                    : defaultValue;
        }

        @Override
        protected boolean setValue(SharedPreferences preferences, E value) {
            // Saves the ordinal rather than the name, so reordering the enum constants changes
            // what previously saved values mean.
            return preferences.edit().putInt(getId(), value.ordinal()).commit();
        }
    }

    /**
     * Opens the same named file the constructor uses, so it returns the store that
     * globalPreferences already refers to.
     */
    private SharedPreferences getProfilePreferences() {
        return ctx.getSharedPreferences(SHARED_PREFERENCES_NAME,
                Context.MODE_PRIVATE);
    }

    /**
     * ctx must be the ExitApplication instance, since it is cast to call changeLocationState.
     * Location stops for Person_Off and starts for every other state, and this happens before the
     * state is saved, so updates change even if the write fails.
     */
    public void setRunState(RunState runState) {
        if (runState == RunState.Person_Off) {
            ((ExitApplication) ctx).changeLocationState(false);
        } else {
            ((ExitApplication) ctx).changeLocationState(true);
        }
        RUN_STATE.set(runState);
    }

    /**
     * Reads the file on each call because RUN_STATE is uncached; a missing or out-of-range value
     * reads as Person_Off.
     */
    public RunState getRunState() {
        return RUN_STATE.get();
    }
}
