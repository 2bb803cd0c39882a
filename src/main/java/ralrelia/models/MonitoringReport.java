/*
 * Bundles a version, a message type and a location ID with a list of MonitoringData entries, each
 * exposed through a getter and setter. The upper-case field names have no @SerializedName, so a
 * mapper that keys on field names, such as Gson, would emit them exactly as written.
 */
package ralrelia.models;

import java.util.List;

public class MonitoringReport {

    private int VERSION;
    private String MESSAGE_TYPE;
    private String LOCATION_ID;
    private List <MonitoringData> MONITORING_DATA;


    public int getVERSION() {
        return VERSION;
    }

    public void setVERSION(int VERSION) {
        this.VERSION = VERSION;
    }

    public String getMESSAGE_TYPE() {
        return MESSAGE_TYPE;
    }

    public void setMESSAGE_TYPE(String MESSAGE_TYPE) {
        this.MESSAGE_TYPE = MESSAGE_TYPE;
    }

    public String getLOCATION_ID() {
        return LOCATION_ID;
    }

    public void setLOCATION_ID(String LOCATION_ID) {
        this.LOCATION_ID = LOCATION_ID;
    }

    public List<MonitoringData> getMONITORING_DATA() {
        return MONITORING_DATA;
    }

    public void setMONITORING_DATA(List<MonitoringData> MONITORING_DATA) {
        this.MONITORING_DATA = MONITORING_DATA;
    }
}
