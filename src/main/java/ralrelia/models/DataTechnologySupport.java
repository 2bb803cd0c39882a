/*
 * Gson target for the "technology-support" object: one boolean per technology key and an int
 * "RFU", each read by a getter; absent keys leave false or 0.
 */
package ralrelia.models;

import com.google.gson.annotations.SerializedName;

public class DataTechnologySupport {
    /**
     * A JSON string such as "true" also reads as true here, while a number makes Gson throw.
     */
    @SerializedName("qi-epp")
    private boolean qiEpp;
    @SerializedName("qi-bpp")
    private boolean qiBpp;
    @SerializedName("airfuel-resonance")
    private boolean airfuelResonance;
    @SerializedName("airfuel-inductive-class-0")
    private boolean airfuelInductiveClass0;
    @SerializedName("sfc")
    private boolean sfc;
    @SerializedName("apple-fixed-frequency")
    private boolean appleFixedFrequency;
    /**
     * This key is upper-case, unlike the "rfu" key in DataPolicy.
     */
    @SerializedName("RFU")
    private int rfu;

    public int getRfu() {
        return rfu;
    }

    public boolean isSfc() {
        return sfc;
    }

    public boolean isQiEpp() {
        return qiEpp;
    }

    public boolean isQiBpp() {
        return qiBpp;
    }

    public boolean isAppleFixedFrequency() {
        return appleFixedFrequency;
    }

    public boolean isAirfuelResonance() {
        return airfuelResonance;
    }

    public boolean isAirfuelInductiveClass0() {
        return airfuelInductiveClass0;
    }
}
