/*
 * Collects the app's endpoint addresses as compile-time string constants for the API, monitoring,
 * web views, websocket, log upload, privacy policy, firmware downloads and the newest installer
 * package.
 */
package ralrelia;

public class Constants {

    public static final String BASE_URL = "https://api.service.example/V1/";
    public static final String MONITORING_URL = " http://monitor.service.example/ble-parse";
    public static final String BASE_URL_WEBVIEW = "https://backoffice.service.example/";
    public static final String BASE_URL_WEBSOCKET = "ws://ws.service.example/";
    /**
     * Both parts are literals, so the concatenation folds into a single constant at compile time.
     */
    public static final String UPLOAD_LOG = "http://download.service.example/" +
            "v1/installer_upload_log";
    public static final String PRIVACY_POLICY_URL = " https://s3.amazonaws.com/apps-dynres/2_0_0/" +
            "PrivacyPolicy.htm";
    public static final String OTA_URL = "http://download.service.example/download2/CS/FW/";
    public static final String LAST_APK_URL = "https://s3.amazonaws.com/apps-dynres/" +
            "installer-app/latest/ia.apk";

}
