/*
 * Describes an OTA baseline that Gson reads from keys containing spaces, which Java field names
 * cannot hold, so every field needs @SerializedName. Only getters exist, so values are fixed once
 * parsed. The numeric Version key is read as a long, separate from the Baseline version string.
 */
package ralrelia.models;

import com.google.gson.annotations.SerializedName;

public class OtaFile {
    @SerializedName("Baseline version")
    String baseLineVersion;
    @SerializedName("Version")
    long versionLong;


    @SerializedName("Baseline version path")
    String baseLineVersionPath;

    @SerializedName("Baseline version comments")
    String baseLineVersionComments;

    @SerializedName("Baseline version name")
    String baseLineVersionName;


    public long getVersionLong() {
        return versionLong;
    }

    public String getBaseLineVersion() {
        return baseLineVersion;
    }

    public String getBaseLineVersionPath() {
        return baseLineVersionPath;
    }

    public String getBaseLineVersionComments() {
        return baseLineVersionComments;
    }

    public String getBaseLineVersionName() {
        return baseLineVersionName;
    }
}
