/*
 * Gson target for the "fod-type" string and the integer "retry-counter", each with a getter.
 */
package ralrelia.models;

import com.google.gson.annotations.SerializedName;

public class DataFodTypeandRetryCounter {
    @SerializedName("fod-type")
    private String fodType;
    @SerializedName("retry-counter")
    private int retryCounter;

    public String getFodType() {
        return fodType;
    }

    public int getRetryCounter() {
        return retryCounter;
    }
}
