/*
 * Serves both as an operation from the server and as a stored row; transactionId stays null until
 * an insert generates it. As a data class with an Array property, equals and hashCode compare
 * details by array identity. Two copies holding equal but separate arrays therefore differ.
 */
package ru.raltenor.cardscore.model

import android.arch.persistence.room.Entity
import android.arch.persistence.room.PrimaryKey
import ru.raltenor.cardscore.R
import java.util.Date

/**
 * One card operation, also a row of the CardTransaction table (see CardsCoreRoom_Impl).
 * A negative amount is an expense. details are the operation's commissions; typeInternal is the
 * group the server listed it in (typeDone, typeAuth or typeCancel).
 */
@Entity
data class CardTransaction(
        @PrimaryKey(autoGenerate = true) var transactionId: Long? = null,
        var date: Date? = null,
        var description: String? = null,
        var amount: Double? = null,
        var balance: Double? = null,
        var code: String? = null,
        var bonus: Boolean? = null,
        var details: Array<CardTransaction> = emptyArray(),
        var typeInternal: Int? = null
) {
    /**
     * typeAuth and typeCancel get their own icons; typeDone, null and any other value, such as 7,
     * get the done icon.
     */
    val typeIcon: Int
        get() = when (typeInternal) {
            typeAuth -> R.drawable.ic_operation_auth
            typeCancel -> R.drawable.ic_operation_cancel
            else -> R.drawable.ic_operation_done
        }

    companion object {
        const val typeDone = 0
        const val typeAuth = 1
        const val typeCancel = 2
    }
}
