/*
 * Declares access to Preset records: a count, LiveData of all rows or of those for one id, and a
 * bulk save.
 */
package com.torrorex.calculythm.db.dao;

import androidx.lifecycle.LiveData;

import com.torrorex.calculythm.db.model.Preset;

import java.util.List;

public interface ConversionDao {

    int count();

    LiveData<List<Preset>> getAllLive();

    LiveData<List<Preset>> getLiveConversionsFor(final int id);

    public void saveAll(Preset... functions);
}
