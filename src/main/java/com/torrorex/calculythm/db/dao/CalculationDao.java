/*
 * Declares storage access for Formula records: a count, all rows as an array or as LiveData,
 * lookup by name, id or id list, an insert that returns a long id, and single or bulk update and
 * delete.
 */
package com.torrorex.calculythm.db.dao;

import androidx.lifecycle.LiveData;

import com.torrorex.calculythm.db.model.Formula;

import java.util.List;

public interface CalculationDao {

	int count();

	LiveData<List<Formula>> getAllLive();

	Formula[] getAll();

	Formula getByName(final String label);

	Formula getById(final int id);

	Formula[] getByIds(final List<Integer> ids);

	long insert(Formula calculation);

	public void update(Formula calculation);

	public void updateAll(Formula... calculations);

	public void deleteAll(Formula... calculations);

	void delete(Formula calculation);

}
