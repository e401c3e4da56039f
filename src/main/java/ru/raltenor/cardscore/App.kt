/*
 * Keeps the host's configuration in one process-wide instance that init sets, and builds the first
 * screens from it. The login screen is a new LoginFragment on each call, and the main screen is
 * whatever the host's UiProvider returns. Reading instance before init throws
 * UninitializedPropertyAccessException, and a later init replaces it for every caller.
 */
package ru.raltenor.cardscore

import android.support.v4.app.Fragment
import ru.raltenor.cardscore.di.AppComponent
import ru.raltenor.cardscore.ui.LoginFragment

/**
 * The cards part as the host app configures it: init must run in Application.onCreate, before any
 * screen or view model of this part is created.
 */
class App private constructor(val config: Config) {

    class Config(val debug: Boolean, val baseUrl: String, val component: AppComponent, val uiProvider: UiProvider)

    val navigation = Navigation()

    /**
     * The screens MainActivity shows: login without a user, the host's main screen with one.
     */
    inner class Navigation {
        fun loginFragment(): Fragment = LoginFragment()

        fun mainFragment(): Fragment = config.uiProvider.getCardsUiComponent()
    }

    companion object {
        lateinit var instance: App
            private set

        fun init(config: Config) {
            instance = App(config)
        }
    }
}
