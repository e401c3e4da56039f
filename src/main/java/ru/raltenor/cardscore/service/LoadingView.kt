/*
 * Maps progress events from ProgressLiveData onto a loading indicator. Implementers supply only
 * setLoading. observeLoading turns stage 0 into onLoadingStarted and stage 1 into
 * onLoadingFinished, and by default these call setLoading(true) and setLoading(false).
 */
package ru.raltenor.cardscore.service

import android.arch.lifecycle.LifecycleOwner
import android.arch.lifecycle.Observer
import android.support.annotation.UiThread
import ru.raltenor.cardscore.service.api.progress.ProgressData

interface LoadingView {
    fun setLoading(isLoading: Boolean)

    @UiThread
    fun onLoadingStarted() = showLoading()

    @UiThread
    fun onLoadingFinished() = hideLoading()

    fun showLoading() {
        setLoading(true)
    }

    fun hideLoading() {
        setLoading(false)
    }


    fun observeLoading(owner: LifecycleOwner, progressId: Int) {
        ProgressLiveData.observeProgress(owner, Observer { t: ProgressData? ->
            when (t?.stage) {
                0L -> onLoadingStarted()
                1L -> onLoadingFinished()
            }
        }, progressId)
    }

    fun removeLoadingObserver(owner: LifecycleOwner, progressId: Int) {
        ProgressLiveData.removeProgressObservers(owner, progressId)
    }
}
