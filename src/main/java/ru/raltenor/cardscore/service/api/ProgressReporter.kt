/*
 * Forwards ProgressCallback stage events to ProgressLiveData, posting started on stage start and
 * finished on stage end for the same progress id.
 */
package ru.raltenor.cardscore.service.api

import ru.raltenor.cardscore.service.ProgressLiveData
import ru.raltenor.cardscore.service.api.progress.ProgressCallback

class ProgressReporter : ProgressCallback {

    /**
     * Passes the progress id to ProgressLiveData unchanged.
     */
    override fun onStageStart(progressId: Int) {
        ProgressLiveData.postStarted(progressId)
    }

    override fun onStageEnd(progressId: Int) {
        ProgressLiveData.postFinished(progressId)
    }
}
