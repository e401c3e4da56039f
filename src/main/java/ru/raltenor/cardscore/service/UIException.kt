/*
 * Turns failures into user-facing errors that carry a code and a session-expired flag.
 * resolveMessage prefers the server's description and otherwise uses the chosen string resource.
 */
package ru.raltenor.cardscore.service

import android.content.Context
import ru.raltenor.cardscore.R
import ru.raltenor.cardscore.model.BaseResponse
import java.net.SocketTimeoutException
import java.net.UnknownHostException

class UIException : Exception {
    constructor() {
        this.errorCode = 1
    }

    constructor(t: Throwable) : super(t) {
        errorCode = 1
        // Timeouts and unknown hosts both map to the no-connection text; any other cause gets the
        // generic error.
        messageResId =
                if (t is SocketTimeoutException) R.string.net_soedineniya_s_serverom
                else if (t is UnknownHostException) R.string.net_soedineniya_s_serverom
                else R.string.v_prilozhenii_proizoshla_ohibka
    }

    constructor(response: BaseResponse?) :
            super("errorCode: ${response?.errorCode}, errorDesc: ${response?.errorDesc}"
    ) {
        // Code 1010 marks an expired session. A null response gives code 1 and no description.
        sessionExpired = response?.errorCode == 1010
        errorDesc = response?.errorDesc
        errorCode = response?.errorCode ?: 1
        messageResId = R.string.oshibka_servera
    }

    /**
     * The no-argument constructor keeps this default. The others overwrite it, since constructor
     * bodies run after property initializers.
     */
    private var messageResId: Int = R.string.v_prilozhenii_proizoshla_ohibka
    val errorCode: Int
    var sessionExpired: Boolean=false
        private set
    private var errorDesc:String?=null

    fun resolveMessage(context: Context) = errorDesc ?: context.getString(messageResId)
}
