/*
 * Describes one surface of a venue as Gson parses it from the SURFACES list: its number, type and
 * moving flag, plus the TXES list of transmitters mapped to TxObject. It is Serializable, like
 * TxObject, so a VenueDetails tree can be serialized whole. A missing TXES key leaves the list
 * null rather than empty.
 */
package ralrelia.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class Surface implements Serializable {

    @SerializedName("SURFACE_NUMBER")
     int surfaceNumber;
    @SerializedName("SURFACE_TYPE")
     String surfaceType;
    @SerializedName("SURFACE_MOVING")
    boolean surfaceMoving;

    @SerializedName("TXES")
    List<TxObject> surfaceTxObjectList;

    public String getSurfaceType() {
        return surfaceType;
    }

    public void setSurfaceType(String surfaceType) {
        this.surfaceType = surfaceType;
    }

    public boolean isSurfaceMoving() {
        return surfaceMoving;
    }

    public void setSurfaceMoving(boolean surfaceMoving) {
        this.surfaceMoving = surfaceMoving;
    }

    public int getSurfaceNumber() {
        return surfaceNumber;
    }

    public void setSurfaceNumber(int surfaceNumber) {
        this.surfaceNumber = surfaceNumber;
    }

    public List<TxObject> getSurfaceTxObjectList() {
        return surfaceTxObjectList;
    }

    public void setSurfaceTxObjectList(List<TxObject> surfaceTxObjectList) {
        this.surfaceTxObjectList = surfaceTxObjectList;
    }
}
