/*
 * Hosts the main screen, whose single content fragment follows the current user. onCreate
 * subscribes to the user, the session state and the shared ErrorLiveData, then asks for a balance
 * refresh if a user is already loaded who needs no new password. Each user emission picks login,
 * ChangeCredentialsFragment or the main fragment, and replaceFragment leaves an already shown
 * fragment of that class in place. UIException errors open a dialog and sign out first when the
 * session expired. Each touch-down also refreshes the session.
 */
package ru.raltenor.cardscore.ui

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.view.MotionEvent
import ru.raltenor.cardscore.App
import ru.raltenor.cardscore.R
import ru.raltenor.cardscore.model.User
import ru.raltenor.cardscore.service.ErrorLiveData
import ru.raltenor.cardscore.service.UIException
import ru.raltenor.cardscore.viewmodel.SessionViewModel
import ru.raltenor.cardscore.viewmodel.UserViewModel

class MainActivity : AppCompatActivity() {
    private lateinit var userViewModel: UserViewModel
    private lateinit var sessionViewModel: SessionViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContentView so the window background is set before the layout is
        // inflated.
        setupWindowBackground()
        setContentView(R.layout.activity_main)

        userViewModel = ViewModelProviders.of(this).get(UserViewModel::class.java)
        userViewModel.userLiveData.observe(this, Observer { user -> showScreenForUser(user) })
        sessionViewModel = ViewModelProviders.of(this).get(SessionViewModel::class.java)
        // The emitted value is ignored; every emission of sessionState opens the expired-session
        // dialog.
        sessionViewModel.sessionState.observe(this, Observer { showSessionExpiredDialog() })
        ErrorLiveData.observeErrors(this, Observer { showErrorDialog(it!!) })

        // This reads the current value directly; if no user is loaded yet, or the user must set a
        // new password, no balance refresh is requested here.
        userViewModel.userLiveData.value?.let {
            if (!it.needNewPwd) {
                userViewModel.refreshBalance()
            }
        }
    }

    /**
     * Only a LayerDrawable window background is replaced with background_light; any other
     * background, or none, is left as it is.
     */
    private fun setupWindowBackground() = window?.decorView?.background?.let {
        if (it is LayerDrawable) {
            window?.decorView?.background = resources.getDrawable(R.drawable.background_light)
        }
    }

    /**
     * The null check comes first, so the needNewPwd branch can read the user without a null check.
     */
    private fun showScreenForUser(user: User?) = when {
        user == null -> replaceFragment(App.instance.navigation.loginFragment())
        user.needNewPwd -> replaceFragment(ChangeCredentialsFragment())
        else -> replaceFragment(App.instance.navigation.mainFragment())
    }

    private fun showErrorDialog(e: UIException) {
        // An expired-session error ends the session as well as showing the message.
        if (e.sessionExpired) sessionViewModel.signOut()
        AlertDialog.Builder(this).setMessage(e.resolveMessage(this)).setPositiveButton(R.string.ok, null).show()
    }

    private fun showSessionExpiredDialog() {
        AlertDialog.Builder(this).setTitle(R.string.sessiya_istekla).setPositiveButton(R.string.ok, null).show()
    }

    // Swaps the content only when no fragment or one of another class is shown
    private fun replaceFragment(fragment: Fragment) = supportFragmentManager.findFragmentById(R.id.flContent)?.let {
        // When the classes match, the if yields Unit rather than null, so the elvis branch below
        // runs only when flContent holds no fragment.
        if (it.javaClass != fragment.javaClass) supportFragmentManager.beginTransaction().replace(R.id.flContent, fragment).commit()
    } ?: supportFragmentManager.beginTransaction().replace(R.id.flContent, fragment).commit()

    override fun dispatchTouchEvent(event: MotionEvent?): Boolean {
        // Every touch-down refreshes the session before the event reaches any view, including
        // touches on dialogs' owner window.
        if (event?.action == MotionEvent.ACTION_DOWN) sessionViewModel.refreshSession()
        return super.dispatchTouchEvent(event)
    }
}
