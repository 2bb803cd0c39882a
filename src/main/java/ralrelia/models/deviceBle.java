/*
 * Records one BLE transmitter by txid and UUID, together with the values reported for it. These
 * match the set in ScanItem, minus its name, description, signal, pairing flag and
 * BluetoothDevice. Unlike ScanItem, the class is not Serializable. After construction, setters can
 * update the charging state, location ID, firmware byte, showInPMTApp and reset counter. The other
 * fields have no setters.
 */
package ralrelia.models;

import java.util.UUID;

public class deviceBle {
    /**
     * Kept alongside txid; deviceId pairs the same two values on their own.
     */
    private UUID uuid;
    private String txid;
    private byte versionFw;
    private String locationID;
    /**
     * Package-private, unlike several private neighbours, so other classes in ralrelia.models can
     * read and write it directly, bypassing setChargingState.
     */
    byte chargingState;
    private int policy;
    int resonnanceNum;
    int resistanceCalibration;
    int calibrationK;
    boolean isCalibration;
    int activeConfiguration;
    /**
     * Stored and returned by reference, so the array handed to the constructor and the one
     * getMonitoredData returns are the same object.
     */
    byte [] monitoredData;
    int surface;
    int spotNum;
    private  int showInPMTApp;
    int techSupported;
    int resetCounter;
    private  String preTxid;

    public String getPreTxid() {
        return preTxid;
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


    public int getActiveConfiguration() {
        return activeConfiguration;
    }


    public boolean isCalibration() {
        return isCalibration;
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

    public int getShowInPMTApp() {
        return showInPMTApp;
    }

    /**
     * Same int type as in ScanItem; nothing here converts it to the boolean held in
     * InstallationData.
     */
    public void setShowInPMTApp(int showInPMTApp) {
        this.showInPMTApp = showInPMTApp;
    }

    public int getTechSupported() {
        return techSupported;
    }


    public int getResetCounter() {
        return resetCounter;
    }

    /**
     * Stores any int as given; no increment or range check happens here.
     */
    public void setResetCounter(int resetCounter) {
        this.resetCounter = resetCounter;
    }

    public byte getChargingState() {
        return chargingState;
    }

    public void setChargingState(byte chargingState) {
        this.chargingState = chargingState;
    }

    public String getLocationID() {
        return locationID;
    }

    public void setLocationID(String locationID) {
        this.locationID = locationID;
    }

    public byte getVersionFw() {
        return versionFw;
    }

    /**
     * A signed byte, so a firmware value above 127 comes back negative from getVersionFw.
     */
    public void setVersionFw(byte versionFw) {
        this.versionFw = versionFw;
    }

    /**
     * Parameter order differs from ScanItem: txid comes before the UUID and there is no name. Many
     * adjacent ints let swapped arguments compile.
     */
    public deviceBle(String txid , UUID uuid, byte versionFw, String locationID, byte chargingState, int policy, int resonnanceNum, int resistanceCalibration, int CalibrationK , boolean isCalibration , int activeConfiguration, byte[] monitoredData , int surface  , int spotNum , String preTxid , int showInPMTApp , int techSupported , int resetCounter) {
        this.txid = txid;
        this.uuid = uuid;
        this.versionFw = versionFw;
        this.locationID = locationID;
        this.chargingState = chargingState;
        this.policy = policy;
        this.resonnanceNum = resonnanceNum;
        this.resistanceCalibration = resistanceCalibration;
        this.calibrationK = CalibrationK;
        this.isCalibration = isCalibration;
        this.activeConfiguration = activeConfiguration;
        this.monitoredData = monitoredData;
        this.surface = surface;
        this.spotNum = spotNum;
        this.preTxid = preTxid;
        this.showInPMTApp = showInPMTApp;
        this.techSupported = techSupported;
        this.resetCounter = resetCounter;
    }

    public String getTxid() {
        return txid;
    }

    public UUID getUuid() {
        return uuid;
    }


}
