/*
 * Gives ORMLite self-persisting models versions of create, delete, refresh, update, updateId,
 * extractId and objectsEqual that throw no checked exceptions. Each one calls the BaseDaoEnabled
 * method and rethrows any SQLException wrapped in a RuntimeException. getDao and setDao only
 * delegate. Subclasses can therefore call these operations without try blocks, and their callers
 * see database errors as unchecked exceptions.
 */
package com.tormetia.network.diagnostics.storage;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.BaseDaoEnabled;

import java.sql.SQLException;

public abstract class BaseModel<T, ID> extends BaseDaoEnabled<T, ID> {
    @Override
    public int create() {
        try {
            return super.create();
        } catch (SQLException e) {
            // The original SQLException stays as the cause, so a caller that catches
            // RuntimeException can still read the database error; the other wrapped methods use
            // the same pattern.
            throw new RuntimeException(e);
        }
    }

    @Override
    public int delete() {
        try {
            return super.delete();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public ID extractId() {
        try {
            return super.extractId();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean objectsEqual(T other) {
        try {
            return super.objectsEqual(other);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public int refresh() {
        try {
            return super.refresh();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public int update() {
        try {
            return super.update();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public int updateId(ID newId) {
        try {
            return super.updateId(newId);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Dao<T, ID> getDao() {
        return super.getDao();
    }

    @Override
    public void setDao(Dao<T, ID> dao) {
        super.setDao(dao);
    }
}
