package ru.raltenor.cardscore.service.api.progress

/**
 * Receives the annotation's progressId, only when it is positive.
 */
interface ProgressCallback {
    fun onStageStart(progressId: Int)
    fun onStageEnd(progressId: Int)
}
