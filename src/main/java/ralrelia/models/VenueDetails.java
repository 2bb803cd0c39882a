/*
 * Full record for one venue, parsed by Gson. It carries the same five identity keys as Venue, plus
 * the store policy, active configuration index, OTA flag, firmware version string, a nested
 * InstallationData and a list of Surface objects. Gson builds the nested objects from
 * INSTALLATION_DATA and SURFACES, so the whole tree arrives in one parse. The class and each
 * nested model type are Serializable, so the tree can move through Java serialization as one
 * object.
 */
package ralrelia.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class VenueDetails implements Serializable {

    /**
     * Gson can build instances through this no-arg constructor; it sets nothing, so any field the
     * JSON lacks stays at its Java default.
     */
    public VenueDetails() {

    }

    @SerializedName("VENUE_NAME")
    String venueName;
    @SerializedName("VENUE_ID")
    String venueID;
    @SerializedName("ADDRESS")
    String venueAdress;
    @SerializedName("CUSTOMER_NAME")
    String venueCustomerName;
    @SerializedName("LOCATION_ID")
    String venueLocationID;
    @SerializedName("STORE_POLICY")
    String venueStorePolicy;
    /**
     * A missing key gives 0, which cannot be told apart from an explicit index of 0.
     */
    @SerializedName("ACTIVE_CONFIGURATION_INDEX")
    int venueActiveConfigIndex;
    /**
     * A missing key gives false, the same as an explicit false.
     */
    @SerializedName("NEED_OTA")
    boolean venueNeedOTA;
    /**
     * Kept as a string, while ScanItem and deviceBle hold the firmware version as a single byte.
     */
    @SerializedName("FW_VERSION")
    String venueFMVersion;
    /**
     * Null when the key is missing, so callers of getVenueInstallationData must check before
     * reading any limit.
     */
    @SerializedName("INSTALLATION_DATA")
    InstallationData venueInstallationData;
    @SerializedName("SURFACES")
    List<Surface> venueSurfaceList;

    public String getVenueName() {
        return venueName;
    }

    public void setVenueName(String venueName) {
        this.venueName = venueName;
    }

    public String getVenueID() {
        return venueID;
    }

    public void setVenueID( String venueID ) {
        this.venueID = venueID;
    }

    public String getVenueAdress() {
        return venueAdress;
    }

    public void setVenueAdress(String venueAdress) {
        this.venueAdress = venueAdress;
    }

    public String getVenueCustomerName() {
        return venueCustomerName;
    }

    public void setVenueCustomerName(String venueCustomerName) {
        this.venueCustomerName = venueCustomerName;
    }

    public String getVenueLocationID() {
        return venueLocationID;
    }

    public void setVenueLocationID(String venueLocationID) {
        this.venueLocationID = venueLocationID;
    }

    public String getVenueStorePolicy() {
        return venueStorePolicy;
    }

    public void setVenueStorePolicy(String venueStorePolicy) {
        this.venueStorePolicy = venueStorePolicy;
    }

    public int getVenueActiveConfigIndex() {
        return venueActiveConfigIndex;
    }

    public void setVenueActiveConfigIndex(int venueActiveConfigIndex) {
        this.venueActiveConfigIndex = venueActiveConfigIndex;
    }

    public boolean isVenueNeedOTA() {
        return venueNeedOTA;
    }

    public void setVenueNeedOTA(boolean venueNeedOTA) {
        this.venueNeedOTA = venueNeedOTA;
    }

    public String getVenueFMVersion() {
        return venueFMVersion;
    }

    public void setVenueFMVersion(String venueFMVersion) {
        this.venueFMVersion = venueFMVersion;
    }

    public InstallationData getVenueInstallationData() {
        return venueInstallationData;
    }

    public void setVenueInstallationData(InstallationData venueInstallationData) {
        this.venueInstallationData = venueInstallationData;
    }

    public List<Surface> getVenueSurfaceList() {
        return venueSurfaceList;
    }

    public void setVenueSurfaceList(List<Surface> venueSurfaceList) {
        this.venueSurfaceList = venueSurfaceList;
    }


}
