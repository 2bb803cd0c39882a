/*
 * Gson target in which "res" and "error" decode into the same type; an absent key leaves its field
 * null.
 */
package ralrelia.models;

import com.google.gson.annotations.SerializedName;

public class ApiResponse {

  @SerializedName("res")
  ReponseObjectInstallerApp reponseObjectInstallerApp;
  @SerializedName("error")
  ReponseObjectInstallerApp errorReponseObjectInstallerApp;

}
