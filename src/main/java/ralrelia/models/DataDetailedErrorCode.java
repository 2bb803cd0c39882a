/*
 * Gson target with the same fourteen keys and types as DataAdditionalErrorInformation: thirteen
 * booleans and an int "RFU", each with a getter and none with a setter. DataMonitored reads this
 * one from "detailed-error-code". Absent keys leave false or 0.
 */
package ralrelia.models;

import com.google.gson.annotations.SerializedName;

public class DataDetailedErrorCode {
    /**
     * Gson reads a JSON boolean or a string such as "true" into these fields; a number such as 1
     * makes it throw.
     */
    @SerializedName("ota-failed")
    private boolean otaFailed;
    @SerializedName("after-reset")
    private boolean afterReset;
    @SerializedName("failed-to-update-configuration")
    private boolean failedToUpdateConfiguration;
    @SerializedName("over-vin")
    private boolean overVin;
    @SerializedName("low-vin")
    private boolean lowVin;
    @SerializedName("over-temperature")
    private boolean overTemperature;
    @SerializedName("ac-over-current")
    private boolean acOverCurrent;
    @SerializedName("dc-over-current")
    private boolean dcOverCurrent;
    @SerializedName("scan-error")
    private boolean scanError;
    @SerializedName("ping-error")
    private boolean pingError;
    @SerializedName("calibrated")
    private boolean calibrated;
    @SerializedName("calibration-error")
    private boolean calibrationError;
    @SerializedName("security-violation")
    private boolean securityViolation;
    /**
     * Keys are case-sensitive, so "RFU" here does not match the lowercase "rfu" used in
     * DataPolicy.
     */
    @SerializedName("RFU")
    private int rfu;

    public int getRfu() {
        return rfu;
    }

    public boolean isPingError() {
        return pingError;
    }

    public boolean isScanError() {
        return scanError;
    }

    public boolean isAcOverCurrent() {
        return acOverCurrent;
    }

    public boolean isCalibrationError() {
        return calibrationError;
    }

    public boolean isLowVin() {
        return lowVin;
    }

    public boolean isCalibrated() {
        return calibrated;
    }

    public boolean isSecurityViolation() {
        return securityViolation;
    }

    public boolean isOtaFailed() {
        return otaFailed;
    }

    public boolean isAfterReset() {
        return afterReset;
    }

    public boolean isFailedToUpdateConfiguration() {
        return failedToUpdateConfiguration;
    }

    public boolean isOverVin() {
        return overVin;
    }

    public boolean isDcOverCurrent() {
        return dcOverCurrent;
    }

    public boolean isOverTemperature() {
        return overTemperature;
    }
}
