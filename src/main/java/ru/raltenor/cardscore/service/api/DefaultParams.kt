/*
 * Holds the form fields sent on calls that omit params; writeTicket(null) removes the ticket
 * entry, any other value replaces it.
 */
package ru.raltenor.cardscore.service.api

// One map shared by all CardsRetrofit instances.
val CardsRetrofit.defaultParams: HashMap<String, String> by lazy {
    HashMap<String, String>()
}

fun CardsRetrofit.readTicket(): String? {
    return defaultParams["ticket"]
}

fun CardsRetrofit.writeTicket(ticket: String?) {
    if (ticket == null) {
        defaultParams.remove("ticket")
    } else {
        defaultParams.put("ticket", ticket)
    }
}
