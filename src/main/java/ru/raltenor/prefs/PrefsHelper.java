package ru.raltenor.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import ru.raltenor.util.ArrayUtils;

/*
обертка для доступа к настройкам.
Обычное использование:

1) Выполняем чтение настроечек:
PrefsHelper.readOptionsAsync(context, keys, defaults, ReadOptionsListener or "this");
2) Если надо изменить какую-то настройку, реализуем интерфейс OptionsListener или вернемся пунктом ниже
3) В событии "onPut" при желании прочитаем настроечку и сразу что-то с ней сделаем.
4) Если ищем НЕ текущую настроечку (ключ из 1го этапа) то можно делать через:
PrefsHelper.readOptionsNamed
5) Если нужно как-то поправить настроечку, то обязательно в WriteOptionsListener т к он завершается с коммитом
*/

public class PrefsHelper {

    /**
     * Read-only: nothing is committed and onEdit is never used, so values arrive only through
     * onPut.
     */
    public static abstract class ReadOptionsListener implements OptionsListener {

        @Override
        public final boolean shouldCommit() {
            return false;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public final void onEdit(SharedPreferences.Editor editor) {
        }
    }

    /**
     * Write-only: onEdit runs and is committed, while onPut ignores the values that were read.
     */
    public static abstract class WriteOptionsListener implements OptionsListener {

        /**
         * @return always true for WriteOptionsListener
         */
        @Override
        public final boolean shouldCommit() {
            return true;
        }

        /**
         * does nothing for WriteOptionsListener
         */
        @Override
        public final void onPut(String name, Object value) {
        }
    }

    public static interface OptionsListener {
        boolean shouldCommit();

        /**
         * Invoked to update editor in case {@link #shouldCommit()} returns true
         *
         * @param editor
         */
        void onEdit(SharedPreferences.Editor editor);

        void onPut(String name, Object value);
    }

    /**
     * Чтение основных опций в фоновом режиме
     * Основной набор опций для парсинга
     *
     * @param context
     * @param keys
     * @param options
     * @param listener
     */
    public static void readOptionsAsync(Context context, String[] keys, Object[] options, OptionsListener listener) {
        runOptionsTask(context, PREFS_MAIN_NAME, keys, options, listener);
    }

    /**
     * Чтение основных опций синхронно
     * Асинхронный вариант - {@link #readOptionsAsync(android.content.Context, String[], Object[], ru.raltenor.prefs.PrefsHelper.OptionsListener)}
     *
     * @param context
     * @param keys
     * @param options
     */
    public static Object[] readOptions(Context context, String[] keys, Object[] options) {
        // Blocks the calling thread while the preferences load.
        return readOptionsNamed(context, PREFS_MAIN_NAME, keys, options);
    }

    public static Object[] readOptionsNamed(Context context, String prefsName, String[] keys, Object[] options) {
        SharedPreferences prefs = prefsNamed(context, prefsName);
        return readValues(prefs, keys, options);
    }

    /**
     * {@link SharedPreferences} основного набора настроек
     *
     * @param context
     * @return
     */
    public static SharedPreferences defaultPrefs(Context context) {
        return prefsNamed(context, PREFS_MAIN_NAME);
    }

    /**
     * MODE_PRIVATE keeps the file readable only by this app.
     */
    public static SharedPreferences prefsNamed(Context context, String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Returns null for null or empty keys. defaults needs at least keys.length entries; each
     * default's type picks the getter, and results keep the key order.
     */
    public static Object[] readValues(SharedPreferences prefs, String[] keys, Object[] defaults) {
        Object[] result = null;

        if (!ArrayUtils.isEmptyArray(keys)) {
            result = new Object[keys.length];

            for (int i = 0; i < keys.length; i++) {
                result[i] = getTypedValue(prefs, keys[i], defaults[i]);
            }
        }

        return result;
    }

    /**
     * метод в котором все модификации опций проводятся в фоновом потоке
     * {@link OptionsListener#onEdit(SharedPreferences.Editor)} используется для осуществления действий над настройками
     * может быть запущен на лету даже если настроечки запрашивались ранее
     * порядок значений совпадает с порядком ключей
     *
     * @param context         любой с доступом к настройкам
     * @param prefsName       настройки из этого набора будут использованы
     * @param keys            массив ключей для поиска
     * @param defaultOptions  массив дефолтных значений, порядок совпадает с keys[]
     * @param optionsListener {@link OptionsListener}
     */
    public static void runOptionsTask(Context context, final String prefsName, final String[] keys, final Object[] defaultOptions, final OptionsListener optionsListener) {
        // Values are read before onEdit runs, so onPut receives the pre-edit values. Reading and
        // committing happen in the background, and onPut then runs on the main thread, once per
        // key, in order.
        new AsyncTask<Context, Void, Object>() {
            @Override
            protected Object doInBackground(Context... optionsSources) {
                return loadOptions(optionsSources);
            }

            /**
             * загружаем настройки
             * и позволяем их поправить если нужно
             */
            protected Object loadOptions(Context... optionsSources) {
                Object[] options = null;

                SharedPreferences prefs = prefsNamed(optionsSources[0], prefsName);

                options = readValues(prefs, keys, defaultOptions);

                if (optionsListener.shouldCommit()) {
                    SharedPreferences.Editor editor = prefs.edit();
                    optionsListener.onEdit(editor);
                    // commit() blocks this background thread until the write finishes, so
                    // onPostExecute always follows it.
                    editor.commit();
                }

                return options;
            }

            @Override
            protected void onPostExecute(Object option) {
                if (!ArrayUtils.isEmptyArray(option)) {
                    Object[] opts = (Object[]) option;
                    for (int i = 0; i < opts.length; i++) {
                        optionsListener.onPut(keys[i], opts[i]);
                    }
                }
            }
        }.execute(context);
    }


    /**
     * A null default or an unsupported type such as Double yields null without reading. A key
     * stored under a different type makes the matching getter throw ClassCastException.
     */
    private static Object getTypedValue(SharedPreferences prefs, String key, Object defVal) {
        if (defVal instanceof String) {
            return prefs.getString(key, (String) defVal);
        }
        else if (defVal instanceof Integer) {
            return prefs.getInt(key, (Integer) defVal);
        }
        else if (defVal instanceof Long) {
            return prefs.getLong(key, (Long) defVal);
        }
        else if (defVal instanceof Boolean) {
            return prefs.getBoolean(key, (Boolean) defVal);
        }
        else if (defVal instanceof Float) {
            return prefs.getFloat(key, (Float) defVal);
        }
        return null;
    }

    public static void commitEditor(SharedPreferences.Editor editor) {
        // commit() writes synchronously on the calling thread; its boolean result is ignored.
        editor.commit();
    }	
	
	/**
	 * Name of the main preferences file, used by readOptions, readOptionsAsync and defaultPrefs.
	 */
	public final static String PREFS_MAIN_NAME = "prefs_main_options";


}
