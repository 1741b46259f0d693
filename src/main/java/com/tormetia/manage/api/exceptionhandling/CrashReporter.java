package com.tormetia.manage.api.exceptionhandling;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.tormetia.aem.data.model.LogDataAccess;
import com.tormetia.aem.http.AEMHttpService;
import com.tormetia.appregistration.model.Device;
import com.tormetia.manage.api.MokiManage;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Saves the crash to the local log database before any network report, so the record survives if
 * the upload never runs. The crash then goes on to the handler that was in place before, which
 * ends the process.
 */
public class CrashReporter implements Thread.UncaughtExceptionHandler {
	private Context context;
	private final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
	
	public CrashReporter(Context context){
		this.context = context;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		
		Log.e("CrashReporter", ex.getLocalizedMessage(),ex);
		
		//report to AEM
		try{
	        com.tormetia.aem.data.model.Log log = new com.tormetia.aem.data.model.Log(context);
	        
	        //get string version of exception
			StringWriter errors = new StringWriter();
	        ex.printStackTrace(new PrintWriter(errors));
	        String crash = errors.toString();
	        log.getDeviceStatus().setCrash(crash);
	        
	        //log to database
	        LogDataAccess db = new LogDataAccess(context);
	        db.open();
	        db.save(log);
	        db.close();
			
	        //heart beat to AEM
	        if(MokiManage.sharedInstance().isRegistered()){
		        new AsyncTask<Void,Void,Void>(){
					@Override
					protected Void doInBackground(Void... params) {
						try{
							Device d = Device.sharedInstance(context);
					        AEMHttpService.runHeartBeatWithStatus("crash",d.getTenantHandle(),d.deviceId(context),context,log);
						}catch(Exception ex){
							Log.e("AEMManager", ex.getMessage(),ex);
						}
						return null;
					}
			    }.execute().get();
	        }
			
		       
		}catch(Exception e){
			Log.e("CrashReporter", e.getLocalizedMessage(),e);
		}
		if (previousHandler != null) {
			previousHandler.uncaughtException(thread, ex);
		}
	}
}
