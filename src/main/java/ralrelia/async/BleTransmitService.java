/*
 * Runs as a JobIntentService that broadcasts one BLE advertisement for each enqueued Intent and
 * holds the worker thread until a timeout passes. onHandleWork reads an optional ResultReceiver, a
 * timeout in nanoseconds (8 s by default), and either manufacturer data with an ID or a byte array
 * of packed 16-bit UUIDs. It builds AdvertiseData from them and passes it to transmitData.
 * transmitData starts advertising, busy-waits on System.nanoTime until the timeout passes, then
 * stops. The advertise callback reports start success or failure to the ResultReceiver, and on
 * failure moves broadcastStartTime back so the wait ends early.
 */
package ralrelia.async;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.os.ResultReceiver;
import android.support.v4.app.JobIntentService;
import android.util.Log;

import ralrelia.utils.BytesUtil;

public final class BleTransmitService extends JobIntentService {

    public static final int JOB_ID = 1000;

    /**
     * 1,000,000,000 still fits in an int.
     */
    private static final int SEC_IN_NANOSEC = 1000 * 1000 * 1000;

    /**
     * The 8L literal makes the multiplication long; 8,000,000,000 would overflow an int.
     */
    private static final long DEFAULT_TRANSMIT_TIMEOUT_NANOSEC = SEC_IN_NANOSEC * 8L;
    /**
     * The Bluetooth base UUID. Four hex digits from a 16-bit UUID fill the %s slot to make a full
     * 128-bit UUID.
     */
    private static final String A16BIT_UUID_WRAPPER_FORMAT = "0000%s-0000-1000-8000-00805F9B34FB";
    private static final String TAG = BleTransmitService.class.getSimpleName();

    public static final String MANUFACTURE_DATA = "manufacture_data";
    public static final String MANUFACTURE_ID = "manufacture_id";
    public static final String UUIDS_DATA = "uuids_data";
    public static final String CALLBACK_RECEIVER = "callback_receiver";
    public static final String TIMEOUT_NANOSEC_FOR_TRANSMIT = "timeout_nanosec_for_trnsmit";

    private ResultReceiver resultReceiver;
    private long transmitTimeout;
    /**
     * Volatile because the advertise callback rewrites it while the worker loop in transmitData
     * keeps reading it, and the two may run on different threads.
     */
    private volatile long broadcastStartTime;

    public static void enqueueWork(Context context, Intent work) {
        BleTransmitService.enqueueWork(context, BleTransmitService.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        Log.d(TAG, "Started...");
        // These fields are overwritten by every work item, so the callback of the current job
        // reports to this job's receiver.
        resultReceiver = intent.getParcelableExtra(CALLBACK_RECEIVER);
        transmitTimeout = intent.getLongExtra(TIMEOUT_NANOSEC_FOR_TRANSMIT, DEFAULT_TRANSMIT_TIMEOUT_NANOSEC);
        byte[] manufactureData = intent.getByteArrayExtra(MANUFACTURE_DATA);
        // The byte is signed, so the 0xFF default reads as -1 and fails the check below. IDs 0 and
        // 0x80-0xFF fail it too, so only 1-127 choose the manufacturer path. Otherwise UUIDs are
        // tried, and with neither extra nothing is sent or reported.
        byte manufactureId = intent.getByteExtra(MANUFACTURE_ID, (byte) 0xFF);
        if (manufactureData != null && manufactureId > 0) {
            transmitManufactureData(manufactureId, manufactureData);
        } else {
            byte[] uuids = intent.getByteArrayExtra(UUIDS_DATA);
            if (uuids != null) {
                transmitUUIDs(uuids);
            }
        }
    }

    private void transmitManufactureData(byte manufactureId, byte[] manufactureData) {
        Log.d(TAG, "Start building data to transmit - manufacture");
        AdvertiseData.Builder adDataBuilder = new AdvertiseData.Builder();
        adDataBuilder.addManufacturerData(manufactureId, manufactureData);
        transmitData(adDataBuilder.build());
    }

    private void transmitUUIDs(byte[] uuidsAsByteArray) {
        Log.d(TAG, "Start building data to transmit - uuids");
        int bytesAmount = uuidsAsByteArray.length;
        // Each UUID takes two bytes. An odd length sends nothing and reports nothing to the
        // receiver.
        if (bytesAmount % 2 == 0) {
            AdvertiseData.Builder adDataBuilder = new AdvertiseData.Builder();
            for (int i = 0; i < bytesAmount; i = i + 2) {
                byte[] a16bitUUID = {uuidsAsByteArray[i], uuidsAsByteArray[i + 1]};
                String a16bitUUIDStr = BytesUtil.byteArrayToHexString(a16bitUUID);
                // For example, if the two bytes render as "180D", this yields
                // 0000180D-0000-1000-8000-00805F9B34FB.
                String full128bitUUID = String.format(A16BIT_UUID_WRAPPER_FORMAT, a16bitUUIDStr);
                // Gives a 1-based count: i = 0 logs #1, and i = 2 logs #2.
                Log.d(TAG, "Adding UUID #" + ((i + 2) / 2));
                adDataBuilder.addServiceUuid(ParcelUuid.fromString(full128bitUUID));
            }
            transmitData(adDataBuilder.build());
        } else {
            Log.e(TAG, "Got invalid num of bytes to broadcast as uuids: " + bytesAmount);
        }
    }

    private void transmitData(AdvertiseData adData) {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // With no adapter or advertiser, only an error is logged and the ResultReceiver gets no
        // result.
        if (bluetoothAdapter != null) {
            BluetoothLeAdvertiser bluetoothLeAdvertiser = bluetoothAdapter.getBluetoothLeAdvertiser();
            if (bluetoothLeAdvertiser != null) {
                Log.d(TAG, "Asking BLE layer to start broadcast");
                AdvertiseSettings adSettings = getAdSettings();
                AdvertiseCallback adCallback = getAdCallback();
                bluetoothLeAdvertiser.startAdvertising(adSettings, adData, adCallback);
                long nowNanoSec = System.nanoTime();
                broadcastStartTime = nowNanoSec;
                // Busy-waits without sleeping. The condition re-reads the volatile start time on
                // each pass, so a failure callback that sets it to now - timeout - 1 s makes the
                // bound one second in the past and ends the loop.
                while (nowNanoSec < broadcastStartTime + transmitTimeout) {
                    long timeElapsed = nowNanoSec - broadcastStartTime;
                    // Logs only when the elapsed nanoseconds are an exact multiple of one second.
                    // This always includes the first pass, where the elapsed time is 0.
                    if (timeElapsed % SEC_IN_NANOSEC == 0) {
                        Log.d(TAG, "On BLE transmit for " + (timeElapsed / SEC_IN_NANOSEC) + " sec");
                    }
                    nowNanoSec = System.nanoTime();
                }
                // Integer division truncates, so 8.7 s logs as 8.
                Log.d(TAG, "BLE transmit passed " + ((nowNanoSec - broadcastStartTime) / SEC_IN_NANOSEC) + " sec");
                Log.d(TAG, "Asking BLE layer to stop broadcast");
                // The same callback object passed to startAdvertising identifies the advertisement
                // to stop.
                bluetoothLeAdvertiser.stopAdvertising(adCallback);
            } else {
                Log.e(TAG, "Cannot transmit - no BLE advertiser");
            }
        } else {
            Log.e(TAG, "Cannot transmit - no BLE to work with");
        }
    }

    private AdvertiseSettings getAdSettings() {
        AdvertiseSettings.Builder adSettingsBuilder = new AdvertiseSettings.Builder();
        adSettingsBuilder.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY);
        adSettingsBuilder.setConnectable(true);
        // A timeout of 0 sets no limit on the advertiser, so the loop in transmitData alone
        // decides how long the broadcast lasts.
        adSettingsBuilder.setTimeout(0);
        adSettingsBuilder.setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH);
        return adSettingsBuilder.build();
    }

    private AdvertiseCallback getAdCallback() {
        return new AdvertiseCallback() {
            @Override
            public void onStartSuccess(AdvertiseSettings settingsInEffect) {
                Log.d(TAG, "Ad started ok");
                if (resultReceiver != null) {
                    // Success carries no data, so the shared empty bundle is sent.
                    resultReceiver.send(BleTransmitResultReceiver.TRANSMIT_RESULT_SUCCESS, Bundle.EMPTY);
                }
            }

            @Override
            public void onStartFailure(int errorCode) {
                Log.d(TAG, "Ad failed to start with code: " + errorCode);
                // Shorten the broadcast state by the broadcast timeout and a second to make sure the loop stops soon enough
                broadcastStartTime = System.nanoTime() - transmitTimeout - SEC_IN_NANOSEC;
                if (resultReceiver != null) {
                    Bundle resultData = new Bundle();
                    // BleTransmitResultReceiver reads this key, falling back to 0 when the key is
                    // missing.
                    resultData.putInt(BleTransmitResultReceiver.EXTRA_ERROR_CODE, errorCode);
                    resultReceiver.send(BleTransmitResultReceiver.TRANSMIT_RESULT_FAILURE, resultData);
                }
            }
        };
    }

}
