package ru.raltenor.cardscore.service.api.progress

/**
 * One progress event: stage id, event type and an optional payload that defaults to null.
 */
data class ProgressData(val stage:Long, val type: Int, val extra:Any? = null)
