/*
 * Sends login rename and password change requests through the injected API client. Each call
 * returns a fresh LiveData that receives the server response. Only a success handler is passed to
 * either call. On a successful rename, the stored user and the last login are updated before the
 * response is posted.
 */
package ru.raltenor.cardscore.viewmodel

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel
import javax.inject.Inject
import ru.raltenor.cardscore.di.ComponentHolder
import ru.raltenor.cardscore.model.BaseResponse
import ru.raltenor.cardscore.model.User
import ru.raltenor.cardscore.service.AppPreferences
import ru.raltenor.cardscore.service.api.ApiCallback
import ru.raltenor.cardscore.service.api.CardsRetrofit
import ru.raltenor.core.util.postToMain

class SettingsViewModel : ViewModel() {

    @Inject
    lateinit var retrofit: CardsRetrofit
    @Inject
    lateinit var preferences: AppPreferences

    init {
        ComponentHolder.appComponent().inject(this)
    }

    fun renameLogin(login: String, password: String): LiveData<BaseResponse> {
        val liveData = MutableLiveData<BaseResponse>()
        retrofit.rename(login, password)
                .enqueue(ApiCallback(successHandler = { response ->
                    this.postToMain({
                        // The !! throws if no user is stored, so a rename assumes a signed-in
                        // user.
                        val user: User = preferences.userPref.value!!
                        user.login = login
                        preferences.lastLogin = login
                        // The modified user is assigned back so that observers of userPref see the
                        // new login.
                        preferences.userPref.value = user
                        // The response is posted after the preferences are written, so an observer
                        // reacting to it already reads the new login.
                        liveData.postValue(response)
                    })
                }))
        return liveData
    }

    fun changePassword(oldPass: String, newPass: String): LiveData<BaseResponse> {
        // A new LiveData is created per request, so callers must observe the instance this call
        // returns.
        val liveData = MutableLiveData<BaseResponse>()
        retrofit.changePassword(oldPass, newPass)
                .enqueue(ApiCallback(successHandler = {
                    liveData.postValue(it)
                }))
        return liveData
    }
}
