/*
 * Exposes settings to the UI by delegating to a SettingRepository: the full list as LiveData
 * obtained once in the constructor, a count and a lookup by string answered through callbacks, and
 * bulk inserts and updates with no result.
 */
package com.torrorex.calculythm.db.viewmodel;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.torrorex.calculythm.db.callback.IntConsumer;
import com.torrorex.calculythm.db.callback.UnitConsumer;
import com.torrorex.calculythm.db.model.Setting;
import com.torrorex.calculythm.db.repository.SettingRepository;

import java.util.List;

public class FunctionViewModel extends AndroidViewModel {

    private SettingRepository repository;
    private final LiveData<List<Setting>> items;

    public FunctionViewModel(Application application) {
        super(application);

        this.repository = new SettingRepository(application);
        this.items = this.repository.getAll();
    }

    public LiveData<List<Setting>> getItems() {
        return items;
    }

    public void count(IntConsumer callback) {
        repository.count(callback);
    }

    public void updateAll(Setting[] param) {
        repository.updateAll(param);
    }

    public void insertAll(Setting[] param) {
        repository.insertAll(param);
    }

    public void findByName(UnitConsumer callback, String param) {
        // Named findByName here but calls the repository's fetchByKey, delivering to a
        // UnitConsumer.
        repository.fetchByKey(callback, param);
    }

}
