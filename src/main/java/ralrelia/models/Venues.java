package ralrelia.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Venues {

    /**
     * The venue list comes from LOCATIONS and is null, not empty, when that key is absent.
     */
    @SerializedName("LOCATIONS")
    private List<Venue> venueList;


    public List<Venue> getVenueList() {
        return venueList;
    }

}
