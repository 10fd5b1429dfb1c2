/*
 * Offers tags to the UI through a TagRepository: the full list as LiveData, taken once in the
 * constructor and returned by every getItems call, and a count delivered later through an
 * IntConsumer callback.
 */
package com.torrorex.calculythm.db.viewmodel;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.torrorex.calculythm.db.callback.IntConsumer;
import com.torrorex.calculythm.db.model.Tag;
import com.torrorex.calculythm.db.repository.TagRepository;

import java.util.List;

public class UnitViewModel extends AndroidViewModel {

    private final TagRepository repository;
    private final LiveData<List<Tag>> items;

    public UnitViewModel(Application application) {
        super(application);

        this.repository = new TagRepository(application);
        this.items = this.repository.getAll();
    }

    public LiveData<List<Tag>> getItems() {
        return items;
    }

    public void count(IntConsumer callback) {
        repository.count(callback);
    }

}
