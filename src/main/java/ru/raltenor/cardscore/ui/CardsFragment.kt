/*
 * Shows the user's card in a horizontally snapping list, its balance, the chosen date range and
 * three tabs of transactions, all driven by a UserViewModel shared with the host activity.
 * LiveData from the view model flows in: dates set the range label, the user supplies the card
 * list, and the selected card shows or hides the balance and scrolls the list to it. User actions
 * flow back out: a settled scroll reports the visible position through onCardSelected, and the
 * date picker reports its range through setDateRange. Separately, an app bar listener tints the
 * status bar as the header collapses.
 */
package ru.raltenor.cardscore.ui

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.support.constraint.ConstraintLayout
import android.support.design.widget.AppBarLayout
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.graphics.ColorUtils
import android.support.v4.view.ViewPager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.PagerSnapHelper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.os.Bundle
import java.util.Calendar
import java.util.Date
import java.util.Locale
import ru.raltenor.cardscore.R
import ru.raltenor.cardscore.model.Card
import ru.raltenor.cardscore.model.CardTransaction
import ru.raltenor.cardscore.viewmodel.UserViewModel
import ru.raltenor.core.bundle.CurrencyFormatter
import ru.raltenor.core.util.endOfDay
import ru.raltenor.core.util.formatLongDate
import ru.raltenor.core.util.yearNumber
import ru.raltenor.core.util.dayOfMonth
import ru.raltenor.core.util.monthIndex
import ru.raltenor.core.util.setStatusBarColor
import ru.raltenor.core.util.setMappedText
import ru.raltenor.core.util.startOfDay
import com.borax12.materialdaterangepicker.date.DatePickerDialog

class CardsFragment : Fragment() {
    /**
     * Obtained from the activity rather than the fragment, so every fragment of the same activity
     * that asks for UserViewModel gets this same instance and its state.
     */
    private lateinit var userViewModel: UserViewModel
    /**
     * Created with the fragment, not the view, so it outlives view recreation; showCards writes
     * its cards and scrollToCard searches them.
     */
    private val cardsAdapter = CardAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        userViewModel = ViewModelProviders.of(activity)[UserViewModel::class.java]
        // Observers are tied to this fragment's lifecycle, so they only deliver while it is
        // started, which is after onViewCreated; their handlers all go through requireView and
        // would throw if called with no view.
        userViewModel.liveDates.observe(this, Observer {
            if (it != null) {
                updateDatesText(it.first, it.second)
            }
        })
        userViewModel.userLiveData.observe(this, Observer {
            if (it != null) {
                // The user carries at most one card, so the list always has zero or one element.
                val cards = it.card?.let { card -> arrayOf(card) } ?: arrayOf()
                showCards(cards)
            }
        })
        userViewModel.cardLiveData.observe(this, Observer {
            // A null card hides the balance instead of leaving the previous card's value on
            // screen.
            if (it == null) {
                hideBalance()
            } else {
                showBalance(it)
            }
        })
    }

    /**
     * Throws a NullPointerException if called before onCreateView or after onDestroyView.
     */
    private fun requireView(): View = view!!

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_cards, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        requireView().findViewById<ImageView>(R.id.ivInfo).setOnClickListener {
            SecondaryActivity.startFragmentActivityFromFragment(
                this,
                CardInfoFragment::class.java
            )
        }
        requireView().findViewById<ImageView>(R.id.ivFilter).setOnClickListener {
            showDatePicker()
        }
        // A horizontal LinearLayoutManager plus the PagerSnapHelper below makes this RecyclerView
        // page through cards one at a time.
        requireView().findViewById<RecyclerView>(R.id.cardsPager).layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
        requireView().findViewById<RecyclerView>(R.id.cardsPager).adapter = cardsAdapter
        val snapper = PagerSnapHelper()
        snapper.attachToRecyclerView(requireView().findViewById<RecyclerView>(R.id.cardsPager))
        requireView().findViewById<RecyclerView>(R.id.cardsPager).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // Posting defers the read until the layout has settled; by then the list may
                    // be scrolling again or the view destroyed, hence the second check.
                    recyclerView.post {
                        //must check because may already detached
                        if (recyclerView.scrollState == RecyclerView.SCROLL_STATE_IDLE && this@CardsFragment.view?.findViewById<RecyclerView>(R.id.cardsPager) != null) {
                            // The first visible item is taken as the selected card; with one card
                            // fully snapped into view this is 0.
                            val position =
                                ((requireView().findViewById<RecyclerView>(R.id.cardsPager).layoutManager as LinearLayoutManager).findFirstVisibleItemPosition())
                            userViewModel.onCardSelected(position)
                        }
                    }
                }
            }
        })
        requireView().findViewById<ViewPager>(R.id.viewPager).adapter = CardsPagerAdapter()
        requireView().findViewById<TabLayout>(R.id.tabLayout).setupWithViewPager(requireView().findViewById(R.id.viewPager))
        requireView().findViewById<AppBarLayout>(R.id.appBar).addOnOffsetChangedListener(AppBarScrollListener())
    }

    private fun showDatePicker() {
        // liveDates must already hold a value when the filter icon is tapped, or this throws.
        val dates = userViewModel.liveDates.value!!
        val startDate = dates.first
        val endDate = dates.second
        val dpd =
            DatePickerDialog.newInstance(
                DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth, yearEnd, monthOfYearEnd, dayOfMonthEnd ->
                    var calendar = Calendar.getInstance(Locale.getDefault())
                    // One Calendar is reused for both ends; its time of day comes from now, and
                    // startOfDay and endOfDay are applied to the resulting Date for each bound.
                    calendar[year, monthOfYear] = dayOfMonth
                    val start = calendar.time.startOfDay()
                    calendar[yearEnd, monthOfYearEnd] = dayOfMonthEnd
                    val end = calendar.time.endOfDay()
                    userViewModel.setDateRange(start, end)
                },
                startDate.yearNumber,
                startDate.monthIndex,
                startDate.dayOfMonth,
                endDate.yearNumber,
                endDate.monthIndex,
                endDate.dayOfMonth
            )
        dpd.setAutoHighlight(true)
        // Today is the latest selectable day, so a range can't reach into the future.
        dpd.setMaxDate(Calendar.getInstance(Locale.getDefault()))
        // When the fragment isn't resumed the tap does nothing; no dialog is queued for later.
        if (isResumed) dpd.show(fragmentManager, null)
    }

    private fun showCards(cards: Array<Card>) {
        // With no card the transaction tabs are hidden, since there is nothing to list.
        requireView().findViewById<ViewPager>(R.id.viewPager).visibility =
            if (cards.isEmpty()) View.GONE else View.VISIBLE
        cardsAdapter.cards = cards
    }

    private fun updateDatesText(startDate: Date, endDate: Date) {
        requireView().findViewById<TextView>(R.id.tvTransactionsDates).text =
            getString(R.string.x_y, startDate.formatLongDate(), endDate.formatLongDate())
    }

    private fun showBalance(card: Card) {
        requireView().findViewById<TextView>(R.id.tvBalance).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.tvBalanceLabel).visibility = View.VISIBLE
        // The colour changes only when a balance exists: -5 turns red, 0 or 12 turn white; a null
        // balance keeps whatever colour was set before.
        card.balance?.balance?.let {
            requireView().findViewById<TextView>(R.id.tvBalance).setTextColor(requireView().findViewById<TextView>(R.id.tvBalance).resources.getColor(if (it >= 0) R.color.white else R.color.red))
        }
        requireView().findViewById<TextView>(R.id.tvBalance).setMappedText(card.balance?.balance) { CurrencyFormatter.formatCurrency(activity, it, card.balance?.currency) }
        scrollToCard(card)
    }

    private fun scrollToCard(card: Card) {
        // Uses the card's equals and returns the first match.
        val cardIndex = cardsAdapter.cards.indexOf(card)
        val cardsRecycler = requireView().findViewById<RecyclerView>(R.id.cardsPager)
        val oldIndex = (cardsRecycler.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
        // No scroll is started when the card is already the first visible one, so a list the user
        // just settled on is left alone.
        if (cardIndex != oldIndex) {
            cardsRecycler.smoothScrollToPosition(cardIndex)
        }
    }

    private fun hideBalance() {
        requireView().findViewById<TextView>(R.id.tvBalance).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.tvBalanceLabel).visibility = View.GONE
    }

    override fun onDestroyView() {
        // Resets the status bar to the dim colour, since AppBarScrollListener may have left it
        // green or blended.
        activity.setStatusBarColor(resources.getColor(R.color.black_44))
        super.onDestroyView()
    }

    /**
     * Uses the child fragment manager, so the tab fragments belong to this fragment rather than to
     * the activity.
     */
    inner class CardsPagerAdapter : FragmentPagerAdapter(childFragmentManager) {
        override fun getItem(position: Int): Fragment {
            // The state's position field carries a CardTransaction type constant, not the tab
            // index.
            val state = CardSelectionState()
            // Positions must keep the same order as the titles in getPageTitle(), and both must cover
            // exactly the count returned by getCount(). Any other position throws.
            val selection = when (position) {
                0 -> CardTransaction.typeDone
                1 -> CardTransaction.typeAuth
                2 -> CardTransaction.typeCancel
                else -> throw IllegalStateException()
            }
            state.position = selection
            val fragment = TransactionListFragment()
            fragment.arguments = state.toBundle()
            return fragment
        }

        override fun getPageTitle(position: Int): CharSequence {
            return when (position) {
                0 -> getString(R.string.provedennie)
                1 -> getString(R.string.avtorizovannie)
                2 -> getString(R.string.otmenennie)
                else -> throw IllegalStateException()
            }
        }

        /**
         * Must match the branches in getItem and getPageTitle; a larger count would make them
         * throw.
         */
        override fun getCount() = 3

    }

    inner class AppBarScrollListener : AppBarLayout.OnOffsetChangedListener {
        /**
         * Counts callbacks inside the blending zone so the colour is recomputed only on every
         * fourth one.
         */
        private var scrollStep = 0
        private val dimColor = resources.getColor(R.color.black_44)
        private val greenColor = resources.getColor(R.color.green_dark)
        override fun onOffsetChanged(appBarLayout: AppBarLayout?, verticalOffset: Int) {
            // Example: app bar 600, history 100, balance 200 gives a range of 300, the offset at
            // which the balance area starts to leave the screen.
            val scrollRange =
                requireView().findViewById<AppBarLayout>(R.id.appBar).height - requireView().findViewById<ConstraintLayout>(R.id.historyConstraint).height - requireView().findViewById<ConstraintLayout>(R.id.balanceConstraint).height
            // In that example an offset of -500 (balance height plus range) is fully collapsed,
            // and the bar turns green.
            if (-verticalOffset == requireView().findViewById<ConstraintLayout>(R.id.balanceConstraint).height + scrollRange) {
                activity.setStatusBarColor(greenColor)
            } else if (-verticalOffset > scrollRange) {
                if (scrollStep == 3) {
                    // At offset -400 this is (600 - 100 - 400) / 200 = 0.5, a halfway blend;
                    // nearer -500 it tends to 0, which gives green, and nearer -300 it tends to 1,
                    // which gives the dim colour.
                    val scrollValue =
                        (requireView().findViewById<AppBarLayout>(R.id.appBar).height - requireView().findViewById<ConstraintLayout>(R.id.historyConstraint).height + verticalOffset) / requireView().findViewById<ConstraintLayout>(R.id.balanceConstraint).height
                            .toFloat()
                    val color = ColorUtils.blendARGB(greenColor, dimColor, scrollValue)
                    activity.setStatusBarColor(color)
                    scrollStep = 0
                } else {

                    scrollStep++
                }
            } else {
                // At offsets up to the range the balance area is still fully visible, so the dim
                // colour is used.
                activity.setStatusBarColor(dimColor)
            }
        }
    }
}
