/*
 * Persists one GeoPointSettings object as a JSON string under a single key of a PrefsStore.
 * loadOptions reads the string asynchronously, and GeoPointCallback decodes it with the shared
 * Gson. The caller then gets either the stored settings or the supplied defaults. The save methods
 * encode with the same Gson and write asynchronously. Callbacks run on a TaskExecutor worker
 * thread, not on the caller's thread.
 */
package ru.raltenor.prefs;

import android.content.Context;

import com.google.gson.Gson;

import ru.raltenor.util.GsonUtils;

public class GeoPointStore {

    private static PrefsStore store;

    private static Gson gson = GsonUtils.getGson();

    /**
     * The store is created on first use and reused afterwards.
     */
    public static PrefsStore getStore() {
        if (store == null) {
            store = new PrefsStore("options_name");
        }
        return store;
    }

    public static void loadOptions(Context context, PrefsStore.Callback<GeoPointSettings> callback, GeoPointSettings defaults) {
        getStore().loadString(context, "geo_point_options", new GeoPointCallback(callback, defaults));
    }

    public static void saveOptions(Context context, GeoPointSettings options) {
        saveOptionsWithCallback(context, options, null);
    }

    public static void saveOptionsWithCallback(Context context, GeoPointSettings options, PrefsStore.Callback<Void> callback) {
        // A null callback is allowed, because PendingWrite.notifyDone skips it.
        getStore().saveString(context,  "geo_point_options", gson.toJson(options), callback);
    }

    private static class GeoPointCallback implements PrefsStore.Callback<String> {
        private final PrefsStore.Callback<GeoPointSettings> callback;
        private final GeoPointSettings fallback;

        public GeoPointCallback(PrefsStore.Callback<GeoPointSettings> callback, GeoPointSettings fallback) {
            this.callback = callback;
            this.fallback = fallback;
        }

        @Override
        public void accept(String s) {
            // With no stored value the string is null and Gson returns null. In that case the
            // fallback, which may itself be null, is passed on.
            GeoPointSettings options = gson.fromJson(s, GeoPointSettings.class);
            GeoPointSettings result = options == null ? fallback : options;
            callback.accept(result);
        }
    }

    
    public static final class GeoPointSettings {
        public boolean option1;
        public boolean option2;
        public boolean option3;
        public boolean option4;
        public boolean option5;

        /**
         * By default the first three flags are on and the last two are off.
         */
        public GeoPointSettings() {
            option1 = true;
            option2 = true;
            option3 = true;
            option4 = false;
            option5 = false;
        }

        /**
         * Copies each flag, so the copy can be changed without affecting other.
         */
        public GeoPointSettings(GeoPointSettings other) {
            option1 = other.option1;
            option2 = other.option2;
            option3 = other.option3;
            option4 = other.option4;
            option5 = other.option5;
        }

        @Override
        public boolean equals(Object obj) {
            // Equal only to another GeoPointSettings whose five flags all match. Null or any other
            // type gives false.
            boolean result = false;
            if (obj != null && obj instanceof GeoPointSettings) {
                GeoPointSettings other = (GeoPointSettings) obj;
                result = option1 == other.option1
                        && option2 == other.option2
                        && option3 == other.option3
                        && option4 == other.option4
                        && option5 == other.option5;
            }
            return result;
        }
    }
}
