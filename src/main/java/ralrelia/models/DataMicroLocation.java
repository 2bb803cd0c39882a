/*
 * Gson target for micro-location values: the surface number, a threshold and the "show-in-app"
 * flag.
 */
package ralrelia.models;

import com.google.gson.annotations.SerializedName;

public class DataMicroLocation {
    @SerializedName("surface-number")
    private int surfaceNumber;
    /**
     * Gson matches the key as spelled, so renaming it here without the JSON would leave the value
     * at 0.
     */
    @SerializedName("micro-location-treshold")
    private int microLocationTreshold;
    @SerializedName("show-in-app")
    private boolean showInPowermatApp;

    public boolean isShowInPowermatApp() {
        return showInPowermatApp;
    }

    public int getMicroLocationTreshold() {
        return microLocationTreshold;
    }

    public int getSurfaceNumber() {
        return surfaceNumber;
    }
}
