/*
 * Concrete Room database behind Db_Main: it creates, checks and opens an SQLite schema of six
 * tables and lazily builds one DAO implementation per getter. createOpenHelper plugs a
 * RoomOpenHelper delegate into the configured SQLite helper factory. That delegate creates the
 * tables on first open, drops them on destructive migration, and on each open turns on foreign
 * keys and starts invalidation tracking. When the file is opened or migrated it also compares
 * every live table against an expected TableInfo. Registered Room callbacks, including Db_Main's
 * seeding callback, are relayed from the delegate, clearAllTables empties every table in one
 * transaction, and each DAO getter builds its object once under this instance's lock.
 */
package com.torrorex.calculythm.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.torrorex.calculythm.db.dao.CalculationDao;
import com.torrorex.calculythm.db.dao.CalculationDaoImpl;
import com.torrorex.calculythm.db.dao.CategoryDaoImpl;
import com.torrorex.calculythm.db.dao.ConversionDao;
import com.torrorex.calculythm.db.dao.ConverterDaoImpl;
import com.torrorex.calculythm.db.dao.EntryDao;
import com.torrorex.calculythm.db.dao.ExchRateDao;
import com.torrorex.calculythm.db.dao.ExchRateDaoImpl;
import com.torrorex.calculythm.db.dao.HistoryDaoImpl;
import com.torrorex.calculythm.db.dao.VariableDao;
import com.torrorex.calculythm.db.dao.VariableDao2;
import com.torrorex.calculythm.db.dao.VariableDaoImpl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class Db_Main_Impl extends Db_Main {
    /**
     * Each DAO field starts null and is set at most once by its getter under the instance lock.
     * Being volatile, the field can be read on the fast path without taking that lock.
     */
    private volatile CalculationDao calculationDao;
    private volatile ConversionDao converterDao;
    private volatile VariableDao categoryDao;
    private volatile ExchRateDao exchRateDao;
    private volatile VariableDao2 variableDao;
    private volatile EntryDao historyDao;

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // No shadow tables or views are used, so both maps are empty. The tracker reports changes
        // only for the six table names listed, so a new table left out of this list would never
        // notify observers.
        HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "categories_table",
                "calculations_table", "converters_table", "exchrates_table", "variables_table",
                "history_table");
    }

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration _config) {
        // Version 1 is passed to the delegate. The two strings after the delegate are the identity
        // hash and legacy hash that RoomOpenHelper compares with the value stored in
        // room_master_table when an existing file is opened.
        final RoomOpenHelper _openCallback = new RoomOpenHelper(_config, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                // The unique index means a second row with the same categoryName violates the
                // constraint. Several NULL names can still coexist, because SQLite treats NULLs as
                // distinct in unique indexes.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `categories_table` (`categoryId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `categoryName` TEXT)");
                _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_categories_table_categoryName` ON `categories_table` (`categoryName`)");
                // containsConv and containsExch are the only NOT NULL data columns in this table.
                // Every other column besides the key is nullable TEXT.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `calculations_table` (`calculationId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `rawCalculation` TEXT, `calculationName` TEXT, `result` TEXT, `main_displayString` TEXT, `raw_displayString` TEXT, `calcIDs` TEXT, `varIDs` TEXT, `containsConv` INTEGER NOT NULL, `containsExch` INTEGER NOT NULL)");
                _db.execSQL("CREATE INDEX IF NOT EXISTS `index_calculations_table_calculationName` ON `calculations_table` (`calculationName`)");
                // Each converter points at a category through category_id. With foreign keys
                // enabled in onOpen, deleting a category also deletes its converters, and changing
                // a categoryId rewrites category_id. The categoryName stored here is not bound to
                // the category row by any constraint.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `converters_table` (`converterId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `category_id` INTEGER NOT NULL, `categoryName` TEXT, `converterName` TEXT, `converterValue` TEXT, FOREIGN KEY(`category_id`) REFERENCES `categories_table`(`categoryId`) ON UPDATE CASCADE ON DELETE CASCADE )");
                // Indexing the child column of the foreign key lets cascading deletes and updates
                // find matching converters without scanning the whole table.
                _db.execSQL("CREATE INDEX IF NOT EXISTS `index_converters_table_category_id` ON `converters_table` (`category_id`)");
                _db.execSQL("CREATE INDEX IF NOT EXISTS `index_converters_table_categoryName` ON `converters_table` (`categoryName`)");
                _db.execSQL("CREATE INDEX IF NOT EXISTS `index_converters_table_converterName` ON `converters_table` (`converterName`)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `exchrates_table` (`exchRateId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `exchRateConstant` TEXT, `exchRateValue` TEXT, `dateModified` TEXT)");
                // exchRateConstant is unique, so each non-NULL constant can appear in at most one
                // row.
                _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_exchrates_table_exchRateConstant` ON `exchrates_table` (`exchRateConstant`)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `variables_table` (`variableId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `variableName` TEXT, `variableValue` TEXT)");
                _db.execSQL("CREATE INDEX IF NOT EXISTS `index_variables_table_variableName` ON `variables_table` (`variableName`)");
                // history_table has the same columns as calculations_table apart from
                // calculationName, and no indexes.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `history_table` (`historyId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `rawCalculation` TEXT, `result` TEXT, `main_displayString` TEXT, `raw_displayString` TEXT, `calcIDs` TEXT, `varIDs` TEXT, `containsConv` INTEGER NOT NULL, `containsExch` INTEGER NOT NULL)");
                // room_master_table holds the single row Room uses to record which schema this
                // file was created with.
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // The string written here is the same one passed as the first hash to
                // RoomOpenHelper below, so a freshly created file passes the identity check on
                // later opens.
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '9a8e1fb77a0ba72ebfa4a20bf2483b30')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                // IF EXISTS lets the drops succeed even on a partly created schema. After the
                // drops, each registered callback is told of the destructive migration.
                _db.execSQL("DROP TABLE IF EXISTS `categories_table`");
                _db.execSQL("DROP TABLE IF EXISTS `calculations_table`");
                _db.execSQL("DROP TABLE IF EXISTS `converters_table`");
                _db.execSQL("DROP TABLE IF EXISTS `exchrates_table`");
                _db.execSQL("DROP TABLE IF EXISTS `variables_table`");
                _db.execSQL("DROP TABLE IF EXISTS `history_table`");
                // mCallbacks may be null when no callbacks are registered, so it is checked before looping.
                if (Db_Main_Impl.this.mCallbacks != null) {
                    for (int _i = 0, _size = Db_Main_Impl.this.mCallbacks.size(); _i < _size; _i++) {
                        ((RoomDatabase.Callback) Db_Main_Impl.this.mCallbacks.get(_i)).onDestructiveMigration(_db);
                    }
                }
            }

            @Override
            protected void onCreate(SupportSQLiteDatabase _db) {
                // Relays first-time creation to every registered callback. For Db_Main, this is
                // what starts PopulateTask to seed default data.
                if (Db_Main_Impl.this.mCallbacks != null) {
                    for (int _i = 0, _size = Db_Main_Impl.this.mCallbacks.size(); _i < _size; _i++) {
                        ((RoomDatabase.Callback) Db_Main_Impl.this.mCallbacks.get(_i)).onCreate(_db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                // The opened connection is stored on the RoomDatabase before the invalidation
                // tracker and the callbacks run.
                Db_Main_Impl.this.mDatabase = _db;
                _db.execSQL("PRAGMA foreign_keys = ON");
                // Sets up change tracking on this connection for the tables named in
                // createInvalidationTracker.
                Db_Main_Impl.this.internalInitInvalidationTracker(_db);
                if (Db_Main_Impl.this.mCallbacks != null) {
                    for (int _i = 0, _size = Db_Main_Impl.this.mCallbacks.size(); _i < _size; _i++) {
                        ((RoomDatabase.Callback) Db_Main_Impl.this.mCallbacks.get(_i)).onOpen(_db);
                    }
                }
            }

            // Left empty, so nothing runs after a migration.
            @Override
            public void onPostMigrate(SupportSQLiteDatabase _db) {
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase _db) {
                // Runs before the schema check in onValidateSchema.
                DBUtil.dropFtsSyncTriggers(_db);
            }

            @Override
            protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
                // Each table block builds the expected columns, foreign keys and indexes, reads
                // the live table and returns a failed result at the first mismatch. Once one table
                // fails, the tables after it are not checked.
                final HashMap<String, TableInfo.Column> _columnsCategoriesTable = new HashMap<String, TableInfo.Column>(2);
                // In each Column, the boolean marks NOT NULL and the following number is the
                // column's position in the primary key, with 0 meaning not part of it. For
                // example, categoryId is NOT NULL at position 1, while categoryName is nullable at
                // position 0.
                _columnsCategoriesTable.put("categoryId", new TableInfo.Column("categoryId", "INTEGER", true, 1, null, 1));
                _columnsCategoriesTable.put("categoryName", new TableInfo.Column("categoryName", "TEXT", false, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysCategoriesTable = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesCategoriesTable = new HashSet<TableInfo.Index>(1);
                // true marks the index as unique, matching the UNIQUE INDEX in createAllTables.
                // Any difference in index name, uniqueness or column list makes the tables compare
                // unequal.
                _indicesCategoriesTable.add(new TableInfo.Index("index_categories_table_categoryName", true, Arrays.asList("categoryName")));
                final TableInfo _infoCategoriesTable = new TableInfo("categories_table", _columnsCategoriesTable, _foreignKeysCategoriesTable, _indicesCategoriesTable);
                // TableInfo.read describes the table as SQLite reports it, so an existing table
                // whose columns, keys or indexes differ in any way fails the comparison.
                final TableInfo _existingCategoriesTable = TableInfo.read(_db, "categories_table");
                if (!_infoCategoriesTable.equals(_existingCategoriesTable)) {
                    // A false result stops RoomOpenHelper from opening the database and raises an
                    // IllegalStateException carrying this message, which prints both the expected
                    // and the found form.
                    return new RoomOpenHelper.ValidationResult(false, "categories_table(com.torrorex.calculythm.db.entities.Ent_ConvCategory).\n"
                            + " Expected:\n" + _infoCategoriesTable + "\n"
                            + " Found:\n" + _existingCategoriesTable);
                }
                // The ten expected columns must match createAllTables exactly, including the NOT
                // NULL flags on containsConv and containsExch.
                final HashMap<String, TableInfo.Column> _columnsCalculationsTable = new HashMap<String, TableInfo.Column>(10);
                _columnsCalculationsTable.put("calculationId", new TableInfo.Column("calculationId", "INTEGER", true, 1, null, 1));
                _columnsCalculationsTable.put("rawCalculation", new TableInfo.Column("rawCalculation", "TEXT", false, 0, null, 1));
                _columnsCalculationsTable.put("calculationName", new TableInfo.Column("calculationName", "TEXT", false, 0, null, 1));
                _columnsCalculationsTable.put("result", new TableInfo.Column("result", "TEXT", false, 0, null, 1));
                _columnsCalculationsTable.put("main_displayString", new TableInfo.Column("main_displayString", "TEXT", false, 0, null, 1));
                _columnsCalculationsTable.put("raw_displayString", new TableInfo.Column("raw_displayString", "TEXT", false, 0, null, 1));
                _columnsCalculationsTable.put("calcIDs", new TableInfo.Column("calcIDs", "TEXT", false, 0, null, 1));
                _columnsCalculationsTable.put("varIDs", new TableInfo.Column("varIDs", "TEXT", false, 0, null, 1));
                // true here matches the INTEGER NOT NULL declaration, and position 0 keeps the
                // column out of the primary key.
                _columnsCalculationsTable.put("containsConv", new TableInfo.Column("containsConv", "INTEGER", true, 0, null, 1));
                _columnsCalculationsTable.put("containsExch", new TableInfo.Column("containsExch", "INTEGER", true, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysCalculationsTable = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesCalculationsTable = new HashSet<TableInfo.Index>(1);
                _indicesCalculationsTable.add(new TableInfo.Index("index_calculations_table_calculationName", false, Arrays.asList("calculationName")));
                final TableInfo _infoCalculationsTable = new TableInfo("calculations_table", _columnsCalculationsTable, _foreignKeysCalculationsTable, _indicesCalculationsTable);
                final TableInfo _existingCalculationsTable = TableInfo.read(_db, "calculations_table");
                if (!_infoCalculationsTable.equals(_existingCalculationsTable)) {
                    return new RoomOpenHelper.ValidationResult(false, "calculations_table(com.torrorex.calculythm.db.entities.Ent_Calc).\n"
                            + " Expected:\n" + _infoCalculationsTable + "\n"
                            + " Found:\n" + _existingCalculationsTable);
                }
                final HashMap<String, TableInfo.Column> _columnsConvertersTable = new HashMap<String, TableInfo.Column>(5);
                _columnsConvertersTable.put("converterId", new TableInfo.Column("converterId", "INTEGER", true, 1, null, 1));
                _columnsConvertersTable.put("category_id", new TableInfo.Column("category_id", "INTEGER", true, 0, null, 1));
                _columnsConvertersTable.put("categoryName", new TableInfo.Column("categoryName", "TEXT", false, 0, null, 1));
                _columnsConvertersTable.put("converterName", new TableInfo.Column("converterName", "TEXT", false, 0, null, 1));
                _columnsConvertersTable.put("converterValue", new TableInfo.Column("converterValue", "TEXT", false, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysConvertersTable = new HashSet<TableInfo.ForeignKey>(1);
                // The foreign key is compared together with its delete and update actions.
                // Changing either CASCADE in createAllTables without changing it here would make
                // validation fail on the next open.
                _foreignKeysConvertersTable.add(new TableInfo.ForeignKey("categories_table", "CASCADE", "CASCADE", Arrays.asList("category_id"), Arrays.asList("categoryId")));
                final HashSet<TableInfo.Index> _indicesConvertersTable = new HashSet<TableInfo.Index>(3);
                // All three converter indexes must exist with exactly these names and must be
                // non-unique, just as createAllTables declares them.
                _indicesConvertersTable.add(new TableInfo.Index("index_converters_table_category_id", false, Arrays.asList("category_id")));
                _indicesConvertersTable.add(new TableInfo.Index("index_converters_table_categoryName", false, Arrays.asList("categoryName")));
                _indicesConvertersTable.add(new TableInfo.Index("index_converters_table_converterName", false, Arrays.asList("converterName")));
                final TableInfo _infoConvertersTable = new TableInfo("converters_table", _columnsConvertersTable, _foreignKeysConvertersTable, _indicesConvertersTable);
                final TableInfo _existingConvertersTable = TableInfo.read(_db, "converters_table");
                if (!_infoConvertersTable.equals(_existingConvertersTable)) {
                    return new RoomOpenHelper.ValidationResult(false, "converters_table(com.torrorex.calculythm.db.entities.Ent_Conv).\n"
                            + " Expected:\n" + _infoConvertersTable + "\n"
                            + " Found:\n" + _existingConvertersTable);
                }
                final HashMap<String, TableInfo.Column> _columnsExchratesTable = new HashMap<String, TableInfo.Column>(4);
                _columnsExchratesTable.put("exchRateId", new TableInfo.Column("exchRateId", "INTEGER", true, 1, null, 1));
                _columnsExchratesTable.put("exchRateConstant", new TableInfo.Column("exchRateConstant", "TEXT", false, 0, null, 1));
                _columnsExchratesTable.put("exchRateValue", new TableInfo.Column("exchRateValue", "TEXT", false, 0, null, 1));
                _columnsExchratesTable.put("dateModified", new TableInfo.Column("dateModified", "TEXT", false, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysExchratesTable = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesExchratesTable = new HashSet<TableInfo.Index>(1);
                // This index is expected to be unique, matching the constraint that allows only
                // one row per exchRateConstant.
                _indicesExchratesTable.add(new TableInfo.Index("index_exchrates_table_exchRateConstant", true, Arrays.asList("exchRateConstant")));
                final TableInfo _infoExchratesTable = new TableInfo("exchrates_table", _columnsExchratesTable, _foreignKeysExchratesTable, _indicesExchratesTable);
                final TableInfo _existingExchratesTable = TableInfo.read(_db, "exchrates_table");
                if (!_infoExchratesTable.equals(_existingExchratesTable)) {
                    return new RoomOpenHelper.ValidationResult(false, "exchrates_table(com.torrorex.calculythm.db.entities.Ent_ExchRate).\n"
                            + " Expected:\n" + _infoExchratesTable + "\n"
                            + " Found:\n" + _existingExchratesTable);
                }
                final HashMap<String, TableInfo.Column> _columnsVariablesTable = new HashMap<String, TableInfo.Column>(3);
                _columnsVariablesTable.put("variableId", new TableInfo.Column("variableId", "INTEGER", true, 1, null, 1));
                _columnsVariablesTable.put("variableName", new TableInfo.Column("variableName", "TEXT", false, 0, null, 1));
                _columnsVariablesTable.put("variableValue", new TableInfo.Column("variableValue", "TEXT", false, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysVariablesTable = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesVariablesTable = new HashSet<TableInfo.Index>(1);
                // The variableName index is not unique, so several variables may share a name.
                _indicesVariablesTable.add(new TableInfo.Index("index_variables_table_variableName", false, Arrays.asList("variableName")));
                final TableInfo _infoVariablesTable = new TableInfo("variables_table", _columnsVariablesTable, _foreignKeysVariablesTable, _indicesVariablesTable);
                final TableInfo _existingVariablesTable = TableInfo.read(_db, "variables_table");
                if (!_infoVariablesTable.equals(_existingVariablesTable)) {
                    return new RoomOpenHelper.ValidationResult(false, "variables_table(com.torrorex.calculythm.db.entities.Ent_Var).\n"
                            + " Expected:\n" + _infoVariablesTable + "\n"
                            + " Found:\n" + _existingVariablesTable);
                }
                final HashMap<String, TableInfo.Column> _columnsHistoryTable = new HashMap<String, TableInfo.Column>(9);
                _columnsHistoryTable.put("historyId", new TableInfo.Column("historyId", "INTEGER", true, 1, null, 1));
                _columnsHistoryTable.put("rawCalculation", new TableInfo.Column("rawCalculation", "TEXT", false, 0, null, 1));
                _columnsHistoryTable.put("result", new TableInfo.Column("result", "TEXT", false, 0, null, 1));
                _columnsHistoryTable.put("main_displayString", new TableInfo.Column("main_displayString", "TEXT", false, 0, null, 1));
                _columnsHistoryTable.put("raw_displayString", new TableInfo.Column("raw_displayString", "TEXT", false, 0, null, 1));
                _columnsHistoryTable.put("calcIDs", new TableInfo.Column("calcIDs", "TEXT", false, 0, null, 1));
                _columnsHistoryTable.put("varIDs", new TableInfo.Column("varIDs", "TEXT", false, 0, null, 1));
                _columnsHistoryTable.put("containsConv", new TableInfo.Column("containsConv", "INTEGER", true, 0, null, 1));
                _columnsHistoryTable.put("containsExch", new TableInfo.Column("containsExch", "INTEGER", true, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysHistoryTable = new HashSet<TableInfo.ForeignKey>(0);
                // history_table declares no indexes, so the expected set is empty. An index added
                // to the live table would therefore cause a mismatch.
                final HashSet<TableInfo.Index> _indicesHistoryTable = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoHistoryTable = new TableInfo("history_table", _columnsHistoryTable, _foreignKeysHistoryTable, _indicesHistoryTable);
                final TableInfo _existingHistoryTable = TableInfo.read(_db, "history_table");
                if (!_infoHistoryTable.equals(_existingHistoryTable)) {
                    return new RoomOpenHelper.ValidationResult(false, "history_table(com.torrorex.calculythm.db.entities.Ent_HistItem).\n"
                            + " Expected:\n" + _infoHistoryTable + "\n"
                            + " Found:\n" + _existingHistoryTable);
                }
                // Reached only when all six tables matched their expected form.
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "9a8e1fb77a0ba72ebfa4a20bf2483b30", "4579f37a14921c1c6c7e3cd4983fa17f");
        // The SQLite helper takes the database name from the Room configuration and the
        // RoomOpenHelper as its callback. Every create, upgrade and open of the file therefore
        // passes through the delegate above.
        final SupportSQLiteOpenHelper.Configuration.Builder _sqliteConfigBuilder = SupportSQLiteOpenHelper.Configuration.builder(_config.context);
        _sqliteConfigBuilder.name(_config.name);
        _sqliteConfigBuilder.callback(_openCallback);
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = _sqliteConfigBuilder.build();
        // The helper factory comes from the configuration, so the builder decides which SQLite
        // helper implementation actually backs the database.
        final SupportSQLiteOpenHelper _helper = _config.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    @Override
    public void clearAllTables() {
        // Refuses to run on the main thread unless the builder allowed main-thread queries.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            // Deferring foreign-key checks to commit means the order of the deletes below cannot
            // trip a constraint partway through. Because converters_table is also emptied, no
            // dangling reference remains at commit.
            _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
            _db.execSQL("DELETE FROM `categories_table`");
            _db.execSQL("DELETE FROM `calculations_table`");
            _db.execSQL("DELETE FROM `converters_table`");
            _db.execSQL("DELETE FROM `exchrates_table`");
            _db.execSQL("DELETE FROM `variables_table`");
            _db.execSQL("DELETE FROM `history_table`");
            // If any delete throws, this line is skipped, and every delete is rolled back.
            super.setTransactionSuccessful();
        } finally {
            // endTransaction runs even after an exception. It commits only when
            // setTransactionSuccessful was reached and rolls back otherwise.
            super.endTransaction();
        }
    }

    @Override
    public CalculationDao getCalculationDao() {
        // The fast path avoids locking: once any thread has built the DAO, the volatile read
        // returns it directly.
        if (calculationDao != null) {
            return calculationDao;
        } else {
            // The second null check under the lock stops two threads that both missed the fast
            // path from each building a CalculationDaoImpl. The lock is this database object
            // itself.
            synchronized(this) {
                if(calculationDao == null) {
                    calculationDao = new CalculationDaoImpl(this);
                }
                return calculationDao;
            }
        }
    }

    @Override
    public ConversionDao getConverterDao() {
        // Same double-checked pattern, so every caller shares one ConverterDaoImpl.
        if (converterDao != null) {
            return converterDao;
        } else {
            synchronized(this) {
                if(converterDao == null) {
                    converterDao = new ConverterDaoImpl(this);
                }
                return converterDao;
            }
        }
    }

    /**
     * getCategoryDao returns a CategoryDaoImpl and getCalculationDao a CalculationDaoImpl.
     */
    @Override
    public VariableDao getCategoryDao() {
        if (categoryDao != null) {
            return categoryDao;
        } else {
            synchronized(this) {
                if(categoryDao == null) {
                    // Built once, so Db_Main's PopulateTask and ClearTask receive this same object
                    // whenever they fetch the category DAO.
                    categoryDao = new CategoryDaoImpl(this);
                }
                return categoryDao;
            }
        }
    }

    @Override
    public ExchRateDao getExchRateDao() {
        if (exchRateDao != null) {
            return exchRateDao;
        } else {
            synchronized(this) {
                // Same double-checked pattern under the instance lock, producing one shared
                // ExchRateDaoImpl.
                if(exchRateDao == null) {
                    exchRateDao = new ExchRateDaoImpl(this);
                }
                return exchRateDao;
            }
        }
    }

    @Override
    public VariableDao2 getVariableDao() {
        // The unlocked read returns an already built VariableDaoImpl without synchronising.
        if (variableDao != null) {
            return variableDao;
        } else {
            synchronized(this) {
                if(variableDao == null) {
                    // getVariableDao builds a VariableDaoImpl.
                    variableDao = new VariableDaoImpl(this);
                }
                return variableDao;
            }
        }
    }

    @Override
    public EntryDao getHistoryDao() {
        // The unlocked read returns an already built HistoryDaoImpl. Only the first callers take
        // the lock and recheck.
        if (historyDao != null) {
            return historyDao;
        } else {
            synchronized(this) {
                if(historyDao == null) {
                    // getHistoryDao builds a HistoryDaoImpl.
                    historyDao = new HistoryDaoImpl(this);
                }
                return historyDao;
            }
        }
    }
}
