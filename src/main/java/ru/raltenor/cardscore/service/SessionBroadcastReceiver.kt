package ru.raltenor.cardscore.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import ru.raltenor.cardscore.di.ComponentHolder
import javax.inject.Inject

class SessionBroadcastReceiver : BroadcastReceiver() {
    @Inject lateinit var sessionController: SessionManager

    /**
     * Field injection happens here because the system instantiates receivers itself through the
     * no-arg constructor, and a test host may do so before the application's onCreate.
     */
    override fun onReceive(context: Context, intent: Intent) {
        ComponentHolder.sessionComponent().inject(this)
        sessionController.forceLogout()
    }
}
