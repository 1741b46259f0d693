package com.tormetia.appregistration.util;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import org.apache.http.conn.util.InetAddressUtils;

public class Utils {
	
	private static final String TAG = "Utils";
	
	private static final String EXIT = "exit\n";
	
	public static boolean hasRootPermission() {
	    boolean rooted = true;
	    try {
	        File file = new File("/system/bin/su");
	        if (!file.exists()) {
	            file = new File("/system/xbin/su");
	            if (!file.exists()) {
	                rooted = false;
	            }
	        }
	    } catch (Exception e) {
	        rooted = false;
	    }
	    return rooted;
	}
	
	public static boolean isSystemApp(Context context){
		final File f = new File("/system/app/MokiManage.apk");
		return f.exists();
	}
	
	public static void configureSystemBar(final boolean show){
		new AsyncTask<Void, Void, Void>(){
			@Override
			protected Void doInBackground(Void... params) {
				if(show) restoreSystemBar();
				else removeSystemBar();
				return null;
			}
		}.execute();
	}
	
	private static void removeSystemBar(){
		if(hasRootPermission()){
			final String build = Build.VERSION.RELEASE;
			final int v = Character.getNumericValue(build.charAt(0));
			String activity = "42";
			if(v<4) activity = "79";
			try {
				Process proc = Runtime.getRuntime().exec(new String[] { "su", "-c", "service call activity " + activity + " s16 com.android.systemui"});
				proc.waitFor();
			} catch (Exception e) {}
		}
	}
	

	private static void restoreSystemBar(){
		try {
			Process proc = Runtime.getRuntime().exec(new String[] { "am", "startservice",  "-n", "com.android.systemui/.SystemUIService"});
			proc.waitFor();
		} catch (Exception e) {
			Log.e(TAG, "Error restoring system bar", e);
		}
	}
	
	public static void disableUpdates(){
		final String[] sideLoad = new String[]{
				"mount -o remount,rw -t yaffs2 /dev/block/mtdblock4 /system",
				"cd /system/etc/security",
				"mv otacerts.zip otacerts.zip.bak"
		};
		runCommands(sideLoad);
	}
	
	public static void runCommands(final String ...commands){
		new AsyncTask<Void, Void, Void>(){
			@Override
			protected Void doInBackground(Void... params) {
				try {
					runMyCommands(commands);
				} catch (Exception ignore) {}
				return null;
			}
		}.execute();
	}
	
	private static String runMyCommands(String... commands) throws IOException{
		String ret ="";
		DataOutputStream os = null;
	    DataInputStream es = null;
	    try{
	        Process process = Runtime.getRuntime().exec("su");
	        os = new DataOutputStream(process.getOutputStream());
	        es = new DataInputStream(process.getErrorStream());
	        for (String tmpCmd : commands) { 
	            os.writeBytes(tmpCmd+"\n");
	        }
	        os.writeBytes(EXIT);
	        os.flush();

	        String line=null;
	        while ((line = es.readLine()) != null) {
	            ret+=line;
	         }

	    }finally{
	        if(os!=null){
	            os.flush();
	            os.close();
	        }
	        if(es != null){
	            es.close();
	        }
	    }
	    
	    return ret;
	}
	
	public static String getIpAddress() {
	    try {
	        for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
	            NetworkInterface intf = en.nextElement();
	            for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
	                InetAddress inetAddress = enumIpAddr.nextElement();
	                if (!inetAddress.isLoopbackAddress()) {
	                    String ipv4 = inetAddress.getHostAddress();
	                    if(InetAddressUtils.isIPv4Address(ipv4)) return ipv4;
	                }
	            }
	        }
	    } catch (SocketException ex) {
	        Log.i(TAG, ex.toString());
	    }
	    return "";
	}
}
