/*
 * Shows a form for a new login and a password typed twice, checks it locally and passes the
 * trimmed values to the user view model, while a second button signs out through the session view
 * model. Both view models come from the activity scope, so other fragments of the same activity
 * see the same instances. onCreate sets up the progress dialog and error observers before any view
 * exists, and onViewCreated then wires the buttons to the validated form.
 */
package ru.raltenor.cardscore.ui

import android.app.ProgressDialog
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v4.app.Fragment
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import kotlinx.android.synthetic.main.fragment_change_cred.*
import ru.raltenor.cardscore.R
import ru.raltenor.cardscore.service.ErrorLiveData
import ru.raltenor.cardscore.service.ProgressDialogView
import ru.raltenor.cardscore.service.UIException
import ru.raltenor.cardscore.ui.dialog.DialogFactory
import ru.raltenor.cardscore.viewmodel.SessionViewModel
import ru.raltenor.cardscore.viewmodel.UserViewModel

class ChangeCredentialsFragment : Fragment(), ProgressDialogView {

    override lateinit var progressDialog: ProgressDialog
    private lateinit var userViewModel: UserViewModel
    private lateinit var sessionViewModel: SessionViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // ViewModelProviders.of(activity) scopes both view models to the host activity rather than
        // to this fragment, so their state outlives a recreated fragment view.
        userViewModel = ViewModelProviders.of(activity).get(UserViewModel::class.java)
        sessionViewModel = ViewModelProviders.of(activity).get(SessionViewModel::class.java)

        // The dialog has to be assigned before observeProgressMessage runs, since that call is
        // made on this ProgressDialogView and can only reach the dialog through the progressDialog
        // property.
        progressDialog = DialogFactory.createProgressDialog(activity)
        observeProgressMessage(this, 109, getString(R.string.pozhaluista_podozhdite))


        // Each observer resolves the UIException against the activity and writes the message into
        // one input layout, so a server-side error shows next to the field it concerns.
        ErrorLiveData.observeErrors(this, Observer<UIException> { e -> run { newLoginLayout.error = e!!.resolveMessage(activity) } }, 701)
        ErrorLiveData.observeErrors(this, Observer<UIException> { e -> run { newPassLayout.error = e!!.resolveMessage(activity) } }, 702)
        // Registered with the same code as the line above, so an error under that code shows on
        // both password layouts at once.
        ErrorLiveData.observeErrors(this, Observer<UIException> { e -> run { newPassAgainLayout.error = e!!.resolveMessage(activity) } }, 702)


    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_change_cred, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        btLogin.setOnClickListener({
            if (validateForm()) {
                // Both values are trimmed before sending, so leading or trailing spaces typed by
                // the user are never part of the new credentials.
                userViewModel.updateCredentials(newLogin.text.trim().toString(), newPass.text.trim().toString())
            }
        })

        btExit.setOnClickListener({
            sessionViewModel.signOut()
        })
    }

    /**
     * Every field is checked in turn without stopping at the first failure, so all empty fields
     * are flagged in one pass, and a filled field has its stale error cleared.
     */
    private fun validateForm(): Boolean {
        var valid = true

        if (newPass.text.trim().isEmpty()) {
            newPassLayout.error = getString(R.string.neobhodimo_vvesti_novii_parol)
            valid = false
        } else {
            newPassLayout.error = null
        }

        if (newPassAgain.text.trim().isEmpty()) {
            newPassAgainLayout.error = getString(R.string.neobhodimo_vvesti_novii_parol_eshe)
            valid = false
        } else {
            newPassAgainLayout.error = null
        }

        if (newLogin.text.trim().isEmpty()) {
            newLoginLayout.error = getString(R.string.neobhodimo_vvesti_login)
            valid = false
        } else {
            newLoginLayout.error = null
        }

        // The match test runs only when all three fields are filled and compares trimmed text, so
        // "abc " and "abc" count as equal and pass.
        if (valid && !TextUtils.equals(newPass.text.trim(), newPassAgain.text.trim())) {
            newPassAgainLayout.error = getString(R.string.paroli_ne_sovpadayut)
            newPassLayout.error = getString(R.string.paroli_ne_sovpadayut)
            valid = false
        }

        return valid
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }


}
