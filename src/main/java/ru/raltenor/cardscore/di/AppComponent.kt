/*
 * Declares what the cards part needs from the host's graph: five shared objects behind getters,
 * and field injection for three view models. DaggerSessionComponent wraps each getter in a
 * provider that calls it again on every get. Whether callers share one object therefore depends on
 * the host's implementation.
 */
package ru.raltenor.cardscore.di

import android.app.Application
import java.util.concurrent.Executor
import ru.raltenor.cardscore.service.AppPreferences
import ru.raltenor.cardscore.service.api.CardsRetrofit
import ru.raltenor.cardscore.service.paging.TransactionRepository
import ru.raltenor.cardscore.viewmodel.SettingsViewModel
import ru.raltenor.cardscore.viewmodel.TransactionsViewModel
import ru.raltenor.cardscore.viewmodel.UserViewModel

/**
 * The app-wide bindings of the cards part; the host app's component (TransportComponent)
 * extends it, and the session component (DaggerSessionComponent) reads its five dependencies from it.
 */
interface AppComponent {
    fun application(): Application

    fun cardsRetrofit(): CardsRetrofit

    fun cardsPreferences(): AppPreferences

    fun transactionRepository(): TransactionRepository

    fun executor(): Executor

    fun inject(userViewModel: UserViewModel)

    fun inject(transactionsViewModel: TransactionsViewModel)

    fun inject(settingsViewModel: SettingsViewModel)
}
