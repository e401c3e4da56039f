/*
 * Renders one transaction row: amount, date, type icon, a divider that is hidden on the first row,
 * and a nested list of the transaction's detail entries. The factory inflates the row layout; bind
 * fills it and passes the details to bindCommissions, which reuses CommissionViewHolder instances
 * across rebinds instead of inflating new ones. Detail views are created lazily and never removed,
 * so a holder's child list only grows, and children beyond the current count are hidden.
 */
package ru.raltenor.cardscore.ui

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import ru.raltenor.cardscore.R
import ru.raltenor.cardscore.model.CardTransaction
import ru.raltenor.cardscore.util.setCurrencyTextPlain
import ru.raltenor.core.bundle.CurrencyFormatter
import ru.raltenor.core.util.setDateOrHide
import ru.raltenor.core.util.setGoneWhen
import ru.raltenor.core.util.setMappedText
import ru.raltenor.core.util.setTextGoneWhen
import ru.raltenor.core.widget.DateTimeView

/**
 * Transactional list item view holder
 *
 */
open class TransactionViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    private val container: View
    private val amountView: TextView
    private val dateView: DateTimeView
    private val iconView: ImageView
    private val divider: View
    private val commissionsContainer: ViewGroup
    /**
     * Kept in step with the children of commissionsContainer, because addCommissionView adds to
     * both.
     */
    private var commissionViews = arrayOf<CommissionViewHolder>()

    init {

        container = itemView.findViewById(R.id.llTransaction)
        amountView = itemView.findViewById(R.id.tvAmount)
        dateView = itemView.findViewById(R.id.tvDate)
        iconView = itemView.findViewById(R.id.ivIcon)
        divider = itemView.findViewById(R.id.divider)
        commissionsContainer = itemView.findViewById(R.id.llCommissions)
    }

    /**
     * Bind transaction to the view
     */
    fun bind(transaction: CardTransaction?) {
        if (transaction == null) {
            // A null transaction hides the row content but keeps the holder, so a later bind can
            // show it again.
            container.visibility = View.GONE
            return
        }

        container.visibility = View.VISIBLE

        // show amount
        setCurrencyTextPlain(amountView, transaction.amount, "RUR", false, true)
        // show date
        dateView.setDateOrHide(transaction.date)
        // hide the divider for the first item
        divider.setGoneWhen { adapterPosition == 0 }
        // set icon
        iconView.setImageResource(transaction.typeIcon)
        // show child transactions
        bindCommissions(transaction.details)
    }

    private fun bindCommissions(transactions: Array<CardTransaction>) {
        // Example: a first bind with three details creates and binds three views; a later bind
        // with one detail binds view 0 and hides views 1 and 2. Empty details bind nothing and
        // hide every existing view.
        for (i in 0..transactions.size - 1) {
            // Relies on the container having no children other than the ones added here, so
            // childCount equals the number of holders.
            if (i >= commissionsContainer.childCount) addCommissionView()
            commissionViews[i].bind(transactions[i])
        }
        for (i in transactions.size..commissionViews.size - 1) {
            commissionViews[i].view.visibility = View.GONE
        }
    }

    private fun addCommissionView() {
        val viewHolder = CommissionViewHolder.create(commissionsContainer)
        commissionViews += viewHolder
        commissionsContainer.addView(viewHolder.view)
    }

    class CommissionViewHolder(val view: View) {
        private val amountView: TextView = view.findViewById(R.id.amount)
        private val descriptionView: TextView = view.findViewById(R.id.opisanie)

        fun bind(commission: CardTransaction) {
            // Made visible again because a previous bind with fewer details may have hidden this
            // reused view.
            view.visibility = View.VISIBLE
            amountView.setMappedText(commission.amount) { CurrencyFormatter.formatCurrency(amountView.context, it, "RUR", true) }
            descriptionView.setTextGoneWhen(commission.description)
        }

        companion object CommissionViewHolderFactory {
            fun create(parent: ViewGroup): CommissionViewHolder {
                val view = LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_transaction_commission_small, parent, false)
                return CommissionViewHolder(view)
            }
        }
    }

    companion object TransactionViewHolderFactory {
        fun create(parent: ViewGroup): TransactionViewHolder {
            val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_transaction, parent, false)
            return TransactionViewHolder(view)
        }
    }
}
