/*
 * Drives a ProgressDialog from progress events. setLoading changes the dialog only when its
 * showing state differs, and observeProgressMessage sets the message on stage 0 before showing the
 * dialog.
 */
package ru.raltenor.cardscore.service

import android.app.ProgressDialog
import android.arch.lifecycle.LifecycleOwner
import android.arch.lifecycle.Observer
import android.support.annotation.UiThread

interface ProgressDialogView : LoadingView {
    val progressDialog: ProgressDialog

    @UiThread
    fun showMessage(message: String) {
        progressDialog.setMessage(message)
        onLoadingStarted()
    }

    override fun setLoading(isLoading: Boolean) {
        // Checking isShowing means a second start does not show the dialog again, and a finish
        // while nothing is shown does nothing.
        if (isLoading && !progressDialog.isShowing) {
            progressDialog.show()
        } else if (!isLoading && progressDialog.isShowing) {
            progressDialog.dismiss()
        }
    }

    fun observeProgressMessage(owner: LifecycleOwner, progressId: Int, message: String) {
        ProgressLiveData.observeProgress(owner, Observer {
            when (it?.stage) {
                0L -> showMessage(message)
                1L -> onLoadingFinished()
            }
        }, progressId)
    }
}
