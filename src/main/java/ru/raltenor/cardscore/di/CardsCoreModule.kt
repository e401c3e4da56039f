/*
 * Provides the cards part's shared services: preferences, the database, a transaction repository,
 * and a Retrofit client. The client's OkHttp chain handles session expiry, progress and mock
 * answers. The @Singleton methods run once per component. Expiry times flow from the interceptor
 * through a private Observable into CardsRetrofitImpl.
 */
package ru.raltenor.cardscore.di

import android.app.Application
import com.google.gson.GsonBuilder
import dagger.Module
import dagger.Provides
import java.util.Date
import java.util.Observable
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import javax.inject.Singleton
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import ru.raltenor.cardscore.App
import ru.raltenor.cardscore.service.AppPreferences
import ru.raltenor.cardscore.service.api.CardsRetrofit
import ru.raltenor.cardscore.service.api.CardsRetrofitImpl
import ru.raltenor.cardscore.service.api.ProgressReporter
import ru.raltenor.cardscore.service.api.SessionExpiryInterceptor
import ru.raltenor.cardscore.service.api.call.MockInterceptor
import ru.raltenor.cardscore.service.api.progress.ProgressInterceptor
import ru.raltenor.cardscore.service.db.CardsCoreRoom
import ru.raltenor.cardscore.service.paging.TransactionRepository

/**
 * The cards part's app-wide objects. The host builds it before App.init, so the server's base
 * URL is read from App's config only when the client is first asked for.
 */
@Module
class CardsCoreModule(@get:Provides val application: Application) {

    /**
     * One background thread: Retrofit's callbacks (which write the database) and the session's
     * storage cleanup run on it, in order.
     */
    @get:Provides
    val executor: Executor = Executors.newSingleThreadExecutor()

    @Provides
    @Singleton
    fun provideCardsPreferences(app: Application) = AppPreferences(app)

    @Provides
    @Singleton
    fun provideCardsRetrofit(app: Application, preferences: AppPreferences, executor: Executor): CardsRetrofit {
        val sessionObservable = SessionObservable()
        // OkHttp runs these in the order added, each wrapping the next, so the expiry and progress
        // interceptors also see the mock one's responses. The lambda rereads useMock on every
        // call, so the flag can change after the client is built.
        val client = OkHttpClient.Builder()
                .addInterceptor(SessionExpiryInterceptor { sessionObservable.expiresAt(it) })
                .addInterceptor(ProgressInterceptor(CardsRetrofit::class.java, ProgressReporter()))
                .addInterceptor(MockInterceptor(app, CardsRetrofit::class.java) { CardsRetrofit.useMock })
                .build()
        // Dates must carry a numeric offset right after the seconds, such as +0300. Callbacks run
        // on the single executor, not the main thread, so they must not touch views.
        val retrofit = Retrofit.Builder()
                .baseUrl(App.instance.config.baseUrl)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create(GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").create()))
                .callbackExecutor(executor)
                .build()
        // SessionModule casts this result to CardsRetrofitImpl, so returning another CardsRetrofit
        // here makes SessionManager creation throw ClassCastException.
        return CardsRetrofitImpl(retrofit.create(CardsRetrofit::class.java), sessionObservable)
    }

    @Provides
    @Singleton
    fun provideCardsCoreRoom(app: Application) = CardsCoreRoom.createDatabase(app)

    /**
     * Passes the module's executor field, the same single-thread executor that runs Retrofit's
     * callbacks.
     */
    @Provides
    @Singleton
    fun provideTransactionRepository(retrofit: CardsRetrofit, room: CardsCoreRoom, preferences: AppPreferences) =
            TransactionRepository(room, retrofit, preferences, executor)

    /**
     * Hands each Session-Expires-At time to the observers that CardsRetrofitImpl adds.
     */
    private class SessionObservable : Observable() {
        // setChanged must come first: java.util.Observable's notifyObservers does nothing unless
        // the changed flag is set, and it clears the flag afterwards.
        fun expiresAt(date: Date) {
            setChanged()
            notifyObservers(date)
        }
    }
}
