/*
 * Gson target for the "data" object of ChargingSpotMonitoring. Each hyphenated JSON key fills one
 * private field: flat values become strings or ints, and grouped values become nested objects such
 * as DataPolicy, DataMicroLocation, the two error-flag classes and DataTechnologySupport. There
 * are no setters, and getters hand back the stored instances themselves. Absent keys leave strings
 * and objects null and ints 0.
 */
package ralrelia.models;

import com.google.gson.annotations.SerializedName;

public class DataMonitored {
    /**
     * The header values are strings, so a JSON number under one of these keys is read as its text.
     */
    @SerializedName("message-type")
    private String messageType;
    @SerializedName("source-short-txid")
    private String sourceShortTXID;
    @SerializedName("destination-short-txid")
    private String destinationShortTXID;
    @SerializedName("message-version")
    private String messageVersion;
    @SerializedName("host-id")
    private String hostID;
    @SerializedName("company-id")
    private String companyID;
    @SerializedName("venue-id")
    private String venueID;
    /**
     * This is an int, while the "active-technology" key further down decodes into an object.
     */
    @SerializedName("active-configuration")
    private int activeConfiguration;
    @SerializedName("charging-state")
    private String chargingState;
    /**
     * Int fields need a JSON number or a numeric string; any other value makes Gson throw
     * JsonSyntaxException.
     */
    @SerializedName("charging-time-counter")
    private int chargingTimeCounter;
    /**
     * A nested object stays null when its key is missing, so calling a getter on the result then
     * throws NullPointerException.
     */
    @SerializedName("policy")
    private DataPolicy dataPolicy;
    @SerializedName("session-counter")
    private int sessionCounter;
    @SerializedName("micro-location-data")
    private DataMicroLocation dataMicroLocation;
    @SerializedName("spot-number")
    private int spotNumber;
    @SerializedName("reset-counter")
    private int resetCounter;
    @SerializedName("last-reset-reason")
    private String lastResetReason;
    /**
     * This key and "additional-error-information" decode into two classes with the same fourteen
     * keys.
     */
    @SerializedName("detailed-error-code")
    private DataDetailedErrorCode dataDetailedErrorCode;
    @SerializedName("additional-error-information")
    private DataAdditionalErrorInformation dataAdditionalErrorInformation;
    @SerializedName("product-id")
    private String productID;
    @SerializedName("technology-support")
    private DataTechnologySupport dataTechnologySupport;
    @SerializedName("fod-type-and-retry-counter")
    private DataFodTypeandRetryCounter dataFodTypeandRetryCounter;
    @SerializedName("active-technology")
    private DataActiveTechnology activeTechnology;
    @SerializedName("txid-prefix")
    private String txIDpreFix;
    @SerializedName("temperature")
    private int temperature;
    @SerializedName("routed-hops")
    private int routedHops;
    @SerializedName("rxid-or-calibration-data")
    private DataRxIDorCalibrationData dataRxIDorCalibrationData;
    @SerializedName("rxid-calibration-data-selector-bit-and-last-ota-failure-reason")
    private DataRxIDDataSelectorBitAndLastOtaFailureReason dataRxIDDataSelectorBitAndLastOtaFailureReason;
    /**
     * This is a string, while DataChargingPowerOrLeastEOPReason reads a key of the same name as an
     * int.
     */
    @SerializedName("last-EOP-reason")
    private String lastEOPreason;
    @SerializedName("measured-power")
    private int measuredPower;
    @SerializedName("mcu-fw-lsb")
    private int mcuFwLSB;
    /**
     * Held as the string received; nothing in this class checks it against the message.
     */
    @SerializedName("keyed-hash-of-message")
    private String keyedHashOfMessage;

    @SerializedName("hw-version")
    private String hwVersion;

    /**
     * Getters return the field references directly, so a nested object changed by a caller changes
     * the one held here.
     */
    public String getCompanyID() {
        return companyID;
    }

    public String getMessageType() {
        return messageType;
    }

    public String getSourceShortTXID() {
        return sourceShortTXID;
    }

    public String getDestinationShortTXID() {
        return destinationShortTXID;
    }

    public String getMessageVersion() {
        return messageVersion;
    }

    public String getHostID() {
        return hostID;
    }

    public String getVenueID() {
        return venueID;
    }

    public int getActiveConfiguration() {
        return activeConfiguration;
    }

    public String getChargingState() {
        return chargingState;
    }

    public int getChargingTimeCounter() {
        return chargingTimeCounter;
    }

    public DataPolicy getDataPolicy() {
        return dataPolicy;
    }

    public int getSessionCounter() {
        return sessionCounter;
    }

    public DataMicroLocation getDataMicroLocation() {
        return dataMicroLocation;
    }

    public int getSpotNumber() {
        return spotNumber;
    }

    public int getResetCounter() {
        return resetCounter;
    }

    public String getLastResetReason() {
        return lastResetReason;
    }

    public DataDetailedErrorCode getDataDetailedErrorCode() {
        return dataDetailedErrorCode;
    }

    public DataAdditionalErrorInformation getDataAdditionalErrorInformation() {
        return dataAdditionalErrorInformation;
    }

    public String getProductID() {
        return productID;
    }

    public DataTechnologySupport getDataTechnologySupport() {
        return dataTechnologySupport;
    }

    public DataFodTypeandRetryCounter getDataFodTypeandRetryCounter() {
        return dataFodTypeandRetryCounter;
    }

    public DataActiveTechnology getActiveTechnology() {
        return activeTechnology;
    }

    public String getTxIDpreFix() {
        return txIDpreFix;
    }

    public int getTemperature() {
        return temperature;
    }

    public int getRoutedHops() {
        return routedHops;
    }

    public DataRxIDorCalibrationData getDataRxIDorCalibrationData() {
        return dataRxIDorCalibrationData;
    }

    public DataRxIDDataSelectorBitAndLastOtaFailureReason getDataRxIDDataSelectorBitAndLastOtaFailureReason() {
        return dataRxIDDataSelectorBitAndLastOtaFailureReason;
    }

    public int getMeasuredPower() {
        return measuredPower;
    }

    public int getMcuFwLSB() {
        return mcuFwLSB;
    }

    public String getKeyedHashOfMessage() {
        return keyedHashOfMessage;
    }

    public String getHwVersion() {
        return hwVersion;
    }
}
