/*
 * Wraps the exchange-rate DAO, typed ExchRateDao, to read and write Setting rows. The LiveData
 * list is fetched once in the constructor. Lookups by key and counts run in AsyncTasks and deliver
 * to a callback on the main thread, while batch insert and update run in the background with no
 * completion signal.
 */
package com.torrorex.calculythm.db.repository;

import android.app.Application;
import android.os.AsyncTask;

import androidx.lifecycle.LiveData;

import com.torrorex.calculythm.db.Db_Main;
import com.torrorex.calculythm.db.callback.IntConsumer;
import com.torrorex.calculythm.db.callback.UnitConsumer;
import com.torrorex.calculythm.db.dao.ExchRateDao;
import com.torrorex.calculythm.db.model.Setting;

import java.util.List;

@SuppressWarnings("unused")
public class SettingRepository {
    private final ExchRateDao settingDao;
    private final LiveData<List<Setting>> allSettings;

    public SettingRepository(Application application) {
        Db_Main database = Db_Main.getInstance(application);
        this.settingDao = database.getExchRateDao();
        // Unlike the other repositories, this cached LiveData comes from the DAO's getAll, not
        // from a getAllLive or observe method.
        this.allSettings = settingDao.getAll();
    }

    /**
     * The key goes to findByConstant, and the callback, typed UnitConsumer, receives the resulting
     * Setting unchanged on the main thread.
     */
    public void fetchByKey(UnitConsumer callback, String key) {
        new FetchSettingByKeyTask(settingDao, callback).execute(key);
    }

    public LiveData<List<Setting>> getAll() {
        return allSettings;
    }

    public void count(IntConsumer callback) {
        new CountSettingsTask(settingDao, callback).execute();
    }

    public void updateAll(Setting[] selectedSettings) {
        // The whole array becomes a single task argument. Because the task's parameter type is
        // Setting[], Java wraps it, so doInBackground sees it as selectedSettings[0].
        new UpdateSettingsTask(settingDao).execute(selectedSettings);
    }

    /**
     * Each row replaces the stored row with the same constant, or is added when there is none.
     */
    public void insertAll(Setting[] settings) {
        new InsertSettingsTask(settingDao).execute(settings);
    }

    // Async tasks
    static class CountSettingsTask extends AsyncTask<Void, Void, Integer> {
        private final ExchRateDao settingDao;
        private final IntConsumer callback;

        private CountSettingsTask(ExchRateDao settingDao, IntConsumer callback) {
            this.settingDao = settingDao;
            this.callback = callback;
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            return settingDao.count();
        }

        @Override
        protected void onPostExecute(Integer count) {
            callback.accept(count);
        }
    }

    static class FetchSettingByKeyTask extends AsyncTask<String, Void, Setting> {
        private final ExchRateDao settingDao;
        private final UnitConsumer callback;

        private FetchSettingByKeyTask(ExchRateDao settingDao, UnitConsumer callback) {
            this.settingDao = settingDao;
            this.callback = callback;
        }

        @Override
        protected Setting doInBackground(String... strings) {
            return settingDao.findByConstant(strings[0]);
        }

        @Override
        protected void onPostExecute(Setting setting) {
            callback.accept(setting);
        }
    }

    static class UpdateSettingsTask extends AsyncTask<Setting[], Void, Void> {
        private final ExchRateDao settingDao;

        private UpdateSettingsTask(ExchRateDao settingDao) {
            this.settingDao = settingDao;
        }

        @Override
        protected Void doInBackground(Setting[]... selectedSettings) {
            // Element 0 is the entire array passed to updateAll, so every setting in it goes to
            // one update call. A null array from the caller would reach the DAO as null.
            settingDao.update(selectedSettings[0]);
            return null;
        }
    }

    static class InsertSettingsTask extends AsyncTask<Setting[], Void, Void> {
        private final ExchRateDao settingDao;

        private InsertSettingsTask(ExchRateDao settingDao) {
            this.settingDao = settingDao;
        }

        @Override
        protected Void doInBackground(Setting[]... settings) {
            // Same wrapping as in the update task: settings[0] is the whole array from insertAll,
            // written in one insert call.
            settingDao.insert(settings[0]);
            return null;
        }
    }
}
