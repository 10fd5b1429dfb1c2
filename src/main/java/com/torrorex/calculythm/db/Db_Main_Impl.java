package com.torrorex.calculythm.db;

import androidx.room.j;
import androidx.room.t.f_2;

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
    private volatile CalculationDao categoryDao;
    private volatile ConversionDao converterDao;
    private volatile VariableDao calculationDao;
    private volatile ExchRateDao exchRateDao;
    private volatile VariableDao2 historyDao;
    private volatile EntryDao variableDao;

    @Override
    protected androidx.room.g_2 e() {
        HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        return new androidx.room.g_2(this, _shadowTablesMap, _viewTables, "categories_table",
                "calculations_table", "converters_table", "exchrates_table", "variables_table",
                "history_table");
    }

    @Override
    protected b.q.a.c_2 f(androidx.room.a_2 _config) {
        // The 1 is the schema version this helper creates and checks against.
        final androidx.room.l _openCallback = new androidx.room.l(_config, new androidx.room.l.a_2(1) {
            @Override
            public void a(b.q.a.b_2 _db) {
                // The unique index on categoryName makes a second category with the same name
                // violate the constraint.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `categories_table` (`categoryId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `categoryName` TEXT)");
                _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_categories_table_categoryName` ON `categories_table` (`categoryName`)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `calculations_table` (`calculationId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `rawCalculation` TEXT, `calculationName` TEXT, `result` TEXT, `main_displayString` TEXT, `raw_displayString` TEXT, `calcIDs` TEXT, `varIDs` TEXT, `containsConv` INTEGER NOT NULL, `containsExch` INTEGER NOT NULL)");
                _db.execSQL("CREATE INDEX IF NOT EXISTS `index_calculations_table_calculationName` ON `calculations_table` (`calculationName`)");
                // ON DELETE CASCADE removes a category's converters when the category is deleted.
                // ON UPDATE CASCADE follows a changed categoryId. Both apply only while foreign
                // keys are enabled on the connection.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `converters_table` (`converterId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `category_id` INTEGER NOT NULL, `categoryName` TEXT, `converterName` TEXT, `converterValue` TEXT, FOREIGN KEY(`category_id`) REFERENCES `categories_table`(`categoryId`) ON UPDATE CASCADE ON DELETE CASCADE )");
                _db.execSQL("CREATE INDEX IF NOT EXISTS `index_converters_table_category_id` ON `converters_table` (`category_id`)");
                _db.execSQL("CREATE INDEX IF NOT EXISTS `index_converters_table_categoryName` ON `converters_table` (`categoryName`)");
                _db.execSQL("CREATE INDEX IF NOT EXISTS `index_converters_table_converterName` ON `converters_table` (`converterName`)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `exchrates_table` (`exchRateId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `exchRateConstant` TEXT, `exchRateValue` TEXT, `dateModified` TEXT)");
                // exchRateConstant is unique, so each constant has at most one rate row.
                _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_exchrates_table_exchRateConstant` ON `exchrates_table` (`exchRateConstant`)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `variables_table` (`variableId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `variableName` TEXT, `variableValue` TEXT)");
                _db.execSQL("CREATE INDEX IF NOT EXISTS `index_variables_table_variableName` ON `variables_table` (`variableName`)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `history_table` (`historyId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `rawCalculation` TEXT, `result` TEXT, `main_displayString` TEXT, `raw_displayString` TEXT, `calcIDs` TEXT, `varIDs` TEXT, `containsConv` INTEGER NOT NULL, `containsExch` INTEGER NOT NULL)");
                // The hash stored here must equal the first identity string passed with this
                // callback. It is what lets a later open tell whether the stored schema matches
                // this code.
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '9a8e1fb77a0ba72ebfa4a20bf2483b30')");
            }

            @Override
            public void b(b.q.a.b_2 _db) {
                // Drops every table this class creates. The callbacks below are notified only
                // after all six are gone.
                _db.execSQL("DROP TABLE IF EXISTS `categories_table`");
                _db.execSQL("DROP TABLE IF EXISTS `calculations_table`");
                _db.execSQL("DROP TABLE IF EXISTS `converters_table`");
                _db.execSQL("DROP TABLE IF EXISTS `exchrates_table`");
                _db.execSQL("DROP TABLE IF EXISTS `variables_table`");
                _db.execSQL("DROP TABLE IF EXISTS `history_table`");
                // h may be null when no callbacks are registered, so it is checked before looping.
                if (Db_Main_Impl.this.h != null) {
                    for (int _i = 0, _size = Db_Main_Impl.this.h.size(); _i < _size; _i++) {
                        ((j.b_2) Db_Main_Impl.this.h.get(_i)).b(_db);
                    }
                }
            }

            // Runs once, after the tables above exist. This is the point where the registered
            // callbacks can seed data.
            @Override
            protected void c(b.q.a.b_2 _db) {
                if (Db_Main_Impl.this.h != null) {
                    for (int _i = 0, _size = Db_Main_Impl.this.h.size(); _i < _size; _i++) {
                        ((j.b_2) Db_Main_Impl.this.h.get(_i)).a(_db);
                    }
                }
            }

            @Override
            public void d(b.q.a.b_2 _db) {
                // The open database is stored before any callback runs, so callbacks can already
                // reach it.
                Db_Main_Impl.this.a = _db;
                // SQLite leaves foreign keys off on each new connection, so this is set on every
                // open. Without it the converters cascade would never fire.
                _db.execSQL("PRAGMA foreign_keys = ON");
                Db_Main_Impl.this.o(_db);
                if (Db_Main_Impl.this.h != null) {
                    for (int _i = 0, _size = Db_Main_Impl.this.h.size(); _i < _size; _i++) {
                        ((j.b_2) Db_Main_Impl.this.h.get(_i)).c(_db);
                    }
                }
            }

            @Override
            public void e(b.q.a.b_2 _db) {
            }

            @Override
            public void f(b.q.a.b_2 _db) {
                // Runs before the schema check in g.
                androidx.room.t.c_2.a(_db);
            }

            // Compares the live schema with the expected one, one table at a time. The first table
            // that differs is reported as invalid, with both descriptions in the message, and the
            // remaining tables are not checked.
            @Override
            protected androidx.room.l.b_2 g(b.q.a.b_2 _db) {
                // Each expected column, index and foreign key must mirror the CREATE statements
                // above exactly. A change in one place without the other makes this check fail.
                final HashMap<String, f_2.a_2> _columnsCategoriesTable = new HashMap<String, f_2.a_2>(2);
                _columnsCategoriesTable.put("categoryId", new f_2.a_2("categoryId", "INTEGER", true, 1, null, 1));
                _columnsCategoriesTable.put("categoryName", new f_2.a_2("categoryName", "TEXT", false, 0, null, 1));
                final HashSet<f_2.b_2> _foreignKeysCategoriesTable = new HashSet<f_2.b_2>(0);
                final HashSet<f_2.d_2> _indicesCategoriesTable = new HashSet<f_2.d_2>(1);
                _indicesCategoriesTable.add(new f_2.d_2("index_categories_table_categoryName", true, Arrays.asList("categoryName")));
                final f_2 _infoCategoriesTable = new f_2("categories_table", _columnsCategoriesTable, _foreignKeysCategoriesTable, _indicesCategoriesTable);
                final f_2 _existingCategoriesTable = f_2.a(_db, "categories_table");
                if (!_infoCategoriesTable.equals(_existingCategoriesTable)) {
                    return new androidx.room.l.b_2(false, "categories_table(com.torrorex.calculythm.db.entities.Ent_ConvCategory).\n"
                            + " Expected:\n" + _infoCategoriesTable + "\n"
                            + " Found:\n" + _existingCategoriesTable);
                }
                final HashMap<String, f_2.a_2> _columnsCalculationsTable = new HashMap<String, f_2.a_2>(10);
                _columnsCalculationsTable.put("calculationId", new f_2.a_2("calculationId", "INTEGER", true, 1, null, 1));
                _columnsCalculationsTable.put("rawCalculation", new f_2.a_2("rawCalculation", "TEXT", false, 0, null, 1));
                _columnsCalculationsTable.put("calculationName", new f_2.a_2("calculationName", "TEXT", false, 0, null, 1));
                _columnsCalculationsTable.put("result", new f_2.a_2("result", "TEXT", false, 0, null, 1));
                _columnsCalculationsTable.put("main_displayString", new f_2.a_2("main_displayString", "TEXT", false, 0, null, 1));
                _columnsCalculationsTable.put("raw_displayString", new f_2.a_2("raw_displayString", "TEXT", false, 0, null, 1));
                _columnsCalculationsTable.put("calcIDs", new f_2.a_2("calcIDs", "TEXT", false, 0, null, 1));
                _columnsCalculationsTable.put("varIDs", new f_2.a_2("varIDs", "TEXT", false, 0, null, 1));
                // containsConv and containsExch are the only non-key NOT NULL columns here, hence
                // true.
                _columnsCalculationsTable.put("containsConv", new f_2.a_2("containsConv", "INTEGER", true, 0, null, 1));
                _columnsCalculationsTable.put("containsExch", new f_2.a_2("containsExch", "INTEGER", true, 0, null, 1));
                final HashSet<f_2.b_2> _foreignKeysCalculationsTable = new HashSet<f_2.b_2>(0);
                final HashSet<f_2.d_2> _indicesCalculationsTable = new HashSet<f_2.d_2>(1);
                _indicesCalculationsTable.add(new f_2.d_2("index_calculations_table_calculationName", false, Arrays.asList("calculationName")));
                final f_2 _infoCalculationsTable = new f_2("calculations_table", _columnsCalculationsTable, _foreignKeysCalculationsTable, _indicesCalculationsTable);
                final f_2 _existingCalculationsTable = f_2.a(_db, "calculations_table");
                if (!_infoCalculationsTable.equals(_existingCalculationsTable)) {
                    return new androidx.room.l.b_2(false, "calculations_table(com.torrorex.calculythm.db.entities.Ent_Calc).\n"
                            + " Expected:\n" + _infoCalculationsTable + "\n"
                            + " Found:\n" + _existingCalculationsTable);
                }
                final HashMap<String, f_2.a_2> _columnsConvertersTable = new HashMap<String, f_2.a_2>(5);
                _columnsConvertersTable.put("converterId", new f_2.a_2("converterId", "INTEGER", true, 1, null, 1));
                _columnsConvertersTable.put("category_id", new f_2.a_2("category_id", "INTEGER", true, 0, null, 1));
                _columnsConvertersTable.put("categoryName", new f_2.a_2("categoryName", "TEXT", false, 0, null, 1));
                _columnsConvertersTable.put("converterName", new f_2.a_2("converterName", "TEXT", false, 0, null, 1));
                _columnsConvertersTable.put("converterValue", new f_2.a_2("converterValue", "TEXT", false, 0, null, 1));
                final HashSet<f_2.b_2> _foreignKeysConvertersTable = new HashSet<f_2.b_2>(1);
                // Must match the CREATE statement: the parent table, CASCADE for both update and
                // delete, and the category_id to categoryId pairing.
                _foreignKeysConvertersTable.add(new f_2.b_2("categories_table", "CASCADE", "CASCADE", Arrays.asList("category_id"), Arrays.asList("categoryId")));
                final HashSet<f_2.d_2> _indicesConvertersTable = new HashSet<f_2.d_2>(3);
                _indicesConvertersTable.add(new f_2.d_2("index_converters_table_category_id", false, Arrays.asList("category_id")));
                _indicesConvertersTable.add(new f_2.d_2("index_converters_table_categoryName", false, Arrays.asList("categoryName")));
                _indicesConvertersTable.add(new f_2.d_2("index_converters_table_converterName", false, Arrays.asList("converterName")));
                final f_2 _infoConvertersTable = new f_2("converters_table", _columnsConvertersTable, _foreignKeysConvertersTable, _indicesConvertersTable);
                final f_2 _existingConvertersTable = f_2.a(_db, "converters_table");
                if (!_infoConvertersTable.equals(_existingConvertersTable)) {
                    return new androidx.room.l.b_2(false, "converters_table(com.torrorex.calculythm.db.entities.Ent_Conv).\n"
                            + " Expected:\n" + _infoConvertersTable + "\n"
                            + " Found:\n" + _existingConvertersTable);
                }
                final HashMap<String, f_2.a_2> _columnsExchratesTable = new HashMap<String, f_2.a_2>(4);
                _columnsExchratesTable.put("exchRateId", new f_2.a_2("exchRateId", "INTEGER", true, 1, null, 1));
                _columnsExchratesTable.put("exchRateConstant", new f_2.a_2("exchRateConstant", "TEXT", false, 0, null, 1));
                _columnsExchratesTable.put("exchRateValue", new f_2.a_2("exchRateValue", "TEXT", false, 0, null, 1));
                _columnsExchratesTable.put("dateModified", new f_2.a_2("dateModified", "TEXT", false, 0, null, 1));
                final HashSet<f_2.b_2> _foreignKeysExchratesTable = new HashSet<f_2.b_2>(0);
                final HashSet<f_2.d_2> _indicesExchratesTable = new HashSet<f_2.d_2>(1);
                _indicesExchratesTable.add(new f_2.d_2("index_exchrates_table_exchRateConstant", true, Arrays.asList("exchRateConstant")));
                final f_2 _infoExchratesTable = new f_2("exchrates_table", _columnsExchratesTable, _foreignKeysExchratesTable, _indicesExchratesTable);
                final f_2 _existingExchratesTable = f_2.a(_db, "exchrates_table");
                if (!_infoExchratesTable.equals(_existingExchratesTable)) {
                    return new androidx.room.l.b_2(false, "exchrates_table(com.torrorex.calculythm.db.entities.Ent_ExchRate).\n"
                            + " Expected:\n" + _infoExchratesTable + "\n"
                            + " Found:\n" + _existingExchratesTable);
                }
                final HashMap<String, f_2.a_2> _columnsVariablesTable = new HashMap<String, f_2.a_2>(3);
                _columnsVariablesTable.put("variableId", new f_2.a_2("variableId", "INTEGER", true, 1, null, 1));
                _columnsVariablesTable.put("variableName", new f_2.a_2("variableName", "TEXT", false, 0, null, 1));
                _columnsVariablesTable.put("variableValue", new f_2.a_2("variableValue", "TEXT", false, 0, null, 1));
                final HashSet<f_2.b_2> _foreignKeysVariablesTable = new HashSet<f_2.b_2>(0);
                final HashSet<f_2.d_2> _indicesVariablesTable = new HashSet<f_2.d_2>(1);
                _indicesVariablesTable.add(new f_2.d_2("index_variables_table_variableName", false, Arrays.asList("variableName")));
                final f_2 _infoVariablesTable = new f_2("variables_table", _columnsVariablesTable, _foreignKeysVariablesTable, _indicesVariablesTable);
                final f_2 _existingVariablesTable = f_2.a(_db, "variables_table");
                if (!_infoVariablesTable.equals(_existingVariablesTable)) {
                    return new androidx.room.l.b_2(false, "variables_table(com.torrorex.calculythm.db.entities.Ent_Var).\n"
                            + " Expected:\n" + _infoVariablesTable + "\n"
                            + " Found:\n" + _existingVariablesTable);
                }
                final HashMap<String, f_2.a_2> _columnsHistoryTable = new HashMap<String, f_2.a_2>(9);
                _columnsHistoryTable.put("historyId", new f_2.a_2("historyId", "INTEGER", true, 1, null, 1));
                _columnsHistoryTable.put("rawCalculation", new f_2.a_2("rawCalculation", "TEXT", false, 0, null, 1));
                _columnsHistoryTable.put("result", new f_2.a_2("result", "TEXT", false, 0, null, 1));
                _columnsHistoryTable.put("main_displayString", new f_2.a_2("main_displayString", "TEXT", false, 0, null, 1));
                _columnsHistoryTable.put("raw_displayString", new f_2.a_2("raw_displayString", "TEXT", false, 0, null, 1));
                _columnsHistoryTable.put("calcIDs", new f_2.a_2("calcIDs", "TEXT", false, 0, null, 1));
                _columnsHistoryTable.put("varIDs", new f_2.a_2("varIDs", "TEXT", false, 0, null, 1));
                _columnsHistoryTable.put("containsConv", new f_2.a_2("containsConv", "INTEGER", true, 0, null, 1));
                _columnsHistoryTable.put("containsExch", new f_2.a_2("containsExch", "INTEGER", true, 0, null, 1));
                final HashSet<f_2.b_2> _foreignKeysHistoryTable = new HashSet<f_2.b_2>(0);
                // history_table has no index, so the expected set is empty. Adding an index means
                // adding it both here and in the CREATE statement.
                final HashSet<f_2.d_2> _indicesHistoryTable = new HashSet<f_2.d_2>(0);
                final f_2 _infoHistoryTable = new f_2("history_table", _columnsHistoryTable, _foreignKeysHistoryTable, _indicesHistoryTable);
                final f_2 _existingHistoryTable = f_2.a(_db, "history_table");
                if (!_infoHistoryTable.equals(_existingHistoryTable)) {
                    return new androidx.room.l.b_2(false, "history_table(com.torrorex.calculythm.db.entities.Ent_HistItem).\n"
                            + " Expected:\n" + _infoHistoryTable + "\n"
                            + " Found:\n" + _existingHistoryTable);
                }
                // Reached only when all six tables matched.
                return new androidx.room.l.b_2(true, null);
            }
        }, "9a8e1fb77a0ba72ebfa4a20bf2483b30", "4579f37a14921c1c6c7e3cd4983fa17f");
        // Builds the SQLite helper from the config's fields, with the open callback above
        // attached.
        final b.q.a.c_2.b_2.a_2 _sqliteConfigBuilder = b.q.a.c_2.b_2.a(_config.b);
        _sqliteConfigBuilder.c(_config.c);
        _sqliteConfigBuilder.b(_openCallback);
        final b.q.a.c_2.b_2 _sqliteConfig = _sqliteConfigBuilder.a();
        final b.q.a.c_2 _helper = _config.a.a(_sqliteConfig);
        return _helper;
    }

    /**
     * Each getter creates its DAO lazily, at most once. The volatile field lets later calls skip
     * the lock, and the re-check inside the lock stops two threads from both creating one.
     */
    @Override
    public CalculationDao getCategoryDao() {
        if (categoryDao != null) {
            return categoryDao;
        } else {
            synchronized(this) {
                if(categoryDao == null) {
                    categoryDao = new CategoryDaoImpl(this);
                }
                return categoryDao;
            }
        }
    }

    @Override
    public ConversionDao getConverterDao() {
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
     * getCalculationDao returns a CalculationDaoImpl and getCategoryDao a CategoryDaoImpl. The
     * getter names follow the declared DAO types, not the implementation class names.
     */
    @Override
    public VariableDao getCalculationDao() {
        if (calculationDao != null) {
            return calculationDao;
        } else {
            synchronized(this) {
                if(calculationDao == null) {
                    calculationDao = new CalculationDaoImpl(this);
                }
                return calculationDao;
            }
        }
    }

    @Override
    public ExchRateDao getExchRateDao() {
        if (exchRateDao != null) {
            return exchRateDao;
        } else {
            synchronized(this) {
                if(exchRateDao == null) {
                    exchRateDao = new ExchRateDaoImpl(this);
                }
                return exchRateDao;
            }
        }
    }

    @Override
    public VariableDao2 getHistoryDao() {
        if (historyDao != null) {
            return historyDao;
        } else {
            synchronized(this) {
                if(historyDao == null) {
                    // getHistoryDao builds a VariableDaoImpl.
                    historyDao = new VariableDaoImpl(this);
                }
                return historyDao;
            }
        }
    }

    @Override
    public EntryDao getVariableDao() {
        if (variableDao != null) {
            return variableDao;
        } else {
            synchronized(this) {
                if(variableDao == null) {
                    // getVariableDao builds a HistoryDaoImpl.
                    variableDao = new HistoryDaoImpl(this);
                }
                return variableDao;
            }
        }
    }
}
