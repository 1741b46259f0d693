/*
 * Reads and writes app files, mostly in a folder under external storage that getExternalDirectory
 * creates on demand. loadRemoteData streams an HTTP GET body into that folder in 1 KB chunks and
 * reports running progress to an optional ProgressListener. saveToDisc and retrieveFromDisc pick
 * that folder or app-private internal storage by the external storage mount state at the moment of
 * the call. writeToFile, readFromFile and deleteFile use the external folder. Most methods log I/O
 * failures and return a fallback value instead of throwing, but writeToFile and readFromFile let
 * IOException reach the caller.
 */
package com.tormetia.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetManager;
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
import java.nio.charset.Charset;
import java.util.Scanner;

import org.apache.commons.io.IOUtils;

public class FileIO {

    static private final String TAG = "FileIO";

    public static final String UTF_ENCODING = "UTF-8";
    public static final String UTF_8 = "UTF-8";
    public static final String SDCARD_NOT_MOUNTED_MESSAGE = "SDCARD NOT MOUNTED";
    public static final int ONE_KILOBYTE = 1024;

    /**
     * Appended directly to the external storage root path, so the folder name carries its own
     * leading and trailing separators.
     */
    private static final String STORAGE_PATH = "/MokiMDM/";
	
	/**
	 * Creates the folder and any missing parents on first use. If creation fails it only logs, so
	 * the returned File may not exist and later streams opened in it will fail.
	 */
	public static File getExternalDirectory(){
		String dir = Environment.getExternalStorageDirectory().getAbsolutePath();
		File dataDir = new File( dir + STORAGE_PATH );
		if(!dataDir.exists()) {
			boolean created = dataDir.mkdirs();
			if(!created)
				Log.d(FileIO.class.getSimpleName(), "Could not make directory");
		}
		return dataDir;
	}

    /**
     * Downloads link into filename in the external folder and returns the saved file's absolute
     * path. It returns an empty string on any IOException, which includes a malformed link;
     * listener may be null.
     */
    public static String loadRemoteData(String link, String filename, ProgressListener listener) {


        FileOutputStream fileOutput = null;
        File outputFile = null;

        try {

            Log.i(TAG, "Downloading File: " + link);

            File dataDir = getExternalDirectory();

            outputFile = new File(dataDir, filename);

            // Removes any previous copy first. A false result, as when no file exists yet, is only
            // logged and is not treated as an error.
            boolean outputFileDeleted = outputFile.delete();
            if(!outputFileDeleted)
                Log.d(FileIO.class.getSimpleName(), "Could not delete output file");

            fileOutput = new FileOutputStream(outputFile);

            URL url = new URL(link);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

            urlConnection.setRequestMethod("GET");
            urlConnection.connect();

            // Returns -1 when the server sends no Content-Length, and that value is passed to the
            // listener unchanged as the total.
            int total = urlConnection.getContentLength();

            InputStream inputStream = urlConnection.getInputStream();

            byte[] buffer = new byte[ONE_KILOBYTE];
            int bufferLength = 0;
            int dataRead = 0;

            // read returns at least one byte or -1 at end of stream, so the loop ends only at the
            // end of the body. The listener gets the running total before each chunk is written;
            // with full reads, a 2500-byte body reports 1024, 2048 and then 2500.
            do {
                bufferLength = inputStream.read(buffer);
                if (bufferLength > 0) {
                    dataRead += bufferLength;
                    notifyListener(listener, dataRead, total);
                    fileOutput.write(buffer, 0, bufferLength);
                }
            } while (bufferLength > 0);

            fileOutput.close();


        } catch (IOException e) {

            Log.e(TAG, "Error Downloading: " + e.getMessage());
            // Deletes the partly written file, so a failed download leaves no file under that name
            // because the old copy was already removed.
            if(outputFile != null) {
                boolean outputFileDeleted = outputFile.delete();
                if (!outputFileDeleted)
                    Log.d(FileIO.class.getSimpleName(), "Could not clean up output file after exception");
            }

            return "";

        } finally {
            try {
                if (fileOutput != null) {
                    fileOutput.flush();
                    fileOutput.close();
                }
            } catch (IOException e) {
                Log.d(FileIO.class.getSimpleName(), "Unable to close stream: " + e.getMessage());
            }

        }


        return outputFile.getAbsolutePath();

    }

    /**
     * Performs a full GET only to read the Content-Length header. Returns -1 when the header is
     * absent and 0 when the connection fails.
     */
    public static int remoteDataLength(String link){

        int total = 0;

        try {

            URL url = new URL(link);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

            urlConnection.setRequestMethod("GET");
            urlConnection.connect();

            total = urlConnection.getContentLength();

        } catch (IOException e) {
            Log.e(FileIO.class.getSimpleName(), "Could not determine remote data length: " + e.getMessage());
        }


        return total;
    }

    private static void notifyListener(ProgressListener listener, int dataRead, int total) {
        if(listener == null)
            return;

        listener.onProgressUpdate(dataRead, total);
    }


    /**
     * With external storage mounted, the data goes to dir, or to the default folder when dir is
     * null, and the absolute path is returned. Otherwise openFileOutput writes it to app-private
     * storage and only the bare filename is returned. Failures are only logged, so the return
     * value does not show whether the write succeeded.
     */
    public static String saveToDisc(byte[] data, String filename, Context context, File dir) {

        FileOutputStream fos = null;

        File outputFile = null;

        try {
            boolean sdcard_mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
            if (!sdcard_mounted) {
                Log.i(TAG, SDCARD_NOT_MOUNTED_MESSAGE);
                fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
            } else {
                File dataDir;
                if(dir == null)
                    dataDir = getExternalDirectory();
                else
                    dataDir = dir;

                outputFile = new File(dataDir, filename);
                // An existing file is overwritten with the new data.
                outputFile.createNewFile();
                fos = new FileOutputStream(outputFile);
            }

            if (fos != null)
                fos.write(data);

        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
        } finally {

            try {
                if (fos != null) {
                    fos.flush();
                    fos.close();
                }
            } catch (IOException e) {
                Log.e(FileIO.class.getSimpleName(), "Flushing stream threw and exception: " + e.getMessage());
            }

        }
        return outputFile != null ? outputFile.getAbsolutePath() : filename;
    }

    /**
     * Uses the default external folder whenever storage is mounted.
     */
    public static String saveToDisc(byte[] data, String filename, Context context) {
        return saveToDisc(data, filename, context, null);
    }

    /**
     * Retrieve data from previously stored filedisc
     *
     * @param filename
     * @param context
     * @return not empty byte[] on success
     */
    public static byte[] retrieveFromDisc(String filename, Context context) {

        File file = null;

        // The mount state is checked again at read time. Data saved while storage was unmounted is
        // therefore looked for in the external folder once storage is mounted, and files saved to
        // a custom dir are never searched; both cases return an empty array.
        boolean sdcard_mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

        if (!sdcard_mounted) {
            Log.i(TAG, SDCARD_NOT_MOUNTED_MESSAGE);

            FileInputStream is = null;
            try {
                is = context.openFileInput(filename);
                return getBytesFromInputStream(is);
            } catch (IOException e) {
                Log.e("retrieve from disc", e.getMessage(), e);
            } finally {
                try {
                    if(is != null)
                        is.close();
                } catch (IOException e) {
                    Log.e(FileIO.class.getSimpleName(), "Could not close stream: " + e.getMessage());
                }

            }
            // Gives an empty array on any internal-storage read failure, the same result as a
            // missing external file.
            return new byte[0];
        }

        file = new File(getExternalDirectory(), filename);

        if (!file.exists()) {
            return new byte[0];
        }

        return retrieveFromDisc(file);
    }

    /**
     * Catches every Exception, so an unreadable file yields the empty array set up here.
     */
    private static byte[] retrieveFromDisc(File path) {

        byte[] data = new byte[]{};
        InputStream stream = null;
        try {
            stream = getStream(path);
            data = getBytesFromInputStream(stream);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            try {
                if(stream != null)
                    stream.close();
            } catch (IOException e) {
                Log.e(FileIO.class.getSimpleName(), "Could not close stream after reading from disc: " + e.getMessage());
            }
        }

        return data;

    }

    private static InputStream getStream(File path) throws FileNotFoundException {
        return new FileInputStream(path);
    }


    /**
     * Sizes the buffer from available(), so the result holds only as many bytes as the stream
     * reported at the start, and a stream reporting 0 gives an empty array. If the loop stops
     * early at -1, the short count raises IOException. The stream is closed here and again by
     * callers.
     */
    private static byte[] getBytesFromInputStream(InputStream is) throws IOException {

        long length = is.available();

        byte[] bytes = new byte[(int) length];


        // Read in the bytes
        int offset = 0;
        int numRead = 0;
        while (offset < bytes.length
                && (numRead = is.read(bytes, offset, bytes.length-offset)) >= 0) {
            offset += numRead;
        }
        // Ensure all the bytes have been read in
        if (offset < bytes.length) {
            throw new IOException("Could not completely read file ");
        }

        is.close();


        return bytes;
    }

    /**
     * Writes data as UTF-8 text to filename in the external folder, replacing any existing
     * content, and returns the absolute path. IOException reaches the caller.
     */
    @SuppressLint("WorldReadableFiles")
    public static String writeToFile(Context context, String data, String filename) throws IOException {

        File dataDir = getExternalDirectory();

        File outputFile = new File(dataDir, filename);

        FileOutputStream fos = null;
        OutputStreamWriter osw = null;
        try {
            fos = new FileOutputStream(outputFile);

            osw = new OutputStreamWriter(fos, Charset.forName(UTF_8));
            osw.write(data);
            osw.flush();
            osw.close();
        } finally {
            if (fos != null) {
                fos.flush();
                fos.close();
            }

            if(osw != null)
                osw.close();
        }

        //Return absolute path to file
        return outputFile.getAbsolutePath();
    }

    /**
     * Returns null when the file does not exist, which callers must tell apart from the empty
     * string read from an empty file.
     */
    public static String readFromFile(String filename) throws IOException {
        Log.i(TAG, getExternalDirectory().getAbsolutePath());
        File file = new File(getExternalDirectory(), filename);
        if (!file.exists()) {
            return null;
        }

        return readFromFile(file);
    }

    /**
     * Decodes the file as UTF-8. readLine strips line breaks and the lines are appended back to
     * back, so a file holding a, newline, b comes back as ab.
     */
    private static String readFromFile(File file) throws IOException {

        StringBuilder total = new StringBuilder();
        FileInputStream fIn = null;
        InputStreamReader isr = null;
        BufferedReader r = null;
        try {
            fIn = new FileInputStream(file);

            isr = new InputStreamReader(fIn, Charset.forName(UTF_8));
            r = new BufferedReader(isr);
            String line = r.readLine();

            while (line != null) {
                total.append(line);
                line = r.readLine();

            }
        } finally {
            if (fIn != null) {
                fIn.close();
            }

            if (isr != null) {
                isr.close();
            }

            if (r != null) {
                r.close();
            }
        }
        return total.toString();
    }

    /**
     * A missing file is ignored, and a failed delete is only logged.
     */
    public static void deleteFile(Context context, String fileName) {
        Log.i(TAG, getExternalDirectory().getAbsolutePath());
        File file = new File(getExternalDirectory(), fileName);
        if (file.exists()) {
            boolean deleted = file.delete();
            if(!deleted)
                Log.d(FileIO.class.getSimpleName(), "Could not delete file");
        }

    }

    /**
     * Returns the whole asset as one UTF-8 string, or null when the asset is empty or cannot be
     * opened.
     */
    public static String readAsset(String path, Context context) {

        Log.i(TAG, "reading asset at path: " + path);
        AssetManager assetManager = context.getAssets();

        InputStream is = null;
        Scanner scanner = null;
        String ret = null;
        try {
            is = assetManager.open(path);
            // The \A delimiter matches only at the start of input, so the first token is the
            // entire stream.
            scanner = new Scanner(is, UTF_8)
                    .useDelimiter("\\A");

            if(scanner.hasNext())
                ret = scanner.next();

        } catch (IOException e) {
            Log.d("readAsset", e.getMessage(), e);
        } finally {
            IOUtils.closeQuietly(is);
            if (scanner != null)
                scanner.close();
        }
        return ret;
    }

    /**
     * Receives the cumulative bytes read and the Content-Length total, which is -1 when the server
     * omits it.
     */
    public interface ProgressListener {
        public void onProgressUpdate(int bytesRead, int totatlBytes);
    }
}
