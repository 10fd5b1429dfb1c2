/*
 * Offers the UI every preset as a list fixed at construction, and a results list that follows the
 * repository's fetchByIndex output for the id last given to selectId.
 */
package com.torrorex.calculythm.db.viewmodel;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;

import com.torrorex.calculythm.db.callback.IntConsumer;
import com.torrorex.calculythm.db.model.Preset;
import com.torrorex.calculythm.db.repository.PresetRepository;

import java.util.List;

public class ConstantViewModel extends AndroidViewModel {

    private PresetRepository repository;
    private final MutableLiveData<Integer> selectedId;
    private final LiveData<List<Preset>> results;
    private final LiveData<List<Preset>> items;

    public ConstantViewModel(Application application) {
        super(application);

        this.selectedId = new MutableLiveData<>();
        // Results follow the currently selected id
        this.results = Transformations.switchMap(this.selectedId, (id) -> repository.fetchByIndex(id));

        // The switchMap lambda above reads repository, but it runs only once selectId sets a
        // value, which cannot happen before this line has run.
        this.repository = new PresetRepository(application);
        this.items = this.repository.getAll();
    }

    public LiveData<List<Preset>> getItems() {
        return items;
    }

    public void count(IntConsumer callback) {
        repository.count(callback);
    }

    public void selectId(Integer id) {
        // setValue must run on the main thread; each new id makes switchMap drop the previous
        // query's LiveData and follow the new one.
        selectedId.setValue(id);
    }

    public LiveData<List<Preset>> getResults() {
        return results;
    }

}
