/*
 * Supplies the concrete Room database behind the card transaction DAO. It creates and validates
 * the single CardTransaction table, wires up the open helper and hands out one shared DAO
 * instance. The open helper's callbacks drive setup: onOpen records the opened database and starts
 * the invalidation tracker. That tracker is what lets the DAO's paged queries refresh when the
 * table changes.
 */
package ru.raltenor.cardscore.service.db;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import java.util.HashMap;
import java.util.HashSet;

public class CardsCoreRoom_Impl extends CardsCoreRoom {
  private volatile CardTransactionDao _cardTransactionDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // RoomOpenHelper compares the identity hash stored in room_master_table with the one passed
    // here, and the delegate describes schema version 1.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("CREATE TABLE IF NOT EXISTS `CardTransaction` (`transactionId` INTEGER PRIMARY KEY AUTOINCREMENT, `date` INTEGER, `description` TEXT, `amount` REAL, `balance` REAL, `code` TEXT, `bonus` INTEGER, `details` TEXT NOT NULL, `typeInternal` INTEGER)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Row 42 holds the identity hash that later opens check, to detect a stored schema that no
        // longer matches this code.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"55a4ea617ae89a196c31b0ec7138ee82\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `CardTransaction`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // Callbacks registered on the database run only after the tables exist; a null list means
        // none were registered.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The database reference and invalidation tracker are set before the registered onOpen
        // callbacks run, so those callbacks can already query and observe changes.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsCardTransaction = new HashMap<String, TableInfo.Column>(9);
        // The Column arguments are name, SQL type, not-null flag and primary key position. Here
        // transactionId is key position 1 and details is the only NOT NULL column, matching the
        // CREATE TABLE statement.
        _columnsCardTransaction.put("transactionId", new TableInfo.Column("transactionId", "INTEGER", false, 1));
        _columnsCardTransaction.put("date", new TableInfo.Column("date", "INTEGER", false, 0));
        _columnsCardTransaction.put("description", new TableInfo.Column("description", "TEXT", false, 0));
        _columnsCardTransaction.put("amount", new TableInfo.Column("amount", "REAL", false, 0));
        _columnsCardTransaction.put("balance", new TableInfo.Column("balance", "REAL", false, 0));
        _columnsCardTransaction.put("code", new TableInfo.Column("code", "TEXT", false, 0));
        _columnsCardTransaction.put("bonus", new TableInfo.Column("bonus", "INTEGER", false, 0));
        _columnsCardTransaction.put("details", new TableInfo.Column("details", "TEXT", true, 0));
        _columnsCardTransaction.put("typeInternal", new TableInfo.Column("typeInternal", "INTEGER", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCardTransaction = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCardTransaction = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCardTransaction = new TableInfo("CardTransaction", _columnsCardTransaction, _foreignKeysCardTransaction, _indicesCardTransaction);
        final TableInfo _existingCardTransaction = TableInfo.read(_db, "CardTransaction");
        // After a migration the real table must match this description exactly, including its
        // foreign keys and indices, both of which are empty. Any difference throws, with the
        // expected and found forms printed.
        if (! _infoCardTransaction.equals(_existingCardTransaction)) {
          throw new IllegalStateException("Migration didn't properly handle CardTransaction(ru.raltenor.cardscore.model.CardTransaction).\n"
                  + " Expected:\n" + _infoCardTransaction + "\n"
                  + " Found:\n" + _existingCardTransaction);
        }
      }
    }, "55a4ea617ae89a196c31b0ec7138ee82");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  public void clearAllTables() {
    // Room 1.1 asks every database for this; nothing here calls it. It empties the one table.
    super.assertNotMainThread();
    // The delete runs in a transaction ended in the finally block, so a failure rolls it back
    // instead of leaving the table partly emptied.
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `CardTransaction`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
    }
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Only the CardTransaction table is observed, which is the same table name the DAO's paged
    // source registers for.
    return new InvalidationTracker(this, "CardTransaction");
  }

  @Override
  public CardTransactionDao cardTransactionDao() {
    // Double-checked locking: the volatile field lets the fast path skip the lock once the DAO is
    // set. The recheck inside the lock stops two threads from building two DAOs.
    if (_cardTransactionDao != null) {
      return _cardTransactionDao;
    } else {
      synchronized(this) {
        if(_cardTransactionDao == null) {
          _cardTransactionDao = new CardTransactionDaoImpl(this);
        }
        return _cardTransactionDao;
      }
    }
  }
}
