/*
 * Supplies Room type converters: Date to and from epoch milliseconds with null passed through, and
 * CardTransaction arrays to and from Gson JSON text.
 */
package ru.raltenor.cardscore.service.db

import android.arch.persistence.room.TypeConverter
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import ru.raltenor.cardscore.model.CardTransaction
import java.util.Date

class TransactionConverters {
    private val gson: Gson = GsonBuilder().create()

    @TypeConverter
    fun toJson(transactions: Array<CardTransaction>): String = gson.toJson(transactions)

    @TypeConverter
    fun fromJson(jsonValue: String): Array<CardTransaction> = gson.fromJson(jsonValue, Array<CardTransaction>::class.java) ?: emptyArray()

    @TypeConverter
    fun toDate(time: Long?): Date? {
        return time?.let { Date(it) }
    }

    @TypeConverter
    fun toTimestamp(date: Date?): Long? {
        return date?.time
    }
}
