package ralrelia.data;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.UUID;

/**
 * The charging spot's GATT service and characteristics, and the flag that the firmware directory
 * was made.
 */
public class Statics {

    public static final UUID SPOTA_SERVICE_UUID = UUID.fromString("0000fef5-0000-1000-8000-00805f9b34fb");
    /**
     * Takes the 12-byte OTA header, and notifies the OTA status and the alignment samples.
     */
    public static final UUID OTA_DETAILS_UUID = UUID.fromString("8082caa8-41a6-4021-91c6-56f9b954cc34");
    /**
     * Notifies 1 when the spot wants the next block.
     */
    public static final UUID FLOW_CONTROL_UUID = UUID.fromString("724249f0-5ec3-4b5f-8804-42345af08651");
    /**
     * Takes the image blocks, written without response.
     */
    public static final UUID TX_UUID = UUID.fromString("457871e8-d516-4ca1-9116-57d0b17b9cb2");

    private static final String FILE_DIRECTORIES_CREATED = "fileDirectoriesCreated";

    public static boolean fileDirectoriesCreated(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(FILE_DIRECTORIES_CREATED, false);
    }

    public static void setFileDirectoriesCreated(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(FILE_DIRECTORIES_CREATED, true).apply();
    }
}
