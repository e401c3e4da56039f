/*
 * Hosts a bottom navigation bar and swaps child fragments into the navContent container to match
 * the chosen item. The session and user view models come from the activity, so other fragments
 * that use the activity scope share them. A change to the user data redraws the card screen only
 * while its tab is selected. The exit item asks for confirmation before signing out, and
 * subclasses handle further items by overriding onMenuItemSelected.
 */
package ru.raltenor.cardscore.ui

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import kotlinx.android.synthetic.main.fragment_nav.*
import ru.raltenor.cardscore.R
import ru.raltenor.cardscore.viewmodel.SessionViewModel
import ru.raltenor.cardscore.viewmodel.UserViewModel
import ru.raltenor.core.util.setShiftingMode

abstract class MainNavFragment : Fragment() {
    private lateinit var sessionViewModel: SessionViewModel
    private lateinit var userViewModel: UserViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        sessionViewModel = ViewModelProviders.of(activity).get(SessionViewModel::class.java)
        userViewModel = ViewModelProviders.of(activity).get(UserViewModel::class.java)
        // LiveData delivers only once this fragment is started, which is after onViewCreated, so
        // bottomNav exists when the observer runs.
        userViewModel.userLiveData.observe(this, Observer { openCardIfSelected() })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_nav, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        bottomNav.inflateMenu(R.menu.bottom_nav)
        bottomNav.setShiftingMode(false)
        // A true result from handleMenuItem marks the item selected, and reselecting the current
        // tab runs the same path.
        bottomNav.setOnNavigationItemSelectedListener { handleMenuItem(it.itemId) }
        bottomNav.setOnNavigationItemReselectedListener { handleMenuItem(it.itemId) }
    }

    private fun openCardIfSelected() {
        if (bottomNav.selectedItemId == R.id.menuCard) {
            showCardScreen()
        }
    }

    private fun showCardScreen() {
        // Nothing is shown while the user value is null. A user without a card gets
        // NoCardsFragment.
        userViewModel.userLiveData.value?.let { user ->
            if (user.card == null) {
                showFragment(NoCardsFragment())
            } else {
                showFragment(CardsFragment())
            }
        }
    }

    private fun handleMenuItem(itemId: Int): Boolean {
        when (itemId) {
            R.id.menuCard -> showCardScreen()
            R.id.menuSettings -> showFragment(SettingsFragment())
            R.id.menuExit -> {
                AlertDialog.Builder(activity)
                        .setTitle(R.string.vi_deistvitelno_hotite_viiti)
                        .setPositiveButton(R.string.da, { _, _ -> sessionViewModel.signOut() })
                        .setNegativeButton(R.string.net, null).create().show()
                // False keeps the previous tab highlighted. Sign-out happens only from the
                // positive button.
                return false
            }
            else -> return onMenuItemSelected(itemId)
        }
        return true
    }

    /**
     * The default accepts any item not handled above.
     */
    protected open fun onMenuItemSelected(itemId: Int): Boolean {
        return true
    }

    protected fun showFragment(fragment: Fragment) {
        val oldFragment = childFragmentManager.findFragmentById(R.id.navContent)
        // Replaces only when the class differs, so reselecting a tab keeps the existing instance,
        // while a user who gains a card has NoCardsFragment swapped for CardsFragment.
        if (oldFragment == null || oldFragment.javaClass != fragment.javaClass) {
            childFragmentManager.beginTransaction()
                    .replace(R.id.navContent, fragment)
                    .commit()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
