/*
 * Provides one app-wide settings store over SharedPreferences, split into the default file for
 * global keys and a per-camera file for the ratio and video size keys. getSharedPreferences routes
 * every read and write by key; it opens the per-camera file from the stored camera id on first
 * need, and setCameraId switches it. Values are kept as strings and converted on read, and
 * defaults registered in a DefaultsStore are used when a key is absent. Changes in either file are
 * forwarded to the registered OnSettingChangedListeners. Public methods take one lock, and nested
 * calls re-enter it.
 */
package eco.shift.camera.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import eco.shift.camera.app.SHCameraApp;

import java.util.concurrent.CopyOnWriteArrayList;

public class SettingsManager implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * volatile so the double-checked creation in instance() hands a fully built object to other
     * threads.
     */
    private static volatile SettingsManager mInstance = null;

    public interface OnSettingChangedListener {
        void onSettingChanged(SettingsManager manager, String key);
    }

    // Prefix of the per-camera preference files, following the package name.
    public static final String CAMERA_SCOPE_PREFIX = "_preferences_camera_";

    public static final String KEY_SUFFIX_BACKUP = "_bak";

    /**
     * Copy-on-write so listeners can be added or removed while onSharedPreferenceChanged is
     * iterating.
     */
    private final CopyOnWriteArrayList<OnSettingChangedListener> mListeners;

    private final Context mContext;
    private final SharedPreferences mDefaultPreferences;
    /**
     * Per-camera file; null until setCameraId runs, which getSharedPreferences triggers lazily.
     */
    private SharedPreferences mCustomPreferences;
    private final DefaultsStore mDefaultsStore = new DefaultsStore();
    /**
     * Guards mCustomPreferences and the defaults store; synchronized is reentrant, so getters that
     * call each other under it do not deadlock.
     */
    private final Object mLock = new Object();

    /**
     * Listens on the default file from construction; the per-camera file is registered in
     * setCameraId.
     */
    private SettingsManager(Context context) {
        mContext = context;
        mDefaultPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mDefaultPreferences.registerOnSharedPreferenceChangeListener(this);
        mListeners = new CopyOnWriteArrayList<>();
    }

    public static SettingsManager instance(){
        if(mInstance == null){
            synchronized(SettingsManager.class){
                if(mInstance == null){
                    // Built with the application context, so the singleton holds no activity.
                    mInstance = new SettingsManager(SHCameraApp.getAppContext());
                }
            }
        }
        return mInstance;
    }

    /**
     * Unregisters the previous per-camera file first, so switching cameras never leaves two camera
     * files forwarding changes. For example, id "1" opens the package name plus
     * "_preferences_camera_1", while "0" or "2" open the one ending in "_0".
     */
    public void setCameraId(String id) {
        synchronized (mLock) {
            if(mCustomPreferences != null) {
                mCustomPreferences.unregisterOnSharedPreferenceChangeListener(this);
            }

            // Camera "1" has its own file; every other id shares the "0" file.
            String spName = mContext.getPackageName() + CAMERA_SCOPE_PREFIX + ("1".equals(id) ? 1 : 0);
            mCustomPreferences = mContext.getSharedPreferences(spName, Context.MODE_PRIVATE);
            mCustomPreferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        // A cleared file reports a null key (reset), which names no setting to act on.
        if(mListeners == null || key == null) {
            return;
        }

        // Every registered listener is told the key, whichever file changed.
        for (OnSettingChangedListener listener : mListeners) {
            listener.onSettingChanged(SettingsManager.this, key);
        }
    }

    /**
     * Only the ratio and video size keys are per camera; every other key, including unknown ones,
     * is global.
     */
    public boolean isGlobalKey(String key) {
        switch (key) {
            case "pref_camera_ratio_key":
            case "pref_video_size_key":
                return false;
            default:
                return true;
        }
    }

    /**
     * The camera id is read through a global key, so the lazy setCameraId call cannot recurse back
     * into the per-camera branch.
     */
    private SharedPreferences getSharedPreferences(String key) {
        if (!isGlobalKey(key)) {
            if (mCustomPreferences == null) {
                setCameraId(getString("pref_camera_id_key"));
            }
            return mCustomPreferences;
        } else {
            return mDefaultPreferences;
        }
    }

    public void addListener(OnSettingChangedListener listener) {
        if (listener == null) return;
        // Duplicates are ignored, so each listener is called once per change.
        if (mListeners != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeListener(OnSettingChangedListener listener) {
        if (mListeners != null) {
            mListeners.remove(listener);
        }
    }

    /**
     * value is an index into validValues: for example, 1 with {"off","on"} stores "on"; an index
     * past the end or a null array stores "".
     */
    public void setDefaults(final String key, final int value, final String[] validValues) {
        synchronized (mLock) {
            String stringDefault = (validValues != null && value < validValues.length ?
                    validValues[value] : "");
            mDefaultsStore.storeDefaults(key, stringDefault, validValues);
        }
    }

    public void setDefaults(final String key, final String value,
                            final String[] validValues) {
        synchronized (mLock) {
            mDefaultsStore.storeDefaults(key, value, validValues);
        }
    }

    /**
     * Booleans are stored as "1" or "0" with exactly those two valid values, matching
     * convert(boolean).
     */
    public void setDefaults(final String key, final boolean value) {
        synchronized (mLock) {
            String stringDefault = value ? "1" : "0";
            String [] validValues = new String[]{"0", "1"};
            mDefaultsStore.storeDefaults(key, stringDefault, validValues);
        }
    }

    public String getStringDefault(final String key) {
        synchronized (mLock) {
            return mDefaultsStore.getDefaultValue(key);
        }
    }

    public Integer getIntDefault(final String key) {
        synchronized (mLock) {
            String stringDefault = mDefaultsStore.getDefaultValue(key);
            // A key with no registered default reads as 0.
            return stringDefault == null ? 0 : Integer.parseInt(stringDefault);
        }
    }

    public Double getDoubleDefault(final String key) {
        synchronized (mLock) {
            String stringDefault = mDefaultsStore.getDefaultValue(key);
            return stringDefault == null ? 0.0 : Double.parseDouble(stringDefault);
        }
    }

    public boolean getBooleanDefault(final String key) {
        synchronized (mLock) {
            String stringDefault = mDefaultsStore.getDefaultValue(key);
            // A default is true when it parses to any non-zero integer, so "2" also counts as
            // true.
            return stringDefault == null ? false :
                    Integer.parseInt(stringDefault) != 0;
        }
    }

    public String getString(final String key, final String defaultValue) {
        synchronized (mLock) {
            SharedPreferences prefs = getSharedPreferences(key);
            String result;
            try {
                // A value stored under this key with another type throws ClassCastException; it is
                // removed and the default returned, so the next read starts clean.
                result = prefs.getString(key, defaultValue);
            } catch (ClassCastException e) {
                prefs.edit().remove(key).apply();
                result = defaultValue;
            }
            return result;
        }
    }

    public String getString(final String key) {
        synchronized (mLock) {
            String defaultValue = getStringDefault(key);
            return getString(key, defaultValue);
        }
    }

    public int getInt(final String key, final Integer defaultValue) {
        synchronized (mLock) {
            // The default goes through the string store: getInt(k, 5) with nothing stored reads
            // "5" and returns 5.
            String result = getString(key, Integer.toString(defaultValue));
            return convertToInt(result);
        }
    }

    public int getInt(final String key) {
        synchronized (mLock) {
            Integer intDefault = getIntDefault(key);
            return getInt(key, intDefault);
        }
    }

    public double getDouble(final String key, final double defaultValue) {
        synchronized (mLock) {
            String result = getString(key, Double.toString(defaultValue));
            return convertToDouble(result);
        }
    }

    public double getDouble(final String key) {
        synchronized (mLock) {
            Double doubleDefault = getDoubleDefault(key);
            return getDouble(key, doubleDefault.doubleValue());
        }
    }

    public boolean getBoolean(final String key, final boolean defaultValue) {
        synchronized (mLock) {
            // Booleans are stored as "1"/"0" strings; convertToBoolean treats any non-zero integer
            // as true.
            String stringValue = getString(key, defaultValue ? "1" : "0");
            return convertToBoolean(stringValue);
        }
    }

    public boolean getBoolean(final String key) {
        synchronized (mLock) {
            boolean booleanDefault = getBooleanDefault(key);
            return getBoolean(key, booleanDefault);
        }
    }

    public void set(final String key, final String value) {
        synchronized (mLock) {
            SharedPreferences prefs = getSharedPreferences(key);
            prefs.edit().putString(key, value).apply();
        }
    }

    public void set(final String key, final int value) {
        synchronized (mLock) {
            String stringValue = convert(value);
            this.set(key, stringValue);
        }
    }

    public void set(final String key, final boolean value) {
        synchronized (mLock) {
            String stringValue = convert(value);
            this.set(key, stringValue);
        }
    }

    /**
     * Writes the registered default explicitly, so unlike remove, isSet is true afterwards.
     */
    public void setToDefault(final String key) {
        synchronized (mLock) {
            this.set(key, this.getStringDefault(key));
        }
    }

    public boolean isSet(final String key) {
        synchronized (mLock) {
            SharedPreferences prefs = getSharedPreferences(key);
            return prefs.contains(key);
        }
    }

    public boolean isDefault(final String key) {
        synchronized (mLock) {
            String defaultValue = getStringDefault(key);
            String value = getString(key);
            // A missing value with no default reads as null and counts as not default.
            return value == null ? false : value.equals(defaultValue);
        }
    }

    public void remove(final String key) {
        synchronized (mLock) {
            SharedPreferences prefs = getSharedPreferences(key);
            prefs.edit().remove(key).apply();
        }
    }

    /**
     * Clears the default file and both camera files. Afterwards the camera "0" file is the active
     * one, whichever camera was selected before.
     */
    public void reset() {
        synchronized (mLock) {
            // Clear the global preferences.
            if (mDefaultPreferences != null) {
                mDefaultPreferences.edit().clear().apply();
            }

            // Clear the preferences of camera "1".
            setCameraId("1");
            if (mCustomPreferences != null) {
                mCustomPreferences.edit().clear().apply();
            }
            // Switch back to camera "0" and clear its preferences.
            setCameraId("0");

            if(mCustomPreferences != null) {
                mCustomPreferences.edit().clear().apply();
            }
        }
    }

    /**
     * For example, "pref_camera_ratio_key" is copied to "pref_camera_ratio_key_bak" in the
     * per-camera file, while a global key backs up into the default file.
     */
    public void backupKey(final String key){
        synchronized (mLock) {
            // Kept in the key's own file, where restoreKey reads it.
            getSharedPreferences(key).edit().putString(key + KEY_SUFFIX_BACKUP, getString(key))
                    .apply();
        }
    }

    public void restoreKey(final String key){
        synchronized (mLock) {
            String backupKey = key + KEY_SUFFIX_BACKUP;
            SharedPreferences prefs = getSharedPreferences(key);
            // Without a backup, the default registered for the "_bak" key is used; the backup
            // entry is then removed, so a second restore falls back the same way.
            String value = prefs.getString(backupKey, getStringDefault(backupKey));
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(key, value);
            editor.remove(backupKey);
            editor.apply();
        }
    }

    static String convert(int intValue) {
        return Integer.toString(intValue);
    }

    /**
     * Blank text, such as a missing value read with an empty default, converts to 0 instead of
     * being parsed.
     */
    static int convertToInt(String stringValue) {
        if (stringValue.isBlank()) {
            return 0;
        }
        return Integer.parseInt(stringValue);
    }

    static double convertToDouble(String stringValue) {
        if (stringValue.isBlank()) {
            return 0.0;
        }
        return Double.parseDouble(stringValue);
    }

    /**
     * Blank text converts to false; otherwise any non-zero integer is true, and non-numeric text
     * throws NumberFormatException.
     */
    static boolean convertToBoolean(String stringValue) {
        if (stringValue.isBlank()) {
            return false;
        }
        return Integer.parseInt(stringValue) != 0;
    }

    static String convert(boolean boolValue) {
        return boolValue ? "1" : "0";
    }
}
