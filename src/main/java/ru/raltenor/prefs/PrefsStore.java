/*
 * Wraps one named private SharedPreferences file with both direct and background access. On the
 * async path, loadPrefs hands a PrefsLoader to TaskExecutor, which resolves the preferences on a
 * worker thread and passes them to a Callback. EditAction turns that into an Editor, and
 * StringLoader or StringSaver read or write one string key. They report to the caller's callback
 * on that same worker thread. The direct get and put methods run on the calling thread, and every
 * write goes through saveEditor.
 */
package ru.raltenor.prefs;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import ru.raltenor.util.MultiDexHelper;

public class PrefsStore {

    /**
     * Name of the preferences file, fixed at construction.
     */
    private String name;

    public PrefsStore(String name) {
        this.name = name;
    }
    
    public interface Callback<T> {
        void accept(T t);
    }

    public String getName() {
        return name;
    }

    public SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(getName(), Context.MODE_PRIVATE);
    }

    public void loadPrefs(Context context, Callback<SharedPreferences> callback) {
        // The context is passed as the task's only argument, and PrefsLoader reads it back as
        // objects[0].
        TaskExecutor.execute(new PrefsLoader(this, callback), context);
    }

    public static class PrefsLoader implements TaskExecutor.Task {
        private PrefsStore store;
        private Callback<SharedPreferences> callback;

        PrefsLoader(PrefsStore store, Callback<SharedPreferences> callback) {
            this.store = store;
            this.callback = callback;
        }

        @Override
        public void run(Object... objects) {
            // Resolving the preferences here means the file is first loaded off the caller's
            // thread.
            Context context = (Context) objects[0];
            callback.accept(store.getPrefs(context));
        }
    }

    public SharedPreferences.Editor editor(Context context) {
        return getPrefs(context).edit();
    }

    public void editAsync(Context context, Callback<SharedPreferences.Editor> callback) {
        loadPrefs(context, new EditAction(callback));
    }

    public static class EditAction implements Callback<SharedPreferences> {

        private Callback<SharedPreferences.Editor> callback;

        public EditAction(Callback<SharedPreferences.Editor> callback) {
            this.callback = callback;
        }

        @Override
        public void accept(SharedPreferences prefs) {
            // A fresh Editor is created each time. Its changes are lost unless the callback saves
            // it, as StringSaver does through saveEditor.
            callback.accept(prefs.edit());
        }
    }


    /**
     * Base class for a read step, holding the key, a default value and the callback that receives
     * the result. The callback is a raw type, so the result type is not checked at compile time.
     */
    public static abstract class PendingRead<T> implements Callback<SharedPreferences> {
        private final String key;
        private final T value;
        private Callback callback;

        public PendingRead(String key, T value, Callback callback) {
            this.callback = callback;
            this.key = key;
            this.value = value;
        }

        public Callback getCallback() {
            return callback;
        }

        public T getValue() {
            return value;
        }

        public String getKey() {
            return key;
        }

    }

    public static abstract class PendingWrite<T> implements Callback<SharedPreferences.Editor> {
        private final String key;
        private final T value;
        private Callback<Void> callback;

        public PendingWrite(String key, T value, Callback<Void> callback) {
            this.key = key;
            this.value = value;
            this.callback = callback;
        }

        public String getKey() {
            return key;
        }

        public T getValue() {
            return value;
        }

        public Callback<Void> getCallback() {
            return callback;
        }

        /**
         * Does nothing when no callback was given, so a write can be fire-and-forget.
         */
        public void notifyDone(Void result) {
            if (getCallback() != null) {
                getCallback().accept(result);
            }
        }
    }

    public static class StringLoader extends PendingRead<String> {

        public StringLoader(String key, String value, Callback callback) {
            super(key, value, callback);
        }

        @Override
        public void accept(SharedPreferences prefs) {
            // Returns getValue() when the key is absent. loadString passes null as that value, so
            // a missing key yields null.
            getCallback().accept(prefs.getString(getKey(), getValue()));
        }
    }

    public void loadString(Context context, String key, Callback<String> callback) {
        TaskExecutor.execute(new PrefsLoader(this, new StringLoader(key, null, callback)), context);
    }

    public void saveString(final Context context, final String key, String value, Callback<Void> callback) {
        editAsync(context, new StringSaver(key, value, callback));
    }

    public static class StringSaver extends PendingWrite<String> {


        public StringSaver(String key, String value, Callback<Void> callback) {
            super(key, value, callback);
        }

        @Override
        public void accept(SharedPreferences.Editor editor) {
            // The save happens before notifyDone, but with apply the disk write may still be
            // pending when the callback runs.
            saveEditor(editor.putString(getKey(), getValue()));
            notifyDone(null);
        }
    }

    public long getLong(Context context, String key, long defaultValue) {
        return getPrefs(context).getLong(key, defaultValue);
    }

    public long getLongOrZero(Context context, String key) {
        // Returns 0 when the key is absent.
        return getLong(context, key, 0);
    }

    public void putLong(Context context, String key, long value) {
        saveEditor(editor(context).putLong(key, value));
    }

    public int getInt(Context context, String key, int defaultValue) {
        return getPrefs(context).getInt(key, defaultValue);
    }

    public void putInt(Context context, String key, int value) {
        saveEditor(editor(context).putInt(key, value));
    }

    public static void saveEditor(SharedPreferences.Editor editor) {
        // apply updates memory at once and writes to disk in the background. commit writes
        // synchronously on this thread, and its boolean result is ignored.
        if (MultiDexHelper.supportsApi9) {
            applyEditor(editor);
        }
        else {
            commitEditor(editor);
        }

    }

    private static void commitEditor(SharedPreferences.Editor editor) {
        editor.commit();
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private static void applyEditor(SharedPreferences.Editor editor) {
        editor.apply();
    }
}
