/*
 * Binds a SwipeRefreshLayout's spinner to progress events. Through observeEmpty it also drives an
 * empty-state view: the view is hidden when loading starts and is re-evaluated shortly after
 * loading finishes.
 */
package ru.raltenor.cardscore.service

import android.arch.lifecycle.LifecycleOwner
import android.arch.lifecycle.Observer
import android.os.Handler
import android.os.Looper
import android.support.v4.widget.SwipeRefreshLayout
import android.view.View
import ru.raltenor.core.util.setGoneWhen

interface SwipeRefreshView : LoadingView {

    val swipeRefreshLayout: SwipeRefreshLayout

    fun isRefreshing(): Boolean = swipeRefreshLayout.isRefreshing

    override fun setLoading(isLoading: Boolean) {
        swipeRefreshLayout.isRefreshing = isLoading
    }

    fun observeEmpty(owner: LifecycleOwner, progressId: Int, emptyView: View, hasContent: () -> Boolean) {
        // Decides emptyView's visibility from hasContent at the time it runs.
        val checkEmpty = { emptyView.setGoneWhen { hasContent() } }
        ProgressLiveData.observeProgress(owner, Observer {
            when (it?.stage) {
                0L -> {
                    emptyView.visibility = View.GONE
                    onLoadingStarted()
                }
                1L -> {
                    onLoadingFinished()
                    val handler = Handler(Looper.getMainLooper())
                    // The check runs 200 ms later on the main looper, so hasContent is read after
                    // the finish event rather than during it. A new Handler is created for each
                    // finish event.
                    handler.postDelayed(checkEmpty, 200)
                }
            }
        }, progressId)
    }
}
