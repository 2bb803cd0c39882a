/*
 * Shows a confirmation screen for the charging spot whose ID arrives in the "txID" intent extra,
 * and offers three exits: return to MainActivity, hand RESULT_OK back to the caller to install the
 * next spot, or log out from the toolbar menu. onCreate reads the doItYourself preference, finds
 * the buttons, wires the menu and reads the extra. It then calls initUI, which depends on all of
 * those. Logging out checks the network and the stored token, then calls the API asynchronously.
 * On success it resets the permission flags that LogInActivity writes to the default
 * SharedPreferences, then opens LogInActivity.
 */
package ralrelia.Activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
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

import com.powermat.installerapp.R;

import ralrelia.InstallerAppApplication;
import ralrelia.network.ApiErrorHandling;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ImageAlreadyInstalledActivity extends AppCompatActivity{


    /**
     * Spot ID that initUI shows in upper case; onCreate replaces it with the "txID" extra.
     */
    String txID = "";

    private Button back_to_main_BTN, install_next_spot_BTN;
    ImageView back_image;
    private RelativeLayout  sumary_store_rlayout;

    private TextView tx_id_status_view;
    boolean doItYourself;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_already_installed);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

        try {
            // Defaults to false when the key was never stored.
            doItYourself= pref.getBoolean("doItYourself",false);

        } catch (Exception e) {
            e.printStackTrace();
        }


        // Keeps the display awake while this screen is in front.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Toolbar toolbar = findViewById(R.id.activity_barCode_toolbar);


        back_to_main_BTN=findViewById(R.id.back_to_main_BTN);
        install_next_spot_BTN=findViewById(R.id.install_next_spot_BTN);

        // Adds the shared menu, whose log-out item is handled by the listener below.
        toolbar.inflateMenu(R.menu.menu);



        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.menu_item_LogOut:
                        LogOutFromApp();

                        break;
                }

                // Returns false for every item, including log-out.
                return false;
            }
        });


        sumary_store_rlayout=findViewById(R.id.sumary_store_rlayout);
        tx_id_status_view=findViewById(R.id.tx_id_status_view);

        try {
            txID=getIntent().getStringExtra("txID");

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs last because it uses back_to_main_BTN, install_next_spot_BTN, tx_id_status_view and
        // txID, all assigned above.
        initUI();
    }

    @Override
    public void onBackPressed() {
        // Back presses are ignored while the summary layout is visible, including those from the
        // back_image arrow, which routes here. Otherwise the default behaviour finishes the
        // activity.
        if (sumary_store_rlayout.getVisibility()!=View.VISIBLE)
        {
            super.onBackPressed();
        }

    }


    private void initUI() {


        back_image=findViewById(R.id.back_image);
        RelativeLayout scanningLayout=findViewById(R.id.scanningLayout);





        back_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });


        back_to_main_BTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ImageAlreadyInstalledActivity.this);
                // Resets the surfaceMoving and surfaceType preferences before going home.
                pref.edit().putBoolean("surfaceMoving", false).apply();
                pref.edit().putString("surfaceType", "").apply();

                Intent mainActivityIntent = new Intent(ImageAlreadyInstalledActivity.this, MainActivity.class);
                // CLEAR_TOP reuses a MainActivity already in the back stack and drops the
                // activities above it, this one included, instead of stacking a new copy.
                mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(mainActivityIntent);
                finish();
            }
        });

        install_next_spot_BTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent returnIntent = new Intent();
                // Hands RESULT_OK back to the activity that started this one; the empty intent
                // carries no data.
                setResult(RESULT_OK,returnIntent);
                finish();


            }
        });

        // For example, a txID of "ab12" is shown as " Charging Spot ID: AB12".
        tx_id_status_view.setText(" Charging Spot ID: "+txID.toUpperCase());


    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    private void LogOutFromApp() {
        // Without a network the call is not attempted, and the screen also closes, which returns
        // the user to the previous activity.
        if (!((InstallerAppApplication) getApplication()).isNetworkAvailable()) {
            Toast.makeText(this, "Please check your internet connection, and try again", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        String token = pref.getString("token", "");


        // An empty token, the default when none was stored, skips the server call and only shows a
        // toast.
        if (token.equals("")) {
            Toast.makeText(this, "token not valid", Toast.LENGTH_SHORT).show();
        } else {
            // enqueue runs the request off the main thread, and Retrofit on Android delivers the
            // callbacks on the main thread, so the toasts and activity starts below may touch the
            // UI.
            Call<ResponseBody> logOutCall = ((InstallerAppApplication) getApplication()).getApiInterface().LogOut(token);
            logOutCall.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    if (response.isSuccessful()) {
                        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ImageAlreadyInstalledActivity.this);
                        // Resets the permission flags that login writes and turns the instructions
                        // back on; the token itself stays stored.
                        pref.edit().putBoolean("showCSmanagement", false).apply();
                        pref.edit().putBoolean("showInstructionsAgain", true).apply();
                        pref.edit().putBoolean("showStoremanagement", false).apply();
                        pref.edit().putBoolean("DIYUpgrade", false).apply();
                        pref.edit().putBoolean("doItYourself", false).apply();
                        Toast.makeText(ImageAlreadyInstalledActivity.this, "Log out success", Toast.LENGTH_SHORT).show();
                        startActivity(new Intent(ImageAlreadyInstalledActivity.this, LogInActivity.class));
                        ImageAlreadyInstalledActivity.this.finish();

                    } else {
                        // A non-2xx code is turned into user text by
                        // ApiErrorHandling.formatErrorToText.
                        String error = ApiErrorHandling.formatErrorToText(response.code());
                        Toast.makeText(ImageAlreadyInstalledActivity.this, error, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    Toast.makeText(ImageAlreadyInstalledActivity.this, "Log out failed,please retry", Toast.LENGTH_SHORT).show();
                    call.cancel();
                }
            });
        }
    }

}
