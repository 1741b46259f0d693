/*
 * Binds the DeviceStatus table's DAO to the unchecked-exception ORMLite wrapper.
 */
package com.tormetia.aem.data.model.dao;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.tormetia.aem.data.model.DeviceStatus;

public class DeviceStatusDao extends RuntimeExceptionDao<DeviceStatus, Integer> {

    public DeviceStatusDao(Dao<DeviceStatus, Integer> dao) {
        super(dao);
    }
}
