/*
 * Declares Setting storage: bulk insert and update, a live list, a count, and lookup of one
 * Setting by its constant.
 */
package com.torrorex.calculythm.db.dao;

import androidx.lifecycle.LiveData;

import com.torrorex.calculythm.db.model.Setting;

import java.util.List;

public interface ExchRateDao {
  void insert(Setting... rates);

  LiveData<List<Setting>> getAll();

  int count();

  Setting findByConstant(String key);

  void update(Setting... settings);
}
