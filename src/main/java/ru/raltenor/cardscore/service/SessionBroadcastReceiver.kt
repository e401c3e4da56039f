package ru.raltenor.cardscore.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import ru.raltenor.cardscore.di.ComponentHolder
import javax.inject.Inject

class SessionBroadcastReceiver : BroadcastReceiver() {
    /**
     * Field injection happens in init because the system instantiates receivers itself through the
     * no-arg constructor.
     */
    init { ComponentHolder.sessionComponent().inject(this) }

    @Inject lateinit var sessionController: SessionManager

    override fun onReceive(context: Context, intent: Intent) {
        sessionController.forceLogout()
    }
}
