/*
 * Tracks the server session's lifetime. Each expiry Date that the Retrofit wrapper reports stamps
 * lastSyncTime and schedules a wake-up alarm for that moment. refreshSession renews the session
 * only when a ticket is stored and more than a minute has passed since the stamp. endSession and
 * forceLogout clear the ticket, reset the stamp, cancel the alarm, and wipe the stored session and
 * transactions on the executor. forceLogout also signals sessionExpired.
 */
package ru.raltenor.cardscore.service

import android.app.AlarmManager
import android.app.Application
import android.app.PendingIntent
import android.arch.lifecycle.MutableLiveData
import android.content.Context
import android.content.Intent
import android.os.Build
import java.util.Date
import java.util.Observer
import java.util.concurrent.Executor
import ru.raltenor.cardscore.model.BaseResponse
import ru.raltenor.cardscore.service.api.ApiCallback
import ru.raltenor.cardscore.service.api.CardsRetrofitImpl
import ru.raltenor.cardscore.service.api.readTicket
import ru.raltenor.cardscore.service.api.writeTicket
import ru.raltenor.cardscore.service.paging.TransactionRepository
import ru.raltenor.core.util.log
import retrofit2.Call

class SessionManager(
    private val app: Application,
    private val retrofit: CardsRetrofitImpl,
    private val preferences: AppPreferences,
    private val transactions: TransactionRepository,
    private val executor: Executor
) {
    private var lastSyncTime = 0L

    init {
        retrofit.addSessionObserver(Observer { _, arg ->
            if (arg is Date) {
                recordSessionExpiry(arg)
            }
        })
    }

    private val isSessionExpired: Boolean
        get() {
            // lastSyncTime starts at 0, so the first check after construction or after
            // clearSession counts as expired. Example: with an expiry reported at time t,
            // refreshSession renews at t+61 s but not at t+30 s.
            return System.currentTimeMillis() - lastSyncTime > SESSION_EXPIRATION_INTERVAL
        }

    private fun createSessionPendingIntent(): PendingIntent {
        // Request code 0 and the same receiver Intent give an equal PendingIntent each time, which
        // lets clearSession cancel the alarm that scheduleAlarm set.
        return PendingIntent.getBroadcast(app, 0, Intent(app, SessionBroadcastReceiver::class.java), PendingIntent.FLAG_CANCEL_CURRENT)
    }


    fun refreshSession() {
        if (isSessionExpired && retrofit.readTicket() != null) renewSession()
    }

    fun endSession() {
        clearSession()
    }

    val sessionExpired = MutableLiveData<Unit>()

    fun forceLogout() {
        // без вызова updateSession()
        clearSession()
        // postValue(null) still notifies the observers, and they receive null rather than Unit.
        sessionExpired.postValue(null)
    }

    private fun recordSessionExpiry(expiresAt: Date) {
        lastSyncTime = System.currentTimeMillis()
        val expiryTime = expiresAt.time
        // The delay is expiry minus now, and scheduleAlarm adds now back, so the alarm lands on
        // the expiry time itself, give or take the milliseconds between the two reads.
        scheduleAlarm(expiryTime - System.currentTimeMillis())
    }

    private fun renewSession() {
        retrofit.updateSession().enqueue(SessionRenewCallback())
    }

    private fun clearSession() {
        retrofit.writeTicket(null)
        executor.execute {
            preferences.clearSession()
            transactions.clearTransactions()
        }
        lastSyncTime = 0
        val am = app.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        am.cancel(createSessionPendingIntent())
    }

    private fun scheduleAlarm(timeoutDelay: Long) {
        val next = System.currentTimeMillis() + timeoutDelay
        val am = app.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, createSessionPendingIntent())
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            am.setExact(AlarmManager.RTC_WAKEUP, next, createSessionPendingIntent())
        } else {
            am.set(AlarmManager.RTC_WAKEUP, next, createSessionPendingIntent())
        }
    }

    private class SessionRenewCallback : ApiCallback<BaseResponse>() {
        override fun onFailure(call: Call<BaseResponse>?, t: Throwable?) {
            if(t != null) {
                t.log()
            }
        }
    }

    companion object {
        private const val SESSION_EXPIRATION_INTERVAL = 60 * 1000L
    }
}
