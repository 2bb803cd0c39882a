/*
 * Summary of one location in the Venues list, filled by Gson from VENUE_NAME, VENUE_ID, ADDRESS,
 * CUSTOMER_NAME and LOCATION_ID. VenueDetails repeats these five keys and adds configuration, OTA,
 * installation and surface data, so this is the smaller of the two shapes. Each field has a getter
 * and setter, and any absent key leaves its string null.
 */
package ralrelia.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Venue implements Serializable {

    @SerializedName("VENUE_NAME")
    String venueName;
    /**
     * VENUE_ID and LOCATION_ID are separate keys held in separate strings; nothing here links one
     * to the other.
     */
    @SerializedName("VENUE_ID")
    String venueID;
    @SerializedName("ADDRESS")
    String venueAdress;
    @SerializedName("CUSTOMER_NAME")
    String venueCustomerName;
    @SerializedName("LOCATION_ID")
    String venueLocationID;



    public String getVenueID() {
        return venueID;
    }

    public void setVenueID( String venueID ) {
        this.venueID = venueID;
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

    public String getVenueName() {
        return venueName;
    }

    public void setVenueName(String venueName) {
        this.venueName = venueName;
    }

    public String getVenueAdress() {
        return venueAdress;
    }

    public void setVenueAdress(String venueAdress) {
        this.venueAdress = venueAdress;
    }



}
