/*
 * Receives a login reply from Gson: an auth token and a list of permitted action names, each null
 * when its key is missing, with getters only.
 */
package ralrelia.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class LogInResponse {

    @SerializedName("PERMITTED_ACTIONS")
    private List <String> permittedActions;
    @SerializedName("TOKEN")
    private String token;


    public LogInResponse() {

    }


    public List<String> getPermittedActions() {
        return permittedActions;
    }

    public String getToken() {
        return token;
    }


}
