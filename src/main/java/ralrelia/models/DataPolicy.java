/*
 * Gson target for the charging policy: three string settings and an int read from a lowercase
 * "rfu" key, which Gson would not match to an "RFU" key because matching is case-sensitive.
 */
package ralrelia.models;

import com.google.gson.annotations.SerializedName;

public class DataPolicy {
    @SerializedName("timed-charging")
    private String timedCharging;
    @SerializedName("battery-settings")
    private String batterySettings;
    @SerializedName("rfu")
    private int rfu;
    @SerializedName("charging-type")
    private String chargingType;

    public int getRfu() {
        return rfu;
    }

    public String getTimedCharging() {
        return timedCharging;
    }

    public String getBatterySettings() {
        return batterySettings;
    }

    public String getChargingType() {
        return chargingType;
    }
}
