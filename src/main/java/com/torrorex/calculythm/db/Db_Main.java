/*
 * Holds one lazily built Room database for the app and hands out its six DAOs through abstract
 * getters that a concrete subclass fills in. getInstance builds the database on the first call,
 * with destructive fallback migration and a callback whose onCreate seeds default unit data on a
 * background AsyncTask. clearAllData empties the category table in the background and, once that
 * delete has finished, starts the same seeding task again, so the two never overlap.
 */
package com.torrorex.calculythm.db;

import android.content.Context;
import android.os.AsyncTask;

import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.torrorex.calculythm.db.dao.CalculationDao;
import com.torrorex.calculythm.db.dao.ConversionDao;
import com.torrorex.calculythm.db.dao.EntryDao;
import com.torrorex.calculythm.db.dao.ExchRateDao;
import com.torrorex.calculythm.db.dao.VariableDao;
import com.torrorex.calculythm.db.dao.VariableDao2;
import com.torrorex.calculythm.db.populate.UnitTableSeeder;

public abstract class Db_Main extends RoomDatabase {

    // Create singleton
    private static volatile Db_Main instance;


    // Define Interfaces
    public abstract CalculationDao getCalculationDao();
    public abstract ConversionDao getConverterDao();
    public abstract VariableDao getCategoryDao();
    public abstract ExchRateDao getExchRateDao();
    public abstract VariableDao2 getVariableDao();
    public abstract EntryDao getHistoryDao();


    // Initialize instance
    public static Db_Main getInstance (Context context){

        if (instance == null){
            synchronized (Db_Main.class) {
                if (instance == null) {
                    // The application context keeps the database from holding on to an activity.
                    // With fallbackToDestructiveMigration, a version change that has no migration
                    // drops and recreates every table, and the stored data is lost.
                    RoomDatabase.Builder<Db_Main> builder = Room.databaseBuilder(context.getApplicationContext(), Db_Main.class, "Database_Main")
                            .fallbackToDestructiveMigration()
                            .addCallback(populateCallback);
                    instance = builder.build();
                }
            }
        }

        return instance;
    }


    // Clear Database
    public static void clearAllData(){
        // Does nothing until getInstance has built the database, so a call made before then clears
        // nothing and reseeds nothing.
        if (instance != null) {
            new ClearTask(instance).execute();
        }
    }


    // Populate default data when the database is first created
    private static final RoomDatabase.Callback populateCallback = new RoomDatabase.Callback() {
        @Override
        public void onCreate(SupportSQLiteDatabase db) {
            super.onCreate(db);

            // Seeding runs off the opening thread. It reads the static instance rather than the db
            // argument, so the DAOs come from the built Db_Main.
            new PopulateTask(instance).execute();
        }
    };

    // Tasks\Threads for Run Async stuff
    private static class PopulateTask extends AsyncTask<Void, Void, Void> {
        private final VariableDao categoryDao;
        private final ConversionDao converterDao;
        private final ExchRateDao exchRateDao;

        private PopulateTask(Db_Main instance) {
            // The DAOs are fetched when the task is constructed, on the creating thread, and used
            // later in doInBackground.
            categoryDao = instance.getCategoryDao();
            converterDao = instance.getConverterDao();
            exchRateDao = instance.getExchRateDao();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            UnitTableSeeder.populateDatabase(categoryDao, converterDao, exchRateDao);
            return null;
        }
    }
    /**
     * Empties only the table behind getCategoryDao, then seeds it again.
     */
    private static class ClearTask extends AsyncTask<Void, Void, Void> {

        private final VariableDao dao;
        private final Db_Main database;

        private ClearTask(Db_Main instance) {
            dao = instance.getCategoryDao();
            database = instance;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            dao.deleteAll();
            return null;
        }

        /**
         * Seeding starts from onPostExecute, which runs only after doInBackground's deleteAll has
         * returned. The delete therefore always finishes before new rows are inserted.
         */
        @Override
        protected void onPostExecute(Void avoid) {
            // Re-Populate with default vals
            new PopulateTask(database).execute();
        }
    }



}
