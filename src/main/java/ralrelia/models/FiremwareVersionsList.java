/*
 * Gson target for a "FW_VERSIONS" string array; the getter returns the list itself, or null when
 * the key is absent.
 */
package ralrelia.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FiremwareVersionsList {
    @SerializedName("FW_VERSIONS")
    private List<String> firemwareVersionsList;

    public List<String> getFiremwareVersionsList() {
        return firemwareVersionsList;
    }
}
