/*
 * Reads and writes VariableEntity rows in the variables_table SQLite table through a Room
 * database, storing each variable as an id, a name and a value. Insert, delete and update each run
 * one prebuilt adapter statement inside a transaction that commits only if the adapter returns
 * normally. Queries list all rows, count rows that have a name, look up one row by id or by
 * case-insensitive name, or expose the table as LiveData that reloads whenever variables_table
 * changes.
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

import com.torrorex.calculythm.db.model.VariableEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public final class VariableDaoImpl implements VariableDao2 {
  private final RoomDatabase database;

  private final EntityInsertionAdapter<VariableEntity> insertionAdapter;

  private final EntityDeletionOrUpdateAdapter<VariableEntity> deletionAdapter;

  private final EntityDeletionOrUpdateAdapter<VariableEntity> updateAdapter;

  public VariableDaoImpl(RoomDatabase database) {
    this.database = database;
    this.insertionAdapter = new EntityInsertionAdapter<VariableEntity>(database) {
      @Override
      public String createQuery() {
        // nullif turns an id of 0 into NULL, so a new VariableEntity is inserted without an
        // explicit variableId. OR REPLACE lets a nonzero id that already exists overwrite that row
        // instead of failing.
        return "INSERT OR REPLACE INTO `variables_table` (`variableId`,`variableName`,`variableValue`) VALUES (nullif(?, 0),?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, VariableEntity entity) {
        // Binding order must match the column list: id, name, value. Absent strings become SQL
        // NULL.
        statement.bindLong(1, entity.getId());
        if (entity.getName() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getName());
        }
        if (entity.getValue() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getValue());
        }
      }
    };
    this.deletionAdapter = new EntityDeletionOrUpdateAdapter<VariableEntity>(database) {
      @Override
      public String createQuery() {
        // Only the entity's id is used, so a variable whose id matches no row deletes nothing.
        return "DELETE FROM `variables_table` WHERE `variableId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, VariableEntity entity) {
        statement.bindLong(1, entity.getId());
      }
    };
    this.updateAdapter = new EntityDeletionOrUpdateAdapter<VariableEntity>(database) {
      @Override
      public String createQuery() {
        // variableId is set to the same id it is matched on, so an update rewrites the name and
        // value of that row without changing its key.
        return "UPDATE OR REPLACE `variables_table` SET `variableId` = ?,`variableName` = ?,`variableValue` = ? WHERE `variableId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, VariableEntity entity) {
        statement.bindLong(1, entity.getId());
        if (entity.getName() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getName());
        }
        if (entity.getValue() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getValue());
        }
        // The fourth placeholder is the WHERE key, the same id bound at index 1.
        statement.bindLong(4, entity.getId());
      }
    };
    // The clear-all statement is created but never kept
    new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM variables_table";
        return _query;
      }
    };
  }

  @Override
  public long insert(final VariableEntity variable) {
    // An exception from the adapter skips setTransactionSuccessful, so endTransaction rolls the
    // write back.
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      // Returns the row id SQLite reports for the new row, or -1 if the insert failed.
      long _result = insertionAdapter.insertAndReturnId(variable);
      database.setTransactionSuccessful();
      return _result;
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public void delete(final VariableEntity variableEntity) {
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      deletionAdapter.handle(variableEntity);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public void update(final VariableEntity variableEntity) {
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      updateAdapter.handle(variableEntity);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public VariableEntity[] getAll() {
    final String _sql = "SELECT * FROM variables_table";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      final int _cursorIndexOfVariableId = CursorUtil.getColumnIndexOrThrow(_cursor, "variableId");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "variableName");
      final int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "variableValue");
      // The array is sized to the row count, so an empty table yields a zero-length array rather
      // than null.
      final VariableEntity[] _result = new VariableEntity[_cursor.getCount()];
      int _index = 0;
      while(_cursor.moveToNext()) {
        final VariableEntity _item;
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final String _tmpValue;
        _tmpValue = _cursor.getString(_cursorIndexOfValue);
        // The constructor takes only name and value, so the id is read from variableId and set
        // afterwards.
        _item = new VariableEntity(_tmpName,_tmpValue);
        final int _tmpVariableId;
        _tmpVariableId = _cursor.getInt(_cursorIndexOfVariableId);
        _item.setId(_tmpVariableId);
        _result[_index] = _item;
        _index ++;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int count() {
    // COUNT(variableName) skips rows whose name is NULL. Rows ('x', '1') and (NULL, '2') give 1,
    // not 2.
    final String _sql = "SELECT COUNT (variableName) FROM variables_table";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      final int _result;
      // An aggregate query returns one row even on an empty table, so an empty table yields 0 from
      // that row.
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
  public VariableEntity findById(final int id) {
    // LIMIT 1 stops at the first match. When no row has this id, the method returns null, which
    // callers must handle.
    final String _sql = "SELECT * FROM variables_table WHERE variableId = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    database.assertNotSuspendingTransaction();
    final VariableEntity _result;
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      final int _cursorIndexOfVariableId = CursorUtil.getColumnIndexOrThrow(_cursor, "variableId");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "variableName");
      final int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "variableValue");
      if(_cursor.moveToFirst()) {
        _result = new VariableEntity(_cursor.getString(_cursorIndexOfName),_cursor.getString(_cursorIndexOfValue));
        _result.setId(_cursor.getInt(_cursorIndexOfVariableId));
      }  else  {
        _result = null;
      }
    } finally {
      _cursor.close();
      _statement.release();
    }
    return _result;
  }

  @Override
  public VariableEntity findByName(final String name) {
    // COLLATE NOCASE ignores ASCII letter case, so findByName("PI") finds a row named "pi". If
    // several names differ only by case, LIMIT 1 returns whichever one SQLite reaches first.
    final String _sql = "SELECT * FROM variables_table WHERE variableName = ? COLLATE NOCASE LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null name binds NULL, and = NULL is never true in SQL, so the lookup returns null.
    if (name == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, name);
    }
    database.assertNotSuspendingTransaction();
    final VariableEntity _result;
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      final int _cursorIndexOfVariableId = CursorUtil.getColumnIndexOrThrow(_cursor, "variableId");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "variableName");
      final int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "variableValue");
      if(_cursor.moveToFirst()) {
        _result = new VariableEntity(_cursor.getString(_cursorIndexOfName),_cursor.getString(_cursorIndexOfValue));
        _result.setId(_cursor.getInt(_cursorIndexOfVariableId));
      }  else  {
        // No matching row gives null rather than an empty entity.
        _result = null;
      }
    } finally {
      _cursor.close();
      _statement.release();
    }
    return _result;
  }

  @Override
  public LiveData<List<VariableEntity>> observeAll() {
    final String _sql = "SELECT * FROM variables_table";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The query re-runs each time the invalidation tracker reports a change to variables_table
    // while the LiveData is observed. The statement is shared across runs, and each run closes its
    // own cursor.
    return database.getInvalidationTracker().createLiveData(new String[]{"variables_table"}, false, new Callable<List<VariableEntity>>() {
      @Override
      public List<VariableEntity> call() {
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
          final int _cursorIndexOfVariableId = CursorUtil.getColumnIndexOrThrow(_cursor, "variableId");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "variableName");
          final int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "variableValue");
          final List<VariableEntity> _result = new ArrayList<VariableEntity>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final VariableEntity _item;
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpValue;
            _tmpValue = _cursor.getString(_cursorIndexOfValue);
            _item = new VariableEntity(_tmpName,_tmpValue);
            final int _tmpVariableId;
            _tmpVariableId = _cursor.getInt(_cursorIndexOfVariableId);
            _item.setId(_tmpVariableId);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Because every re-run reuses the query statement, it is released only when the callable
        // is finalized.
        _statement.release();
      }
    });
  }
}
