/*
 * Lets the user pick a new login, confirmed with the current password, and sends both to the
 * settings view model. The user and settings view models are taken from the activity scope. The
 * current login from the user view model fills the field in advance and is also used to reject an
 * unchanged login. When the rename call emits a response, a message dialog appears, and both
 * closing it and cancelling it finish the activity.
 */
package ru.raltenor.cardscore.ui

import android.app.ProgressDialog
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import kotlinx.android.synthetic.main.fragment_change_login.*
import ru.raltenor.cardscore.R
import ru.raltenor.cardscore.service.ErrorLiveData
import ru.raltenor.cardscore.service.ProgressDialogView
import ru.raltenor.cardscore.service.UIException
import ru.raltenor.cardscore.ui.dialog.DialogFactory
import ru.raltenor.cardscore.viewmodel.SettingsViewModel
import ru.raltenor.cardscore.viewmodel.UserViewModel

class ChangeLoginFragment : Fragment(), ProgressDialogView {

    override lateinit var progressDialog: ProgressDialog
    private lateinit var userViewModel: UserViewModel
    private lateinit var settingsViewModel: SettingsViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        userViewModel = ViewModelProviders.of(activity).get(UserViewModel::class.java)
        settingsViewModel = ViewModelProviders.of(activity).get(SettingsViewModel::class.java)

        progressDialog = DialogFactory.createProgressDialog(activity)
        // The dialog is created first because observeProgressMessage is called on this
        // ProgressDialogView, which can only reach the dialog through the progressDialog property.
        observeProgressMessage(this, 107, getString(R.string.pozhaluista_podozhdite))


        // Server errors are shown on the field they belong to: the first code goes to the new
        // login layout and the second to the current password layout.
        ErrorLiveData.observeErrors(this, Observer<UIException> { e -> run { newLoginLayout.error = e!!.resolveMessage(activity) } }, 701)
        ErrorLiveData.observeErrors(this, Observer<UIException> { e -> run { passwordLayout.error = e!!.resolveMessage(activity) } }, 702)

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_change_login, null, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {

        (activity as AppCompatActivity).supportActionBar?.title = getString(R.string.izmenenie_logina)

        // Every emission of the user overwrites the login field with the stored login and moves
        // the cursor to its end. A null user or null login leaves the field as it is.
        userViewModel.userLiveData.observe(this, Observer { user ->
            run {
                user?.login?.let {
                    newLogin.setText(it)
                    newLogin.setSelection(it.length)
                }
            }
        })

        btDone.setOnClickListener({
            if (validateForm()) {
                // renameLogin returns a LiveData that is observed here with the fragment as
                // lifecycle owner. Any value it emits, whatever its content, is taken as success
                // and shows the confirmation dialog.
                settingsViewModel.renameLogin(newLogin.text.trim().toString(), password.text.trim().toString()).observe(this, Observer(
                        { response ->
                            run {
                                AlertDialog.Builder(activity)
                                        .setMessage(R.string.login_uspeshno_izmenen)
                                        .setPositiveButton(R.string.ok,
                                                { di, i ->
                                                    run {
                                                        // Leaving via the OK button or via cancel both
                                                        // finish the host activity, so the user never
                                                        // returns to this form once the rename succeeds.
                                                        activity.finish()
                                                    }
                                                })
                                        .setOnCancelListener({ di ->
                                            activity.finish()
                                        })
                                        .create().show()
                            }
                        }
                ))
            }
        })
    }

    /**
     * Both fields are checked without an early return, so every empty one is flagged at once, and
     * a field that is now filled has its previous error cleared.
     */
    private fun validateForm(): Boolean {
        var valid = true

        if (password.text.trim().isEmpty()) {
            passwordLayout.error = getString(R.string.neobhodimo_vvesti_tek_parol)
            valid = false
        } else {
            passwordLayout.error = null
        }

        if (newLogin.text.trim().isEmpty()) {
            newLoginLayout.error = getString(R.string.neobhodimo_vvesti_login)
            valid = false
        } else {
            newLoginLayout.error = null
        }

        // Runs only after both fields pass, and compares the trimmed new login with the one held
        // in userLiveData. If no user is loaded yet the right side is null, so the check cannot
        // fail and the form stays valid.
        if (valid && newLogin.text.trim().toString() == userViewModel.userLiveData.value?.login) {
            newLoginLayout.error = getString(R.string.novii_login_new_otlichaetsya)
            valid = false
        }

        return valid
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }


}
