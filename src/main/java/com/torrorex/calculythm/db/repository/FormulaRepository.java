/*
 * Wraps the formula DAO so callers never touch the database on the main thread. Each write or
 * one-shot read creates a fresh AsyncTask whose doInBackground calls one CalculationDao method on
 * a background thread. Reads then hand their result to a callback from onPostExecute on the main
 * thread. The shared state is the DAO and the LiveData list built once in the constructor. Because
 * AsyncTask.execute uses a serial executor by default, these tasks queue with the app's other
 * AsyncTasks and run one at a time in submission order.
 */
package com.torrorex.calculythm.db.repository;

import android.app.Application;
import android.os.AsyncTask;

import androidx.lifecycle.LiveData;

import com.torrorex.calculythm.db.Db_Main;
import com.torrorex.calculythm.db.callback.CalculationArrayConsumer;
import com.torrorex.calculythm.db.callback.CalculationConsumer;
import com.torrorex.calculythm.db.callback.IntConsumer;
import com.torrorex.calculythm.db.dao.CalculationDao;
import com.torrorex.calculythm.db.model.Formula;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class FormulaRepository {
    /**
     * Obtained from the database in the constructor and handed to every task this repository
     * creates; each task keeps its own reference.
     */
    private final CalculationDao formulaDao;
    private final LiveData<List<Formula>> allFormulas;

    public FormulaRepository(Application application) {
        Db_Main database = Db_Main.getInstance(application);
        this.formulaDao = database.getCalculationDao();
        // Built once and cached, so every getAll call returns the same LiveData instance instead
        // of calling getAllLive again.
        this.allFormulas = formulaDao.getAllLive();
    }

    /**
     * Returns at once and the insert runs later on a background thread, so the row may not be
     * stored yet when this returns, and no completion is reported.
     */
    public void insert(Formula formula) {
        new InsertFormulaTask(formulaDao).execute(formula);
    }

    /**
     * The callback runs on the main thread with whatever getById returned for the id. It must not
     * be null, since onPostExecute calls it without a check.
     */
    public void fetchById(CalculationConsumer callback, int formulaId) {
        new FetchFormulaByIdTask(formulaDao, callback).execute(formulaId);
    }

    /**
     * The key is passed to getByName, and the callback receives that result on the main thread.
     */
    public void fetchByKey(CalculationConsumer callback, String key) {
        new FetchFormulaByKeyTask(formulaDao, callback).execute(key);
    }

    /**
     * The ids are copied only inside doInBackground, so the caller's list must not change until
     * the task has started.
     */
    public void fetchByIds(CalculationArrayConsumer callback, FormulaIdList formulaIdList) {
        new FetchFormulasByIdsTask(formulaDao, callback).execute(formulaIdList);
    }

    public LiveData<List<Formula>> getAll() {
        return allFormulas;
    }

    /**
     * Unlike getAll, this reads a one-time array through the DAO's getAll and delivers it to the
     * callback once; later table changes are not reported.
     */
    public void fetchAll(CalculationArrayConsumer callback) {
        new FetchAllFormulasTask(formulaDao, callback).execute();
    }

    public void count(IntConsumer callback) {
        new CountFormulasTask(formulaDao, callback).execute();
    }

    public void update(Formula selectedCalculation) {
        new UpdateFormulaTask(formulaDao).execute(selectedCalculation);
    }

    /**
     * With no arguments the task still runs and its loop does nothing. Each formula is inserted by
     * a separate insert call, not as one batch.
     */
    public void insertAll(Formula... formulas) {
        new InsertFormulasTask(formulaDao).execute(formulas);
    }

    /**
     * Unlike insertAll, the whole array goes to the DAO's deleteAll in one call, including an
     * empty array when no formulas are passed.
     */
    public void deleteAll(Formula... formulas) {
        new DeleteFormulasTask(formulaDao).execute(formulas);
    }

    public void delete(Formula formula) {
        new DeleteFormulaTask(formulaDao).execute(formula);
    }

    // Async tasks
    static class InsertFormulaTask extends AsyncTask<Formula, Void, Void> {
        private final CalculationDao formulaDao;

        private InsertFormulaTask(CalculationDao formulaDao) {
            this.formulaDao = formulaDao;
        }

        @Override
        protected Void doInBackground(Formula... formulas) {
            // Only the first argument is used. insert passes exactly one formula; an empty call
            // would throw ArrayIndexOutOfBoundsException here.
            formulaDao.insert(formulas[0]);
            return null;
        }
    }

    static class FetchFormulaByIdTask extends AsyncTask<Integer, Void, Formula> {
        private final CalculationDao formulaDao;
        private final CalculationConsumer callback;

        private FetchFormulaByIdTask(CalculationDao formulaDao, CalculationConsumer callback) {
            this.formulaDao = formulaDao;
            this.callback = callback;
        }

        @Override
        protected Formula doInBackground(Integer... ids) {
            return formulaDao.getById(ids[0]);
        }

        @Override
        protected void onPostExecute(Formula formula) {
            // Runs on the main thread after doInBackground returns; whatever formula the DAO
            // returned, null included, goes to the callback unchanged.
            callback.accept(formula);
        }
    }

    static class FetchFormulaByKeyTask extends AsyncTask<String, Void, Formula> {
        private final CalculationDao formulaDao;
        private final CalculationConsumer callback;

        private FetchFormulaByKeyTask(CalculationDao formulaDao, CalculationConsumer callback) {
            this.formulaDao = formulaDao;
            this.callback = callback;
        }

        @Override
        protected Formula doInBackground(String... names) {
            return formulaDao.getByName(names[0]);
        }

        @Override
        protected void onPostExecute(Formula formula) {
            callback.accept(formula);
        }
    }

    static class FetchFormulasByIdsTask extends AsyncTask<FormulaIdList, Void, Formula[]> {
        private final CalculationDao formulaDao;
        private final CalculationArrayConsumer callback;

        private FetchFormulasByIdsTask(CalculationDao formulaDao, CalculationArrayConsumer callback) {
            this.formulaDao = formulaDao;
            this.callback = callback;
        }

        @Override
        protected Formula[] doInBackground(FormulaIdList... idList) {
            // Copies the holder's list into a fresh ArrayList before passing it to getByIds. A
            // null list in the holder would throw here on the background thread.
            ArrayList<Integer> ids = new ArrayList<>(idList[0].getIds());
            return formulaDao.getByIds(ids);
        }

        @Override
        protected void onPostExecute(Formula[] result) {
            callback.accept(result);
        }
    }

    static class FetchAllFormulasTask extends AsyncTask<Void, Void, Formula[]> {
        private final CalculationDao formulaDao;
        private final CalculationArrayConsumer callback;

        private FetchAllFormulasTask(CalculationDao formulaDao, CalculationArrayConsumer callback) {
            this.formulaDao = formulaDao;
            this.callback = callback;
        }

        @Override
        protected Formula[] doInBackground(Void... voids) {
            return formulaDao.getAll();
        }

        @Override
        protected void onPostExecute(Formula[] result) {
            callback.accept(result);
        }
    }

    static class CountFormulasTask extends AsyncTask<Void, Void, Integer> {
        private final CalculationDao formulaDao;
        private final IntConsumer callback;

        private CountFormulasTask(CalculationDao formulaDao, IntConsumer callback) {
            this.formulaDao = formulaDao;
            this.callback = callback;
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            return formulaDao.count();
        }

        @Override
        protected void onPostExecute(Integer count) {
            callback.accept(count);
        }
    }

    static class UpdateFormulaTask extends AsyncTask<Formula, Void, Void> {
        private final CalculationDao formulaDao;

        private UpdateFormulaTask(CalculationDao formulaDao) {
            this.formulaDao = formulaDao;
        }

        @Override
        protected Void doInBackground(Formula... selectedCalculation) {
            // Only the first formula is updated; update always passes exactly one.
            formulaDao.update(selectedCalculation[0]);
            return null;
        }
    }

    static class InsertFormulasTask extends AsyncTask<Formula, Void, Void> {
        private final CalculationDao formulaDao;

        private InsertFormulasTask(CalculationDao formulaDao) {
            this.formulaDao = formulaDao;
        }

        @Override
        protected Void doInBackground(Formula... formulas) {
            // Formulas are inserted one at a time in array order. If one insert throws, the
            // earlier ones stay stored and the later ones are skipped.
            for (Formula formula : formulas) {
                formulaDao.insert(formula);
            }
            return null;
        }
    }

    static class DeleteFormulasTask extends AsyncTask<Formula, Void, Void> {
        private final CalculationDao formulaDao;

        private DeleteFormulasTask(CalculationDao formulaDao) {
            this.formulaDao = formulaDao;
        }

        @Override
        protected Void doInBackground(Formula... formulas) {
            formulaDao.deleteAll(formulas);
            return null;
        }
    }

    static class DeleteFormulaTask extends AsyncTask<Formula, Void, Void> {
        private final CalculationDao formulaDao;

        private DeleteFormulaTask(CalculationDao formulaDao) {
            this.formulaDao = formulaDao;
        }

        @Override
        protected Void doInBackground(Formula... formulas) {
            formulaDao.delete(formulas[0]);
            return null;
        }
    }

    // Parameter holder for async tasks
    public static class FormulaIdList {
        /**
         * Package-private and read through getIds by FetchFormulasByIdsTask; it is held by
         * reference until that task copies it.
         */
        ArrayList<Integer> ids;

        public FormulaIdList(ArrayList<Integer> ids) {
            this.ids = ids;
        }

        ArrayList<Integer> getIds() {
            return ids;
        }
    }
}
