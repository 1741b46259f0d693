package com.tormetia.appregistration.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileIO {
	
	private static final String TAG = "FileIO";
	private static final String STORAGE_PATH = "/MokiMDM/";
	
	public static File getExternalDirectory(){
		final File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + STORAGE_PATH);
		if(!dir.exists()) dir.mkdirs();
		return dir;
	}
	
	public static interface ProgressListener{ void onProgressUpdate(int dataRead, int total); }
	
	public static String loadRemoteData(String retrieveUrl, String targetFile, ProgressListener listener){
		File outputFile = null;
		try {
	        Log.i(TAG, "Downloading File: " + retrieveUrl);
	        final File dir = getExternalDirectory();
	        outputFile = new  File(dir, targetFile);
	        outputFile.delete();
	        FileOutputStream fileOutput = new FileOutputStream(outputFile);
	        URL url = new URL(retrieveUrl);
	        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
	        urlConnection.setRequestMethod("GET");
	        urlConnection.connect();
	        
	        int total = urlConnection.getContentLength();
			InputStream inputStream = urlConnection.getInputStream();
	        byte[] buffer = new byte[1024];
	        int bufferLength = 0, dataRead = 0; //used to store a temporary size of the buffer
				
	        while ( (bufferLength = inputStream.read(buffer)) > 0 )
	        {
	        	dataRead += bufferLength;
	    		notifyListener(listener, dataRead, total);
	        	fileOutput.write(buffer, 0, bufferLength);
	        }
	        fileOutput.close();
	    } catch (Exception e) {
	        Log.e(TAG, "Error Downloading", e);
	        if(outputFile!=null) outputFile.delete();
	        return "";
	    }
		return outputFile.getAbsolutePath();
	}
	
	public static int remoteDataLength(String retrieveUrl){
		int total = 0;
		try {
	        URL url = new URL(retrieveUrl);
	        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
	        urlConnection.setRequestMethod("GET");
	        urlConnection.connect();
	        
	        total = urlConnection.getContentLength();
	    } catch (Exception e) {}
		return total;
	}
	
	private static void notifyListener(ProgressListener listener, int dataRead, int total) {
		if(listener==null) return;
		listener.onProgressUpdate(dataRead, total);
	}

	public static String saveToDisc(byte[] digestData, String filename, Context context){
		FileOutputStream fos = null;
		File file = null;
		try{
			
			if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			{
				Log.i(TAG, "SDCARD NOT MOUNTED");
				fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
			}
			else
			{
				final File dir = getExternalDirectory();

				file = new File(dir, filename);
				file.createNewFile();
				fos = new FileOutputStream(file);
				
			}

			fos.write(digestData);
		}catch(Exception e){
			Log.e(TAG, e.getMessage(), e);
		}finally{
			try{if(fos!=null) {fos.flush(); fos.close();}}catch(IOException ignore){}
		}
		return file!=null?file.getAbsolutePath():filename;
	}

	public static byte[] retrieveFromDisc(String filename, Context context){
		File file = null;
		
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			Log.i(TAG, "SDCARD NOT MOUNTED");
			FileInputStream is = null;
			try { 
				is = context.openFileInput(filename);
				return getBytesFromInputStream(is);
			}catch(Exception e){ 
				Log.e("retrieve from dics", e.getMessage(), e);
			}finally{ 
				try{is.close();}catch(Exception ignore){}
			}
			return null;
		}
		else
		{
			file = new File(getExternalDirectory(), filename);
			if(!file.exists()) return null;
			return retrieveFromDisc(file);
		}

	}

	private static byte[] retrieveFromDisc(File path){
		byte[] data = new byte[0];
		InputStream is = null;
		try{
			is = getStream(path);
			data = getBytesFromInputStream(is);
		}catch(Exception e){
			Log.e(TAG, e.getMessage(), e);
		}finally{
			try{if(is!=null) is.close();}catch(Exception ignore){}
		}
		return data;
	}

	private static InputStream getStream(File path) throws FileNotFoundException{
		return new FileInputStream(path);
	}

	private static byte[] getBytesFromInputStream(InputStream is) throws IOException {
		// Get the size of the file
		long length = is.available();
		// Create the byte array to hold the data
		byte[] bytes = new byte[(int) length];

		// Read in the bytes
		int offset = 0;
		int numRead = 0;
		while (offset < bytes.length
				&& (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0) {
			offset += numRead;
		}


		// Ensure all the bytes have been read in
		if (offset < bytes.length) {
			throw new IOException("Could not completely read file ");
		}

		//Close the input stream and return bytes
		is.close();
		return bytes;
	}

	@SuppressLint("WorldReadableFiles")
	public static String writeToFile(Context context, String data, String fileName) throws IOException {
		final File dir = getExternalDirectory();
		
		final File file = new File(dir, fileName);
		FileOutputStream fos = null;
		OutputStreamWriter osw = null;
		try {
			fos = new FileOutputStream(file);
			osw = new OutputStreamWriter(fos);
			osw.write(data);
			osw.flush();
			osw.close();
		}finally{
			if(fos!=null){
				fos.flush();
				fos.close();
			}
			if(osw!=null) osw.close();
		}
		return file.getAbsolutePath();
	}

	public static String readFromFile(Context context, String fileName) throws IOException{
		Log.i(TAG, getExternalDirectory().getAbsolutePath());
		final File file = new File(getExternalDirectory(), fileName);
		if(!file.exists()) return null;

		return readFromFile(context, file);
	}

	private static String readFromFile(Context context, File file) throws IOException{
		StringBuilder total = new StringBuilder();
		FileInputStream fIn = null;
		InputStreamReader isr = null;
		BufferedReader r = null;

		try {
			fIn = new FileInputStream(file);
			isr = new InputStreamReader(fIn);
			r = new BufferedReader(isr);

			String line;
			while ((line = r.readLine()) != null) {
				total.append(line);
			}
		}finally{
			if(fIn!=null) fIn.close();
			if(isr!=null) isr.close();
			if(r!=null) r.close();
		}
		return total.toString();
	}

	public static void deleteFile(Context context, String fileName) {
		Log.i(TAG, getExternalDirectory().getAbsolutePath());
		final File file = new File(getExternalDirectory(), fileName);
		if(file.exists()) file.delete();
	}
}
