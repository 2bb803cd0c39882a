/*
 * Pairs a txid string with a UUID; both are set only in the constructor and read through getters.
 */
package ralrelia.models;

import java.util.UUID;

public class deviceId {
    private String txid;
    private UUID uuid;
    public deviceId(String txid, UUID uuid) {
        this.txid = txid;
        this.uuid = uuid;
    }

    public String getTxid() {
        return txid;
    }

    public UUID getUuid() {
        return uuid;
    }


}
