/*
 * Parses and grades one ping run. The String constructor reads raw ping output into per-reply
 * times, a missing-packet count and a "min/avg/max/deviation" summary string. The latency getters
 * split that summary on "/" and fall back to the latencies set by convertFromJson when it is empty
 * or null. getResult and the high-latency checks compare these values with
 * NetworkDiagnosticReportBuilder's latency limits.
 */
package com.tormetia.network.diagnostics.models;

import com.google.gson.annotations.Expose;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.tormetia.network.diagnostics.storage.BaseModel;
import com.tormetia.network.report.NetworkDiagnosticReportBuilder;

import java.io.Serializable;

import org.json.JSONObject;

public class PingStats extends BaseModel<PingStats,Integer> implements Serializable {
    @Expose
    @DatabaseField(generatedId = true)
    private int id;
    @Expose
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private String[] pingTimes;
    @Expose
    @DatabaseField
    private String pingSummary;
    @Expose
    @DatabaseField
    private String pingReport;
    @Expose
    @DatabaseField
    private int missingPackets;
    // fallback latencies read from JSON, used when no ping summary is available
    private float backupMaxLatency;
    private float backupAvgLatency;
    public PingStats(String report, int numOfPings) {

        //dont store in DB if its empty
        if (report.isEmpty())
            return;

        pingReport = report;
        String[] statReports = report.split("\\r?\\n|\\r");
        int checks = statReports.length - 5;
        pingTimes = new String[checks];
        String currentLine;
        int startPoint;
        for ( int i = 1; i <= checks; i++){
            currentLine = statReports[i];
            // Skips "time=" and drops the last three characters, so "... time=12.3 ms" yields
            // "12.3".
            startPoint = currentLine.indexOf("time") + 5;
            pingTimes[i - 1] = currentLine.substring(startPoint, currentLine.length() - 3);
        }

        //get missing packets
        String packetLine = statReports[statReports.length - 2];
        // From "4 packets transmitted, 3 received, ..." the first word gives sent = 4. The second
        // part starts with a space, so its word [1] is the received count, 3, which leaves 1
        // missing.
        int sent = Integer.parseInt(packetLine.split(",")[0].split(" ")[0]);
        int received = Integer.parseInt(packetLine.split(",")[1].split(" ")[1]);
        missingPackets = sent - received;
        String lastLine = statReports[statReports.length - 1 ];
        // Skips "= " and the trailing " ms", so "rtt min/avg/max/mdev = 10.1/12.3/15.0/1.2 ms"
        // leaves "10.1/12.3/15.0/1.2", which the getters index 0 to 3.
        int summaryStart= lastLine.indexOf("=") + 2;
        pingSummary = lastLine.substring(summaryStart, lastLine.length() - 3);
    }

    public PingStats() {
        pingTimes = new String[]{};
        pingSummary = "no summary";
        pingReport = "no report";
        missingPackets = -1;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String[] getPingTimes() {
        return pingTimes;
    }

    public void setPingTimes(String[] pingTimes) {
        this.pingTimes = pingTimes;
    }

    public String getPingSummary() {
        return pingSummary;
    }

    public void setPingSummary(String pingSummary) {
        this.pingSummary = pingSummary;
    }

    public String getPingReport() {
        return pingReport;
    }

    public void setPingReport(String pingReport) {
        this.pingReport = pingReport;
    }

    public float getMaxPingTime(){
        //max
        float maxLatency = 0;
        if(pingSummary != null && !pingSummary.isEmpty()) {
            maxLatency= Float.parseFloat(pingSummary.split("/")[2]);
        } else
            maxLatency = this.backupMaxLatency;
        return maxLatency;
    }

    public float getAvgPingTime(){
        //avg
        float avgLatency = 0;
        if (pingSummary != null && !pingSummary.isEmpty())
            avgLatency = Float.parseFloat(pingSummary.split("/")[1]);
        else
            avgLatency = this.backupAvgLatency;
        return avgLatency;
    }

    /**
     * There is no backup value here, so a run loaded from JSON reports 0.
     */
    public float getMinPingTime(){
        float minPingTime = 0;
        if (pingSummary != null && !pingSummary.isEmpty())
            minPingTime = Float.parseFloat(pingSummary.split("/")[0]);
        return minPingTime;
    }

    /**
     * Needs a summary with at least four parts. A null summary throws NullPointerException, and
     * the empty summary that convertFromJson sets throws ArrayIndexOutOfBoundsException.
     */
    public float getPingDeviation(){
        return Float.parseFloat(pingSummary.split("/")[3]);
    }

    public boolean hasHighlatencyPings(){
        return getMaxPingTime() > NetworkDiagnosticReportBuilder.WARNING_LATENCY;
    }

    public boolean hasHighPingDeviation(){
        return getPingDeviation() > NetworkDiagnosticReportBuilder.WARNING_LATENCY;
    }

    public int getMissingPackets() {
        return missingPackets;
    }

    public void setMissingPackets(int missingPackets) {
        this.missingPackets = missingPackets;
    }

    /**
     * Either condition is enough to pass, so zero missing packets passes whatever the latency.
     * Example: 4 times, 2 missing and an average above FAILURE_LATENCY give "warn". A JSON-loaded
     * run has no times, so only its latency can make it warn.
     */
    public String getResult(){
        String result = "";
        if (getAvgPingTime() < NetworkDiagnosticReportBuilder.WARNING_LATENCY || getMissingPackets() == 0)
            result = "pass";
        else if (getAvgPingTime() < NetworkDiagnosticReportBuilder.FAILURE_LATENCY || getMissingPackets() < getPingTimes().length)
            result = "warn";
        else
            result = "fail";

        return result;
    }

    public boolean isValidObject(){
        boolean isValid = true;
        if (this.pingReport == null || this.pingReport.isEmpty())
            isValid = false;
        return isValid;
    }

    /**
     * Only missingPackets and the backup latencies are read. Missing keys give 0 packets and NaN
     * latencies. The summary is cleared, so the getters use those latencies.
     */
    public void convertFromJson(JSONObject json){
        this.pingSummary = "";
        this.setMissingPackets(json.optInt("missingPackets"));
        this.backupMaxLatency = (float) json.optDouble("maxLatency");
        this.backupAvgLatency = (float) json.optDouble("avgLatency");
    }
}
