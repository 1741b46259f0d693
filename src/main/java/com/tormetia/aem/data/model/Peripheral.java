package com.tormetia.aem.data.model;

import com.google.gson.annotations.Expose;

/**
 * class to convert peripheral data to object
 */
public class Peripheral {

    /**
     * Gson writes only fields marked Expose when unexposed fields are excluded.
     */
    @Expose
    private String name;

    public Peripheral(String name) {

        this.name = name;
    }

    public String getName() {
        return name;
    }

}
