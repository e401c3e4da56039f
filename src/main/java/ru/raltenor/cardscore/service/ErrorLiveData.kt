/*
 * Routes UIExceptions through one shared keyed stream: postError logs each error and then
 * dispatches it, and observers choose errors by error code.
 */
package ru.raltenor.cardscore.service

import android.arch.lifecycle.LifecycleOwner
import android.arch.lifecycle.Observer
import ru.raltenor.core.util.log

class ErrorLiveData private constructor() : KeyedLiveData<Int, UIException>() {

    companion object {
        private val INSTANCE = ErrorLiveData()

        fun postError(value: UIException) {
            value.log()
            INSTANCE.dispatch(value)
        }

        fun observeErrors(owner: LifecycleOwner, observer: Observer<UIException>, errorCode: Int = 1) {
            INSTANCE.observe(owner, observer, errorCode)
        }
    }

    private val errorCodeSelector = ErrorCodeSelector

    override fun keySelector(): (UIException) -> Int = errorCodeSelector

    /**
     * Key 1 matches any error, so observeErrors with its default code receives every error; any
     * other key must equal the error's errorCode.
     */
    override fun keyMatches(t: UIException, key: Int): Boolean = key == 1 || super.keyMatches(t, key)

    private object ErrorCodeSelector : (UIException) -> Int {
        override fun invoke(error: UIException): Int = error.errorCode
    }
}
