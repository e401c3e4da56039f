/*
 * Supplies a per-install identifier of 15 random decimal digits, stored in the main preferences
 * file and cached in a static field. getUid reads it at most once per process, under the class
 * lock. When no value is stored, it deletes every AndroidKeyStore entry, then generates and
 * commits a new identifier. It then tells BackupManager that the data changed.
 */
package ru.raltenor.prefs;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Enumeration;
import java.util.Random;

import ru.raltenor.util.Logger;

public class UidProvider {

    private static String cachedUid = null;

    /*
  Считываем из настроек или накидываем в них случайно сгенерированный Uid
   */
    public static synchronized String getUid(Context context) {
        // Later calls return the cached value without reading preferences again.
        if (cachedUid == null) {
            String[] keys = new String[]{KEY_UID};
            String cUid = "";
            String[] defs = new String[]{cUid};

            SharedPreferences prefs = PrefsHelper.defaultPrefs(context);

            Object[] curVals = PrefsHelper.readValues(prefs, keys, defs);
            cUid = (String) curVals[0];
            // The read falls back to the empty default when the key is absent, so this branch runs
            // on first use or after the preferences were cleared.
            if ("".equals(cUid)) {
                clearKeyStore();

                cachedUid = "";
                // Uid отсутствует, генерируем свой и сохраняем в настройках, чтобы не пропал
                Random r = new Random();
                // Each of the 15 digits is 0 to 9, so leading zeros are possible and the result
                // always has 15 characters.
                for (int i = 0; i < 15; i++) {
                    cachedUid += r.nextInt(10);
                }

                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(KEY_UID, cachedUid);
                // commit writes synchronously, so the value is on disk before the backup is
                // signalled.
                PrefsHelper.commitEditor(editor);

                // make sure UID is backed up in any case
                new BackupManager(context).dataChanged();
            }
            else {
                cachedUid = String.valueOf(cUid);
            }
        }

        return String.valueOf(cachedUid);
    }

    private static void clearKeyStore() {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // The Android key store must be loaded with a null parameter before its aliases can be
            // listed.
            keyStore.load(null);
            Enumeration<String> aliases = keyStore.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                keyStore.deleteEntry(alias);
            }
        } catch (KeyStoreException | CertificateException |IOException | NoSuchAlgorithmException e) {
            // Any failure is only reported, and getUid still goes on to create the new identifier.
            Logger.reportException(e);
        }
    }

    private final static String KEY_UID = "key_uid";

}
