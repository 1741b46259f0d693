/*
 * Holds the outcome of one URL check inside a network check: the URL and method probed, the
 * response code and time, a result string and the expected response text. ORMLite stores each
 * instance as a row whose NETWORK_CHECK_FK column points at the owning NetworkCheck.
 * NetworkCheck.convertFromJson builds one per report entry through the no-arg constructor followed
 * by convertFromJson.
 */
package com.tormetia.network.diagnostics.models;

import com.google.gson.annotations.Expose;
import com.j256.ormlite.field.DatabaseField;
import com.tormetia.network.diagnostics.storage.BaseModel;

import java.io.Serializable;

import org.json.JSONObject;

public class HostStats extends BaseModel<HostStats,Integer> implements Serializable {

    @Expose
    @DatabaseField(generatedId = true)
    private int id;

    @Expose
    @DatabaseField
    private String result;
    @Expose
    @DatabaseField
    private String method;
    @Expose
    @DatabaseField
    private String url;
    @Expose
    @DatabaseField
    private int responseCode;
    @Expose
    @DatabaseField
    private float responseTime;

    @Expose
    @DatabaseField
    private String validResonse;

    /* Foreign key linking this host to the NetworkCheck it belongs to */
    @Expose
    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = "NETWORK_CHECK_FK")
    private NetworkCheck networkCheck;


    /**
     * Fills every field with a placeholder, so an instance that is never updated reports result
     * "fail" and -1 for both code and time.
     */
    public HostStats(){
        result = "fail";
        method = "none";
        url = "none";
        responseCode = -1;
        responseTime = -1;
        validResonse = "none";
    }


    /**
     * Unlike the no-arg constructor, this leaves result null and responseCode and responseTime at
     * 0 until the setters run.
     */
    public HostStats(String url, String method) {
        this.url = url;
        this.method = method;
    }

    public HostStats(String url, String method, String validResonse) {
        this(url,method);
        this.validResonse = validResonse;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public float getResponseTime() {
        return responseTime;
    }

    public void setResponseTime(float responseTime) {
        this.responseTime = responseTime;
    }

    public NetworkCheck getNetworkCheck() {
        return networkCheck;
    }

    public void setNetworkCheck(NetworkCheck networkCheck) {
        this.networkCheck = networkCheck;
    }

    public String getValidResonse() {
        return validResonse;
    }

    public void setValidResonse(String validResonse) {
        this.validResonse = validResonse;
    }

    /**
     * org.json's opt methods give "" for a missing string, 0 for a missing code and NaN for a
     * missing time. validResonse and networkCheck are never read here, so validResonse keeps
     * whatever the constructor set. A null json throws NullPointerException.
     */
    public void  convertFromJson(JSONObject json){
        setResult(json.optString("result"));
        setMethod(json.optString("method"));
        setUrl(json.optString("url"));
        setResponseCode(json.optInt("responseCode"));
        setResponseTime((float) json.optDouble("responseTime"));
    }




}
