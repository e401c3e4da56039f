package ru.raltenor.cardscore.service.api.progress

/**
 * One progress event: its stage (0 started, 1 finished), the progress id it belongs to and an
 * optional payload that defaults to null.
 */
data class ProgressData(val stage:Long, val progressId: Int, val extra:Any? = null)
