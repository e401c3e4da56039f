/*
 * Turns the start and end of a transaction request into ProgressLiveData posts, using a stage id
 * taken from the form body.
 */
package ru.raltenor.cardscore.service.api.progress

import android.support.annotation.Keep
import okhttp3.FormBody
import okhttp3.Request
import ru.raltenor.cardscore.service.ProgressLiveData

/**
 * Keep preserves the no-argument constructor so that reflective creation still works after code
 * shrinking.
 */
class TransactionProgressNotifier @Keep constructor() : RequestProgressListener {
    override fun onRequestStart(request: Request) {
        ProgressLiveData.postStarted(getStage(request))
    }

    override fun onRequestEnd(request: Request) {
        ProgressLiveData.postFinished(getStage(request))
    }

    // progress stage id: full transaction list or last transaction only
    private fun getStage(request: Request) =
        if ((request.body() as FormBody).value(1) != "lastTransaction") {
            104
        } else {
            1040
        }
}
