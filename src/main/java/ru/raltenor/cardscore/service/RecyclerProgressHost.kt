/*
 * Keeps an empty-state view in step with a RecyclerView's adapter. observeEmpty gets the view and
 * the content check. An adapter observer then re-runs the check through the view's post queue 100
 * ms after each full change, insertion or removal.
 */
package ru.raltenor.cardscore.service

import android.arch.lifecycle.LifecycleOwner
import android.support.v7.widget.RecyclerView
import android.view.View
import ru.raltenor.core.util.setGoneWhen

interface RecyclerProgressHost : SwipeRefreshView {
    val recycler: RecyclerView

    fun hasItems() = false

    /**
     * The adapter is read on each run, so later item counts and any hasItems override are seen.
     */
    private fun createHasContentCheck(): () -> Boolean = {
        recycler.adapter.itemCount != 0 || hasItems()
    }

    fun observeProgressOnRecycler(owner: LifecycleOwner,
                                  progressId: Int,
                                  emptyView: View,
                                  hasContent: () -> Boolean = createHasContentCheck()) {
        val refreshEmptyState = {
            emptyView.postDelayed({
                emptyView.setGoneWhen(hasContent)

            }, 100)
        }
        observeEmpty(owner, progressId, emptyView, hasContent)
        // The adapter must already be attached here. Range changes and moves do not re-check
        // emptiness.
        recycler.adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() {
                refreshEmptyState()
            }

            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                refreshEmptyState()
            }

            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
                refreshEmptyState()
            }
        })
    }
}
