/*
 * Displays one card transaction taken from the fragment arguments: its date, signed amount with a
 * matching label, description, balance, type icon and one row per detail entry. Every field read
 * is null-safe, so a missing transaction or field leaves that part of the layout as inflated or
 * passes null to the view helpers.
 */
package ru.raltenor.cardscore.ui

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import kotlinx.android.synthetic.main.fragment_transaction.*
import kotlinx.android.synthetic.main.item_transaction_commission.view.*
import ru.raltenor.cardscore.R
import ru.raltenor.cardscore.model.CardTransaction
import ru.raltenor.cardscore.util.setCurrencyText
import ru.raltenor.core.bundle.CurrencyFormatter
import ru.raltenor.core.util.formatLongDate
import ru.raltenor.core.util.setMappedText
import ru.raltenor.core.util.setParentMappedText
import ru.raltenor.core.util.setParentTextGoneWhen

class TransactionFragment : Fragment() {
    private lateinit var params: TransactionSelectionState

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // fromBundle fills the state from the arguments before any view exists.
        params = TransactionSelectionState().apply { fromBundle(arguments) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_transaction, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        (activity as AppCompatActivity).setTitle(getString(R.string.inform_ob_oper))
        showTransaction(params.transaction)
    }

    private fun showTransaction(transaction: CardTransaction?) {
        date.setParentMappedText(transaction?.date, { date -> date.formatLongDate() })

        transaction?.amount?.let { amount ->
            if (amount >= 0) {
                prihodLabel.text = getString(R.string.prihod)
            } else {
                prihodLabel.text = getString(R.string.rashod)
            }
        }
        // The currency code is fixed to RUR for every amount on this screen.
        prihod.setCurrencyText(transaction?.amount, "RUR")

        opisanie.setParentTextGoneWhen(transaction?.description)

        ostatok.setParentMappedText(transaction?.balance, { amount -> CurrencyFormatter.formatCurrency(prihod.context, amount, "RUR", true) })

        transaction?.typeIcon?.let { icon.setImageResource(it) }

        transaction?.details?.let { showCommissions(it) }
    }

    private fun showCommissions(transactions: Array<CardTransaction>) {
        // commission rows go right after the income/expense block
        var position = llTransaction.indexOfChild(prihodParent) + 1

        // Rows keep array order. If prihodParent sits at index 2, details go to 3, 4 and so on. If
        // it were not a child, indexOfChild gives -1 and the rows start at the top.
        transactions.forEach {
            // Not attached on inflate, so addView can place the row at the computed index.
            val view = layoutInflater.inflate(R.layout.item_transaction_commission, llTransaction, false)
            // Through the item view import these refer to the row's own views, not the fragment's
            // opisanie.
            view.opisanie.text = it.description
            view.amount.setMappedText(it.amount, { amount -> CurrencyFormatter.formatCurrency(activity, amount, "RUR", true) })

            llTransaction.addView(view, position++)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
