/*
 * App.Navigation.mainFragment returns this method's result unchanged, on every call.
 */
package ru.raltenor.cardscore

import ru.raltenor.cardscore.ui.MainNavFragment

/**
 * Supplied by the host app: the main screen shown once a user is logged in.
 */
interface UiProvider {
    fun getCardsUiComponent(): MainNavFragment
}
