/*
 * Binds the MemoryStats table's DAO to the unchecked-exception ORMLite wrapper.
 */
package com.tormetia.aem.data.model.dao;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.tormetia.aem.data.model.MemoryStats;

public class MemoryStatsDao extends RuntimeExceptionDao<MemoryStats, Integer> {

    public MemoryStatsDao(Dao<MemoryStats, Integer> dao) {
        super(dao);
    }
}
