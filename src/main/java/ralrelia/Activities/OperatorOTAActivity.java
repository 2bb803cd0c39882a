/*
 * Finds a nearby charging spot by BLE scanning, then upgrades its firmware over GATT, resets it,
 * uninstalls it or fetches its monitored data. One shared state machine links the steps:
 * currentOperation and the static TX_ID decide what each scan result, scan timeout, transmit
 * result and GATT callback does. startAdvertising sends a command packet through
 * BleTransmitService; on success it either opens a GATT connection (OTA) or starts a follow-up
 * scan that watches for the spot's changed state. The firmware upload runs as an exchange of
 * notifications on two characteristics, with gattConnectionTimeOut re-armed at each step and
 * scanTimer bounding every scan. Pages live in one ViewFlipper whose child indices shift with the
 * DIYUpgrade preference, failures funnel into showAlertDialogRetry, and killAll and onBackPressed
 * tear down scans and the GATT link.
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
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.powermat.installerapp.R;

import ralrelia.InstallerAppApplication;
import ralrelia.async.BleTransmitResultReceiver;
import ralrelia.async.BleTransmitService;
import ralrelia.bluetooth.BluetoothManager;
import ralrelia.data.AdvertisingPacket;
import ralrelia.data.File;
import ralrelia.data.SortbySignalStrength;
import ralrelia.data.Statics;
import ralrelia.data.Uuid;
import ralrelia.models.AverageRssiObject;
import ralrelia.models.DataMonitored;
import ralrelia.models.FiremwareVersionsList;
import ralrelia.models.ScanItem;
import ralrelia.models.deviceBle;
import ralrelia.network.ApiErrorHandling;
import ralrelia.utils.BytesUtil;
import ralrelia.utils.Utils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements BleTransmitCallbackReceiver so BleTransmitService results come back through
 * onTransmitFailed and onTransmitSuccessfullyStarted. startAdvertising attaches a receiver for
 * each transmission, and the receiver is detached on its first result and in onStop, then
 * reattached in onStart.
 */
public class OperatorOTAActivity extends AppCompatActivity implements BleTransmitResultReceiver.BleTransmitCallbackReceiver {

    /**
     * The standard Client Characteristic Configuration descriptor (0x2902). Writing
     * ENABLE_NOTIFICATION_VALUE to it on a characteristic turns on the notifications that drive
     * the upload in mGattCallback.
     */
    protected static final UUID CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final String TAG = "OperatorOTAActivity";
    private static final int REQUEST_ENABLE_BT = 1;
    private static final int ADVERTISING_TIMEOUT_MILLIS = 0;
    /**
     * Request code that ties the requestPermissions calls in checkPermissions to
     * onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST = 0;

    /**
     * Operation codes kept in currentOperation; the scan callback, scanTimer, stopDeviceScan,
     * startAdvertising and showAlertDialogRetry all branch on them. The INIT_PROCESS codes and
     * MONITORING mark scans that look for a spot. OTA, UNINSTALLATION, RESET_SPOT,
     * ROUTING_INSTALLATION and RESET_ACTIVE_CONFIGURATION mark the command being sent and the scan
     * that checks its result. The values 0 and -1, set on cancel and on back, match none of them.
     */
    private static final int OTA = 1;
    private static final int MONITORING = 2;
    private static final int UNINSTALLATION = 4;
    private static final int INIT_PROCESS_RESET = 5;
    private static final int RESET_SPOT = 6;
    private static final int INIT_PROCESS_UNINSTALL = 7;
    private static final int INIT_PROCESS = 8;
    private static final int ROUTING_INSTALLATION = 9;
    private static final int RESET_ACTIVE_CONFIGURATION = 10;

    /**
     * Short id of the selected spot. It is static, so every instance shares it. "FFFFFF" is
     * written before each identifying scan, and stopDeviceScan treats that value as not found. Ids
     * shown to the user put itemScanned.getPreTxid() in front of it.
     */
    private static String TX_ID = "FFFFFF";
    /**
     * Reset counter read from the spot when RESET_SPOT is advertised; the follow-up scan succeeds
     * once the spot reports this value plus one.
     */
    private int tempResetCounter = 0;
    /**
     * updateVerification is true after the spot reports a finished upload, while the app waits for
     * the spot to reappear with the new firmware. isAlreadyInstalled is set when the identifying
     * scan finds the spot already advertising the downloaded file's firmware byte.
     */
    boolean  updateVerification = false, isAlreadyInstalled;
    /**
     * Runs scanTimer and the delayed checks posted from scan results;
     * removeCallbacksAndMessages(null) on it cancels all of them at once.
     */
    private Handler handler;
    /**
     * Runs gattConnectionTimeOut. Each GATT step removes and re-posts it, so a connection or
     * upload that stalls ends in that runnable.
     */
    private Handler handlerGattConnectionTimeOut;
    /**
     * True between startDeviceScan and stopDeviceScan. mLeScanCallback drops results while it is
     * false, and stopDeviceScan acts only while it is true, so a success check and a late timer
     * cannot both finish the same scan.
     */
    private boolean isScanning;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    boolean isDisconnectFromApp = false;
    private BluetoothManager bluetoothManager;
    /**
     * Devices seen in the current scan, keyed by address. It is cleared at each scan start, and
     * checkLocationServices warns only when it is empty.
     */
    private HashMap<String, BluetoothDevice> scannedDevices;
    private ArrayList<BluetoothDevice> bluetoothDeviceList;
    /**
     * Latest ScanItem for each short id in the current scan, re-sorted strongest signal first
     * after every result; the operation checks in mLeScanCallback read from it.
     */
    private ArrayList<ScanItem> scanItems;
    /**
     * The spot the current operation targets. The scan checks choose it, and later steps read its
     * location id, firmware byte, reset counter, prefix and the BluetoothDevice to connect to.
     */
    private ScanItem itemScanned;
    private ScannerApi scannerApi;
    /**
     * Second firmware byte of the file, set in sendOta; the verification scan after an upload
     * waits for the spot to advertise this value.
     */
    byte otaFirmwareVersion;
    /**
     * Image size in bytes, read in sendOta and packed into three header bytes.
     */
    private int fileSize;
    /**
     * When true, a GATT disconnect does not show the failure dialog. The already-installed paths
     * set it before they drop the link themselves, and a new connection clears it.
     */
    boolean fromRetry;
    /**
     * refreshAttempts counts cache-refresh tries in onServicesDiscovered, capped at ten;
     * refreshDone records that a refresh succeeded, after which discovered services are used
     * directly.
     */
    private int refreshAttempts;
    private boolean refreshDone;
    /**
     * Version string of the downloaded firmware, also used as its file name;
     * File.getByFileName(filename) is looked up again wherever file data is needed.
     */
    private String filename;
    int currentOperation;
    /**
     * Registered by turnBTOn and reacts when the adapter reports it is on.
     */
    BroadcastReceiver btStateChangedReceiver;

    private ImageView back_image;
    private TextView install_spot_identify_tx_id_place_your_phone_TV, dont_pick_tv,
            progressOTA_text, textViewForMonitoring;
    public TextView progress_barOTA_text;
    private Button install_spot_identify_tx_id_startScanning, monitored_data_btn, startScanForMonitoring, install_spot_identify_tx_id_startProcess;
    private BleTransmitResultReceiver bleTransmitResultReceiver;
    TextView install_spot_identify_tx_id_charging_spot_found;
    ArrayList<ScanItem> scanItemsTemp;
    private View includedLayout;
    /**
     * Running RSSI average per 6-character short id. The INIT_PROCESS check picks the id with the
     * highest average. The identify buttons and the Bluetooth receiver clear it before their
     * scans.
     */
    HashMap<String, AverageRssiObject> averageRssiObjectHashMap;
    /**
     * Below Android 6.0 permissions are granted at install, so these flags start true and no
     * runtime check is needed; on newer versions they start false until checkPermissions reads the
     * real state.
     */
    private boolean permissionsOK = Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
    private boolean locationPermission = Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
    private boolean storagePermission = Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
    /**
     * Makes the location-services dialog appear at most once per activity instance.
     */
    private boolean displayedLocationServicesInfo;
    ProgressBar progressBarScanning;

    ScrollView monitoringScrollView;
    private LinearLayout install_spot_identify_tx_id_LL, upload_ll;
    public ProgressBar progress_barOTA, ota_view_progressbar;
    private TextView install_spot_identify_tx_id_scanning_TV;
    private ViewFlipper viewFlipper;
    /**
     * All four hold the ViewFlipper itself, because each is the return value of an inflate call
     * with attachToRoot true.
     */
    View mainView, chooseOtaFile, installSpotIdentifyTx, otaView;
    /**
     * versionChosen is the firmware in use, reused by the download retry and OTA-again paths;
     * itemLocIdForUninstall keeps the location a spot advertised before it was uninstalled.
     */
    String versionChosen, itemLocIdForUninstall;
    private int surfaceNumber = 0;
    private int spotNumber = 0;
    /**
     * isOtaReady marks that the spot accepted the upload with status 1 or 5, so flow-control
     * notifications send image data instead of the header. isOTAerror is set on a CRC failure
     * report, and isShown stops showAlertDialogRetry from stacking dialogs. isfromSofOTA marks an
     * uninstall that follows an OTA, so its confirmation reopens the OTA-again dialog instead of
     * calling the server.
     */
    boolean isOtaReady = false, isOTAerror = false, isShown = false, DIYUpgrade,isfromSofOTA = false;
    /**
     * Read only by gattConnectionTimeOut, whose failure branch runs only while this is false.
     * mGattCallback sets it at the start of each notification and clears it at the end, and
     * scanTimer and the verification branch of the timeout set it to true.
     */
    private boolean otaReceived = false;
    /**
     * Counts OTA retries chosen by the user. Once a retried attempt fails, showAlertDialogRetry
     * sends RESET_ACTIVE_CONFIGURATION instead of asking again. Any notification from the spot
     * sets it back to zero.
     */
    int retryAttempt = 0;
    /**
     * Active configuration number sent in each command packet. It is loaded from the spot's
     * advertised value, raised by one on user retries and confirmations and by three in
     * startAdvertising. Example: advertised 5 and Uninstall pressed give 5 + 1 + 3 = 9 in the
     * packet. RESET_ACTIVE_CONFIGURATION sends 0xFFFF (65535) instead.
     */
    private int configurationIndex = 0;
    private String tempLocationID = "";
    /**
     * Versions returned by the server. Its list backs the choose-file page; in DIYUpgrade mode its
     * single entry is downloaded directly.
     */
    FiremwareVersionsList firmwareVersionsList;
    /**
     * True while a system permission request is open, so checkPermissions does not start a second
     * one; onRequestPermissionsResult clears it.
     */
    private boolean permissionRequestPending;
    /**
     * Posted by startDeviceScan to bound each scan; built in onCreate.
     */
    private Runnable scanTimer;
    /**
     * Each GATT step removes and re-posts this runnable, so it fires only after one step stays
     * quiet for its full delay.
     */
    private Runnable gattConnectionTimeOut;
    boolean isCalibrationDone;


    /**
     * Runs after onCreate and on every return to the activity. It resets the calibration flag and
     * configuration index, cancels a pending GATT timeout and rebuilds the Bluetooth objects
     * through initialize.
     */
    @Override
    protected void onResume() {
        super.onResume();

        try {
            isCalibrationDone = false;
            configurationIndex = 0;
            // Until initialize has run, as while permissions are still being requested, this
            // handler is null; the exception is caught and initialize is skipped as well.
            handlerGattConnectionTimeOut.removeCallbacks(gattConnectionTimeOut);

            initialize();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds the pages, timers and receiver, then either initialises at once (below Android 6.0)
     * or leaves that to checkPermissions once permissions are granted.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_operator_ota);
        // TX_ID is static, so a value left by an earlier instance is cleared here.
        TX_ID = "FFFFFF";

        // Keeps the screen on for the life of the window, including long scans and uploads.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        try {
            // DIYUpgrade decides which pages are inflated below and so every ViewFlipper child
            // index used later.
            DIYUpgrade = sharedPreferences.getBoolean("DIYUpgrade", false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // When the adapter reports STATE_ON, it starts a fresh 3.5 s INIT_PROCESS scan with TX_ID
        // and averages reset, then unregisters itself. If the identify page has not been set up,
        // the first statement throws, so no scan starts, but the receiver still unregisters.
        btStateChangedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // ERROR is the default, so an intent without a state never matches STATE_ON.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                if (BluetoothAdapter.STATE_ON == state) {
                    Log.d(TAG, "Bluetooth has turned on");
                    try {
                        install_spot_identify_tx_id_LL.setVisibility(View.INVISIBLE);
                        currentOperation = INIT_PROCESS;
                        TX_ID = "FFFFFF";
                        averageRssiObjectHashMap.clear();
                        startDeviceScan(3500);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    context.unregisterReceiver(btStateChangedReceiver);
                }
            }
        };
        averageRssiObjectHashMap = new HashMap<>();
        bluetoothManager = new BluetoothManager(this);
        progressBarScanning = findViewById(R.id.progress_scanning);
        scanItemsTemp = new ArrayList<>();
        ((TextView) findViewById(R.id.toolbar_title_tv)).setText("Charging Spot Upgrade");

        back_image = findViewById(R.id.back_image);
        back_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        viewFlipper = findViewById(R.id.activity_operator_ota__viewflipper);
        // With attachToRoot true, inflate returns the ViewFlipper, so the later findViewById calls
        // search every page and view ids must stay unique across pages. Children are added in this
        // order, giving main 0, choose-file 1, identify 2 and OTA 3; in DIYUpgrade mode, without
        // the choose-file page, they are main 0, identify 1 and OTA 2.
        mainView = getLayoutInflater().inflate(R.layout.main_technician_mode, viewFlipper, true);
        if (!DIYUpgrade) {
            chooseOtaFile = getLayoutInflater().inflate(R.layout.choose_ota_file, viewFlipper, true);
        }
        installSpotIdentifyTx = getLayoutInflater().inflate(R.layout.install_spot_indentify_tx_id, viewFlipper, true);
        otaView = getLayoutInflater().inflate(R.layout.ota_view, viewFlipper, true); // progressBar OTA


        // Fires when a scan's time runs out before a success check in mLeScanCallback has ended it
        // through stopDeviceScan.
        scanTimer = new Runnable() {
            @Override
            public void run() {
                // After an upload, or for a spot already on this firmware, it marks otaReceived,
                // which keeps gattConnectionTimeOut out of its failure branch.
                if (updateVerification || isAlreadyInstalled) {
                    otaReceived = true;
                    if (updateVerification) { // the spot never advertised the new firmware
                        updateVerification = false;
                        isScanning = false;
                        scannerApi.stopScanning();
                        progressBarScanning.setVisibility(View.GONE);
                        showAlertDialogRetry();
                    }
                } else {
                    // Otherwise the scan confirmed nothing. Results are dropped, stopDeviceScan
                    // runs its per-operation ending, and the retry dialog follows if a target spot
                    // exists. INIT_PROCESS and MONITORING instead end with their own not-found
                    // text.
                    scanItems.clear();
                    stopDeviceScan();
                    if ((itemScanned != null) && (currentOperation != INIT_PROCESS) && (currentOperation != MONITORING)) {
                        if (currentOperation != RESET_ACTIVE_CONFIGURATION) {
                            itemScanned.setTxid("");
                        }
                        showAlertDialogRetry();
                    }
                }
            }
        };
        // Handles a GATT step that went quiet. A spot already on this firmware leaves the flow for
        // ImageAlreadyInstalledActivity, and during verification the timeout only marks
        // otaReceived. Otherwise, unless a notification is being handled, it closes the link and
        // offers a retry.
        gattConnectionTimeOut = new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, "GATT timeout");
                // The upload spinner is hidden whatever the outcome.
                ota_view_progressbar.setVisibility(View.GONE);
                if (isAlreadyInstalled) {
                    isScanning = false;
                    // fromRetry stops the disconnect caused by the teardown below from showing the
                    // failure dialog.
                    fromRetry = true;
                    try {
                        handler.removeCallbacks(scanTimer);
                        handler.removeCallbacksAndMessages(null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Log.e(TAG, "Stop scanning");
                    scannerApi.stopScanning();

                    Utils.writeLogToFile(OperatorOTAActivity.this, "OTA STOPPED Image Already Installed");

                    Intent intent = new Intent(OperatorOTAActivity.this, ImageAlreadyInstalledActivity.class);
                    // The full id is the advertised prefix followed by the short id.
                    intent.putExtra("txID", itemScanned.getPreTxid() + TX_ID);
                    startActivity(intent);

                    killAll();
                    // In DIYUpgrade mode child 1 is the identify page, so the user can scan for
                    // the next spot; otherwise the main menu is shown.
                    if (DIYUpgrade) {
                        install_spot_identify_tx_id_charging_spot_found.setVisibility(View.GONE);
                        install_spot_identify_tx_id_startScanning.setVisibility(View.VISIBLE);
                        install_spot_identify_tx_id_LL.setVisibility(View.GONE);
                        viewFlipper.setDisplayedChild(1);
                    } else {
                        viewFlipper.setDisplayedChild(0);
                    }
                    try {
                        Thread.sleep(50);
                        mBluetoothGatt.abortReliableWrite();
                        bluetoothManager.refresh(mBluetoothGatt);
                        mBluetoothGatt.disconnect();
                        mBluetoothGatt.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    handlerGattConnectionTimeOut.removeCallbacks(gattConnectionTimeOut);

                } else if (updateVerification) {
                    // During verification a timeout is not a failure; the 30 s verification scan
                    // and its scanTimer decide the outcome.
                    otaReceived = true;
                } else if (!otaReceived) {
                    try {
                        bluetoothManager.refresh(mBluetoothGatt);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        mBluetoothGatt.disconnect();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        mBluetoothGatt.close();
                        // A null field marks that no connection is open; the connection callback
                        // sets it the same way on disconnect.
                        mBluetoothGatt = null;
                        isDisconnectFromApp = true;

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        handlerGattConnectionTimeOut.removeCallbacks(gattConnectionTimeOut);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    showAlertDialogRetry();
                    Toast.makeText(OperatorOTAActivity.this, "OTA FAIL FROM TIMEOUT", Toast.LENGTH_SHORT).show();
                }

            }
        };

        // Runtime permissions exist only from Android 6.0 on, so older versions set up at once.
        // Newer versions set up from checkPermissions or onRequestPermissionsResult after a grant.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            createFirmwareDirectory();
            initMainView();
            initialize();
            viewFlipper.setDisplayedChild(0);
        } else {
            checkPermissions();
        }

    }

    /**
     * Reveals the monitoring panel in the layout over the current page and wires its two buttons:
     * one scans for the closest spot, the other sends that spot's monitored bytes to be parsed.
     */
    private void showMonitoringView() {
        includedLayout = findViewById(R.id.monitoring);
        includedLayout.setVisibility(View.VISIBLE);
        monitored_data_btn = includedLayout.findViewById(R.id.monitored_data_btn);
        monitored_data_btn.setVisibility(View.VISIBLE);
        startScanForMonitoring = includedLayout.findViewById(R.id.startScanForMonitoring);
        startScanForMonitoring.setVisibility(View.VISIBLE);
        textViewForMonitoring = includedLayout.findViewById(R.id.textViewForMonitoring);
        monitoringScrollView = includedLayout.findViewById(R.id.monitoringScrollView);
        startScanForMonitoring.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // enable() returns before the adapter is on, so the scan below can start while the
                // adapter is still turning on.
                if (!isBTOn()) {
                    turnBTOn();
                }
                monitored_data_btn.setVisibility(View.GONE);
                textViewForMonitoring.setVisibility(View.GONE);
                monitoringScrollView.setVisibility(View.GONE);
                currentOperation = MONITORING;
                TX_ID = "FFFFFF";
                // 5 s window; the MONITORING check in mLeScanCallback ends it early at the first
                // spot at -65 dBm or stronger.
                startDeviceScan(5000);
            }
        });

        monitored_data_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(TX_ID)) {
                    if (!isBTOn()) {
                        turnBTOn();
                    }
                    getMonitoredData();
                } else {
                    Toast.makeText(OperatorOTAActivity.this, "please search for a charging spot before.", Toast.LENGTH_SHORT).show();
                }

            }
        });
    }

    /**
     * Wires the four main-menu buttons. In DIYUpgrade mode they are hidden and the firmware list
     * is fetched at once, so the flow goes straight to download and identification.
     */
    private void initMainView() {
        Button uninstallation_BTN = mainView.findViewById(R.id.uninstallation_BTN);
        Button reset_spot_BTN = mainView.findViewById(R.id.reset_spot_BTN);
        Button ota_BTN = mainView.findViewById(R.id.ota_BTN);
        Button monitoring_BTN = mainView.findViewById(R.id.monitoring_BTN);

        if (DIYUpgrade) {
            monitoring_BTN.setVisibility(View.GONE);
            uninstallation_BTN.setVisibility(View.GONE);
            ota_BTN.setVisibility(View.GONE);
            reset_spot_BTN.setVisibility(View.GONE);
            getFWVersionList();
        }

        monitoring_BTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMonitoringView();
            }
        });

        // Starts a 3 s INIT_PROCESS_UNINSTALL scan. itemScanned is cleared so that stopDeviceScan
        // reports not found unless this scan picks a spot.
        uninstallation_BTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isBTOn()) {
                    turnBTOn();
                }
                currentOperation = INIT_PROCESS_UNINSTALL;
                itemScanned = null;
                startDeviceScan(3000);

            }
        });

        // Same pattern as uninstall, using INIT_PROCESS_RESET; a found spot leads to the reset
        // confirmation dialog.
        reset_spot_BTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isBTOn()) {
                    turnBTOn();
                }
                currentOperation = INIT_PROCESS_RESET;
                itemScanned = null;
                startDeviceScan(3000);
            }
        });

        // Fetches the version list; the choose-file page then leads to download and the identify
        // page.
        ota_BTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFWVersionList();
            }
        });
    }

    /**
     * Creates the firmware directories once per install: Statics records success so later calls
     * skip the work, and a failure is only logged and tried again on the next call. Storage
     * permission is required, and checkPermissions may start a request instead.
     */
    private void createFirmwareDirectory() {     // prepare the firmware directory

        if ((storagePermission || checkPermissions()) && !Statics.fileDirectoriesCreated(this)) {
            Log.d(TAG, "Create firmware directory");
            if (File.createFileDirectories(this)) {
                Statics.setFileDirectoriesCreated(this);
            } else {
                Log.e(TAG, "Firmware directory creation failed");
            }
        }
    }


    /**
     * Fills the choose-file list from firmwareVersionsList, so getFWVersionList must have set that
     * list first. Tapping an entry stores it in versionChosen and downloads it.
     */
    private void initChooseOtaFile() {
        ListView chooseListView = chooseOtaFile.findViewById(R.id.chooseListView);

        chooseListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes the same list the adapter shows, so row i selects version i.
                versionChosen = firmwareVersionsList.getFiremwareVersionsList().get(position);
                getOtaFile(versionChosen);
            }
        });

        ArrayAdapter adapterFirmwareVersions = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, firmwareVersionsList.getFiremwareVersionsList());
        chooseListView.setAdapter(adapterFirmwareVersions);
    }

    /**
     * Looks up the progress-page views and resets the bar to 0 of 100; the flow-control handler
     * later writes percentages into it.
     */
    private void initOTAView() {
        ota_view_progressbar = otaView.findViewById(R.id.ota_view_progressbar);
        upload_ll = otaView.findViewById(R.id.upload_ll);
        dont_pick_tv = otaView.findViewById(R.id.dont_pick_tv);
        progressOTA_text = otaView.findViewById(R.id.progressOTA_text);
        progress_barOTA_text = otaView.findViewById(R.id.progress_barOTA_text);
        progress_barOTA_text.setText("");
        progress_barOTA = otaView.findViewById(R.id.progress_barOTA);
        progress_barOTA.setProgress(0);
        progress_barOTA.setMax(100);
    }

    /**
     * Resets the identify page to its before-scan state and wires its buttons. Start scanning and
     * rescan both run a 3.5 s INIT_PROCESS scan with TX_ID and the RSSI averages reset. Start
     * process asks the user to lift the phone before the command is sent.
     */
    private void initInstallSpotIdentifyTx() {


        install_spot_identify_tx_id_place_your_phone_TV = installSpotIdentifyTx.findViewById(R.id.install_spot_identify_tx_id_place_your_phone_TV);
        install_spot_identify_tx_id_place_your_phone_TV.setText("Please place the phone on the Charging Spot to start scanning");
        install_spot_identify_tx_id_scanning_TV = installSpotIdentifyTx.findViewById(R.id.install_spot_identify_tx_id_scanning_TV);
        install_spot_identify_tx_id_LL = installSpotIdentifyTx.findViewById(R.id.install_spot_identify_tx_id_LL);
        install_spot_identify_tx_id_charging_spot_found = installSpotIdentifyTx.findViewById(R.id.install_spot_identify_tx_id_charging_spot_found);
        install_spot_identify_tx_id_startScanning = installSpotIdentifyTx.findViewById(R.id.install_spot_identify_tx_id_startScanning);
        // The found-spot panel stays hidden until stopDeviceScan reports a spot.
        install_spot_identify_tx_id_LL.setVisibility(View.INVISIBLE);
        install_spot_identify_tx_id_startScanning.setVisibility(View.VISIBLE);
        install_spot_identify_tx_id_startScanning.setClickable(true);
        install_spot_identify_tx_id_startScanning.setEnabled(true);
        install_spot_identify_tx_id_charging_spot_found.setVisibility(View.GONE);

        install_spot_identify_tx_id_startProcess = installSpotIdentifyTx.findViewById(R.id.install_spot_identify_tx_id_startProcess);
        Button install_spot_identify_tx_id_Rescan = installSpotIdentifyTx.findViewById(R.id.install_spot_identify_tx_id_Rescan);

        install_spot_identify_tx_id_Rescan.setEnabled(true);
        install_spot_identify_tx_id_Rescan.setClickable(true);
        install_spot_identify_tx_id_startProcess.setEnabled(true);
        install_spot_identify_tx_id_startProcess.setClickable(true);

        install_spot_identify_tx_id_Rescan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignored while a scan runs, so two scans never share the timer. When Bluetooth is
                // off only turnBTOn runs, and its receiver starts the scan once the adapter
                // reports STATE_ON.
                if (!isScanning) {
                    if (!isBTOn()) {
                        turnBTOn();
                    } else {
                        progressBarScanning.setVisibility(View.VISIBLE);
                        install_spot_identify_tx_id_LL.setVisibility(View.INVISIBLE);
                        currentOperation = INIT_PROCESS;
                        TX_ID = "FFFFFF";
                        // Old averages are dropped so that a spot heard in an earlier scan cannot
                        // win this one.
                        averageRssiObjectHashMap.clear();
                        startDeviceScan(3500);
                    }
                }
            }

        });

        // Same behaviour as rescan; this button is shown before the first scan and again after a
        // flow ends.
        install_spot_identify_tx_id_startScanning.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isScanning) {
                    if (!isBTOn()) {
                        turnBTOn();
                    } else {
                        progressBarScanning.setVisibility(View.VISIBLE);
                        install_spot_identify_tx_id_LL.setVisibility(View.INVISIBLE);
                        currentOperation = INIT_PROCESS;
                        TX_ID = "FFFFFF";
                        averageRssiObjectHashMap.clear();
                        startDeviceScan(3500);
                    }
                }
            }

        });

        // Clears the shown id before the pick-up dialog, whose Ok sends the command.
        install_spot_identify_tx_id_startProcess.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                install_spot_identify_tx_id_scanning_TV.setText("");

                showDialogForPickUp();
            }
        });
    }

    /**
     * Asks the user to lift the phone off the spot. Ok moves to the OTA page and chooses the
     * command from what the identifying scan found. The dialog cannot be cancelled, so the flow
     * goes on only through Ok.
     */
    private void showDialogForPickUp() {
        if (!isFinishing())

        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Remove phone from the Charging Spot")
                    .setCancelable(false)
                    .setMessage("Take the phone away from Charging Spot. Make sure Charging Spot is clean from any objects")
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (!isBTOn()) {
                                turnBTOn();
                            }

                            // Flags from an earlier attempt are cleared so that stale state cannot
                            // steer this one.
                            isOtaReady = false;
                            isOTAerror = false;
                            isfromSofOTA = false;
                            updateVerification = false;
                            // From the identify page, showNext moves to the OTA progress page.
                            viewFlipper.showNext();
                            install_spot_identify_tx_id_startScanning.setVisibility(View.INVISIBLE);
                            install_spot_identify_tx_id_LL.setVisibility(View.INVISIBLE);
                            dont_pick_tv.setText("");
                            upload_ll.setVisibility(View.VISIBLE);

                            // A spot reporting firmware byte 42 with location "000000" first gets
                            // a ROUTING_INSTALLATION command with location "111111". The follow-up
                            // scan waits for that location, and stopDeviceScan then sends the OTA.
                            if (((itemScanned.getFirmwareVersion()) == ((byte) (42))) && (itemScanned.getLocationID().equalsIgnoreCase("000000"))) {
                                startAdvertising(TX_ID, "111111", ROUTING_INSTALLATION);
                            } else {
                                // A spot already advertising the downloaded firmware byte skips
                                // the upload and goes to ImageAlreadyInstalledActivity, after
                                // which killAll resets the flow.
                                if (!isAlreadyInstalled) {
                                    startAdvertising(TX_ID, itemScanned.getLocationID(), OTA);
                                } else {
                                    Intent intent = new Intent(OperatorOTAActivity.this, ImageAlreadyInstalledActivity.class);
                                    intent.putExtra("txID", itemScanned.getPreTxid() + TX_ID);
                                    startActivity(intent);

                                    killAll();
                                    if (DIYUpgrade) {
                                        // Clears the retry and flow state so the next spot starts
                                        // fresh on the identify page.
                                        retryAttempt = 0;
                                        tempResetCounter = 0;
                                        isOtaReady = false;
                                        isShown = false;
                                        currentOperation = 0;
                                        updateVerification = false;
                                        isOtaReady = false;
                                        isShown = false;
                                        configurationIndex = 0;
                                        isShown = false;
                                        install_spot_identify_tx_id_charging_spot_found.setVisibility(View.GONE);
                                        install_spot_identify_tx_id_startScanning.setVisibility(View.VISIBLE);
                                        install_spot_identify_tx_id_LL.setVisibility(View.GONE);
                                        viewFlipper.setDisplayedChild(1);
                                    } else {
                                        viewFlipper.setDisplayedChild(0);
                                    }

                                }
                            }
                            dialog.dismiss();
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Shown when no scan confirmed RESET_ACTIVE_CONFIGURATION. It asks for a power cycle and
     * closes the activity on Ok.
     */
    private void showDialogResetSpotManually() {
        if (!isFinishing())

        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Manual reset is required")
                    .setCancelable(false)
                    .setIcon(R.drawable.attention)
                    .setMessage("Please disconnect and reconnect the Charging Spot from the power source ")
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            OperatorOTAActivity.this.finish();
                            dialog.dismiss();

                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Returns true only when both location and storage are granted. The first call that finds both
     * granted also sets up the screens. Otherwise it starts one request, after a rationale dialog
     * when the system asks for one, returns false and leaves the rest to
     * onRequestPermissionsResult.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean checkPermissions() {
        boolean result = false;
        if (permissionsOK) {
            result = true;
        } else if (!permissionRequestPending) {
            // Coarse location is needed for BLE scan results on Android 6.0 and later, and storage
            // is required by createFirmwareDirectory.
            locationPermission = checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            storagePermission = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            permissionsOK = locationPermission && storagePermission;
            if (!permissionsOK) {
                permissionRequestPending = true;
                String[] permissions = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                for (String perm : permissions) {
                    // The first permission that needs a rationale shows a single dialog whose Ok
                    // requests both; the method returns at once so only one request is made.
                    if (shouldShowRequestPermissionRationale(perm)) {
                        Log.d(TAG, "Showing permission rationale for " + perm);
                        new AlertDialog.Builder(this).setTitle("Permission Request").setCancelable(false).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Log.d(TAG, "Requesting permissions");
                                requestPermissions(permissions, PERMISSION_REQUEST);
                            }
                        }).show();
                        return result;
                    }
                }
                Log.d(TAG, "Requesting permissions");
                requestPermissions(permissions, PERMISSION_REQUEST);
                return result;
            } else {
                Log.d(TAG, "All permissions granted");
                // Both permissions were already granted, so setup happens here rather than in
                // onRequestPermissionsResult.
                createFirmwareDirectory();
                initMainView();
                initialize();
                viewFlipper.setDisplayedChild(0);
                result = true;
            }
        }
        return result;
    }

    /**
     * Setup runs only when every requested permission was granted. A denied storage permission
     * shows a dialog that closes the activity when dismissed.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Android delivers empty result arrays when a request is cancelled; such a result is
        // ignored, and permissionRequestPending stays true.
        if (requestCode == PERMISSION_REQUEST && grantResults.length > 0) {
            permissionRequestPending = false;
            boolean granted = true;
            boolean shouldExit = false;
            for (int i = 0; i < permissions.length; i++) {
                Log.d(TAG, "Permission " + permissions[i] + (grantResults[i] == PackageManager.PERMISSION_GRANTED ? " granted" : " denied"));
                // granted turns false at the first denial and stays false for the rest of the
                // loop.
                if (granted && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    granted = true;
                } else {
                    granted = false;
                }
                if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    storagePermission = grantResults[i] == PackageManager.PERMISSION_GRANTED;
                    if (!shouldExit) {
                        if (!storagePermission) {
                            shouldExit = true;
                        } else {
                            shouldExit = false;
                        }
                    }
                } else if (permissions[i].equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    locationPermission = grantResults[i] == PackageManager.PERMISSION_GRANTED;
                }
            }
            // Directories are created whenever storage was granted, even if location was not.
            if (storagePermission) {
                createFirmwareDirectory();
            }
            if (granted) {
                Log.d(TAG, "All permissions granted");
                permissionsOK = true;
                initMainView();
                initialize();
                viewFlipper.setDisplayedChild(0);
            } else if (shouldExit) {
                Log.e(TAG, "Missing required permission");
                new AlertDialog.Builder(this).setTitle("Permission Denied").setPositiveButton(android.R.string.ok, null).setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        OperatorOTAActivity.this.finish();
                    }
                }).show();
            }
        }
    }

    /**
     * Called after each scan. On Android 6.0 and later, BLE scans return nothing while location
     * services are off. So when no device was found and LOCATION_MODE reads 0 (off), it offers the
     * system location settings, at most once per activity instance.
     */
    private void checkLocationServices() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (scannedDevices.isEmpty()
                    && Settings.Secure.getInt(getContentResolver(), Settings.Secure.LOCATION_MODE, 0) == 0) {
                Log.d(TAG, "Location services disabled");
                if (!displayedLocationServicesInfo) {
                    displayedLocationServicesInfo = true;
                    new AlertDialog.Builder(this).setTitle("Location Services Disabled")
                            .setPositiveButton("ENABLE", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, null).show();
                }
            }
        }

    }

    /**
     * Starts one timed scan. The start button is disabled, result collections are cleared, the
     * scanner starts, and scanTimer is posted to end the scan after millisDelay unless a success
     * check calls stopDeviceScan first. Nothing happens until location permission is granted.
     */
    private synchronized void startDeviceScan(int millisDelay) {

        if (locationPermission || checkPermissions()) {
            try {
                // The identify page may not be set up yet, since monitoring, reset and uninstall
                // start from the main menu, so a failure here is only logged.
                install_spot_identify_tx_id_startScanning.setClickable(false);
                install_spot_identify_tx_id_startScanning.setEnabled(false);
            } catch (Exception e) {
                e.printStackTrace();
            }

            progressBarScanning.setVisibility(View.VISIBLE);
            isScanning = true;
            // averageRssiObjectHashMap is not cleared here; the callers of INIT_PROCESS scans
            // clear it themselves.
            bluetoothDeviceList.clear();
            scannedDevices.clear();
            scanItems.clear();
            Log.d(TAG, "Start scanning");
            // While the adapter has no LE scanner this start does nothing, yet scanTimer below
            // still fires and ends the scan.
            scannerApi.startScanning();
            // Stop the scan after a predefined scan period
            handler.postDelayed(scanTimer, millisDelay);
        }
    }


    /**
     * Central failure handler. After a retried OTA fails again, it sends
     * RESET_ACTIVE_CONFIGURATION without asking. Otherwise it builds one dialog: Retry resends the
     * same command with the configuration index raised by one, and Cancel resets the flow. isShown
     * blocks a second dialog while one is open.
     */
    public void showAlertDialogRetry() {
        if (!isFinishing() && !isShown) {
            // retryAttempt counts Retry presses for OTA. The first failure asks, the failure after
            // a retry goes straight to the configuration reset, and the counter returns to 0 so
            // that the next failure asks again.
            if ((currentOperation == OTA) && (retryAttempt >= 1)) {
                startAdvertising(TX_ID, itemScanned.getLocationID(), RESET_ACTIVE_CONFIGURATION);
                retryAttempt = 0;
            } else {

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                isShown = true;
                // Operations without a case here, such as ROUTING_INSTALLATION or
                // RESET_ACTIVE_CONFIGURATION, get a dialog with only the Cancel button and no
                // title or message.
                switch (currentOperation) {
                    case OTA:
                        builder.setTitle("Charging Spot upgrade failed ");
                        builder.setMessage("Click Retry to try again or Cancel to return to main menu");

                        builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The index rises by one here and by three more in
                                // startAdvertising.
                                configurationIndex++;
                                retryAttempt++;

                                isOtaReady = false;
                                isShown = false;
                                updateVerification = false;
                                startAdvertising(TX_ID, itemScanned.getLocationID(), OTA);
                                isOTAerror = false;
                                dialog.dismiss();
                                isShown = false;
                            }
                        });
                        break;
                    case UNINSTALLATION:
                        Utils.writeLogToFile(this, "UNINSTALLATION Failed");
                        builder.setTitle("uninstallation  failed");
                        builder.setMessage("Choose Retry to try  again or Cancel  to abort and return to charging spot details page");

                        builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                configurationIndex++;
                                startAdvertising(TX_ID, itemScanned.getLocationID(), UNINSTALLATION);
                                dialog.dismiss();
                                isShown = false;
                            }
                        });
                        break;
                    case RESET_SPOT:
                        Utils.writeLogToFile(this, "RESET_SPOT Failed");
                        builder.setTitle("reset spot  failed");
                        builder.setMessage("Choose Retry to try  again or Cancel  to abort and return to charging spot details page");

                        builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                configurationIndex++;

                                startAdvertising(TX_ID, itemScanned.getLocationID(), RESET_SPOT);
                                dialog.dismiss();
                                isShown = false;
                            }
                        });
                        break;
                }

                // Cancel returns DIYUpgrade users to the identify page (child 1) and others to the
                // main menu. It clears every counter and flag, so the next attempt starts from the
                // spot's advertised configuration.
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (DIYUpgrade) {
                            install_spot_identify_tx_id_charging_spot_found.setVisibility(View.GONE);
                            install_spot_identify_tx_id_startScanning.setVisibility(View.VISIBLE);
                            install_spot_identify_tx_id_LL.setVisibility(View.GONE);
                            viewFlipper.setDisplayedChild(1);
                        } else {
                            viewFlipper.setDisplayedChild(0);
                        }
                        retryAttempt = 0;
                        tempResetCounter = 0;
                        isOtaReady = false;
                        isShown = false;
                        currentOperation = 0;
                        updateVerification = false;
                        isOtaReady = false;
                        isShown = false;
                        configurationIndex = 0;
                        isShown = false;
                        dialog.dismiss();

                    }
                });


                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }
    }

    /**
     * Shown after the new firmware is confirmed. Ok rebuilds the pages and Bluetooth objects for
     * another spot and shows child 1: the choose-file page, or in DIYUpgrade mode the identify
     * page, where the same version is downloaded again. No closes the activity.
     */
    public void showAlertOtaAgain() {
        if (!isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // isShown also keeps showAlertDialogRetry from opening while this dialog is up.
            isShown = true;
            builder.setTitle("OTA SUCCESS");
            builder.setMessage("do you want to start again with another spot? ");
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    isOtaReady = false;
                    isOTAerror = false;
                    isfromSofOTA = false;
                    isShown = false;
                    progressOTA_text.setText("Uploading File: ");
                    updateVerification = false;
                    isAlreadyInstalled = false;
                    if (!DIYUpgrade) {
                        initChooseOtaFile();
                    } else {
                        getOtaFile(versionChosen);
                    }
                    initInstallSpotIdentifyTx();
                    initOTAView();
                    initialize();
                    viewFlipper.setDisplayedChild(1);
                    dialog.dismiss();
                }
            });

            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    OperatorOTAActivity.this.finish();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Confirms the reset of the spot found by the INIT_PROCESS_RESET scan; Reset sends RESET_SPOT
     * with the index raised by one.
     */
    public void showResetSpot() {
        if (!isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Reset Spot");
            builder.setMessage("spot found: " + itemScanned.getTxid());
            builder.setPositiveButton("Reset", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    configurationIndex++;
                    startAdvertising(TX_ID, itemScanned.getLocationID(), RESET_SPOT);
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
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
     * Confirms the uninstall of the spot found by the INIT_PROCESS_UNINSTALL scan; Uninstall sends
     * UNINSTALLATION with the index raised by one.
     */
    public void showUninstallSpot() {
        if (!isFinishing()) {
            String fullTxId = itemScanned.getPreTxid() + TX_ID;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Uninstall Charging Spot");
            builder.setMessage("Spot ID found: " + fullTxId);
            builder.setPositiveButton("Uninstall", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    configurationIndex++;
                    startAdvertising(TX_ID, itemScanned.getLocationID(), UNINSTALLATION);
                    dialog.dismiss();
                }
            });

            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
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
     * Builds the command packet for forWhat and hands it to BleTransmitService; the result arrives
     * in onTransmitFailed or onTransmitSuccessfullyStarted. currentOperation is set first, so even
     * a send that is turned down changes how later scan results and timers are handled.
     */
    private synchronized void startAdvertising(String txid, String locId, int forWhat) {

        Log.d(TAG, "First check for proper broadcast conditions");
        currentOperation = forWhat;

        // Bluetooth must be available and enabled, otherwise ask to enable it and close
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            //Verify ble support
            if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                // Without BLE or multiple-advertisement support no command can be sent at all, so
                // the activity closes.
                Log.e(TAG, "Cannot broadcast, No BLE support!");
                Toast.makeText(this, "No LE Support.", Toast.LENGTH_SHORT).show();
                finish();
            }
            //Verify advertising support
            else if (!mBluetoothAdapter.isMultipleAdvertisementSupported()) {
                Log.e(TAG, "Cannot broadcast, No Advertising Support!");
                Toast.makeText(this, "No Advertising Support.", Toast.LENGTH_SHORT).show();
                finish();
            }
            // Verify bluetooth device existence
            else if (itemScanned.getBluetoothDevice() == null) {
                // With no device to reach, the user gets a toast and nothing is sent; no retry
                // dialog follows.
                Log.e(TAG, "No point in broadcast if no client around");
                Toast.makeText(this, "Peripheral Advertise Failed. BluetoothDevice == null", Toast.LENGTH_SHORT).show();
            }
            //Continue advertising
            else {

                //Cancel discovery
                if (mBluetoothAdapter != null)
                {
                    // cancelDiscovery stops classic device discovery; the BLE scanner is stopped
                    // separately through scannerApi.
                    Log.d(TAG, "Stop current scan, if any");
                    mBluetoothAdapter.cancelDiscovery();
                }

                //Set up BLE Advertiser Data
                Log.d(TAG, "Set bytes array to broadcast by current state");
                // OTA, RESET_SPOT and RESET_ACTIVE_CONFIGURATION fill the configuration fields
                // with bytes 2, 1 and 8. UNINSTALLATION and ROUTING_INSTALLATION fill the routing
                // fields with commands 2 and 3 and no configuration byte.
                AdvertisingPacket ap = new AdvertisingPacket();
                ap.setTxid(txid);
                switch (forWhat) {
                    case OTA:
                        Utils.writeLogToFile(this, "OTA  started.");
                        ap.setLocationId(locId);
                        ap.setByteForConfiguration((byte) 2);
                        ap.setSurfaceAndSpotNumber(surfaceNumber, spotNumber);
                        Log.d("test", "OTA");

                        break;
                    case UNINSTALLATION:
                        Utils.writeLogToFile(this, "Charging spot UNINSTALLATION ");

                        ap.setRoutingLocationId(locId);
                        ap.setByteForConfigurationNone();
                        ap.setRoutingOperationComand((byte) 2);

                        Log.d("test", "UNINSTALLATION");
                        break;
                    case RESET_SPOT:
                        // Saved before sending so that the RESET_SPOT scan can wait for the
                        // counter to rise by one.
                        tempResetCounter = itemScanned.getResetCounter();
                        Utils.writeLogToFile(this, "RESET_SPOT started.");
                        ap.setLocationId(locId);
                        ap.setByteForConfiguration((byte) 1);
                        Log.d("test", "RESET_SPOT");

                        break;
                    case ROUTING_INSTALLATION:
                        ap.setRoutingLocationId(locId);
                        ap.setByteForConfigurationNone();
                        ap.setRoutingOperationComand((byte) 3);

                        Log.d("test", "ROUTING_INSTALLATION");
                        break;
                    case RESET_ACTIVE_CONFIGURATION:
                        Utils.writeLogToFile(this, "RESET ACTIVE CONFIGURATION  started." + "Surface " + surfaceNumber + ", Spot# " + spotNumber);
                        ap.setLocationId(locId);
                        ap.setByteForConfiguration((byte) 8);
                        ap.setSurfaceAndSpotNumber(surfaceNumber, spotNumber);
                        Log.d("test", "OTA");

                        break;
                }

                // Example: advertised configuration 5 with pick-up Ok for OTA (no +1) sends 8.
                // RESET_ACTIVE_CONFIGURATION always sends 0xFFFF with its flag set.
                if (forWhat == RESET_ACTIVE_CONFIGURATION) {
                    configurationIndex = 0xFFFF;
                } else {
                    configurationIndex = configurationIndex + 3;
                }
                ap.setActiveConfiguration(configurationIndex, forWhat == RESET_ACTIVE_CONFIGURATION ? true : false);
                Log.d("test", "activeconfig SEND :  " + configurationIndex);

                // Routing commands use the routing packet layout and all others the configuration
                // layout; this choice must match the fields filled above.
                byte[] apba = null;
                if (currentOperation == UNINSTALLATION || currentOperation == ROUTING_INSTALLATION) {
                    apba = ap.getRoutingPacket();
                } else {
                    apba = ap.getConfigurationPacket();
                }

                //set up the intent transmit service
                bleTransmitResultReceiver = new BleTransmitResultReceiver(new Handler());
                // A new receiver, tied to a Handler created just above, is made for each
                // transmission; onStop detaches this activity from it and onStart reattaches it.
                bleTransmitResultReceiver.setCallbackReceiver(this);
                final Intent advIntent = new Intent(this, BleTransmitService.class);
                // 2,500,000,000 ns is a 2.5 s transmit window, passed as a long.
                advIntent.putExtra("timeout_nanosec_for_trnsmit", 2500000000L);
                advIntent.putExtra("uuids_data", apba);

                advIntent.putExtra("callback_receiver", bleTransmitResultReceiver);

                BleTransmitService.enqueueWork(this, advIntent);
            }
        } else {
            // With Bluetooth off or missing, the system enable dialog opens and this activity
            // finishes.
            Log.e(TAG, "Cannot broadcast, BLE is not available!");
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivity(enableBtIntent);
            finish();
        }
    }


    /**
     * Detaches the callback so that any later result is ignored, then hands off to the retry
     * handling for the current operation.
     */
    @Override
    public void onTransmitFailed(int errorCode) {
        bleTransmitResultReceiver.setCallbackReceiver(null);
        Log.d("test", "****onStartFailure******");
        Log.w(TAG, "Peripheral Advertise Failed: " + errorCode);

        showAlertDialogRetry();

    }

    /**
     * After a 3 s delay, OTA connects to the spot over GATT with a 10 s timeout armed. Every other
     * command starts a 10 s scan, in which the check for that operation in mLeScanCallback looks
     * for the spot's changed state.
     */
    @Override
    public void onTransmitSuccessfullyStarted() {
        bleTransmitResultReceiver.setCallbackReceiver(null);
        Log.d("test", "****START ADVERTISING******");
        Log.i(TAG, "Peripheral Advertise Started.");
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                if (currentOperation == OTA) {
                    // autoConnect false asks for a direct connection; the outcome arrives in
                    // mGattCallback.onConnectionStateChange.
                    mBluetoothGatt = itemScanned.getBluetoothDevice().connectGatt(OperatorOTAActivity.this, false, mGattCallback);
                    // Once connected, the callbacks replace this 10 s timeout with shorter ones.
                    handlerGattConnectionTimeOut.postDelayed(gattConnectionTimeOut, 10000);
                } else {
                    startDeviceScan(10000);
                }
            }
        }, 3000);
    }


    /**
     * Fetches the available firmware versions with the stored token. In DIYUpgrade mode the
     * download starts only when the list has exactly one entry; otherwise nothing follows after
     * the spinner hides. Outside DIYUpgrade mode the pages are set up and the choose-file page
     * (child 1) is shown.
     */
    private void getFWVersionList() {
        if (!((InstallerAppApplication) getApplication()).isNetworkAvailable()) {
            Toast.makeText(this, "Please check your internet connection, and try again", Toast.LENGTH_SHORT).show();
        } else {
            progressBarScanning.setVisibility(View.VISIBLE);
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            String token = sharedPreferences.getString("token", "");
            if (token.equals("")) {
                progressBarScanning.setVisibility(View.GONE);
                Toast.makeText(this, "token not valid", Toast.LENGTH_SHORT).show();
            } else {
                HashMap<String, String> stringStringHashMap = new HashMap<>();
                Call<FiremwareVersionsList> call = ((InstallerAppApplication) getApplication()).getApiInterface().getFWVersionsList(token, stringStringHashMap);
                call.enqueue(new Callback<FiremwareVersionsList>() {
                    @Override
                    public void onResponse(Call<FiremwareVersionsList> call, Response<FiremwareVersionsList> response) {
                        progressBarScanning.setVisibility(View.GONE);
                        if (response.isSuccessful()) {
                            firmwareVersionsList = response.body();
                            if (DIYUpgrade) {
                                if (firmwareVersionsList != null && firmwareVersionsList.getFiremwareVersionsList().size() == 1)
                                {
                                    versionChosen = firmwareVersionsList.getFiremwareVersionsList().get(0);
                                    getOtaFile(versionChosen);
                                    initInstallSpotIdentifyTx();
                                    initOTAView();
                                    initialize();
                                }
                            } else {
                                initChooseOtaFile();
                                initInstallSpotIdentifyTx();
                                initOTAView();
                                initialize();
                                viewFlipper.setDisplayedChild(1);
                            }
                        } else {
                            // A response that is not successful is turned into a message from its
                            // status code.
                            String error = ApiErrorHandling.formatErrorToText(response.code());
                            Toast.makeText(OperatorOTAActivity.this, error, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<FiremwareVersionsList> call, Throwable t) {
                        progressBarScanning.setVisibility(View.GONE);
                        Toast.makeText(OperatorOTAActivity.this, "Please check your internet connection, and try again", Toast.LENGTH_SHORT).show();
                        call.cancel();
                    }
                });

            }
        }
    }

    /**
     * The dialog cannot be cancelled, so the user can only retry the download of versionChosen;
     * each new failure opens another copy of it.
     */
    public void showGetOtaFileError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("download file error");
        builder.setCancelable(false);
        builder.setMessage("for the ota update need to redownload the file please click Try again");
        builder.setPositiveButton("Try again", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getOtaFile(versionChosen);
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Downloads the firmware named version in the background. Back on the main thread it registers
     * the file with bluetoothManager and moves to the identify page: showNext from the choose-file
     * page, or child 1 in DIYUpgrade mode. A failed download or an unreadable file leads to
     * showGetOtaFileError.
     */
    private void getOtaFile(final String version) {

        progressBarScanning.setVisibility(View.VISIBLE);
        (new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                final boolean[] isOk = new boolean[1];
                // The version string is appended to a fixed base address, so it must be usable as
                // a path segment.
                String url = "https://download.vendor.example/download2/CS/FW/" + version;
                isOk[0] = Utils.writeResponseBodyToDisk(TAG, url, version);
                OperatorOTAActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBarScanning.setVisibility(View.GONE);
                        if (isOk[0]) {
                            //init ota function
                            filename = version;
                            bluetoothManager.setFileName(filename);
                            try {
                                // File.getByFileName reads the saved file; an IOException shows
                                // the error dialog and leaves the current page as it is.
                                bluetoothManager.setFile(File.getByFileName(filename));
                            } catch (IOException e) {
                                e.printStackTrace();
                                showGetOtaFileError();
                                return;
                            }
                            install_spot_identify_tx_id_place_your_phone_TV.setText("Place your phone on the Charging Spot");
                            if (DIYUpgrade) {
                                viewFlipper.setDisplayedChild(1);
                            } else {
                                viewFlipper.showNext();
                            }
                        } else {
                            showGetOtaFileError();
                        }
                    }
                });
                Log.d(TAG, "file download was a success? " + isOk[0]);
                return null;
            }
        }).execute();
    }


    /**
     * Reattaches the transmit callback that onStop detached, and tries to turn Bluetooth on
     * whenever the activity becomes visible.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (bleTransmitResultReceiver != null) {
            bleTransmitResultReceiver.setCallbackReceiver(this);
        }

        if (!isBTOn()) {
            turnBTOn();
        }
    }

    /**
     * Registers the state receiver and asks the adapter to enable itself; the receiver acts when
     * STATE_ON arrives. Does nothing on devices without an adapter.
     */
    protected void turnBTOn() {
        if (BluetoothAdapter.getDefaultAdapter() != null) {
            IntentFilter btStateChangedIntentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            registerReceiver(btStateChangedReceiver, btStateChangedIntentFilter);
            BluetoothAdapter.getDefaultAdapter().enable();
        }
    }

    protected boolean isBTOn() {
        // False both when there is no adapter and when it is off.
        return (BluetoothAdapter.getDefaultAdapter() != null) && BluetoothAdapter.getDefaultAdapter().isEnabled();
    }

    /**
     * Detaches the transmit callback, uploads any pending log and unregisters the state receiver.
     * Unregistering a receiver that is not registered throws, and that exception is caught.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (bleTransmitResultReceiver != null) {
            bleTransmitResultReceiver.setCallbackReceiver(null);
        }

        uploadLogFile();
        if (btStateChangedReceiver != null) {
            try {
                unregisterReceiver(btStateChangedReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


    }

    /**
     * Stops all work on the current spot. Flags and counters are cleared, timers cancelled and the
     * scanner stopped, the GATT link is refreshed, disconnected and closed, and the identify page
     * controls are re-enabled. Each stage has its own try, so a null GATT client or an unset view
     * does not block the next stage.
     */
    private void killAll() {
        try {

            retryAttempt = 0;
            configurationIndex = 0;
            isAlreadyInstalled = false;
            isScanning = false;
            isOtaReady = false;
            isShown = false;
            updateVerification = false;
            isOTAerror = false;

            try {
                // removeCallbacksAndMessages(null) also drops the delayed scan checks posted from
                // mLeScanCallback, not only scanTimer.
                handler.removeCallbacks(scanTimer);
                handler.removeCallbacksAndMessages(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.e(TAG, "Stop scanning");
            scannerApi.stopScanning();


        } catch (Exception e) {
            e.printStackTrace();
        }


        try {
            bluetoothManager.refresh(mBluetoothGatt);
            mBluetoothGatt.disconnect();
            mBluetoothGatt.close();
            isDisconnectFromApp = true;
        } catch (Exception e) {
            e.printStackTrace();
        }


        // close is called again so the client is released even when refresh or disconnect above
        // threw before reaching it.
        try {
            mBluetoothGatt.close();
            isDisconnectFromApp = true;

        } catch (Exception e) {
            e.printStackTrace();
        }


        try {

            install_spot_identify_tx_id_startScanning.setVisibility(View.GONE);
            install_spot_identify_tx_id_startScanning.invalidate();
            install_spot_identify_tx_id_charging_spot_found.setText("");
            install_spot_identify_tx_id_scanning_TV.setText("");
            install_spot_identify_tx_id_startScanning.setClickable(true);
            install_spot_identify_tx_id_startScanning.setEnabled(true);
            install_spot_identify_tx_id_startProcess.setClickable(true);
            install_spot_identify_tx_id_startProcess.setEnabled(true);
            install_spot_identify_tx_id_startScanning.setVisibility(View.VISIBLE);
            install_spot_identify_tx_id_LL.setVisibility(View.GONE);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Back is ignored while the scanning spinner is visible. Otherwise currentOperation becomes
     * -1, which no handler matches, everything is torn down as in killAll, and navigation steps
     * back one page.
     */
    @Override
    public void onBackPressed() {
        if (progressBarScanning != null && progressBarScanning.getVisibility() == View.VISIBLE) {


        } else {

            currentOperation = -1;
            try {
                killAll();


                isAlreadyInstalled = false;
                isScanning = false;
                isOtaReady = false;
                isShown = false;
                updateVerification = false;
                isOTAerror = false;

                try {
                    handler.removeCallbacks(scanTimer);
                    handler.removeCallbacksAndMessages(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Log.e(TAG, "Stop scanning");
                scannerApi.stopScanning();


            } catch (Exception e) {
                e.printStackTrace();
            }


            try {
                bluetoothManager.refresh(mBluetoothGatt);
                mBluetoothGatt.disconnect();
                mBluetoothGatt.close();
                isDisconnectFromApp = true;
            } catch (Exception e) {
                e.printStackTrace();
            }


            try {
                mBluetoothGatt.close();
                isDisconnectFromApp = true;

            } catch (Exception e) {
                e.printStackTrace();
            }


            try {

                install_spot_identify_tx_id_startScanning.setClickable(true);
                install_spot_identify_tx_id_startScanning.setEnabled(true);
                install_spot_identify_tx_id_startProcess.setClickable(true);
                install_spot_identify_tx_id_startProcess.setEnabled(true);
                install_spot_identify_tx_id_startScanning.setVisibility(View.VISIBLE);
                install_spot_identify_tx_id_LL.setVisibility(View.GONE);

            } catch (Exception e) {
                e.printStackTrace();
            }


            // In DIYUpgrade mode there is no choose-file page, so back from the identify page
            // (child 1) closes the activity instead of revealing the hidden main menu.
            if (viewFlipper.getDisplayedChild() == 0) {
                super.onBackPressed();
            } else if (DIYUpgrade) {
                if (viewFlipper.getDisplayedChild() == 1) {
                    this.finish();
                } else {
                    viewFlipper.showPrevious();
                }
            } else {
                viewFlipper.showPrevious();
            }
        }
    }

    /**
     * Sends the local log file to the server with the spot's location id and token, and deletes it
     * only after a successful response. With no log, no token or no located spot it does nothing,
     * and a network failure keeps the file for the next onStop.
     */
    private void uploadLogFile() {
        if (Utils.getLogFile(this).length() != 0) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

            String token = sharedPreferences.getString("token", "");
            if (token.equals("") || (itemScanned == null) || TextUtils.isEmpty(itemScanned.getLocationID())) {

            } else {
                HashMap<String, String> stringStringHashMap = new HashMap<>();
                stringStringHashMap.put("LOCATION_ID", itemScanned.getLocationID());
                stringStringHashMap.put("TOKEN", token);

                RequestBody requestBody = null;

                try {
                    InputStream in = new FileInputStream(Utils.getLogFile(this));
                    byte buf[] = new byte[in.available()];
                    //noinspection StatementWithEmptyBody
                    while (in.read(buf) != -1)
                        ;
                    in.close();
                    requestBody = RequestBody.create(MediaType.parse("application/octet-stream"), buf);
                } catch (FileNotFoundException e1) {
                    e1.printStackTrace();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }

                Call<ResponseBody> call = ((InstallerAppApplication) getApplication()).getApiInterface().uploadLog("https://download.vendor.example/v1/installer_upload_log", stringStringHashMap, requestBody);
                call.enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        if (response.isSuccessful()) {
                            Utils.deleteLogFile(OperatorOTAActivity.this);
                        } else {
                            String error = ApiErrorHandling.formatErrorToText(response.code());
                            Toast.makeText(OperatorOTAActivity.this, error, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                    }
                });
            }
        }

    }

    /**
     * Writes the 12-byte upload header to the OTA details characteristic. Bytes 4 to 6 hold the
     * image size in little-endian order, bytes 8 and 9 hold the file's two firmware bytes, and the
     * rest are zero. Called from the flow-control handler until the spot accepts the upload.
     */
    private void sendOta() {
        try {
            Thread.sleep(50);

            byte[] ota_array = new byte[12];
            ota_array[0] = (byte) 0;
            ota_array[1] = (byte) 0;
            ota_array[2] = (byte) 0;
            ota_array[3] = (byte) 0;


            try {
                fileSize = File.getByFileName(filename).getFileSize();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Example: 70,000 bytes = 0x011170 gives 0x70, 0x11, 0x01. Sizes above 16,777,215
            // would lose their top bits in three bytes.
            byte[] imgSizeBytes = new byte[]{(byte) (fileSize & 0xFF), // 1st byte
                    (byte) ((fileSize >> 8) & 0xFF), // 2nd byte
                    (byte) ((fileSize >> 16) & 0xFF)// 3rd byte
            };

            byte[] versionBytes = new byte[]
                    {
                            File.getByFileName(filename).getFirstFW(), // first fw
                            File.getByFileName(filename).getSecondFW(), // second fw
                    };
            // Kept for the verification scan after the upload, which waits for the spot to
            // advertise this byte.
            otaFirmwareVersion = File.getByFileName(filename).getSecondFW();

            ota_array[4] = imgSizeBytes[0];
            ota_array[5] = imgSizeBytes[1];
            ota_array[6] = imgSizeBytes[2];
            ota_array[7] = (byte) 0;
            ota_array[8] = versionBytes[0];
            ota_array[9] = versionBytes[1];
            ota_array[10] = 0;
            ota_array[11] = (byte) 0;

            // Android allows one pending GATT operation at a time; by the time a flow-control
            // notification arrives, both descriptor writes have completed.
            final BluetoothGattCharacteristic characteristicOTA = mBluetoothGatt.getService(Statics.SPOTA_SERVICE_UUID).getCharacteristic(Statics.OTA_DETAILS_UUID);
            characteristicOTA.setValue(ota_array);
            mBluetoothGatt.writeCharacteristic(characteristicOTA);

        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Bytes 1 and 2 of the latest OTA details notification, holding the packet offset passed to
     * updateOffset.
     */
    byte[] fromPacketArray;

    /**
     * Created in initialize and passed to connectGatt in onTransmitSuccessfullyStarted.
     */
    BluetoothGattCallback mGattCallback;

    private synchronized void stopAllScanning() {
        isScanning = false;
        isOtaReady = false;
        isShown = false;
        updateVerification = false;
        isOTAerror = false;
        try {
            handler.removeCallbacks(scanTimer);
            handler.removeCallbacksAndMessages(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.e(TAG, "Stop scanning");
        scannerApi.stopScanning();
    }

    /**
     * Ends a running scan and carries out its result for currentOperation. It shows what was found
     * (MONITORING, INIT_PROCESS), asks for confirmation (reset, uninstall), or moves to the next
     * stage after a command. Success checks in mLeScanCallback and scanTimer both call it, and the
     * isScanning guard lets only the first call act.
     */
    private synchronized void stopDeviceScan() {

        if (isScanning) {
            progressBarScanning.setVisibility(View.GONE);
            isScanning = false;
            try {
                handler.removeCallbacks(scanTimer);
                handler.removeCallbacksAndMessages(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.e(TAG, "Stop scanning");
            scannerApi.stopScanning();
            checkLocationServices();
            if (currentOperation == MONITORING) {
                textViewForMonitoring.setVisibility(View.VISIBLE);
                // Found means TX_ID has changed from the "FFFFFF" set before the scan to a
                // non-empty id of at most six characters.
                if (TX_ID.length() <= 6 && !TX_ID.equalsIgnoreCase("FFFFFF") && !TX_ID.isEmpty()) {
                    monitored_data_btn.setVisibility(View.VISIBLE);
                    String fullTxId = itemScanned.getPreTxid() + TX_ID;
                    textViewForMonitoring.setText("ID: " + fullTxId.toUpperCase());
                } else {
                    startScanForMonitoring.setVisibility(View.VISIBLE);
                    textViewForMonitoring.setText("Charging Spot not found please try again");
                }
            } else if (currentOperation == INIT_PROCESS_RESET) {
                // The menu button cleared itemScanned before this scan, so null means no spot
                // passed the -65 dBm check.
                if ((itemScanned == null) || (itemScanned.getLocationID() == null)) {
                    Toast.makeText(this, "Charging Spot not found please try again", Toast.LENGTH_SHORT).show();
                } else {
                    showResetSpot();
                }

            } else if (currentOperation == INIT_PROCESS_UNINSTALL) {

                if ((itemScanned == null) || (itemScanned.getLocationID() == null)) {
                    Toast.makeText(this, "Charging Spot not found please try again", Toast.LENGTH_SHORT).show();
                } else {
                    showUninstallSpot();
                }

            } else if (currentOperation == INIT_PROCESS) {
                progressBarScanning.setVisibility(View.GONE);
                install_spot_identify_tx_id_scanning_TV.setVisibility(View.VISIBLE);
                install_spot_identify_tx_id_charging_spot_found.setVisibility(View.VISIBLE);
                if (TX_ID.length() <= 6 && !TX_ID.equalsIgnoreCase("FFFFFF") && !TX_ID.isEmpty())
                {
                    install_spot_identify_tx_id_startScanning.setVisibility(View.GONE);
                    install_spot_identify_tx_id_startScanning.invalidate();
                    install_spot_identify_tx_id_charging_spot_found.setText("Charging Spot found");
                    install_spot_identify_tx_id_LL.setVisibility(View.VISIBLE);
                    install_spot_identify_tx_id_charging_spot_found.setTextColor(getResources().getColor(R.color.green));
                    // The prefix is added only when the spot advertised one.
                    String fullTxId = TX_ID;
                    if (!TextUtils.isEmpty(itemScanned.getPreTxid())) {
                        fullTxId = itemScanned.getPreTxid() + TX_ID;
                    }
                    install_spot_identify_tx_id_scanning_TV.setText("ID: " + fullTxId.toUpperCase());

                } else {
                    install_spot_identify_tx_id_LL.setVisibility(View.GONE);
                    install_spot_identify_tx_id_charging_spot_found.setTextColor(getResources().getColor(R.color.red));
                    install_spot_identify_tx_id_charging_spot_found.setText("Charging Spot not found please try again");

                }
                if ((itemScanned != null) && (itemScanned.getLocationID() != null)) {
                    tempLocationID = itemScanned.getLocationID();
                }
                // Scanning is re-enabled whatever the result, so the user can always rescan.
                install_spot_identify_tx_id_startScanning.setEnabled(true);
                install_spot_identify_tx_id_startScanning.setClickable(true);
                install_spot_identify_tx_id_place_your_phone_TV.invalidate();
                install_spot_identify_tx_id_scanning_TV.setVisibility(View.VISIBLE);
            } else if (currentOperation == OTA) {
                // After a verified upload, a spot advertising location "111111", the value given
                // by ROUTING_INSTALLATION before the OTA, is sent UNINSTALLATION with that
                // location. isfromSofOTA makes the confirmation of that uninstall open the
                // OTA-again dialog.
                if (itemScanned.getLocationID().equalsIgnoreCase("111111")) {
                    isfromSofOTA = true;
                    startAdvertising(TX_ID, "111111", UNINSTALLATION);
                } else {
                    isfromSofOTA = false;
                    progressBarScanning.setVisibility(View.GONE);
                    upload_ll.setVisibility(View.GONE);
                    showAlertOtaAgain();
                }
            } else if (currentOperation == UNINSTALLATION) {
                if (isfromSofOTA) {

                    progressBarScanning.setVisibility(View.GONE);
                    upload_ll.setVisibility(View.GONE);
                    showAlertOtaAgain();
                } else {
                    // An uninstall started from the main menu and now confirmed by the scan is
                    // reported to the server.
                    removeChargingSpot();
                }
            } else if (currentOperation == RESET_SPOT) {
                Toast.makeText(this, "Spot: " + TX_ID + " reset successfully", Toast.LENGTH_SHORT).show();
            } else if (currentOperation == ROUTING_INSTALLATION) {
                // The routed spot now advertises location "111111", so the OTA is sent with that
                // location.
                startAdvertising(TX_ID, itemScanned.getLocationID(), OTA); // start OTA
            }
        }
    }

    /**
     * Tells the server that the spot was removed, using the location captured by the
     * INIT_PROCESS_UNINSTALL scan. By now itemScanned holds the confirming scan result, whose
     * location is "000000". Outcomes are logged to the file and shown as a toast.
     */
    private void removeChargingSpot() {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        String token = sharedPreferences.getString("token", "");

        if (token.equals("")) {
            Toast.makeText(this, "token not valid", Toast.LENGTH_SHORT).show();
        } else {
            if ((itemScanned != null) && !TextUtils.isEmpty(itemScanned.getLocationID())) {

                String fullTxId = itemScanned.getPreTxid() + itemScanned.getTxid();

                HashMap<String, String> stringHashMap = new HashMap<>();
                stringHashMap.put("LOCATION_ID", itemLocIdForUninstall);
                stringHashMap.put("TX_ID", fullTxId.toUpperCase());
                Call<ResponseBody> call = ((InstallerAppApplication) getApplication()).getApiInterface().removeChargingSpot(token, stringHashMap);
                call.enqueue(new retrofit2.Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        if (response.isSuccessful()) {
                            Toast.makeText(OperatorOTAActivity.this, "Spot: " + TX_ID + " uninstalled successfully", Toast.LENGTH_SHORT).show();
                            Utils.writeLogToFile(OperatorOTAActivity.this, "REMOVE CS SUCCESS. Surface " + surfaceNumber + ", Spot# " + spotNumber);
                        } else {
                            Utils.writeLogToFile(OperatorOTAActivity.this, "REMOVE CS FAILED. Surface " + surfaceNumber + ", Spot# " + spotNumber);
                            String error = ApiErrorHandling.formatErrorToText(response.code());
                            Toast.makeText(OperatorOTAActivity.this, error, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        Utils.writeLogToFile(OperatorOTAActivity.this, "REMOVE CS FAILED. Surface " + surfaceNumber + ", Spot# " + spotNumber);
                        Toast.makeText(OperatorOTAActivity.this, "Please check your internet connection, and try again", Toast.LENGTH_SHORT).show();
                        call.cancel();
                    }
                });
            } else {
                Toast.makeText(this, " venue locationId not valid", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Closes the activity when BLE is missing. Otherwise it recreates the scan collections, the
     * scanner wrapper, both handlers and mGattCallback, and asks to enable Bluetooth if it is off.
     * It runs from checkPermissions, onResume, getFWVersionList and the OTA-again dialog, and each
     * call replaces these objects.
     */
    private void initialize() {

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if ((mBluetoothAdapter == null) || (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))) {
            Toast.makeText(getApplicationContext(), "Bluetooth Low Energy is not supported on this device", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        scanItems = new ArrayList<>();
        scannedDevices = new HashMap<>();
        bluetoothDeviceList = new ArrayList<BluetoothDevice>();
        scannerApi = scannerApi21;
        handler = new Handler();
        handlerGattConnectionTimeOut = new Handler();
        if (!mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }

        // Drives the upload: connect, discover services after an optional cache refresh, enable
        // notifications on OTA details and then on flow control, then react to notifications. GATT
        // callbacks arrive off the main thread, so UI work is posted with runOnUiThread.
        mGattCallback = new BluetoothGattCallback() {

            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                Log.i(TAG, "le onConnectionStateChange [" + ((newState == BluetoothProfile.STATE_CONNECTED) ? "Connected" : "Not connected") + "]");
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    // Once connected, scanTimer is no longer needed, and the GATT timeout is
                    // re-armed to 8 s for service discovery.
                    handler.removeCallbacks(scanTimer); //timer OTA/init reset
                    handlerGattConnectionTimeOut.removeCallbacks(gattConnectionTimeOut);
                    handlerGattConnectionTimeOut.postDelayed(gattConnectionTimeOut, 8000);
                    Log.i(TAG, "le device connected");
                    gatt.discoverServices(); // discover and set notification
                    // A new connection turns failure handling back on for later disconnects.
                    fromRetry = false;

                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // The client is closed on every disconnect. fromRetry true means an
                    // already-installed path closed the link, so no failure is shown.
                    handlerGattConnectionTimeOut.removeCallbacks(gattConnectionTimeOut);

                    gatt.close();
                    mBluetoothGatt = null;
                    if (!fromRetry)
                    {
                        Log.i(TAG, "le device disconnected");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A disconnect after the spot reported success starts a 30 s scan
                                // for it to reappear; the OTA case in mLeScanCallback then checks
                                // the version.
                                if (updateVerification) {

                                    startDeviceScan(30000);
                                } else if (!(updateVerification && isOTAerror)) {
                                    Toast.makeText(OperatorOTAActivity.this, "OTA FAIL FROM DISCONNECTION", Toast.LENGTH_SHORT).show();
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
                // Discovery that does not succeed is ignored and left to the timeout.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // Until bluetoothManager.refresh succeeds, and at most ten times, the service
                    // cache is refreshed and discovery repeated, so the final callback sees
                    // current services. Example: refresh returning true on the first try gives one
                    // extra discovery; if it never succeeds there are ten.
                    if (!refreshDone && (++refreshAttempts <= 10)) {
                        refreshDone = bluetoothManager.refresh(gatt);
                        if (refreshDone) {
                            Log.d(TAG, "restart discovery after refresh");
                        }
                        gatt.discoverServices();
                    } else {
                        // Enabling notifications takes a local setCharacteristicNotification plus
                        // a write of the 0x2902 descriptor, and the 8 s timeout is re-armed for
                        // that write.
                        List<BluetoothGattService> services = gatt.getServices();
                        for (BluetoothGattService service : services)
                        {
                            if (service.getUuid().equals(Statics.SPOTA_SERVICE_UUID))
                            {
                                BluetoothGattCharacteristic characteristicData = service.getCharacteristic(Statics.OTA_DETAILS_UUID);

                                gatt.setCharacteristicNotification(characteristicData, true);
                                BluetoothGattDescriptor descriptor = characteristicData.getDescriptor(CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID);
                                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                gatt.writeDescriptor(descriptor);
                                handlerGattConnectionTimeOut.removeCallbacks(gattConnectionTimeOut);
                                handlerGattConnectionTimeOut.postDelayed(gattConnectionTimeOut, 8000);

                            }
                        }
                    }
                }
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                Log.d(TAG, "onCharacteristicWrite");
                super.onCharacteristicWrite(gatt, characteristic, status);
            }

            // Descriptor writes are chained: completing the OTA details write triggers the
            // flow-control one, because only one GATT write may be pending. After the flow-control
            // write the app waits for the spot's first notification, with the timeout re-armed.
            @Override
            public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
                Log.d(TAG, "onDescriptorWrite");
                super.onDescriptorWrite(gatt, descriptor, status);

                OperatorOTAActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (status == BluetoothGatt.GATT_SUCCESS)
                        {
                            if (descriptor.getCharacteristic().getUuid().equals(Statics.OTA_DETAILS_UUID))
                            {
                                List<BluetoothGattService> services = gatt.getServices();
                                for (BluetoothGattService service : services)
                                {
                                    if (service.getUuid().equals(Statics.SPOTA_SERVICE_UUID))
                                    {
                                        BluetoothGattCharacteristic characteristicData = service.getCharacteristic(Statics.FLOW_CONTROL_UUID);

                                        gatt.setCharacteristicNotification(characteristicData, true);
                                        BluetoothGattDescriptor descriptor = characteristicData.getDescriptor(CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID);
                                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                        gatt.writeDescriptor(descriptor);
                                        handlerGattConnectionTimeOut.removeCallbacks(gattConnectionTimeOut);
                                        handlerGattConnectionTimeOut.postDelayed(gattConnectionTimeOut, 8000);

                                        try {
                                            Thread.sleep(50);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }

                            } else if (descriptor.getCharacteristic().getUuid().equals(Statics.FLOW_CONTROL_UUID)) {

                                handlerGattConnectionTimeOut.removeCallbacks(gattConnectionTimeOut);
                                handlerGattConnectionTimeOut.postDelayed(gattConnectionTimeOut, 8000);
                            }
                        }
                    }
                });
            }

            // Handles both upload channels. OTA details carries a status in byte 3 and a packet
            // offset in bytes 1 and 2; flow control carries a ready flag in byte 0. Every
            // notification re-arms the timeout to 5 s and clears retryAttempt.
            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                Log.d(TAG, "onCharacteristicChanged");
                super.onCharacteristicChanged(gatt, characteristic);
                otaReceived = true;
                handlerGattConnectionTimeOut.removeCallbacks(gattConnectionTimeOut);
                handlerGattConnectionTimeOut.postDelayed(gattConnectionTimeOut, 5000);

                retryAttempt = 0;
                if (characteristic.getUuid().equals(Statics.OTA_DETAILS_UUID))
                {
                    try {
                        byte[] bytes = characteristic.getValue();
                        // A notification shorter than four bytes throws here, and the outer catch
                        // only logs it.
                        fromPacketArray = new byte[2];
                        fromPacketArray[0] = bytes[1];
                        fromPacketArray[1] = bytes[2];
                        int frompacket = 0;
                        try {

                            // BigInteger reads the two bytes as a signed big-endian number: 0x01
                            // 0x2C gives 300, and a first byte of 0x80 or more gives a negative
                            // value. Zero leaves the file position alone.
                            frompacket = new BigInteger(fromPacketArray).intValue();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Status 1 starts the upload: the page shows the file name, and a non-zero
                        // offset moves the file position before the first block is sent.
                        if ((bytes[3]) == 1) // start
                        {
                            isOtaReady = true;
                            OperatorOTAActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ota_view_progressbar.setVisibility(View.VISIBLE);
                                    upload_ll.setVisibility(View.VISIBLE);
                                    progressOTA_text.setText("Uploading File: " + bluetoothManager.getFileName());
                                }
                            });

                            if (frompacket != 0) {
                                bluetoothManager.getFile().updateOffset(frompacket);
                            }

                            Utils.writeLogToFile(OperatorOTAActivity.this, "OTA UPLOAD. from packet :" + frompacket + " ,Surface " + surfaceNumber + ", Spot# " + spotNumber);
                            bluetoothManager.getFile().sendOta(gatt);
                        } else if ((bytes[3]) == 5)
                        {
                            // Status 5 resumes in the same way as status 1 but leaves the page as
                            // it is.
                            isOtaReady = true;
                            if (frompacket != 0) {
                                bluetoothManager.getFile().updateOffset(frompacket);
                            }
                            Utils.writeLogToFile(OperatorOTAActivity.this, "OTA UPLOAD. from packet :" + frompacket + " ,Surface " + surfaceNumber + ", Spot# " + spotNumber);
                            bluetoothManager.getFile().sendOta(gatt);

                        }
                        else if ((bytes[3]) == 6) // crc error
                        {
                            OperatorOTAActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ota_view_progressbar.setVisibility(View.GONE);
                                    Toast.makeText(OperatorOTAActivity.this, "OTA FAIL FROM BAD CRC", Toast.LENGTH_SHORT).show();
                                    handlerGattConnectionTimeOut.removeCallbacks(gattConnectionTimeOut);
                                    try {
                                        // isOTAerror records the CRC failure. The link is torn
                                        // down, and showAlertDialogRetry then either asks for a
                                        // retry or, after a failed retry, resets the
                                        // configuration.
                                        isOTAerror = true;
                                        mBluetoothGatt.abortReliableWrite();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    try {
                                        bluetoothManager.refresh(mBluetoothGatt);
                                        mBluetoothGatt.disconnect();
                                        mBluetoothGatt.close();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    showAlertDialogRetry();
                                }
                            });
                        }
                        else if ((bytes[3]) == 2) // image already installed
                        {
                            OperatorOTAActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ota_view_progressbar.setVisibility(View.GONE);
                                    handlerGattConnectionTimeOut.removeCallbacks(gattConnectionTimeOut);

                                    // fromRetry keeps the coming disconnect from counting as a
                                    // failure, and the flow ends as in the pick-up dialog's
                                    // already-installed path.
                                    isAlreadyInstalled = true;
                                    isScanning = false;
                                    fromRetry = true;
                                    try {
                                        handler.removeCallbacks(scanTimer);
                                        handler.removeCallbacksAndMessages(null);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    Log.e(TAG, "Stop scanning");
                                    scannerApi.stopScanning();

                                    Utils.writeLogToFile(OperatorOTAActivity.this, "OTA STOPPED Image Already Installed");

                                    killAll();
                                    if (DIYUpgrade) {
                                        viewFlipper.setDisplayedChild(1);
                                        install_spot_identify_tx_id_LL.setVisibility(View.GONE);
                                        retryAttempt = 0;
                                        tempResetCounter = 0;
                                        isOtaReady = false;
                                        isShown = false;
                                        currentOperation = 0;
                                        updateVerification = false;
                                        isOtaReady = false;
                                        isShown = false;
                                        configurationIndex = 0;
                                        isShown = false;
                                    } else {
                                        viewFlipper.setDisplayedChild(0);
                                    }
                                    Intent intent = new Intent(OperatorOTAActivity.this, ImageAlreadyInstalledActivity.class);
                                    intent.putExtra("txID", itemScanned.getPreTxid() + TX_ID);
                                    startActivity(intent);

                                    Toast.makeText(OperatorOTAActivity.this, "Image Already Installed", Toast.LENGTH_LONG).show();
                                    try {
                                        Thread.sleep(50);
                                        mBluetoothGatt.abortReliableWrite();
                                        bluetoothManager.refresh(mBluetoothGatt);
                                        mBluetoothGatt.disconnect();
                                        mBluetoothGatt.close();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                        else if (((bytes[3]) == 4) && !(updateVerification)) // ota ok
                        {
                            // Taken only while updateVerification is false, so repeated status 4
                            // reports start verification once. The upload counts as done only when
                            // the verification scan sees otaFirmwareVersion.
                            OperatorOTAActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Log.d(TAG, "OTA SUCCESSSSSSSSSS");
                                    updateVerification = true;// reset will make reconnection  and verification new ota version
                                    stopDeviceScan();
                                    handlerGattConnectionTimeOut.removeCallbacks(gattConnectionTimeOut);
                                }
                            });
                        }

                    } catch (Exception e) {
                        Log.e(TAG, "onCharacteristicChanged  OTA_DETAILS_UUID failed: " + e.getMessage());
                        e.printStackTrace();
                    }
                } else if (characteristic.getUuid().equals(Statics.FLOW_CONTROL_UUID))
                {
                    // Until the spot accepts the upload with status 1 or 5, each flow-control
                    // notification resends the header.
                    if (!isOtaReady)
                    {
                        sendOta();
                    }

                    int characteristicFC = Integer.valueOf(characteristic.getValue()[0]);

                    if ((characteristicFC == 0)) //not ready
                    {


                    }
                    else if ((characteristicFC == 1)) // is ready
                    {
                        // A block is sent only while the file offset is below its length, so extra
                        // ready notifications after the last block do nothing.
                        if (isOtaReady && (bluetoothManager.getFile().offset < bluetoothManager.getFile().getNumberOfBytes()))
                        {
                            bluetoothManager.getFile().sendOta(gatt);

                            OperatorOTAActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ota_view_progressbar.setVisibility(View.GONE);
                                    // Example: offset 499 of 1000 bytes gives (500 / 1000) * 100 =
                                    // 50%. The last block forces 100% and shows the scanning
                                    // spinner, which also makes onBackPressed ignore back.
                                    float progress = ((float) (bluetoothManager.getFile().offset + 1) / (float) bluetoothManager.getFile().getNumberOfBytes()) * 100;
                                    progress_barOTA_text.setText(String.valueOf((int) progress) + "%");
                                    progress_barOTA.setProgress((int) progress);
                                    if (bluetoothManager.getFile().isLastBlock()) {
                                        progress_barOTA_text.setText("100%");
                                        progress_barOTA.setProgress(100);
                                        progressBarScanning.setVisibility(View.VISIBLE);
                                    }
                                }
                            });
                        }
                    }
                }

                // Back to false once the notification is handled, so that a later timeout can take
                // its failure branch.
                otaReceived = false;
            }
        };
    }

    /**
     * Start and stop pair used for every scan; scannerApi21 is the only implementation assigned to
     * scannerApi.
     */
    private interface ScannerApi {
        void startScanning();

        void stopScanning();
    }


    /**
     * Receives every scan result forwarded by scannerApi21 and ignores it unless isScanning. On
     * the main thread it parses the advertisement and keeps a running RSSI average and one latest
     * ScanItem per 6-character short id. It then orders items strongest first and runs the success
     * check for currentOperation.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback =

            new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
                    if (isScanning)
                    {
                        OperatorOTAActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run()
                            {

                                List<deviceBle> parsedAdvertisementData = Uuid.parseFromAdvertisementData(scanRecord);
                                for (deviceBle tempDevice : parsedAdvertisementData) {
                                    final String txid = tempDevice.getTxid();
                                    // Only 6-character ids are kept; the TX_ID comparisons
                                    // elsewhere rely on this length.
                                    if (txid.length() == 6) {
                                        if (!averageRssiObjectHashMap.containsKey(txid)) {
                                            AverageRssiObject averageRssiObject = new AverageRssiObject(rssi);
                                            averageRssiObjectHashMap.put(txid, averageRssiObject);
                                        } else {
                                            AverageRssiObject averageRssiObject = averageRssiObjectHashMap.get(txid);
                                            averageRssiObject.updateRssi(rssi);
                                        }

                                        // Removes the previous item for this id, so scanItems
                                        // keeps only the latest reading for each spot.
                                        for (int i = 0; i < scanItems.size(); i++) {
                                            if (scanItems.get(i).getTxid().equalsIgnoreCase(txid)) {
                                                scanItems.remove(scanItems.get(i));
                                                break;
                                            }
                                        }

                                        // Identifying scans, MONITORING, ROUTING_INSTALLATION and
                                        // RESET_ACTIVE_CONFIGURATION accept every spot; OTA,
                                        // UNINSTALLATION and RESET_SPOT accept only advertisements
                                        // from TX_ID.
                                        if ((currentOperation == INIT_PROCESS) || (currentOperation == INIT_PROCESS_RESET) || (currentOperation == INIT_PROCESS_UNINSTALL) || (currentOperation == MONITORING) || (currentOperation == ROUTING_INSTALLATION) || (currentOperation == RESET_ACTIVE_CONFIGURATION)) //INIT timer
                                        {
                                            // Both branches store the same item; removing and
                                            // re-adding only moves the device to the end of
                                            // bluetoothDeviceList.
                                            if (bluetoothDeviceList.contains(device))
                                            {
                                                bluetoothDeviceList.remove(device);

                                                try {
                                                    String locId = tempDevice.getLocationID();
                                                    Log.d("test", locId);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                scannedDevices.put(device.getAddress(), device);
                                                bluetoothDeviceList.add(device);
                                                scanItems.add(new ScanItem(device, txid, device.getName(), device.getAddress(), rssi, true, tempDevice.getVersionFw(), tempDevice.getLocationID(), tempDevice.getChargingState(), tempDevice.getPolicy(), tempDevice.getResonnanceNum(), tempDevice.getResistanceCalibration(), tempDevice.getCalibrationK(), tempDevice.isCalibration(), tempDevice.getActiveConfiguration(), tempDevice.getMonitoredData(), tempDevice.getSurface(), tempDevice.getSpotNum(), tempDevice.getPreTxid(), tempDevice.getShowInPMTApp(), tempDevice.getTechSupported(),tempDevice.getResetCounter()));
                                            } else {


                                                try {
                                                    String locId = tempDevice.getLocationID();
                                                    Log.d("test", locId);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                scannedDevices.put(device.getAddress(), device);
                                                bluetoothDeviceList.add(device);
                                                scanItems.add(new ScanItem(device, txid, device.getName(), device.getAddress(), rssi, true,

                                                        tempDevice.getVersionFw(), tempDevice.getLocationID(), tempDevice.getChargingState(), tempDevice.getPolicy(), tempDevice.getResonnanceNum(), tempDevice.getResistanceCalibration(), tempDevice.getCalibrationK(), tempDevice.isCalibration(), tempDevice.getActiveConfiguration(), tempDevice.getMonitoredData(), tempDevice.getSurface(), tempDevice.getSpotNum(), tempDevice.getPreTxid(), tempDevice.getShowInPMTApp(), tempDevice.getTechSupported(),tempDevice.getResetCounter()));
                                            }
                                        }
                                        else // OTA timer
                                        {
                                            if (txid.equalsIgnoreCase(TX_ID)) // same tx id
                                            {
                                                if (bluetoothDeviceList.contains(device)) {
                                                    bluetoothDeviceList.remove(device);

                                                    try {
                                                        String locId = tempDevice.getLocationID();
                                                        Log.d("test", locId);

                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }

                                                    scannedDevices.put(device.getAddress(), device);
                                                    bluetoothDeviceList.add(device);
                                                    scanItems.add(new ScanItem(device, txid, device.getName(), device.getAddress(), rssi, true, tempDevice.getVersionFw(), tempDevice.getLocationID(), tempDevice.getChargingState(), tempDevice.getPolicy(), tempDevice.getResonnanceNum(), tempDevice.getResistanceCalibration(), tempDevice.getCalibrationK(), tempDevice.isCalibration(), tempDevice.getActiveConfiguration(), tempDevice.getMonitoredData(), tempDevice.getSurface(), tempDevice.getSpotNum(), tempDevice.getPreTxid(), tempDevice.getShowInPMTApp(), tempDevice.getTechSupported(),tempDevice.getResetCounter()));
                                                } else {


                                                    try {
                                                        String locId = tempDevice.getLocationID();
                                                        Log.d("test", locId);

                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }

                                                    scannedDevices.put(device.getAddress(), device);
                                                    bluetoothDeviceList.add(device);
                                                    scanItems.add(new ScanItem(device, txid, device.getName(), device.getAddress(), rssi, true, tempDevice.getVersionFw(), tempDevice.getLocationID(), tempDevice.getChargingState(), tempDevice.getPolicy(), tempDevice.getResonnanceNum(), tempDevice.getResistanceCalibration(), tempDevice.getCalibrationK(), tempDevice.isCalibration(), tempDevice.getActiveConfiguration(), tempDevice.getMonitoredData(), tempDevice.getSurface(), tempDevice.getSpotNum(), tempDevice.getPreTxid(), tempDevice.getShowInPMTApp(), tempDevice.getTechSupported(),tempDevice.getResetCounter()));
                                                }
                                            }
                                        }

                                    }
                                }
                                // ordering the scanned items with the highest signal first
                                Collections.sort(scanItems, new SortbySignalStrength());
                                Collections.reverse(scanItems);

                                switch (currentOperation) {
                                    // Stops at the strongest spot at -65 dBm or above and keeps it
                                    // as the monitoring target.
                                    case MONITORING:
                                        boolean isOkMONITORING = false;
                                        if (!scanItems.isEmpty()) {
                                            for (int i = 0; i < scanItems.size(); i++) {
                                                ScanItem tempScanned = scanItems.get(i);
                                                if (tempScanned.getScanSignal() >= -65) {
                                                    isOkMONITORING = true;
                                                    itemScanned = tempScanned;
                                                    break;
                                                }
                                            }
                                        }
                                        if (isOkMONITORING) {
                                            TX_ID = itemScanned.getTxid();
                                            try {
                                                configurationIndex = itemScanned.getActiveConfiguration();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            stopDeviceScan();
                                        }
                                        break;

                                    // Each result schedules a check 3.5 s later. The first check
                                    // that runs either finds TX_ID advertising active
                                    // configuration 0 and restarts the OTA, or stops scanning and
                                    // asks for a manual power cycle. Example: the first result at
                                    // 0.5 s is checked at 4.0 s.
                                    case RESET_ACTIVE_CONFIGURATION:
                                        Handler handlerResetActiveConfig = new Handler();
                                        handlerResetActiveConfig.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (!isScanning) { // an earlier advertisement's check ended this scan
                                                    return;
                                                }
                                                boolean isOk = false;
                                                for (int i = 0; i < scanItems.size(); i++) {
                                                    // itemScanned is overwritten on each pass, so when
                                                    // nothing matches it ends as the last item checked.
                                                    itemScanned = scanItems.get(i);
                                                    if (itemScanned.getTxid().equalsIgnoreCase(TX_ID) && (itemScanned.getActiveConfiguration() == 0)) {
                                                        isOk = true;
                                                        break;
                                                    }
                                                }
                                                if (isOk) {
                                                    TX_ID = itemScanned.getTxid();
                                                    stopDeviceScan();

                                                    try {
                                                        configurationIndex = itemScanned.getActiveConfiguration();
                                                        isOtaReady = false;
                                                        isShown = false;
                                                        updateVerification = false;
                                                        isAlreadyInstalled = false;
                                                        // The index comes from the matched item, which
                                                        // advertises 0, and startAdvertising adds three, so
                                                        // the new OTA packet carries 0 + 3 = 3.
                                                        startAdvertising(TX_ID, itemScanned.getLocationID(), OTA);
                                                        isOTAerror = false;
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                } else {
                                                    // The scan is stopped directly instead of through
                                                    // stopDeviceScan, so no per-operation ending runs
                                                    // before the manual-reset dialog.
                                                    isScanning = false;
                                                    try {
                                                        handler.removeCallbacks(scanTimer);
                                                        handler.removeCallbacksAndMessages(null);
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                    Log.e(TAG, "Stop scanning");
                                                    scannerApi.stopScanning();

                                                    showDialogResetSpotManually();
                                                }
                                            }
                                        }, 3500);

                                        break;
                                    // Confirms once the strongest item is TX_ID with a reset
                                    // counter one above the value saved when the command was sent;
                                    // for example, saved 7 waits for 8.
                                    case RESET_SPOT:
                                        if (!scanItems.isEmpty()) {
                                            itemScanned = scanItems.get(0);
                                            configurationIndex = 0;
                                            if (itemScanned.getTxid().equalsIgnoreCase(TX_ID) && itemScanned.getResetCounter() == tempResetCounter + 1) {
                                                tempResetCounter = 0;
                                                stopDeviceScan();
                                            }
                                        }
                                        break;
                                    // Confirms once the strongest item is TX_ID advertising
                                    // location "000000".
                                    case UNINSTALLATION:
                                        if (!scanItems.isEmpty()) {
                                            itemScanned = scanItems.get(0);
                                            configurationIndex = 0;
                                            if (itemScanned.getTxid().equalsIgnoreCase(TX_ID) && itemScanned.getLocationID().equalsIgnoreCase("000000")) {
                                                stopDeviceScan();
                                            }
                                        }
                                        break;
                                    // Each result schedules a pick 1.2 s later. The pick takes the
                                    // short id with the highest average RSSI and accepts it only
                                    // if its latest item is at -70 dBm or stronger, and in
                                    // DIYUpgrade mode its charging state is not 1. Example:
                                    // averages A -60 and B -55 choose B; if B's latest reading is
                                    // -72, nothing is picked and a later check or scanTimer
                                    // decides.
                                    case INIT_PROCESS:
                                        Handler handler = new Handler();
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                boolean isOk = false;
                                                if (!scanItems.isEmpty()) {
                                                    String myTx = "";
                                                    AverageRssiObject maxAverageRssi = null;
                                                    for (String key :
                                                            averageRssiObjectHashMap.keySet()) {
                                                        // The first key seeds the maximum, and a tie keeps
                                                        // whichever key HashMap iteration reached first.
                                                        if (maxAverageRssi == null) {
                                                            maxAverageRssi = averageRssiObjectHashMap.get(key);
                                                            myTx = key;
                                                            continue;
                                                        }
                                                        if (maxAverageRssi.getAverage() < averageRssiObjectHashMap.get(key).getAverage()) {
                                                            maxAverageRssi = averageRssiObjectHashMap.get(key);
                                                            myTx = key;
                                                        }
                                                    }

                                                    for (int i = 0; i < scanItems.size(); i++) {
                                                        ScanItem tempScanned = scanItems.get(i);
                                                        if (DIYUpgrade) {
                                                            if (tempScanned.getTxid().equalsIgnoreCase(myTx) && (tempScanned.getScanSignal() >= -70) && (tempScanned.getChargingState() != 1)) {
                                                                isOk = true;
                                                                itemScanned = tempScanned;
                                                                break;
                                                            }
                                                        } else {
                                                            if (tempScanned.getTxid().equalsIgnoreCase(myTx) && (tempScanned.getScanSignal() >= -70)) {
                                                                isOk = true;
                                                                itemScanned = tempScanned;
                                                                break;
                                                            }
                                                        }
                                                    }
                                                }
                                                if (isOk) {
                                                    TX_ID = itemScanned.getTxid();
                                                    try {
                                                        Log.d("*****Header lsb***** ", File.getByFileName(filename).getSecondFW() + "******BLE Fw" + itemScanned.getFirmwareVersion());
                                                        // A spot already advertising the file's second
                                                        // firmware byte is flagged, so the pick-up dialog
                                                        // skips the upload.
                                                        if (File.getByFileName(filename).getSecondFW() == itemScanned.getFirmwareVersion()) {
                                                            isAlreadyInstalled = true;
                                                        }
                                                    } catch (IOException e) {
                                                        e.printStackTrace();
                                                    }

                                                    try {
                                                        configurationIndex = itemScanned.getActiveConfiguration();
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                    stopDeviceScan();
                                                }
                                            }
                                        }, 1200);
                                        break;
                                    // Same rule as MONITORING: the strongest spot at -65 dBm or
                                    // above.
                                    case INIT_PROCESS_RESET:
                                        boolean isOkINIT_PROCESS_RESET = false;
                                        if (!scanItems.isEmpty()) {
                                            for (int i = 0; i < scanItems.size(); i++) {
                                                ScanItem tempScanned = scanItems.get(i);
                                                if (tempScanned.getScanSignal() >= -65) {
                                                    isOkINIT_PROCESS_RESET = true;
                                                    itemScanned = tempScanned;
                                                    break;
                                                }
                                            }
                                        }
                                        if (isOkINIT_PROCESS_RESET) {
                                            TX_ID = itemScanned.getTxid();
                                            try {
                                                configurationIndex = itemScanned.getActiveConfiguration();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            stopDeviceScan();
                                        }
                                        break;
                                    // Same rule. The location is saved now because the uninstall
                                    // confirmation replaces itemScanned with an item at location
                                    // "000000", and removeChargingSpot needs the earlier value.
                                    case INIT_PROCESS_UNINSTALL:
                                        boolean isOkINIT_PROCESS_UNINSTALL = false;
                                        if (!scanItems.isEmpty()) {
                                            for (int i = 0; i < scanItems.size(); i++) {
                                                ScanItem tempScanned = scanItems.get(i);
                                                if (tempScanned.getScanSignal() >= -65) {
                                                    isOkINIT_PROCESS_UNINSTALL = true;
                                                    itemScanned = tempScanned;
                                                    break;
                                                }
                                            }
                                        }
                                        if (isOkINIT_PROCESS_UNINSTALL) {
                                            TX_ID = itemScanned.getTxid();
                                            itemLocIdForUninstall = itemScanned.getLocationID();
                                            try {
                                                configurationIndex = itemScanned.getActiveConfiguration();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            stopDeviceScan();
                                        }
                                        break;

                                    // During the verification scan, stops once the strongest TX_ID
                                    // item advertises otaFirmwareVersion; stopDeviceScan then
                                    // finishes the OTA.
                                    case OTA:
                                        if (!scanItems.isEmpty()) {
                                            itemScanned = scanItems.get(0);
                                            try {
                                                configurationIndex = itemScanned.getActiveConfiguration();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            if (otaFirmwareVersion == itemScanned.getFirmwareVersion()) {
                                                updateVerification = false;
                                                stopDeviceScan();

                                            }
                                        }
                                        break;

                                    // Waits for any item advertising location "111111". The active
                                    // configuration is taken from the current target before the
                                    // loop may replace it.
                                    case ROUTING_INSTALLATION:
                                        boolean isOkROUTING_INSTALLATION = false;
                                        if (!scanItems.isEmpty()) {
                                            configurationIndex = itemScanned.getActiveConfiguration();
                                            for (int i = 0; i < scanItems.size(); i++) {
                                                ScanItem tempScanned = scanItems.get(i);
                                                if (tempScanned.getLocationID().equalsIgnoreCase("111111")) {
                                                    isOkROUTING_INSTALLATION = true;
                                                    itemScanned = tempScanned;
                                                    break;
                                                }
                                            }
                                        }
                                        if (isOkROUTING_INSTALLATION) {
                                            stopDeviceScan();
                                        }
                                        break;
                                }

                            }
                        });
                    }
                }
            };

    /**
     * Wraps BluetoothLeScanner (API 21) and forwards each result, single or batched, to
     * mLeScanCallback as device, RSSI and raw scan record. The same callback object must be passed
     * to stopScan for the scan to stop, so it is built once and kept.
     */
    private ScannerApi scannerApi21 = new ScannerApi() {
        BluetoothLeScanner scanner;
        ScanSettings settings;
        ScanCallback callback;

        @Override
        @TargetApi(21)
        public void startScanning() {
            if (scanner == null) {
                scanner = mBluetoothAdapter.getBluetoothLeScanner();
                // Low-latency mode gives the fastest result rate at higher power, which suits the
                // short scans of 3 to 30 s used here.
                settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
                callback = new ScanCallback() {
                    @Override
                    public void onScanResult(int callbackType, ScanResult result) {
                        mLeScanCallback.onLeScan(result.getDevice(), result.getRssi(), result.getScanRecord()
                                .getBytes());
                    }

                    @Override
                    public void onBatchScanResults(List<ScanResult> results) {
                        for (ScanResult result : results) {
                            mLeScanCallback.onLeScan(result.getDevice(), result.getRssi(),
                                    result.getScanRecord().getBytes());
                        }
                    }
                };
            }
            if (scanner != null) { // null until Bluetooth is on
                // A null filter list reports every advertiser; filtering by short id happens in
                // mLeScanCallback.
                scanner.startScan(null, settings, callback);
            }
        }

        @Override
        @TargetApi(21)
        public void stopScanning() {
            // Stopping before any successful start does nothing, because the scanner is still
            // null.
            if (scanner != null) {
                scanner.stopScan(callback);
            }
        }
    };

    /**
     * Sends the target spot's monitored bytes, as hex text, to a parsing service and shows each
     * parsed field in the monitoring panel. The scroll view stays hidden until every field has
     * been filled.
     */
    private void getMonitoredData() {
        if (!((InstallerAppApplication) getApplication()).isNetworkAvailable()) {
            Toast.makeText(this, "Please check your internet connection, and try again", Toast.LENGTH_SHORT).show();
        } else {
            monitoringScrollView.setVisibility(View.GONE);
            if (itemScanned == null) {
                Toast.makeText(this, "Ble device null .Please Scan again", Toast.LENGTH_SHORT).show();
            } else {
                progressBarScanning.setVisibility(View.VISIBLE);
                HashMap<String, String> stringStringHashMap = new HashMap<>();
                stringStringHashMap.put("type", "monitoring");
                // The bytes come from the last MONITORING scan, so the data is only as recent as
                // that scan.
                stringStringHashMap.put("message", BytesUtil.byteArrayToHexString(itemScanned.getMonitoredData()));

                Call<DataMonitored> call = ((InstallerAppApplication) getApplication()).getApiInterface().getMonitoredData(" http://autoenv-61.app-fe.vendor.example/ble-parse", stringStringHashMap);
                call.enqueue(new Callback<DataMonitored>() {
                    @Override
                    public void onResponse(Call<DataMonitored> call, Response<DataMonitored> response) {
                        progressBarScanning.setVisibility(View.GONE);
                        if (response.isSuccessful()) {
                            try {
                                DataMonitored dataMonitored = response.body();
                                // Views are looked up inside the included monitoring layout on
                                // each response.
                                TextView textViewCompanyID = includedLayout.findViewById(R.id.textViewCompanyID);
                                TextView textViewMessageType = includedLayout.findViewById(R.id.textViewMessageType);
                                TextView textViewSourceShortTX_id = includedLayout.findViewById(R.id.textViewSourceShortTX_id);
                                TextView textViewDestinationShortTX_id = includedLayout.findViewById(R.id.textViewDestinationShortTX_id);
                                TextView textViewMessageVersion = includedLayout.findViewById(R.id.textViewMessageVersion);
                                TextView textViewHostID = includedLayout.findViewById(R.id.textViewHostID);
                                TextView textViewVenueID = includedLayout.findViewById(R.id.textViewVenueID);
                                TextView textViewActiveConfig = includedLayout.findViewById(R.id.textViewActiveConfig);
                                TextView textViewChargingState = includedLayout.findViewById(R.id.textViewChargingState);
                                TextView textViewChargingTimeCounter = includedLayout.findViewById(R.id.textViewChargingTimeCounter);
                                TextView textViewPolicyRfu = includedLayout.findViewById(R.id.textViewPolicyRfu);
                                TextView textViewPolicyTimedCharging = includedLayout.findViewById(R.id.textViewPolicyTimedCharging);
                                TextView textViewPolicyBatterySettings = includedLayout.findViewById(R.id.textViewPolicyBatterySettings);
                                TextView textViewPolicyChargingType = includedLayout.findViewById(R.id.textViewPolicyChargingType);
                                TextView textViewSessionCounter = includedLayout.findViewById(R.id.textViewSessionCounter);
                                TextView textViewDataMicroLocationShowingInPmtApp = includedLayout.findViewById(R.id.textViewDataMicroLocationShowingInPmtApp);
                                TextView textViewDataMicroLocationTreshold = includedLayout.findViewById(R.id.textViewDataMicroLocationTreshold);
                                TextView textViewDataMicroLocationSurfaceNumber = includedLayout.findViewById(R.id.textViewDataMicroLocationSurfaceNumber);
                                TextView textViewSpotNumber = includedLayout.findViewById(R.id.textViewSpotNumber);
                                TextView textViewResetCounter = includedLayout.findViewById(R.id.textViewResetCounter);
                                TextView textViewLastResetReason = includedLayout.findViewById(R.id.textViewLastResetReason);
                                TextView textViewDataDetailedErrorRFU = includedLayout.findViewById(R.id.textViewDataDetailedErrorRFU);
                                TextView textViewDataDetailedErrorIsPingError = includedLayout.findViewById(R.id.textViewDataDetailedErrorIsPingError);
                                TextView textViewDataDetailedErrorIsScanError = includedLayout.findViewById(R.id.textViewDataDetailedErrorIsScanError);
                                TextView textViewDataDetailedErrorIsAcOverCurrent = includedLayout.findViewById(R.id.textViewDataDetailedErrorIsAcOverCurrent);
                                TextView textViewDataDetailedErrorIsCalibrationError = includedLayout.findViewById(R.id.textViewDataDetailedErrorIsCalibrationError);
                                TextView textViewDataDetailedErrorIsLowVin = includedLayout.findViewById(R.id.textViewDataDetailedErrorIsLowVin);
                                TextView textViewDataDetailedErrorIsCalibrated = includedLayout.findViewById(R.id.textViewDataDetailedErrorIsCalibrated);
                                TextView textViewDataDetailedErrorIsSecurityViolation = includedLayout.findViewById(R.id.textViewDataDetailedErrorIsSecurityViolation);
                                TextView textViewDataDetailedErrorIsOtaFailed = includedLayout.findViewById(R.id.textViewDataDetailedErrorIsOtaFailed);
                                TextView textViewDataDetailedErrorIsAfterReset = includedLayout.findViewById(R.id.textViewDataDetailedErrorIsAfterReset);
                                TextView textViewDataDetailedErrorIsFailedToUpdateConfig = includedLayout.findViewById(R.id.textViewDataDetailedErrorIsFailedToUpdateConfig);
                                TextView textViewDataDetailedErrorIsOverWin = includedLayout.findViewById(R.id.textViewDataDetailedErrorIsOverWin);
                                TextView textViewDataDetailedErrorIsDcOverCurrent = includedLayout.findViewById(R.id.textViewDataDetailedErrorIsDcOverCurrent);
                                TextView textViewDataDetailedErrorIsOverTemperature = includedLayout.findViewById(R.id.textViewDataDetailedErrorIsOverTemperature);
                                TextView textViewAdditionalErrorRFU = includedLayout.findViewById(R.id.textViewAdditionalErrorRFU);
                                TextView textViewAdditionalErrorIsPingError = includedLayout.findViewById(R.id.textViewAdditionalErrorIsPingError);
                                TextView textViewAdditionalErrorIsScanError = includedLayout.findViewById(R.id.textViewAdditionalErrorIsScanError);
                                TextView textViewAdditionalErrorIsAcOverCurrent = includedLayout.findViewById(R.id.textViewAdditionalErrorIsAcOverCurrent);
                                TextView textViewAdditionalErrorIsCalibrationError = includedLayout.findViewById(R.id.textViewAdditionalErrorIsCalibrationError);
                                TextView textViewAdditionalErrorIsLowVin = includedLayout.findViewById(R.id.textViewAdditionalErrorIsLowVin);
                                TextView textViewAdditionalErrorIsCalibrated = includedLayout.findViewById(R.id.textViewAdditionalErrorIsCalibrated);
                                TextView textViewAdditionalErrorIsSecurityViolation = includedLayout.findViewById(R.id.textViewAdditionalErrorIsSecurityViolation);
                                TextView textViewAdditionalErrorIsOtaFailed = includedLayout.findViewById(R.id.textViewAdditionalErrorIsOtaFailed);
                                TextView textViewAdditionalErrorIsAfterReset = includedLayout.findViewById(R.id.textViewAdditionalErrorIsAfterReset);
                                TextView textViewAdditionalErrorIsFailedToUpdateConfig = includedLayout.findViewById(R.id.textViewAdditionalErrorIsFailedToUpdateConfig);
                                TextView textViewAdditionalErrorIsOverWin = includedLayout.findViewById(R.id.textViewAdditionalErrorIsOverWin);
                                TextView textViewAdditionalErrorIsDcOverCurrent = includedLayout.findViewById(R.id.textViewAdditionalErrorIsDcOverCurrent);
                                TextView textViewAdditionalErrorIsOverTemperature = includedLayout.findViewById(R.id.textViewAdditionalErrorIsOverTemperature);
                                TextView textViewProductID = includedLayout.findViewById(R.id.textViewProductID);
                                TextView textVieTechSupportRFU = includedLayout.findViewById(R.id.textVieTechSupportRFU);
                                TextView textVieTechSupportSFC = includedLayout.findViewById(R.id.textVieTechSupportSFC);
                                TextView textVieTechSupportQIEPP = includedLayout.findViewById(R.id.textVieTechSupportQIEPP);
                                TextView textVieTechSupportQIBPP = includedLayout.findViewById(R.id.textVieTechSupportQIBPP);
                                TextView textVieTechSupportAppleFixedFrequency = includedLayout.findViewById(R.id.textVieTechSupportAppleFixedFrequency);
                                TextView textVieTechSupportAirFuelResonance = includedLayout.findViewById(R.id.textVieTechSupportAirFuelResonance);
                                TextView textVieTechSupportAirFuelInductiveClass0 = includedLayout.findViewById(R.id.textVieTechSupportAirFuelInductiveClass0);
                                TextView textViewFODtype = includedLayout.findViewById(R.id.textViewFODtype);
                                TextView textViewRetryCounter = includedLayout.findViewById(R.id.textViewRetryCounter);
                                TextView textViewActiveTechnologyRfu = includedLayout.findViewById(R.id.textViewActiveTechnologyRfu);
                                TextView textViewActiveTechnology = includedLayout.findViewById(R.id.textViewActiveTechnology);
                                TextView textViewTxIdPrefix = includedLayout.findViewById(R.id.textViewTxIdPrefix);
                                TextView textViewTemperature = includedLayout.findViewById(R.id.textViewTemperature);
                                TextView textViewRoutedHops = includedLayout.findViewById(R.id.textViewRoutedHops);
                                TextView textViewMeasuredPower = includedLayout.findViewById(R.id.textViewMeasuredPower);
                                TextView textViewMcuFwLsb = includedLayout.findViewById(R.id.textViewMcuFwLsb);
                                TextView textViewKeyedHashOfMsg = includedLayout.findViewById(R.id.textViewKeyedHashOfMsg);
                                TextView textViewHwVersion = includedLayout.findViewById(R.id.textViewHwVersion);
                                TextView textViewRxIdOrCalibDataType = includedLayout.findViewById(R.id.textViewRxIdOrCalibDataType);
                                TextView textViewRxIdOrCalibDataAttribute1 = includedLayout.findViewById(R.id.textViewRxIdOrCalibDataAttribute1);
                                TextView textViewRxIdOrCalibDataAttribute2 = includedLayout.findViewById(R.id.textViewRxIdOrCalibDataAttribute2);
                                TextView textViewRxIdCalibDataLastOtaFailureReasonSelectorBit = includedLayout.findViewById(R.id.textViewRxIdCalibDataLastOtaFailureReasonSelectorBit);
                                TextView textViewLastOtaFailureReason = includedLayout.findViewById(R.id.textViewLastOtaFailureReason);



                                // A null nested object in the response throws inside this block
                                // and reaches the catch, so a partial response leaves the panel
                                // hidden with a parsing toast.
                                textViewCompanyID.setText("Company ID: " + dataMonitored.getCompanyID());
                                textViewMessageType.setText("MessageType: " + dataMonitored.getMessageType());
                                textViewSourceShortTX_id.setText("Source short TX: " + dataMonitored.getSourceShortTXID());
                                textViewDestinationShortTX_id.setText("Dest.short TX: " + dataMonitored.getDestinationShortTXID());
                                textViewMessageVersion.setText("Msg vers: " + dataMonitored.getMessageVersion());
                                textViewHostID.setText("Host ID: " + dataMonitored.getHostID());
                                textViewVenueID.setText("Venue ID: " + dataMonitored.getVenueID());
                                textViewActiveConfig.setText("Active Config: " + dataMonitored.getActiveConfiguration());
                                textViewChargingState.setText("Charging State: " + dataMonitored.getChargingState());
                                textViewChargingTimeCounter.setText("Charging Time counter: " + dataMonitored.getChargingTimeCounter());
                                textViewPolicyRfu.setText("rfu: " + dataMonitored.getDataPolicy().getRfu());
                                textViewPolicyTimedCharging.setText("Timed Charging: " + dataMonitored.getDataPolicy().getTimedCharging());
                                textViewPolicyBatterySettings.setText("Battery Settings: " + dataMonitored.getDataPolicy().getBatterySettings());
                                textViewPolicyChargingType.setText("Charging Type: " + dataMonitored.getDataPolicy().getChargingType());
                                textViewSessionCounter.setText("Session counter: " + dataMonitored.getSessionCounter());

                                textViewDataMicroLocationShowingInPmtApp.setText("Show in PMT app: " + String.valueOf(dataMonitored.getDataMicroLocation().isShowInPowermatApp()));
                                textViewDataMicroLocationTreshold.setText("Micro loc treshold: " + dataMonitored.getDataMicroLocation().getMicroLocationTreshold());
                                textViewDataMicroLocationSurfaceNumber.setText("Surface num: " + dataMonitored.getDataMicroLocation().getSurfaceNumber());

                                textViewSpotNumber.setText("Spot Num: " + dataMonitored.getSpotNumber());
                                textViewResetCounter.setText("Reset counter: " + dataMonitored.getResetCounter());
                                textViewLastResetReason.setText("Last Reset Reason: " + dataMonitored.getLastResetReason());

                                textViewDataDetailedErrorRFU.setText("rfu: " + dataMonitored.getDataDetailedErrorCode().getRfu());

                                textViewDataDetailedErrorIsPingError.setText("Ping Error: " + String.valueOf(dataMonitored.getDataDetailedErrorCode().isPingError()));
                                textViewDataDetailedErrorIsScanError.setText("Scan Error: " + String.valueOf(dataMonitored.getDataDetailedErrorCode().isScanError()));
                                textViewDataDetailedErrorIsAcOverCurrent.setText("AC over current: " + String.valueOf(dataMonitored.getDataDetailedErrorCode().isAcOverCurrent()));
                                textViewDataDetailedErrorIsCalibrationError.setText("Calibration Error: " + String.valueOf(dataMonitored.getDataDetailedErrorCode().isCalibrationError()));
                                textViewDataDetailedErrorIsLowVin.setText("Low Vin: " + String.valueOf(dataMonitored.getDataDetailedErrorCode().isLowVin()));
                                textViewDataDetailedErrorIsCalibrated.setText("Calibrated: " + String.valueOf(dataMonitored.getDataDetailedErrorCode().isCalibrated()));
                                textViewDataDetailedErrorIsSecurityViolation.setText("Security Violation: " + String.valueOf(dataMonitored.getDataDetailedErrorCode().isSecurityViolation()));
                                textViewDataDetailedErrorIsOtaFailed.setText("OTA Failed: " + String.valueOf(dataMonitored.getDataDetailedErrorCode().isOtaFailed()));
                                textViewDataDetailedErrorIsAfterReset.setText("After Reset: " + String.valueOf(dataMonitored.getDataDetailedErrorCode().isAfterReset()));
                                textViewDataDetailedErrorIsFailedToUpdateConfig.setText("Failed to update Config: " + String.valueOf(dataMonitored.getDataDetailedErrorCode().isFailedToUpdateConfiguration()));
                                textViewDataDetailedErrorIsOverWin.setText("Over Vin: " + String.valueOf(dataMonitored.getDataDetailedErrorCode().isOverVin()));
                                textViewDataDetailedErrorIsDcOverCurrent.setText("DC Over Current: " + String.valueOf(dataMonitored.getDataDetailedErrorCode().isDcOverCurrent()));
                                textViewDataDetailedErrorIsOverTemperature.setText("Over Temperature: " + String.valueOf(dataMonitored.getDataDetailedErrorCode().isOverTemperature()));

                                textViewAdditionalErrorRFU.setText("rfu: " + dataMonitored.getDataAdditionalErrorInformation().getRfu());

                                textViewAdditionalErrorIsPingError.setText("Ping Error: " + String.valueOf(dataMonitored.getDataAdditionalErrorInformation().isPingError()));
                                textViewAdditionalErrorIsScanError.setText("Scan Error: " + String.valueOf(dataMonitored.getDataAdditionalErrorInformation().isScanError()));
                                textViewAdditionalErrorIsAcOverCurrent.setText("AC over current: " + String.valueOf(dataMonitored.getDataAdditionalErrorInformation().isAcOverCurrent()));
                                textViewAdditionalErrorIsCalibrationError.setText("Calibration Error: " + String.valueOf(dataMonitored.getDataAdditionalErrorInformation().isCalibrationError()));
                                textViewAdditionalErrorIsLowVin.setText("Low Vin: " + String.valueOf(dataMonitored.getDataAdditionalErrorInformation().isLowVin()));
                                textViewAdditionalErrorIsCalibrated.setText("Calibrated: " + String.valueOf(dataMonitored.getDataAdditionalErrorInformation().isCalibrated()));
                                textViewAdditionalErrorIsSecurityViolation.setText("Security Violation: " + String.valueOf(dataMonitored.getDataAdditionalErrorInformation().isSecurityViolation()));
                                textViewAdditionalErrorIsOtaFailed.setText("OTA Failed: " + String.valueOf(dataMonitored.getDataAdditionalErrorInformation().isOtaFailed()));
                                textViewAdditionalErrorIsAfterReset.setText("After Reset: " + String.valueOf(dataMonitored.getDataAdditionalErrorInformation().isAfterReset()));
                                textViewAdditionalErrorIsFailedToUpdateConfig.setText("Failed to update Config: " + String.valueOf(dataMonitored.getDataAdditionalErrorInformation().isFailedToUpdateConfiguration()));
                                textViewAdditionalErrorIsOverWin.setText("Over Vin: " + String.valueOf(dataMonitored.getDataAdditionalErrorInformation().isOverVin()));
                                textViewAdditionalErrorIsDcOverCurrent.setText("DC Over Current: " + String.valueOf(dataMonitored.getDataAdditionalErrorInformation().isDcOverCurrent()));
                                textViewAdditionalErrorIsOverTemperature.setText("Over Temperature: " + String.valueOf(dataMonitored.getDataAdditionalErrorInformation().isOverTemperature()));

                                textViewProductID.setText("Product ID: " + dataMonitored.getProductID());
                                textVieTechSupportRFU.setText("RFU: " + dataMonitored.getDataTechnologySupport().getRfu());
                                textVieTechSupportSFC.setText("SFC: " + String.valueOf(dataMonitored.getDataTechnologySupport().isSfc()));
                                textVieTechSupportQIEPP.setText("QI-EPP: " + String.valueOf(dataMonitored.getDataTechnologySupport().isQiEpp()));
                                textVieTechSupportQIBPP.setText("QI-BPP: " + String.valueOf(dataMonitored.getDataTechnologySupport().isQiBpp()));
                                textVieTechSupportAppleFixedFrequency.setText("Apple Fixed Freq.: " + String.valueOf(dataMonitored.getDataTechnologySupport().isAppleFixedFrequency()));
                                textVieTechSupportAirFuelResonance.setText("Air Fuel Resonance: " + String.valueOf(dataMonitored.getDataTechnologySupport().isAirfuelResonance()));
                                textVieTechSupportAirFuelInductiveClass0.setText("Air Fuel Induc. Class 0: " + String.valueOf(dataMonitored.getDataTechnologySupport().isAirfuelInductiveClass0()));
                                textViewFODtype.setText("FOD Type: " + dataMonitored.getDataFodTypeandRetryCounter().getFodType());
                                textViewRetryCounter.setText("Retry Counter: " + dataMonitored.getDataFodTypeandRetryCounter().getRetryCounter());
                                textViewActiveTechnologyRfu.setText("Rfu: " + dataMonitored.getActiveTechnology().getRfu());
                                textViewActiveTechnology.setText("Active Tech: " + dataMonitored.getActiveTechnology().getActiveConfiguration());
                                textViewTxIdPrefix.setText("TX ID Prefix: " + dataMonitored.getTxIDpreFix());
                                textViewTemperature.setText("Temperature: " + dataMonitored.getTemperature());
                                textViewRoutedHops.setText("Routed Hops: " + dataMonitored.getRoutedHops());
                                textViewMeasuredPower.setText("Measured Power: " + dataMonitored.getMeasuredPower());
                                textViewMcuFwLsb.setText("Mcu-Fw-Lsb: " + dataMonitored.getMcuFwLSB());
                                textViewKeyedHashOfMsg.setText("Key Hash of Msg.: " + dataMonitored.getKeyedHashOfMessage());
                                textViewHwVersion.setText("HW Version: " + dataMonitored.getHwVersion());

                                textViewRxIdOrCalibDataType.setText("Type: " + dataMonitored.getDataRxIDorCalibrationData().getType());
                                textViewRxIdOrCalibDataAttribute1.setText("Pma-rxid-prefix-or-qi-manuf code: " + dataMonitored.getDataRxIDorCalibrationData().getAttributes().getPmaRxIDprefixOrQImanufactureCode());
                                textViewRxIdOrCalibDataAttribute2.setText("Pma-rxid-postfix-or-qi-device-id: " + dataMonitored.getDataRxIDorCalibrationData().getAttributes().getPmaRxIDpostfixOrQIdeviceID());
                                textViewRxIdCalibDataLastOtaFailureReasonSelectorBit.setText("Selector-bit: " + dataMonitored.getDataRxIDDataSelectorBitAndLastOtaFailureReason().getSelectorBit());
                                textViewLastOtaFailureReason.setText("Last ota failure reason: " + dataMonitored.getDataRxIDDataSelectorBitAndLastOtaFailureReason().getLastOtaFailureReason());



                            } catch (Exception e) {
                                e.printStackTrace();
                                Toast.makeText(OperatorOTAActivity.this, "Problem in parsing ", Toast.LENGTH_SHORT).show();
                                return;
                            }

                            monitoringScrollView.setVisibility(View.VISIBLE);
                        } else {
                            String error = ApiErrorHandling.formatErrorToText(response.code());
                            Toast.makeText(OperatorOTAActivity.this, error, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<DataMonitored> call, Throwable t) {
                        // A socket timeout gets its own message and every other failure a generic
                        // one; the panel and spinner are hidden either way.
                        if (t instanceof SocketTimeoutException) {
                            Toast.makeText(OperatorOTAActivity.this, "Timeout error,please retry", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(OperatorOTAActivity.this, "Unexpected error,please retry", Toast.LENGTH_SHORT).show();
                        }
                        monitoringScrollView.setVisibility(View.GONE);
                        progressBarScanning.setVisibility(View.GONE);
                        call.cancel();
                    }
                });
            }
        }
    }
}
