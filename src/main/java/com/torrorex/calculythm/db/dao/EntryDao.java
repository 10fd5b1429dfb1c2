/*
 * Declares the operations on Session records: observing all of them as LiveData, inserting,
 * updating and deleting one or many, reading all or by a list of ids, and clearing.
 */
package com.torrorex.calculythm.db.dao;

import androidx.lifecycle.LiveData;

import com.torrorex.calculythm.db.model.Session;

import java.util.List;

public interface EntryDao {

  LiveData<List<Session>> observeAll();

  long insert(Session session);

  void insertAll(Session... session);

  void update(Session session);

  void updateAll(Session... session);

  void delete(Session session);

  void deleteAll(Session... session);

  Session[] getAllNow();

  Session[] getByIds(List<Integer> idList);

  void clear();
}
