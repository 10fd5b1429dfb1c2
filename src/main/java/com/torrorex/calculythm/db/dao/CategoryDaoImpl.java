/*
 * Maps rows of categories_table to Tag objects and back through a Room database. saveAll and
 * deleteAll write inside a transaction that commits only when the statement finishes without
 * throwing. count and getByName build a RoomSQLiteQuery, run it once on the calling thread through
 * DBUtil.query, and release it afterwards. getAllLive returns LiveData whose query Room reruns
 * when categories_table changes while the LiveData is observed. Every read copies the row's name
 * into a new Tag and then sets its id, so Tags read here carry their stored key.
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

import com.torrorex.calculythm.db.model.Tag;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Room-style data access for categories_table: rows map to Tag, with categoryId in the id and
 * categoryName in the name.
 */
public final class CategoryDaoImpl implements VariableDao {
  private final RoomDatabase database;

  /**
   * Reused by saveAll for every Tag it writes. It binds the id as parameter 1 and the name, or
   * NULL, as parameter 2.
   */
  private final EntityInsertionAdapter<Tag> insertionAdapter;

  /**
   * The reusable DELETE of every category row. deleteAll acquires it and must release it
   * afterwards so that later calls can get the compiled statement again.
   */
  private final SharedSQLiteStatement deleteAllStatement;

  public CategoryDaoImpl(RoomDatabase database) {
    this.database = database;
    this.insertionAdapter = new EntityInsertionAdapter<Tag>(database) {
      @Override
      public String createQuery() {
        // OR REPLACE lets a Tag whose id already exists overwrite that row. For example, saving id
        // 3 named X over an existing id 3 leaves one row, named X.
        return "INSERT OR REPLACE INTO `categories_table` (`categoryId`,`categoryName`) VALUES (nullif(?, 0),?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Tag value) {
        // The id is bound as the primary key, so a Tag whose id is 0 is inserted as a
        // new row rather than replacing one.
        stmt.bindLong(1, value.getId());
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
      }
    };
    new EntityDeletionOrUpdateAdapter<Tag>(database) {
      @Override
      public String createQuery() {
        return "DELETE FROM `categories_table` WHERE `categoryId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Tag value) {
        stmt.bindLong(1, value.getId());
      }
    };
    new EntityDeletionOrUpdateAdapter<Tag>(database) {
      @Override
      public String createQuery() {
        return "UPDATE OR REPLACE `categories_table` SET `categoryId` = ?,`categoryName` = ? WHERE `categoryId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Tag value) {
        stmt.bindLong(1, value.getId());
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        stmt.bindLong(3, value.getId());
      }
    };
    this.deleteAllStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM categories_table";
        return _query;
      }
    };
  }

  @Override
  public void saveAll(final Tag... categories) {
    this.database.assertNotSuspendingTransaction();
    // All Tags go into one transaction. If any insert throws, setTransactionSuccessful is skipped
    // and endTransaction rolls back every row written so far, so a call saves all of them or none.
    database.beginTransaction();
    try {
      insertionAdapter.insert(categories);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public int count() {
    // COUNT of a column counts only rows whose categoryName is not NULL, so three rows with one
    // null name give 2.
    final String _sql = "SELECT COUNT (categoryName) FROM categories_table";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    this.database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      final int _result;
      // An aggregate without GROUP BY yields exactly one row, so the 0 branch only covers an empty
      // cursor.
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      // The cursor and the pooled query are both released in finally, so they are freed even when
      // reading throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void deleteAll() {
    this.database.assertNotSuspendingTransaction();
    // The shared statement is acquired before the transaction and released in finally after the
    // transaction ends, so the same compiled DELETE stays available to later calls even if this
    // delete throws.
    final SupportSQLiteStatement _stmt = deleteAllStatement.acquire();
    database.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
      deleteAllStatement.release(_stmt);
    }
  }

  @Override
  public Tag getByName(final String name) {
    // There is no ORDER BY, so when several rows share the name, SQLite decides which one LIMIT 1
    // returns.
    final String _sql = "SELECT * FROM categories_table WHERE categoryName = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null name binds NULL, and categoryName = NULL is never true in SQL, so getByName(null)
    // returns null even if rows with a null name exist.
    if (name == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, name);
    }
    this.database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      // Columns are looked up by name, so their order in SELECT * does not matter, and a missing
      // column throws instead of reading the wrong value.
      final int _cursorIndexOfCategoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "categoryId");
      final int _cursorIndexOfCategoryName = CursorUtil.getColumnIndexOrThrow(_cursor, "categoryName");
      final Tag _result;
      if(_cursor.moveToFirst()) {
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfCategoryName);
        _result = new Tag(_tmpName);
        final int _tmpId;
        // The row id is copied back into the id, so the Tag can later be used for an
        // update or replace.
        _tmpId = _cursor.getInt(_cursorIndexOfCategoryId);
        _result.setId(_tmpId);
      } else {
        // When no row matches, the method returns null, so callers must check the result before
        // using the Tag.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public LiveData<List<Tag>> getAllLive() {
    final String _sql = "SELECT * FROM categories_table";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The statement is acquired once here and reused by every run of the callable. Passing false
    // means each run is not wrapped in a transaction.
    return this.database.getInvalidationTracker().createLiveData(new String[]{"categories_table"}, false, new Callable<List<Tag>>() {
      @Override
      public List<Tag> call() throws Exception {
        final Cursor _cursor = DBUtil.query(CategoryDaoImpl.this.database, _statement, false, null);
        try {
          final int _cursorIndexOfCategoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "categoryId");
          final int _cursorIndexOfCategoryName = CursorUtil.getColumnIndexOrThrow(_cursor, "categoryName");
          // The row count only presizes the list. An empty table gives an empty list, not null.
          final List<Tag> _result = new ArrayList<Tag>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Tag _item;
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfCategoryName);
            _item = new Tag(_tmpName);
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfCategoryId);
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
