/*
 * Declares access to Tag records: a count, LiveData of all rows, lookup by name, bulk save and
 * clear-all.
 */
package com.torrorex.calculythm.db.dao;

import androidx.lifecycle.LiveData;

import com.torrorex.calculythm.db.model.Tag;

import java.util.List;

public interface VariableDao {

    int count();

    LiveData<List<Tag>> getAllLive();

    Tag getByName(String label);

    public void saveAll(Tag... functions);

    void deleteAll();
}
