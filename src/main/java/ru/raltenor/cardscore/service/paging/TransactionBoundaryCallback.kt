package ru.raltenor.cardscore.service.paging

import android.arch.lifecycle.MutableLiveData
import android.arch.paging.PagedList
import android.arch.paging.PagingRequestHelper
import ru.raltenor.cardscore.model.CardTransaction
import ru.raltenor.cardscore.model.TransactionsResponse
import ru.raltenor.cardscore.service.api.ApiCallback
import ru.raltenor.cardscore.service.api.CardsRetrofit
import ru.raltenor.cardscore.service.api.readTicket
import ru.raltenor.cardscore.service.api.progress.ProgressData
import ru.raltenor.core.util.formatIsoDate
import java.util.Date
import java.util.concurrent.Executor

class TransactionBoundaryCallback(
        private val cardId: Long,
        private val transactionType: Int,
        private val dateFrom: Date,
        private val dateTo: Date,
        private val webservice: CardsRetrofit,
        private val handleResponse: (Long, TransactionsResponse) -> Unit,
        private val ioExecutor: Executor,
        private val pageSize: Int) : PagedList.BoundaryCallback<CardTransaction>() {
    /**
     * Tracks the requests it runs on ioExecutor, and calls its listeners on every status change.
     */
    val requestHelper = PagingRequestHelper(ioExecutor)
    val networkState = MutableLiveData<ProgressData>()
    private var zeroItemsRequested = false

    /**
     * The table holds none of this tab's operations in the period: they are asked from the bank
     * once, as the AFTER request, whose failure networkState shows and retry runs again. The
     * answer refills the table, which makes new lists, so an empty tab would otherwise ask again.
     * A table emptied by the session's end (no ticket) asks nothing. A list made again has seen
     * the table refilled, so the period has loaded (by another tab's request or a refresh) and
     * this tab's failure clears.
     */
    override fun onZeroItemsLoaded() {
        if (zeroItemsRequested) networkState.postValue(ProgressData(stage = 1, progressId = 1040))
        if (zeroItemsRequested || webservice.readTicket() == null) return
        zeroItemsRequested = true
        requestHelper.runIfNotRunning(PagingRequestHelper.RequestType.AFTER) { callback ->
            webservice.getTransactions(cardId, dateFrom.formatIsoDate(), dateTo.formatIsoDate())
                    .enqueue(ApiCallback({ callback.recordFailure(it) }, {
                        handleResponse(cardId, it)
                        callback.recordSuccess()
                    }))
        }
    }

    override fun onItemAtEndLoaded(itemAtEnd: CardTransaction) {
        onItemAtEnd(itemAtEnd)
    }

    open fun onItemAtEnd(itemAtEnd: CardTransaction) {
    }

    override fun onItemAtFrontLoaded(itemAtFront: CardTransaction) {
        onItemAtFront(itemAtFront)
    }

    open fun onItemAtFront(itemAtFront: CardTransaction) {
    }

    init {
        // Only the AFTER status is copied into networkState; INITIAL and BEFORE changes are
        // ignored. Progress 0 marks a running request and 1 a finished one. On failure the AFTER
        // error is attached. postValue is used because the listener may fire off the main thread.
        requestHelper.addListener { report ->
            if (report.after == PagingRequestHelper.Status.RUNNING)
                networkState.postValue(ProgressData(
                        stage = 0,
                        progressId = 1040))
            else if (report.after == PagingRequestHelper.Status.SUCCESS)
                networkState.postValue(ProgressData(
                        stage = 1,
                        progressId = 1040))
            else if (report.after == PagingRequestHelper.Status.FAILED)
                networkState.postValue(ProgressData(
                        stage = 1,
                        progressId = 1040,
                        extra = report.getErrorFor(PagingRequestHelper.RequestType.AFTER)))
        }
    }
}
