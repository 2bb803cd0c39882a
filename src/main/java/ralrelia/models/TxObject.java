/*
 * Maps one TXES entry to a transmitter ID and a spot number. Gson matches by field, so declaring
 * spotNumber after its accessors changes nothing, and a missing SPOT_NUMBER gives 0.
 */
package ralrelia.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class TxObject implements Serializable {

    @SerializedName("TX_ID")
     String txID;

    public String getTxID() {
        return txID;
    }

    public void setTxID(String txID) {
        this.txID = txID;
    }

    public int getSpotNumber() {
        return spotNumber;
    }

    public void setSpotNumber(int spotNumber) {
        this.spotNumber = spotNumber;
    }

    @SerializedName("SPOT_NUMBER")
     int spotNumber;
}
