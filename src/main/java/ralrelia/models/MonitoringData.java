/*
 * Pairs an RSSI string with a data string, readable only by reflection since no getters exist.
 */
package ralrelia.models;

public class MonitoringData {

    private String APP_RSSI;
    private String DATA;


    public MonitoringData(String APP_RSSI, String DATA) {
        this.APP_RSSI = APP_RSSI;
        this.DATA = DATA;
    }
}
