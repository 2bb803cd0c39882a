/*
 * Holds per-installation limits and timings that Gson fills from the INSTALLATION_DATA object of a
 * VenueDetails reply, matching each upper-case JSON key to a field through @SerializedName. Every
 * field has a plain getter and setter that store the value as given, with no checks. Any key
 * missing from the JSON leaves its field at the Java default: 0 for the ints, false for the
 * boolean and null for the string array. Because the class is Serializable, it can travel inside a
 * serialized VenueDetails.
 */
package ralrelia.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class InstallationData implements Serializable {

    @SerializedName("CALIBRATION_TIMEOUT")
    int calibrationTimeout;
    /**
     * Lower bound of the calibration frequency range, with MAX_CALIBRATION_FREQUENCY as the upper
     * bound; the two are stored separately and never compared, so a reversed pair is kept exactly
     * as received.
     */
    @SerializedName("MIN_CALIBRATION_FREQUENCY")
    int minCalibrationFrequency;
    @SerializedName("MAX_CALIBRATION_FREQUENCY")
    int maxCalibrationFrequency;
    /**
     * Paired with MAX_CALIBRATION_RESISTANCE in the same way as the frequency bounds; a missing
     * key yields 0, which reads the same as a real lower bound of zero.
     */
    @SerializedName("MIN_CALIBRATION_RESISTANCE")
    int minCalibrationResistance;
    @SerializedName("MAX_CALIBRATION_RESISTANCE")
    int maxCalibrationResistance;
    /**
     * Gson rejects a fractional JSON number for an int field, so the K limits must arrive as whole
     * numbers or the parse fails.
     */
    @SerializedName("MIN_CALIBRATION_K")
    int minCalibrationK;
    @SerializedName("MAX_CALIBRATION_K")
    int maxCalibrationK;
    /**
     * The temperature bounds are signed ints, so negative readings fit; as with the other pairs,
     * MIN_TEMPERATURE is not compared against MAX_TEMPERATURE.
     */
    @SerializedName("MIN_TEMPERATURE")
    int minTemperature;
    @SerializedName("MAX_TEMPERATURE")
    int maxTemperature;
    @SerializedName("ROUTING_MSG_DURATION")
    int routingMsgDuration;
    /**
     * Held as a signed int, so the negative values usual for RSSI readings are kept as sent.
     */
    @SerializedName("RSSI_THRESHOLD_FOR_OCCUPIED")
    int rssiThresholdForOccupied;
    @SerializedName("IA_MSG_TIMEOUT")
    int iaMsgTimout;
    @SerializedName("CS_OCCUPIED_DETECTION_TIMEOUT")
    int csOccupiedDetectionTimeout;
    @SerializedName("CHARGING_ALLOWANCE_PERIOD")
    int chargingAllowancePeriod;
    @SerializedName("SHOW_IN_POWERMAT_APP")
    boolean showInPowermatApp;
    @SerializedName ("MICRO_LOCATION_THRESHOLD")
    int microLocationThreshold;
    /**
     * Taken straight from a JSON string array: null when the key is absent and zero-length when
     * the JSON array is empty, and readers must handle both cases.
     */
    @SerializedName("TECHNOLOGY_SUPPORT")
    String[] technologySupportArray;



    public int getCalibrationTimeout() {
        return calibrationTimeout;
    }

    public void setCalibrationTimeout(int calibrationTimeout) {
        this.calibrationTimeout = calibrationTimeout;
    }

    public int getMinCalibrationFrequency() {
        return minCalibrationFrequency;
    }

    public void setMinCalibrationFrequency(int minCalibrationFrequency) {
        this.minCalibrationFrequency = minCalibrationFrequency;
    }

    public int getMaxCalibrationFrequency() {
        return maxCalibrationFrequency;
    }

    public void setMaxCalibrationFrequency(int maxCalibrationFrequency) {
        this.maxCalibrationFrequency = maxCalibrationFrequency;
    }

    public int getMinCalibrationResistance() {
        return minCalibrationResistance;
    }

    public void setMinCalibrationResistance(int minCalibrationResistance) {
        this.minCalibrationResistance = minCalibrationResistance;
    }

    public int getMaxCalibrationResistance() {
        return maxCalibrationResistance;
    }

    public void setMaxCalibrationResistance(int maxCalibrationResistance) {
        this.maxCalibrationResistance = maxCalibrationResistance;
    }

    public int getMinCalibrationK() {
        return minCalibrationK;
    }

    public void setMinCalibrationK(int minCalibrationK) {
        this.minCalibrationK = minCalibrationK;
    }

    public int getMaxCalibrationK() {
        return maxCalibrationK;
    }

    public void setMaxCalibrationK(int maxCalibrationK) {
        this.maxCalibrationK = maxCalibrationK;
    }

    public int getMinTemperature() {
        return minTemperature;
    }

    public void setMinTemperature(int minTemperature) {
        this.minTemperature = minTemperature;
    }

    public int getMaxTemperature() {
        return maxTemperature;
    }

    public void setMaxTemperature(int maxTemperature) {
        this.maxTemperature = maxTemperature;
    }

    public int getRoutingMsgDuration() {
        return routingMsgDuration;
    }

    public void setRoutingMsgDuration(int routingMsgDuration) {
        this.routingMsgDuration = routingMsgDuration;
    }

    public int getRssiThresholdForOccupied() {
        return rssiThresholdForOccupied;
    }

    public void setRssiThresholdForOccupied(int rssiThresholdForOccupied) {
        this.rssiThresholdForOccupied = rssiThresholdForOccupied;
    }

    public int getIaMsgTimout() {
        return iaMsgTimout;
    }

    public void setIaMsgTimout(int iaMsgTimout) {
        this.iaMsgTimout = iaMsgTimout;
    }

    public int getCsOccupiedDetectionTimeout() {
        return csOccupiedDetectionTimeout;
    }

    public void setCsOccupiedDetectionTimeout(int csOccupiedDetectionTimeout) {
        this.csOccupiedDetectionTimeout = csOccupiedDetectionTimeout;
    }

    public int getChargingAllowancePeriod() {
        return chargingAllowancePeriod;
    }

    public void setChargingAllowancePeriod(int chargingAllowancePeriod) {
        this.chargingAllowancePeriod = chargingAllowancePeriod;
    }

    /**
     * Unlike the other accessors, this name has no get or is prefix; Gson maps the field itself,
     * so the getter's name has no effect on the JSON key.
     */
    public boolean showInPowermatApp() {
        return showInPowermatApp;
    }

    public void setShowInPowermatApp(boolean showInPowermatApp) {
        this.showInPowermatApp = showInPowermatApp;
    }

    public int getMicroLocationThreshold() {
        return microLocationThreshold;
    }

    public void setMicroLocationThreshold(int microLocationThreshold) {
        this.microLocationThreshold = microLocationThreshold;
    }

    /**
     * Returns the stored array itself, so a caller that writes into it changes this object's
     * contents.
     */
    public String[] getTechnologySupportArray() {
        return technologySupportArray;
    }

    public void setTechnologySupportArray(String[] technologySupportArray) {
        this.technologySupportArray = technologySupportArray;
    }
}
