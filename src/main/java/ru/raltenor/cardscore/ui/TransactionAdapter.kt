/*
 * Shows paged card transactions in a list and, when the progress state calls for it, adds one
 * extra state row at the end for loading or error display. getItemCount adds that row, and
 * getItemViewType gives it the state layout at the last position. Layout ids double as view types,
 * so onCreateViewHolder and onBindViewHolder branch on the same values. setProgress compares
 * whether the row was shown before and after the change and sends the matching insert, remove or
 * change notification. The retry callback is handed only to the state row's holder.
 */
package ru.raltenor.cardscore.ui

import android.arch.paging.PagedListAdapter
import android.support.v7.util.DiffUtil
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import ru.raltenor.cardscore.R
import ru.raltenor.cardscore.model.CardTransaction
import ru.raltenor.cardscore.service.api.progress.ProgressData

class TransactionAdapter(private val retryCallback: () -> Unit)
    : PagedListAdapter<CardTransaction, RecyclerView.ViewHolder>(diffCallback) {

    companion object {
        /**
         * Rows count as the same item when their transactionId matches, and their contents count
         * as unchanged when the objects are equal, so an edited transaction is redrawn in place
         * rather than re-inserted.
         */
        val diffCallback = object : DiffUtil.ItemCallback<CardTransaction>() {
            override fun areItemsTheSame(oldItem: CardTransaction, newItem: CardTransaction): Boolean = oldItem.transactionId == newItem.transactionId

            override fun areContentsTheSame(oldItem: CardTransaction, newItem: CardTransaction): Boolean = oldItem == newItem
        }
    }


    private var progress: ProgressData? = null

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (getItemViewType(position)) {
            R.layout.item_transaction -> {
                (holder as TransactionViewHolder).bind(getItem(position))
            }
            R.layout.item_transaction_state -> {
                (holder as TransactionStateViewHolder).bindState(progress)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            R.layout.item_transaction -> TransactionViewHolder.create(parent)
            R.layout.item_transaction_state -> TransactionStateViewHolder.create(parent, retryCallback)
            else -> throw IllegalArgumentException("unknown view type $viewType")
        }
    }

    override fun getItemViewType(position: Int): Int {
        // The state row only ever takes the last position, after every paged item.
        if (shouldShowProgress() && position == itemCount - 1)
            return R.layout.item_transaction_state
        return R.layout.item_transaction
    }

    // A trailing state row is shown while the stage is 0 or when the progress carries an exception
    private fun shouldShowProgress(): Boolean {
        // A null progress gives null == 0L, which is false, and null is not an Exception, so no
        // state row shows before any progress is set.
        return progress?.stage == 0L || progress?.extra is Exception
    }

    fun setProgress(newProgress: ProgressData?) {
        val oldProgress = progress
        val hadProgress = shouldShowProgress()
        progress = newProgress
        val hasProgress = shouldShowProgress()
        // Each count here already reflects the new progress. For example, with 10 items, a row
        // that is being hidden makes itemCount 10, so index 10 (the old last row) is removed. A
        // row that is being shown makes itemCount 11, so it is inserted at index 10.
        if (hadProgress != hasProgress) {
            if (hadProgress)
                notifyItemRemoved(itemCount)
            else
                notifyItemInserted(itemCount - 1)
        } else if (hasProgress && oldProgress != newProgress) {
            notifyItemChanged(itemCount - 1)
        }
    }

    override fun getItemCount(): Int {
        return super.getItemCount() + if (shouldShowProgress()) 1 else 0
    }
}
