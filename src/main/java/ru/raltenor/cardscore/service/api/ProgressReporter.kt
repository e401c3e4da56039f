package ru.raltenor.cardscore.service.api

import ru.raltenor.cardscore.service.ProgressLiveData
import ru.raltenor.cardscore.service.api.progress.ProgressCallback

class ProgressReporter : ProgressCallback {

    /**
     * Passes the stage number to ProgressLiveData unchanged.
     */
    override fun onStageStart(stage: Int) {
        ProgressLiveData.postStarted(stage)
    }

    override fun onStageEnd(stage: Int) {
        ProgressLiveData.postFinished(stage)
    }
}
