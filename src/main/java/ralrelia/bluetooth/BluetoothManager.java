package ralrelia.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.util.Log;

import ralrelia.data.File;

import java.lang.reflect.Method;

/**
 * Holds the OTA image being sent, whose offset advances block by block, and clears the GATT cache.
 */
public class BluetoothManager {

    private static final String TAG = BluetoothManager.class.getSimpleName();

    private String fileName;
    private File file;

    public BluetoothManager(Context context) {
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    /**
     * Calls BluetoothGatt's hidden refresh(), so that services are discovered anew. True only when
     * that call succeeded.
     */
    public static boolean refresh(BluetoothGatt gatt) {
        try {
            Method refresh = gatt.getClass().getMethod("refresh");
            return (Boolean) refresh.invoke(gatt);
        } catch (Exception e) {
            Log.e(TAG, "GATT cache refresh failed", e);
            return false;
        }
    }
}
