/*
 * Stores and loads Session entries in the history_table SQLite table through a Room database. The
 * constructor builds three statement adapters and one shared delete statement once, and the
 * methods reuse them. Each write method wraps its work in a transaction that commits only if the
 * call returns without throwing. Reads run SELECT queries and map each row back into a Session:
 * the item list passes through a StringListConverter, and the two flag columns are stored as 0 or
 * 1. observeAll returns LiveData that re-runs its query whenever history_table changes, while
 * getAllNow and getByIds query once and return arrays.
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
import androidx.room.util.StringUtil;

import androidx.sqlite.db.SupportSQLiteStatement;

import com.torrorex.calculythm.db.model.Session;
import com.torrorex.calculythm.db.populate.StringListConverter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public final class HistoryDaoImpl implements EntryDao {
  private final RoomDatabase database;

  private final EntityInsertionAdapter<Session> insertionAdapter;

  private final EntityDeletionOrUpdateAdapter<Session> deletionAdapter;

  private final EntityDeletionOrUpdateAdapter<Session> updateAdapter;

  /**
   * Compiled DELETE statement for clear(); acquire and release hand it out and take it back so
   * later calls can reuse it.
   */
  private final SharedSQLiteStatement clearAllStatement;

  /**
   * A single converter serves both directions. fromList turns a Session's items into the one
   * string stored in rawCalculation, and fromString rebuilds the list when rows are read back, so
   * the two must stay inverses for items to survive a round trip.
   */
  private final StringListConverter converter=new StringListConverter();

  public HistoryDaoImpl(RoomDatabase database) {
    this.database = database;
    this.insertionAdapter = new EntityInsertionAdapter<Session>(database) {
      @Override
      public String createQuery() {
        // nullif turns a position of 0 into NULL, so a Session with no position yet is inserted
        // without an explicit historyId, while a nonzero position writes that key. OR REPLACE
        // makes an insert whose key already exists overwrite the old row instead of failing.
        return "INSERT OR REPLACE INTO `history_table` (`historyId`,`rawCalculation`,`result`,`main_displayString`,`raw_displayString`,`calcIDs`,`varIDs`,`containsConv`,`containsExch`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, com.torrorex.calculythm.db.model.Session entity) {
        // Placeholder order follows the column list in createQuery: position, items, name,
        // subtitle, summary, icon, color, then the two flags. Changing one side without the other
        // shifts values into the wrong columns.
        statement.bindLong(1, entity.getPosition());
        final String _tmp;
        // A null result from the converter is stored as SQL NULL rather than as a string.
        _tmp = converter.fromList(entity.getItems());
        if (_tmp == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, _tmp);
        }
        // Absent strings are bound as SQL NULL, and the readers turn NULL back into null through
        // getString.
        if (entity.getName() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getName());
        }
        if (entity.getSubtitle() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getSubtitle());
        }
        if (entity.getSummary() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getSummary());
        }
        if (entity.getIcon() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getIcon());
        }
        if (entity.getColor() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getColor());
        }
        final int _tmp_1;
        // Booleans are stored as 1 for true and 0 for false; the readers treat any nonzero value
        // as true.
        _tmp_1 = entity.isExpanded() ? 1 : 0;
        statement.bindLong(8, _tmp_1);
        final int _tmp_2;
        _tmp_2 = entity.isLocked() ? 1 : 0;
        statement.bindLong(9, _tmp_2);
      }
    };
    this.deletionAdapter = new EntityDeletionOrUpdateAdapter<Session>(database) {
      @Override
      public String createQuery() {
        // Deletes match on historyId alone, so only the Session's position matters, and a position
        // that matches no row deletes nothing.
        return "DELETE FROM `history_table` WHERE `historyId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, com.torrorex.calculythm.db.model.Session entity) {
        statement.bindLong(1, entity.getPosition());
      }
    };
    this.updateAdapter = new EntityDeletionOrUpdateAdapter<Session>(database) {
      @Override
      public String createQuery() {
        // historyId appears both as a new value and in the WHERE clause, and both come from
        // getPosition. An update therefore rewrites the other columns of the row with that key but
        // never moves the row to another key. OR REPLACE resolves a uniqueness clash by removing
        // the conflicting row instead of aborting.
        return "UPDATE OR REPLACE `history_table` SET `historyId` = ?,`rawCalculation` = ?,`result` = ?,`main_displayString` = ?,`raw_displayString` = ?,`calcIDs` = ?,`varIDs` = ?,`containsConv` = ?,`containsExch` = ? WHERE `historyId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, com.torrorex.calculythm.db.model.Session entity) {
        statement.bindLong(1, entity.getPosition());
        final String _tmp;
        _tmp = converter.fromList(entity.getItems());
        if (_tmp == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, _tmp);
        }
        if (entity.getName() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getName());
        }
        if (entity.getSubtitle() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getSubtitle());
        }
        if (entity.getSummary() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getSummary());
        }
        if (entity.getIcon() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getIcon());
        }
        if (entity.getColor() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getColor());
        }
        final int _tmp_1;
        _tmp_1 = entity.isExpanded() ? 1 : 0;
        statement.bindLong(8, _tmp_1);
        final int _tmp_2;
        _tmp_2 = entity.isLocked() ? 1 : 0;
        statement.bindLong(9, _tmp_2);
        // The tenth placeholder is the WHERE key, the same position bound at index 1.
        statement.bindLong(10, entity.getPosition());
      }
    };
    this.clearAllStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM history_table";
        return _query;
      }
    };
  }

  @Override
  public long insert(final com.torrorex.calculythm.db.model.Session history) {
    // The begin, setTransactionSuccessful, end pattern means an exception from the adapter skips
    // the success mark, so endTransaction rolls the write back.
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      // The returned value is the row id SQLite reports for the inserted row, or -1 if the insert
      // failed.
      long _result = insertionAdapter.insertAndReturnId(history);
      database.setTransactionSuccessful();
      return _result;
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public void insertAll(final com.torrorex.calculythm.db.model.Session... histories) {
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      // All entries go through the same compiled statement inside one transaction, so either every
      // Session is written or, if one throws, none are.
      insertionAdapter.insert(histories);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public void delete(final com.torrorex.calculythm.db.model.Session history) {
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      deletionAdapter.handle(history);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public void deleteAll(final com.torrorex.calculythm.db.model.Session... histories) {
    // One transaction covers the whole batch, so a failure part-way leaves the table unchanged.
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      // Rows whose historyId matches a given entry are removed.
      deletionAdapter.handleMultiple(histories);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public void update(final com.torrorex.calculythm.db.model.Session history) {
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      updateAdapter.handle(history);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public void updateAll(final com.torrorex.calculythm.db.model.Session... histories) {
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      // As with deleteAll, the batch commits as a whole or not at all.
      updateAdapter.handleMultiple(histories);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public void clear() {
    database.assertNotSuspendingTransaction();
    // The statement is acquired before the transaction and released in the finally block after it
    // ends, so it goes back for reuse even when the delete throws.
    final SupportSQLiteStatement _stmt = clearAllStatement.acquire();
    database.beginTransaction();
    try {
      // Removes every row; on an empty table the statement simply affects zero rows.
      _stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
      clearAllStatement.release(_stmt);
    }
  }

  @Override
  public LiveData<List<com.torrorex.calculythm.db.model.Session>> observeAll() {
    final String _sql = "SELECT * FROM history_table";
    // The statement takes no arguments. It is acquired once and reused by every re-run of the
    // callable below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // createLiveData watches history_table through the invalidation tracker and runs the callable
    // again each time that table changes while the LiveData is observed. The false argument means
    // the query is not wrapped in a transaction.
    return database.getInvalidationTracker().createLiveData(new String[]{"history_table"}, false, new Callable<List<com.torrorex.calculythm.db.model.Session>>() {
      @Override
      public List<Session> call() {
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
          // Column indexes are looked up by name once per run, so the mapping does not depend on
          // the column order of SELECT *. A missing column throws IllegalArgumentException.
          final int _cursorIndexOfPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "historyId");
          final int _cursorIndexOfItems = CursorUtil.getColumnIndexOrThrow(_cursor, "rawCalculation");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "result");
          final int _cursorIndexOfSubtitle = CursorUtil.getColumnIndexOrThrow(_cursor, "main_displayString");
          final int _cursorIndexOfSummary = CursorUtil.getColumnIndexOrThrow(_cursor, "raw_displayString");
          final int _cursorIndexOfIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "calcIDs");
          final int _cursorIndexOfColor = CursorUtil.getColumnIndexOrThrow(_cursor, "varIDs");
          final int _cursorIndexOfIsExpanded = CursorUtil.getColumnIndexOrThrow(_cursor, "containsConv");
          final int _cursorIndexOfIsLocked = CursorUtil.getColumnIndexOrThrow(_cursor, "containsExch");
          // The list is pre-sized to the row count; an empty table yields an empty list, never
          // null.
          final List<com.torrorex.calculythm.db.model.Session> _result = new ArrayList<com.torrorex.calculythm.db.model.Session>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final com.torrorex.calculythm.db.model.Session _item;
            final ArrayList<String> _tmpItems;
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfItems);
            // The stored rawCalculation string goes back through the converter to rebuild the
            // items list.
            _tmpItems = converter.fromString(_tmp);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpSubtitle;
            _tmpSubtitle = _cursor.getString(_cursorIndexOfSubtitle);
            final String _tmpSummary;
            _tmpSummary = _cursor.getString(_cursorIndexOfSummary);
            final String _tmpIcon;
            _tmpIcon = _cursor.getString(_cursorIndexOfIcon);
            final String _tmpColor;
            _tmpColor = _cursor.getString(_cursorIndexOfColor);
            final boolean _tmpIsExpanded;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsExpanded);
            // Any nonzero stored value reads as true, and 0 reads as false.
            _tmpIsExpanded = _tmp_1 != 0;
            final boolean _tmpIsLocked;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfIsLocked);
            _tmpIsLocked = _tmp_2 != 0;
            // The constructor takes everything except the position, which is set afterwards from
            // the historyId column.
            _item = new com.torrorex.calculythm.db.model.Session(_tmpItems,_tmpName,_tmpSubtitle,_tmpSummary,_tmpIcon,_tmpColor,_tmpIsExpanded,_tmpIsLocked);
            final int _tmpPosition;
            _tmpPosition = _cursor.getInt(_cursorIndexOfPosition);
            _item.setPosition(_tmpPosition);
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor is closed after every run, but the statement stays acquired for the next
          // run.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Because every re-run reuses the query statement, it is released only when this callable
        // is finalized.
        _statement.release();
      }
    });
  }

  @Override
  public Session[] getAllNow() {
    final String _sql = "SELECT * FROM history_table";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // This is a blocking one-shot read, so the query runs on the caller's thread.
    database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      final int _cursorIndexOfPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "historyId");
      final int _cursorIndexOfItems = CursorUtil.getColumnIndexOrThrow(_cursor, "rawCalculation");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "result");
      final int _cursorIndexOfSubtitle = CursorUtil.getColumnIndexOrThrow(_cursor, "main_displayString");
      final int _cursorIndexOfSummary = CursorUtil.getColumnIndexOrThrow(_cursor, "raw_displayString");
      final int _cursorIndexOfIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "calcIDs");
      final int _cursorIndexOfColor = CursorUtil.getColumnIndexOrThrow(_cursor, "varIDs");
      final int _cursorIndexOfIsExpanded = CursorUtil.getColumnIndexOrThrow(_cursor, "containsConv");
      final int _cursorIndexOfIsLocked = CursorUtil.getColumnIndexOrThrow(_cursor, "containsExch");
      // The array length equals the cursor's row count, so _index never overruns, and an empty
      // table gives a zero-length array.
      final com.torrorex.calculythm.db.model.Session[] _result = new com.torrorex.calculythm.db.model.Session[_cursor.getCount()];
      int _index = 0;
      while(_cursor.moveToNext()) {
        final com.torrorex.calculythm.db.model.Session _item;
        final ArrayList<String> _tmpItems;
        final String _tmp;
        _tmp = _cursor.getString(_cursorIndexOfItems);
        _tmpItems = converter.fromString(_tmp);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final String _tmpSubtitle;
        _tmpSubtitle = _cursor.getString(_cursorIndexOfSubtitle);
        final String _tmpSummary;
        _tmpSummary = _cursor.getString(_cursorIndexOfSummary);
        final String _tmpIcon;
        _tmpIcon = _cursor.getString(_cursorIndexOfIcon);
        final String _tmpColor;
        _tmpColor = _cursor.getString(_cursorIndexOfColor);
        final boolean _tmpIsExpanded;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsExpanded);
        _tmpIsExpanded = _tmp_1 != 0;
        final boolean _tmpIsLocked;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfIsLocked);
        _tmpIsLocked = _tmp_2 != 0;
        _item = new com.torrorex.calculythm.db.model.Session(_tmpItems,_tmpName,_tmpSubtitle,_tmpSummary,_tmpIcon,_tmpColor,_tmpIsExpanded,_tmpIsLocked);
        final int _tmpPosition;
        _tmpPosition = _cursor.getInt(_cursorIndexOfPosition);
        _item.setPosition(_tmpPosition);
        _result[_index] = _item;
        _index ++;
      }
      return _result;
    } finally {
      // The cursor and the statement are both released here, even when a column lookup throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public com.torrorex.calculythm.db.model.Session[] getByIds(final List<Integer> Ids) {
    // The IN list gets one placeholder per id. For Ids [3, 7] the SQL becomes SELECT * FROM
    // history_table WHERE historyId IN (?,?), with 3 bound at index 1 and 7 at index 2.
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT ");
    _stringBuilder.append("*");
    _stringBuilder.append(" FROM history_table WHERE historyId IN (");
    // An empty list gives IN (), which SQLite accepts and which matches no row, so the result is
    // an empty array.
    final int _inputSize = Ids.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (Integer _item : Ids) {
      // A null id binds SQL NULL, which equals nothing in an IN test, so it matches no row.
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindLong(_argIndex, _item);
      }
      _argIndex ++;
    }
    database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      final int _cursorIndexOfPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "historyId");
      final int _cursorIndexOfItems = CursorUtil.getColumnIndexOrThrow(_cursor, "rawCalculation");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "result");
      final int _cursorIndexOfSubtitle = CursorUtil.getColumnIndexOrThrow(_cursor, "main_displayString");
      final int _cursorIndexOfSummary = CursorUtil.getColumnIndexOrThrow(_cursor, "raw_displayString");
      final int _cursorIndexOfIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "calcIDs");
      final int _cursorIndexOfColor = CursorUtil.getColumnIndexOrThrow(_cursor, "varIDs");
      final int _cursorIndexOfIsExpanded = CursorUtil.getColumnIndexOrThrow(_cursor, "containsConv");
      final int _cursorIndexOfIsLocked = CursorUtil.getColumnIndexOrThrow(_cursor, "containsExch");
      // Duplicate ids still return each matching row once, and with no ORDER BY the rows need not
      // follow the order of Ids. The array can therefore be shorter than Ids and ordered
      // differently.
      final com.torrorex.calculythm.db.model.Session[] _result = new com.torrorex.calculythm.db.model.Session[_cursor.getCount()];
      int _index = 0;
      while(_cursor.moveToNext()) {
        final com.torrorex.calculythm.db.model.Session _item_1;
        final ArrayList<String> _tmpItems;
        final String _tmp;
        _tmp = _cursor.getString(_cursorIndexOfItems);
        _tmpItems = converter.fromString(_tmp);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final String _tmpSubtitle;
        _tmpSubtitle = _cursor.getString(_cursorIndexOfSubtitle);
        final String _tmpSummary;
        _tmpSummary = _cursor.getString(_cursorIndexOfSummary);
        final String _tmpIcon;
        _tmpIcon = _cursor.getString(_cursorIndexOfIcon);
        final String _tmpColor;
        _tmpColor = _cursor.getString(_cursorIndexOfColor);
        final boolean _tmpIsExpanded;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsExpanded);
        _tmpIsExpanded = _tmp_1 != 0;
        final boolean _tmpIsLocked;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfIsLocked);
        _tmpIsLocked = _tmp_2 != 0;
        _item_1 = new com.torrorex.calculythm.db.model.Session(_tmpItems,_tmpName,_tmpSubtitle,_tmpSummary,_tmpIcon,_tmpColor,_tmpIsExpanded,_tmpIsLocked);
        final int _tmpPosition;
        _tmpPosition = _cursor.getInt(_cursorIndexOfPosition);
        _item_1.setPosition(_tmpPosition);
        _result[_index] = _item_1;
        _index ++;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
