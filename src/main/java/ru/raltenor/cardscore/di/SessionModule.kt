/*
 * Builds a SessionManager from five objects the parent component supplies. The method has no
 * scope, so every call makes a new one, and DaggerSessionComponent keeps one per component. A
 * parent CardsRetrofit of another class makes the cast throw ClassCastException.
 */
package ru.raltenor.cardscore.di

import android.app.Application
import dagger.Module
import dagger.Provides
import java.util.concurrent.Executor
import ru.raltenor.cardscore.service.AppPreferences
import ru.raltenor.cardscore.service.SessionManager
import ru.raltenor.cardscore.service.api.CardsRetrofit
import ru.raltenor.cardscore.service.api.CardsRetrofitImpl
import ru.raltenor.cardscore.service.paging.TransactionRepository

@Module
class SessionModule {

    /**
     * The session manager observes the session header, which only CardsRetrofitImpl exposes.
     */
    @Provides
    fun provideSessionService(app: Application, retrofit: CardsRetrofit, preferences: AppPreferences,
                              transactions: TransactionRepository, executor: Executor): SessionManager =
            SessionManager(app, retrofit as CardsRetrofitImpl, preferences, transactions, executor)
}
