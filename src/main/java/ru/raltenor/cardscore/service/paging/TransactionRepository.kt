/*
 * Keeps card transactions in a Room table refilled from the bank and serves them as paged lists.
 * getTransactionsListing pairs a source filtered by type and date range with a
 * TransactionBoundaryCallback; when that source is empty, the callback fetches the period and
 * writes it through insertResultIntoDb. A user refresh goes through fetchTransactions instead.
 * Both paths replace the whole table, so open lists pick up the latest response through Room.
 */
package ru.raltenor.cardscore.service.paging

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.Transformations
import android.arch.paging.LivePagedListBuilder
import ru.raltenor.cardscore.model.CardTransaction
import ru.raltenor.cardscore.model.TransactionsResponse
import ru.raltenor.cardscore.service.AppPreferences
import ru.raltenor.cardscore.service.UIException
import ru.raltenor.cardscore.service.api.ApiCallback
import ru.raltenor.cardscore.service.api.CardsRetrofit
import ru.raltenor.cardscore.service.api.progress.ProgressData
import ru.raltenor.cardscore.service.db.CardsCoreRoom
import ru.raltenor.core.util.formatIsoDate
import java.util.Date
import java.util.concurrent.Executor

class TransactionRepository(private val db: CardsCoreRoom,
                            private val cardsRetrofit: CardsRetrofit,
                            private val prefs: AppPreferences,
                            private val ioExecutor: Executor,
                            private val initialLoadSize : Int = pageSize) {
    /**
     * The shared value of 10 is the default for initialLoadSize.
     */
    companion object {
        private var pageSize = 10
    }
    /**
     * Writes on the calling thread, so Room's main-thread check applies.
     */
    fun clearTransactions() {
        db.cardTransactionDao().deleteAll()
    }

    /**
     * Empties the table, then inserts the done, authed and canceled groups, each stamped with its
     * typeInternal so queries by type can split them. A null body or group adds nothing, so a null
     * body leaves the table empty.
     */
    private fun insertResultIntoDb(cardId: Long, body: TransactionsResponse?) {
        db.cardTransactionDao().deleteAll()
        body?.doneOperations?.operations?.apply {
            forEach { it.typeInternal = CardTransaction.typeDone }
            db.cardTransactionDao().insertAll(this)
        }
        body?.authedOperations?.operations?.apply {
            forEach { it.typeInternal = CardTransaction.typeAuth }
            db.cardTransactionDao().insertAll(this)
        }
        body?.canceledOperations?.operations?.apply {
            forEach { it.typeInternal = CardTransaction.typeCancel }
            db.cardTransactionDao().insertAll(this)
        }
    }

    /**
     * The first stage is set with value, so this must be called on the main thread. The callback
     * later posts stage 1, with the UIException attached on failure.
     */
    fun fetchTransactions(cardId: Long, dateFrom: Date, dateTo: Date): LiveData<ProgressData> {
        val data = MutableLiveData<ProgressData>()
        data.value = ProgressData(0, 104)

        val onError: (UIException) -> Unit = {
            data.postValue(ProgressData(1, 104, it))
        }
        val onSuccess: (TransactionsResponse) -> Unit = {
            db.runInTransaction {
                db.cardTransactionDao().deleteAll()
                insertResultIntoDb(cardId, it)

            }
            data.postValue(ProgressData(1, 104))
        }
        val request = cardsRetrofit.getTransactions(cardId, dateFrom.formatIsoDate(), dateTo.formatIsoDate())
        request.enqueue(ApiCallback(onError, onSuccess))

        return data
    }

    fun getTransactionsListing(cardId: Long,
                               transactionType: Int,
                               dateFrom: Date,
                               dateTo: Date,
                               pageSize: Int): Listing<CardTransaction> {
        // The boundary callback receives initialLoadSize, while the list pages by this method's
        // pageSize argument.
        val boundaryCallback = TransactionBoundaryCallback(
                webservice = cardsRetrofit,
                handleResponse = this::insertResultIntoDb,
                ioExecutor = ioExecutor,
                pageSize = initialLoadSize,
                cardId = cardId,
                transactionType = transactionType,
                dateFrom = dateFrom,
                dateTo = dateTo)


        // Room's factory makes a new source each time the table is invalidated, and that is how
        // refreshed rows reach the list.
        val dataSourceFactory = db.cardTransactionDao().queryByTypeAndDateRange(transactionType, dateFrom, dateTo)
        val builder = LivePagedListBuilder(dataSourceFactory, pageSize)
                .setBoundaryCallback(boundaryCallback)
        // we are using a mutable live data to trigger refresh requests which eventually calls
        // refresh method and gets a new live data. Each refresh request by the user becomes a newly
        // dispatched data in refreshTrigger
        val refreshTrigger = MutableLiveData<Unit?>()
        // For each refreshTrigger value, switchMap starts a new fetch and drops the previous
        // fetch's LiveData. Nothing is fetched until refresh is first called and refreshState is
        // observed.
        val refreshState = Transformations.switchMap(refreshTrigger) {
            fetchTransactions(cardId, dateFrom, dateTo)
        }

        // retry re-runs only failed boundary requests. refresh sets the trigger with value, so it
        // must be called on the main thread.
        return Listing(
                pagedList = builder.build(),
                networkState = boundaryCallback.networkState,
                retry = {
                    boundaryCallback.requestHelper.retryAllFailed()
                },
                refresh = {
                    refreshTrigger.value = null
                },
                refreshState = refreshState
        )
    }
}
