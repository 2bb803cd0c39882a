/*
 * Adapts Android's BluetoothLeScanner so a caller written against the legacy
 * BluetoothAdapter.LeScanCallback still receives results. The constructor builds a ScanCallback
 * that passes each single or batched ScanResult on as device, RSSI and raw scan-record bytes.
 * startScanning starts an unfiltered low-latency scan and sets the started flag. stopScanning
 * flushes and stops only while that flag is set, and otherwise just logs a warning.
 */
package ralrelia.async;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.util.Log;

import java.util.List;

public class BleScannerService {

    private static final String TAG = BleScannerService.class.getSimpleName();
    private BluetoothAdapter.LeScanCallback leScanCallback;
    private ScanCallback scanCallback;
    private BluetoothLeScanner scanner;
    /**
     * Set by startScanning and cleared by stopScanning, so a second stop call without a new start
     * only warns.
     */
    private boolean started;

    public BleScannerService(BluetoothAdapter mBluetoothAdapter, BluetoothAdapter.LeScanCallback leScanCallback) {
        scanner = mBluetoothAdapter.getBluetoothLeScanner();
        this.leScanCallback = leScanCallback;
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                BleScannerService.this.leScanCallback
                        .onLeScan(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());
            }
            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                for (ScanResult result : results) {
                    BleScannerService.this.leScanCallback
                            .onLeScan(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());
                }
            }
        };
    }

    public void startScanning() {
        Log.d(TAG, "BLE scan started");
        ScanSettings scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        // A null filter list applies no filtering, so every advertisement the scanner sees reaches
        // the callback.
        scanner.startScan(null, scanSettings, scanCallback);
        started = true;
    }

    public void stopScanning() {
        if (started) {
            Log.d(TAG, "Stopping BLE scan");
            // Flushing first delivers any results the controller has batched to onBatchScanResults
            // before the callback is unregistered.
            scanner.flushPendingScanResults(scanCallback);
            scanner.stopScan(scanCallback);
            started = false;
        } else {
            Log.w(TAG, "Asked to stop scan while not scanning");
        }
    }

}
