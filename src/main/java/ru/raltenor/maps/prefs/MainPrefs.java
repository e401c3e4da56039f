/*
 * Reads and writes the map's update timestamps, last location string and last reorder time in
 * shared preferences through PrefsHelper. Writes go one of two ways: through an editor callback
 * passed to PrefsHelper.readOptionsAsync with no keys, or directly on the main-named preferences
 * with commit or apply. Getters read one key with a default, turn the result into text and parse
 * it, so a stored value only has to print as a number.
 */
package ru.raltenor.maps.prefs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import ru.raltenor.prefs.PrefsHelper;

public class MainPrefs {
    private static String KEY_GEO_POINTS_UPDATE_TIME = "GEO_SERVER_POINTS_UPDATE_TIME";
    private static String KEY_ATM_STATUS_UPDATE_TIME = "TIME_ATM_STATUS_UPDATE";
    private static String KEY_OFFICE_STATUS_UPDATE_TIME = "TIME_OFFICE_STATUS_UPDATE";
    private static String KEY_LAST_LOCATION_GEO_LAT_LONG = "LAST_LOCATION_GEO_LAT_LONG";
    private static String KEY_LAST_REORDER_GEO_POINT_TIME = "LAST_REORDER_GEO_POINT_TIME";

    public static void setGeoPointsUpdateTime(Context context, final String value) {
        PrefsHelper.readOptionsAsync(context, null, null, new PrefsHelper.WriteOptionsListener() {
            @Override
            public void onEdit(SharedPreferences.Editor editor) {
                editor.putString(KEY_GEO_POINTS_UPDATE_TIME, value);
            }
        });
    }

    public static String getGeoPointsUpdateTime(Context context) {
        String[] prefs = new String[]{KEY_GEO_POINTS_UPDATE_TIME};
        Object[] defaultValues = new Object[]{""};
        Object[] values = PrefsHelper.readOptions(context, prefs, defaultValues);
        // An empty stored string counts as missing and the empty default is returned, so callers
        // get "" in both cases.
        if (values != null && values.length == 1 && String.valueOf(values[0]).length() > 0) {
            return String.valueOf(values[0]);
        }
        return (String) defaultValues[0];
    }

    @SuppressLint("ApplySharedPref")
    public static void setAtmStatusUpdateTime(Context context, Long value) {
        // Uses commit, so the write happens synchronously on the calling thread. A null value
        // throws when it is unboxed for putLong.
        PrefsHelper.prefsNamed(context, PrefsHelper.PREFS_MAIN_NAME).edit().putLong(KEY_ATM_STATUS_UPDATE_TIME, value).commit();
    }

    /**
     * The result goes to prefsListener instead of being returned. The key falls back to 0L when it
     * is absent.
     */
    public static void loadAtmStatusUpdateTime(final Context context, final PrefsHelper.OptionsListener prefsListener) {
        PrefsHelper.readOptionsAsync(context,
            new String[]{KEY_ATM_STATUS_UPDATE_TIME},
            new Object[]{0L},
            prefsListener);
    }

    public static long getAtmStatusUpdateTime(Context context) {
        String[] prefs = new String[]{KEY_ATM_STATUS_UPDATE_TIME};
        Object[] defaultValues = new Object[]{0L};
        Object[] values = PrefsHelper.readOptions(context, prefs, defaultValues);
        if (values != null && values.length == 1 && String.valueOf(values[0]).length() > 0) {
            // Example: a stored 1500 becomes "1500" and parses to 1500. An absent key yields the
            // default 0L, which prints as "0" and returns 0.
            return Long.parseLong(String.valueOf(values[0]));
        }
        return 0L;
    }

    public static void clearAtmStatusUpdateTime(Context context) {
        // Removing the key makes the getter fall back to 0.
        PrefsHelper.prefsNamed(context, PrefsHelper.PREFS_MAIN_NAME).edit().remove(KEY_ATM_STATUS_UPDATE_TIME).apply();
    }

    public static void setOfficeStatusUpdateTime(Context context, Long value) {
        // Uses apply, which updates memory at once and writes to disk in the background, unlike
        // the commit in setAtmStatusUpdateTime.
        PrefsHelper.prefsNamed(context, PrefsHelper.PREFS_MAIN_NAME).edit().putLong(KEY_OFFICE_STATUS_UPDATE_TIME, value).apply();
    }

    public static void loadOfficeStatusUpdateTime(final Context context, final PrefsHelper.OptionsListener prefsListener) {
        PrefsHelper.readOptionsAsync(context,
            new String[]{KEY_OFFICE_STATUS_UPDATE_TIME},
            new Object[]{0L},
            prefsListener);
    }

    public static long getOfficeStatusUpdateTime(Context context) {
        Object[] values = PrefsHelper.readOptions(context, new String[]{KEY_OFFICE_STATUS_UPDATE_TIME}, new Object[]{0L});
        if (values != null && values.length == 1 && String.valueOf(values[0]).length() > 0) {
            return Long.parseLong(String.valueOf(values[0]));
        }
        return 0;
    }

    public static void clearOfficeStatusUpdateTime(Context context) {
        PrefsHelper.prefsNamed(context, PrefsHelper.PREFS_MAIN_NAME).edit().remove(KEY_OFFICE_STATUS_UPDATE_TIME).apply();
    }

    /**
     * The optional listener receives the same editor after the location is put, so its edits join
     * the same write. A null listener skips that step.
     */
    public static void setLastLocation(final Context context, final String value, final PrefsHelper.WriteOptionsListener listener) {
        PrefsHelper.readOptionsAsync(context, null, null, new PrefsHelper.WriteOptionsListener() {
            @Override
            public void onEdit(SharedPreferences.Editor editor) {
                editor.putString(KEY_LAST_LOCATION_GEO_LAT_LONG, value);
                if (listener != null) {
                    listener.onEdit(editor);
                }
            }
        });
    }

    public static void setLastLocationGeoLatLong(Context context, String value) {
        setLastLocation(context, value, null);
    }

    public static String getLastLocation(final Context context) {
        Object[] values = PrefsHelper.readOptions(context, new String[]{KEY_LAST_LOCATION_GEO_LAT_LONG}, new Object[]{""});
        // This getter makes no empty check, so an empty stored string is returned as is. The ""
        // fallback covers only a missing or wrong-length result array.
        if (values != null && values.length == 1) {
            return String.valueOf(values[0]);
        }
        return "";
    }

    public static void clearLastLocation(final Context context) {
        PrefsHelper.readOptionsAsync(context, null, null, new PrefsHelper.WriteOptionsListener() {
            @Override
            public void onEdit(SharedPreferences.Editor editor) {
                editor.remove(KEY_LAST_LOCATION_GEO_LAT_LONG);
            }
        });
    }

    /**
     * Chains edits the same way as setLastLocation: the listener's edits join the reorder time in
     * one editor. value must be non-null for putLong.
     */
    public static void saveLastReorderTime(Context context, final Long value, final PrefsHelper.WriteOptionsListener listener) {
        PrefsHelper.readOptionsAsync(context, null, null, new PrefsHelper.WriteOptionsListener() {
            @Override
            public void onEdit(SharedPreferences.Editor editor) {
                editor.putLong(KEY_LAST_REORDER_GEO_POINT_TIME, value);
                if (listener != null) {
                    listener.onEdit(editor);
                }
            }
        });
    }

    public static void setLastReorderTime(Context context, Long value) {
        saveLastReorderTime(context, value, null);
    }

    public static long getLastReorderTime(Context context) {
        String[] prefs = new String[]{KEY_LAST_REORDER_GEO_POINT_TIME};
        Object[] defaultValues = new Object[]{0L};
        Object[] values = PrefsHelper.readOptions(context, prefs, defaultValues);
        if (values != null && values.length == 1 && String.valueOf(values[0]).length() > 0) {
            // Parsed the same way as getAtmStatusUpdateTime, and a missing key returns 0.
            return Long.parseLong(String.valueOf(values[0]));
        }
        return 0;
    }

    public static void clearLastReorderTime(Context context) {
        // The key is removed through the editor callback, like the other callback writes, rather
        // than through prefsNamed.
        PrefsHelper.readOptionsAsync(context, null, null, new PrefsHelper.WriteOptionsListener() {
            @Override
            public void onEdit(SharedPreferences.Editor editor) {
                editor.remove(KEY_LAST_REORDER_GEO_POINT_TIME);
            }
        });
    }

}
