/*
 * Captures one scanned BLE transmitter: the Android BluetoothDevice it was found on, plus its
 * name, IDs, signal, pairing flag, firmware byte, charging state, calibration values and raw
 * monitored bytes. The constructor sets everything at once, and setTxid is the only mutator. The
 * class is Serializable, so a ScanItem can be passed through Java serialization.
 */
package ralrelia.models;

import android.bluetooth.BluetoothDevice;

import java.io.Serializable;

public class ScanItem implements Serializable {

    String name;
    String txid;
    /**
     * Marked transient, so Java serialization skips it and getBluetoothDevice returns null on a
     * deserialized copy while every other field survives.
     */
    transient BluetoothDevice bluetoothDevice;
    String scanDescription;
    int scanSignal;
    boolean scanPaired;
    /**
     * A single signed byte, unlike the FW_VERSION string in VenueDetails, so comparing the two
     * needs a conversion; raw values above 127 read back negative.
     */
    byte firmwareVersion;
    String locationID;
    byte chargingState;
    int policy;
  int resonnanceNum;
  int resistanceCalibration;
  int calibrationK;
  boolean isCalibration;
  int activeConfiguration;
  byte [] monitoredData;
  int surface;
  int spotNum;
  private  int showInPMTApp;
  String preTxid;
  int techSupported;
  int resetCounter;


    /**
     * The three states, 1, 8 and 4, each set a different single bit, so no two overlap, and all
     * fit the byte type of chargingState.
     */
    public static final byte SPOT_STATE_IDLE=1;
    public static final byte SPOT_STATE_CHARGING=8;
    public static final byte SPOT_STATE_OCCUPIED=4;

    public int getResetCounter() {
        return resetCounter;
    }

    /**
     * Every argument is positional and many neighbouring ones are int, so a swap still compiles.
     * Keep call sites in step with the assignments below.
     */
    public ScanItem (final BluetoothDevice device, String txid, String name, String scanDescription, int scanSignal, boolean scanPaired, byte fwVersion, String locationID, byte chargingState, int policy, int resonnanceNum, int resistanceCalibration, int CalibrationK , boolean isCalibration , int activeConfiguration, byte[] monitoredData, int surface, int spotNum, String preTxid, int showInPMTApp, int techSupported, int resetCounter) {

        this.name = name;
        this.txid = txid;
        this.scanDescription = scanDescription;
        this.scanSignal = scanSignal;
        this.scanPaired = scanPaired;
        this.bluetoothDevice = device;
        this.firmwareVersion=fwVersion;
        this.locationID=locationID;
        this.chargingState=chargingState;
        this.policy = policy;

        this.resonnanceNum = resonnanceNum;
        this.resistanceCalibration = resistanceCalibration;
        this.calibrationK = CalibrationK;
        this.isCalibration = isCalibration;
        this.activeConfiguration = activeConfiguration;
        // The array is stored by reference and getMonitoredData returns the same array, so a write
        // by the caller or by a reader shows up on the other side.
        this.monitoredData = monitoredData;
        this.surface = surface;
        this.spotNum = spotNum;
        this.preTxid = preTxid;
        this.showInPMTApp = showInPMTApp;
        this.techSupported = techSupported;
        this.resetCounter = resetCounter;

    }

    public String getPreTxid() {
        return preTxid;
    }

    /**
     * The only mutator in the class; changing txid leaves preTxid untouched.
     */
    public void setTxid(String txid) {
        this.txid = txid;
    }

    public String getTxid() {
        return txid;
    }

    public String getLocationID() {
        return locationID;
    }

    public byte[] getMonitoredData() {
        return monitoredData;
    }

    public int getSpotNum() {
        return spotNum;
    }

    public int getSurface() {
        return surface;
    }

    public boolean isCalibration() {
        return isCalibration;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    public int getActiveConfiguration() {
        return activeConfiguration;
    }

    public int getTechSupported() {
        return techSupported;
    }

    public int getResonnanceNum() {
        return resonnanceNum;
    }

    public int getResistanceCalibration() {
        return resistanceCalibration;
    }

    public int getCalibrationK() {
        return calibrationK;
    }

    public int getPolicy() {
        return policy;
    }

    public byte getChargingState() {
        return chargingState;
    }

    public int getShowInPMTApp() {
        return showInPMTApp;
    }

    public byte getFirmwareVersion() {
        return firmwareVersion;
    }

    public int getScanSignal() {
        return scanSignal;
    }
}
