/*
 * Gson target pairing a "type" string with a DataMonitored read from "data"; it has no accessors.
 */
package ralrelia.models;

import com.google.gson.annotations.SerializedName;

public class ChargingSpotMonitoring {
    @SerializedName("type")
    private String type;
    @SerializedName("data")
    private DataMonitored data;
}
