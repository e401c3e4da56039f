/*
 * Room data-access interface for the CardTransaction table: a bulk insert that overwrites rows
 * with a clashing key, a full wipe, and a paged query by type and date range.
 */
package ru.raltenor.cardscore.service.db

import android.arch.paging.DataSource
import android.arch.persistence.room.Dao
import android.arch.persistence.room.Insert
import android.arch.persistence.room.OnConflictStrategy
import android.arch.persistence.room.Query
import ru.raltenor.cardscore.model.CardTransaction
import java.util.Date

@Dao
interface CardTransactionDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(transactions: Array<CardTransaction>)

    @Query("DELETE FROM CardTransaction")
    fun deleteAll()

    /**
     * Both date bounds are inclusive and reach SQL as epoch milliseconds through
     * TransactionConverters, so a row is returned when from <= date <= to.
     */
    @Query("select * from CardTransaction where typeInternal = :type and date >= :from and date <= :to")
    fun queryByTypeAndDateRange(type: Int, from: Date, to: Date): DataSource.Factory<Int, CardTransaction>
}
