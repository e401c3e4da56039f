/*
 * Application entry point for the transport app. Construction sets vector resources, dex
 * extraction and the maps content authority; onCreate then starts Crashlytics, routes core
 * exception logging to it, builds the Dagger component and initialises the shared cards App.
 * TransportComponents.init must run before App.Config reads transportComponent, because that
 * lateinit property throws if read earlier.
 */
package ru.raltenor.transport

import android.app.Application
import android.support.v7.app.AppCompatDelegate
import android.text.TextUtils
import com.crashlytics.android.Crashlytics
import com.crashlytics.android.core.CrashlyticsCore
import io.fabric.sdk.android.Fabric
import ru.raltenor.cardscore.App
import ru.raltenor.core.CoreConfig
import ru.raltenor.core.ExceptionLogger
import ru.raltenor.maps.MapsLauncher
import ru.raltenor.transport.di.TransportComponents
import ru.raltenor.util.MultiDexHelper

class TransportApp : Application() {
    /**
     * Runs when the Application instance is constructed, so these static settings exist before
     * onCreate starts.
     */
    init {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        MultiDexHelper.setForceDexExtraction(false)
        MapsLauncher.setAuthority("ru.raltenor.prepaidcards.dbgeopoints")
    }

    override fun onCreate() {
        super.onCreate()
        val core = Crashlytics.Builder()
                .core(CrashlyticsCore.Builder().disabled(false).build())
                .build()
        Fabric.with(this, core)

        CoreConfig.configure(false, object : ExceptionLogger {
            override fun logException(throwable: Throwable, customKeys: Collection<String>?) {
                // Non-empty custom keys are logged as separate lines before the exception, so they
                // are sent along with it.
                customKeys?.filter { !TextUtils.isEmpty(it) }?.forEach { Crashlytics.log(it) }
                Crashlytics.logException(throwable)
            }
        })

        TransportComponents.init(this)

        val config = App.Config(false, CoreConfig.bankUrl("https://www.bank.example/PrepaidCard_mobile/REST/"), TransportComponents.transportComponent, TransportUiProvider())
        App.init(config)
    }
}
