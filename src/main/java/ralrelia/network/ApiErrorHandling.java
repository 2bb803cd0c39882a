/*
 * Turns a numeric error code into a message for display. It knows HTTP 401 and the server's own
 * codes 600 to 604, and every other code gets a generic connectivity message.
 */
package ralrelia.network;

public class ApiErrorHandling {

    public static String formatErrorToText(int error) {

        String errorString;
        switch (error) {

            case 401:
                errorString = "User is not logged in/token is not valid/Credentials are wrong";
                break;
            case 600:
                errorString = "Obsolete app version";
                break;
            case 601:
                errorString = "Unable to perform operation";
                break;
            case 602:
                errorString = "Location ID is invalid";
                break;
            case 603:
                errorString = "User not permitted to view/change location data";
                break;
            case 604:
                errorString = "Upload error";
                break;
            // Any code not listed lands here, for example 500, 404 or 0.
            default:
                errorString = "Unkown error  check your internet connection and try again";
                break;
        }
        return errorString;

    }
}
