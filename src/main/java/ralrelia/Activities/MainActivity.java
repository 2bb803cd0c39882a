/*
 * Shows the home menu, whose optional buttons depend on four boolean flags read from the default
 * SharedPreferences at creation, and sends each button click to another activity. When the
 * activity starts with Bluetooth off, it registers a state-change receiver and asks the adapter to
 * turn on. The receiver removes itself once the state reaches on, and onStop also tries to remove
 * it. Logout goes through a confirmation dialog and then an asynchronous API call. Only a
 * successful response clears the role flags and opens the login screen.
 */
package ralrelia.Activities;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.powermat.installerapp.R;

import ralrelia.InstallerAppApplication;
import ralrelia.alignemnttool.AlignmentToolActivity;
import ralrelia.models.Venue;
import ralrelia.network.ApiErrorHandling;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainActivity extends AppCompatActivity implements View.OnClickListener
{
    private static final String TAG = MainActivity.class.getSimpleName();


    private Button activity_main_store_managment_BTN;
    private Button activity_main_venue_operator_BTN;
    private Button activity_main_alignment_tool_BTN;
    private Button activity_main_venue_installation_BTN;
    private Button LogOut;

    /**
     * These flags are read once in onCreate, so changes to the stored preferences take effect only
     * when the activity is created again.
     */
    boolean showStoremanagement;
    boolean showCSmanagement;
    /**
     * Decides whether the installation button opens a fixed demo venue or the location search
     * screen.
     */
    boolean doItYourself;
    boolean DIYUpgrade;


    /**
     * Null on a device without a Bluetooth adapter; isBTOn and turnBTOn both check for this before
     * using it.
     */
    BluetoothAdapter bluetoothAdapter;
    /**
     * Created in onCreate but registered only by turnBTOn, so it is registered only while this
     * activity is waiting for Bluetooth to turn on.
     */
    BroadcastReceiver btStateChangedReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // prevent user from locking screen.

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Each read defaults to false, so a missing key hides the optional buttons. getBoolean
        // throws ClassCastException when the key holds another type, and the try blocks then leave
        // that flag false instead of stopping creation.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        try {
            doItYourself = pref.getBoolean("doItYourself", false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            DIYUpgrade = pref.getBoolean("DIYUpgrade", false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            showCSmanagement = pref.getBoolean("showCSmanagement", false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            showStoremanagement = pref.getBoolean("showStoremanagement", false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        activity_main_store_managment_BTN=findViewById(R.id.activity_main_store_managment_BTN);
        activity_main_venue_operator_BTN=findViewById(R.id.activity_main_venue_operator_BTN);
        activity_main_alignment_tool_BTN=findViewById(R.id.activity_main_alignment_tool_BTN);
        activity_main_venue_installation_BTN=findViewById(R.id.activity_main_venue_installation_BTN);

        LogOut=findViewById(R.id.LogOut);


        // These three buttons always get a listener. The operator and store buttons get one only
        // when made visible below, so hidden buttons route no clicks.
        activity_main_venue_installation_BTN.setOnClickListener(this);
        activity_main_alignment_tool_BTN.setOnClickListener(this);
        LogOut.setOnClickListener(this);

        // This block and the DIYUpgrade block both set up the same button. When both flags are
        // true, the later DIYUpgrade text wins, and in every case a click opens
        // OperatorOTAActivity.
        if(showCSmanagement)
        {
            activity_main_venue_operator_BTN.setText("Technician mode");
            activity_main_venue_operator_BTN.setVisibility(View.VISIBLE);
            activity_main_venue_operator_BTN.setOnClickListener(this);
        }

        if(showStoremanagement)
        {
            activity_main_store_managment_BTN.setVisibility(View.VISIBLE);
            activity_main_store_managment_BTN.setOnClickListener(this);
        }

        if (DIYUpgrade)
        {
            activity_main_venue_operator_BTN.setText("Charging Spot upgrade");
            activity_main_venue_operator_BTN.setVisibility(View.VISIBLE);
            activity_main_venue_operator_BTN.setOnClickListener(this);
        }



        // Stops listening once Bluetooth reports it is on.
        btStateChangedReceiver =  new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // ERROR is the fallback, so an intent without the state extra never matches
                // STATE_ON and leaves the receiver registered.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR);
                if (BluetoothAdapter.STATE_ON == state) {
                    Log.d(TAG,  "Bluetooth has turned on");
                    context.unregisterReceiver(btStateChangedReceiver);
                }
            }
        };
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs on each return to the foreground, so the receiver is registered again
        // whenever Bluetooth is off at that moment. This pairs with the unregister in onStop.
        if (!isBTOn() ) {
            turnBTOn();
        }
    }

    protected void turnBTOn() {
        if (bluetoothAdapter != null) {
            // Registering before enable() means the state broadcast that follows the request is
            // not missed. enable() only asks the system to turn the radio on, and its boolean
            // result is ignored here.
            IntentFilter btStateChangedIntentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            registerReceiver(btStateChangedReceiver, btStateChangedIntentFilter);

            bluetoothAdapter.enable();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // We need to cancel listening to BT change when going to BG

        if (btStateChangedReceiver != null) {
            Log.d(TAG, "Going to BG while listening to BT change event, so abort listening");

            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered. That is the common case here: Bluetooth was already on at start, or the
            // receiver already removed itself after STATE_ON. The catch turns it into a warning.
            try {
                unregisterReceiver(btStateChangedReceiver);
            } catch (Exception e) {
                Log.w(TAG, "Unable to unregister BT change listener");
            }
        }
    }

    protected boolean isBTOn() {
        return ( bluetoothAdapter != null &&
                bluetoothAdapter.isEnabled());
    }

    public void showLogOutDialog()
    {
      // The dialog is built only while the activity is not finishing, because showing a dialog on
      // a finishing window can fail.
      if (!isFinishing())
      {
          AlertDialog.Builder builder = new AlertDialog.Builder(this);
          builder.setTitle("Log out");
          builder.setMessage("Are you sure you want to log out?");
          builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                  LogOutFromApp();
                  dialog.dismiss();
              }
          });
          builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                  dialog.dismiss();

              }
          });
          AlertDialog dialog = builder.create();
          dialog.show();
      }
    }

    /**
     * Needs both a network connection and a non-empty stored token before calling the API. Each
     * early exit only shows a toast and leaves the user logged in.
     */
    private void LogOutFromApp() {
        if (!((InstallerAppApplication) getApplication()).isNetworkAvailable()) {
            Toast.makeText(this, "Please check your internet connection, and try again", Toast.LENGTH_SHORT).show();
            return;
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        String token = preferences.getString("token", "");
        if (token.equals("")) {
            Toast.makeText(this, "token not valid", Toast.LENGTH_SHORT).show();
            return;
        }



        // enqueue runs the request in the background, and Retrofit on Android delivers the
        // callbacks on the main thread, so the toasts and startActivity in them are allowed.
        Call<ResponseBody> call = ((InstallerAppApplication)getApplication()).getApiInterface().LogOut(token);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(final Call<ResponseBody> call, final Response<ResponseBody> response) {
                if (response.isSuccessful()) {

                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                    // Resetting these flags means the next MainActivity shows no optional buttons
                    // until a later login stores them again.
                    preferences.edit().putBoolean("showCSmanagement", false).apply();
                    preferences.edit().putBoolean("showStoremanagement", false).apply();
                    preferences.edit().putBoolean("showInstructionsAgain", true).apply();
                    preferences.edit().putBoolean("DIYUpgrade", false).apply();
                    preferences.edit().putBoolean("doItYourself", false).apply();

                    Toast.makeText(MainActivity.this, "Log out success", Toast.LENGTH_SHORT).show();
                    startActivity(new Intent(MainActivity.this, LogInActivity.class));
                    // finish removes this menu, so pressing Back on the login screen does not
                    // return to it.
                    finish();
                }

                else
                {
                    // For a non-2xx response, the HTTP status code is turned into a message and
                    // the user stays logged in.
                    String error = ApiErrorHandling.formatErrorToText(response.code());
                    Toast.makeText(MainActivity.this, error, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A network failure leaves the user logged in on this screen, and says so.
                Toast.makeText(MainActivity.this, "Log out failed,please retry", Toast.LENGTH_SHORT).show();
                call.cancel();
            }
        });
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }
    @Override
    public void onClick(View v)
    {
        // Used only by the DIY branch, which needs to attach an extra before starting the
        // activity.
        Intent intent;
        switch (v.getId())
        {
            case R.id.activity_main_alignment_tool_BTN:
                startActivity(new Intent(this, AlignmentToolActivity.class));
                break;

            case R.id.activity_main_venue_operator_BTN:
                startActivity(new Intent(this, OperatorOTAActivity.class));
                break;

            case R.id.activity_main_venue_installation_BTN:
                if (doItYourself){
                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
                    // DIY mode skips the search screen. It stores a fixed locationId in
                    // preferences and passes a Venue carrying the same location ID, so
                    // VenueActivity sees one consistent location from both sources.
                    pref.edit().putString("locationId", "00FFFF").apply();   // for Test/Demo Location
                    intent = new Intent(this, VenueActivity.class);
                    Venue venueItem = new Venue();
                    venueItem.setVenueLocationID("00FFFF");
                    venueItem.setVenueID("313131");
                    venueItem.setVenueCustomerName("DIY demo store");
                    intent.putExtra("venue", venueItem);
                    startActivity(intent);
                }
                else {
                    startActivity(new Intent(this, SearchLocationActivity.class));
                }
                break;
            case R.id.LogOut:
                showLogOutDialog();
                break;
            case R.id.activity_main_store_managment_BTN:

                // Store management needs the network, so the check runs before the screen opens.
                // The return acts like break because nothing follows the switch.
                if (!((InstallerAppApplication)getApplication()).isNetworkAvailable()) {
                    Toast.makeText(this, "Please check your internet connection, and try again", Toast.LENGTH_SHORT).show();
                    return;
                }
                startActivity(new Intent(this, StoreManagementActivity.class));
                break;
        }
    }
}
