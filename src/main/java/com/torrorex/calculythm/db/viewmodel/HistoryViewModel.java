/*
 * Hands variable-entity operations from the UI to a HistoryRepository one to one, adding no logic
 * of its own. Each view model builds its own repository, so the items list comes from that
 * repository's constructor, and every lookup, count and insertWithId result arrives later on the
 * main thread through the given callback.
 */
package com.torrorex.calculythm.db.viewmodel;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.torrorex.calculythm.db.callback.FunctionArrayConsumer;
import com.torrorex.calculythm.db.callback.FunctionConsumer;
import com.torrorex.calculythm.db.callback.IntConsumer;
import com.torrorex.calculythm.db.callback.LongConsumer;
import com.torrorex.calculythm.db.model.VariableEntity;
import com.torrorex.calculythm.db.repository.HistoryRepository;

import java.util.List;

public class HistoryViewModel extends AndroidViewModel {

    private HistoryRepository repository;
    private final LiveData<List<VariableEntity>> items;

    public HistoryViewModel(Application application) {
        super(application);

        this.repository = new HistoryRepository(application);
        // getItems returns the repository's stored list rather than issuing a new query, so this
        // field and the repository's refer to the same LiveData.
        this.items = repository.getItems();
    }

    public LiveData<List<VariableEntity>> getItems() {
        return items;
    }

    public void findById(final FunctionConsumer callback, int param) {
        repository.findById(callback, param);
    }

    public void findByName(final FunctionConsumer callback, String param) {
        repository.findByName(callback, param);
    }

    public void count(final IntConsumer callback) {
        repository.count(callback);
    }

    public void findAll(final FunctionArrayConsumer callback) {
        repository.findAll(callback);
    }

    public void insert(VariableEntity param) {
        // Use insertWithId instead when the new id is needed; this one returns nothing.
        repository.insert(param);
    }

    public void insertWithId(final LongConsumer callback, VariableEntity param) {
        repository.insertWithId(callback, param);
    }

    public void update(VariableEntity param) {
        repository.update(param);
    }

    public void delete(VariableEntity param) {
        repository.delete(param);
    }
}
