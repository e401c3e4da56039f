/*
 * Serves mock transaction JSON. It chooses a raw resource name from two things: the first form
 * field's name, and whether the second field's value is lastTransaction. A first name that is not
 * listed always gets mock_transactions_next.
 */
package ru.raltenor.cardscore.service.api.call

import android.content.Context
import java.io.InputStream
import okhttp3.FormBody
import okhttp3.Request

class MockResourceLoader(private val context: Context) : StreamProvider {

    override fun open(request: Request): InputStream {
        // Needs a form body with at least two fields. Any other body fails the cast or the index.
        val form = request.body() as FormBody
        var jsonResName = if(form.name(0) == "34" && form.value(1) != "lastTransaction") {
            "mock_transactions_1"
        } else if(form.name(0) == "34" && form.value(1) == "lastTransaction"){
            "mock_transactions_empty"
        } else if(form.name(0) == "5215069951" && form.value(1) != "lastTransaction") {
            "mock_transactions"
        } else if(form.name(0) == "5215069951" && form.value(1) == "lastTransaction"){
            "mock_transactions_empty"
        } else {
            "mock_transactions_next"
        }

        val id = context.resources.getIdentifier(jsonResName, "raw", context.packageName)
        return context.resources.openRawResource(id)
    }
}
