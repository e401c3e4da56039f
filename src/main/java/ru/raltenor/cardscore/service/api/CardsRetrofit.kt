/*
 * Declares the cards service's form-encoded POST endpoints as a Retrofit interface. Each method
 * carries an ApiCall annotation and most carry ProgressReport; findAnnotationForUri reaches these
 * by matching the request URL's end against the POST path. Every method ends with a params map
 * that defaults to the shared defaultParams, so entries stored there, such as the ticket, go out
 * as extra form fields on every call that omits params.
 */
package ru.raltenor.cardscore.service.api

import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

import ru.raltenor.cardscore.model.Balance
import ru.raltenor.cardscore.model.BaseResponse
import ru.raltenor.cardscore.model.TicketResponse
import ru.raltenor.cardscore.model.TransactionsResponse
import ru.raltenor.cardscore.model.User
import ru.raltenor.cardscore.service.api.call.ApiCall
import ru.raltenor.cardscore.service.api.call.MockResourceLoader
import ru.raltenor.cardscore.service.api.progress.ProgressReport
import ru.raltenor.cardscore.service.api.progress.TransactionProgressNotifier

/**
 * POST paths must not end one another, because findAnnotationForUri keeps the last method whose
 * path ends the URL; e.g. a new path user would also match .../data/user.
 */
interface CardsRetrofit {

    /**
     * Its params also default to defaultParams, so a ticket already stored is sent along with the
     * login and password.
     */
    @ApiCall(tag = "mock_ticket")
    @POST("auth/ticket")
    @FormUrlEncoded
    fun getTicket(
        @Field("login") login: String,
        @Field("password") password: String,
        @FieldMap params: MutableMap<String, String> = defaultParams
    ): Call<TicketResponse>

    @ApiCall(tag = "mock_user")
    @ProgressReport(progressId = 1021)
    @POST("data/user")
    @FormUrlEncoded
    fun getUser(@FieldMap params: MutableMap<String, String> = defaultParams): Call<User>

    @ApiCall(tag = "mock_balance")
    @ProgressReport(progressId = 110)
    @POST("data/card/balance")
    @FormUrlEncoded
    fun refreshBalance(
        @Field("cardId") cardId: Long,
        @FieldMap params: MutableMap<String, String> = defaultParams
    ): Call<Balance>

    /**
     * Unlike the others, this call names a resolver class instead of a tag and a notifier class
     * instead of a progress id.
     */
    @ApiCall(handler = MockResourceLoader::class)
    @POST("data/card/operations")
    @FormUrlEncoded
    @ProgressReport(handler = TransactionProgressNotifier::class)
    fun getTransactions(
        @Field("cardId") cardId: Long,
        @Field("dateFrom") dateFrom: String? = null,
        @Field("dateTo") dateTo: String? = null,
        @FieldMap params: MutableMap<String, String> = defaultParams
    ): Call<TransactionsResponse>

    /**
     * Several endpoints share the mock_base tag and a BaseResponse reply but each has its own
     * progressId, from 105 to 109.
     */
    @ApiCall(tag = "mock_base")
    @ProgressReport(progressId = 108)
    @POST("auth/change_pass")
    @FormUrlEncoded
    fun changePassword(
        @Field("oldPass") oldPass: String,
        @Field("newPass") newPass: String,
        @FieldMap params: MutableMap<String, String> = defaultParams
    ): Call<BaseResponse>

    @ApiCall(tag = "mock_base")
    @ProgressReport(progressId = 107)
    @POST("auth/rename")
    @FormUrlEncoded
    fun rename(
        @Field("newName") newName: String,
        @Field("password") password: String,
        @FieldMap params: MutableMap<String, String> = defaultParams
    ): Call<BaseResponse>

    /**
     * The login argument is sent under the field name newName, the same field name rename uses.
     */
    @ApiCall(tag = "mock_base")
    @ProgressReport(progressId = 109)
    @POST("auth/change_login_and_pass")
    @FormUrlEncoded
    fun updateCredentials(
        @Field("newName") login: String,
        @Field("newPass") password: String,
        @FieldMap params: MutableMap<String, String> = defaultParams
    ): Call<BaseResponse>

    /**
     * appType defaults to android, so callers usually pass only the token.
     */
    @ApiCall(tag = "mock_base")
    @ProgressReport(progressId = 105)
    @POST("push/subscribe")
    @FormUrlEncoded
    fun pushSubscribe(
        @Field("token") token: String,
        @Field("app_type") appType: String = "android",
        @FieldMap params: MutableMap<String, String> = defaultParams
    ): Call<BaseResponse>

    @ApiCall(tag = "mock_base")
    @ProgressReport(progressId = 106)
    @POST("push/unsubscribe")
    @FormUrlEncoded
    fun pushUnsubscribe(@FieldMap params: MutableMap<String, String> = defaultParams): Call<BaseResponse>

    /**
     * Like getTicket it has no ProgressReport, so findAnnotationForUri returns null when asked for
     * that annotation here.
     */
    @ApiCall(tag = "mock_base")
    @POST("auth/update_session_expire_date")
    @FormUrlEncoded
    fun updateSession(@FieldMap params: MutableMap<String, String> = defaultParams): Call<BaseResponse>

    companion object {
        val useMock = false
    }
}
