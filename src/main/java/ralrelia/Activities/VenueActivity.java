/*
 * Guides an installer through setting up one charging spot over Bluetooth LE: it loads the venue
 * from the server, lets the installer choose a surface and spot number, and identifies the spot
 * the phone rests on from its advertisements. Each later step (routing installation, an optional
 * firmware upload over GATT, installation, calibration and policy) is sent as an advertised packet
 * through BleTransmitService and confirmed by scanning the spot's own advertisements. The shared
 * field currentOperation ties this together: startAdvertising sets it,
 * onTransmitSuccessfullyStarted opens the GATT link or a timed scan, mLeScanCallback checks
 * results against it, and stopDeviceScan chains to the next step. Failures open retry dialogs, and
 * repeated failures of OTA, calibration or policy first reset the spot's active configuration.
 * Progress lines go to a log file that is uploaded when the activity stops.
 */
package ralrelia.Activities;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.AdvertiseCallback;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.powermat.installerapp.R;

import ralrelia.InstallerAppApplication;
import ralrelia.async.BleScannerService;
import ralrelia.async.BleTransmitResultReceiver;
import ralrelia.async.BleTransmitService;
import ralrelia.bluetooth.BluetoothManager;
import ralrelia.data.AdvertisingPacket;
import ralrelia.data.File;
import ralrelia.data.SortbySignalStrength;
import ralrelia.data.Statics;
import ralrelia.models.AverageRssiObject;
import ralrelia.models.CalibrationData;
import ralrelia.models.ScanItem;
import ralrelia.models.Surface;
import ralrelia.models.Venue;
import ralrelia.models.VenueDetails;
import ralrelia.models.deviceBle;
import ralrelia.network.ApiErrorHandling;
import ralrelia.utils.Utils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import static ralrelia.data.Statics.fileDirectoriesCreated;
import static ralrelia.data.Statics.setFileDirectoriesCreated;
import static ralrelia.data.Uuid.parseFromAdvertisementData;
import static ralrelia.utils.Utils.deleteLogFile;
import static ralrelia.utils.Utils.getLogFile;
import static ralrelia.utils.Utils.writeLogToFile;
import static ralrelia.utils.Utils.writeResponseBodyToDisk;

public class VenueActivity extends AppCompatActivity implements BleTransmitResultReceiver.BleTransmitCallbackReceiver {

	/**
	 * Template that expands a 16-bit Bluetooth SIG UUID into the 128-bit base UUID. Filling in
	 * "2902" gives the Client Characteristic Configuration descriptor, which the GATT callback
	 * writes to switch on notifications for the OTA details and flow-control characteristics.
	 */
	private static final String A16BIT_UUID_WRAPPER_FORMAT = "0000%s-0000-1000-8000-00805F9B34FB";
	//UUID
	protected static final UUID CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID = UUID.fromString(String.format
			(A16BIT_UUID_WRAPPER_FORMAT, "2902"));
	private static final String TAG = "VenueActivity";
	/**
	 * Operation codes held in currentOperation. The value picks the packet built in
	 * startAdvertising, the match rule in the scan callback, the next step chained by
	 * stopDeviceScan, the dialog in showAlertDialogRetry and the progress row in updateUI. 0 means
	 * idle, and onDestroy sets -1 so late callbacks match no step.
	 */
	private static final int INIT_PROCESS = 8;
	private static final int ALIGNMENT = 3;
	private static final int  ROUTING_INSTALLATION=7;
	private static final int OTA = 1;
	private static final int UNINSTALLATION = 6;
	private static final int  INSTALLATION = 4;
	private static final int POLICY = 5;
	private static final int CALIBRATION = 2;
	private static final int  RESET_ACTIVE_CONFIGURATION=9;
	/**
	 * Six-character id of the spot being worked on. It is static, so every instance of the
	 * activity shares it. "FFFFFF" means no spot is chosen: the surface and spot listeners reset
	 * to it, and stopDeviceScan will not report a spot found while it holds this value. The
	 * identify scan overwrites it with the detected spot's id.
	 */
	private static String TX_ID = "FFFFFF";
	/**
	 * Request codes for activity results; only REQUEST_BAR_CODE is handled in onActivityResult.
	 */
	private static final int REQUEST_ENABLE_BT = 1;
	private static final int REQUEST_BAR_CODE = 2;
	/**
	 * Upper bounds checked when the installer types a new surface or spot number. In
	 * do-it-yourself mode they are also the surface and spot numbers written to the spot.
	 */
	private static final int MAX_SURFACES_NUMBER = 31;
	private static final int MAX_SPOT_NUMBER = 255;
	private static final int PERMISSION_REQUEST = 0;
	/**
	 * Holds the firmware file and its name for the upload; the GATT notifications move its file
	 * offset and send blocks from it.
	 */
	BluetoothManager bluetoothManager;
	private SoundPool soundPool;
	private int soundSuccess;
	Venue venue;
	VenueDetails venueDetails;
	CalibrationData calibrationData;
	/**
	 * Second version byte of the file, stored by sendOta. The OTA verification scan compares the
	 * spot's advertised firmware with it.
	 */
	byte otaFirmwareVersion;
	private ViewFlipper viewFlipper;
	private Button installation_instruction_Next_BTN;
	private ArrayAdapter arrayAdapterSurfaceType;

	/**
	 * Failures already retried for OTA, calibration or policy. showAlertDialogRetry allows one
	 * retry dialog while this is 0 and resets the active configuration once it reaches 1. Every
	 * GATT notification and every back press set it back to 0.
	 */
	private int retryAttempt=0;
	private boolean isCalibrationDone=false,isDisconnectFromApp=false;
	/**
	 * Surface numbers shown in the surface spinner. The adapter wraps this list directly, so edits
	 * followed by notifyDataSetChanged update the spinner.
	 */
	ArrayList<Integer> venueSurfaceListNumbers =new ArrayList<>();
	private TextView toolbar_title_tv;
	private Spinner surface_number_spinner,surface_type_spinner,spot_id_spinner;
	private RadioGroup radio_group_charging_spot;
	private RadioButton secured_radioBtn,moving_radioBtn;
	private Button venue_summary_layout_next_BTN,charging_spot_install_layout_next_btn;
	private View installationInstructionView,chargingSpotInstallView,venueSummaryView,installSpotIdentifyTx,installation_process_layout;
	private TextView looking_for_cs_text_view;

	private TextView install_spot_identify_tx_id_place_your_phone_TV
			,install_spot_identify_tx_id_scanning_TV,install_spot_identify_tx_id_charging_spot_found;
	private LinearLayout install_spot_identify_tx_id_LL,ota_layout,
			ota_layout_upload_ll;
	private Button install_spot_identify_tx_id_startScanning;
	private Button install_spot_identify_tx_id_startProcess;

	Button install_spot_identify_tx_id_calibration;
	Button codeBarActivityBtn;
	private ProgressBar progressBarScanning;
	private ImageView back_image;
	private TextView ota_layout_OTA_file_version_textView,
			installation_layout_text_view,
			ota_layout_text_view,policy_layout_text_view,routing_layout_text_view,calibration_layout_text_view,
			ota_layout_progress_barOTA_text;

	private ProgressBar installation_layout_progress_bar,
			 ota_layout_progress_barOTA,ota_layout_progress_bar,
			policy_layout_progress_bar,routing_layout_progress_bar,calibration_layout_progress_bar,
activity_venue_progress_bar;
	private ImageView installation_layout_image_view,ota_layout_image_view,policy_layout_image_view,routing_layout_image_view,calibration_layout_image_view;

	private BluetoothAdapter mBluetoothAdapter;
	private boolean isScanning,isAlreadyInstalled;
	private Handler handler;
	private Handler handlerGattConnectionTimeOut;
	/**
	 * Scan results, cleared by every startDeviceScan. scannedDevices keys devices by MAC address,
	 * bluetoothDeviceList keeps each device once, and scanItems keeps the newest ScanItem per
	 * txid. scanItems is reordered after every advertisement, and the single-target checks read
	 * index 0.
	 */
	private HashMap<String, BluetoothDevice> scannedDevices;
	private ArrayList<BluetoothDevice> bluetoothDeviceList;
	private ArrayList<ScanItem> scanItems;
	/**
	 * scanTimer is the runnable currently posted as the scan timeout, kept so it can be removed.
	 * defaultScanTimeoutHandler is the usual timeout, and gattConnectionTimeOut is the watchdog
	 * for the OTA GATT session.
	 */
	private Runnable scanTimer;
	private Runnable defaultScanTimeoutHandler;
	private Runnable gattConnectionTimeOut;

	/**
	 * Image size in bytes, read from the file and packed into the OTA header by sendOta.
	 */
	private  int fileSize;
	private BleTransmitResultReceiver bleTransmitResultReceiver;
	private BluetoothGatt mBluetoothGatt;
	private BluetoothGattCallback mGattCallback;
	/**
	 * Running RSSI averages keyed by six-character txid. The identify scan picks the txid with the
	 * highest average, so the map is cleared before each identify scan and recreated by
	 * initialize.
	 */
	HashMap<String, AverageRssiObject> averageRssiObjectHashMap ;

	/**
	 * itemScanned is the spot the current step is aimed at: startAdvertising needs its
	 * BluetoothDevice, and most steps read its location id. tempScanned is the last item examined
	 * by the scan checks and feeds the failure logs.
	 */
	private ScanItem itemScanned;
	ScanItem tempScanned;
	private String filename;
	/**
	 * Set at the start of onCharacteristicChanged and cleared at its end, and also set by the
	 * watchdog once the upload is finished or skipped. The watchdog tears the connection down only
	 * while it is false.
	 */
	private boolean otaReceived;
	/**
	 * Spot numbers per surface number, feeding the spot spinner. A list holding only 0 is the
	 * placeholder for a surface with no spots yet, and the typed-number handlers replace that 0
	 * with the first real number.
	 */
	private LinkedHashMap<Integer,ArrayList> linkedHashMap;
	boolean fromRetry;
	/**
	 * The two packet-index bytes copied out of the last OTA details notification.
	 */
	byte[] fromPacketArray;
	/**
	 * isOTAerror marks an OTA error reported by the spot. updateVerification is set once the spot
	 * reports the upload done; after that a disconnect starts a verification scan instead of a
	 * retry.
	 */
	boolean isOTAerror,updateVerification;
	/**
	 * Set once the spot answers the OTA header. Until then, a flow-control notification resends
	 * the header through sendOta instead of sending file data.
	 */
	private boolean isOtaReady;
	private BleScannerService bleScannerService;
	ArrayAdapter spinnerSurfaceAdapter;
	ArrayAdapter spinnerSpotAdapter;
	/**
	 * Active configuration counter written into every packet. The scan checks copy it from the
	 * spot's advertised value, each retry bumps it, startAdvertising raises it by 3 (by 4 for
	 * calibration and policy), and a reset sends 0xffff.
	 */
	int configurationIndex;
	/**
	 * surfaceNumber and spotNumber are the location written into installation packets and compared
	 * against the spot's advertisement. 0 means unset and blocks the Next button.
	 */
	int surfaceNumber,spotNumber,currentOperation;
	String surfaceType="";
	String tempTxid="";
	/**
	 * Location id the spot advertised when it was identified; uninstall retries route with it.
	 */
	private String spotLocationID="";
	/**
	 * Distinct non-idle spots seen during an identify scan, one per txid. Two or more stop the
	 * scan and ask the installer to clear all spots.
	 */
	ArrayList<ScanItem> nonIdleScanItems;
	/**
	 * isShown keeps a second OTA retry dialog from opening while one is up. isfromBadCalibration
	 * makes the uninstall that follows an out-of-range calibration stop there, instead of chaining
	 * back into routing.
	 */
	boolean isShown,isfromBadCalibration;
	/**
	 * Values sent in the last policy packet. The policy scan check accepts the spot only when it
	 * advertises these same three bytes.
	 */
	byte bytePolicy,byteShowInPowermatApp,bytetechSupported;

	/**
	 * Step to resume after the spot confirms an active configuration reset; set to 0 when the
	 * reset fails.
	 */
	private int actionAfterActiveConfigReset;
	private boolean itsFromActiveConfigError;
	/**
	 * Counts the discoveries restarted in onServicesDiscovered while trying to refresh the GATT
	 * cache; refreshDone stops the attempts after the first success.
	 */
	private int refreshAttempts;
	private boolean refreshDone;
	/**
	 * True when the selected surface and spot already have a transmitter on the server. The Next
	 * button then asks to override before continuing.
	 */
	boolean isInUse;




	/**
	 * handlerGattConnectionTimeOut already exists here because onCreate calls initialize before
	 * the first onResume. initialize then replaces the scan lists, handlers and GATT callback, so
	 * state from an earlier scan is dropped.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		try {
			isCalibrationDone=false;
			configurationIndex=0;
			handlerGattConnectionTimeOut.removeCallbacks(gattConnectionTimeOut);
			initialize();
		}catch (Exception e){e.printStackTrace();}

	}

	/**
	 * Registers btStateChangedReceiver before asking the adapter to enable, so the STATE_ON
	 * broadcast cannot arrive before anything listens. The receiver unregisters itself once the
	 * radio is on.
	 */
	protected void turnBTOn() {
		// Tells the bluetooth radio to turn on
		if (BluetoothAdapter.getDefaultAdapter() != null) {
			// Register the BroadcastReceiver to pick up enabling BT
			// event
			IntentFilter btStateChangedIntentFilter = new IntentFilter(
					BluetoothAdapter.ACTION_STATE_CHANGED);
			registerReceiver(btStateChangedReceiver,
					btStateChangedIntentFilter);

			BluetoothAdapter.getDefaultAdapter().enable();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_venue);
		// Keeps the screen on, since scan windows and waits here run for up to 30 s and the upload
		// is driven by callbacks to this activity.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(VenueActivity.this);



		// One-shot listener used when a scan button finds Bluetooth off. Those buttons set
		// currentOperation to INIT_PROCESS before turnBTOn, so when the radio reports STATE_ON the
		// identify scan starts here with the same 3500 ms window and cleared caches.
		btStateChangedReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				final int state = intent.getIntExtra(
						BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
				if (BluetoothAdapter.STATE_ON == state) {
					Log.d(TAG, "Bluetooth has turned on");
					if (currentOperation==INIT_PROCESS){
						looking_for_cs_text_view.setVisibility(View.VISIBLE);
						progressBarScanning.setVisibility(View.VISIBLE);
						install_spot_identify_tx_id_LL.setVisibility(View.INVISIBLE);
						currentOperation=INIT_PROCESS;
						nonIdleScanItems.clear();
						averageRssiObjectHashMap.clear();
						startDeviceScan(3500);
					}
					// Unregistering inside onReceive makes the listener one-shot. onStop also
					// tries to unregister and catches the exception thrown when that has already
					// happened.
					context.unregisterReceiver(btStateChangedReceiver);
				}
			}
		};

		try {
			// In do-it-yourself mode the summary and spot-selection pages are not inflated,
			// surface and spot take their maximum values, and the final button reads "Finish
			// installation".
			doItYourself=pref.getBoolean("doItYourself",false);
		}catch (Exception e){e.printStackTrace();}
		linkedHashMap=new LinkedHashMap<>();
		activity_venue_progress_bar=findViewById(R.id.activity_venue_progress_bar);
		venueSurfaceListNumbers=new ArrayList<>();
		nonIdleScanItems=new ArrayList<>();
		codeBarActivityBtn=findViewById(R.id.codeBarActivityBtn);
		if (doItYourself ){
			surfaceNumber=MAX_SURFACES_NUMBER;
			spotNumber=MAX_SPOT_NUMBER;

			codeBarActivityBtn.setText("Finish installation");

		}
		// Hands the finished spot to BarCodeActivity. The full id is the scanned prefix followed
		// by TX_ID, and surface and spot travel as a two-int array. The fields reset afterwards
		// return the identify page to its starting state for the next spot.
		codeBarActivityBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(VenueActivity.this, BarCodeActivity.class);
				intent.putExtra("venueDetails", venueDetails);
                intent.putExtra("calibrationData", calibrationData);
				intent.putExtra("locationID", venue.getVenueLocationID());
				intent.putExtra("txID",  itemScanned.getPreTxid()+TX_ID);
				intent.putExtra("monitoredData", itemScanned.getMonitoredData());
				int[] surfaceSpotArray=new int[2];
				surfaceSpotArray[0]=surfaceNumber;
				surfaceSpotArray[1]=spotNumber;
                intent.putExtra("surfaceSpotArray",surfaceSpotArray);
				// Do-it-yourself installs are always recorded as not moving with type "ADA".
				// Otherwise the radio group and the surface type decide, and both are also saved
				// in preferences.
				if (doItYourself) {
					intent.putExtra("surfaceMoving",false);
					intent.putExtra("surfaceType","ADA");
				}else{
					intent.putExtra("surfaceMoving", radio_group_charging_spot.getCheckedRadioButtonId() == R.id.moving_radioBtn);
					intent.putExtra("surfaceType",surfaceType);
					SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(VenueActivity.this);
					pref.edit().putBoolean("surfaceMoving", radio_group_charging_spot.getCheckedRadioButtonId() == R.id.moving_radioBtn).apply();
					pref.edit().putString("surfaceType",surfaceType).apply();
				}

				startActivityForResult(intent, REQUEST_BAR_CODE);
				currentOperation=0;
				tempTxid = "";
				isOTAerror=false;
				isOtaReady = false;
				ota_layout_progress_barOTA.setProgress(0);
				isAlreadyInstalled = false;
				install_spot_identify_tx_id_place_your_phone_TV.setText("");
				install_spot_identify_tx_id_LL.setVisibility(View.GONE);
				install_spot_identify_tx_id_scanning_TV.setText("");
				install_spot_identify_tx_id_startScanning.setClickable(true);
				install_spot_identify_tx_id_startScanning.setEnabled(true);
				install_spot_identify_tx_id_startScanning.setVisibility(View.VISIBLE);
				updateVerification=false;
			}
		});
		// Create a SoundPool object
		soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 1);

		// Save your sound
		soundSuccess = soundPool.load(this, R.raw.success, 1);

		viewFlipper=findViewById(R.id.activity_venue_viewflipper);
		bluetoothManager=new BluetoothManager(this);

		// Children are added to the flipper in order. Without do-it-yourself the indices are 0
		// summary, 1 instructions, 2 spot selection, 3 identify, 4 progress. In do-it-yourself
		// mode they are 0 instructions, 1 identify, 2 progress. onActivityResult and the summary
		// Next button depend on these positions.
		if (!doItYourself){

			venueSummaryView=getLayoutInflater().inflate(R.layout.venue_summary_layout,viewFlipper,true);}
		installationInstructionView=getLayoutInflater().inflate(R.layout.installation_instruction_layout,viewFlipper,true);
		if (!doItYourself){
			chargingSpotInstallView=getLayoutInflater().inflate(R.layout.charging_spot_install_layout,viewFlipper,true);
		}
		installSpotIdentifyTx=getLayoutInflater().inflate(R.layout.install_spot_indentify_tx_id,viewFlipper,true);
		installation_process_layout=getLayoutInflater().inflate(R.layout.new_operations_progress_layout,viewFlipper,true);

		Toolbar activity_venue_toolbar=findViewById(R.id.activity_venue_toolbar);
		toolbar_title_tv=findViewById(R.id.toolbar_title_tv);
		toolbar_title_tv.setText("Charging Spot set up");
		// Toolbar menu: log out, or upload the installer log now instead of waiting for onStop.
		activity_venue_toolbar.inflateMenu(R.menu.menu);
		activity_venue_toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				switch (item.getItemId()){
					case R.id.menu_item_LogOut:

						LogOutFromApp();
						break;

					case R.id.menu_item_Sync:

						uploadLogFile();
						break;
					default:break;
				}
				return false;
			}
		});

		back_image=findViewById(R.id.back_image);

		try {
			Utils.deleteLogFile(this);
		}catch (Exception e){e.printStackTrace();}

		// The venue comes from the launching intent. If it is missing, getVenueDetails shows a
		// toast and the data pages are never wired.
		try {
			venue = (Venue) getIntent().getSerializableExtra("venue");
		}catch (Exception e){e.printStackTrace();}

		// The instruction page is wired before the venue details arrive, because it needs no
		// server data; the other pages are wired in getVenueDetails once the details exist.
		initInstallationInstructionView();
		initialize();

		// Below Android M, permissions are granted at install, so the firmware directory and venue
		// details are handled at once. From M on, checkPermissions runs both only after location
		// and storage are granted, which may happen later in onRequestPermissionsResult.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			createFirmwareDirectory();
			getVenueDetails();
		} else {
			checkPermissions();
		}


		back_image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});


		// Runs when a scan window ends without a check calling stopDeviceScan. For any step other
		// than identify this counts as failure: the target's txid is cleared (except during a
		// reset), so stopDeviceScan, which needs a non-empty txid, does not chain to the next
		// step, and the retry dialog opens. For the identify scan it only ends the scan, and
		// stopDeviceScan shows found or not found.
		defaultScanTimeoutHandler = new Runnable() {
			@Override
			public void run() {
				if (itemScanned != null) {
					if (currentOperation!=INIT_PROCESS){
						if (currentOperation!=RESET_ACTIVE_CONFIGURATION)
							itemScanned.setTxid("");
						Log.e(TAG, "Show retry #3");
						showAlertDialogRetry();
					}
				}
                scanItems.clear();
				stopDeviceScan();
			}
		};

		// Watchdog for the OTA GATT session. It is posted 8 s after connecting and re-armed for 5
		// s by descriptor writes and notifications. If it fires while the upload is neither
		// finished nor skipped and no notification is being handled, it refreshes, disconnects and
		// closes the connection and shows the retry dialog. Once the upload has finished, it only
		// sets otaReceived.
		gattConnectionTimeOut = new Runnable() {
			@Override
			public void run() {
				if (!updateVerification&&!isAlreadyInstalled){
					if (!otaReceived) {
						try {
							BluetoothManager.refresh(mBluetoothGatt);
						}catch (Exception e){e.printStackTrace();}
						try {
							mBluetoothGatt.disconnect();
						}catch (Exception e){e.printStackTrace();}
						try {
							mBluetoothGatt.close();
							mBluetoothGatt=null;
							isDisconnectFromApp=true;
						}catch (Exception e){e.printStackTrace();}
						try {
							handlerGattConnectionTimeOut.removeCallbacks(gattConnectionTimeOut);
						}catch (Exception e){e.printStackTrace();}
						Log.e(TAG, "Show retry #4");
						showAlertDialogRetry();

					}
				}else {
					otaReceived=true;
				}

			}
		};



		// Starts on the first page; getVenueDetails wires the later pages.
		viewFlipper.setDisplayedChild(0);
        // Uses the adapter found by the initialize call above. One scanner serves every scan, and
        // mLeScanCallback interprets the results according to currentOperation.
        bleScannerService = new BleScannerService(mBluetoothAdapter, mLeScanCallback);

	}
	BroadcastReceiver btStateChangedReceiver ;

	/**
	 * Override path for a spot id already in use. It deletes the server's record for TX_ID at the
	 * venue location, then clears isInUse and re-clicks the spot page's Next button, so the flow
	 * continues as for a free spot. A network failure only cancels the call, without telling the
	 * user.
	 */
	private void removeChargingSpot() {
		String LocationID = "";
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(VenueActivity.this);
		String token = pref.getString("token", "");
		if (token.equals("")) {
			Toast.makeText(this, "token not valid", Toast.LENGTH_SHORT).show();
			return;
		}
		if (venueDetails != null && !TextUtils.isEmpty(venueDetails.getVenueLocationID())) {
			LocationID = venueDetails.getVenueLocationID();
		} else {
			Toast.makeText(this, " venue locationId not valid", Toast.LENGTH_SHORT).show();
			return;
		}


		HashMap<String, String> stringHashMap = new HashMap<>();
		stringHashMap.put("LOCATION_ID", LocationID);
		stringHashMap.put("TX_ID", TX_ID);
		Call<ResponseBody> call = ((InstallerAppApplication)getApplication()).getApiInterface().removeChargingSpot( token,stringHashMap);
		call.enqueue(new Callback<ResponseBody>() {
			@Override
			public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

				if (response.isSuccessful()) {
					writeLogToFile(VenueActivity.this,"REMOVE CS SUCCESS. Surface "+surfaceNumber+", Spot# "+spotNumber );
					isInUse=false;
					charging_spot_install_layout_next_btn.performClick();
				} else {
					writeLogToFile(VenueActivity.this,"REMOVE CS FAILED. Surface "+surfaceNumber+", Spot# "+spotNumber );
					String error = ApiErrorHandling.formatErrorToText(response.code());
					Toast.makeText(VenueActivity.this, error, Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFailure(Call<ResponseBody> call, Throwable t) {

				call.cancel();
			}
		});
	}

	/**
	 * Fetches the venue's install details with the stored token. On success it compares the
	 * venue's firmware version with the version saved in preferences to decide whether to download
	 * the file, then wires the pages that need the details. It runs again after each barcode
	 * return, so the summary count and spot lists are rebuilt from fresh server data.
	 */
	private void getVenueDetails() {
		String LocationID = "";
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(VenueActivity.this);
		String token = pref.getString("token", "");
		if (token.equals("")) {
			Toast.makeText(this, "token not valid", Toast.LENGTH_SHORT).show();
			return;
		}
		if (venue != null && !TextUtils.isEmpty(venue.getVenueLocationID())) {
			LocationID = venue.getVenueLocationID();
		} else {
			Toast.makeText(this, " venue locationId not valid", Toast.LENGTH_SHORT).show();
			return;
		}
		activity_venue_progress_bar.setVisibility(View.VISIBLE);
		HashMap<String, String> stringStringHashMap = new HashMap<>();
		stringStringHashMap.put("LOCATION_ID", LocationID);

		Call<VenueDetails> call = ((InstallerAppApplication)getApplication()).getApiInterface().getVenueInstallDetails(token, stringStringHashMap);
		call.enqueue(new Callback<VenueDetails>() {
			@Override
			public void onResponse(Call<VenueDetails> call, Response<VenueDetails> response) {
				activity_venue_progress_bar.setVisibility(View.GONE);
				if (response.isSuccessful()) {
					venueDetails = response.body();


					SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(VenueActivity.this);

					String fileVersion = "";
					try {
						fileVersion = pref.getString("fileVersion", "");
					}catch (Exception e){e.printStackTrace();}
					// Any mismatch, including the empty default on first use, starts a download,
					// and getOtaFile then saves the new version. A match reuses the file already
					// stored under that name.
					if (!venueDetails.getVenueFMVersion().equalsIgnoreCase(fileVersion)){

						getOtaFile();

					}else {
						filename=fileVersion;
						bluetoothManager.setFileName(filename);
						try {
							bluetoothManager.setFile(File.getByFileName(filename));
						} catch (IOException e) {
							e.printStackTrace();
						}
					}

					// In do-it-yourself mode only the identify page exists; the summary and
					// spot-selection pages were never inflated.
					if (!doItYourself) {
						initVenueSummaryView();
						initChargingSpotInstallView();
					}
					initInstallSpotIdentifyTx();

				} else {
					String error = ApiErrorHandling.formatErrorToText(response.code());
					Toast.makeText(VenueActivity.this, error, Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFailure(Call<VenueDetails> call, Throwable t) {
				activity_venue_progress_bar.setVisibility(View.GONE);
				Toast.makeText(VenueActivity.this, "Please check your internet connection, and try again", Toast.LENGTH_SHORT).show();
				call.cancel();
			}
		});
	}
	boolean doItYourself;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// After BarCodeActivity reports success, the install button is hidden and the flipper
		// returns to spot selection (index 2), or in do-it-yourself mode to the identify page
		// (index 1).
		if(requestCode == REQUEST_BAR_CODE && resultCode == RESULT_OK){

			codeBarActivityBtn.setVisibility(View.GONE);
			codeBarActivityBtn.invalidate();
			if (doItYourself){
				viewFlipper.setDisplayedChild(1);
			}else {viewFlipper.setDisplayedChild(2);}

			getVenueDetails();
		}
	}

	/**
	 * Fills the summary page from venueDetails. Any policy string other than exactly "ALWAYS ON"
	 * is shown as conditional charging. The installed count is the total number of transmitter
	 * objects over all surfaces; for example, surfaces holding 2 and 3 spots give 5.
	 */
	private void initVenueSummaryView() {

		toolbar_title_tv.setText("Charging Spot set up");
		TextView venue_summary_layout_customer_name_TV = venueSummaryView.findViewById(R.id.venue_summary_layout_customer_name_TV);
		TextView venue_summary_layout_venue_name_TV = venueSummaryView.findViewById(R.id.venue_summary_layout_venue_name_TV);
		TextView venue_summary_layout_store_number_TV = venueSummaryView.findViewById(R.id.venue_summary_layout_store_number_TV);
		TextView venue_summary_layout_address_TV = venueSummaryView.findViewById(R.id.venue_summary_layout_address_TV);
		TextView venue_summary_layout_store_policy_TV = venueSummaryView.findViewById(R.id.venue_summary_layout_store_policy_TV);
		TextView venue_summary_layout_store_installed_spot_TV = venueSummaryView.findViewById(R.id.venue_summary_layout_store_installed_spot_TV);
		venue_summary_layout_customer_name_TV.setText("Customer: " + venueDetails.getVenueCustomerName());
		venue_summary_layout_venue_name_TV.setText("Venue: " + venueDetails.getVenueName());
		venue_summary_layout_store_number_TV.setText("Venue number: " + venueDetails.getVenueID());
		venue_summary_layout_address_TV.setText(venueDetails.getVenueAdress());
		LinearLayout  venue_details_adress_layout = venueSummaryView.findViewById(R.id.venue_details_adress_layout);
		venue_details_adress_layout.setVisibility(View.VISIBLE);
		String policyString;
		if (venueDetails.getVenueStorePolicy().equals("ALWAYS ON")){
			policyString="Always on";
		}else {
			policyString="Conditional charging";
		}
		venue_summary_layout_store_policy_TV.setText("Venue policy: " + policyString);
		int sum = 0;

		if (!venueDetails.getVenueSurfaceList().isEmpty()) {

			for (int i = 0; i < venueDetails.getVenueSurfaceList().size(); i++) {
				Surface surface = venueDetails.getVenueSurfaceList().get(i);


				for (int j=0;j<surface.getSurfaceTxObjectList().size();j++){
					sum++;
				}

			}
		}
		venue_summary_layout_store_installed_spot_TV.setText("Installed Charging Spots in this venue: " + sum);

		venue_summary_layout_next_BTN = venueSummaryView.findViewById(R.id.venue_summary_layout_next_BTN);
		venue_summary_layout_next_BTN.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(VenueActivity.this);
				boolean showInstructionsAgain = pref.getBoolean("showInstructionsAgain",true);
				// When the installer chose not to see the instructions again, Next jumps two
				// pages, from the summary (index 0) straight to spot selection (index 2).
				if (showInstructionsAgain) {
					viewFlipper.showNext();
				}else {
					viewFlipper.setDisplayedChild(viewFlipper.getDisplayedChild()+2);

				}

			}
		});


	}

	/**
	 * The checkbox stores the inverse of its state: ticking it sets showInstructionsAgain to
	 * false, so the summary page skips this page next time.
	 */
	private void initInstallationInstructionView() {

		installation_instruction_Next_BTN=installationInstructionView.findViewById(R.id.installation_instruction_layout_BTN);
		installation_instruction_Next_BTN.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				viewFlipper.showNext();
				toolbar_title_tv.setText("Charging Spot set up");
			}
		});

		CheckBox venue_summary_checkbox =installationInstructionView.findViewById(R.id.venue_summary_checkbox);
		venue_summary_checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(VenueActivity.this);

				pref.edit().putBoolean("showInstructionsAgain", !isChecked).apply();
			}
		});

		LinearLayout linear_layout_4Install=installationInstructionView.findViewById(R.id.linear_layout_4Install);
		if (!doItYourself) {
			linear_layout_4Install.setVisibility(View.VISIBLE);
		}



	}

	/**
	 * Builds the spot-selection page. The surface and spot spinners are fed from
	 * venueSurfaceListNumbers and linkedHashMap, typed numbers add new entries, and selections set
	 * surfaceNumber, spotNumber, isInUse and TX_ID, which the Next button checks before moving on
	 * to the identify page.
	 */
	private void initChargingSpotInstallView() {

		surface_number_spinner=chargingSpotInstallView.findViewById(R.id.surface_number_spinner);

		surface_type_spinner=chargingSpotInstallView.findViewById(R.id.surface_type_spinner);

		radio_group_charging_spot=chargingSpotInstallView.findViewById(R.id.radio_group_charging_spot);
		secured_radioBtn=chargingSpotInstallView.findViewById(R.id.secured_radioBtn);
		moving_radioBtn=chargingSpotInstallView.findViewById(R.id.moving_radioBtn);

		spot_id_spinner=chargingSpotInstallView.findViewById(R.id.spot_id_spinner);

		if (venueSurfaceListNumbers !=null) {
			venueSurfaceListNumbers.clear();
		}

		charging_spot_install_layout_next_btn=chargingSpotInstallView.findViewById(R.id.charging_spot_install_layout_next_btn);

		final EditText spot_id_editText=chargingSpotInstallView.findViewById(R.id.spot_id_editText);
		final EditText surface_number_editText=chargingSpotInstallView.findViewById(R.id.surface_number_editText);
		surface_number_editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// A typed surface number up to 31 becomes a surface with the placeholder spot list
				// [0]; an existing entry keeps its spots. If the list still holds the placeholder
				// surface 0 of an empty venue, that entry is replaced by the typed number.
				if (!TextUtils.isEmpty(surface_number_editText.getText().toString().trim())) {
					int surfaceNum =  Integer.valueOf(surface_number_editText.getText().toString().trim());
					if (surfaceNum<=MAX_SURFACES_NUMBER) {

						ArrayList<Integer> newIntegerArrayList=new ArrayList<>();
						newIntegerArrayList.add(0);
						if (!linkedHashMap.containsKey(surfaceNum))
							linkedHashMap.put(surfaceNum,newIntegerArrayList);

						if (venueSurfaceListNumbers.contains(0)){
							linkedHashMap.remove(0);
							// This is List.remove(int), so it removes index 0, not the value 0.
							// The sorted list holds the placeholder 0 at that index when no
							// negative numbers are present.
							venueSurfaceListNumbers.remove(0);
							venueSurfaceListNumbers.add(surfaceNum);

						}else {
							if (!venueSurfaceListNumbers.contains(surfaceNum))
								venueSurfaceListNumbers.add(surfaceNum);
						}

						Collections.sort(venueSurfaceListNumbers);
						spinnerSurfaceAdapter.notifyDataSetChanged();

						surfaceNumber=surfaceNum;
						// Selecting the new surface fires the surface spinner's listener, which
						// swaps in that surface's spot list. The type is reset to the first
						// configured type because a new surface has no stored type.
						surface_number_spinner.setSelection(spinnerSurfaceAdapter.getPosition(surfaceNum));
						surfaceType =(getResources().getStringArray(R.array.surfaceType))[0];
						surface_type_spinner.setSelection(arrayAdapterSurfaceType.getPosition(surfaceType));

						// A newly typed surface has no server transmitter, so the target goes back
						// to the no-spot id.
						TX_ID="FFFFFF";
					}else{
						Toast.makeText(VenueActivity.this, "surface number up to 31. please choose a surface number in range.", Toast.LENGTH_SHORT).show();
					}
					surface_number_editText.setText("");
				}
				return false;
			}
		});

		spot_id_editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (!TextUtils.isEmpty(spot_id_editText.getText().toString().trim())) {
					int spotNum =  Integer.valueOf(spot_id_editText.getText().toString().trim());
					if (spotNum<=MAX_SPOT_NUMBER) {


						// Adds the typed spot to the current surface's list, replacing a
						// placeholder 0. As above, remove(0) removes index 0, where the sorted
						// list keeps that 0. A new adapter is built and attached so the spot
						// spinner shows the updated list.
						ArrayList<Integer> integerArrayList=linkedHashMap.get(surfaceNumber);

						if (integerArrayList.contains(0)){
							integerArrayList.remove(0);
							integerArrayList.add(spotNum);
						}else {
							if (!integerArrayList.contains(spotNum))
								integerArrayList.add(spotNum);
						}

						Collections.sort(integerArrayList);
						spinnerSpotAdapter=new ArrayAdapter(VenueActivity.this,android.R.layout.simple_spinner_item,linkedHashMap.get(surfaceNumber));
						spot_id_spinner.setAdapter(spinnerSpotAdapter);
						spotNumber=spotNum;
						spot_id_spinner.setSelection(spinnerSpotAdapter.getPosition(spotNumber));
						TX_ID="FFFFFF";
					}else{
						Toast.makeText(VenueActivity.this, "spot number up to 255. please choose a spot number in range.", Toast.LENGTH_SHORT).show();
					}
					spot_id_editText.setText("");
				}
				return false;
			}
		});

		charging_spot_install_layout_next_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				try {
					install_spot_identify_tx_id_LL.setVisibility(View.GONE);
					install_spot_identify_tx_id_startScanning.setClickable(true);
					install_spot_identify_tx_id_startScanning.setEnabled(true);
					install_spot_identify_tx_id_startScanning.setVisibility(View.VISIBLE);
				}catch (Exception e){e.printStackTrace();}

				// Checks in order: an existing transmitter on this spot asks to override; a zero
				// surface or spot, the placeholder of an empty venue, is refused; otherwise the
				// identify page is prepared and shown.
				if (isInUse){

					showSpotIdAlreadyInUseDialog();
				}else if (spotNumber!=0&&surfaceNumber!=0){
					String title="Place your phone on :\n\nCharging Spot No. "+spotNumber+"\n \nSurface No. "+surfaceNumber;
					install_spot_identify_tx_id_place_your_phone_TV.setText(!doItYourself ?title:"Place your phone on the Charging Spot");
					install_spot_identify_tx_id_LL.setVisibility(View.GONE);
					install_spot_identify_tx_id_startScanning.setEnabled(true);
					install_spot_identify_tx_id_startScanning.setClickable(true);
					install_spot_identify_tx_id_place_your_phone_TV.invalidate();
					install_spot_identify_tx_id_scanning_TV.setVisibility(View.VISIBLE);
					install_spot_identify_tx_id_scanning_TV.setText("");
					codeBarActivityBtn.setVisibility(View.GONE);

					viewFlipper.showNext();
				}else {
					showWrongSpotNumOrSurfaceNumDialog();
				}


			}
		});


		// An empty venue gets placeholder surface 0 with spot 0, so both spinners have an item and
		// Next stays blocked until real numbers are typed.
		if (venueDetails.getVenueSurfaceList().isEmpty()) {
			venueSurfaceListNumbers.add(0);
			ArrayList<Integer> spotIdIntegerArrayList = new ArrayList<>();
			spotIdIntegerArrayList.add(0);


			linkedHashMap.put(0, spotIdIntegerArrayList);
			surfaceNumber = 0;
			spotNumber = 0;
			TX_ID = "FFFFFF";
		} else {
			// Builds the map from the server's surfaces, sorting each surface's spot list. If a
			// surface number appears twice, the later entry's spot list replaces the earlier one
			// in the map.
			for (int i = 0; i < venueDetails.getVenueSurfaceList().size(); i++) {
				Surface surface = venueDetails.getVenueSurfaceList().get(i);
				if (!venueSurfaceListNumbers.contains(surface.getSurfaceNumber())) {
					venueSurfaceListNumbers.add(surface.getSurfaceNumber());
				}

				ArrayList<Integer> spotIdIntegerArrayList = new ArrayList<>();


				for (int j = 0; j < surface.getSurfaceTxObjectList().size(); j++) {
                    try {
						spotIdIntegerArrayList.add(surface.getSurfaceTxObjectList().get(j).getSpotNumber());
					}catch (Exception e){e.printStackTrace();}

				}
                try {
					Collections.sort(spotIdIntegerArrayList);
					linkedHashMap.put(surface.getSurfaceNumber(), spotIdIntegerArrayList);
				}catch (Exception e){e.printStackTrace();}

			}
		}

		spinnerSurfaceAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item,venueSurfaceListNumbers);
		spinnerSurfaceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		surface_number_spinner.setAdapter(spinnerSurfaceAdapter);
		surface_number_spinner.setDropDownWidth(350);
			// Preselects the last surface in server order (the list is not sorted on this path)
			// and copies it into surfaceNumber directly, because the selection listener is only
			// attached further down.
			try {
				surface_number_spinner.setSelection(spinnerSurfaceAdapter.getCount() - 1);
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				surfaceNumber = (int) spinnerSurfaceAdapter.getItem(spinnerSurfaceAdapter.getCount() - 1);
			} catch (Exception e) {
				e.printStackTrace();
			}

			arrayAdapterSurfaceType = new ArrayAdapter(this, android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.surfaceType));
			surface_type_spinner.setAdapter(arrayAdapterSurfaceType);
		try {

			// Finds the preselected surface to set the moving or secured radio button, and sets
			// the surface type by case-insensitive name. If anything throws, the first type and
			// moving are used.
			for (int i = 0; i < venueDetails.getVenueSurfaceList().size(); i++) {
				if (surfaceNumber == venueDetails.getVenueSurfaceList().get(i).getSurfaceNumber()) {
					Surface surface = venueDetails.getVenueSurfaceList().get(i);
					if (surface.isSurfaceMoving()) {
						moving_radioBtn.setChecked(true);
					} else {
						secured_radioBtn.setChecked(true);
					}
					for (int j = 0; j < getResources().getStringArray(R.array.surfaceType).length; j++) {
						String surfaceTypeStr = (getResources().getStringArray(R.array.surfaceType))[j];
						if (surface.getSurfaceType().equalsIgnoreCase(surfaceTypeStr)) {
							surfaceType = surfaceTypeStr;
							surface_type_spinner.setSelection(arrayAdapterSurfaceType.getPosition(surfaceTypeStr));
						}
					}
					break;
				}
			}
		}catch (Exception e){e.printStackTrace();
			surfaceType =(getResources().getStringArray(R.array.surfaceType))[0];
			surface_type_spinner.setSelection(arrayAdapterSurfaceType.getPosition(surfaceType));
			moving_radioBtn.setChecked(true);
		}


		spot_id_spinner.setDropDownWidth(350);


		// This first spot adapter is not attached here; the surface listener builds and attaches a
		// fresh one for each selected surface.
		spinnerSpotAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item,linkedHashMap.get(surfaceNumber));
		surface_number_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

				// On each surface selection it rebuilds and attaches that surface's spot list,
				// selects its last spot, syncs motion and type from the server record, then sets
				// isInUse and TX_ID from any transmitter on spotNumber. A surface missing from the
				// server list, such as a typed one, leaves surface null, and the catch treats it
				// as free with the first type.
				surfaceNumber=(int)parent.getSelectedItem();
				spinnerSpotAdapter = new ArrayAdapter(VenueActivity.this, android.R.layout.simple_spinner_item,linkedHashMap.get(surfaceNumber));
				spot_id_spinner.setAdapter(spinnerSpotAdapter);
				try {
					spot_id_spinner.setSelection(spinnerSpotAdapter.getCount() - 1);
				}catch (Exception e){e.printStackTrace();}


				try {
					Surface surface=null;
					for (int i=0;i<venueDetails.getVenueSurfaceList().size();i++){
						if (surfaceNumber==venueDetails.getVenueSurfaceList().get(i).getSurfaceNumber()){
							surface=venueDetails.getVenueSurfaceList().get(i);
							if (surface.isSurfaceMoving()){
								moving_radioBtn.setChecked(true);
							}else {
								secured_radioBtn.setChecked(true);
							}
							for (int j=0;j<getResources().getStringArray(R.array.surfaceType).length;j++){
								String surfaceTypeStr=(getResources().getStringArray(R.array.surfaceType))[j];
								if (surface.getSurfaceType().equalsIgnoreCase(surfaceTypeStr)){
									surfaceType=surfaceTypeStr;
									surface_type_spinner.setSelection(arrayAdapterSurfaceType.getPosition(surfaceTypeStr));
									break;
								}
							}
							break;

						}
					}

					// spotNumber is read as it stands; the spot spinner's listener repeats this
					// lookup for its own selection.
					isInUse=false;
					TX_ID="FFFFFF";
					for (int i=0;i<surface.getSurfaceTxObjectList().size();i++){
						if (spotNumber==surface.getSurfaceTxObjectList().get(i).getSpotNumber()){
							isInUse=true;
							TX_ID=surface.getSurfaceTxObjectList().get(i).getTxID();
							return;
						}
					}
				}catch (Exception e){

					isInUse=false;
					TX_ID="FFFFFF";
					e.printStackTrace();
					surfaceType =(getResources().getStringArray(R.array.surfaceType))[0];
					surface_type_spinner.setSelection(arrayAdapterSurfaceType.getPosition(surfaceType));
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		surface_type_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

				surfaceType=(getResources().getStringArray(R.array.surfaceType))[position];
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		spot_id_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

				// Finds the selected surface's server record and looks for a transmitter with this
				// spot number. A match marks the spot in use and loads its TX_ID, so an override
				// deletes that record. No record, or no match, means a free spot with TX_ID
				// "FFFFFF".
				spotNumber=(int)parent.getSelectedItem();
                try {
					Surface surface=null;
					for (int i=0;i<venueDetails.getVenueSurfaceList().size();i++){
						if (surfaceNumber==venueDetails.getVenueSurfaceList().get(i).getSurfaceNumber()){
							 surface=venueDetails.getVenueSurfaceList().get(i);
							break;
						}
					}
					isInUse=false;
					TX_ID="FFFFFF";
					for (int i=0;i<surface.getSurfaceTxObjectList().size();i++){
						if (spotNumber==surface.getSurfaceTxObjectList().get(i).getSpotNumber()){
							isInUse=true;
							TX_ID=surface.getSurfaceTxObjectList().get(i).getTxID();
							return;
						}
					}
				}catch (Exception e){
					isInUse=false;
					TX_ID="FFFFFF";
					e.printStackTrace();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

	}

	/**
	 * Sets the operation to -1 so late scan and transmit callbacks match no step, drops pending
	 * timeouts, stops scanning, closes any GATT connection and frees the sound pool.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		currentOperation=-1;
		try {
			isInUse=false;
			isScanning=false;
			isOtaReady=false;
			isShown=false;
			updateVerification=false;
			isOTAerror=false;
			try {
				handler.removeCallbacks(scanTimer);
				handler.removeCallbacksAndMessages(null);
			}catch (Exception e){e.printStackTrace();}

			Log.e(TAG, "Stop scanning");
			bleScannerService.stopScanning();
			handlerGattConnectionTimeOut.removeCallbacks(gattConnectionTimeOut);
			if (mBluetoothGatt != null)
				mBluetoothGatt.close();
			soundPool.release();
		}catch (Exception e){e.printStackTrace();}
	}

	/**
	 * Wires the identify page. Rescan and Start scanning behave alike: when no scan is running,
	 * they start a 3500 ms identify scan with cleared averages; with Bluetooth off, they set
	 * INIT_PROCESS and enable the radio, so btStateChangedReceiver starts the scan later.
	 */
	private void initInstallSpotIdentifyTx() {
		install_spot_identify_tx_id_place_your_phone_TV=installSpotIdentifyTx.findViewById(R.id.install_spot_identify_tx_id_place_your_phone_TV);
		install_spot_identify_tx_id_scanning_TV=installSpotIdentifyTx.findViewById(R.id.install_spot_identify_tx_id_scanning_TV);
		install_spot_identify_tx_id_charging_spot_found=installSpotIdentifyTx.findViewById(R.id.install_spot_identify_tx_id_charging_spot_found);
		install_spot_identify_tx_id_LL=installSpotIdentifyTx.findViewById(R.id.install_spot_identify_tx_id_LL);
		install_spot_identify_tx_id_startScanning=installSpotIdentifyTx.findViewById(R.id.install_spot_identify_tx_id_startScanning);
		install_spot_identify_tx_id_calibration=installSpotIdentifyTx.findViewById(R.id.install_spot_identify_tx_id_calibration);
		install_spot_identify_tx_id_calibration.setVisibility(View.GONE);
		String title="Place your phone on :\n\nCharging Spot No. "+spotNumber+"\n\nSurface No. "+surfaceNumber;
		looking_for_cs_text_view=installSpotIdentifyTx.findViewById(R.id.looking_for_cs_text_view);

		install_spot_identify_tx_id_place_your_phone_TV.setText(!doItYourself ?title:"Place your phone on the  Charging Spot");

		progressBarScanning=findViewById(R.id.progress_scanning);
		Button install_spot_identify_tx_id_rescan=installSpotIdentifyTx.findViewById(R.id.install_spot_identify_tx_id_Rescan);



		install_spot_identify_tx_id_rescan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {



				if (!isScanning) {
					if (isBTOn()){
						looking_for_cs_text_view.setVisibility(View.VISIBLE);
						progressBarScanning.setVisibility(View.VISIBLE);
						install_spot_identify_tx_id_LL.setVisibility(View.INVISIBLE);
						currentOperation=INIT_PROCESS;
						averageRssiObjectHashMap.clear();
						nonIdleScanItems.clear();
						startDeviceScan(3500);}else{
						currentOperation=INIT_PROCESS;
						turnBTOn();
					}
				}
			}
			});

		install_spot_identify_tx_id_startScanning.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {


				if (!isScanning) {
					if (isBTOn()){
					looking_for_cs_text_view.setVisibility(View.VISIBLE);
					progressBarScanning.setVisibility(View.VISIBLE);
					install_spot_identify_tx_id_LL.setVisibility(View.INVISIBLE);
					currentOperation=INIT_PROCESS;
					averageRssiObjectHashMap.clear();
					nonIdleScanItems.clear();
					startDeviceScan(3500);}else{
						currentOperation=INIT_PROCESS;
						turnBTOn();
					}
				}
			}
		});
		install_spot_identify_tx_id_startProcess=installSpotIdentifyTx.findViewById(R.id.install_spot_identify_tx_id_startProcess) ;
		install_spot_identify_tx_id_startProcess.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Location "000000" is accepted as unassigned. A spot assigned to another location
				// is refused, showing its full id. Otherwise the progress rows are reset and the
				// pickup dialog starts routing installation.
				if (!itemScanned.getLocationID().equalsIgnoreCase("000000")&&
						!(itemScanned.getLocationID().equalsIgnoreCase(venueDetails.getVenueLocationID()))){
					showDialogChargingSpotAlreadyUsedInAnotherLocation();
				}else {
					initInstallationProcessUI();
					showDialogForPickUp();
				}

			}
		});

	}

	/**
	 * Creates fresh scan collections, handlers and the GATT callback; onCreate, onResume and
	 * onBackPressed call it. It finishes the activity when the device has no BLE, and asks the
	 * user to enable Bluetooth when it is off.
	 */
	private void initialize() {

		isDisconnectFromApp=false;
		averageRssiObjectHashMap=new HashMap<>();
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		if (mBluetoothAdapter == null || !getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			Toast.makeText(getApplicationContext(), "Bluetooth Low Energy is not supported on this device", Toast.LENGTH_LONG).show();
			finish();
		}


		scanItems = new ArrayList<>();
		scannedDevices = new HashMap<>();
		bluetoothDeviceList = new ArrayList<>();
		handler = new Handler();
		handlerGattConnectionTimeOut = new Handler();
		if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
		}

		// Drives the OTA upload. These callbacks run on a Bluetooth binder thread, so UI changes
		// and dialogs are posted with runOnUiThread.
		mGattCallback = new BluetoothGattCallback() {
			@Override
			public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
				Log.d(TAG, "le onConnectionStateChange [" + newState + "]");
				// Connected: cancel the scan timeout, arm the 8 s watchdog and discover services.
				// fromRetry is cleared so that a later disconnect is handled normally.
				if (newState == BluetoothGatt.STATE_CONNECTED) {
					writeLogToFile(VenueActivity.this,"OTA UPLOAD. STATE_CONNECTED  :Surface "+surfaceNumber+", Spot# "+spotNumber);
					handler.removeCallbacks(scanTimer);
					handlerGattConnectionTimeOut.removeCallbacks(gattConnectionTimeOut);
					handlerGattConnectionTimeOut.postDelayed(gattConnectionTimeOut, 8000);
					Log.i(TAG, "le device connected");
					gatt.discoverServices();
					fromRetry = false;
				} else {
					// Disconnected: the connection is closed and the field cleared. fromRetry
					// means the image was already installed and installation advertising has
					// started, so nothing more happens. After the spot has reported the upload
					// done, a 30 s scan checks the new firmware version; otherwise the upload
					// counts as failed and the retry dialog opens.
					if (newState == BluetoothGatt.STATE_DISCONNECTED) {
						writeLogToFile(VenueActivity.this,"OTA UPLOAD. STATE_DISCONNECTED  :Surface "+surfaceNumber+", Spot# "+spotNumber);

						handlerGattConnectionTimeOut.removeCallbacks(gattConnectionTimeOut);
						gatt.close();
						if (mBluetoothGatt!= null) {
							mBluetoothGatt = null;
						}
						if (fromRetry) {
							return;
						}
						Log.i(TAG, "le device disconnected");
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (updateVerification){
									startDeviceScan(30000);
								}else if (!updateVerification||!isOTAerror){
									Log.e(TAG, "Show retry #1");
									Toast.makeText(VenueActivity.this, "OTA FAIL FROM DISCONNECTION", Toast.LENGTH_SHORT).show();
									showAlertDialogRetry();
									handler.removeCallbacksAndMessages(null);

								}
							}
						});
					}

				}



			}

			@Override
			public void onServicesDiscovered(BluetoothGatt gatt, int status) {
				Log.i(TAG, "onServicesDiscovered");
				// The first discovery results are not used: while BluetoothManager.refresh has not
				// succeeded, discovery is restarted, up to ten times. After that, notifications on
				// the OTA details characteristic are enabled by writing its configuration
				// descriptor.
				if (status == BluetoothGatt.GATT_SUCCESS) {
					if (!refreshDone && (++refreshAttempts <= 10)) {
						refreshDone = BluetoothManager.refresh(gatt);
						if (refreshDone) {
							Log.d(TAG, "restart discovery after refresh");
						}
						gatt.discoverServices();
					} else {
						List<BluetoothGattService> slist = gatt.getServices();
						for (BluetoothGattService svc : slist) {
                            if (svc.getUuid().equals(Statics.SPOTA_SERVICE_UUID)) {
                                BluetoothGattCharacteristic characteristic = svc.getCharacteristic(Statics.OTA_DETAILS_UUID);
                                gatt.setCharacteristicNotification(characteristic, true);
                                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID);
                                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                gatt.writeDescriptor(descriptor);
                            }
						}
					}
				}
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
				super.onCharacteristicWrite(gatt, characteristic, status);
			}

			@Override
			public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
				super.onDescriptorWrite(gatt, descriptor, status);
				VenueActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Android GATT runs one operation at a time, so the descriptor writes are
						// chained through this callback. Once the OTA details descriptor is
						// written, the flow-control descriptor is written; once that is done, a 5
						// s watchdog waits for the spot's first notification.
						if (status == BluetoothGatt.GATT_SUCCESS) {
							if (descriptor.getCharacteristic().getUuid().equals(Statics.OTA_DETAILS_UUID)) {
								List<BluetoothGattService> slist = gatt.getServices();
								for (BluetoothGattService svc : slist) {
                                    if (svc.getUuid().equals(Statics.SPOTA_SERVICE_UUID)) {
                                        BluetoothGattCharacteristic characteristic = svc.getCharacteristic(Statics.FLOW_CONTROL_UUID);
                                        gatt.setCharacteristicNotification(characteristic, true);
                                        BluetoothGattDescriptor flowControlDescriptor = characteristic.getDescriptor(CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID);
                                        flowControlDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                        gatt.writeDescriptor(flowControlDescriptor);
                                        try {
                                            Thread.sleep(50);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
								}
							} else if (descriptor.getCharacteristic().getUuid().equals(Statics.FLOW_CONTROL_UUID)) {
								handlerGattConnectionTimeOut.removeCallbacks(gattConnectionTimeOut);
								handlerGattConnectionTimeOut.postDelayed(gattConnectionTimeOut, 5000);
							}
						}
					}
				});

			}

			@Override
			public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
				super.onCharacteristicChanged(gatt, characteristic);

				// Each notification shows the link is alive: the watchdog is re-armed for 5 s and
				// the retry budget is reset. otaReceived stays true while this handler runs.
				otaReceived=true;
				retryAttempt=0;
				handlerGattConnectionTimeOut.removeCallbacks(gattConnectionTimeOut);
				handlerGattConnectionTimeOut.postDelayed(gattConnectionTimeOut, 5000);


				if (characteristic.getUuid().equals(Statics.OTA_DETAILS_UUID)) {

					// Byte 3 of OTA details is a status code. Bytes 1 and 2 are a packet index
					// read as a signed big-endian number; for example, 0x01, 0x2C gives 300.
					// Statuses 1 and 5 resume sending from that index when it is non-zero, 6
					// aborts with a retry, 2 skips the upload and starts installation, and 4 marks
					// the upload done for verification after the disconnect.
					try {
						final byte[] bytes = characteristic.getValue();
						fromPacketArray=new byte[2];
						fromPacketArray[0]=bytes[1];
						fromPacketArray[1]=bytes[2];
						int frompacket=0;
						try {
							frompacket=new BigInteger(fromPacketArray).intValue();
						}catch (Exception e){e.printStackTrace();}
						VenueActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Log.d("*****test Ota***** ", "" + bytes[3]);
							}
						});
						if (bytes[3] == 1) {
							isOtaReady = true;
							VenueActivity.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									ota_layout_OTA_file_version_textView.setText("Uploading File: "+bluetoothManager.getFileName());
								}
							});
							if (frompacket!=0){

								bluetoothManager.getFile().updateOffset(frompacket);
							}
							writeLogToFile(VenueActivity.this,"OTA UPLOAD. from packet :"+frompacket
									+" ,Surface "+surfaceNumber
									+", Spot# "+spotNumber);

							bluetoothManager.getFile().sendOta(mBluetoothGatt);
						} else if (bytes[3] == 5) {
							isOtaReady = true;
							if (frompacket!=0)
							bluetoothManager.getFile().updateOffset(frompacket);
							writeLogToFile(VenueActivity.this,"OTA UPLOAD. from packet :"+frompacket
									+" ,Surface "+surfaceNumber
									+", Spot# "+spotNumber);
							bluetoothManager.getFile().sendOta(mBluetoothGatt);
						} else if (bytes[3] == 6) {
							VenueActivity.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									handlerGattConnectionTimeOut.removeCallbacks(gattConnectionTimeOut);
									try {
										isOTAerror=true;
										mBluetoothGatt.abortReliableWrite();
									}catch (Exception e){e.printStackTrace();}
									try {
										BluetoothManager.refresh(mBluetoothGatt);
										mBluetoothGatt.disconnect();
										mBluetoothGatt.close();
									}catch (Exception e){e.printStackTrace();}
									if (!isShown){
										Log.e(TAG, "Show retry #2");
										showAlertDialogRetry();
									}

								}
							});
						} else if (bytes[3] == 2) {
							// Status 2: the spot already holds this image, so installation is
							// advertised at once. fromRetry makes the disconnect that follows
							// return early instead of showing a retry.
							VenueActivity.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									handlerGattConnectionTimeOut.removeCallbacks(gattConnectionTimeOut);
									isAlreadyInstalled=true;
									isScanning=false;
									fromRetry=true;

									startAdvertising(TX_ID,venueDetails.getVenueLocationID(),INSTALLATION);

									writeLogToFile(VenueActivity.this,"OTA STOPPED Image Already Installed .Surface "+surfaceNumber+", Spot# "+spotNumber);
									Toast.makeText(VenueActivity.this, "Image Already Installed", Toast.LENGTH_LONG).show();
									try {
										Thread.sleep(50);
										mBluetoothGatt.abortReliableWrite();
										BluetoothManager.refresh(mBluetoothGatt);
										mBluetoothGatt.disconnect();
										mBluetoothGatt.close();
									}catch (Exception e){e.printStackTrace();}

								}
							});
						} else if (bytes[3] == 4) {
							// Only the first done report is acted on. Setting updateVerification
							// also makes the watchdog stand down and turns the coming disconnect
							// into a verification scan.
							if (!updateVerification) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Log.d(TAG, "OTA SUCCESSSSSSSSSSSSS");
										updateVerification = true;
										handlerGattConnectionTimeOut.removeCallbacks(gattConnectionTimeOut);
									}
								});
							}
						}
					} catch (Exception e) {
						Log.e(TAG, "onCharacteristicChanged  OTA_DETAILS_UUID failed: " + e.getMessage());
						e.printStackTrace();
					}
				} else if (characteristic.getUuid().equals(Statics.FLOW_CONTROL_UUID)) {

					// A flow-control notification that arrives before the spot has answered the
					// header sends the header again through sendOta.
					if (!isOtaReady) {
						sendOta();
					}
					// Value 1 asks for the next block while bytes remain. Progress is (offset + 1)
					// / size * 100; for example, offset 4095 of a 40960-byte file shows 10%. The
					// last block forces 100%.
					int characteristicFC = Integer.valueOf(characteristic.getValue()[0]);
					if (characteristicFC == 1) {
						if (isOtaReady && bluetoothManager.getFile().offset < bluetoothManager.getFile().getNumberOfBytes()) {
							bluetoothManager.getFile().sendOta(mBluetoothGatt);
							VenueActivity.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									float progress = (float) (bluetoothManager.getFile().offset + 1) / bluetoothManager.getFile().getNumberOfBytes() * 100;
									ota_layout_progress_barOTA_text.setText((String.valueOf((int)progress)) + "%");
									ota_layout_progress_barOTA.setProgress((int)progress);

									if (bluetoothManager.getFile().isLastBlock()){
										ota_layout_progress_barOTA_text.setText("100%");
										ota_layout_progress_barOTA.setProgress(100);
									}

								}
							});
						}
					}
				}

				otaReceived=false;
			}
		};
	}


	/**
	 * Shown when the spot did not confirm the reset; OK closes the activity.
	 */
	private void showDialogResetSpotManually() {
		if (!VenueActivity.this.isFinishing()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder
					.setTitle("Manual reset is required")
					.setCancelable(false)
					.setIcon(R.drawable.attention).setMessage("Please disconnect and reconnect the Charging Spot from the power source ").setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					VenueActivity.this.finish();
					dialog.dismiss();
				}
			});
			AlertDialog dialog = builder.create();
			dialog.show();
		}

	}

	/**
	 * Shown when the identify scan saw two or more non-idle spots. OK restarts a 5 s identify scan
	 * with the non-idle list cleared.
	 */
	private void showDialogForPickAnyObjects() {
		if (!VenueActivity.this.isFinishing()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder
					.setTitle("Please  remove foreigns objects")
					.setCancelable(false)
					.setIcon(R.drawable.attention).setMessage("need to remove any objects from ALL Charging Spots  to continue process. press OK when you are ready").setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					startDeviceScan(5000);
					nonIdleScanItems.clear();
					isScanning = true;
					dialog.dismiss();
				}
			});
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}

	/**
	 * The phone must leave the spot before routing installation. Continue moves to the progress
	 * page and advertises routing installation, with the venue location, to the identified spot.
	 */
	private void showDialogForPickUp() {
		if (!VenueActivity.this.isFinishing()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder
					.setTitle("Remove phone from the Charging Spot")
					.setCancelable(false)
					.setIcon(R.drawable.attention).setMessage("Make sure Charging Spot is clean from any object. Keep your phone close to the Charging Spot.").setPositiveButton("Continue", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					viewFlipper.showNext();
					install_spot_identify_tx_id_charging_spot_found.setVisibility(View.INVISIBLE);
					install_spot_identify_tx_id_LL.setVisibility(View.INVISIBLE);
					install_spot_identify_tx_id_startScanning.setVisibility(View.INVISIBLE);
					startAdvertising(TX_ID,venueDetails.getVenueLocationID(),ROUTING_INSTALLATION);
					dialog.dismiss();
				}
			});
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}

	/**
	 * Shows the full id, prefix plus TX_ID, of a spot that is assigned to a different location.
	 */
	private void showDialogChargingSpotAlreadyUsedInAnotherLocation() {
		if (!VenueActivity.this.isFinishing()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			String fullTxId = itemScanned.getPreTxid() + TX_ID;
			builder
					.setTitle("Attention !")
					.setCancelable(false)
					.setIcon(R.drawable.attention).setMessage("You are not authorized to access this Charging Spot.\nFor any questions contact support@vendor.example\nID: " + fullTxId.toUpperCase()).setPositiveButton("ok", new DialogInterface.OnClickListener() {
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
	 * Builds and writes the 12-byte OTA header. Bytes 4 to 6 hold the file size, least significant
	 * byte first, and byte 7 stays 0, so sizes up to 16,777,215 fit; for example, 70000 bytes is
	 * 0x011170, sent as 0x70, 0x11, 0x01. Bytes 8 and 9 hold the file's two version bytes, and the
	 * second is kept for the verification scan. It runs on the GATT thread, where the 20 ms sleep
	 * blocks.
	 */
	private void sendOta() {
		try {
			Thread.sleep(20);
			byte[]  otaArray = new byte[12];
			otaArray[0] = 0;
			otaArray[1] = 0;
			otaArray[2] = 0;
			otaArray[3] = 0;
			try {
				fileSize = File.getByFileName(filename).getFileSize();
			}catch (IOException e){e.printStackTrace();}
			byte[] imgSizeBytes = new byte[]{
					(byte) (fileSize & 0xFF), // LSB
					(byte) ((fileSize >> 8) & 0xFF),
					(byte) ((fileSize >> 16) & 0xFF),
					// MSB
			};
			byte[] versionBytes = new byte[]{
					File.getByFileName(filename).getFirstFW(),
					File.getByFileName(filename).getSecondFW(),
			};

			otaFirmwareVersion=File.getByFileName(filename).getSecondFW();

			otaArray[4] = imgSizeBytes[0];//image size
			otaArray[5] = imgSizeBytes[1];//image size
			otaArray[6] = imgSizeBytes[2];//image size
			otaArray[7] = 0;//image size
			otaArray[8] = versionBytes[0];
			otaArray[9] = versionBytes[1];
			otaArray[10] = 0;//zero
			otaArray[11] = 0;//zero
			BluetoothGattCharacteristic characteristic = mBluetoothGatt.getService(Statics.SPOTA_SERVICE_UUID).getCharacteristic(Statics.OTA_DETAILS_UUID);
			characteristic.setValue(otaArray);
			mBluetoothGatt.writeCharacteristic(characteristic);
		}catch (Exception e){e.printStackTrace();}
	}

	/**
	 * Downloads the firmware for the venue's version on a background thread. On the UI thread it
	 * then saves the version in preferences and loads the file into bluetoothManager. A failed
	 * download shows the retry dialog only when the venue needs OTA.
	 */
	private void getOtaFile() {

		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {

				final boolean writtenToDisk = writeResponseBodyToDisk("VenueActivity",
						"https://download.vendor.example/download2/CS/FW/" + venueDetails.getVenueFMVersion(), venueDetails.getVenueFMVersion());
				VenueActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (writtenToDisk) {
							filename=venueDetails.getVenueFMVersion();
							SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(VenueActivity.this);
							pref.edit().putString("fileVersion", filename).apply();
							bluetoothManager.setFileName(filename);
							try {
								bluetoothManager.setFile(File.getByFileName(filename));
							} catch (IOException e) {
								e.printStackTrace();
							}
						}else {

							if (venueDetails.isVenueNeedOTA()) {
								showGetOtaFileError();
							}
						}
					}
				});
				Log.d("VenueActivity", "file download was a success? " + writtenToDisk);
				return null;
			}
		}.execute();
	}




	/**
	 * Creates the firmware directories once and records success, so later calls skip the work.
	 * Storage permission must already be held or be granted through checkPermissions.
	 */
	private void createFirmwareDirectory() {
		if ((storagePermission || checkPermissions()) && !fileDirectoriesCreated(this)) {
			Log.d(TAG, "Create firmware directory");
			if (File.createFileDirectories(this)) {
				setFileDirectoriesCreated(this);
			} else {
				Log.e(TAG, "Firmware directory creation failed");
			}
		}
	}

	/**
	 * Below Android M these start true, so the permission checks pass without asking.
	 */
	private boolean permissionRequestPending;
	private boolean permissionsOK = (Build.VERSION.SDK_INT < Build.VERSION_CODES.M);
	private boolean locationPermission = (Build.VERSION.SDK_INT < Build.VERSION_CODES.M);
	private boolean storagePermission = (Build.VERSION.SDK_INT < Build.VERSION_CODES.M);

	/**
	 * Returns whether all permissions are held. If they already are, it returns at once. When a
	 * fresh check finds them held, it creates the directory and fetches the venue details.
	 * Otherwise it requests location and storage, but only while no request is pending; it shows a
	 * rationale dialog first if Android asks for one, and returns false until
	 * onRequestPermissionsResult reports.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private boolean checkPermissions() {
		boolean result = permissionsOK;
		if (!permissionsOK && !permissionRequestPending) {
			String[] permissions;
			locationPermission = (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
					&& (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
			storagePermission = (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
			permissionsOK = locationPermission && storagePermission;
			if (!permissionsOK) {
				permissionRequestPending = true;
				permissions = new String[]{
						Manifest.permission.ACCESS_COARSE_LOCATION,
						Manifest.permission.ACCESS_FINE_LOCATION,
						Manifest.permission.WRITE_EXTERNAL_STORAGE
				};
				// Only the first permission that needs a rationale gets a dialog; the request
				// itself covers all three permissions.
				for (final String perm : permissions) {
					if (shouldShowRequestPermissionRationale(perm)) {
						Log.d(TAG, "Showing permission rationale for " + perm);
						new AlertDialog.Builder(this)
								.setTitle("Permission Request")
								.setCancelable(false)
								.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										Log.d(TAG, "Requesting permissions");
										requestPermissions(permissions, PERMISSION_REQUEST);
									}
								})
								.show();
						return result;
					}
				}
				Log.d(TAG, "Requesting permissions");
				requestPermissions(permissions, PERMISSION_REQUEST);
			} else {
				result = true;
				Log.d(TAG, "All permissions granted");
				createFirmwareDirectory();
				getVenueDetails();
			}
		}
		return result;
	}

	/**
	 * Updates the flags from the user's answers. Coarse and fine location write the same flag, so
	 * the later entry in the array sets it, while missingRequired keeps any denial. Storage alone
	 * is enough to create the directory. The venue details load only when everything was granted,
	 * and a denial closes the activity once its dialog is dismissed.
	 */
	@Override
	@TargetApi(Build.VERSION_CODES.M)
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		boolean grantedAll = true;
		boolean missingRequired = false;
		if (requestCode == PERMISSION_REQUEST && grantResults.length > 0) {
			permissionRequestPending = false;
			for (int i = 0; i < permissions.length; i++) {
				Log.d(TAG, "Permission " + permissions[i] + (grantResults[i] == PackageManager.PERMISSION_GRANTED ? " granted" : " denied"));
				grantedAll = grantedAll && (grantResults[i] == PackageManager.PERMISSION_GRANTED);
				if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					storagePermission = (grantResults[i] == PackageManager.PERMISSION_GRANTED);
					if (!missingRequired) {
						missingRequired = !storagePermission;
					}
				} else if (permissions[i].equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
					locationPermission = (grantResults[i] == PackageManager.PERMISSION_GRANTED);
					if (!missingRequired) {
						missingRequired = !locationPermission;
					}
				} else if (permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
					locationPermission = (grantResults[i] == PackageManager.PERMISSION_GRANTED);
					if (!missingRequired) {
						missingRequired = !locationPermission;
					}
				}
			}
			if (storagePermission) {
				createFirmwareDirectory();
			}
			if (grantedAll) {
				Log.d(TAG, "All permissions granted");
				permissionsOK = true;
				getVenueDetails();
			} else if (missingRequired) {
				Log.e(TAG, "Missing required permission");
				new AlertDialog.Builder(this)
						.setTitle("Permission Denied")
						.setPositiveButton(android.R.string.ok, null)
						.setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								finish();
							}
						})
						.show();
			}
		}
	}

	private boolean displayedLocationServicesInfo;

	/**
	 * On Android M and later, BLE scans can return nothing while location services are off. So
	 * after a scan that found no device, the user is offered the location settings screen, once
	 * per activity.
	 */
	private void checkLocationServices() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (scannedDevices.isEmpty()) {
				// a missing setting counts as location services being off
				if (Settings.Secure.getInt(this.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF) == Settings.Secure.LOCATION_MODE_OFF) {
					Log.d(TAG, "Location services disabled");
					if (!displayedLocationServicesInfo) {
						displayedLocationServicesInfo = true;
						new AlertDialog.Builder(this)
								.setTitle("Location Services Disabled")
								.setPositiveButton("ENABLE", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
									}
								})
								.setNegativeButton(android.R.string.cancel, null)
								.show();
					}
				}
			}
		}
	}




	/**
	 * Starts a scan only with location permission. It clears the lists, disables Start scanning,
	 * and posts defaultScanTimeoutHandler to fire after millisDelay. The scan callback ends the
	 * scan early through stopDeviceScan when the check for currentOperation passes.
	 */
	private synchronized void startDeviceScan(int millisDelay) {
		if (locationPermission || checkPermissions()) {
			install_spot_identify_tx_id_startScanning.setClickable(false);
			install_spot_identify_tx_id_startScanning.setEnabled(false);
			isScanning = true;
			bluetoothDeviceList.clear();
			scannedDevices.clear();
			scanItems.clear();

			Log.d(TAG, "Start scanning");
			bleScannerService.startScanning();

			scanTimer = defaultScanTimeoutHandler;
			handler.postDelayed(scanTimer, millisDelay);
		}
	}

	/**
	 * Entered on any failed step. Steps other than OTA, calibration and policy always get a
	 * Retry/Cancel dialog; those three get it only while retryAttempt is 0. On their second
	 * failure, it instead advertises an active configuration reset and stores the step to resume
	 * once the spot confirms.
	 */
	public void showAlertDialogRetry() {
		if (!VenueActivity.this.isFinishing()) {

			// OTA, calibration and policy get one retry before the active configuration is reset
			if ((currentOperation != OTA && currentOperation != CALIBRATION && currentOperation != POLICY) || retryAttempt < 1) {

				isAlreadyInstalled=false;
				// isShown keeps OTA failures reported by several callbacks from stacking dialogs.
				if (currentOperation != OTA || !isShown) {

					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					if(currentOperation ==OTA){

						isShown = true;

						writeLogToFile(VenueActivity.this, "OTA  Failed .Surface " + surfaceNumber + ", Spot# " + spotNumber);

						builder.setTitle("Charging Spot upgrade failed");
						builder.setMessage("Choose Retry to try again or Cancel  to abort and restart the process");
						builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {

								// Retry bumps configurationIndex by 1 before startAdvertising adds
								// its own amount. For example, 10 becomes 14 for OTA and 15 for
								// calibration or policy, which add one more.
								configurationIndex = configurationIndex + 1;
								retryAttempt = retryAttempt + 1;
								isOtaReady = false;
								isShown = false;
								updateVerification = false;
								isAlreadyInstalled = false;
								startAdvertising(TX_ID,venueDetails.getVenueLocationID(),OTA);
								isOTAerror=false;

								dialog.dismiss();
							}
						});
					}else if(currentOperation ==CALIBRATION){
						writeLogToFile(VenueActivity.this, "CALIBRATION  Failed .Surface " + surfaceNumber + ", Spot# " + spotNumber);
						writeLogToFile(VenueActivity.this, "CALIBRATION ****Expected Location Id:" + venueDetails.getVenueLocationID().toUpperCase() +
								" **** Received Location Id:" + itemScanned.getLocationID().toUpperCase());
						writeLogToFile(VenueActivity.this, "CALIBRATION ****Expected Charging state: 1 (idle) **** Received Charging state" + tempScanned.getChargingState());
						writeLogToFile(VenueActivity.this, "CALIBRATION ****Expected isCalibration: 1 **** Received isCalibration :" + tempScanned.isCalibration());
						writeLogToFile(VenueActivity.this, "CALIBRATION ****Expected Frequency Received:" + itemScanned.getResonnanceNum() + "****need to be between  these ranges :" + venueDetails.getVenueInstallationData().getMinCalibrationFrequency() + " and " + venueDetails.getVenueInstallationData().getMaxCalibrationFrequency());
						writeLogToFile(VenueActivity.this, "CALIBRATION ****Expected K Received:" + itemScanned.getCalibrationK() + "****need to be between  these ranges :" + venueDetails.getVenueInstallationData().getMinCalibrationK() + " and " + venueDetails.getVenueInstallationData().getMaxCalibrationK());
						writeLogToFile(VenueActivity.this, "CALIBRATION ****Expected Resistance Received:" + itemScanned.getResistanceCalibration() + "****need to be between  these ranges :" + venueDetails.getVenueInstallationData().getMinCalibrationResistance() + "and " + venueDetails.getVenueInstallationData().getMaxCalibrationResistance());
						builder.setTitle("Calibration update failed");
						builder.setMessage("Choose Retry to try calibrating again or Cancel  to abort and return to Charging Spot details page");
						builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								calibrationData = null;

								retryAttempt = retryAttempt + 1;
								configurationIndex = configurationIndex + 1;
								startAdvertising(TX_ID,venueDetails.getVenueLocationID(),CALIBRATION);
								dialog.dismiss();
							}
						});

					}else if(currentOperation ==INSTALLATION){
						isShown = true;
						writeLogToFile(VenueActivity.this, "Installation  Failed .Surface " + surfaceNumber + ", Spot# " + spotNumber);
						builder.setTitle("INSTALLATION FAILED");
						builder.setMessage("Choose Retry tro try again or Cancel to abort and return to Charging Spot details page ");
						builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								configurationIndex = configurationIndex + 1;
								// Installation retries reuse the target's advertised location id
								// and do not count toward retryAttempt.
								startAdvertising(TX_ID,itemScanned.getLocationID(),INSTALLATION);
								dialog.dismiss();
							}
						});

					}else if(currentOperation ==POLICY){
						writeLogToFile(VenueActivity.this, "POLICY Failed .Surface " + surfaceNumber + ", Spot# " + spotNumber);
						writeLogToFile(VenueActivity.this, "POLICY ****Expected Location Id:" + venueDetails.getVenueLocationID().toUpperCase() +
								" **** Received Location Id:" + itemScanned.getLocationID().toUpperCase());
						writeLogToFile(VenueActivity.this, "POLICY ****Expected Tech Supported :" + bytetechSupported + " **** Received Tech Supported :" + tempScanned.getTechSupported());
						String policy = "NOT CONDITIONAL OR NOT ALWAYS ON (not received 1 or 2)";
						switch (tempScanned.getPolicy()) {
							case 1:
								policy = "”ALWAYS ON";
								break;
							case 2:
								policy = "CONDITIONAL CHARGING";
								break;
							default:
								break;
						}
						writeLogToFile(VenueActivity.this, "POLICY ****Expected Policy :" + venueDetails.getVenueStorePolicy() + " **** Received Policy :" + policy);
						writeLogToFile(VenueActivity.this, "POLICY ****Expected show in PMT APP:" + venueDetails.getVenueInstallationData().showInPowermatApp() + " **** Received show in PMT APP:" + tempScanned.getShowInPMTApp() + "(1=true;0=false)");
						builder.setTitle("Policy update failed");
						builder.setMessage("Choose Retry to try updating again or cancel  to abort and return to Charging Spot details page");
						builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								configurationIndex = configurationIndex + 1;
								retryAttempt = retryAttempt + 1;

								startAdvertising(TX_ID,venueDetails.getVenueLocationID(),POLICY);
								dialog.dismiss();
							}
						});

					}else if(currentOperation ==UNINSTALLATION){
						writeLogToFile(VenueActivity.this, "UNINSTALLATION Failed .Surface " + surfaceNumber + ", Spot# " + spotNumber);
						builder.setTitle("update failed");
						builder.setMessage("Choose Retry to try  again or Cancel  to abort and return to Charging Spot details page");
						builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								configurationIndex = configurationIndex + 1;
								// Uninstall retries route with the location the spot had when it
								// was identified.
								startAdvertising(TX_ID,spotLocationID,UNINSTALLATION);
								dialog.dismiss();
							}
						});

					}else if(currentOperation ==ROUTING_INSTALLATION){
						writeLogToFile(VenueActivity.this, "ROUTING INSTALLATION Failed .Surface " + surfaceNumber + ", Spot# " + spotNumber);
						writeLogToFile(VenueActivity.this, "ROUTING INSTALLATION **** Expected Location id :" + venueDetails.getVenueLocationID() + " **** Received Location id" + tempScanned.getLocationID());
						writeLogToFile(VenueActivity.this, "ROUTING INSTALLATION **** Expected Charging state: not 1 (idle) **** Received Charging state" + tempScanned.getChargingState());
						builder.setTitle("Routing update failed");
						builder.setMessage("Choose Retry to try updating again or Cancel  to abort and return to Charging Spot details page");
						builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								configurationIndex = configurationIndex + 1;
								startAdvertising(TX_ID,venueDetails.getVenueLocationID(),ROUTING_INSTALLATION);
								dialog.dismiss();
							}
						});

					}

					builder.setIcon(R.drawable.attention);
					builder.setCancelable(false);
					// Cancel goes back one page and clears the step state, so the installer starts
					// again from there.
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							viewFlipper.showPrevious();
							configurationIndex = 0;
							isOtaReady = false;
							isShown = false;
							currentOperation = 0;
							tempTxid = "";
							dialog.dismiss();
						}
					});



					AlertDialog dialog = builder.create();


					dialog.show();
				}
			} else  {
				// The reset is sent with the target's own advertised location. retryAttempt
				// returns to 0, so the resumed step gets its retry again.
				actionAfterActiveConfigReset=currentOperation;
				startAdvertising(TX_ID, itemScanned.getLocationID(),RESET_ACTIVE_CONFIGURATION );
				retryAttempt=0;
				itsFromActiveConfigError=false;


			}
		}
	}
	public void showWrongSpotNumOrSurfaceNumDialog() {
		AlertDialog.Builder builder=new AlertDialog .Builder(this);
		builder.setTitle("")
				.setMessage("spot number and/or surface number cannot be 0, please create new one(s) to continue")
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		AlertDialog dialog=builder.create();
		dialog.show();
	}

	/**
	 * Override deletes the existing server record; on success removeChargingSpot continues to the
	 * identify page.
	 */
	public void showSpotIdAlreadyInUseDialog() {
		AlertDialog.Builder builder=new AlertDialog .Builder(this);
		builder.setTitle("Charging Spot ID is already in use")
				.setMessage("Once you click ‘override’, the details of the existing spot will be deleted")

				.setPositiveButton("Override", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						removeChargingSpot();
						dialog.dismiss();
					}
				}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog dialog=builder.create();
		dialog.show();
	}
	/**
	 * The dialog cannot be cancelled, so the only way out is another download attempt.
	 */
	public void showGetOtaFileError() {
		AlertDialog.Builder builder=new AlertDialog .Builder(this);
		builder.setTitle("download file error");
		builder.setCancelable(false);
		builder.setMessage("for the ota update need to redownload the file please click Try again");
		builder.setPositiveButton("Try again", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				getOtaFile();

				dialog.dismiss();
			}
		});
		AlertDialog dialog=builder.create();
		// the dialog buttons only exist once the dialog is shown
		dialog.show();
		Button positive= dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		if (positive != null) {
			positive.setAllCaps(false);
		}
	}


	/**
	 * Handles every advertisement while a scan runs, ignoring those weaker than -65 dBm, and does
	 * its parsing and checks on the UI thread. Each six-character txid updates its RSSI average
	 * and replaces its older ScanItem. During identify and routing every spot is kept; in other
	 * steps only TX_ID is kept. The check for currentOperation then decides whether the step has
	 * succeeded.
	 */
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {

			if (isScanning) {
				if (rssi>= -65) { // only handle devices close to the phone

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							List<deviceBle> deviceBles = parseFromAdvertisementData(scanRecord);
							for (deviceBle deviceBle : deviceBles) {

								String txid=deviceBle.getTxid();
								if (txid.length()==6){

									// The first sighting of a txid seeds its average, and later
									// sightings update it.
									if (!averageRssiObjectHashMap.containsKey(txid)){
										averageRssiObjectHashMap.put(txid,new AverageRssiObject(rssi));
									}else {

										AverageRssiObject averageRssiObject=averageRssiObjectHashMap.get(txid);
										averageRssiObject.updateRssi(rssi);

									}


									// Removes the older item for this txid, so scanItems holds at
									// most one item per txid.
									for (int i = 0; i < scanItems.size(); i++) {
										if (scanItems.get(i).getTxid().equalsIgnoreCase(txid)) {
											scanItems.remove(scanItems.get(i));
											break;
										}
									}

									if (currentOperation != ROUTING_INSTALLATION && currentOperation != INIT_PROCESS) {
										if (txid.equalsIgnoreCase(TX_ID)) {

											// Both branches add the same item; the remove only
											// moves the device to the end of bluetoothDeviceList.
											if (bluetoothDeviceList.contains(device)) {
												bluetoothDeviceList.remove(device);
												try {
													String locId = deviceBle.getLocationID();
													Log.d("test", locId);
												}catch (Exception e){e.printStackTrace();}
												scannedDevices.put(device.getAddress(), device);
												bluetoothDeviceList.add(device);
												scanItems.add(new ScanItem(device, txid, device.getName(), device.getAddress(), rssi, true, deviceBle.getVersionFw(),deviceBle.getLocationID(), deviceBle.getChargingState(), deviceBle.getPolicy(), deviceBle.getResonnanceNum(), deviceBle.getResistanceCalibration(),deviceBle.getCalibrationK(),deviceBle.isCalibration(),deviceBle.getActiveConfiguration(),deviceBle.getMonitoredData(),deviceBle.getSurface(),deviceBle.getSpotNum(),deviceBle.getPreTxid(),deviceBle.getShowInPMTApp(),deviceBle.getTechSupported(),deviceBle.getResetCounter()));
											}else {
												try {
													String locId = deviceBle.getLocationID();
													Log.d("test", locId);
												}catch (Exception e){e.printStackTrace();}
												scannedDevices.put(device.getAddress(), device);
												bluetoothDeviceList.add(device);
												scanItems.add(new ScanItem(device, txid, device.getName(), device.getAddress(), rssi, true, deviceBle.getVersionFw(),deviceBle.getLocationID(), deviceBle.getChargingState(), deviceBle.getPolicy(), deviceBle.getResonnanceNum(), deviceBle.getResistanceCalibration(),deviceBle.getCalibrationK(),deviceBle.isCalibration(),deviceBle.getActiveConfiguration(),deviceBle.getMonitoredData(),deviceBle.getSurface(),deviceBle.getSpotNum(),deviceBle.getPreTxid(),deviceBle.getShowInPMTApp(),deviceBle.getTechSupported(),deviceBle.getResetCounter()));
											}
										}
									} else {

										if (bluetoothDeviceList.contains(device)) {
											bluetoothDeviceList.remove(device);
											try {
												String locId = deviceBle.getLocationID();
												Log.d("test", locId);
											}catch (Exception e){e.printStackTrace();}
											scannedDevices.put(device.getAddress(), device);
											bluetoothDeviceList.add(device);
											scanItems.add(new ScanItem(device, txid, device.getName(), device.getAddress(), rssi, true, deviceBle.getVersionFw(),deviceBle.getLocationID(), deviceBle.getChargingState(), deviceBle.getPolicy(), deviceBle.getResonnanceNum(), deviceBle.getResistanceCalibration(),deviceBle.getCalibrationK(),deviceBle.isCalibration(),deviceBle.getActiveConfiguration(),deviceBle.getMonitoredData(),deviceBle.getSurface(),deviceBle.getSpotNum(),deviceBle.getPreTxid(),deviceBle.getShowInPMTApp(),deviceBle.getTechSupported(),deviceBle.getResetCounter()));
										}else {
											try {
												String locId = deviceBle.getLocationID();
												Log.d("test", locId);
											}catch (Exception e){e.printStackTrace();}
											scannedDevices.put(device.getAddress(), device);
											bluetoothDeviceList.add(device);
											scanItems.add(new ScanItem(device, txid, device.getName(), device.getAddress(), rssi, true, deviceBle.getVersionFw(),deviceBle.getLocationID(), deviceBle.getChargingState(), deviceBle.getPolicy(), deviceBle.getResonnanceNum(), deviceBle.getResistanceCalibration(),deviceBle.getCalibrationK(),deviceBle.isCalibration(),deviceBle.getActiveConfiguration(),deviceBle.getMonitoredData(),deviceBle.getSurface(),deviceBle.getSpotNum(),deviceBle.getPreTxid(),deviceBle.getShowInPMTApp(),deviceBle.getTechSupported(),deviceBle.getResetCounter()));
										}
									}

								}
							}


							// Reordered with SortbySignalStrength and reversed after every
							// advertisement; the single-target checks below take index 0.
							Collections.sort(scanItems, new SortbySignalStrength());
							Collections.reverse(scanItems);
							// Identify with more than one spot in view: each non-idle spot
							// (charging state other than 1) is recorded once per txid. Two or more
							// leave no single target, so scanning stops and the installer is asked
							// to clear all spots.
							if (currentOperation==INIT_PROCESS && scanItems.size()>1){
								for (int i = 0; i < scanItems.size(); i++) {
									ScanItem scanItem = scanItems.get(i);
									if (scanItem.getChargingState()!=1) {
										for (int j = 0; j < nonIdleScanItems.size(); j++) {
											if (scanItem.getTxid().equalsIgnoreCase(nonIdleScanItems.get(j).getTxid())) {
												nonIdleScanItems.remove(j);
												break;
											}
										}
										nonIdleScanItems.add(scanItem);
									}
								}
								if (nonIdleScanItems.size()>=2){
									isScanning = false;
									try {
										handler.removeCallbacks(scanTimer);
										handler.removeCallbacksAndMessages(null);
									}catch (Exception e){e.printStackTrace();}

									Log.e(TAG, "Stop scanning");
									bleScannerService.stopScanning();

									showDialogForPickAnyObjects();
									for (int i = 0; i < nonIdleScanItems.size(); i++) {
										ScanItem scanItem = nonIdleScanItems.get(i);
										Log.e(TAG, "Tx: " + scanItem.getTxid() + " Cs State" + scanItem.getChargingState());
									}
									return;
								}
							}

							// Each case calls stopDeviceScan (stopAllScanning for policy) when its
							// rule passes, and stopDeviceScan chains to the next step. With no
							// match, the scan runs on until its timeout.
							switch (currentOperation) {


								// OTA verification succeeds when the first item advertises the
								// firmware version sent in the header; stopDeviceScan then starts
								// installation after 2.5 s.
								case OTA:
									if (!scanItems.isEmpty()) {
										itemScanned = tempScanned = scanItems.get(0);
										try {
											configurationIndex = itemScanned.getActiveConfiguration();
										}catch (Exception e){e.printStackTrace();}

										if (otaFirmwareVersion==itemScanned.getFirmwareVersion()){
											try {
												updateVerification=false;
												isOTAerror=false;
												stopDeviceScan();
											}catch (Exception e){e.printStackTrace();}
										}
									}

									break;
								// Uninstall succeeds when the first item is TX_ID and advertises
								// location "000000".
								case UNINSTALLATION:

									if (!scanItems.isEmpty()) {
										itemScanned = tempScanned = scanItems.get(0);
										configurationIndex = 0;
										if (itemScanned.getTxid().equalsIgnoreCase(TX_ID) && itemScanned.getLocationID().equalsIgnoreCase("000000")) {
											stopDeviceScan();
                                            isInUse=false;
										}
									}
									break;
								// Routing succeeds when any item advertises the venue's location;
								// that item becomes the target.
								case ROUTING_INSTALLATION:

									boolean isOk = false;
									if (!scanItems.isEmpty()) {
										configurationIndex = itemScanned.getActiveConfiguration();
										for (int i = 0; i < scanItems.size(); i++) {
											tempScanned=scanItems.get(i);
											if (tempScanned.getLocationID().equalsIgnoreCase(venueDetails.getVenueLocationID())) {
												isOk = true;
												itemScanned=tempScanned;
												break;
											}
										}
									}

									if (isOk)
										stopDeviceScan();

									break;
								// Calibration needs the first item to be idle, at the venue
								// location, flagged as calibrated, and to have frequency, K and
								// resistance each inside the venue's inclusive range. With a range
								// of 100 to 120, for example, 100 and 120 pass and 121 fails. A
								// valid reading ends the scan and leads on to policy.
								case CALIBRATION:
									if (!scanItems.isEmpty()) {
										itemScanned = tempScanned = scanItems.get(0);
										configurationIndex = itemScanned.getActiveConfiguration();

										if (itemScanned.getChargingState() == 1) {

											if (itemScanned.getLocationID().equalsIgnoreCase(venueDetails.getVenueLocationID()) && itemScanned.isCalibration()) {

												if(venueDetails.getVenueInstallationData().getMinCalibrationFrequency()<=itemScanned.getResonnanceNum()&&itemScanned.getResonnanceNum()<=venueDetails.getVenueInstallationData().getMaxCalibrationFrequency()&&
														venueDetails.getVenueInstallationData().getMinCalibrationK()<=itemScanned.getCalibrationK()&&itemScanned.getCalibrationK()<=venueDetails.getVenueInstallationData().getMaxCalibrationK()&&
														venueDetails.getVenueInstallationData().getMinCalibrationResistance()<=itemScanned.getResistanceCalibration()&&itemScanned.getResistanceCalibration()<=venueDetails.getVenueInstallationData().getMaxCalibrationResistance())
												{
													Log.d(TAG, "Got scan response for calibration with valid values and data");
													Log.d("test", "ResonnanceNum " + itemScanned.getResonnanceNum());
													Log.d("test", "CalibrationK " + itemScanned.getCalibrationK());
													Log.d("test", "ResistanceCalibration " + itemScanned.getResistanceCalibration());

													stopDeviceScan();
												}else {
													// Out-of-range values stop scanning. The spot is
													// marked as already upgraded when its firmware
													// matches the file, so the rerun skips OTA, and it
													// is uninstalled with isfromBadCalibration set, so
													// stopDeviceScan does not chain to routing. The
													// dialog's Retry restarts at routing installation
													// with reset progress rows.
													Log.e(TAG, "Spot calibration values are out of range - should notify user");
													isScanning = false;
													Log.e(TAG, "Stop scanning");
													try {
														handler.removeCallbacks(scanTimer);
														handler.removeCallbacksAndMessages(null);
													}catch (Exception e){e.printStackTrace();}
													Log.e(TAG, "Stop scanning");
													bleScannerService.stopScanning();
													try {
														if (File.getByFileName(filename).getSecondFW() == itemScanned.getFirmwareVersion()) {
															isAlreadyInstalled = true;
														}
													}catch (IOException e){e.printStackTrace();}
													isfromBadCalibration=true;
													startAdvertising(TX_ID,venueDetails.getVenueLocationID(),UNINSTALLATION);
													AlertDialog.Builder dialogBuilder =new AlertDialog.Builder(VenueActivity.this);
													dialogBuilder.setTitle("Calibration update failed")
															.setMessage("Spot calibration values are out of range,make sure repeater is aligned and installed properly")
															.setCancelable(false)
															.setPositiveButton("RETRY", new DialogInterface.OnClickListener() {
																@Override
																public void onClick(DialogInterface dialog, int which) {
																	configurationIndex=0;
																	isOtaReady=false;
																	isShown=false;
																	currentOperation=0;
																	tempTxid="";
																	calibrationData=null;
																	isfromBadCalibration=false;
																	startAdvertising(TX_ID,venueDetails.getVenueLocationID(),ROUTING_INSTALLATION);
																	initInstallationProcessUI();
																	dialog.dismiss();
																}
															});

													dialogBuilder.setCancelable(false);
													dialogBuilder.create().show();
												}
											} else {
												Log.e(TAG, "Didn't get calibration data as needed, should handle with default retry");
											}

										} else {

											Log.e(TAG, "Spot is not idle during calibration - should notify user");
											Runnable calibrationErrorHandler = new Runnable() {
												@Override
												public void run() {
													if (!VenueActivity.this.isFinishing()) {

														itemScanned.setTxid("");
														scanItems.clear();
														stopDeviceScan();
														AlertDialog.Builder dialogBuilder =new AlertDialog.Builder(VenueActivity.this);
														dialogBuilder.setTitle("Calibration update failed")
																.setMessage("Make sure there isn't any object on the spot, reset if necessary")
																.setPositiveButton("OK", new DialogInterface.OnClickListener() {
																	@Override
																	public void onClick(DialogInterface dialog, int which) {
																		stopDeviceScan();
																		isAlreadyInstalled=false;
																		configurationIndex=0;
																		isOtaReady=false;
																		isShown=false;
																		currentOperation=0;
																		tempTxid="";
																		dialog.dismiss();
																	}
																});

														dialogBuilder.setCancelable(false);
														dialogBuilder.create().show();
													}
												}
											};
											scanTimer = calibrationErrorHandler;
										}
									}

									break;
								// Policy succeeds when the spot advertises the same tech, policy
								// and show-flag bytes that were sent, plus the venue location.
								// stopAllScanning then ends the flow.
								case POLICY:


									if (!scanItems.isEmpty()) {
										itemScanned = tempScanned = scanItems.get(0);
										try {
											configurationIndex = itemScanned.getActiveConfiguration();
										}catch (Exception e){e.printStackTrace();}

										if (bytetechSupported == (byte) itemScanned.getTechSupported()&&(bytePolicy== (byte) itemScanned.getPolicy())&&(byteShowInPowermatApp == (byte) itemScanned.getShowInPMTApp())&&itemScanned.getLocationID().equalsIgnoreCase(venueDetails.getVenueLocationID())) {


											stopAllScanning();

										}
									}

									break;
								// Installation succeeds when an item advertises the venue location
								// together with this surface and spot number.
								case INSTALLATION:
									boolean isOkINSTALLATION = false;
									if (!scanItems.isEmpty()) {
										configurationIndex = itemScanned.getActiveConfiguration();
										for (int i = 0; i < scanItems.size(); i++) {
											tempScanned = scanItems.get(i);
											Log.e(TAG, "Surface is: " + tempScanned.getSurface());
											if (tempScanned.getLocationID().equalsIgnoreCase(venueDetails.getVenueLocationID()) && (surfaceNumber==tempScanned.getSurface())&&(spotNumber==tempScanned.getSpotNum())) {
												isOkINSTALLATION = true;
												itemScanned=tempScanned;
												break;
											}
										}

										if (isOkINSTALLATION)
											stopDeviceScan();
									}

									break;
								// Identify: each advertisement schedules an evaluation 1.5 s
								// later. It takes the txid with the highest RSSI average, for
								// example -50 over -58, and accepts that item only if its last
								// RSSI is at least -70 and it is not idle. TX_ID and the
								// configuration index come from the accepted item, and a firmware
								// match with the file marks the upload as not needed.
								// stopDeviceScan acts only on the first call of a scan.
								case INIT_PROCESS:


									Handler handlerInitProcess = new Handler();
									handlerInitProcess.postDelayed(new Runnable() {
										@Override
										public void run() {
											boolean isOk = false;
											if (!scanItems.isEmpty()) {
												String strongestTxid = "";
												AverageRssiObject averageRssiObject = null;
												// pick the txid with the strongest average signal
												for (String key:averageRssiObjectHashMap.keySet()){
													if (averageRssiObject==null) {
														averageRssiObject=averageRssiObjectHashMap.get(key);
														strongestTxid=key;
													}else if (averageRssiObject.getAverage()<averageRssiObjectHashMap.get(key).getAverage()){
														averageRssiObject=averageRssiObjectHashMap.get(key);
														strongestTxid=key;
													}
												}

												for (int i = 0; i < scanItems.size(); i++) {
													tempScanned = scanItems.get(i);
													if (tempScanned.getTxid().equalsIgnoreCase(strongestTxid)&&tempScanned.getScanSignal()>=-70&&tempScanned.getChargingState()!=1) {
														isOk = true;
														itemScanned=tempScanned;
														break;
													}
												}


												if (isOk) {
													nonIdleScanItems.clear();
													TX_ID=itemScanned.getTxid();
													try {
														configurationIndex = itemScanned.getActiveConfiguration();
													} catch (Exception e) {
														e.printStackTrace();
													}
													try {
														Log.d("*****Header lsb***** ", File.getByFileName(filename).getSecondFW() + "******BLE Fw" + itemScanned.getFirmwareVersion());
														if (File.getByFileName(filename).getSecondFW() == itemScanned.getFirmwareVersion()) {
															isAlreadyInstalled = true;
														}
													} catch (IOException e) {
														e.printStackTrace();
													}


												}else {
													// With no acceptable spot, the target is cleared, so
													// stopDeviceScan reports not found.
													itemScanned=null;
												}
												if (itemScanned!=null){
													Log.d("**CHARGING STATE** ", itemScanned.getChargingState()+"**");
												}else {
													Log.d("**CHARGING STATE** ", "itemScanned==null");
												}

												stopDeviceScan();
											}
										}
									}, 1500);



									break;
								// Reset check, 3.5 s after an advertisement: it succeeds when
								// TX_ID advertises active configuration 0, which resumes the
								// stored step with fresh flags. If that has not been seen by then,
								// scanning stops and a manual power reset is requested.
								case RESET_ACTIVE_CONFIGURATION:

									Handler handlerResetActiveConfig = new Handler();
									handlerResetActiveConfig.postDelayed(new Runnable() {
										@Override
										public void run() {
											if (!isScanning) // an earlier advertisement's check ended this scan
												return;
											boolean isOk = false;

											for (int i = 0; i < scanItems.size(); i++) {
												tempScanned = scanItems.get(i);
												if (tempScanned.getTxid().equalsIgnoreCase(TX_ID)&&tempScanned.getActiveConfiguration()==0) {
													isOk = true;
													itemScanned=tempScanned;
													break;
												}
											}



											if (isOk) {
												TX_ID=itemScanned.getTxid();
												isScanning = false;
												handler.removeCallbacks(scanTimer);
												bleScannerService.stopScanning();
												try {
													configurationIndex = itemScanned.getActiveConfiguration();
													isOtaReady=false;
													isShown=false;
													updateVerification=false;
													isAlreadyInstalled=false;
													startAdvertising(TX_ID,venueDetails.getVenueLocationID(),actionAfterActiveConfigReset);
													isOTAerror=false;
												}catch (Exception e){e.printStackTrace();}

											}else {
												isScanning = false;
												actionAfterActiveConfigReset=0;
												try {
													handler.removeCallbacks(scanTimer);
													handler.removeCallbacksAndMessages(null);
												}catch (Exception e){e.printStackTrace();}
												Log.e(TAG, "Stop scanning");
												bleScannerService.stopScanning();

												showDialogResetSpotManually();
											}



										}
									}, 3500);



									break;


								default:
									break;
							}
						}
					});


				}
			}
		}
	};



	/**
	 * Final step of the flow: stops the scan, marks the policy row done, and shows the button that
	 * leads to BarCodeActivity.
	 */
	private synchronized void stopAllScanning() {
		writeLogToFile(VenueActivity.this, "POLICY SUCCESS .Surface " + surfaceNumber + ", Spot# " + spotNumber);
		isScanning = false;
		isOtaReady=false;
		isShown=false;
		updateVerification=false;
		isOTAerror=false;
		try {
			handler.removeCallbacks(scanTimer);
			handler.removeCallbacksAndMessages(null);
		}catch (Exception e){e.printStackTrace();}
		Log.e(TAG, "Stop scanning");
		bleScannerService.stopScanning();
		policy_layout_progress_bar.setVisibility(View.GONE);
		policy_layout_text_view.setTextColor(getResources().getColor(R.color.colorPrimary));
		policy_layout_image_view.setImageDrawable(getDrawable(R.drawable.circle_pmt_color));
		policy_layout_image_view.setVisibility(View.VISIBLE);

		codeBarActivityBtn.setVisibility(View.VISIBLE);
		codeBarActivityBtn.invalidate();
	}

	/**
	 * Guarded by isScanning, so only the first call per scan acts. For identify it shows the
	 * result. For other steps it chains on when the target has a non-empty txid: a wrong location
	 * gives a retry; otherwise routing leads to OTA or installation, OTA to installation,
	 * installation to calibration, calibration to policy, and uninstall back to routing.
	 */
	private synchronized void stopDeviceScan() {
		if (isScanning) {
			isScanning = false;

			try {
				handler.removeCallbacks(scanTimer);
				handler.removeCallbacksAndMessages(null);
			}catch (Exception e){e.printStackTrace();}
			Log.e(TAG, "Stop scanning");
			bleScannerService.stopScanning();


			// Check location services
			checkLocationServices();




			if (currentOperation==INIT_PROCESS){


				progressBarScanning.setVisibility(View.GONE);
				looking_for_cs_text_view.setVisibility(View.GONE);
				install_spot_identify_tx_id_charging_spot_found.setVisibility(View.VISIBLE);
				install_spot_identify_tx_id_startProcess.setVisibility(View.VISIBLE);
				// A spot counts as found only with a target and a real TX_ID, one that is neither
				// empty nor "FFFFFF".
				if (itemScanned != null && TX_ID.length() <= 6 && !TX_ID.equalsIgnoreCase("FFFFFF") && !TX_ID.isEmpty()) {
					install_spot_identify_tx_id_startScanning.setVisibility(View.GONE);
					install_spot_identify_tx_id_startScanning.invalidate();
					install_spot_identify_tx_id_charging_spot_found.setText("Charging Spot detected");
					install_spot_identify_tx_id_place_your_phone_TV.setText("");
					install_spot_identify_tx_id_LL.setVisibility(View.VISIBLE);
					install_spot_identify_tx_id_scanning_TV.setVisibility(View.VISIBLE);
					install_spot_identify_tx_id_charging_spot_found.setTextColor(getResources().getColor(R.color.green));
					String fullTxId = itemScanned.getPreTxid() + TX_ID;
					install_spot_identify_tx_id_scanning_TV.setText("ID: " + fullTxId.toUpperCase());
				} else {
					install_spot_identify_tx_id_LL.setVisibility(View.GONE);
					install_spot_identify_tx_id_startScanning.setVisibility(View.VISIBLE);
					install_spot_identify_tx_id_startScanning.invalidate();
					install_spot_identify_tx_id_scanning_TV.setVisibility(View.GONE);
					install_spot_identify_tx_id_charging_spot_found.setTextColor(getResources().getColor(R.color.red));
					install_spot_identify_tx_id_charging_spot_found.setText("Charging Spot not found.\n Please scan again");
					for (int i = 0; i < scanItems.size(); i++) {
						ScanItem scanItem = scanItems.get(i);
						Log.e(TAG, "Tx: " + scanItem.getTxid() + " Cs State" + scanItem.getChargingState()+"Rssi "+scanItem.getScanSignal());}
				}
				// Keeps the identified spot's location for uninstall retries.
				if (itemScanned != null) {
					if (itemScanned.getLocationID() != null) {
						spotLocationID = itemScanned.getLocationID();
					}
				}

				install_spot_identify_tx_id_startScanning.setEnabled(true);
				install_spot_identify_tx_id_startScanning.setClickable(true);
				install_spot_identify_tx_id_place_your_phone_TV.invalidate();




			}else {

				if (itemScanned != null && !TextUtils.isEmpty(itemScanned.getTxid())) {

					runOnUiThread(new Runnable() {
						@Override
						public void run() {

							// Uninstall is exempt from the location check because a successful
							// uninstall clears the spot's location.
							if (!itemScanned.getLocationID().equalsIgnoreCase(venueDetails.getVenueLocationID())&&currentOperation!=UNINSTALLATION&&currentOperation!=INIT_PROCESS) {
								Log.e(TAG, "Show retry #6");
								showAlertDialogRetry();
							}else {
								if (currentOperation==UNINSTALLATION){
									if (!isfromBadCalibration)
									startAdvertising(TX_ID, venueDetails.getVenueLocationID(), ROUTING_INSTALLATION);

								}else if (currentOperation==ROUTING_INSTALLATION) {
									writeLogToFile(VenueActivity.this, "ROUTING INSTALLATION SUCCESS .Surface " + surfaceNumber + ", Spot# " + spotNumber);

									// OTA runs only when the venue needs it and the identify scan
									// did not find the file's version already on the spot.
									if (venueDetails.isVenueNeedOTA() && !isAlreadyInstalled) {
										startAdvertising(TX_ID, itemScanned.getLocationID(), OTA);
									} else {
										startAdvertising(TX_ID, itemScanned.getLocationID(), INSTALLATION);
									}
								} else if (currentOperation == INSTALLATION) {


									startAdvertising(TX_ID, itemScanned.getLocationID(), CALIBRATION);

								}
								else if (currentOperation == OTA) {

									writeLogToFile(VenueActivity.this, "OTA SUCCESS .Surface " + surfaceNumber + ", Spot# " + spotNumber);

									// Installation is advertised 2.5 s after the upload has been
									// verified.
									Handler handler = new Handler();
									handler.postDelayed(new Runnable() {
										@Override
										public void run() {
											startAdvertising(TX_ID, itemScanned.getLocationID(),INSTALLATION );
										}
									}, 2500);
								} else if (currentOperation==CALIBRATION) {
									// Calibration values are kept for BarCodeActivity before
									// policy is sent.
									calibrationData=new CalibrationData(itemScanned.getCalibrationK(),itemScanned.getResonnanceNum(),itemScanned.getResistanceCalibration());
									startAdvertising(TX_ID, itemScanned.getLocationID(), POLICY);
								}

							}
						}

					});

				}
			}

		}


	}

	/**
	 * Sets currentOperation and the progress rows first, even if advertising then turns out to be
	 * impossible. It builds the packet for the step, raises configurationIndex, and hands the
	 * bytes to BleTransmitService; the result comes back through onTransmitFailed or
	 * onTransmitSuccessfullyStarted.
	 */
	private synchronized void startAdvertising(String txid, String locId, int forWhat) {
		Log.d(TAG, "First check for proper broadcast conditions");

		currentOperation = forWhat;
		updateUI(currentOperation);

		if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
				if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
					Log.e(TAG, "Cannot broadcast, No BLE support!");
					Toast.makeText(this, "No LE Support.", Toast.LENGTH_SHORT).show();
					finish();
				} else if (!mBluetoothAdapter.isMultipleAdvertisementSupported()) {
					Log.e(TAG, "Cannot broadcast, No Advertising Support!");
					Toast.makeText(this, "No Advertising Support.", Toast.LENGTH_SHORT).show();
					finish();
				} else if (itemScanned.getBluetoothDevice() == null) {
					Log.e(TAG, "No point in broadcast if no client around");
					Toast.makeText(this, "Peripheral Advertise Failed. BluetoothDevice == null", Toast.LENGTH_SHORT).show();
				} else {
					if (mBluetoothAdapter != null) {
						Log.d(TAG, "Stop current scan, if any");
						mBluetoothAdapter.cancelDiscovery();
					}
					Log.d(TAG, "Set bytes array to broadcast by current state");
					AdvertisingPacket ap = new AdvertisingPacket();
					ap.setTxid(txid);
					switch (forWhat) {
						case OTA:
							writeLogToFile(VenueActivity.this, "OTA  started.Surface " + surfaceNumber + ", Spot# " + spotNumber);
							ap.setLocationId(locId);
							ap.setByteForConfiguration((byte) 2);
							ap.setSurfaceAndSpotNumber(surfaceNumber, spotNumber);
							Log.d("test", "OTA");
							break;
						case UNINSTALLATION:
							writeLogToFile(VenueActivity.this, "Charging spot UNINSTALLATION started. Surface " + surfaceNumber + ", Spot# " + spotNumber);
							ap.setRoutingLocationId(locId);
							ap.setByteForConfigurationNone();
							ap.setRoutingOperationComand((byte) 2);
							Log.d("test", "UNINSTALLATION");

							break;
						case ROUTING_INSTALLATION:

							writeLogToFile(VenueActivity.this, "Installation process started at location " + venueDetails.getVenueName() + ", LocationID " + locId);
							ap.setRoutingLocationId(locId);
							ap.setByteForConfigurationNone();
							ap.setRoutingOperationComand((byte) 3);
							Log.d("test", "ROUTING_INSTALLATION");


							break;

						case CALIBRATION:
							writeLogToFile(VenueActivity.this, "CALIBRATION started. Surface " + surfaceNumber + ", Spot# " + spotNumber);
							ap.setLocationId(locId);
							ap.setByteForConfiguration((byte) 5);
							ap.setSurfaceAndSpotNumber(surfaceNumber, spotNumber);
							Log.d("test", "CALIBRATION");

							break;
						case POLICY:

							// bytePolicy is 1 for "ALWAYS ON" and 2 otherwise. The show-flag byte
							// is 128 when enabled and 0 when not. Together with the tech byte
							// returned by the packet builder, these are kept for the policy scan
							// check.
							ap.setLocationId(locId);
							ap.setPolicyAllowanceCharging(venueDetails.getVenueInstallationData().getChargingAllowancePeriod());
							bytetechSupported = ap.setByteForConfigurationForPolicy(venueDetails.getVenueInstallationData().getTechnologySupportArray(),
									getResources().getStringArray(R.array.technologiesSupported));
							bytePolicy=venueDetails.getVenueStorePolicy().equals("ALWAYS ON") ? (byte) 1 : (byte) 2;
							ap.setPolicyOn(bytePolicy);
							int i=0;
							if (venueDetails.getVenueInstallationData().showInPowermatApp()){
								i=i+128;
							}
							byteShowInPowermatApp=(byte)i;
							ap.setPolicyShowOnPowermatAppAndMicroLocThreshold(venueDetails.getVenueInstallationData().showInPowermatApp(), venueDetails.getVenueInstallationData().getMicroLocationThreshold());
							Log.d("test", "POLICY");


							break;
						case INSTALLATION:
							writeLogToFile(VenueActivity.this, "Charging spot INSTALLATION started. Surface " + surfaceNumber + ", Spot# " + spotNumber);

							ap.setLocationId(locId);
							ap.setByteForConfiguration((byte) 6);
							ap.setSurfaceAndSpotNumber(surfaceNumber, spotNumber);
							Log.d("test", "INSTALLATION");

							break;

						case ALIGNMENT:
							writeLogToFile(VenueActivity.this, "ALIGNMENT process started. Surface " + surfaceNumber + ", Spot# " + spotNumber);

							ap.setLocationId(locId);
							ap.setByteForConfiguration((byte) 7);
							ap.setSurfaceAndSpotNumber(surfaceNumber, spotNumber);
							Log.d("test", "ALIGNMENT");


							break;


						case RESET_ACTIVE_CONFIGURATION:
							writeLogToFile(VenueActivity.this, "RESET ACTIVE CONFIGURATION  started.Surface " + surfaceNumber + ", Spot# " + spotNumber);

							ap.setLocationId(locId);
							ap.setByteForConfiguration((byte) 8);
							ap.setSurfaceAndSpotNumber(surfaceNumber, spotNumber);
							Log.d("test", "RESET_ACTIVE_CONFIGURATION");


							break;



						default:
							break;
					}
					// Calibration and policy add 1 before the usual 3; for example, 5 becomes 9
					// for them and 8 for other steps. A reset sends 0xffff instead, and its scan
					// waits for the spot to report 0.
					if (forWhat==CALIBRATION||forWhat==POLICY) configurationIndex = configurationIndex + 1;
					if (forWhat==RESET_ACTIVE_CONFIGURATION){
						configurationIndex=0xffff;
					}else {
						configurationIndex = configurationIndex + 3;
					}
					ap.setActiveConfiguration(configurationIndex,forWhat==RESET_ACTIVE_CONFIGURATION);
					Log.d("test", "activeconfig SEND :  " + configurationIndex);
					byte[] packetBytes;
					// Routing and uninstall use the routing packet layout; every other step uses
					// the configuration layout.
					if (forWhat==ROUTING_INSTALLATION||forWhat==UNINSTALLATION) {
						packetBytes = ap.getRoutingPacket();
					} else {
						packetBytes = ap.getConfigurationPacket();
					}
					bleTransmitResultReceiver = new BleTransmitResultReceiver(new Handler());
					bleTransmitResultReceiver.setCallbackReceiver(this);
					Intent advIntent = new Intent(this, BleTransmitService.class);
					// Transmit timeout of 2.5 s, given in nanoseconds.
					advIntent.putExtra("timeout_nanosec_for_trnsmit",
							2500000000L);  // 2.5 sec (in nanoseconds)
					advIntent.putExtra("uuids_data", packetBytes);
					advIntent.putExtra("callback_receiver", bleTransmitResultReceiver);
					BleTransmitService.enqueueWork(this, advIntent);

				}
			} else {
				Log.e(TAG, "Cannot broadcast, BLE is not available!");
				Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivity(enableBtIntent);
				// With Bluetooth off, the activity asks to enable it and then closes.
				finish();

		}
	}


	/**
	 * Any advertising failure counts as a failed step.
	 */
	@Override
	public void onTransmitFailed(final int errorCode) {
		Log.w(TAG, "Peripheral Advertise Failed:  " + errorCode);
		if (errorCode == AdvertiseCallback.ADVERTISE_FAILED_ALREADY_STARTED) {
			Toast.makeText(this, " Advertise Failed. " + "ALREADY ADVERTISING", Toast.LENGTH_SHORT).show();
		}
		Log.e(TAG, "Show retry #5");
		showAlertDialogRetry();
		bleTransmitResultReceiver = null;
	}

	/**
	 * Waits 3 s for the spot to act. Then, for OTA, it connects GATT with the 8 s watchdog;
	 * otherwise it scans for 15 s for policy and reset, 30 s for calibration, and 10 s for the
	 * other steps.
	 */
	@Override
	public void onTransmitSuccessfullyStarted() {
		Log.i(TAG, "Peripheral Advertise Started.");
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (currentOperation == OTA) {
					mBluetoothGatt = itemScanned.getBluetoothDevice().connectGatt(VenueActivity.this, false, mGattCallback);
					handlerGattConnectionTimeOut.postDelayed(gattConnectionTimeOut, 8000);
				}else if (currentOperation==POLICY||currentOperation==RESET_ACTIVE_CONFIGURATION){
					startDeviceScan(15000);
				}
				else if (currentOperation==CALIBRATION){
					startDeviceScan(30000);
				}
				else{
					startDeviceScan(10000);
				}
			}
		}, 3000);

		bleTransmitResultReceiver = null;
	}

	/**
	 * Resets scan state and buttons, then goes back one page, or leaves the activity from the
	 * first page.
	 */
	@Override
	public void onBackPressed() {

		try {
			configurationIndex=0;
			initialize();
			isCalibrationDone=false;
			install_spot_identify_tx_id_startScanning.setClickable(true);
			install_spot_identify_tx_id_startScanning.setEnabled(true);
			install_spot_identify_tx_id_startScanning.setVisibility(View.VISIBLE);
			install_spot_identify_tx_id_LL.setVisibility(View.VISIBLE);
			retryAttempt=0;
		}catch (Exception e){e.printStackTrace();}
		if (viewFlipper.getDisplayedChild() == 0) {

			super.onBackPressed();
		}else {
			viewFlipper.showPrevious();}

	}

	/**
	 * Reattaches the transmit result receiver that onStop detached, and turns Bluetooth on if it
	 * is off.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		if (bleTransmitResultReceiver != null) {
			bleTransmitResultReceiver.setCallbackReceiver(this);
		}
		if (!isBTOn()){
			turnBTOn();
		}
	}
	protected boolean isBTOn() {
		return BluetoothAdapter.getDefaultAdapter() != null
				&& BluetoothAdapter.getDefaultAdapter().isEnabled();
	}

	/**
	 * Detaches the activity from transmit results while it is stopped, drops the Bluetooth
	 * listener and uploads the log.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (bleTransmitResultReceiver != null) {
			bleTransmitResultReceiver.setCallbackReceiver(null);
		}
		if (btStateChangedReceiver != null) {
			Log.d(TAG, "Going to BG while listening to BT change event, so abort listening");
			try {
				unregisterReceiver(btStateChangedReceiver);
			} catch (Exception e) {
				Log.w(TAG, "Unable to unregister BT change listener");
			}
		}
		uploadLogFile();



	}

	/**
	 * Uploads a non-empty log file with the token and venue location. A successful upload deletes
	 * the log, so the next upload starts fresh; without a token or venue the log stays on disk.
	 */
	private void uploadLogFile() {
		if (getLogFile(this).length() != 0) {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(VenueActivity.this);
			String token = pref.getString("token", "");
			if (token.equals("")) {
				return;
			}
			if (venueDetails == null || TextUtils.isEmpty(venueDetails.getVenueLocationID())) {
				return;
			}


			HashMap<String, String> stringStringHashMap = new HashMap<>();
			stringStringHashMap.put("LOCATION_ID", venueDetails.getVenueLocationID());
			stringStringHashMap.put("TOKEN", token);

			RequestBody requestBody = null;
			try {
				InputStream in = new FileInputStream(getLogFile(this));

				byte[] buf;
				// The buffer is sized from available(), which a FileInputStream reports as the
				// bytes remaining in the file.
				buf = new byte[in.available()];
				while (in.read(buf) != -1) {

				}
				in.close();
				requestBody = RequestBody.create(MediaType.parse("application/octet-stream"), buf);

			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			}

			Call<ResponseBody> call = ((InstallerAppApplication) getApplication()).getApiInterface().uploadLog("https://download.vendor.example/v1/installer_upload_log",stringStringHashMap,requestBody);
			call.enqueue(new Callback<ResponseBody>() {
				@Override
				public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

					if (response.isSuccessful()) {

						deleteLogFile(VenueActivity.this);

					} else {
						ApiErrorHandling.formatErrorToText(response.code());

					}
				}

				@Override
				public void onFailure(Call<ResponseBody> call, Throwable t) {

				}
			});
		}
	}

	/**
	 * Resets the five progress rows to grey circles and the OTA progress to 0. The OTA row is
	 * hidden when the venue needs no OTA or the spot already has the image.
	 */
	private void initInstallationProcessUI() {
		ota_layout_upload_ll=installation_process_layout.findViewById(R.id.ota_layout_upload_ll);
		ota_layout_OTA_file_version_textView=installation_process_layout.findViewById(R.id.ota_layout_OTA_file_version_textView);
		ota_layout_OTA_file_version_textView.setText("Upload File: ");
		ota_layout_progress_barOTA_text=installation_process_layout.findViewById(R.id.ota_layout_progress_barOTA_text);
		ota_layout_progress_barOTA=installation_process_layout.findViewById(R.id.ota_layout_progress_barOTA);
		ota_layout_progress_barOTA_text.setText("");
		ota_layout_progress_barOTA.setProgress(0);
		ota_layout_progress_barOTA.setMax(100);

		routing_layout_progress_bar=installation_process_layout.findViewById(R.id.routing_layout_progress_bar);
		routing_layout_image_view=installation_process_layout.findViewById(R.id.routing_layout_image_view);
		routing_layout_text_view=installation_process_layout.findViewById(R.id.routing_layout_text_view);
		routing_layout_progress_bar.setVisibility(View.GONE);
		routing_layout_image_view.setImageDrawable(getDrawable(R.drawable.circle));
		routing_layout_text_view.setTextColor(getResources().getColor(R.color.background_grey_dark));
		routing_layout_image_view.setVisibility(View.VISIBLE);

		ota_layout=installation_process_layout.findViewById(R.id.ota_layout);
		ota_layout_progress_bar=installation_process_layout.findViewById(R.id.ota_layout_progress_bar);
		ota_layout_image_view=installation_process_layout.findViewById(R.id.ota_layout_image_view);
		ota_layout_text_view=installation_process_layout.findViewById(R.id.ota_layout_text_view);
		ota_layout_progress_bar.setVisibility(View.GONE);
		ota_layout_image_view.setImageDrawable(getDrawable(R.drawable.circle));
		ota_layout_text_view.setTextColor(getResources().getColor(R.color.background_grey_dark));
		ota_layout_image_view.setVisibility(View.VISIBLE);

		if (isAlreadyInstalled||!venueDetails.isVenueNeedOTA()){
			ota_layout.setVisibility(View.GONE);
		}else {
			ota_layout.setVisibility(View.VISIBLE);
		}

		installation_layout_progress_bar=installation_process_layout.findViewById(R.id.installation_layout_progress_bar);
		installation_layout_image_view=installation_process_layout.findViewById(R.id.installation_layout_image_view);
		installation_layout_text_view=installation_process_layout.findViewById(R.id.installation_layout_text_view);
		installation_layout_progress_bar.setVisibility(View.GONE);
		installation_layout_image_view.setImageDrawable(getDrawable(R.drawable.circle));
		installation_layout_text_view.setTextColor(getResources().getColor(R.color.background_grey_dark));
		installation_layout_image_view.setVisibility(View.VISIBLE);

		calibration_layout_progress_bar=installation_process_layout.findViewById(R.id.calibration_layout_progress_bar);
		calibration_layout_image_view=installation_process_layout.findViewById(R.id.calibration_layout_image_view);
		calibration_layout_text_view=installation_process_layout.findViewById(R.id.calibration_layout_text_view);
		calibration_layout_progress_bar.setVisibility(View.GONE);
		calibration_layout_image_view.setImageDrawable(getDrawable(R.drawable.circle));
		calibration_layout_text_view.setTextColor(getResources().getColor(R.color.background_grey_dark));
		calibration_layout_image_view.setVisibility(View.VISIBLE);

		policy_layout_progress_bar=installation_process_layout.findViewById(R.id.policy_layout_progress_bar);
		policy_layout_image_view=installation_process_layout.findViewById(R.id.policy_layout_image_view);
		policy_layout_text_view=installation_process_layout.findViewById(R.id.policy_layout_text_view);
		policy_layout_progress_bar.setVisibility(View.GONE);
		policy_layout_image_view.setImageDrawable(getDrawable(R.drawable.circle));
		policy_layout_text_view.setTextColor(getResources().getColor(R.color.background_grey_dark));
		policy_layout_image_view.setVisibility(View.VISIBLE);
	}

	/**
	 * Each step shows a spinner on its own row and marks the previous row done. Installation marks
	 * the OTA row done, or the routing row when OTA was skipped.
	 */
	private void updateUI(int forWhat) {
		switch (forWhat){
			case OTA:
				routing_layout_image_view.setImageDrawable(getDrawable(R.drawable.circle_pmt_color));
				routing_layout_text_view.setTextColor(getResources().getColor(R.color.colorPrimary));
				routing_layout_image_view.setVisibility(View.VISIBLE);
				routing_layout_progress_bar.setVisibility(View.GONE);

				ota_layout_progress_bar.setVisibility(View.VISIBLE);
				ota_layout_image_view.setVisibility(View.GONE);
				ota_layout_upload_ll.setVisibility(View.VISIBLE);
				break;
			case INSTALLATION:
				installation_layout_progress_bar.setVisibility(View.VISIBLE);
				installation_layout_image_view.setVisibility(View.GONE);
				if (!venueDetails.isVenueNeedOTA()||isAlreadyInstalled) {

					routing_layout_image_view.setImageDrawable(getDrawable(R.drawable.circle_pmt_color));
					routing_layout_text_view.setTextColor(getResources().getColor(R.color.colorPrimary));
					routing_layout_image_view.setVisibility(View.VISIBLE);
					routing_layout_progress_bar.setVisibility(View.GONE);
				}else {
					ota_layout_text_view.setTextColor(getResources().getColor(R.color.colorPrimary));
					ota_layout_image_view.setImageDrawable(getDrawable(R.drawable.circle_pmt_color));
					ota_layout_image_view.setVisibility(View.VISIBLE);
					ota_layout_upload_ll.setVisibility(View.GONE);


				}
				break;

			case CALIBRATION:
				calibration_layout_image_view.setVisibility(View.GONE);
				calibration_layout_progress_bar.setVisibility(View.VISIBLE);
				installation_layout_progress_bar.setVisibility(View.GONE);
				installation_layout_text_view.setTextColor(getResources().getColor(R.color.colorPrimary));
				installation_layout_image_view.setImageDrawable(getDrawable(R.drawable.circle_pmt_color));
				installation_layout_image_view.setVisibility(View.VISIBLE);
				break;
			case POLICY:
				policy_layout_image_view.setVisibility(View.GONE);
				policy_layout_progress_bar.setVisibility(View.VISIBLE);
				calibration_layout_text_view.setTextColor(getResources().getColor(R.color.colorPrimary));
				calibration_layout_image_view.setImageDrawable(getDrawable(R.drawable.circle_pmt_color));
				calibration_layout_image_view.setVisibility(View.VISIBLE);
				break;
			case ROUTING_INSTALLATION:
			case UNINSTALLATION:
				routing_layout_image_view.setVisibility(View.GONE);
				routing_layout_progress_bar.setVisibility(View.VISIBLE);

				break;
			default:
				break;

		}

	}

	/**
	 * Logs out on the server, then clears the role and mode flags and returns to LogInActivity.
	 */
	private void LogOutFromApp() {


		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(VenueActivity.this);
		String token = pref.getString("token", "");
		if (token.equals("")) {
			Toast.makeText(this, "token not valid", Toast.LENGTH_SHORT).show();
			return;
		}
		Call<ResponseBody> call =  ((InstallerAppApplication)getApplication()).getApiInterface().LogOut(token);
		call.enqueue(new Callback<ResponseBody>() {
			@Override
			public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
				if (response.isSuccessful()) {
					SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(VenueActivity.this);
					pref.edit().putBoolean("showCSmanagement", false).apply();
					pref.edit().putBoolean("showInstructionsAgain", true).apply();
					pref.edit().putBoolean("showStoremanagement", false).apply();
					pref.edit().putBoolean("DIYUpgrade", false).apply();
					pref.edit().putBoolean("doItYourself", false).apply();
					Toast.makeText(VenueActivity.this, "Log out success", Toast.LENGTH_SHORT).show();

					startActivity(new Intent(VenueActivity.this, LogInActivity.class));
					finish();


				} else {
					String error = ApiErrorHandling.formatErrorToText(response.code());
					Toast.makeText(VenueActivity.this, error, Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFailure(Call<ResponseBody> call, Throwable t) {

				call.cancel();
			}
		});


	}


}
