/*
 * Keeps the app's settings and session data on top of SecurePreferences. The token and push flag
 * are plain preference entries. The hash and user are stored as encrypted JSON. The wrappers read
 * through to preferences, so the stored values survive restarts. clearSession posts null to the
 * hash and user, which removes their keys.
 */
package ru.raltenor.cardscore.service

import android.app.Application
import android.arch.lifecycle.MutableLiveData
import ru.raltenor.cardscore.model.User
import ru.raltenor.prefs.UidProvider
import ru.raltenor.core.util.endOfDay
import ru.raltenor.core.util.startOfDay
import java.util.Calendar
import java.util.Date
import java.util.Locale

class AppPreferences constructor(context: Application) : SecurePreferences(context, prefsName) {
    companion object {
        private var prefsName = "CardsCorePrefs"
        private var lastLoginKey = "KEY_LAST_LOGIN"
        private var hashKey = "KEY_HASH"
        private var userKey = "KEY_USER"
        private var firebaseTokenKey = "KEY_FIREBASE_TOKEN"
        private var usePushKey = "KEY_USE_PUSH"
    }

    /**
     * Read once when the instance is built.
     */
    val deviceId: String = UidProvider.getUid(context)

    /**
     * Not backed by preferences, so the selected period lives only in memory and clearSession
     * simply resets it.
     */
    val periodLiveData = MutableLiveData<Pair<Date, Date>?>()

    private var firebaseTokenPref = StringLiveData(firebaseTokenKey, null)

    /**
     * The push flag reads as true until a value is saved.
     */
    private val usePushPref = BooleanLiveData(usePushKey, true)

    private val hashLiveData = ObjectLiveData(hashKey, String::class.java)

    fun getHashPref() = hashLiveData

    val userPref = ObjectLiveData(userKey, User::class.java)

    /*------------------------------------Прочее--------------------------------------------*/

    var lastLogin: String?
        get() = preferences.getString(lastLoginKey, null)
        set(value) = preferences.edit().putString(lastLoginKey, value).apply()

    /**
     * Seven days back from the current moment, then passed through startOfDay. For example,
     * calling it on the 10th gives a Date on the 3rd.
     */
    val weekAgo: Date
        get() = Calendar.getInstance(Locale.getDefault()).run {
            time = Date(System.currentTimeMillis())
            add(Calendar.DAY_OF_MONTH, -7)
            time.startOfDay()
        }

    val today: Date
        get() = Calendar.getInstance(Locale.getDefault()).run {
            time = Date(System.currentTimeMillis())
            time.endOfDay()
        }


    /**
     * Удаление сессии
     */
    fun clearSession() {
        userPref.postValue(null)
        hashLiveData.postValue(null)
        periodLiveData.postValue(null)
    }

}
