package ru.raltenor.transport.map

import android.view.View
import ru.raltenor.cardscore.ui.MainNavFragment
import ru.raltenor.core.CoreConfig
import ru.raltenor.maps.MapsLauncher
import ru.raltenor.transport.R

class MapFragment : MainNavFragment() {
    override fun onMenuItemSelected(itemId: Int): Boolean {
        return when (itemId) {
            R.id.menuMap -> {
                openMap()
                // The map item returns false after launching the dashboard; every other id returns
                // true.
                false
            }
            else -> true
        }
    }

    private fun openMap() {
        // Quiet logging, the bank's maps API as the address prefix, and the legal terms not yet
        // accepted.
        val config = MapsLauncher.LaunchConfig(
            false,
            CoreConfig.bankUrl("https://bank.example/clbMobile/REST"),
            false
        )
        MapsLauncher.openDashboard(activity, config)
    }
}
