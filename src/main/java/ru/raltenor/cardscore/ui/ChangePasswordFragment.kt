/*
 * Lets the user change their password by validating three text fields, sending the old and new
 * values to SettingsViewModel and, once the returned LiveData emits, showing a success dialog that
 * closes the activity. onCreate wires the ViewModels, the progress dialog and the error observers,
 * onViewCreated attaches the Done button, and validateForm decides whether a request is sent at
 * all. Error text in the new-password layouts can come from two sources, local validation and
 * ErrorLiveData code 702, and both write into the same layouts.
 */
package ru.raltenor.cardscore.ui

import android.app.ProgressDialog
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.DialogInterface
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import kotlinx.android.synthetic.main.fragment_change_pass.*
import ru.raltenor.cardscore.R
import ru.raltenor.cardscore.service.ErrorLiveData
import ru.raltenor.cardscore.service.ProgressDialogView
import ru.raltenor.cardscore.ui.dialog.DialogFactory
import ru.raltenor.cardscore.viewmodel.SettingsViewModel
import ru.raltenor.cardscore.viewmodel.UserViewModel

class ChangePasswordFragment : Fragment(), ProgressDialogView {

    override lateinit var progressDialog: ProgressDialog

    private lateinit var userViewModel: UserViewModel
    private lateinit var settingsViewModel: SettingsViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both ViewModels come from the activity's scope, so they are shared with other fragments
        // of the same activity rather than owned by this fragment.
        userViewModel = ViewModelProviders.of(activity).get(UserViewModel::class.java)
        settingsViewModel = ViewModelProviders.of(activity).get(SettingsViewModel::class.java)
        // progressDialog is lateinit, so it is assigned before observeProgressMessage runs;
        // reading it uninitialised would throw.
        progressDialog = DialogFactory.createProgressDialog(activity)
        observeProgressMessage(this, 108, getString(R.string.pozhaluista_podozhdite))

        // Both observers use code 702, so one such error fills both new-password layouts; the !!
        // throws if a null value is emitted.
        ErrorLiveData.observeErrors(this, Observer {
            newPassLayout.error = it!!.resolveMessage(activity)
        }, 702)

        ErrorLiveData.observeErrors(this, Observer {
            newPassAgainLayout.error = it!!.resolveMessage(activity)
        }, 702)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_change_pass, null, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        (activity as AppCompatActivity).supportActionBar?.title = getString(R.string.izmenenie_parolya)

        btDone.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (validateForm()) {
                    // Both values are trimmed before sending, so leading or trailing spaces never
                    // reach changePassword.
                    val oldPassword = oldPass.text.trim().toString()
                    val newPassword = newPass.text.trim().toString()
                    // Any emitted value is treated as success, since the observer never reads it.
                    settingsViewModel.changePassword(oldPassword, newPassword).observe(this@ChangePasswordFragment, Observer {
                        // Both pressing OK and cancelling the dialog finish the activity, so the
                        // screen does not stay open after a successful change.
                        AlertDialog.Builder(activity)
                            .setMessage(R.string.parol_uspeshno_izmenen)
                            .setPositiveButton(R.string.ok, object : DialogInterface.OnClickListener {
                                override fun onClick(dialog: DialogInterface?, which: Int) {
                                    activity.finish()
                                }
                            })
                            .setOnCancelListener(object : DialogInterface.OnCancelListener {
                                override fun onCancel(dialog: DialogInterface?) {
                                    activity.finish()
                                }
                            })
                            .create()
                            .show()
                    })
                }
            }
        })
    }

    private fun validateForm(): Boolean {
        var allRight = true

        // Each field is checked on its own and its error is either set or cleared, so every empty
        // field is flagged in one pass and old messages vanish once a field is filled.
        if (oldPass.text.trim().isEmpty()) {
            allRight = false
            oldPassLayout.error = getString(R.string.neobhodimo_vvesti_tek_parol)
        } else {
            oldPassLayout.error = null
        }

        if (newPass.text.trim().isEmpty()) {
            allRight = false
            newPassLayout.error = getString(R.string.neobhodimo_vvesti_novii_parol)
        } else {
            newPassLayout.error = null
        }

        if (newPassAgain.text.trim().isEmpty()) {
            allRight = false
            newPassAgainLayout.error = getString(R.string.neobhodimo_vvesti_novii_parol_eshe)
        } else {
            newPassAgainLayout.error = null
        }

        // The mismatch check runs only when all three fields are filled and compares trimmed text,
        // so "abc " and "abc" match, while "abc" and "abd" put the same error on both new-password
        // layouts.
        if (allRight && !TextUtils.equals(newPass.text.trim(), newPassAgain.text.trim())) {
            newPassAgainLayout.error = getString(R.string.paroli_ne_sovpadayut)
            newPassLayout.error = getString(R.string.paroli_ne_sovpadayut)
            allRight = false
        }

        return allRight
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
