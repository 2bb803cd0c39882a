/*
 * Gson target for two strings, the selector bit and the last OTA failure reason; the selector bit
 * is kept as text, not as a boolean.
 */
package ralrelia.models;

import com.google.gson.annotations.SerializedName;

public class DataRxIDDataSelectorBitAndLastOtaFailureReason {
    @SerializedName("selector-bit")
    private String selectorBit;
    @SerializedName("last-ota-failure-reason")
    private String lastOtaFailureReason;

    public String getSelectorBit() {
        return selectorBit;
    }

    public String getLastOtaFailureReason() {
        return lastOtaFailureReason;
    }
}
