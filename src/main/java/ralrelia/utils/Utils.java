/*
 * Helpers for an append-only text log, MD5 hex hashing and downloading a URL into a file. The log
 * methods all use the same "logfile" in the external cache directory, so getLogFile returns the
 * file that writeLogToFile appends to and deleteLogFile removes. The download writes into the
 * directory held in ralrelia.data.File.filesDir.
 */
package ralrelia.utils;

import android.content.Context;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Utils {

    /**
     * Being static synchronized, calls hold the class lock, so two threads' entries never
     * interleave. Each call reopens the file in append mode.
     */
    public synchronized static void writeLogToFile(Context context, String message){

        Date date = new Date();
        DateFormat formatter = new SimpleDateFormat("HH:mm:ss");

        String textToWrite = formatter.format(date) + " " + message;


        File file;
        FileWriter fileWriter;
        BufferedWriter bufferFileWriter;

        // Together with newLine() below, each entry ends with two line breaks, leaving a blank
        // line after it.
        textToWrite += "\n";

        // Every IOException is swallowed, so a failed write loses the entry without telling the
        // caller.
        try {

            file = new File(context.getExternalCacheDir(), "logfile");


            fileWriter = new FileWriter(file, true);
            bufferFileWriter = new BufferedWriter(fileWriter);
            try {
                bufferFileWriter.append(textToWrite);
                bufferFileWriter.newLine();
            } finally {
                // Closing flushes the buffer and closes the underlying FileWriter, even when the
                // append fails.
                bufferFileWriter.close();
            }

        } catch (IOException e) {
            //do nothing
        }
    }

    public static void deleteLogFile(Context context){
        File file = new File(context.getExternalCacheDir(), "logfile");
        // The result of delete() is ignored, and a missing file is simply left missing.
        file.delete();
    }

    public static File getLogFile(Context context){
        // Only builds the path, and the file exists only if something has been logged since the
        // last delete.
        return new File(context.getExternalCacheDir(), "logfile");
    }

    public static String md5(String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // getBytes() uses the platform default charset, so for non-ASCII text the hash depends
            // on that charset.
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            // MD5 gives 16 bytes, so the result is 32 lowercase hex characters.
            for (byte aMessageDigest : messageDigest) {
                hexString.append(Utils.byteToHex(aMessageDigest));
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Reached only when MD5 is unavailable.
        return "";
    }

    public static String byteToHex(byte b) {
        // Masking maps a negative byte to the range 0 to 255: (byte)-1 becomes 255, which prints
        // "ff", and 10 prints "0a".
        return String.format("%02x", b & 0xFF);
    }

    public static boolean writeResponseBodyToDisk(String TAG,String urlString, String nameFile) {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            URL url = new URL(urlString);
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.connect();
            int responseCode = con.getResponseCode();
            // Any status other than 200 returns false without creating the output file.
            if(responseCode == HttpURLConnection.HTTP_OK) {


                byte[] fileReader = new byte[4096];

                // Is -1 when the server sends no length, and the progress log then reads "of -1".
                long fileSize = con.getContentLength();
                long fileSizeDownloaded = 0;

                inputStream = con.getInputStream();
                // An existing file with this name is overwritten.
                outputStream = new FileOutputStream(new File(ralrelia.data.File.filesDir,nameFile));

                while (true) {
                    // Reads up to 4096 bytes at a time, and -1 means end of stream.
                    int read = inputStream.read(fileReader);

                    if (read == -1) {
                        break;
                    }
                    outputStream.write(fileReader, 0, read);

                    fileSizeDownloaded += read;
                    Log.d(TAG, "file download: " + fileSizeDownloaded + " of " + fileSize);
                }

                outputStream.flush();

                return true;
            } else {
                return false;
            }
        } catch (IOException e) {
            return false;
        } finally {
            // a failure while closing the streams counts as a failed download
            try {
                if (inputStream != null) {
                    inputStream.close();
                }

                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                // Returning from finally replaces a true already returned by the try block.
                return false;
            }
        }
    }
}
