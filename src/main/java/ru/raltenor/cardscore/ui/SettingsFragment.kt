/*
 * Shows the current user's login under a toolbar that becomes the activity's action bar. Its two
 * buttons open SecondaryActivity with ChangeLoginFragment or ChangePasswordFragment.
 */
package ru.raltenor.cardscore.ui

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import kotlinx.android.synthetic.main.fragment_settings.*
import ru.raltenor.cardscore.R
import ru.raltenor.cardscore.viewmodel.UserViewModel
import ru.raltenor.core.util.setTextGoneWhen

class SettingsFragment : Fragment() {
    private lateinit var userViewModel: UserViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        userViewModel = ViewModelProviders.of(this).get(UserViewModel::class.java)
        // The login passed is null when there is no user. The observer touches the login view,
        // which exists once the fragment is started.
        userViewModel.userLiveData.observe(this, Observer { user -> login.setTextGoneWhen(user?.login) })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_settings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        (activity as AppCompatActivity).setSupportActionBar(toolBar)
        // Read after setSupportActionBar so it refers to this toolbar, whose title is then hidden.
        val actionBar = (activity as AppCompatActivity).supportActionBar
        actionBar?.setDisplayShowTitleEnabled(false)

        // Passes the fragment class rather than an instance.
        changeLogin.setOnClickListener { SecondaryActivity.startFragmentActivity(activity, ChangeLoginFragment::class.java) }
        changePassword.setOnClickListener { SecondaryActivity.startFragmentActivity(activity, ChangePasswordFragment::class.java) }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
