/*
 * Each inject fills the session fields of an instance that already exists, and the two kinds share
 * one SessionManager per component.
 */
package ru.raltenor.cardscore.di

import ru.raltenor.cardscore.service.SessionBroadcastReceiver
import ru.raltenor.cardscore.viewmodel.SessionViewModel

/**
 * Session bindings on top of AppComponent; DaggerSessionComponent is its generated implementation.
 */
interface SessionComponent {
    fun inject(receiver: SessionBroadcastReceiver)

    fun inject(model: SessionViewModel)
}
