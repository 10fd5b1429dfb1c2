/*
 * Gives read access to presets through the converter DAO: a cached LiveData of all presets, a
 * LiveData filtered by category, and an asynchronous count delivered by callback on the main
 * thread. Nothing here writes to the database.
 */
package com.torrorex.calculythm.db.repository;

import android.app.Application;
import android.os.AsyncTask;

import androidx.lifecycle.LiveData;

import com.torrorex.calculythm.db.Db_Main;
import com.torrorex.calculythm.db.callback.IntConsumer;
import com.torrorex.calculythm.db.dao.ConversionDao;
import com.torrorex.calculythm.db.model.Preset;

import java.util.List;

public class PresetRepository {
    private final ConversionDao presetDao;
    private final LiveData<List<Preset>> allPresets;

    public PresetRepository(Application application) {
        Db_Main database = Db_Main.getInstance(application);
        this.presetDao = database.getConverterDao();
        this.allPresets = presetDao.getAllLive();
    }

    public LiveData<List<Preset>> getAll() {
        return allPresets;
    }

    public void count(IntConsumer callback) {
        new CountPresetsTask(presetDao, callback).execute();
    }

    /**
     * Calls the DAO each time instead of caching as getAll does, so each call gets whatever
     * LiveData getLiveConversionsFor returns for that category.
     */
    public LiveData<List<Preset>> fetchByIndex(int category) {
        return presetDao.getLiveConversionsFor(category);
    }

    static class CountPresetsTask extends AsyncTask<Void, Void, Integer> {
        private final ConversionDao presetDao;
        private final IntConsumer callback;

        private CountPresetsTask(ConversionDao presetDao, IntConsumer callback) {
            this.presetDao = presetDao;
            this.callback = callback;
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            return presetDao.count();
        }

        @Override
        protected void onPostExecute(Integer count) {
            // Runs on the main thread once the count has been read.
            callback.accept(count);
        }
    }
}
