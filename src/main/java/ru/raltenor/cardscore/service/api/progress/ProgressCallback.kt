package ru.raltenor.cardscore.service.api.progress

/**
 * Receives the annotation priority as the stage id, only when it is positive.
 */
interface ProgressCallback {
    fun onStageStart(stage: Int)
    fun onStageEnd(stage: Int)
}
