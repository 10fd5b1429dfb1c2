/*
 * Reads and writes Setting rows in exchrates_table through a Room database. insert and update each
 * run their whole batch in one transaction, using the insert-or-replace adapter or the update
 * adapter keyed on exchRateId. count and findByConstant query once on the calling thread. getAll
 * returns LiveData that Room rebuilds when exchrates_table changes while observed. Each row read
 * becomes a Setting built from constant, value and dateModified, with its id set afterwards, so a
 * Setting returned by findByConstant can be passed to update to change that same row.
 */
package com.torrorex.calculythm.db.dao;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.torrorex.calculythm.db.model.Setting;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Data access for exchrates_table: Setting id maps to exchRateId, constant to exchRateConstant,
 * value to exchRateValue and dateModified to dateModified.
 */
public final class ExchRateDaoImpl implements ExchRateDao {
  private final RoomDatabase database;

  /**
   * Reused by insert for each Setting. It binds four parameters per row, and string fields bind
   * NULL when absent.
   */
  private final EntityInsertionAdapter<Setting> insertionAdapter;

  /**
   * Used by update to rewrite all four columns of the row whose exchRateId equals the Setting's
   * id.
   */
  private final EntityDeletionOrUpdateAdapter<Setting> updateAdapter;

  public ExchRateDaoImpl(RoomDatabase database) {
    this.database = database;
    this.insertionAdapter = new EntityInsertionAdapter<Setting>(database) {
      @Override
      public String createQuery() {
        // An id of 0 becomes NULL so SQLite assigns the id; an existing id replaces that row
        // and keeps its key.
        return "INSERT OR REPLACE INTO `exchrates_table` (`exchRateId`,`exchRateConstant`,`exchRateValue`,`dateModified`) VALUES (nullif(?, 0),?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Setting value) {
        stmt.bindLong(1, value.getId());
        if (value.getConstant() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getConstant());
        }
        if (value.getValue() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getValue());
        }
        if (value.getDateModified() == null) {
          stmt.bindNull(4);
        } else {
          // dateModified is stored as text.
          stmt.bindString(4, value.getDateModified());
        }
      }
    };
    new EntityDeletionOrUpdateAdapter<Setting>(database) {
      @Override
      public String createQuery() {
        return "DELETE FROM `exchrates_table` WHERE `exchRateId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Setting value) {
        stmt.bindLong(1, value.getId());
      }
    };
    this.updateAdapter = new EntityDeletionOrUpdateAdapter<Setting>(database) {
      @Override
      public String createQuery() {
        // The id is set to itself, so the key stays fixed. With OR REPLACE, if the new values
        // break a uniqueness constraint, the conflicting row is deleted instead of the update
        // failing.
        return "UPDATE OR REPLACE `exchrates_table` SET `exchRateId` = ?,`exchRateConstant` = ?,`exchRateValue` = ?,`dateModified` = ? WHERE `exchRateId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Setting value) {
        stmt.bindLong(1, value.getId());
        if (value.getConstant() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getConstant());
        }
        if (value.getValue() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getValue());
        }
        if (value.getDateModified() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getDateModified());
        }
        // Parameter 5 is the WHERE key and repeats the id from parameter 1, so a Setting whose id
        // matches no row changes nothing.
        stmt.bindLong(5, value.getId());
      }
    };
    new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM exchrates_table";
        return _query;
      }
    };
  }

  @Override
  public void insert(final Setting... rates) {
    this.database.assertNotSuspendingTransaction();
    // The whole batch shares one transaction, so a failing insert rolls back the Settings written
    // before it in the same call.
    database.beginTransaction();
    try {
      insertionAdapter.insert(rates);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public int count() {
    // Counts only rows whose exchRateConstant is not NULL, so five rows with two null constants
    // give 3.
    final String _sql = "SELECT COUNT (exchRateConstant) FROM exchrates_table";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    this.database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      final int _result;
      // The aggregate always yields one row. The 0 branch covers only an empty cursor.
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void update(final Setting... settings) {
    this.database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      // handleMultiple runs the update once per Setting in array order, inside the transaction, so
      // a failure on one undoes the earlier updates too.
      updateAdapter.handleMultiple(settings);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public Setting findByConstant(final String key) {
    // Without ORDER BY, if several rows share a constant, SQLite picks which one LIMIT 1 returns.
    final String _sql = "SELECT * FROM exchrates_table WHERE exchRateConstant = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null key binds NULL, which never satisfies = in SQL, so findByConstant(null) returns null.
    if (key == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, key);
    }
    this.database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      // Columns are looked up by name, so their order in SELECT * does not matter, and a missing
      // column throws.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "exchRateId");
      final int _cursorIndexOfConstant = CursorUtil.getColumnIndexOrThrow(_cursor, "exchRateConstant");
      final int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "exchRateValue");
      final int _cursorIndexOfDateModified = CursorUtil.getColumnIndexOrThrow(_cursor, "dateModified");
      final Setting _result;
      if(_cursor.moveToFirst()) {
        final String _tmpConstant;
        _tmpConstant = _cursor.getString(_cursorIndexOfConstant);
        final String _tmpValue;
        _tmpValue = _cursor.getString(_cursorIndexOfValue);
        final String _tmpDateModified;
        _tmpDateModified = _cursor.getString(_cursorIndexOfDateModified);
        // The id is set after construction because the constructor takes only constant, value and
        // dateModified.
        _result = new Setting(_tmpConstant,_tmpValue,_tmpDateModified);
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _result.setId(_tmpId);
      } else {
        // When no row has the constant, the method returns null, so callers must check before
        // using the Setting.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public LiveData<List<Setting>> getAll() {
    final String _sql = "SELECT * FROM exchrates_table";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The query is acquired once and reused by every run of the callable. Passing false means the
    // runs are not wrapped in a transaction.
    return this.database.getInvalidationTracker().createLiveData(new String[]{"exchrates_table"}, false, new Callable<List<Setting>>() {
      @Override
      public List<Setting> call() throws Exception {
        final Cursor _cursor = DBUtil.query(ExchRateDaoImpl.this.database, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "exchRateId");
          final int _cursorIndexOfConstant = CursorUtil.getColumnIndexOrThrow(_cursor, "exchRateConstant");
          final int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "exchRateValue");
          final int _cursorIndexOfDateModified = CursorUtil.getColumnIndexOrThrow(_cursor, "dateModified");
          // getCount only presizes the list. An empty table yields an empty list.
          final List<Setting> _result = new ArrayList<Setting>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Setting _item;
            final String _tmpConstant;
            _tmpConstant = _cursor.getString(_cursorIndexOfConstant);
            final String _tmpValue;
            _tmpValue = _cursor.getString(_cursorIndexOfValue);
            final String _tmpDateModified;
            _tmpDateModified = _cursor.getString(_cursorIndexOfDateModified);
            _item = new Setting(_tmpConstant,_tmpValue,_tmpDateModified);
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            _item.setId(_tmpId);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The query is released only once the callable itself is collected
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }
}
