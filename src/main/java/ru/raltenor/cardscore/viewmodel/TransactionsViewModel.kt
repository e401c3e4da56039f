/*
 * Turns the stored card and date range into a paged list of card transactions, plus loading and
 * refresh progress streams. observeCardAndDates must be called first. It watches the stored user
 * and the stored period and posts a TransactionInput whenever the card or dates change. Each new
 * input asks the repository for a fresh Listing, and the three switchMap streams follow that
 * listing's paged list, network state and refresh state. retry and invalidate act on whichever
 * listing is current.
 */
package ru.raltenor.cardscore.viewmodel

import android.arch.lifecycle.LifecycleOwner
import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.Observer
import android.arch.lifecycle.Transformations
import android.arch.lifecycle.ViewModel
import android.arch.paging.PagedList
import java.util.Date
import javax.inject.Inject
import ru.raltenor.cardscore.di.ComponentHolder
import ru.raltenor.cardscore.model.CardTransaction
import ru.raltenor.cardscore.service.AppPreferences
import ru.raltenor.cardscore.service.api.progress.ProgressData
import ru.raltenor.cardscore.service.paging.Listing
import ru.raltenor.cardscore.service.paging.TransactionRepository

class TransactionsViewModel : ViewModel() {

    /**
     * Injection runs before the properties below are initialised, and the map lambda only runs
     * once an input is posted, so repository is set by the time it is used.
     */
    init {
        ComponentHolder.cardsCoreComponent.inject(this)
    }

    private val inputLiveData = MutableLiveData<TransactionInput>()

    @Inject
    lateinit var repository: TransactionRepository
    @Inject
    lateinit var preferences: AppPreferences

    private val pageSize = 30

    /**
     * Every posted input builds a new Listing of 30-item pages, and the switchMaps below then drop
     * the previous listing's streams.
     */
    private val pagedResultLiveData: LiveData<Listing<CardTransaction>> =
            Transformations.map(inputLiveData) {
                repository.getTransactionsListing(it.cardId, it.transactionType, it.dateFrom, it.dateTo, pageSize)
            }

    private val pagedListLiveData: LiveData<PagedList<CardTransaction>> =
            Transformations.switchMap(pagedResultLiveData) { it.pagedList }!!

    private val loadingProgressLiveData: LiveData<ProgressData> =
            Transformations.switchMap(pagedResultLiveData) { it.networkState }!!

    private val refreshProgressLiveData: LiveData<ProgressData> =
            Transformations.switchMap(pagedResultLiveData) { it.refreshState }!!

    val pagedList: LiveData<PagedList<CardTransaction>>
        get() = pagedListLiveData

    val loadingProgress: LiveData<ProgressData>
        get() = loadingProgressLiveData

    val refreshProgress: LiveData<ProgressData>
        get() = refreshProgressLiveData

    fun observeCardAndDates(lifecycleOwner: LifecycleOwner, transactionType: Int) {
        preferences.userPref.observe(lifecycleOwner, Observer { user ->
            user?.card?.cardId?.let {
                val currentInput = inputLiveData.value
                // A new input is posted only for the first card or a different card id, so a
                // re-posted user with the same card, such as after a balance refresh, does not
                // rebuild the listing.
                if (currentInput == null || it != currentInput.cardId) {
                    val dates = preferences.periodLiveData.value
                    // With no stored period the range defaults to weekAgo through today.
                    val dateFrom = dates?.first ?: preferences.weekAgo
                    val dateTo = dates?.second ?: preferences.today
                    inputLiveData.postValue(TransactionInput(it, transactionType, dateFrom, dateTo))
                }
            }
        })

        preferences.periodLiveData.observe(lifecycleOwner, Observer { range ->
            range ?: return@Observer
            // Only a change in either end of the range triggers a new input; the card id and
            // transaction type are kept.
            inputLiveData.value.let { currValue ->
                if (range.first != currValue?.dateFrom || range.second != currValue?.dateTo) {
                    postDateRange(range.first, range.second)
                }
            }
        })
    }

    private fun postDateRange(dateFrom: Date, dateTo: Date) {
        val currentInput = inputLiveData.value
        // A range that arrives before any card input exists is dropped here; the user observer
        // later reads the stored period when it posts the first input.
        if (currentInput != null) {
            val cardId = preferences.userPref.value?.card?.cardId
            cardId?.let { inputLiveData.postValue(TransactionInput(it, currentInput.transactionType, dateFrom, dateTo)) }
        }
    }

    /**
     * Does nothing until an input and its listing exist.
     */
    fun retry() {
        inputLiveData.value?.let {
            pagedResultLiveData.value?.retry?.invoke()
        }
    }

    fun invalidate() {
        pagedResultLiveData.value?.refresh?.invoke()
    }

    data class TransactionInput(
            val cardId: Long,
            val transactionType: Int,
            val dateFrom: Date,
            val dateTo: Date
    )
}
