/*
 * The app component is not stored here but reread from App each time, so it follows the latest
 * init. The session cache keeps the pair so it can tell when that component changed. Both lookups
 * throw before App.init runs.
 */
package ru.raltenor.cardscore.di

import ru.raltenor.cardscore.App

/**
 * Where the view models and the session receiver get their components: the app component from
 * App's config, and one session component built on it.
 */
object ComponentHolder {
    private var session: Pair<AppComponent, SessionComponent>? = null

    val cardsCoreComponent: AppComponent
        get() = App.instance.config.component

    fun appComponent(): AppComponent = cardsCoreComponent

    /**
     * Built once per app component, so a new App.init (a new application) gets a new session.
     */
    @Synchronized
    fun sessionComponent(): SessionComponent {
        val app = appComponent()
        // Identity, not equality: only the very same component object reuses the cached session.
        session?.let { if (it.first === app) return it.second }
        return DaggerSessionComponent.builder().setComponent(app).build().also { session = Pair(app, it) }
    }
}
