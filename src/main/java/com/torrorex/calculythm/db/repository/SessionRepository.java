/*
 * Wraps the history DAO, typed EntryDao, so session rows are read and written off the main thread.
 * Each write starts a new AsyncTask whose doInBackground calls one DAO method and reports nothing.
 * Reads and clear deliver their result to a callback from onPostExecute on the main thread. The
 * LiveData from observeAll is fetched once in the constructor and returned by every getAll call,
 * while fetchAll and fetchByIds return one-time arrays.
 */
package com.torrorex.calculythm.db.repository;

import android.app.Application;
import android.os.AsyncTask;

import androidx.lifecycle.LiveData;

import com.torrorex.calculythm.db.Db_Main;
import com.torrorex.calculythm.db.callback.BooleanConsumer;
import com.torrorex.calculythm.db.callback.ExchangeArrayConsumer;
import com.torrorex.calculythm.db.dao.EntryDao;
import com.torrorex.calculythm.db.model.Session;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class SessionRepository {
    private final EntryDao sessionDao;
    private final LiveData<List<Session>> allSessions;

    public SessionRepository(Application application) {
        Db_Main database = Db_Main.getInstance(application);
        this.sessionDao = database.getHistoryDao();
        // Cached here so all observers share one LiveData; getAll never calls observeAll again.
        this.allSessions = sessionDao.observeAll();
    }

    public void insert(Session variable) {
        new InsertSessionTask(sessionDao).execute(variable);
    }

    /**
     * The callback gets true after clear returns. If clear throws, the task fails on its
     * background thread and the callback is never called, so false is never delivered.
     */
    public void clear(BooleanConsumer callback) {
        new ClearSessionsTask(sessionDao, callback).execute();
    }

    /**
     * Results arrive on the main thread as a Session array through ExchangeArrayConsumer. The ids
     * are copied only once the task runs.
     */
    public void fetchByIds(ExchangeArrayConsumer callback, SessionIdList sessionIdList) {
        new FetchSessionsByIdsTask(sessionDao, callback).execute(sessionIdList);
    }

    public LiveData<List<Session>> getAll() {
        return allSessions;
    }

    /**
     * Reads through getAllNow, which returns an array at once, so unlike getAll it does not follow
     * later changes.
     */
    public void fetchAll(ExchangeArrayConsumer callback) {
        new FetchAllSessionsTask(sessionDao, callback).execute();
    }

    public void delete(Session variable) {
        new DeleteSessionTask(sessionDao).execute(variable);
    }

    /**
     * Unlike FormulaRepository.insertAll, the whole array goes to the DAO's insertAll in a single
     * call.
     */
    public void insertAll(Session... variables) {
        new InsertSessionsTask(sessionDao).execute(variables);
    }

    /**
     * Passes the whole array to updateAll in one call; with no arguments, an empty array is
     * passed.
     */
    public void updateAll(Session... variables) {
        new UpdateSessionsTask(sessionDao).execute(variables);
    }

    public void deleteAll(Session... variables) {
        new DeleteSessionsTask(sessionDao).execute(variables);
    }

    /**
     * The single-row update: the task reads only the first element, so this always passes exactly
     * one session.
     */
    public void update(Session selectedVariable) {
        new UpdateSessionTask(sessionDao).execute(selectedVariable);
    }

    // Async tasks
    static class InsertSessionTask extends AsyncTask<Session, Void, Void> {
        private final EntryDao sessionDao;

        private InsertSessionTask(EntryDao sessionDao) {
            this.sessionDao = sessionDao;
        }

        @Override
        protected Void doInBackground(Session... variables) {
            // Only the first element is used; an empty argument list would throw
            // ArrayIndexOutOfBoundsException here.
            sessionDao.insert(variables[0]);
            return null;
        }
    }

    static class ClearSessionsTask extends AsyncTask<Void, Void, Boolean> {
        private final EntryDao sessionDao;
        private final BooleanConsumer callback;

        private ClearSessionsTask(EntryDao sessionDao, BooleanConsumer callback) {
            this.sessionDao = sessionDao;
            this.callback = callback;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // Nothing is read back from clear; the true below only means clear returned without
            // throwing.
            sessionDao.clear();
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            callback.accept(result);
        }
    }

    static class FetchSessionsByIdsTask extends AsyncTask<SessionIdList, Void, Session[]> {
        private final EntryDao sessionDao;
        private final ExchangeArrayConsumer callback;

        private FetchSessionsByIdsTask(EntryDao sessionDao, ExchangeArrayConsumer callback) {
            this.sessionDao = sessionDao;
            this.callback = callback;
        }

        @Override
        protected Session[] doInBackground(SessionIdList... idList) {
            // Copies the holder's list so the query gets its own ArrayList. A null list inside the
            // holder would throw here.
            ArrayList<Integer> ids = new ArrayList<>(idList[0].getIds());
            return sessionDao.getByIds(ids);
        }

        @Override
        protected void onPostExecute(Session[] result) {
            callback.accept(result);
        }
    }

    static class FetchAllSessionsTask extends AsyncTask<Void, Void, Session[]> {
        private final EntryDao sessionDao;
        private final ExchangeArrayConsumer callback;

        private FetchAllSessionsTask(EntryDao sessionDao, ExchangeArrayConsumer callback) {
            this.sessionDao = sessionDao;
            this.callback = callback;
        }

        @Override
        protected Session[] doInBackground(Void... voids) {
            return sessionDao.getAllNow();
        }

        @Override
        protected void onPostExecute(Session[] result) {
            callback.accept(result);
        }
    }

    static class DeleteSessionTask extends AsyncTask<Session, Void, Void> {
        private final EntryDao sessionDao;

        private DeleteSessionTask(EntryDao sessionDao) {
            this.sessionDao = sessionDao;
        }

        @Override
        protected Void doInBackground(Session... variables) {
            sessionDao.delete(variables[0]);
            return null;
        }
    }

    static class InsertSessionsTask extends AsyncTask<Session, Void, Void> {
        private final EntryDao sessionDao;

        private InsertSessionsTask(EntryDao sessionDao) {
            this.sessionDao = sessionDao;
        }

        @Override
        protected Void doInBackground(Session... variables) {
            // The array form of insert: the varargs array from insertAll reaches the DAO
            // unchanged.
            sessionDao.insertAll(variables);
            return null;
        }
    }

    static class UpdateSessionsTask extends AsyncTask<Session, Void, Void> {
        private final EntryDao sessionDao;

        private UpdateSessionsTask(EntryDao sessionDao) {
            this.sessionDao = sessionDao;
        }

        @Override
        protected Void doInBackground(Session... variables) {
            sessionDao.updateAll(variables);
            return null;
        }
    }

    static class DeleteSessionsTask extends AsyncTask<Session, Void, Void> {
        private final EntryDao sessionDao;

        private DeleteSessionsTask(EntryDao sessionDao) {
            this.sessionDao = sessionDao;
        }

        @Override
        protected Void doInBackground(Session... variables) {
            sessionDao.deleteAll(variables);
            return null;
        }
    }

    static class UpdateSessionTask extends AsyncTask<Session, Void, Void> {
        private final EntryDao sessionDao;

        private UpdateSessionTask(EntryDao sessionDao) {
            this.sessionDao = sessionDao;
        }

        @Override
        protected Void doInBackground(Session... variables) {
            sessionDao.update(variables[0]);
            return null;
        }
    }

    // Parameter holder for async tasks
    public static class SessionIdList {
        /**
         * Read by FetchSessionsByIdsTask through getIds; the caller's list is held by reference
         * until that task copies it.
         */
        ArrayList<Integer> ids;

        public SessionIdList(ArrayList<Integer> ids) {
            this.ids = ids;
        }

        ArrayList<Integer> getIds() {
            return ids;
        }
    }
}
