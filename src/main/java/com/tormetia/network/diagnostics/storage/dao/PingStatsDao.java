/*
 * Typed DAO for PingStats rows keyed by Integer ids; RuntimeExceptionDao turns the wrapped Dao's
 * SQLExceptions into unchecked exceptions.
 */
package com.tormetia.network.diagnostics.storage.dao;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.tormetia.network.diagnostics.models.PingStats;

public class PingStatsDao extends RuntimeExceptionDao<PingStats, Integer> {

    public PingStatsDao(Dao<PingStats, Integer> dao) {
        super(dao);
    }

}
