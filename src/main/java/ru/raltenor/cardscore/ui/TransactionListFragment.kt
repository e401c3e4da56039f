/*
 * Shows one card's transactions as a paged list with swipe-to-refresh, and opens a detail screen
 * when a transaction row is tapped. onCreate rebuilds the card selection from the fragment
 * arguments and hands its position to a fragment-scoped transactions model, while the balance
 * model is shared with the activity. Each new view then runs three setup steps in order: spinner
 * and swipe action, layout manager and click handling, then adapter and list observers. Observers
 * are bound to the fragment rather than its view, so the setup steps remove earlier observers of a
 * model stream before adding new ones.
 */
package ru.raltenor.cardscore.ui

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.arch.paging.PagedList
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import ru.raltenor.cardscore.R
import ru.raltenor.cardscore.model.CardTransaction
import ru.raltenor.cardscore.service.RecyclerProgressHost
import ru.raltenor.cardscore.service.api.progress.ProgressData
import ru.raltenor.cardscore.ui.component.GestureClickListener
import ru.raltenor.cardscore.viewmodel.TransactionsViewModel
import ru.raltenor.cardscore.viewmodel.UserViewModel

class TransactionListFragment : Fragment(), RecyclerProgressHost {
    /**
     * Set in onViewCreated, so it must not be read before the view exists.
     */
    override lateinit var swipeRefreshLayout: SwipeRefreshLayout

    override lateinit var recycler: RecyclerView

    lateinit var params: CardSelectionState
    private lateinit var userViewModel: UserViewModel
    private lateinit var transactionsViewModel: TransactionsViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val args: Bundle = arguments
        // The reflective newInstance needs a public no-argument constructor; any failure is
        // rethrown unchecked, so fragment creation fails instead of running without a selection.
        params = try {
            CardSelectionState::class.java.newInstance().also { it.fromBundle(args) }
        } catch (e: Exception) {
            throw RuntimeException(e)
        }

        // Scoped to the activity, so this fragment gets the same UserViewModel instance as the
        // activity and any other fragment asking for it there.
        userViewModel = ViewModelProviders.of(activity).get(UserViewModel::class.java)
        transactionsViewModel = ViewModelProviders.of(this).get(TransactionsViewModel::class.java)
        transactionsViewModel.observeCardAndDates(this, params.position)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_transaction_list, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        // This is the view onCreateView returned, so the non-null assertion holds.
        swipeRefreshLayout = view!!.findViewById(R.id.swipeRefreshLayout)
        recycler = view.findViewById(R.id.recyclerViewLayout)

        setupRefreshLayout()
        setupRecyclerView()
        setupEmptyState()
    }

    private fun setupRefreshLayout() {
        swipeRefreshLayout.setColorSchemeColors(
                resources.getColor(R.color.green),
                resources.getColor(R.color.orange))

        // Only stage 0 shows the spinner; any other stage or a null progress hides it. A rebuilt
        // view drops the previous view's observer first.
        transactionsViewModel.refreshProgress.removeObservers(this)
        transactionsViewModel.refreshProgress.observe(this, Observer<ProgressData> { progress ->
            val refreshing = progress?.stage == 0L
            view!!.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = refreshing
        })
        // One swipe refreshes both models, the shared balance and this fragment's transaction
        // list.
        view!!.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener {
            userViewModel.refreshBalance()
            transactionsViewModel.invalidate()
        }
    }

    private fun setupRecyclerView() {
        val layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)

        recycler.layoutManager = layoutManager

        val clickListener = View.OnClickListener { clicked ->
            val holder = recycler.findContainingViewHolder(clicked)
            // A view outside any holder, or a holder with no adapter position (-1), gives a
            // negative position, and that click is ignored, as is a click on the trailing state row.
            val position = holder?.adapterPosition ?: RecyclerView.NO_POSITION
            if (position >= 0 && holder is TransactionViewHolder) {
                // Adapter positions are used directly as indexes into the current PagedList, and a
                // null result (no list yet or an unloaded entry) is passed on as the selected
                // transaction.
                val transaction = transactionsViewModel.pagedList.value?.get(position)
                SecondaryActivity.startFragmentActivityFromFragment(this, TransactionFragment::class.java,
                        TransactionSelectionState().apply { this.transaction = transaction })
            }
        }

        // Clicks are detected once for the whole recycler, and the listener maps the touched view
        // back to its holder.
        recycler.addOnItemTouchListener(GestureClickListener(activity, clickListener))
    }

    private fun setupEmptyState() {
        observeLoading(this, 104)

        // The earlier observers still reference the previous view's adapter, so they are dropped
        // before a new adapter is created and attached.
        transactionsViewModel.pagedList.removeObservers(this)
        transactionsViewModel.loadingProgress.removeObservers(this)

        // Retry runs the failed loads again.
        val adapter = TransactionAdapter(retryCallback = { transactionsViewModel.retry() })
        recycler.adapter = adapter

        observeProgressOnRecycler(this, 104, view!!.findViewById<TextView>(R.id.tvEmpty))
        transactionsViewModel.pagedList.observe(this, PagedListObserver(adapter))
        transactionsViewModel.loadingProgress.observe(this, Observer { progress ->
            // apply the loading state to the adapter after a short delay
            recycler.postDelayed({ adapter.setProgress(progress) }, 100)
        })
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Hands every emitted PagedList, including null, to the adapter so it can diff against the
     * current one.
     */
    private class PagedListObserver(private val adapter: TransactionAdapter) : Observer<PagedList<CardTransaction>> {
        override fun onChanged(paged: PagedList<CardTransaction>?) {
            bind(paged)
        }

        fun bind(paged: PagedList<CardTransaction>?) {
            adapter.submitList(paged)
        }
    }
}
