/*
 * Shown when the user has no card. It turns a progress stream into a spinner or a refresh button
 * and reloads the user on refresh. It also sets a status bar colour while its view exists and sets
 * another when the view is destroyed.
 */
package ru.raltenor.cardscore.ui

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import kotlinx.android.synthetic.main.fragment_no_cards.*
import ru.raltenor.cardscore.R
import ru.raltenor.cardscore.service.ProgressLiveData
import ru.raltenor.cardscore.viewmodel.UserViewModel
import ru.raltenor.core.util.setStatusBarColor

class NoCardsFragment : Fragment() {

    private lateinit var userViewModel: UserViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        userViewModel = ViewModelProviders.of(this)
                .get(UserViewModel::class.java)

        ProgressLiveData
                .observeProgress(this, Observer {
                    // Stage 0 shows only the spinner and stage 1 only the refresh button. A null
                    // value or any other stage hides both.
                    progress.visibility = if (it?.stage == 0L) View.VISIBLE else View.GONE
                    btRefresh.visibility = if (it?.stage == 1L) View.VISIBLE else View.GONE
                }, 1021)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_no_cards, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.post { view.requestLayout() }

        btRefresh.setOnClickListener({ userViewModel.loadUser() })

        activity.setStatusBarColor(resources.getColor(R.color.black_66))
    }

    override fun onDestroyView() {
        // Pairs with the colour set in onViewCreated and runs before super.
        activity.setStatusBarColor(resources.getColor(R.color.black_44))

        super.onDestroyView()
    }
}
