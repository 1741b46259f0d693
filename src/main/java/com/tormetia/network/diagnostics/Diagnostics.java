/*
 * Runs a series of network reachability checks on an Android device and gathers them into one
 * NetworkCheck report. The constructor reads the system connectivity and Wi-Fi services and stores
 * the DHCP info once. It then chooses staging or default targets from an asset flag and the shared
 * preferences, and seeds the port and host lists that the checks walk. getNetworkCheck runs the
 * checks in a fixed order. Results collect in the openPorts map and in the HostStats objects held
 * by hostsToCheck, so a later run overwrites the same entries instead of starting fresh.
 */
package com.tormetia.network.diagnostics;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.tormetia.network.diagnostics.models.HostStats;
import com.tormetia.network.diagnostics.models.NetworkCheck;
import com.tormetia.network.diagnostics.models.PingStats;
import com.tormetia.util.ReportUtility;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Scanner;

import org.apache.http.conn.util.InetAddressUtils;

public class Diagnostics {
	
	private static final String HOST_FOR_HTTP_CHECKS = "console.example";
	
	private static final String HOST_FOR_GCM_CHECKS = "gcm.googleapis.com";
	
	private static final int PORT_TIMEOUT = 10000; //ten second timeout
	
	private static final String MOKICLOUD_RESPONSE = "blip!";
	
	private static final String EXTERNAL_TEST_IP = "8.8.8.8";
	
	private static final String MOKI_MANAGE_PING = "corp.example";

	private static final int PING_ATTEMPTS = 10;
	
	private static final String GET_METHOD = "GET";
	
	private static final String WIFI = "wifi";
	
	private static final String CELLULAR = "cellular";
	
	private static final String FAIL = "fail";
	
	private static final String PASS = "pass";

	/**
	 * Passed to ping, where true adds a 1470-byte payload option to the ping command.
	 */
	public static final boolean USE_LARGE_PACKET_SIZE = true;
	
	public static final boolean DONT_USE_LARGE_PACKET_SIZE = false;
	
	public static final int SINGLE_PING_ATTEMPT = 1;
	
	private static final String TAG = "Diagnostics";
	
	/**
	 * These three targets are instance fields set by configureDiagnostics, which gives them either
	 * staging or default values.
	 */
	private String HTTP_REQUEST_URL;
	
	private String HTTPS_REQUEST_URL;
	
	private String DNS_REQUEST_HOSTNAME;
	
	/**
	 * Ports 80 and 443 are opened on httpCheckHost only after an HTTP body check passes; every
	 * other port is a plain socket connect to gcmCheckHost.
	 */
	private Integer[] regularPorts = {80, 443, 5228, 5229, 5230};
	
	private String[] regularHosts;
	
	private ArrayList<Integer> portsToCheck;
	
	/**
	 * Keyed by port number; each checkPorts run overwrites the previous value for a port.
	 */
	private HashMap<Integer, Boolean> openPorts;
	
	private ArrayList<HostStats> hostsToCheck;
	
	private DhcpInfo dhcpInfo;
	
	private ConnectivityManager connectivityManager;
	
	private WifiManager wifiManager;
	
	private Context context;
	
	private boolean useStagingUrls;
	
	private String httpCheckHost = HOST_FOR_HTTP_CHECKS;
	
	private String gcmCheckHost = HOST_FOR_GCM_CHECKS;
	
	private String outsidePingTarget = EXTERNAL_TEST_IP;
	
	private String mokiManagePingTarget = MOKI_MANAGE_PING;
	
	/**
	 * Set only in staging mode; while it is null, pingGateway pings the DHCP gateway instead.
	 */
	private String gatewayPingTarget;
	
	/**
	 * The order matters: useStagingUrls must be set before configureDiagnostics, and
	 * configureDiagnostics must run before the loop because regularHosts is null until then.
	 * dhcpInfo is read once here, so later Wi-Fi changes are not seen by getLocalIpAddress or
	 * pingGateway.
	 */
	public Diagnostics(Context context){
		ConnectivityManager connectionMngr = (ConnectivityManager)
				context.getSystemService(Context.CONNECTIVITY_SERVICE);
		wifiManager = (WifiManager) 
				context.getSystemService(Context.WIFI_SERVICE);
		this.context = context;
		dhcpInfo = wifiManager.getDhcpInfo();
		portsToCheck = new ArrayList<Integer>();
		hostsToCheck = new ArrayList<HostStats>();
		openPorts = new HashMap<Integer, Boolean>();
		this.connectivityManager = connectionMngr;
		useStagingUrls = shouldUseStaging(context);
		configureDiagnostics();
		this.addPortsToCheck(regularPorts);
		for(String url: regularHosts){
			addHostToCheck(url, MOKICLOUD_RESPONSE);
		}
	}
	
	/**
	 * Staging is on when an asset named use_staging can be opened; its content is ignored, and any
	 * exception, including a missing asset, means off.
	 */
	private boolean shouldUseStaging(Context context){
		boolean addStagingUrls = false;
		try {
			context.getAssets().open("use_staging").close();
			addStagingUrls = true;
		} catch (Exception e) {
			addStagingUrls = false;
		}
		return addStagingUrls;
	}
	
	private void configureDiagnostics(){
		if(useStagingUrls){
			// Staging checks only the server of the baseurl setting: every URL, host and ping
			// target comes from it.
			String baseUrl = context.getSharedPreferences(context.getPackageName() + "mokimanage",
					Context.MODE_PRIVATE).getString("baseurl", "");
			String host = Uri.parse(baseUrl).getHost();
			HTTP_REQUEST_URL = baseUrl + "/static";
			HTTPS_REQUEST_URL = baseUrl + "/static";
			regularHosts = new String[] { baseUrl + "/static" };
			DNS_REQUEST_HOSTNAME = host;
			// The chained assignment sets all five targets to one host, so in staging even the
			// gateway ping goes to the server.
			httpCheckHost = gcmCheckHost = outsidePingTarget = mokiManagePingTarget = gatewayPingTarget = host;
		} else {
			HTTP_REQUEST_URL = "http://networkcheck.corp.example/static";
			HTTPS_REQUEST_URL = "https://networkcheck.corp.example/static";
			regularHosts = new String[] {
					"http://203.0.113.20/static",
					"http://networkcheck.corp.example/static",
					"https://networkcheck.corp.example/static" };
			DNS_REQUEST_HOSTNAME = "networkcheck.corp.example";
		}
	}
	
	public boolean hasValidLocalIpAddress(){
		boolean ipNotInvalidRange = false;
		String ip = getLocalIpAddress();	
		Log.i(TAG, "ip is" + ip);	
		if(ip != null && ip.length() > 0){
			try {
				String[] components = ip.split("\\.");
				int firstComponentOfIp = Integer.parseInt(components[0]);
				int secondComponentOfIp = Integer.parseInt(components[1]);
				int thirdComponentOfIp = Integer.parseInt(components[2]);
				int fourthComponentOfIp = Integer.parseInt(components[3]);
				if( 
					(firstComponentOfIp >= 1 && firstComponentOfIp <= 168) || 
					(firstComponentOfIp >= 170 && firstComponentOfIp <= 255)){
					ipNotInvalidRange = 
						secondComponentOfIp >= 0 && secondComponentOfIp <= 255 &&
						thirdComponentOfIp >= 0 && thirdComponentOfIp <= 255 &&
						fourthComponentOfIp >= 0 && fourthComponentOfIp <= 255;
				} 
			} catch(Exception e){
				Log.e(TAG, e.getMessage(), e);
			}
		}
		return ipNotInvalidRange;
	}
	
	/**
	 * Walks the interfaces in enumeration order and returns the first non-loopback IPv4 address
	 * string it finds. It returns null when there is none or when the interface list throws a
	 * SocketException.
	 */
	private String getNetAddresses(){
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface netInterface = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = netInterface.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    String sAddr = inetAddress.getHostAddress();
                    boolean isIPv4 = InetAddressUtils.isIPv4Address(sAddr);
                    if (!inetAddress.isLoopbackAddress()){
                    	if (isIPv4) {
                            Log.i("getNetAddress", "found net address " + sAddr);
                            return sAddr;
                        } 
                    }
                }
            }
        } catch (SocketException ex) {
            Log.e("getNetAddress", ex.getLocalizedMessage(), ex);
        }
        return null;
	}
	
	/**
	 * On Wi-Fi the address comes from the stored DHCP info; on any other type the interface scan
	 * is used, which can return null.
	 */
	public String getLocalIpAddress(){
		String ip = "";
		if(getNetworkType().equals(WIFI)){
			ip = intToIp(this.dhcpInfo.ipAddress);
		} else {
			ip = getNetAddresses();
		}
		return ip;
	}
	
	/**
	 * Times a blocking name lookup in wall-clock milliseconds and returns -1 on any failure. A
	 * cached lookup can report close to zero.
	 */
	public float getDNSResponseTime(){
		long time = System.currentTimeMillis();
		try {
			InetAddress.getByName(DNS_REQUEST_HOSTNAME);
			return System.currentTimeMillis() - time;
		} catch (Exception e){
			return -1.0f;
		}
	}
	
	/**
	 * When an expected body is set, the body is fetched on one connection and the status on a
	 * second one. The measured time covers both requests. A host passes when the response code
	 * minus 200 is under 100, so 200 and 204 pass while 301 and 404 fail. An IOException from
	 * either request marks it failed and leaves the response code unset for this run.
	 */
	private void checkHost(HostStats host){
		long time = System.currentTimeMillis();
		try {
			boolean retrievedValidResponse = true;
			if(host.getValidResonse() != null && !host.getValidResonse().isEmpty()){
				retrievedValidResponse = getValidResponse(host.getUrl(), host.getValidResonse());
			}
			HttpURLConnection connection = (HttpURLConnection) new URL(
									host.getUrl()).openConnection();
			host.setResponseCode(connection.getResponseCode());
			host.setResponseTime(System.currentTimeMillis() - time);
			if(connection.getResponseCode() - 200 < 100 && retrievedValidResponse){
				host.setResult(PASS);
			} else {
				host.setResult(FAIL);
			}
		} catch (IOException e) {
			host.setResult(FAIL);
			host.setResponseTime(System.currentTimeMillis() - time);
		}
	}
	
	/**
	 * Updates each HostStats in place and returns the same list object that the class keeps.
	 */
	public ArrayList<HostStats> checkHosts(){
		Log.i(getClass().getSimpleName(), "beginning host check");
		for(HostStats host: hostsToCheck){
			checkHost(host);
		}
		Log.i(getClass().getSimpleName(), "ending host check");
		return hostsToCheck;
	}
	
	/**
	 * For 80 and 443, a body without MOKICLOUD_RESPONSE marks the port false with no socket
	 * connect. An IOException from the HTTP check or the connect also marks it false instead of
	 * ending the loop.
	 */
	public HashMap<Integer, Boolean> checkPorts() throws IOException{
		Log.i(getClass().getSimpleName(), "beginning port check");
		for(Integer currentPort: portsToCheck){
			// Each port gets a new Socket, because a socket that has connected or closed cannot
			// connect again.
			Socket portCheck = new Socket();
			try {
				if(currentPort != 80 && currentPort != 443){
					checkPort(currentPort, portCheck, gcmCheckHost);
					openPorts.put(currentPort, true);
				} else if(currentPort == 80 && httpGivesValidResponse(HTTP_REQUEST_URL)){
					checkPort(currentPort, portCheck, httpCheckHost);
					openPorts.put(currentPort, true);
				} else if (currentPort == 443 && httpGivesValidResponse(HTTPS_REQUEST_URL)){
					checkPort(currentPort, portCheck, httpCheckHost);
					openPorts.put(currentPort, true);
				} else {
					openPorts.put(currentPort, false);
				}
			} catch (IOException e) {
				Log.i(getClass().getSimpleName(), "Could not make connection on port " + currentPort);
				openPorts.put(currentPort, false);
			} 
		}
		Log.i(getClass().getSimpleName(), "ending port check");
		return openPorts;
	}
	
	/**
	 * Resolves the host on each call and only proves that a TCP connect completes within
	 * PORT_TIMEOUT; no data is sent before the socket is closed.
	 */
	private void checkPort(Integer currentPort, Socket portCheck, String host) throws IOException{
		portCheck.connect(new InetSocketAddress(InetAddress.getByName(host), currentPort), 
				PORT_TIMEOUT);
		portCheck.close();
	}
	
	private boolean httpGivesValidResponse(String url) throws IOException{
		return getValidResponse(url, MOKICLOUD_RESPONSE);
	}
	
	/**
	 * Reads the whole body line by line and joins the lines with no separators, so a match can
	 * span a line break. With HttpURLConnection, an error status makes getInputStream throw an
	 * IOException, which reaches the caller.
	 */
	private boolean getValidResponse(String url, String validResponse) throws IOException{
		boolean httpValid = false;
		HttpURLConnection urlConnection = (HttpURLConnection) 
				new URL(url).openConnection();
		Scanner scanner = new Scanner(urlConnection.getInputStream());
		StringBuilder stringBuilder = new StringBuilder();
		while(scanner.hasNext()){
			stringBuilder.append(scanner.nextLine());
		}
		String response = stringBuilder.toString();
		Log.i(TAG, "checking valid response: " + validResponse + ", " + response);
		httpValid = response.contains(validResponse);
		return httpValid;
	}
	
	/**
	 * The detailed report sends 10 pings and the short report sends 1.
	 */
	public PingStats pingMokiManage(boolean makeDetailedReport) throws IOException{
		return ping(mokiManagePingTarget, getPingAttempts(makeDetailedReport), USE_LARGE_PACKET_SIZE);
	}
	
	public PingStats pingOutsideIp(boolean makeDetailedReport) throws IOException{
		return ping(outsidePingTarget, getPingAttempts(makeDetailedReport), DONT_USE_LARGE_PACKET_SIZE);
	}
	
	public PingStats pingGateway(boolean makeDetailedReport) throws IOException{
		// Only cellular skips the gateway ping, giving an empty result as a failed ping does. A
		// "none" network type still pings the stored DHCP gateway.
		if(getNetworkType().equals(CELLULAR)){
			return new PingStats("", getPingAttempts(makeDetailedReport));
		} else {
			// Uses the staging host when it is set, otherwise the gateway address taken from the
			// stored DHCP info.
			return ping(gatewayPingTarget != null ? gatewayPingTarget : intToIp(this.dhcpInfo.gateway), 
					getPingAttempts(makeDetailedReport), USE_LARGE_PACKET_SIZE);
		}
	}
	
	private int getPingAttempts(boolean makeDetailedReport){
		if(makeDetailedReport){
			return PING_ATTEMPTS;
		} else {
			return SINGLE_PING_ATTEMPT;
		}
	}
	
	private PingStats ping(String host, int pingAttempts, 
									boolean useLargePacketSize) throws IOException{
		String packetSize = "";
		if(useLargePacketSize){
			packetSize = "-s 1470 ";
		}
		StringBuilder echo = new StringBuilder();
		String line;
		String pingResult = "";
		Runtime runtime = Runtime.getRuntime();
		Process proc = runtime.exec(
				"ping " + packetSize + "-c " + pingAttempts 
											+ " -w 12 " + host);
		try {
			proc.waitFor();
		} catch (InterruptedException e) {
			Log.e(getClass().getSimpleName(), "could not perform ping");
		}
		int exit = proc.exitValue();
		if (exit == 0) {
			InputStreamReader reader = new InputStreamReader(proc.getInputStream());
			BufferedReader buffer = new BufferedReader(reader);
			while ((line = buffer.readLine()) != null) {
				echo.append(line + "\n");
			}
		} else {
			Log.e(getClass().getSimpleName(), "Could not provide a valid ping response");
		}
		pingResult = echo.toString();
		return new PingStats(pingResult, pingAttempts);
	}
	
	/**
	 * DhcpInfo keeps the first octet in the lowest byte, so each step masks the low byte and
	 * shifts right by 8. For example, 0x0100A8C0 becomes 192.168.0.1. The mask keeps each part in
	 * 0–255 even when the sign bit is shifted in.
	 */
	private String intToIp(int i) {
		return ( i & 0xFF) + "." +
			((i >>= 8) & 0xFF) + "." +
			((i >>= 8) & 0xFF) + "." +
			((i >>= 8) & 0xFF);
    }
	
	/**
	 * This host is stored with an expected body, so checkHost also looks for that text; repeated
	 * calls add duplicate entries.
	 */
	public void addHostToCheck(String host, String validResponse){
		hostsToCheck.add(new HostStats(host, GET_METHOD, validResponse));
	}
	
	/**
	 * These hosts are stored without an expected body, so checkHost judges them by their response
	 * code.
	 */
	public void addHostsToCheck(String ... hosts){
		for(String host:hosts){
			hostsToCheck.add(new HostStats(host, GET_METHOD));
		}
	}
	
	public ArrayList<String> getCheckedHosts(){
		ArrayList<String> hosts = new ArrayList<String>();
		for(HostStats stats : hostsToCheck){
			hosts.add(stats.getUrl());
		}
		return hosts;
	}
	
	/**
	 * Appends to the list; a repeated port is checked again but keeps a single key in openPorts.
	 */
	private void addPortsToCheck(Integer ... ports){
		this.portsToCheck.addAll(Arrays.asList(ports));
	}
	
	/**
	 * Returns "none" when there is no active network and for any type other than mobile or Wi-Fi,
	 * such as Ethernet.
	 */
	private String getNetworkType(){
		String connectivityType = "none";
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		if(info != null){
			switch (info.getType()) {
			case ConnectivityManager.TYPE_MOBILE:
				connectivityType = CELLULAR;
				break;
			case ConnectivityManager.TYPE_WIFI:
				connectivityType = WIFI;
				break;
			}
		}
		return connectivityType;
	}
	
	/**
	 * Each step blocks on network I/O or on a ping process, so a full run can take many seconds
	 * and belongs off the main thread. An IOException from starting a ping process ends the run
	 * with no report.
	 */
	public NetworkCheck getNetworkCheck(boolean doAdvancedReport) throws IOException{
		Log.i(TAG, "get network check");
		NetworkCheck networkCheck = new NetworkCheck();
		Log.i(TAG, "checking ports");
		networkCheck.setOpenPorts(checkPorts());
		Log.i(TAG, "checking hosts");
		networkCheck.setCheckedHosts(checkHosts());
		Log.i(TAG, "checking dns response");
		networkCheck.setDnsResponseTime(getDNSResponseTime());
		Log.i(TAG, "checking getting ip");
		networkCheck.setIpAddress(getLocalIpAddress());
		Log.i(TAG, "validating ip");
		networkCheck.setIpAddressIsValid(hasValidLocalIpAddress());
		Log.i(TAG, "pinging gateway");
		networkCheck.setGatewayPing(pingGateway(doAdvancedReport));
		Log.i(TAG, "pinging outside ip");
		networkCheck.setOutsidePing(pingOutsideIp(doAdvancedReport));
		Log.i(TAG, "pinging mokimanage");
		networkCheck.setMokiManagePing(pingMokiManage(doAdvancedReport));
		Log.i(TAG, "getting network type");
		networkCheck.setNetworkType(getNetworkType());
		Log.i(TAG, "setting timestamp");
		networkCheck.setTimeStamp(System.currentTimeMillis());
		networkCheck.setSignalStrength((int)ReportUtility.getWifiSignalStrength(this.wifiManager));
		networkCheck.setAdvancedCheck(doAdvancedReport);
		return networkCheck;
	}
	
}
