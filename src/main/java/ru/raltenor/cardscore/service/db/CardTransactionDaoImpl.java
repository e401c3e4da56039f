/*
 * Maps CardTransaction objects to and from the CardTransaction table of a Room database. Writes go
 * through a reusable insertion adapter, which inserts or replaces each batch in one transaction,
 * and through a shared delete statement. Reads come back as a paged DataSource factory filtered by
 * type and an inclusive date range. Dates and details pass through the single converters instance
 * on both paths, so a write and a later read use the same mapping. Nullable wrapper fields are
 * bound as SQL NULL rather than unboxed.
 */
package ru.raltenor.cardscore.service.db;

import android.arch.paging.DataSource;
import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.arch.persistence.room.paging.LimitOffsetDataSource;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.raltenor.cardscore.model.CardTransaction;

public class CardTransactionDaoImpl implements CardTransactionDao {
  private final RoomDatabase __database;

  /**
   * Built once in the constructor, it binds each entity's nine fields in the column order of its
   * INSERT statement, so the placeholder indexes 1 to 9 must stay in step with that column list.
   */
  private final EntityInsertionAdapter __insertionAdapterOfCardTransaction;

  /**
   * Does the Date to Long and details to JSON mapping, and the same instance serves reads and writes.
   */
  private final TransactionConverters converters = new TransactionConverters();

  private final SharedSQLiteStatement __deleteStatement;

  public CardTransactionDaoImpl(RoomDatabase __db) {
    this.__database = __db;
    this.__insertionAdapterOfCardTransaction = new EntityInsertionAdapter<CardTransaction>(__db) {
      @Override
      public String createQuery() {
        // INSERT OR REPLACE overwrites a row whose transactionId already exists instead of
        // rejecting it. A null id binds NULL, and SQLite's AUTOINCREMENT key then assigns a new
        // id.
        return "INSERT OR REPLACE INTO `CardTransaction`(`transactionId`,`date`,`description`,`amount`,`balance`,`code`,`bonus`,`details`,`typeInternal`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CardTransaction value) {
        if (value.getTransactionId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getTransactionId());
        }
        final Long _tmp;
        _tmp = converters.toTimestamp(value.getDate());
        if (_tmp == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, _tmp);
        }
        if (value.getDescription() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getDescription());
        }
        if (value.getAmount() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindDouble(4, value.getAmount());
        }
        if (value.getBalance() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindDouble(5, value.getBalance());
        }
        if (value.getCode() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getCode());
        }
        final Integer _tmp_1;
        // Stores the Boolean as an integer: true becomes 1, false becomes 0, and null stays null.
        // This matches the read side, which treats any nonzero value as true.
        _tmp_1 = value.getBonus() == null ? null : value.getBonus() ? 1 : 0;
        if (_tmp_1 == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, _tmp_1);
        }
        final String _tmp_2;
        _tmp_2 = converters.toJson(value.getDetails());
        if (_tmp_2 == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, _tmp_2);
        }
        if (value.getTypeInternal() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindLong(9, value.getTypeInternal());
        }
      }
    };
    // The single delete statement is handed out by acquire and must be released after use so that
    // later calls can reuse it.
    this.__deleteStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM CardTransaction";
        return _query;
      }
    };
  }

  @Override
  public void insertAll(CardTransaction[] cardTransactions) {
    // Every row in the array is written in one transaction. If any insert throws,
    // setTransactionSuccessful is skipped and endTransaction rolls back all the rows.
    __database.beginTransaction();
    try {
      __insertionAdapterOfCardTransaction.insert(cardTransactions);
      __database.setTransactionSuccessful();
    } finally {
      __database.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    // The statement is released in the finally block after the transaction ends, so it is returned
    // even when the delete throws.
    final SupportSQLiteStatement _stmt = __deleteStatement.acquire();
    __database.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __database.setTransactionSuccessful();
    } finally {
      __database.endTransaction();
      __deleteStatement.release(_stmt);
    }
  }

  @Override
  public DataSource.Factory<Integer, CardTransaction> queryByTypeAndDateRange(int type, Date from,
      Date to) {
    // Both date bounds are inclusive. A null from or to binds NULL, and a comparison with NULL is
    // never true in SQL, so such a call yields no rows.
    final String _sql = "select * from CardTransaction where typeInternal = ? and date >= ? and date <= ?";
    // The query is bound once here and shared by every data source the factory creates. Each page,
    // and each recreated source, therefore runs with the same type and dates.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, type);
    _argIndex = 2;
    final Long _tmp;
    _tmp = converters.toTimestamp(from);
    if (_tmp == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, _tmp);
    }
    _argIndex = 3;
    final Long _tmp_1;
    _tmp_1 = converters.toTimestamp(to);
    if (_tmp_1 == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, _tmp_1);
    }
    return new DataSource.Factory<Integer, CardTransaction>() {
      @Override
      public LimitOffsetDataSource<CardTransaction> create() {
        // Passing the table name makes the data source watch CardTransaction. A write to that
        // table invalidates the source, and the paging layer then obtains a fresh one through
        // create.
        return new LimitOffsetDataSource<CardTransaction>(__database, _statement, false, "CardTransaction") {
          @Override
          protected List<CardTransaction> convertRows(Cursor cursor) {
            // Column positions are looked up by name once per batch of rows rather than once per
            // row. A missing column throws instead of reading the wrong one.
            final int _cursorIndexOfTransactionId = cursor.getColumnIndexOrThrow("transactionId");
            final int _cursorIndexOfDate = cursor.getColumnIndexOrThrow("date");
            final int _cursorIndexOfDescription = cursor.getColumnIndexOrThrow("description");
            final int _cursorIndexOfAmount = cursor.getColumnIndexOrThrow("amount");
            final int _cursorIndexOfBalance = cursor.getColumnIndexOrThrow("balance");
            final int _cursorIndexOfCode = cursor.getColumnIndexOrThrow("code");
            final int _cursorIndexOfBonus = cursor.getColumnIndexOrThrow("bonus");
            final int _cursorIndexOfDetails = cursor.getColumnIndexOrThrow("details");
            final int _cursorIndexOfTypeInternal = cursor.getColumnIndexOrThrow("typeInternal");
            final List<CardTransaction> _result = new ArrayList<CardTransaction>(cursor.getCount());
            while(cursor.moveToNext()) {
              final CardTransaction _item;
              final Long _tmpTransactionId;
              if (cursor.isNull(_cursorIndexOfTransactionId)) {
                _tmpTransactionId = null;
              } else {
                _tmpTransactionId = cursor.getLong(_cursorIndexOfTransactionId);
              }
              final Long _tmp;
              if (cursor.isNull(_cursorIndexOfDate)) {
                _tmp = null;
              } else {
                _tmp = cursor.getLong(_cursorIndexOfDate);
              }
              final Date _tmpDate;
              _tmpDate = converters.toDate(_tmp);
              final String _tmpDescription;
              // getString returns null for a NULL cell, so text columns need no isNull check. The
              // numeric columns need one because getLong, getInt and getDouble cannot return null.
              _tmpDescription = cursor.getString(_cursorIndexOfDescription);
              final Double _tmpAmount;
              if (cursor.isNull(_cursorIndexOfAmount)) {
                _tmpAmount = null;
              } else {
                _tmpAmount = cursor.getDouble(_cursorIndexOfAmount);
              }
              final Double _tmpBalance;
              if (cursor.isNull(_cursorIndexOfBalance)) {
                _tmpBalance = null;
              } else {
                _tmpBalance = cursor.getDouble(_cursorIndexOfBalance);
              }
              final String _tmpCode;
              _tmpCode = cursor.getString(_cursorIndexOfCode);
              final Integer _tmp_1;
              if (cursor.isNull(_cursorIndexOfBonus)) {
                _tmp_1 = null;
              } else {
                _tmp_1 = cursor.getInt(_cursorIndexOfBonus);
              }
              final Boolean _tmpBonus;
              // Any nonzero stored value reads back as true: for example, 1 gives true, 0 gives
              // false and NULL gives null.
              _tmpBonus = _tmp_1 == null ? null : _tmp_1 != 0;
              final String _tmp_2;
              _tmp_2 = cursor.getString(_cursorIndexOfDetails);
              final CardTransaction[] _tmpDetails;
              _tmpDetails = converters.fromJson(_tmp_2);
              final Integer _tmpTypeInternal;
              if (cursor.isNull(_cursorIndexOfTypeInternal)) {
                _tmpTypeInternal = null;
              } else {
                _tmpTypeInternal = cursor.getInt(_cursorIndexOfTypeInternal);
              }
              // Each entity is filled through setters only after all its columns are read, and
              // rows are appended in cursor order, so the list keeps the query's row order.
              _item = new CardTransaction();
              _item.setTransactionId(_tmpTransactionId);
              _item.setDate(_tmpDate);
              _item.setDescription(_tmpDescription);
              _item.setAmount(_tmpAmount);
              _item.setBalance(_tmpBalance);
              _item.setCode(_tmpCode);
              _item.setBonus(_tmpBonus);
              _item.setDetails(_tmpDetails);
              _item.setTypeInternal(_tmpTypeInternal);
              _result.add(_item);
            }
            return _result;
          }
        };
      }
    };
  }
}
