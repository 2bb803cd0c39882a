/*
 * Scans a charging spot's code with the camera and posts it to the back office, together with the
 * installation details that the launching Intent carries. onCreate copies the Intent extras into
 * fields, onStart asks for the camera permission, and onResume starts the camera. Each decoded
 * result goes through handleResult to addChargingSpot. When the server accepts the spot, the
 * scanner is replaced by a summary whose visibility then blocks back presses and camera restarts.
 * The summary's buttons lead back to the main screen or return RESULT_OK, and the toolbar menu can
 * log out.
 */
package ralrelia.Activities;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.Result;
import com.powermat.installerapp.R;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import ralrelia.InstallerAppApplication;
import ralrelia.models.ApiResponse;
import ralrelia.models.CalibrationData;
import ralrelia.models.VenueDetails;
import ralrelia.network.ApiErrorHandling;
import ralrelia.utils.BytesUtil;

import java.util.HashMap;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Registers an installed charging spot after its code is scanned.
 */
public class BarCodeActivity extends AppCompatActivity implements ZXingScannerView.ResultHandler {

    /**
     * Request code passed with the camera permission request made in onStart.
     */
    private static final int PERMISSION_REQ_CODE_FOR_CAMERA = 122;

    /**
     * Filled from the launching Intent in onCreate, where getStringExtra returns null for a
     * missing key and so replaces the empty defaults below.
     */
    VenueDetails venueDetails;
    CalibrationData calibrationData;
    String locationID = "";
    String txID = "";
    /**
     * Sent to the server as a hex string, two digits a byte.
     */
    byte[] monitoredData;
    /**
     * Index 0 is sent as the surface number and index 1 as the spot number, so the array needs at
     * least two entries.
     */
    int[] surfaceSpotArray;
    boolean surfaceMoving;
    String surfaceType = "";

    /**
     * Started in onResume, and stopped in onPause and after the server accepts the spot.
     */
    private ZXingScannerView mScannerView;
    private Button back_to_main_BTN, install_next_spot_BTN;
    ImageView back_image;
    /**
     * When sumary_store_rlayout is visible, the spot has been stored; onBackPressed and onResume
     * both test this.
     */
    private RelativeLayout sumary_store_rlayout, scanningLayout;

    private TextView tx_id_status_view;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bar_code);

        // Keeps the screen on while the user aims the camera at the code.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Toolbar toolbar = findViewById(R.id.activity_barCode_toolbar);


        back_to_main_BTN=findViewById(R.id.back_to_main_BTN);
        install_next_spot_BTN=findViewById(R.id.install_next_spot_BTN);

        // The menu is put on this toolbar directly, and only the log out item is handled below.
        toolbar.inflateMenu(R.menu.menu);



        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.menu_item_LogOut:
                        LogOutFromApp();

                        break;
                }

                // False tells the toolbar that the click was not consumed.
                return false;
            }
        });


        sumary_store_rlayout=findViewById(R.id.sumary_store_rlayout);
        scanningLayout=findViewById(R.id.scanningLayout);
        tx_id_status_view=findViewById(R.id.tx_id_status_view);
        mScannerView=findViewById(R.id.scanner_view);

        // If reading one extra throws, the trace is printed and the fields read before it keep
        // their values.
        try {
            Intent intent = getIntent();
            venueDetails = (VenueDetails) intent.getSerializableExtra("venueDetails");
            calibrationData = (CalibrationData) intent.getSerializableExtra("calibrationData");
            locationID = intent.getStringExtra("locationID");
            txID = intent.getStringExtra("txID");
            monitoredData = intent.getByteArrayExtra("monitoredData");
            surfaceSpotArray = intent.getIntArrayExtra("surfaceSpotArray");
            surfaceMoving = intent.getBooleanExtra("surfaceMoving", false);
            surfaceType = intent.getStringExtra("surfaceType");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // initUI attaches listeners to the two buttons found above, so it must run after those
        // lookups.
        initUI();
    }

    @Override
    public void onBackPressed() {
        // Once the summary shows, back does nothing, and the user leaves through one of the two
        // summary buttons.
        if (sumary_store_rlayout.getVisibility()!=View.VISIBLE)
        {
            super.onBackPressed();
        }

    }


    private void initUI() {


        back_image=findViewById(R.id.back_image);

        back_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the toolbar's back image through the same rule as the system back key.
                onBackPressed();
            }
        });


        back_to_main_BTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the stored surface movement and type before going to the main screen.
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(BarCodeActivity.this);
                pref.edit().putBoolean("surfaceMoving", false).apply();
                pref.edit().putString("surfaceType", "").apply();

                Intent mainActivityIntent = new Intent(BarCodeActivity.this, MainActivity.class);
                // If MainActivity is already in the task, the activities above it are removed and
                // it comes to the front.
                mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(mainActivityIntent);
                finish();
            }
        });

        install_next_spot_BTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent returnIntent = new Intent();
                // An empty Intent is returned; the caller only gets RESULT_OK.
                setResult(RESULT_OK,returnIntent);
                finish();


            }
        });


    }

    /**
     * The camera needs the CAMERA permission, which the phone grants at run time. The screen resumes
     * when the phone's request dialog closes, and the camera starts then.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, PERMISSION_REQ_CODE_FOR_CAMERA);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The camera starts only while scanning is still needed and the permission is held.
        // Returning to a finished screen therefore leaves it off.
        if (sumary_store_rlayout.getVisibility()!=View.VISIBLE
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            mScannerView.setResultHandler(this);
            mScannerView.startCamera();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Runs on every pause, including while the permission dialog covers the screen; onResume
        // starts the camera again.
        mScannerView.stopCamera();
    }

    /** The camera read the spot's code. */
    @Override
    public void handleResult(Result rawResult) {
        // The scanner passes on one result and then waits. The error paths in addChargingSpot call
        // resumeCameraPreview to scan again.
        addChargingSpot(rawResult.getText());
    }

    private void addChargingSpot(String barCode) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        String token = pref.getString("token", "");
        // Without a stored token, no request is made.
        if (token.equals("")) {
            Toast.makeText(this, "token not valid", Toast.LENGTH_SHORT).show();
            return;
        }

        // The map's mixed values are turned into the JSON request body by the client's Gson
        // converter.
        HashMap<String, Object> body = new HashMap<>();
        body.put("LOCATION_ID", locationID);
        body.put("VENUE_ID", venueDetails.getVenueID());
        // Upper-cased here and in the summary text, so "a1b2" is sent and shown as "A1B2".
        body.put("TX_ID", txID.toUpperCase());
        body.put("SURFACE_NUMBER", surfaceSpotArray[0]);
        body.put("SPOT_NUMBER", surfaceSpotArray[1]);
        body.put("SURFACE_TYPE", surfaceType);
        body.put("SURFACE_MOVING", surfaceMoving);
        // The whole CalibrationData object goes in as a nested JSON object.
        body.put("CALIBRATION_DATA", calibrationData);
        // For example, the bytes {0x01, 0x2F} are sent as "012f".
        body.put("MONITORING_DATA", BytesUtil.byteArrayToHexString(monitoredData));
        body.put("BAR_CODE", barCode);

        // The Application builds the API client once and shares it.
        Call<ApiResponse> call = ((InstallerAppApplication) getApplication()).getApiInterface().addChargingSpot(token, body);
        // Retrofit on Android runs these callbacks on the main thread, so they can change the
        // views directly.
        call.enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                // Any 2xx status counts as stored. The camera stops and the summary replaces the
                // scanner, which changes how back and onResume behave.
                if (response.isSuccessful()) {
                    mScannerView.stopCamera();
                    scanningLayout.setVisibility(View.GONE);
                    sumary_store_rlayout.setVisibility(View.VISIBLE);
                    tx_id_status_view.setText("Charging Spot ID: " + txID.toUpperCase());
                } else {
                    // For a non-2xx status, the status code is turned into a message and the
                    // preview resumes, so the next scan sends a new request.
                    String error = ApiErrorHandling.formatErrorToText(response.code());
                    Toast.makeText(BarCodeActivity.this, error, Toast.LENGTH_SHORT).show();
                    mScannerView.resumeCameraPreview(BarCodeActivity.this);
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                // On a network failure the preview resumes without a message.
                call.cancel();
                mScannerView.resumeCameraPreview(BarCodeActivity.this);
            }
        });
    }


    private void LogOutFromApp() {
        // With no network, a toast shows and this screen closes without contacting the server.
        if (!((InstallerAppApplication) getApplication()).isNetworkAvailable()) {
            Toast.makeText(this, "Please check your internet connection, and try again", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        String token = pref.getString("token", "");


        // With no stored token, only a toast shows and no request is made.
        if (token.equals("")) {
            Toast.makeText(this, "token not valid", Toast.LENGTH_SHORT).show();
        } else {
            Call<ResponseBody> logOutCall = ((InstallerAppApplication) getApplication()).getApiInterface().LogOut(token);
            logOutCall.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    if (response.isSuccessful()) {
                        // After a successful logout, these flags are reset before the login screen
                        // opens and this screen finishes.
                        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(BarCodeActivity.this);
                        pref.edit().putBoolean("showCSmanagement", false).apply();
                        pref.edit().putBoolean("showInstructionsAgain", true).apply();
                        pref.edit().putBoolean("showStoremanagement", false).apply();
                        pref.edit().putBoolean("DIYUpgrade", false).apply();
                        pref.edit().putBoolean("doItYourself", false).apply();
                        Toast.makeText(BarCodeActivity.this, "Log out success", Toast.LENGTH_SHORT).show();
                        startActivity(new Intent(BarCodeActivity.this, LogInActivity.class));
                        BarCodeActivity.this.finish();

                    } else {
                        // The status code is turned into a message, and the user stays on this
                        // screen.
                        String error = ApiErrorHandling.formatErrorToText(response.code());
                        Toast.makeText(BarCodeActivity.this, error, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    // On a network failure the call is cancelled and nothing changes on screen.
                    call.cancel();
                }
            });
        }
    }

}
