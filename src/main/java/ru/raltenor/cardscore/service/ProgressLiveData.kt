/*
 * Holds one lazily created stream of ProgressData, keyed by progressId. postStarted dispatches
 * stage 0 events and postFinished dispatches stage 1 events. Each observer registers for one id,
 * gets only events with that id, and can later be removed for that id.
 */
package ru.raltenor.cardscore.service

import android.arch.lifecycle.LifecycleOwner
import android.arch.lifecycle.Observer
import ru.raltenor.cardscore.service.api.progress.ProgressData

class ProgressLiveData private constructor() : KeyedLiveData<Int, ProgressData>() {

    companion object {

        private val instance by lazy { ProgressLiveData() }

        fun postStarted(progressId: Int, data: Any? = null) {
            instance.dispatch(ProgressData(0L, progressId, data))
        }

        fun postFinished(progressId: Int, data: Any? = null) {
            instance.dispatch(ProgressData(1L, progressId, data))
        }

        fun observeProgress(owner: LifecycleOwner, observer: Observer<ProgressData>, progressId: Int) {
            instance.observe(owner, observer, progressId)
        }

        fun removeProgressObservers(owner: LifecycleOwner, progressId: Int) {
            instance.removeObserversForKey(owner, progressId)
        }
    }

    private val idSelector = ProgressIdSelector

    override fun keySelector(): (ProgressData) -> Int = idSelector

    /**
     * Sticky, so a delivered event is never reset to null. An observer that becomes active later
     * still receives the latest event, though only when its id matches.
     */
    override fun isSticky(t: ProgressData): Boolean = true

    private object ProgressIdSelector : (ProgressData) -> Int {
        override fun invoke(progress: ProgressData): Int = progress.progressId
    }
}
