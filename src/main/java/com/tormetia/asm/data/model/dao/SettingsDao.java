/*
 * Treats the Settings table as a single-row store. The first row found is loaded once and cached
 * in the settings field, and every getter and saver works on that one object. Each save sets one
 * field and calls createOrUpdate, which inserts the object the first time and updates it
 * afterwards.
 */
package com.tormetia.asm.data.model.dao;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.tormetia.asm.data.model.Settings;
import com.tormetia.asm.data.persistence.SettingsDBHelper;

import java.util.List;

public class SettingsDao extends RuntimeExceptionDao<Settings,Integer> {

    SettingsDBHelper helper;
    Settings settings;

    public SettingsDao(Dao<Settings, Integer> dao,SettingsDBHelper helper) {
        super(dao);
        this.helper=helper;
        settings=null;
    }

    private Settings getSettingsObject(){
        if(settings!=null){
            return settings;
        }

        // If the table is empty, a new unsaved Settings is cached, and getters return its default
        // field values until a save inserts it.
        List<Settings> results=queryForAll();
        if(results!=null && results.size()>0){
            settings=results.get(0);
        } else {
            settings=new Settings();
        }

        return settings;
    }

    public String getSettings(){
        String settingValue=getSettingsObject().getSettings();

        return settingValue;
    }

    public String getSchema(){
        String schema=getSettingsObject().getSchema();

        return schema;
    }

    public void saveSettings(String settings){
        Settings settingsObject = getSettingsObject();

        settingsObject.setSettings(settings);
        createOrUpdate(settingsObject);
    }

    public void saveSchema(String schema){
        Settings settingsObject = getSettingsObject();

        settingsObject.setSchema(schema);
        createOrUpdate(settingsObject);
    }
}
