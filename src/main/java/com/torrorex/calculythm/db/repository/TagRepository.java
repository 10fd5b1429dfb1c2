/*
 * Exposes Tag rows read-only through two paths. One is a LiveData list fetched once in the
 * constructor and returned by every getAll call. The other is a count that CountTagsTask reads on
 * a background thread and delivers to a callback on the main thread.
 */
package com.torrorex.calculythm.db.repository;

import android.app.Application;
import android.os.AsyncTask;

import androidx.lifecycle.LiveData;

import com.torrorex.calculythm.db.Db_Main;
import com.torrorex.calculythm.db.callback.IntConsumer;
import com.torrorex.calculythm.db.dao.VariableDao;
import com.torrorex.calculythm.db.model.Tag;

import java.util.List;

@SuppressWarnings("unused")
public class TagRepository {
    private final VariableDao tagDao;
    private final LiveData<List<Tag>> allTags;

    public TagRepository(Application application) {
        Db_Main database = Db_Main.getInstance(application);
        // The DAO comes from getCategoryDao and is typed VariableDao. This field uses it as it
        // stands.
        this.tagDao = database.getCategoryDao();
        this.allTags = tagDao.getAllLive();
    }

    public LiveData<List<Tag>> getAll() {
        return allTags;
    }

    /**
     * A new task is made for each call, since an AsyncTask instance can be executed only once. The
     * callback must be non-null, because onPostExecute calls it directly.
     */
    public void count(IntConsumer callback) {
        new CountTagsTask(tagDao, callback).execute();
    }

    // Async tasks
    static class CountTagsTask extends AsyncTask<Void, Void, Integer> {
        private final VariableDao tagDao;
        private final IntConsumer callback;

        private CountTagsTask(VariableDao tagDao, IntConsumer callback) {
            this.tagDao = tagDao;
            this.callback = callback;
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            return tagDao.count();
        }

        @Override
        protected void onPostExecute(Integer count) {
            callback.accept(count);
        }
    }

}
