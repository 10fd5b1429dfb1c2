/*
 * Stores and reads Preset rows in converters_table through a Room database. saveAll writes every
 * Preset in one transaction with an insert-or-replace keyed on converterId, and count reads once
 * on the calling thread. getAllLive and getLiveConversionsFor return LiveData whose query Room
 * reruns when converters_table changes while observed. Both live queries build a Preset the same
 * way: the four data columns go to the constructor and converterId is set afterwards with setId.
 * The category_id column holds the Preset's categoryId, which getLiveConversionsFor filters on.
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

import com.torrorex.calculythm.db.model.Preset;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Data access for converters_table: Preset's id holds converterId and categoryId holds category_id.
 */
public final class ConverterDaoImpl implements ConversionDao {
  /**
   * Every query and write of this DAO, live or not, runs against this database.
   */
  private final RoomDatabase database;

  /**
   * Reused by saveAll for every Preset. It binds five parameters per row.
   */
  private final EntityInsertionAdapter<Preset> insertionAdapter;

  public ConverterDaoImpl(RoomDatabase database) {
    this.database = database;
    this.insertionAdapter = new EntityInsertionAdapter<Preset>(database) {
      @Override
      public String createQuery() {
        // An id of 0 becomes NULL through nullif, so a new id is generated; a nonzero id
        // replaces the existing row.
        return "INSERT OR REPLACE INTO `converters_table` (`converterId`,`category_id`,`categoryName`,`converterName`,`converterValue`) VALUES (nullif(?, 0),?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Preset value) {
        // Parameter order must match the column list: id, categoryId, categoryName, converterName,
        // converterValue.
        stmt.bindLong(1, value.getId());
        // categoryId is bound directly as a number, so it is never NULL. The three string fields
        // bind NULL when absent.
        stmt.bindLong(2, value.getCategoryId());
        if (value.getCategoryName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getCategoryName());
        }
        if (value.getConverterName() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getConverterName());
        }
        if (value.getConverterValue() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getConverterValue());
        }
      }
    };
    new EntityDeletionOrUpdateAdapter<Preset>(database) {
      @Override
      public String createQuery() {
        return "DELETE FROM `converters_table` WHERE `converterId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Preset value) {
        stmt.bindLong(1, value.getId());
      }
    };
    new EntityDeletionOrUpdateAdapter<Preset>(database) {
      @Override
      public String createQuery() {
        return "UPDATE OR REPLACE `converters_table` SET `converterId` = ?,`category_id` = ?,`categoryName` = ?,`converterName` = ?,`converterValue` = ? WHERE `converterId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Preset value) {
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getCategoryId());
        if (value.getCategoryName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getCategoryName());
        }
        if (value.getConverterName() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getConverterName());
        }
        if (value.getConverterValue() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getConverterValue());
        }
        stmt.bindLong(6, value.getId());
      }
    };
    new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM converters_table";
        return _query;
      }
    };
  }

  @Override
  public int count() {
    // Counts only rows whose converterName is not NULL, so four rows with one null name give 3.
    final String _sql = "SELECT COUNT (converterName) FROM converters_table";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    this.database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      final int _result;
      // COUNT without GROUP BY returns one row. The 0 fallback covers only an empty cursor.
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
  public LiveData<List<Preset>> getLiveConversionsFor(final int categoryId) {
    final String _sql = "SELECT * FROM converters_table WHERE category_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // categoryId is bound once, when the LiveData is created. Watching another category needs a
    // new call to this method.
    _statement.bindLong(_argIndex, categoryId);
    // Room tracks the whole converters_table, so a write to any category reruns this filtered
    // query, not only writes to the requested category.
    return this.database.getInvalidationTracker().createLiveData(new String[]{"converters_table"}, false, new Callable<List<Preset>>() {
      @Override
      public List<Preset> call() throws Exception {
        final Cursor _cursor = DBUtil.query(ConverterDaoImpl.this.database, _statement, false, null);
        try {
          // Columns are resolved by name on each run, so their order in SELECT * does not matter,
          // and a missing column throws.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "converterId");
          final int _cursorIndexOfCategoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "category_id");
          final int _cursorIndexOfCategoryName = CursorUtil.getColumnIndexOrThrow(_cursor, "categoryName");
          final int _cursorIndexOfConverterName = CursorUtil.getColumnIndexOrThrow(_cursor, "converterName");
          final int _cursorIndexOfConverterValue = CursorUtil.getColumnIndexOrThrow(_cursor, "converterValue");
          // getCount only presizes the list. A category with no converters gives an empty list.
          final List<Preset> _result = new ArrayList<Preset>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Preset _item;
            final int _tmpCategoryId;
            _tmpCategoryId = _cursor.getInt(_cursorIndexOfCategoryId);
            final String _tmpCategoryName;
            _tmpCategoryName = _cursor.getString(_cursorIndexOfCategoryName);
            final String _tmpConverterName;
            _tmpConverterName = _cursor.getString(_cursorIndexOfConverterName);
            final String _tmpConverterValue;
            _tmpConverterValue = _cursor.getString(_cursorIndexOfConverterValue);
            // The constructor takes categoryId, categoryName, converterName and converterValue in
            // that order. The last three are all Strings, so swapping them would still compile but
            // fill the wrong fields.
            _item = new Preset(_tmpCategoryId,_tmpCategoryName,_tmpConverterName,_tmpConverterValue);
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            // The key is set after construction because the constructor does not take it. Setting
            // it here means saving this Preset again through saveAll targets the same converterId.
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

  @Override
  public void saveAll(final Preset... converter) {
    this.database.assertNotSuspendingTransaction();
    // Every Preset in the array is written inside one transaction, so an exception from any insert
    // rolls back the rows written before it.
    database.beginTransaction();
    try {
      // An empty array inserts nothing and commits an empty transaction.
      insertionAdapter.insert(converter);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public LiveData<List<Preset>> getAllLive() {
    final String _sql = "SELECT * FROM converters_table";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Nothing is bound here, so this returns the converters of every category, rebuilt whenever
    // converters_table is invalidated while observed.
    return this.database.getInvalidationTracker().createLiveData(new String[]{"converters_table"}, false, new Callable<List<Preset>>() {
      @Override
      public List<Preset> call() throws Exception {
        final Cursor _cursor = DBUtil.query(ConverterDaoImpl.this.database, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "converterId");
          final int _cursorIndexOfCategoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "category_id");
          final int _cursorIndexOfCategoryName = CursorUtil.getColumnIndexOrThrow(_cursor, "categoryName");
          final int _cursorIndexOfConverterName = CursorUtil.getColumnIndexOrThrow(_cursor, "converterName");
          final int _cursorIndexOfConverterValue = CursorUtil.getColumnIndexOrThrow(_cursor, "converterValue");
          final List<Preset> _result = new ArrayList<Preset>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Preset _item;
            final int _tmpCategoryId;
            _tmpCategoryId = _cursor.getInt(_cursorIndexOfCategoryId);
            final String _tmpCategoryName;
            _tmpCategoryName = _cursor.getString(_cursorIndexOfCategoryName);
            final String _tmpConverterName;
            _tmpConverterName = _cursor.getString(_cursorIndexOfConverterName);
            final String _tmpConverterValue;
            _tmpConverterValue = _cursor.getString(_cursorIndexOfConverterValue);
            _item = new Preset(_tmpCategoryId,_tmpCategoryName,_tmpConverterName,_tmpConverterValue);
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            // This builds each Preset exactly as getLiveConversionsFor does, so both lists hold
            // Presets with their stored converterId.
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
