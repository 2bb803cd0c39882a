/*
 * Gson target with an integer type and a nested attributes object whose one key,
 * "last-EOP-reason", is read as an int, while DataMonitored reads a key of the same name as a
 * string.
 */
package ralrelia.models;

import com.google.gson.annotations.SerializedName;

public class DataChargingPowerOrLeastEOPReason {
    @SerializedName("type")
    private int type;
    @SerializedName("attributes")
    private Attributes attributes;

    public int getType() {
        return type;
    }

    public Attributes getAttributes() {
        return attributes;
    }

    private class Attributes {
        @SerializedName("last-EOP-reason")
        private int lastEOPreason;

        public int getLastEOPreason() {
            return lastEOPreason;
        }
    }
}
