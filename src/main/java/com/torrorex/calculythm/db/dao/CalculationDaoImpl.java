/*
 * Stores Formula objects in calculations_table and reads them back through a RoomDatabase. The
 * constructor builds an insert adapter, a delete adapter and an update adapter. Each write method
 * runs one of them inside its own transaction. Each read method acquires a RoomSQLiteQuery, binds
 * its arguments and runs it with DBUtil.query. It then turns each cursor row into a Formula,
 * setting the id separately, and finally closes the cursor and releases the statement. The shared
 * StringListConverter turns the token list into one string on every write and back into an
 * ArrayList on every read. getAllLive instead hands Room a Callable that reruns whenever
 * calculations_table is written.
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

import com.torrorex.calculythm.db.model.Formula;
import com.torrorex.calculythm.db.populate.StringListConverter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public final class CalculationDaoImpl implements CalculationDao {
	/**
	 * Shared by every bind and every read. Writes use fromList and reads use fromString, so the
	 * two must round-trip the same token format or stored formulas come back altered.
	 */
	private final StringListConverter converter = new StringListConverter();
	/**
	 * Every query and transaction in this class goes through this database.
	 */
	private final RoomDatabase database;
	/**
	 * Used only by insert.
	 */
	private final EntityInsertionAdapter<Formula> insertionAdapter;
	/**
	 * Used by delete and deleteAll. It binds only the id.
	 */
	private final EntityDeletionOrUpdateAdapter<Formula> deletionAdapter;
	/**
	 * Used by update and updateAll.
	 */
	private final EntityDeletionOrUpdateAdapter<Formula> updateAdapter;

	/**
	 * Only stores the database and builds the adapters. No SQL is run here.
	 */
	public CalculationDaoImpl(final RoomDatabase db) {
		database = db;

		insertionAdapter = new EntityInsertionAdapter<Formula>(db) {
			@Override
			public String createQuery() {
				// nullif(?, 0) turns an id of 0 into NULL, so SQLite assigns a new id. OR
				// REPLACE overwrites any row with the same id instead of failing.
				return "INSERT OR REPLACE INTO `calculations_table` (`calculationId`,`rawCalculation`,`calculationName`,`result`,`main_displayString`,`raw_displayString`,`calcIDs`,`varIDs`,`containsConv`,`containsExch`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)";
			}

			// Each nullable string field is bound as SQL NULL when it is null. A null is then read
			// back as null, not as an empty string.
			@Override
			public void bind(SupportSQLiteStatement stmt, Formula value) {
				// The id is the primary key. A value of 0 makes a new row, and any
				// other value targets that id.
				stmt.bindLong(1, value.getId());
				// The token list is flattened into a single string for the rawCalculation column.
				// If the converter returns null, the column gets NULL.
				final String data = converter.fromList(value.getTokens());
				if (data == null) {
					stmt.bindNull(2);
				} else {
					stmt.bindString(2, data);
				}
				if (value.getName() == null) {
					stmt.bindNull(3);
				} else {
					stmt.bindString(3, value.getName());
				}
				if (value.getResult() == null) {
					stmt.bindNull(4);
				} else {
					stmt.bindString(4, value.getResult());
				}
				if (value.getMainDisplay() == null) {
					stmt.bindNull(5);
				} else {
					stmt.bindString(5, value.getMainDisplay());
				}

				// Column 6 is raw_displayString, filled from getRawDisplay. Reads put that column
				// into the fifth constructor argument, so this pairing must stay in step with the
				// reads.
				if (value.getRawDisplay() == null) {
					stmt.bindNull(6);
				} else {
					stmt.bindString(6, value.getRawDisplay());
				}
				if (value.getCalculationIds() == null) {
					stmt.bindNull(7);
				} else {
					stmt.bindString(7, value.getCalculationIds());
				}
				if (value.getVariableIds() == null) {
					stmt.bindNull(8);
				} else {
					stmt.bindString(8, value.getVariableIds());
				}
				// Booleans are stored as 1 or 0. Reads turn any non-zero value back into true.
				stmt.bindLong(9, value.containsConversion() ? 1 : 0);
                stmt.bindLong(10, value.containsExchangeRate() ? 1 : 0);
			}
		};
		deletionAdapter = new EntityDeletionOrUpdateAdapter<Formula>(db) {
			@Override
			public String createQuery() {
				// Deletes by id only, so a Formula whose id is 0 deletes nothing.
				return "DELETE FROM `calculations_table` WHERE `calculationId` = ?";
			}

			// Only the id is bound. The other fields of the Formula do not affect which row is
			// deleted.
			@Override
			public void bind(SupportSQLiteStatement stmt, Formula value) {
				stmt.bindLong(1, value.getId());
			}
		};
		updateAdapter = new EntityDeletionOrUpdateAdapter<Formula>(db) {
			@Override
			public String createQuery() {
				// Binding 1 and binding 11 both take the id, so the id is never changed by
				// an update. OR REPLACE resolves a unique conflict by dropping the other row.
				return "UPDATE OR REPLACE `calculations_table` SET `calculationId` = ?,`rawCalculation` = ?,`calculationName` = ?,`result` = ?,`main_displayString` = ?,`raw_displayString` = ?,`calcIDs` = ?,`varIDs` = ?,`containsConv` = ?,`containsExch` = ? WHERE `calculationId` = ?";
			}

			// Binds the same ten values in the same order as the insertion adapter. A change to
			// the column list or order must be made in both adapters and in the readers'
			// constructor calls.
			@Override
			public void bind(SupportSQLiteStatement stmt, Formula value) {
				stmt.bindLong(1, value.getId());
				final String data = converter.fromList(value.getTokens());
				if (data == null) {
					stmt.bindNull(2);
				} else {
					stmt.bindString(2, data);
				}
				if (value.getName() == null) {
					stmt.bindNull(3);
				} else {
					stmt.bindString(3, value.getName());
				}
				if (value.getResult() == null) {
					stmt.bindNull(4);
				} else {
					stmt.bindString(4, value.getResult());
				}
				if (value.getMainDisplay() == null) {
					stmt.bindNull(5);
				} else {
					stmt.bindString(5, value.getMainDisplay());
				}

				if (value.getRawDisplay() == null) {
					stmt.bindNull(6);
				} else {
					stmt.bindString(6, value.getRawDisplay());
				}
				if (value.getCalculationIds() == null) {
					stmt.bindNull(7);
				} else {
					stmt.bindString(7, value.getCalculationIds());
				}
				if (value.getVariableIds() == null) {
					stmt.bindNull(8);
				} else {
					stmt.bindString(8, value.getVariableIds());
				}
				stmt.bindLong(9, value.containsConversion() ? 1 : 0);
                stmt.bindLong(10, value.containsExchangeRate() ? 1 : 0);
				// The WHERE id is the Formula's current id. A Formula whose id matches no row
				// updates nothing.
				stmt.bindLong(11, value.getId());
			}
		};
		// Table-clearing statement; it is created but never kept or run.
		new SharedSQLiteStatement(db) {
			@Override
			public String createQuery() {
				return "DELETE FROM calculations_table";
			}
		};
	}

	/**
	 * COUNT(calculationName) counts only rows whose name is not NULL. For example, with three
	 * rows, one of them with a NULL name, the result is 2.
	 */
	@Override
	public int count() {
		final String query = "SELECT COUNT (calculationName) FROM calculations_table";
		final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire(query, 0);
		database.assertNotSuspendingTransaction();
		final Cursor c = DBUtil.query(database, statement, false, null);
		try {
			if (c.moveToFirst()) {
				return c.getInt(0);
			}
			// Returned only if the cursor has no first row.
			return 0;
		} finally {
			// Runs in finally, so the cursor is closed and the pooled statement is released even
			// when reading throws.
			c.close();
			statement.release();
		}
	}

	/**
	 * The update runs inside a transaction. setTransactionSuccessful is reached only if handle
	 * returns, so a throw makes endTransaction roll the change back.
	 */
	@Override
	public void update(final Formula calc) {
		database.assertNotSuspendingTransaction();
		database.beginTransaction();
		try {
			updateAdapter.handle(calc);
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * Returns one Formula for each matching row. ids must be non-null, since size() is called on
	 * it. Duplicate ids still yield each row once, because IN matches a row at most once. The
	 * result order follows the cursor, not the order of ids.
	 */
	@Override
	public Formula[] getByIds(final List<Integer> ids) {
		final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
		_stringBuilder.append("SELECT ");
		_stringBuilder.append("*");
		_stringBuilder.append(" FROM calculations_table WHERE calculationId IN (");
		final int _inputSize = ids.size();
		// Writes one ? per id. For example, ids [4, 9, 12] give "... IN (?,?,?)", and 4, 9 and 12
		// are then bound at positions 1 to 3.
		StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
		_stringBuilder.append(")");
		final String _sql = _stringBuilder.toString();
		final int _argCount = 0 + _inputSize;
		final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
		int _argIndex = 1;
		for (Integer _item : ids) {
			// A null id is bound as NULL. In SQL NULL equals nothing, so it matches no row.
			if (_item == null) {
				_statement.bindNull(_argIndex);
			} else {
				_statement.bindLong(_argIndex, _item);
			}
			_argIndex++;
		}
		database.assertNotSuspendingTransaction();
		final Cursor _cursor = DBUtil.query(database, _statement, false, null);
		try {
			// Column positions are looked up by name once per query. getColumnIndexOrThrow fails
			// if a column is renamed or missing, so schema changes surface here rather than as
			// wrong values.
			final int _cursorIndexOfCid = CursorUtil.getColumnIndexOrThrow(_cursor, "calculationId");
			final int _cursorIndexOfTokens = CursorUtil.getColumnIndexOrThrow(_cursor, "rawCalculation");
			final int _cursorIndexOfCalculationName = CursorUtil.getColumnIndexOrThrow(_cursor, "calculationName");
			final int _cursorIndexOfResult = CursorUtil.getColumnIndexOrThrow(_cursor, "result");
			final int _cursorIndexOfDisplayText = CursorUtil.getColumnIndexOrThrow(_cursor, "main_displayString");
			final int _cursorIndexOfExtra = CursorUtil.getColumnIndexOrThrow(_cursor, "raw_displayString");
			final int _cursorIndexOfExpression = CursorUtil.getColumnIndexOrThrow(_cursor, "calcIDs");
			final int _cursorIndexOfExtra2 = CursorUtil.getColumnIndexOrThrow(_cursor, "varIDs");

			final int _cursorIndexofContainsConv = CursorUtil.getColumnIndexOrThrow(_cursor, "containsConv");
			final int _cursorIndexofContainsExch = CursorUtil.getColumnIndexOrThrow(_cursor, "containsExch");

			// The array is sized from the row count before the loop, so each row fills exactly one
			// slot in cursor order.
			final Formula[] _result = new Formula[_cursor.getCount()];
			int _index = 0;
			while (_cursor.moveToNext()) {
				final String _tmpTokens = _cursor.getString(_cursorIndexOfTokens);
				final ArrayList<String> _tmpTokens2 = converter.fromString(_tmpTokens);
				final String _tmpLabel;
				_tmpLabel = _cursor.getString(_cursorIndexOfCalculationName);
				final String _tmpCreatedAt;
				_tmpCreatedAt = _cursor.getString(_cursorIndexOfResult);
				final String _tmpDisplayText;
				_tmpDisplayText = _cursor.getString(_cursorIndexOfDisplayText);
				final String _tmpExtra;
				_tmpExtra = _cursor.getString(_cursorIndexOfExtra);
				final String _tmpExpression;
				_tmpExpression = _cursor.getString(_cursorIndexOfExpression);
				final String _tmpExtra2;
				_tmpExtra2 = _cursor.getString(_cursorIndexOfExtra2);

				final boolean _tmpContainsConv;
				// Any non-zero stored value reads as true, matching the 1/0 written by the
				// adapters.
				_tmpContainsConv = _cursor.getInt(_cursorIndexofContainsConv) != 0;
				final boolean _tmpContainsExch;
				_tmpContainsExch = _cursor.getInt(_cursorIndexofContainsExch) != 0;

				Formula _item;
				// Constructor argument order is: name, tokens, result, main display, raw display,
				// calcIDs, varIDs, the conversion flag, then the exchange flag. The id is not a
				// constructor argument and is set just after from calculationId.
				_item = new Formula(_tmpLabel, _tmpTokens2, _tmpCreatedAt, _tmpDisplayText, _tmpExtra, _tmpExpression, _tmpExtra2, _tmpContainsConv, _tmpContainsExch);
				final int _tmpCid;
				_tmpCid = _cursor.getInt(_cursorIndexOfCid);
				_item.setId(_tmpCid);
				_result[_index] = _item;
				_index++;
			}
			return _result;
		} finally {
			_cursor.close();
			_statement.release();
		}
	}

	/**
	 * The statement is acquired once and reused by every run of the Callable. The table-name array
	 * makes Room rerun the Callable and emit a new list whenever calculations_table is invalidated
	 * by a write. The false argument marks the query as not running inside a transaction.
	 */
	@Override
	public LiveData<List<Formula>> getAllLive() {
		final String _sql = "SELECT * FROM calculations_table";
		final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
		return database.getInvalidationTracker().createLiveData(new String[] { "calculations_table" }, false, new Callable<List<Formula>>() {
			@Override
			public List<Formula> call() throws Exception {
				// Each rerun opens a new cursor and closes it in finally. The statement itself
				// stays acquired between runs.
				final Cursor _cursor = DBUtil.query(database, _statement, false, null);
				try {
					final int _cursorIndexOfCid = CursorUtil.getColumnIndexOrThrow(_cursor, "calculationId");
					final int _cursorIndexOfTokens = CursorUtil.getColumnIndexOrThrow(_cursor, "rawCalculation");
					final int _cursorIndexOfCalculationName = CursorUtil.getColumnIndexOrThrow(_cursor, "calculationName");
					final int _cursorIndexOfResult = CursorUtil.getColumnIndexOrThrow(_cursor, "result");
					final int _cursorIndexOfDisplayText = CursorUtil.getColumnIndexOrThrow(_cursor, "main_displayString");
					final int _cursorIndexOfExtra = CursorUtil.getColumnIndexOrThrow(_cursor, "raw_displayString");
					final int _cursorIndexOfExpression = CursorUtil.getColumnIndexOrThrow(_cursor, "calcIDs");
					final int _cursorIndexOfExtra2 = CursorUtil.getColumnIndexOrThrow(_cursor, "varIDs");

					final int _cursorIndexofContainsConv = CursorUtil.getColumnIndexOrThrow(_cursor, "containsConv");
					final int _cursorIndexofContainsExch = CursorUtil.getColumnIndexOrThrow(_cursor, "containsExch");

					// The list is presized to the row count. An empty table yields an empty list,
					// not null.
					final List<Formula> _result = new ArrayList<Formula>(_cursor.getCount());
					while (_cursor.moveToNext()) {
						final String _tmpTokens = _cursor.getString(_cursorIndexOfTokens);
						final ArrayList<String> _tmpTokens2 = converter.fromString(_tmpTokens);
						final String _tmpLabel;
						_tmpLabel = _cursor.getString(_cursorIndexOfCalculationName);
						final String _tmpCreatedAt;
						_tmpCreatedAt = _cursor.getString(_cursorIndexOfResult);
						final String _tmpDisplayText;
						_tmpDisplayText = _cursor.getString(_cursorIndexOfDisplayText);
						final String _tmpExtra;
						_tmpExtra = _cursor.getString(_cursorIndexOfExtra);
						final String _tmpExpression;
						_tmpExpression = _cursor.getString(_cursorIndexOfExpression);
						final String _tmpExtra2;
						_tmpExtra2 = _cursor.getString(_cursorIndexOfExtra2);

						final boolean _tmpContainsConv;
						_tmpContainsConv = _cursor.getInt(_cursorIndexofContainsConv) != 0;
						final boolean _tmpContainsExch;
						_tmpContainsExch = _cursor.getInt(_cursorIndexofContainsExch) != 0;

						Formula _item;
						_item = new Formula(_tmpLabel, _tmpTokens2, _tmpCreatedAt, _tmpDisplayText, _tmpExtra, _tmpExpression, _tmpExtra2, _tmpContainsConv, _tmpContainsExch);
						final int _tmpCid;
						_tmpCid = _cursor.getInt(_cursorIndexOfCid);
						_item.setId(_tmpCid);
						_result.add(_item);
					}
					return _result;
				} finally {
					_cursor.close();
				}
			}

			@Override
			protected void finalize() {
				_statement.release();
			}
		});
	}

	/**
	 * handleMultiple deletes each Formula by id within one transaction. If any delete throws, none
	 * of them are committed.
	 */
	@Override
	public void deleteAll(final Formula... calcs) {
		database.assertNotSuspendingTransaction();
		database.beginTransaction();
		try {
			deletionAdapter.handleMultiple(calcs);
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * Reads every row with the same column-to-constructor mapping as getByIds, but with no filter.
	 * An empty table yields a zero-length array, not null.
	 */
	@Override
	public Formula[] getAll() {
		final String _sql = "SELECT * FROM calculations_table";
		final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
		database.assertNotSuspendingTransaction();
		final Cursor _cursor = DBUtil.query(database, _statement, false, null);
		try {
			final int _cursorIndexOfCid = CursorUtil.getColumnIndexOrThrow(_cursor, "calculationId");
			final int _cursorIndexOfTokens = CursorUtil.getColumnIndexOrThrow(_cursor, "rawCalculation");
			final int _cursorIndexOfCalculationName = CursorUtil.getColumnIndexOrThrow(_cursor, "calculationName");
			final int _cursorIndexOfResult = CursorUtil.getColumnIndexOrThrow(_cursor, "result");
			final int _cursorIndexOfDisplayText = CursorUtil.getColumnIndexOrThrow(_cursor, "main_displayString");
			final int _cursorIndexOfExtra = CursorUtil.getColumnIndexOrThrow(_cursor, "raw_displayString");
			final int _cursorIndexOfExpression = CursorUtil.getColumnIndexOrThrow(_cursor, "calcIDs");
			final int _cursorIndexOfExtra2 = CursorUtil.getColumnIndexOrThrow(_cursor, "varIDs");

			final int _cursorIndexofContainsConv = CursorUtil.getColumnIndexOrThrow(_cursor, "containsConv");
			final int _cursorIndexofContainsExch = CursorUtil.getColumnIndexOrThrow(_cursor, "containsExch");

			final Formula[] _result = new Formula[_cursor.getCount()];
			int _index = 0;
			while (_cursor.moveToNext()) {
				final String _tmpTokens = _cursor.getString(_cursorIndexOfTokens);
				final ArrayList<String> _tmpTokens2 = converter.fromString(_tmpTokens);
				final String _tmpLabel;
				_tmpLabel = _cursor.getString(_cursorIndexOfCalculationName);
				final String _tmpCreatedAt;
				_tmpCreatedAt = _cursor.getString(_cursorIndexOfResult);
				final String _tmpDisplayText;
				_tmpDisplayText = _cursor.getString(_cursorIndexOfDisplayText);
				final String _tmpExtra;
				_tmpExtra = _cursor.getString(_cursorIndexOfExtra);
				final String _tmpExpression;
				_tmpExpression = _cursor.getString(_cursorIndexOfExpression);
				final String _tmpExtra2;
				_tmpExtra2 = _cursor.getString(_cursorIndexOfExtra2);

				final boolean _tmpContainsConv;
				_tmpContainsConv = _cursor.getInt(_cursorIndexofContainsConv) != 0;
				final boolean _tmpContainsExch;
				_tmpContainsExch = _cursor.getInt(_cursorIndexofContainsExch) != 0;

				Formula _item;
				_item = new Formula(_tmpLabel, _tmpTokens2, _tmpCreatedAt, _tmpDisplayText, _tmpExtra, _tmpExpression, _tmpExtra2, _tmpContainsConv, _tmpContainsExch);
				final int _tmpCid;
				_tmpCid = _cursor.getInt(_cursorIndexOfCid);
				_item.setId(_tmpCid);
				_result[_index] = _item;
				_index++;
			}
			return _result;
		} finally {
			_cursor.close();
			_statement.release();
		}
	}

	/**
	 * Deletes by id inside a transaction. It is rolled back if handle throws.
	 */
	@Override
	public void delete(final Formula calc) {
		database.assertNotSuspendingTransaction();
		database.beginTransaction();
		try {
			deletionAdapter.handle(calc);
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * Returns the row id SQLite reports for the insert. An id of 0 gets a newly assigned id; an
	 * existing id replaces that row and keeps the id. The returned id is not written back into
	 * calc, so callers that need it must set it themselves.
	 */
	@Override
	public long insert(final Formula calc) {
		database.assertNotSuspendingTransaction();
		database.beginTransaction();
		try {
			long id = insertionAdapter.insertAndReturnId(calc);
			database.setTransactionSuccessful();
			return id;
		} finally {
			database.endTransaction();
		}
	}


	/**
	 * All updates share one transaction. If any of them throws, none of them are committed.
	 */
	@Override
	public void updateAll(final Formula... calcs) {
		database.assertNotSuspendingTransaction();
		database.beginTransaction();
		try {
			updateAdapter.handleMultiple(calcs);
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * The match ignores case for ASCII letters, so "Tax" finds a row named "tax". LIMIT 1 returns
	 * a single row even when several share the name. A null label binds NULL, which equals
	 * nothing, so the result is null. The result is also null when no row matches.
	 */
	@Override
	public Formula getByName(final String label) {
		final String _sql = "SELECT * FROM calculations_table WHERE calculationName = ? COLLATE NOCASE LIMIT 1";
		final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
		if (label == null) {
			_statement.bindNull(1);
		} else {
			_statement.bindString(1, label);
		}
		database.assertNotSuspendingTransaction();
		final Cursor _cursor = DBUtil.query(database, _statement, false, null);
		try {
			final int _cursorIndexOfCid = CursorUtil.getColumnIndexOrThrow(_cursor, "calculationId");
			final int _cursorIndexOfTokens = CursorUtil.getColumnIndexOrThrow(_cursor, "rawCalculation");
			final int _cursorIndexOfCalculationName = CursorUtil.getColumnIndexOrThrow(_cursor, "calculationName");
			final int _cursorIndexOfResult = CursorUtil.getColumnIndexOrThrow(_cursor, "result");
			final int _cursorIndexOfDisplayText = CursorUtil.getColumnIndexOrThrow(_cursor, "main_displayString");
			final int _cursorIndexOfExtra = CursorUtil.getColumnIndexOrThrow(_cursor, "raw_displayString");
			final int _cursorIndexOfExpression = CursorUtil.getColumnIndexOrThrow(_cursor, "calcIDs");
			final int _cursorIndexOfExtra2 = CursorUtil.getColumnIndexOrThrow(_cursor, "varIDs");

			final int _cursorIndexofContainsConv = CursorUtil.getColumnIndexOrThrow(_cursor, "containsConv");
			final int _cursorIndexofContainsExch = CursorUtil.getColumnIndexOrThrow(_cursor, "containsExch");

			final Formula _result;
			// moveToFirst fails only when no row matched, and that case returns null.
			if (_cursor.moveToFirst()) {
				final String _tmpTokens = _cursor.getString(_cursorIndexOfTokens);
				final ArrayList<String> _tmpTokens2 = converter.fromString(_tmpTokens);
				final String _tmpLabel;
				_tmpLabel = _cursor.getString(_cursorIndexOfCalculationName);
				final String _tmpCreatedAt;
				_tmpCreatedAt = _cursor.getString(_cursorIndexOfResult);
				final String _tmpDisplayText;
				_tmpDisplayText = _cursor.getString(_cursorIndexOfDisplayText);
				final String _tmpExtra;
				_tmpExtra = _cursor.getString(_cursorIndexOfExtra);
				final String _tmpExpression;
				_tmpExpression = _cursor.getString(_cursorIndexOfExpression);
				final String _tmpExtra2;
				_tmpExtra2 = _cursor.getString(_cursorIndexOfExtra2);

				final boolean _tmpContainsConv;
				_tmpContainsConv = _cursor.getInt(_cursorIndexofContainsConv) != 0;
				final boolean _tmpContainsExch;
				_tmpContainsExch = _cursor.getInt(_cursorIndexofContainsExch) != 0;

				_result = new Formula(_tmpLabel, _tmpTokens2, _tmpCreatedAt, _tmpDisplayText, _tmpExtra, _tmpExpression, _tmpExtra2, _tmpContainsConv, _tmpContainsExch);
				final int _tmpCid;
				_tmpCid = _cursor.getInt(_cursorIndexOfCid);
				_result.setId(_tmpCid);
			} else {
				_result = null;
			}
			return _result;
		} finally {
			_cursor.close();
			_statement.release();
		}
	}

	/**
	 * Looks up a single row by primary key and returns null when no row has that id.
	 */
	@Override
	public Formula getById(final int id) {
		final String _sql = "SELECT * FROM calculations_table WHERE calculationId = ? LIMIT 1";
		final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
		_statement.bindLong(1, id);
		database.assertNotSuspendingTransaction();
		final Cursor _cursor = DBUtil.query(database, _statement, false, null);
		try {
			final int _cursorIndexOfCid = CursorUtil.getColumnIndexOrThrow(_cursor, "calculationId");
			final int _cursorIndexOfTokens = CursorUtil.getColumnIndexOrThrow(_cursor, "rawCalculation");
			final int _cursorIndexOfCalculationName = CursorUtil.getColumnIndexOrThrow(_cursor, "calculationName");
			final int _cursorIndexOfResult = CursorUtil.getColumnIndexOrThrow(_cursor, "result");
			final int _cursorIndexOfDisplayText = CursorUtil.getColumnIndexOrThrow(_cursor, "main_displayString");
			final int _cursorIndexOfExtra = CursorUtil.getColumnIndexOrThrow(_cursor, "raw_displayString");
			final int _cursorIndexOfExpression = CursorUtil.getColumnIndexOrThrow(_cursor, "calcIDs");
			final int _cursorIndexOfExtra2 = CursorUtil.getColumnIndexOrThrow(_cursor, "varIDs");

			final int _cursorIndexofContainsConv = CursorUtil.getColumnIndexOrThrow(_cursor, "containsConv");
			final int _cursorIndexofContainsExch = CursorUtil.getColumnIndexOrThrow(_cursor, "containsExch");

			final Formula _result;
			if (_cursor.moveToFirst()) {
				final String _tmpTokens = _cursor.getString(_cursorIndexOfTokens);
				final ArrayList<String> _tmpTokens2 = converter.fromString(_tmpTokens);
				final String _tmpLabel;
				_tmpLabel = _cursor.getString(_cursorIndexOfCalculationName);
				final String _tmpCreatedAt;
				_tmpCreatedAt = _cursor.getString(_cursorIndexOfResult);
				final String _tmpDisplayText;
				_tmpDisplayText = _cursor.getString(_cursorIndexOfDisplayText);
				final String _tmpExtra;
				_tmpExtra = _cursor.getString(_cursorIndexOfExtra);
				final String _tmpExpression;
				_tmpExpression = _cursor.getString(_cursorIndexOfExpression);
				final String _tmpExtra2;
				_tmpExtra2 = _cursor.getString(_cursorIndexOfExtra2);

				final boolean _tmpContainsConv;
				_tmpContainsConv = _cursor.getInt(_cursorIndexofContainsConv) != 0;
				final boolean _tmpContainsExch;
				_tmpContainsExch = _cursor.getInt(_cursorIndexofContainsExch) != 0;

				_result = new Formula(_tmpLabel, _tmpTokens2, _tmpCreatedAt, _tmpDisplayText, _tmpExtra, _tmpExpression, _tmpExtra2, _tmpContainsConv, _tmpContainsExch);
				final int _tmpCid;
				_tmpCid = _cursor.getInt(_cursorIndexOfCid);
				_result.setId(_tmpCid);
			} else {
				_result = null;
			}
			return _result;
		} finally {
			_cursor.close();
			_statement.release();
		}
	}

}
