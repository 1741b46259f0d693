/*
 * Builds a log entry that carries every breadcrumb currently stored in the log database, read once
 * when the object is constructed.
 */
package com.tormetia.aem.data.model;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.tormetia.aem.data.model.dao.BreadCrumbDao;
import com.tormetia.aem.data.persistence.LogDBHelper;

import java.util.List;

/**
 * BreadCrumb Log Model
 *
 */
public class BreadCrumbLog extends Log {

    @Expose
    private List<BreadCrumb> breadcrumbs;

    public BreadCrumbLog(Context context) {
        super(context);

        LogDBHelper logDBHelper = LogDBHelper.getLogDBHelper(context);
        BreadCrumbDao breadCrumbDao = logDBHelper.getBreadCrumbDao();
        breadcrumbs = breadCrumbDao.queryForAll();
        // An empty table becomes null rather than an empty list; under Gson's default settings a
        // null field is left out of the JSON, while an empty list would appear as [].
        if(breadcrumbs.size() == 0) {
            breadcrumbs = null;
        }
    }
}
