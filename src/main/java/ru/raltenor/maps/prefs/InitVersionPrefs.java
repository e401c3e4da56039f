/*
 * Stores which version of an initialization service has run and reports whether it must run again,
 * reading and writing through PrefsHelper.
 */
package ru.raltenor.maps.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import ru.raltenor.prefs.PrefsHelper;

public class InitVersionPrefs {
    private static String KEY_INIT_SERVICE_VERSION = "PREF_KEY_INITIALIZATION_SERVICE_VERSION";

    public static boolean isInitRequired(Context context) {
        // A missing key reads as the default 0, so a fresh install needs initialization until a
        // version of 6 or more is saved.
        return getInitServiceVersion(context) < 6;
    }

    public static void setInitServiceVersion(Context context, final Integer version) {
        PrefsHelper.readOptionsAsync(context, null, null, new PrefsHelper.WriteOptionsListener() {
            @Override
            public void onEdit(SharedPreferences.Editor editor) {
                // version is unboxed here, so a null Integer throws inside the editor callback.
                editor.putInt(KEY_INIT_SERVICE_VERSION, version);
            }
        });
    }

    public static int getInitServiceVersion(Context context) {
        Object[] values = PrefsHelper.readOptions(context, new String[]{KEY_INIT_SERVICE_VERSION}, new Object[]{0});
        // The stored value is read as text and parsed. An empty value yields 0, and a non-numeric
        // value makes parseInt throw.
        if (values != null && values.length == 1 && String.valueOf(values[0]).length() > 0) {
            return Integer.parseInt(String.valueOf(values[0]));
        }
        return 0;
    }
}
