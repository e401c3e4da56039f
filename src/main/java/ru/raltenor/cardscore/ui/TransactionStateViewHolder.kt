/*
 * Shows the status row of the transaction list: a spinner while loading, an error label with a
 * Retry button after a failure, and nothing in any other state. The factory inflates the row and
 * wires Retry to the callback once, so bindState only switches visibilities on each rebind.
 */
package ru.raltenor.cardscore.ui

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import ru.raltenor.cardscore.R
import ru.raltenor.cardscore.service.api.progress.ProgressData

/**
 * View holder for the TransactionListFragment's list
 *
 *
 * Loading state row of the transaction list.
 * Includes loading state, status and retry views:
 * *  loading bar
 * *  error + Retry button
 */
class TransactionStateViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    private val progressBar: ProgressBar
    private val errorLabel: View
    private val retryButton: View

    init {
        progressBar = itemView.findViewById(R.id.progressBar)
        errorLabel = itemView.findViewById(R.id.tvErrorLabel)
        retryButton = itemView.findViewById(R.id.btRefresh)
    }

    fun bindState(data: ProgressData?) {
        // Stage 0 is checked first, so stage-0 data shows the spinner even when its extra is a
        // Throwable.
        if (data != null && data.stage == 0L) {
            itemView.visibility = View.VISIBLE

            progressBar.visibility = View.VISIBLE
            // INVISIBLE rather than GONE keeps the hidden views' space, so the row keeps its
            // height when it switches between spinner and error.
            errorLabel.visibility = View.INVISIBLE
            retryButton.visibility = View.INVISIBLE
        } else if (data?.extra is Throwable) {
            itemView.visibility = View.VISIBLE

            progressBar.visibility = View.INVISIBLE
            errorLabel.visibility = View.VISIBLE
            retryButton.visibility = View.VISIBLE
        } else {
            // Null data, or a stage other than 0 without a Throwable extra, collapses the whole
            // row.
            itemView.visibility = View.GONE
        }
        // Forces a new measure pass after the visibility changes.
        itemView.requestLayout()
    }

    companion object TransactionStateFactory {
        fun create(parent: ViewGroup, retryCallback: () -> Unit): TransactionStateViewHolder {
            val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_transaction_state, parent, false)
            val viewHolder = TransactionStateViewHolder(view)
            // The companion can reach the private retryButton, so the listener is set once per
            // holder rather than on every bind.
            viewHolder.retryButton.setOnClickListener(RetryClickListener(retryCallback))
            return viewHolder
        }

        private class RetryClickListener(private val retryCallback: () -> Unit) : View.OnClickListener {
            override fun onClick(view: View) {
                retryCallback()
            }
        }
    }
}
