/*
 * Holds the signed-in user and its card, and drives login, user loading, credential updates,
 * balance refresh and the transaction date range. The state lives in AppPreferences. userPref
 * backs userLiveData and, through switchMap, cardLiveData, while periodLiveData holds the date
 * range. Requests go through CardsRetrofit with ApiCallback, and success handlers write results
 * back to preferences so that every observer of them sees the change. On creation the stored
 * ticket is written to the client, and a main-thread post then refreshes the balance and sets a
 * default range when a card is known.
 */
package ru.raltenor.cardscore.viewmodel

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.Transformations
import android.arch.lifecycle.ViewModel
import java.util.Date
import javax.inject.Inject
import ru.raltenor.cardscore.di.ComponentHolder
import ru.raltenor.cardscore.model.Balance
import ru.raltenor.cardscore.model.BaseResponse
import ru.raltenor.cardscore.model.Card
import ru.raltenor.cardscore.model.User
import ru.raltenor.cardscore.service.AppPreferences
import ru.raltenor.cardscore.service.ProgressLiveData
import ru.raltenor.cardscore.service.UIException
import ru.raltenor.cardscore.service.api.ApiCallback
import ru.raltenor.cardscore.service.api.CardsRetrofit
import ru.raltenor.cardscore.service.api.writeTicket
import ru.raltenor.cardscore.service.paging.TransactionRepository
import ru.raltenor.core.util.postToMain

class UserViewModel : ViewModel() {
    @Inject
    lateinit var cardsPreferences: AppPreferences

    @Inject
    lateinit var retrofit: CardsRetrofit

    @Inject
    lateinit var transactions: TransactionRepository

    val userLiveData: LiveData<User>

    val cardLiveData: LiveData<Card?>

    val liveDates: LiveData<Pair<Date, Date>?> by lazy { cardsPreferences.periodLiveData }

    init {
        ComponentHolder.cardsCoreComponent.inject(this)
        userLiveData = cardsPreferences.userPref
        // Each user emission becomes a one-value LiveData holding user.card, which is null when
        // there is no user or card.
        cardLiveData = Transformations.switchMap(userLiveData) { user ->
            MutableLiveData<Card?>().apply {
                value = user?.card
            }
        }
        // Restores the stored ticket on the client before any request is made.
        retrofit.writeTicket(cardsPreferences.getHashPref().value)
        // Deferred with postToMain so this runs on the main thread after construction finishes.
        postToMain {
            refreshBalance()
            if (cardLiveData.value != null) {
                initDateRange()
            }
        }
    }

    val login: String?
        get() = cardsPreferences.lastLogin

    fun login(login: String, password: String) {
        // Progress 102 is started here; it is finished by this handler on failure, or by loadUser
        // once the user arrives.
        val errorHandler: (UIException) -> Unit = { ProgressLiveData.postFinished(102) }
        ProgressLiveData.postStarted(102)
        // On success the ticket is persisted and written to the client before loadUser, so the
        // user request carries it.
        retrofit.getTicket(login, password).enqueue(ApiCallback(errorHandler, {
            cardsPreferences.getHashPref().postValue(it.ticket)
            retrofit.writeTicket(it.ticket)
            loadUser(102)
        }))
    }

    fun loadUser(progressId: Int? = null) {
        // With no progressId there is no error handler and no progress to finish.
        val errorHandler: ((UIException) -> Unit)? = progressId?.let { id -> { _: UIException -> ProgressLiveData.postFinished(id) } }
        // The user is saved first, so initDateRange can read the card id when it posts the default
        // range.
        retrofit.getUser().enqueue(ApiCallback(errorHandler, { user: User ->
            progressId?.let { ProgressLiveData.postFinished(it) }
            saveUser(user)
            initDateRange()
        }))
    }

    fun updateCredentials(login: String, password: String) {
        retrofit.updateCredentials(login, password).enqueue(ApiCallback { response: BaseResponse ->
            userLiveData.value!!.run {
                needNewPwd = false
                this.login = login
                saveUser(this)
            }
        })
    }

    fun onCardSelected(position: Int) {

    }

    private fun saveUser(user: User) {
        // lastLogin backs the login getter for later sessions.
        cardsPreferences.lastLogin = user.login
        cardsPreferences.userPref.postValue(user)
    }

    private fun initDateRange() {
        // Only sets the default week when no range is stored yet, so a range the user chose is
        // kept.
        if (cardsPreferences.periodLiveData.value == null) {
            loadTransactions(
                    cardsPreferences.weekAgo,
                    cardsPreferences.today
            )
        }
    }

    fun refreshBalance() {
        cardLiveData.value?.cardId?.let {
            retrofit.refreshBalance(it).enqueue(ApiCallback { balance: Balance ->
                val user = userLiveData.value
                user?.card?.balance = balance
                cardsPreferences.userPref.postValue(user)
            })
        }
    }

    fun setDateRange(dateFrom: Date, dateTo: Date) {
        loadTransactions(dateFrom, dateTo)
    }

    private fun loadTransactions(dateFrom: Date, dateTo: Date) {
        // setValue must run on the main thread. The range is stored first and then the repository
        // fetches transactions for the current card, if any.
        postToMain {
            val datePair = Pair(dateFrom, dateTo)
            cardsPreferences.periodLiveData.setValue(datePair)
            userLiveData.value?.card?.cardId?.let { transactions.fetchTransactions(it, datePair.first, datePair.second) }

        }
    }

}
