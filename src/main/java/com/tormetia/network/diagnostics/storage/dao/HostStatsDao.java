/*
 * Typed DAO for HostStats rows keyed by Integer ids; RuntimeExceptionDao turns the wrapped Dao's
 * SQLExceptions into unchecked exceptions.
 */
package com.tormetia.network.diagnostics.storage.dao;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.tormetia.network.diagnostics.models.HostStats;

public class HostStatsDao extends RuntimeExceptionDao<HostStats, Integer> {

    public HostStatsDao(Dao<HostStats, Integer> dao) {
        super(dao);
    }
}
