/*
 * Holds the app-wide Dagger component in a companion property. init builds it through
 * DaggerTransportComponent's builder with a CardsCoreModule wrapping the Application.
 */
package ru.raltenor.transport.di

import android.app.Application
import ru.raltenor.cardscore.di.CardsCoreModule

class TransportComponents {

    companion object {

        /**
         * Reading this before init has run throws, since it is lateinit.
         */
        lateinit var transportComponent: TransportComponent

        fun init(app: Application) {
            transportComponent = DaggerTransportComponent.builder()
                    .setModule(CardsCoreModule(app))
                    .build()
        }
    }
}
