/*
 * Shows the login form, prefilling a remembered login, validating the two fields and handing them
 * to UserViewModel.login, then clearing the password. The Done action on the password keyboard
 * reuses the login button's click path, so both routes go through the same validation. The status
 * bar colour is changed when the view is created and set back when it is destroyed.
 */
package ru.raltenor.cardscore.ui

import android.app.ProgressDialog
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import kotlinx.android.synthetic.main.fragment_login.*
import ru.raltenor.cardscore.R
import ru.raltenor.cardscore.service.ProgressDialogView
import ru.raltenor.cardscore.ui.dialog.DialogFactory
import ru.raltenor.cardscore.viewmodel.UserViewModel
import ru.raltenor.core.util.KeyboardUtils
import ru.raltenor.core.util.setStatusBarColor

open class LoginFragment : Fragment(), ProgressDialogView {

    final override lateinit var progressDialog: ProgressDialog
    private lateinit var userViewModel: UserViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The ViewModel comes from the activity's scope, so a login value it holds outlives this
        // fragment being recreated.
        userViewModel = ViewModelProviders.of(activity).get(UserViewModel::class.java)
        progressDialog = DialogFactory.createProgressDialog(activity)
        observeProgressMessage(this, 102, getString(R.string.pozhaluista_podozhdite))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_login, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // When a login is already known, it is filled in and focus moves straight to the password
        // field.
        userViewModel.login?.let {
            etLogin.setText(it)
            etPassword.requestFocus()
        }
        passLost.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                AlertDialog.Builder(activity)
                    .setMessage(R.string.zabili_parol_help)
                    .setPositiveButton(R.string.ok, null)
                    .create()
                    .show()
            }
        })
        etPassword.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Done only triggers a click when the button is enabled, and the listener
                    // returns true for every action, consuming them all.
                    if (btLogin.isEnabled) {
                        btLogin.performClick()
                    }
                }
                return true
            }

        })
        btLogin.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                KeyboardUtils.hideKeyboard(this@LoginFragment)
                if (validateForm()) {
                    // Validation trims the fields, but the raw text is sent, so surrounding spaces
                    // reach login as typed.
                    userViewModel.login(etLogin.text.toString(),
                        etPassword.text.toString())
                    // The password field is cleared right after the call, whatever its outcome.
                    etPassword.text = null
                }
            }
        })
        // Setting a click listener makes the image clickable, so taps on it are consumed without
        // any action.
        ivPhone.setOnClickListener(NoOpClickListener)
        // Posting defers requestLayout until after the current message, forcing one more layout
        // pass once the view is in place.
        view.post(RequestLayoutRunnable(view))
        activity.setStatusBarColor(resources.getColor(R.color.black_66))
    }

    override fun onDestroyView() {
        // Restores the status bar colour changed in onViewCreated before the view goes away.
        activity.setStatusBarColor(resources.getColor(R.color.black_44))
        super.onDestroyView()
    }

    private fun validateForm(): Boolean {
        var allRight = true

        // Each empty field gets its own error and filled fields have theirs cleared, so stale
        // messages disappear on retry.
        if (etLogin.text.trim().isEmpty()) {
            allRight = false
            tilLogin.error = getString(R.string.neobhodimo_vvesti_login)
        } else {
            tilLogin.error = null
        }
        if (etPassword.text.trim().isEmpty()) {
            allRight = false
            tilPassword.error = getString(R.string.neobhodimo_vvesti_parol)
        } else {
            tilPassword.error = null
        }
        return allRight
    }
}
