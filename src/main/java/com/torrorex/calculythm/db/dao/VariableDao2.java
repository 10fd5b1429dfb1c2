/*
 * Declares the operations on stored VariableEntity rows: single insert, delete and update, full
 * listing, counting, lookup by id or name, and a LiveData view of all rows.
 */
package com.torrorex.calculythm.db.dao;

import androidx.lifecycle.LiveData;

import com.torrorex.calculythm.db.model.VariableEntity;

import java.util.List;

public interface VariableDao2 {
    long insert(VariableEntity variableEntity);

    void delete(VariableEntity variableEntity);

    void update(VariableEntity variableEntity);

    VariableEntity[] getAll();

    int count();

    VariableEntity findById(int id);

    VariableEntity findByName(String name);

    LiveData<List<VariableEntity>> observeAll();
}
