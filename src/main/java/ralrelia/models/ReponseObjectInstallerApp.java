/*
 * Gson target for a reply whose lower-case keys status and msg map to two strings, each null when
 * absent.
 */
package ralrelia.models;

import com.google.gson.annotations.SerializedName;

public class ReponseObjectInstallerApp {
    @SerializedName("status")
    String responseStatus;
    @SerializedName("msg")
    String msg;

    public String getMsg() {
        return msg;
    }

    public String getResponseStatus() {
        return responseStatus;
    }

}
