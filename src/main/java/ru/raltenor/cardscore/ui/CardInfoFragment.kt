/*
 * Shows the current card's number, expiry and balance figures, or an empty-state message, driven
 * by UserViewModel's cardLiveData. onCreate gets the view model and subscribes, and each emission
 * either fills the fields or swaps in tvEmpty. Pull-to-refresh only asks the view model to refresh
 * the balance. The refresh indicator is wired in onViewCreated, once the inflated layout supplies
 * swipeRefreshLayout.
 */
package ru.raltenor.cardscore.ui

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import kotlinx.android.synthetic.main.fragment_card_info.*

import ru.raltenor.cardscore.R
import ru.raltenor.cardscore.model.Card
import ru.raltenor.cardscore.service.SwipeRefreshView
import ru.raltenor.cardscore.viewmodel.UserViewModel
import ru.raltenor.core.bundle.CurrencyFormatter
import ru.raltenor.core.util.formatDateTime
import ru.raltenor.core.util.setMappedText
import ru.raltenor.core.util.setParentMappedText
import ru.raltenor.core.util.setParentTextGoneWhen

class CardInfoFragment : Fragment(), SwipeRefreshView {

    override lateinit var swipeRefreshLayout: SwipeRefreshLayout

    private lateinit var userViewModel: UserViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        userViewModel = ViewModelProviders.of(this).get(UserViewModel::class.java)
        // With the fragment as lifecycle owner, emissions arrive only while it is started, which
        // is after onViewCreated has inflated the views that bindCard and showEmptyState touch.
        userViewModel.cardLiveData.observe(this, Observer { card ->
            if (card == null) showEmptyState() else bindCard(card)
        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_card_info, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        // swipeRefreshLayout is lateinit and required by SwipeRefreshView. It can be assigned only
        // once the layout has been inflated.
        swipeRefreshLayout = swipeRefresh
        swipeRefreshLayout.setColorSchemeColors(
            resources.getColor(R.color.green),
            resources.getColor(R.color.orange)
        )
        // A swipe only starts the refresh, and the updated card comes back through the
        // cardLiveData observer registered in onCreate.
        swipeRefreshLayout.setOnRefreshListener {
            userViewModel.refreshBalance()
        }
        observeLoading(this, 110)
        (activity as AppCompatActivity).supportActionBar?.setTitle(R.string.inform_o_karte)
    }

    private fun bindCard(card: Card) {
        // Both visibilities are set on every bind so a card arriving after an empty emission
        // replaces the empty message.
        tvEmpty.visibility = View.INVISIBLE
        cardContent.visibility = View.VISIBLE
        cardNumber.setParentTextGoneWhen(card.cipherCode)
        validTill.setParentTextGoneWhen(card.validTo)
        // card.balance may be null, so every balance value and its currency is read with a safe
        // call.
        asOfDate.setMappedText(card.balance?.actualDate) {
            getString(R.string.po_sostoyaniyu_na_x, it.formatDateTime())
        }
        // Each amount is formatted with the balance's own currency, and the same formatter call
        // repeats for debit, credit and available sums.
        sumPrihod.setParentMappedText(card.balance?.reservedSumDebit, {
            CurrencyFormatter.formatCurrency(activity, it, card.balance?.currency)
        })
        sumRashod.setParentMappedText(card.balance?.reservedSumCredit, {
            CurrencyFormatter.formatCurrency(activity, it, card.balance?.currency)
        })
        sumDost.setParentMappedText(card.balance?.balance, {
            CurrencyFormatter.formatCurrency(activity, it, card.balance?.currency)
        })
    }

    private fun showEmptyState() {
        // INVISIBLE rather than GONE keeps cardContent's space in the layout while the empty
        // message shows.
        tvEmpty.visibility = View.VISIBLE
        cardContent.visibility = View.INVISIBLE
    }
}
