/*
 * Binds the Storage table's DAO to the unchecked-exception ORMLite wrapper.
 */
package com.tormetia.aem.data.model.dao;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.tormetia.aem.data.model.Storage;

public class StorageDao extends RuntimeExceptionDao<Storage, Integer> {

    public StorageDao(Dao<Storage, Integer> dao) {
        super(dao);
    }
}
