/*
 * needNewPwd defaults to false, unlike login and card, which stay null when absent.
 */
package ru.raltenor.cardscore.model

/**
 * data/user: the logged-in user, stored encrypted in the preferences. needNewPwd asks for new
 * credentials before the main screen.
 */
class User : BaseResponse() {
    var login: String? = null
    var needNewPwd: Boolean = false
    var card: Card? = null
}
