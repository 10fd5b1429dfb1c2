/*
 * Passes formula requests from the UI straight to one FormulaRepository: the full list as LiveData
 * fetched once in the constructor, lookups and counts answered later through callbacks, and writes
 * with no result. The view model keeps no state of its own beyond the repository and that list.
 */
package com.torrorex.calculythm.db.viewmodel;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.torrorex.calculythm.db.callback.CalculationArrayConsumer;
import com.torrorex.calculythm.db.callback.CalculationConsumer;
import com.torrorex.calculythm.db.callback.IntConsumer;
import com.torrorex.calculythm.db.model.Formula;
import com.torrorex.calculythm.db.repository.FormulaRepository;
import com.torrorex.calculythm.db.repository.FormulaRepository.FormulaIdList;

import java.util.List;

public class FormulaViewModel extends AndroidViewModel {

    private FormulaRepository repository;
    private final LiveData<List<Formula>> items;

    public FormulaViewModel(Application application) {
        super(application);

        this.repository = new FormulaRepository(application);
        // getAll is called once here, so every observer of getItems shares one LiveData for this
        // view model.
        this.items = this.repository.getAll();
    }

    public LiveData<List<Formula>> getItems() {
        return items;
    }

    public void fetchById(CalculationConsumer callback, int param) {
        repository.fetchById(callback, param);
    }

    public void findByName(CalculationConsumer callback, String param) {
        // Exposed as findByName but forwards to the repository's fetchByKey with the same string.
        repository.fetchByKey(callback, param);
    }

    public void fetchAll(CalculationArrayConsumer callback) {
        repository.fetchAll(callback);
    }

    /**
     * Ids are passed as the repository's own FormulaIdList type, unchanged.
     */
    public void fetchByIds(CalculationArrayConsumer callback, FormulaIdList param) {
        repository.fetchByIds(callback, param);
    }

    public void count(IntConsumer callback) {
        repository.count(callback);
    }

    public void insert(Formula formula) {
        repository.insert(formula);
    }

    public void update(Formula formula) {
        repository.update(formula);
    }

    public void remove(Formula param) {
        // remove maps onto the repository's delete.
        repository.delete(param);
    }

    public void insertAll(Formula[] param) {
        repository.insertAll(param);
    }

    public void deleteAll(Formula[] param) {
        repository.deleteAll(param);
    }
}
