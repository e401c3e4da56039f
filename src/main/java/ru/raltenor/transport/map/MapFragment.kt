package ru.raltenor.transport.map

import android.view.View
import ru.raltenor.cardscore.ui.MainNavFragment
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
        // Starts in dashboard mode rather than navigation, with no unique driver required for
        // routing.
        val config = MapsLauncher.LaunchConfig(
            startInNavigationMode = false,
            baseApiUrl = "https://bank.example/clbMobile/REST",
            routingRequiresUniqueDriver = false
        )
        MapsLauncher.openDashboard(activity, config)
    }
}
