/*
 * Lazily builds the app's single Retrofit API client and reports whether a network is connected.
 * Activities reach both through getApplication().
 */
package ralrelia;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import ralrelia.network.APIInterface;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Holds the one Retrofit client of the back office. Its base URL is Constants.BASE_URL unless the
 * system property "installer.base_url" names another.
 */
public class InstallerAppApplication extends Application {

    public static final String BASE_URL_PROPERTY = "installer.base_url";

    private APIInterface apiInterface;

    /**
     * Synchronized so that first calls from two threads cannot build two clients.
     */
    public synchronized APIInterface getApiInterface() {
        if (apiInterface == null) {
            // The Gson converter turns request maps and response bodies to and from JSON.
            apiInterface = new Retrofit.Builder()
                    .baseUrl(System.getProperty(BASE_URL_PROPERTY, Constants.BASE_URL))
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(APIInterface.class);
        }
        return apiInterface;
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // With no active network, for example in airplane mode, the result is false.
        return activeNetwork != null && activeNetwork.isConnected();
    }
}
