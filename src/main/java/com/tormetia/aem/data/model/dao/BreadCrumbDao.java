/*
 * Wraps the breadcrumb table's DAO with unchecked exceptions and adds static helpers that fetch
 * the DAO from the shared LogDBHelper for a Context, then write or clear breadcrumbs.
 */
package com.tormetia.aem.data.model.dao;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.tormetia.aem.data.model.BreadCrumb;
import com.tormetia.aem.data.persistence.LogDBHelper;

import java.util.List;

public class BreadCrumbDao extends RuntimeExceptionDao<BreadCrumb, Integer> {

    public BreadCrumbDao(Dao<BreadCrumb, Integer> dao) {
        super(dao);
    }

    /**
     * Stores the text together with the current wall-clock time in milliseconds as a new row.
     */
    public static void logBreadCrumb(String text, Context context) {
        LogDBHelper logDBHelper = LogDBHelper.getLogDBHelper(context);
        BreadCrumbDao dao = logDBHelper.getBreadCrumbDao();
        dao.create(new BreadCrumb(text, System.currentTimeMillis()));
    }

    public static void deleteAll(Context context) {
        LogDBHelper logDBHelper = LogDBHelper.getLogDBHelper(context);
        BreadCrumbDao dao = logDBHelper.getBreadCrumbDao();
        // Loads every row into memory, then deletes each one in a separate call, so cost grows
        // with the number of rows.
        List<BreadCrumb> crumbs = dao.queryForAll();
        for(BreadCrumb crumb : crumbs) {
            dao.delete(crumb);
        }
    }
}
