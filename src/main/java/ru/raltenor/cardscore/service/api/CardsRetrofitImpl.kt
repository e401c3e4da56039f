/*
 * Wraps another CardsRetrofit and forwards each endpoint call to it with the same arguments,
 * returning base's Call unchanged, so requests and replies are exactly those of base. The only
 * added behaviour is addSessionObserver, which registers observers on the supplied
 * java.util.Observable; this class never notifies them itself.
 */
package ru.raltenor.cardscore.service.api

import java.util.Observable
import java.util.Observer

import retrofit2.Call

import ru.raltenor.cardscore.model.Balance
import ru.raltenor.cardscore.model.BaseResponse
import ru.raltenor.cardscore.model.TicketResponse
import ru.raltenor.cardscore.model.TransactionsResponse
import ru.raltenor.cardscore.model.User

class CardsRetrofitImpl constructor(private val base: CardsRetrofit, private val sessionObservable: Observable) :
    CardsRetrofit {

    /**
     * Observers are updated only when the owner of sessionObservable calls setChanged and then
     * notifyObservers.
     */
    fun addSessionObserver(observer: Observer) {
        sessionObservable.addObserver(observer)
    }

    /**
     * Overrides cannot redeclare defaults; Kotlin applies the interface defaults, so
     * impl.getUser() still sends defaultParams.
     */
    override fun getTicket(login: String, password: String, params: MutableMap<String, String>): Call<TicketResponse> {
        return base.getTicket(login, password, params)
    }

    override fun getUser(params: MutableMap<String, String>): Call<User> {
        return base.getUser(params)
    }

    override fun refreshBalance(cardId: Long, params: MutableMap<String, String>): Call<Balance> {
        return base.refreshBalance(cardId, params)
    }

    /**
     * Null dates pass straight through; Retrofit leaves null field values out of the form.
     */
    override fun getTransactions(
        cardId: Long,
        dateFrom: String?,
        dateTo: String?,
        params: MutableMap<String, String>
    ): Call<TransactionsResponse> {
        return base.getTransactions(cardId, dateFrom, dateTo, params)
    }

    override fun changePassword(
        oldPass: String,
        newPass: String,
        params: MutableMap<String, String>
    ): Call<BaseResponse> {
        return base.changePassword(oldPass, newPass, params)
    }

    override fun rename(newName: String, password: String, params: MutableMap<String, String>): Call<BaseResponse> {
        return base.rename(newName, password, params)
    }

    override fun updateCredentials(
        login: String,
        password: String,
        params: MutableMap<String, String>
    ): Call<BaseResponse> {
        return base.updateCredentials(login, password, params)
    }

    override fun pushSubscribe(token: String, appType: String, params: MutableMap<String, String>): Call<BaseResponse> {
        return base.pushSubscribe(token, appType, params)
    }

    override fun pushUnsubscribe(params: MutableMap<String, String>): Call<BaseResponse> {
        return base.pushUnsubscribe(params)
    }

    override fun updateSession(params: MutableMap<String, String>): Call<BaseResponse> {
        return base.updateSession(params)
    }
}
