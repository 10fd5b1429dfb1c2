/*
 * Forwards session operations from the UI to a SessionRepository: the full list as LiveData taken
 * once in the constructor, lookups by an id list and of all rows answered through array callbacks,
 * and single and bulk inserts, updates and deletes with no result.
 */
package com.torrorex.calculythm.db.viewmodel;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.torrorex.calculythm.db.callback.BooleanConsumer;
import com.torrorex.calculythm.db.callback.ExchangeArrayConsumer;
import com.torrorex.calculythm.db.model.Session;
import com.torrorex.calculythm.db.repository.SessionRepository;
import com.torrorex.calculythm.db.repository.SessionRepository.SessionIdList;

import java.util.List;

public class VariableViewModel extends AndroidViewModel {

    private SessionRepository repository;
    private final LiveData<List<Session>> items;

    public VariableViewModel(Application application) {
        super(application);

        this.repository = new SessionRepository(application);
        // Fetched once, so every getItems caller on this view model shares one LiveData.
        this.items = this.repository.getAll();
    }

    public LiveData<List<Session>> getItems() {
        return this.items;
    }

    /**
     * The id list is the repository's own SessionIdList type, passed on unchanged.
     */
    public void fetchByIds(ExchangeArrayConsumer callback, SessionIdList param) {
        this.repository.fetchByIds(callback, param);
    }

    public void clear(BooleanConsumer callback) {
        // Unlike the other writes, clear reports back through a BooleanConsumer callback.
        this.repository.clear(callback);
    }

    public void insert(Session param) {
        this.repository.insert(param);
    }

    public void fetchAll(ExchangeArrayConsumer callback) {
        repository.fetchAll(callback);
    }

    public void insertAll(Session[] param) {
        repository.insertAll(param);
    }

    public void update(Session param) {
        repository.update(param);
    }

    public void updateAll(Session[] param) {
        repository.updateAll(param);
    }

    public void delete(Session param) {
        repository.delete(param);
    }

    public void deleteAll(Session[] param) {
        repository.deleteAll(param);
    }

}
