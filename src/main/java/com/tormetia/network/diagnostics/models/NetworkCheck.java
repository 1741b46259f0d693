/*
 * Records one network diagnostic run and persists it through ORMLite. The three pings are separate
 * PingStats rows, linked by foreign keys and refreshed on read. The checked hosts come back as a
 * foreign collection, joined through the NETWORK_CHECK_FK column in HostStats. convertFromJson
 * rebuilds a run from a JSON report, passing each ping object to PingStats.convertFromJson and
 * each URL entry to HostStats.convertFromJson. getDnsResult grades the DNS time against
 * NetworkDiagnosticReportBuilder.WARNING_LATENCY.
 */
package com.tormetia.network.diagnostics.models;

import com.google.gson.annotations.Expose;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.tormetia.network.diagnostics.storage.BaseModel;
import com.tormetia.network.report.NetworkDiagnosticReportBuilder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class NetworkCheck extends BaseModel<NetworkCheck,Integer> implements Serializable {
    @Expose
    @DatabaseField(generatedId = true, columnName = "id")
    private int id;

    /**
     * Maps a port number to true when it passed and false when it failed. The whole map is saved
     * as one serialized column, so it cannot be queried by port.
     */
    @Expose
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private HashMap<Integer, Boolean> openPorts = new HashMap<>();

    /**
     * Stays null until ORMLite fills it when the row is read, or until setCheckedHosts or
     * convertFromJson is called.
     */
    @Expose
    @ForeignCollectionField
    private Collection<HostStats> checkedHosts = null;

    /**
     * -1 stands for a run with no DNS answer; getDnsResult turns any negative value into "fail".
     */
    @Expose
    @DatabaseField
    private float dnsResponseTime = -1;

    @Expose
    @DatabaseField
    private String ipAddress = "";

    @Expose
    @DatabaseField
    private boolean ipAddressIsValid  = false;

    @Expose
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private PingStats pingGateway = null;

    @Expose
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private PingStats pingOutside = null;

    @Expose
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private PingStats pingUs = null;

    @Expose
    @DatabaseField
    private String networkType = "none";

    @Expose
    @DatabaseField
    private long timeStamp;

    @Expose
    @DatabaseField
    private int signalStrength;

    @Expose
    @DatabaseField
    private boolean isAdvancedCheck = false;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public HashMap<Integer, Boolean> getOpenPorts() {
        return openPorts;
    }

    public void setOpenPorts(HashMap<Integer, Boolean> openPorts) {
        this.openPorts = openPorts;
    }

    public Collection<HostStats> getCheckedHosts() {
        return checkedHosts;
    }

    /**
     * Replaces the whole collection but does not call setNetworkCheck on the hosts, and the stored
     * link lives in each HostStats' NETWORK_CHECK_FK column.
     */
    public void setCheckedHosts(ArrayList<HostStats> hosts){
        this.checkedHosts = hosts;
    }

    public float getDnsResponseTime() {
        return dnsResponseTime;
    }

    public void setDnsResponseTime(float dnsResponseTime) {
        this.dnsResponseTime = dnsResponseTime;
    }

    /**
     * Grades the DNS time: a negative value gives "fail", a value above WARNING_LATENCY gives
     * "warn", and anything else gives "pass", so -1 gives "fail". A NaN time, which
     * convertFromJson produces when "responseTime" is missing, fails both comparisons and gives
     * "pass".
     */
    public String getDnsResult(){
        String dnsSuccess = "pass";
        if ( this.getDnsResponseTime() < 0)
            dnsSuccess = "fail";
        else if (this.getDnsResponseTime() > NetworkDiagnosticReportBuilder.WARNING_LATENCY)
            dnsSuccess = "warn";

        return dnsSuccess;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public boolean isIpAddressIsValid() {
        return ipAddressIsValid;
    }

    public void setIpAddressIsValid(boolean  ipAddressIsValid) {
        this.ipAddressIsValid = ipAddressIsValid;
    }

    public PingStats getGatewayPing(){
        return pingGateway;
    }

    public void setGatewayPing(PingStats pingStats){
        pingGateway = pingStats;
    }

    public PingStats getOutsidePing(){
        return pingOutside;
    }

    public void setOutsidePing(PingStats pingStats){
        pingOutside = pingStats;
    }

    public PingStats getMokiManagePing(){
        return pingUs;
    }

    public void setMokiManagePing(PingStats pingStats){
        pingUs = pingStats;
    }

    public String getNetworkType() {
        return networkType;
    }

    public void setNetworkType(String networkType) {
        this.networkType = networkType;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public int getSignalStrength() {
        return signalStrength;
    }

    public void setSignalStrength(int signalStrength) {
        this.signalStrength = signalStrength;
    }

    public boolean isAdvancedCheck() {
        return isAdvancedCheck;
    }

    public void setAdvancedCheck(boolean advancedCheck) {
        isAdvancedCheck = advancedCheck;
    }

    /**
     * optJSONObject and optJSONArray return null for a missing key. "validIP", "dns", "portScan"
     * with both "fail" and "pass", "urlChecks" and the three pings must all be present, or this
     * throws NullPointerException.
     */
    public void  convertFromJson(JSONObject json){
        timeStamp = json.optLong("timestamp");
        // optString gives "" for a missing type, so any value but exactly "advanced" makes this a
        // basic check.
        isAdvancedCheck = json.optString("type").equals("advanced");
        // Each ping becomes a fresh PingStats that has only its missing packets and backup
        // latencies set from the report.
        pingGateway = pingFromJson(json.optJSONObject("pingDefGateway"));
        pingOutside = pingFromJson(json.optJSONObject("pingOutside"));
        pingUs = pingFromJson(json.optJSONObject("pingUs"));
        // ipAddressIsValid, networkType and signalStrength are not read from the report and keep
        // their current values.
        ipAddress = json.optJSONObject("validIP").optString("ipAddress");
        dnsResponseTime = (float) json.optJSONObject("dns").optDouble("responseTime");
        JSONObject ports = json.optJSONObject("portScan");
        JSONArray failedPorts = ports.optJSONArray("fail");
        JSONArray successfulPorts = ports.optJSONArray("pass");
        // Failed ports are written first and passing ones second, so a port listed in both ends up
        // true. Entries already in openPorts stay, because the map is added to rather than
        // replaced. Example: fail [21] and pass [80, 21] give {21=true, 80=true}.
        for (int i = 0; i < failedPorts.length(); i++){
                this.openPorts.put(failedPorts.optInt(i),false);
        }
        for (int i = 0; i < successfulPorts.length(); i++){
            this.openPorts.put(successfulPorts.optInt(i),true);
        }
        JSONArray hosts = json.optJSONArray("urlChecks");
        // A new list replaces any collection already held, and hosts are added in report order.
        checkedHosts = new ArrayList<HostStats>();
        for (int i = 0; i < hosts.length(); i++){
            // The report overwrites the constructor's placeholders except validResonse, which
            // stays "none".
            HostStats host = new HostStats();
            host.convertFromJson(hosts.optJSONObject(i));
            checkedHosts.add(host);
        }
    }

    /**
     * A report carries no ping summary, so the latencies come from the report's values.
     */
    private static PingStats pingFromJson(JSONObject json) {
        // The no-arg constructor leaves pingReport as "no report", so isValidObject is true for
        // these, and pingTimes stays empty.
        PingStats ping = new PingStats();
        ping.convertFromJson(json);
        return ping;
    }

}
