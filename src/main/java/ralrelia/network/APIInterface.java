/*
 * Declares the backend's HTTP endpoints for Retrofit, and each method returns a Call that the
 * caller must execute or enqueue to send the request. The login calls return a LogInResponse, and
 * most other endpoints carry a token in the TOKEN header. The two methods with @Url send their
 * request to a full address supplied by the caller instead of a path under the base URL.
 */
package ralrelia.network;

import ralrelia.models.ApiResponse;
import ralrelia.models.DataMonitored;
import ralrelia.models.FiremwareVersionsList;
import ralrelia.models.LogInResponse;
import ralrelia.models.VenueDetails;
import ralrelia.models.Venues;

import java.util.HashMap;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Url;

public interface APIInterface {

    @POST("installer_login")
    Call<LogInResponse> LogIn(@Header("APP_VERSION") String appVersion, @Body HashMap<String, String> body);

    /**
     * Every entry in the map is sent as its own request header.
     */
    @POST("INSTALLER_SILENT_LOGIN")
    Call<LogInResponse> silentLogIn(@HeaderMap HashMap<String, String> headers);

    @POST("INSTALLER_LOGOUT")
    Call<ResponseBody> LogOut(@Header("TOKEN") String token);

    @POST("INSTALLER_SEARCH_VENUES")
    Call<Venues> searchVenues(@Header("TOKEN") String token,@Body HashMap<String, String> body);

    @POST("INSTALLER_GET_STORE_DETAILS")
    Call<VenueDetails> getVenueInstallDetails(@Header("TOKEN") String token,@Body HashMap<String, String> body);

    @POST("INSTALLER_GET_FW_VERSIONS_LIST")
    Call<FiremwareVersionsList> getFWVersionsList(@Header("TOKEN") String token,@Body HashMap<String, String> body);

    /**
     * The body values are typed Object, so the converter can serialize nested values and not only
     * strings.
     */
    @POST("INSTALLER_ADD_CHARGING_SPOT")
    Call<ApiResponse> addChargingSpot(@Header("TOKEN") String token,@Body HashMap<String, Object> body);

    @POST("INSTALLER_REMOVE_CHARGING_SPOT")
    Call<ResponseBody> removeChargingSpot(@Header("TOKEN") String token, @Body HashMap<String, String> body);

    @POST()
    Call<DataMonitored> getMonitoredData(@Url String url, @Body HashMap<String, String> body);

    /**
     * The version is substituted into the path, so "1.2" requests "FW/1.2".
     */
    @GET("FW/{version}")
    Call<ResponseBody> getOtaFile(@Path("version") String version);

    @POST()
    Call<ResponseBody> uploadLog(@Url String url, @HeaderMap HashMap<String, String> headers, @Body RequestBody body);
}
