/*
 * Declares the Room database holding only the CardTransaction table, registers
 * TransactionConverters for its Date and array values, and exposes the DAO; createDatabase opens
 * the database stored under the name in dbName.
 */
package ru.raltenor.cardscore.service.db

import android.arch.persistence.room.Database
import android.arch.persistence.room.Room
import android.arch.persistence.room.RoomDatabase
import android.arch.persistence.room.TypeConverters
import android.content.Context
import ru.raltenor.cardscore.model.CardTransaction

/**
 * Any change to CardTransaction's columns needs this version raised along with a migration or
 * fallback on the builder below.
 */
@Database(entities = [CardTransaction::class], version = 1, exportSchema = false)
@TypeConverters(TransactionConverters::class)
abstract class CardsCoreRoom : RoomDatabase() {
    abstract fun cardTransactionDao(): CardTransactionDao

    companion object {
        private val dbName = "CardsRoom"

        fun createDatabase(context: Context): CardsCoreRoom {
            // The builder does not allow main-thread queries, so DAO calls must run off the UI
            // thread.
            return Room.databaseBuilder(
                context,
                CardsCoreRoom::class.java,
                dbName
            ).build()
        }
    }
}
