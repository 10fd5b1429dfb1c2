/*
 * Runs each lookup and write on variable entities through a new AsyncTask, so the DAO call happens
 * in doInBackground off the main thread and any result reaches the caller's callback in
 * onPostExecute on the main thread. Every public method builds one task from the shared dao and,
 * where it has one, the callback, then executes it with a single argument. execute() uses
 * AsyncTask's default serial executor, so these tasks run one at a time in the order they are
 * started. The insert, update and delete methods report nothing back; insertWithId passes on the
 * long that the DAO's insert returns. Only the live list skips the tasks and is handed out as is.
 */
package com.torrorex.calculythm.db.repository;

import android.app.Application;
import android.os.AsyncTask;

import androidx.lifecycle.LiveData;

import com.torrorex.calculythm.db.Db_Main;
import com.torrorex.calculythm.db.callback.FunctionArrayConsumer;
import com.torrorex.calculythm.db.callback.FunctionConsumer;
import com.torrorex.calculythm.db.callback.IntConsumer;
import com.torrorex.calculythm.db.callback.LongConsumer;
import com.torrorex.calculythm.db.dao.VariableDao2;
import com.torrorex.calculythm.db.model.VariableEntity;

import java.util.List;

/**
 * Wraps the variable DAO so every one-shot query and write runs off the main thread. The live list
 * is created once, in the constructor, and shared by every caller.
 */
public class HistoryRepository {

    private final VariableDao2 dao;
    private final LiveData<List<VariableEntity>> items;

    public HistoryRepository(Application application) {
        // All tasks receive this same DAO; the list from observeAll is obtained once here, so
        // every getItems call returns the same LiveData object.
        this.dao = Db_Main.getInstance(application).getVariableDao();
        this.items = dao.observeAll();
    }

    public void findById(final FunctionConsumer callback, int param) {
        // The int is boxed into the Integer varargs array and FindByIdTask reads only its first
        // element; the callback fires later, after this method has returned.
        new FindByIdTask(dao, callback).execute(param);
    }

    public void findByName(final FunctionConsumer callback, String param) {
        new FindByNameTask(dao, callback).execute(param);
    }

    public LiveData<List<VariableEntity>> getItems() {
        return items;
    }

    public void count(final IntConsumer callback) {
        new CountTask(dao, callback).execute();
    }

    public void findAll(final FunctionArrayConsumer callback) {
        new FindAllTask(dao, callback).execute();
    }

    public void insert(VariableEntity param) {
        // No callback is given, so the caller is not told when the row has been written.
        new InsertTask(dao).execute(param);
    }

    public void insertWithId(final LongConsumer callback, VariableEntity param) {
        // Same DAO insert as insert(), but the long it returns is passed to the callback instead
        // of being dropped.
        new InsertWithIdTask(dao, callback).execute(param);
    }

    public void update(VariableEntity param) {
        new UpdateTask(dao).execute(param);
    }

    public void delete(VariableEntity param) {
        new DeleteTask(dao).execute(param);
    }

    /**
     * Static, so the task holds no reference to the enclosing repository, only the dao and
     * callback it is given.
     */
    static class FindByIdTask extends AsyncTask<Integer, Void, VariableEntity> {
        private final VariableDao2 dao;
        private final FunctionConsumer callback;

        private FindByIdTask(VariableDao2 dao, FunctionConsumer callback) {
            this.dao = dao;
            this.callback = callback;
        }

        @Override
        protected VariableEntity doInBackground(Integer... ids) {
            return dao.findById(ids[0]);
        }

        @Override
        protected void onPostExecute(VariableEntity result) {
            // onPostExecute runs on the main thread, so the callback may update UI directly; the
            // DAO result is passed through without a check.
            callback.accept(result);
        }
    }

    static class FindByNameTask extends AsyncTask<String, Void, VariableEntity> {
        private final VariableDao2 dao;
        private final FunctionConsumer callback;

        private FindByNameTask(VariableDao2 dao, FunctionConsumer callback) {
            this.dao = dao;
            this.callback = callback;
        }

        @Override
        protected VariableEntity doInBackground(String... params) {
            return dao.findByName(params[0]);
        }

        @Override
        protected void onPostExecute(VariableEntity result) {
            callback.accept(result);
        }
    }

    static class CountTask extends AsyncTask<Void, Void, Integer> {
        private final VariableDao2 dao;
        private final IntConsumer callback;

        private CountTask(VariableDao2 dao, IntConsumer callback) {
            this.dao = dao;
            this.callback = callback;
        }

        @Override
        protected Integer doInBackground(Void... ids) {
            // The int count is boxed to Integer to fit the AsyncTask result type.
            return dao.count();
        }

        @Override
        protected void onPostExecute(Integer result) {
            callback.accept(result);
        }
    }

    static class FindAllTask extends AsyncTask<Void, Void, VariableEntity[]> {
        private final VariableDao2 dao;
        private final FunctionArrayConsumer callback;

        private FindAllTask(VariableDao2 dao, FunctionArrayConsumer callback) {
            this.dao = dao;
            this.callback = callback;
        }

        @Override
        protected VariableEntity[] doInBackground(Void... ids) {
            return dao.getAll();
        }

        @Override
        protected void onPostExecute(VariableEntity[] result) {
            callback.accept(result);
        }
    }

    static class InsertTask extends AsyncTask<VariableEntity, Void, Void> {
        private final VariableDao2 dao;

        private InsertTask(VariableDao2 dao) {
            this.dao = dao;
        }

        @Override
        protected Void doInBackground(VariableEntity... params) {
            dao.insert(params[0]);
            // The Void result type forces an explicit null return; with no onPostExecute override,
            // nothing observes completion.
            return null;
        }
    }

    static class InsertWithIdTask extends AsyncTask<VariableEntity, Void, Long> {
        private final VariableDao2 dao;
        private final LongConsumer callback;

        private InsertWithIdTask(VariableDao2 dao, LongConsumer callback) {
            this.dao = dao;
            this.callback = callback;
        }

        @Override
        protected Long doInBackground(VariableEntity... params) {
            // The long returned by the DAO is boxed to Long here and forwarded as is by
            // onPostExecute.
            return dao.insert(params[0]);
        }

        @Override
        protected void onPostExecute(Long result) {
            callback.accept(result);
        }
    }

    static class UpdateTask extends AsyncTask<VariableEntity, Void, Void> {
        private final VariableDao2 dao;

        private UpdateTask(VariableDao2 dao) {
            this.dao = dao;
        }

        @Override
        protected Void doInBackground(VariableEntity... params) {
            dao.update(params[0]);
            return null;
        }
    }

    static class DeleteTask extends AsyncTask<VariableEntity, Void, Void> {
        private final VariableDao2 dao;

        private DeleteTask(VariableDao2 dao) {
            this.dao = dao;
        }

        @Override
        protected Void doInBackground(VariableEntity... params) {
            dao.delete(params[0]);
            return null;
        }
    }

}
