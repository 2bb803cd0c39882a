/*
 * Gson target for the active technology, kept as a string, plus an integer "RFU" value.
 */
package ralrelia.models;

import com.google.gson.annotations.SerializedName;

public class DataActiveTechnology {
    @SerializedName("active-technology")
    private String activeConfiguration;
    @SerializedName("RFU")
    private int rfu;


    public int getRfu() {
        return rfu;
    }

    public String getActiveConfiguration() {
        return activeConfiguration;
    }
}
