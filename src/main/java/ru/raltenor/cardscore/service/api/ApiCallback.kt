/*
 * Adapts a Retrofit callback into optional success and error lambdas. A reply counts as success
 * only if it is HTTP-successful, has a body and that body reports no error. Every other outcome
 * becomes a UIException, which is posted to ErrorLiveData and then passed to errorHandler.
 */
package ru.raltenor.cardscore.service.api

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import ru.raltenor.cardscore.model.BaseResponse
import ru.raltenor.cardscore.service.ErrorLiveData
import ru.raltenor.cardscore.service.UIException

open class ApiCallback<T : BaseResponse>(
    private val errorHandler: ((UIException) -> Unit)? = null,
    private val successHandler: ((T) -> Unit)? = null
) : Callback<T> {

    override fun onResponse(call: Call<T>?, response: Response<T>) {
        val body = response.body()
        if (response.isSuccessful && body != null && !body.hasError()) {
            successHandler?.invoke(body)
        } else {
            // Routing through onFailure keeps one error path for subclasses; body is null here on
            // a non-2xx reply.
            onFailure(call, UIException(body))
        }
    }

    override fun onFailure(call: Call<T>?, throwable: Throwable?) {
        val e = when (throwable) {
            null -> UIException()
            is UIException -> throwable
            else -> UIException(throwable)
        }
        ErrorLiveData.postError(e)
        errorHandler?.invoke(e)
    }
}
