/*
 * Hands the shared cards module its main screen: getCardsUiComponent returns a new MapFragment on
 * each call, as a MainNavFragment.
 */
package ru.raltenor.transport

import ru.raltenor.cardscore.UiProvider
import ru.raltenor.cardscore.ui.MainNavFragment
import ru.raltenor.transport.map.MapFragment

class TransportUiProvider : UiProvider {

    override fun getCardsUiComponent(): MainNavFragment {
        return createTransportUi()
    }

    fun createTransportUi(): MapFragment {
        return MapFragment()

    }
}
