/*
 * Exposes the session-expiry LiveData of the injected SessionManager and forwards sign-out and
 * refresh to it.
 */
package ru.raltenor.cardscore.viewmodel

import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel
import javax.inject.Inject
import ru.raltenor.cardscore.di.ComponentHolder
import ru.raltenor.cardscore.service.SessionManager

class SessionViewModel : ViewModel() {
    @Inject
    lateinit var sessionController: SessionManager

    val sessionState: MutableLiveData<Unit>

    init {
        // Injection has to run before sessionController is read on the next line.
        ComponentHolder.sessionComponent().inject(this)
        // This is the same LiveData object, so values set by the manager reach this model's
        // observers directly.
        sessionState = sessionController.sessionExpired
    }

    fun signOut(){
        sessionController.endSession()
    }

    fun refreshSession() {
        sessionController.refreshSession()
    }
}
