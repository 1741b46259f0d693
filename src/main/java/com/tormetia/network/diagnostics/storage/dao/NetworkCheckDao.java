/*
 * Saves a NetworkCheck together with its three ping results and its checked hosts, and loads the
 * newest saved check with its ping results filled in. Both methods fetch the ping and host DAOs
 * from the helper given at construction.
 */
package com.tormetia.network.diagnostics.storage.dao;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.tormetia.network.diagnostics.models.HostStats;
import com.tormetia.network.diagnostics.models.NetworkCheck;
import com.tormetia.network.diagnostics.models.PingStats;
import com.tormetia.network.diagnostics.storage.NetworkCheckDBHelper;

import java.sql.SQLException;

public class NetworkCheckDao extends RuntimeExceptionDao<NetworkCheck, Integer> {

    public static final String ID_COLUMN_NAME = "id";

    private NetworkCheckDBHelper helper;

    public NetworkCheckDao(Dao<NetworkCheck, Integer> dao, NetworkCheckDBHelper helper) {
        super(dao);
        this.helper = helper;
    }

    public NetworkCheck getLatestInsert() {
        PingStatsDao pingStatsDao = helper.getPingStatsDao();
        NetworkCheck networkCheck = null;
        try {
            // Sorting by id in descending order and taking the first row gives the highest id; on
            // an empty table this yields null, and the method returns null.
            networkCheck = queryBuilder().orderBy(ID_COLUMN_NAME, false).queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        if (networkCheck != null) {
            // The stored check's ping fields are replaced with the full PingStats rows loaded by
            // their ids.
            networkCheck.setGatewayPing(pingStatsDao.queryForId(networkCheck.getGatewayPing().getId()));
            networkCheck.setOutsidePing(pingStatsDao.queryForId(networkCheck.getOutsidePing().getId()));
            networkCheck.setMokiManagePing(pingStatsDao.queryForId(networkCheck.getMokiManagePing().getId()));
        }
        return networkCheck;
    }

    public void saveCheck(NetworkCheck check) {
        PingStatsDao pingStatsDao = helper.getPingStatsDao();
        HostStatsDao hostStatsDao = helper.getHostStatsDao();
        // Ping rows are created first so they have ids before the check row that refers to them is
        // written; the check is created before the hosts so each host can point at it.
        pingStatsDao.create(check.getGatewayPing());
        pingStatsDao.create(check.getOutsidePing());
        pingStatsDao.create(check.getMokiManagePing());
        create(check);
        for (HostStats hostStats : check.getCheckedHosts()) {
            hostStats.setNetworkCheck(check);
            hostStatsDao.create(hostStats);
        }
    }

}
