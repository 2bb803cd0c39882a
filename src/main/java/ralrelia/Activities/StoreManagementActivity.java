/*
 * Hosts a token-authenticated web page and, when that page asks for it, scans for BLE
 * advertisements and streams them to a web socket service. The page's navigation to special
 * request URLs is intercepted in shouldOverrideUrlLoading: the open-socket URL builds the scanner
 * through initBLEScan, and the close-socket URL closes the socket, unbinds and stops scanning. The
 * scan callback fills the shared scanItems list, and a 2000 ms Handler task turns that list into a
 * JSON monitoring report. The task sends the report over the bound SendDataService's web socket,
 * or first starts the socket or binds the service. Lifecycle callbacks and the location permission
 * result restart or stop the scanner and the timer.
 */
package ralrelia.Activities;

import android.Manifest;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.powermat.installerapp.R;

import ralrelia.async.BleScannerService;
import ralrelia.async.BleTransmitResultReceiver;
import ralrelia.async.SendDataService;
import ralrelia.data.SortbySignalStrength;
import ralrelia.data.Uuid;
import ralrelia.models.MonitoringData;
import ralrelia.models.MonitoringReport;
import ralrelia.models.ScanItem;
import ralrelia.models.deviceBle;
import ralrelia.utils.BytesUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class StoreManagementActivity extends AppCompatActivity implements BleTransmitResultReceiver.BleTransmitCallbackReceiver {

    /**
     * Request codes used to match results in onActivityResult and onRequestPermissionsResult.
     */
    private static final int BLUETOOTH_REQ_CODE_TO_ENABLE = 131;
    private static final int PERMISSION_REQ_CODE_FOR_LOCATION = 121;

    private BleScannerService bleScannerService = null;
    private BluetoothAdapter mBluetoothAdapter;

    /**
     * The next three values are matched with String.contains in shouldOverrideUrlLoading, so query
     * strings or longer URLs that embed them still match.
     */
    public static final String LOG_OUT_REQUEST = "https://ia/request/logout";
    public static final String OPEN_SOCKET_REQUEST = "https://ia/request/open_socket";
    public static final String CLOSE_SOCKET_REQUEST = "https://ia/request/close_socket";
    public static final String VALUE_CS_INSTALLATION = "open_ws";
    public static final String KEY_PAGE_ID = "action";
    /**
     * Log TAG
     */
    private static final String TAG = StoreManagementActivity.class.getSimpleName();
    private static final String PREF_UNIQUE_ID = "PREF_UNIQUE_ID";
    /**
     * Static, so once loaded by getUniqueID the identifier is shared by every instance of this
     * activity for the life of the process.
     */
    private static String uniqueID = null;


    private WebView webView;
    /**
     * onCreate appends the stored token to this value, so the loaded URL ends with the token.
     */
    private String baseUrl = "https://bo.backoffice.example/store_management?source=installer_app&token=";

    private Handler scanTimerHandler;
    private Runnable scanTimerTask;
    /**
     * Written by the scan callback and read by the timer task: entries are unique by txid, and the
     * list is cleared after each report is built.
     */
    private ArrayList<ScanItem> scanItems;
    boolean mBound = false;
    SendDataService mService;

    private TextView errorTV;
    /**
     * Set by the timer task before a bind is started, because onServiceConnected reads its
     * location ID to open the web socket.
     */
    ScanItem bestScanItem;

    /**
     * Turns each advertisement into ScanItems. It parses the scan record into zero or more
     * deviceBle entries and keeps only those whose txid has exactly six characters. For each one
     * it removes any older item with the same txid, ignoring case, and adds a fresh item with the
     * new RSSI and fields. For example, entries for "A1B2C3" and then "a1b2c3" leave one item
     * holding the later reading. The whole list is then re-sorted.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            List<deviceBle> deviceBles = Uuid.parseFromAdvertisementData(scanRecord);
            for (deviceBle bleDevice : deviceBles) {
                String txid = bleDevice.getTxid();
                if (txid.length() == 6) {
                    for (int i = 0; i < scanItems.size(); i++) {
                        if (scanItems.get(i).getTxid().equalsIgnoreCase(txid)) {
                            scanItems.remove(scanItems.get(i));
                            break;
                        }
                    }
                    scanItems.add(new ScanItem(device, txid, device.getName(), device.getAddress(), rssi, true, bleDevice.getVersionFw(), bleDevice.getLocationID(), bleDevice.getChargingState(), bleDevice.getPolicy(), bleDevice.getResonnanceNum(), bleDevice.getResistanceCalibration(), bleDevice.getCalibrationK(), bleDevice.isCalibration(), bleDevice.getActiveConfiguration(),
                            bleDevice.getMonitoredData(), bleDevice.getSpotNum(), bleDevice.getSurface(), bleDevice.getPreTxid(), bleDevice.getShowInPMTApp(), bleDevice.getTechSupported(), bleDevice.getResetCounter()));
                }
            }
            // The list ends up in the reverse of the SortbySignalStrength order; the timer task
            // takes index 0 as the report's best item.
            Collections.sort(scanItems, new SortbySignalStrength());
            Collections.reverse(scanItems);

        }


    };


    /**
     * Adapts the ScanCallback scan results into calls to leScanCallback, so both scan styles feed
     * the same list; a failure is only logged.
     */
    private ScanCallback scannerCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            Log.d(TAG, "Got scan result for device: " + result.getDevice());
            leScanCallback.onLeScan(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) {
                Log.d(TAG, "Got several scan results, among them for device: " + result.getDevice());
                leScanCallback.onLeScan(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.e(TAG, "Got scan failure with code: " + errorCode);
        }


    };


    private WebChromeClient webChromeClient = new WebChromeClient() {
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            return super.onConsoleMessage(consoleMessage);
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onPermissionRequest(PermissionRequest request) {
            super.onPermissionRequest(request);
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onPermissionRequestCanceled(PermissionRequest request) {
            super.onPermissionRequestCanceled(request);
        }


    };


    /**
     * Builds the scanner and the report timer, replacing the list and Handler created in onCreate,
     * then starts scanning. It runs each time the page requests the open-socket URL.
     */
    private void initBLEScan() {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Without an adapter or BLE support, bleScannerService stays null, so handleDoScanning and
        // the stop paths do nothing.
        if (mBluetoothAdapter == null ||! getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return;
        }
        scanItems = new ArrayList<ScanItem>();
        scanTimerHandler = new Handler();
        // Every 2000 ms, builds a version 2 MONITORING_REPORT. The location ID comes from the best
        // item, and each item becomes one entry holding its signal as text and its monitored data
        // as hex.
        scanTimerTask = new Runnable() {
            @Override
            public void run() {
                // With an empty list the task does not post itself again; reporting resumes only
                // when handleDoScanning posts it.
                if (!scanItems.isEmpty()) {
                    bestScanItem = scanItems.get(0);
                    MonitoringReport monitoringReport = new MonitoringReport();
                    monitoringReport.setVERSION(2);
                    monitoringReport.setLOCATION_ID(bestScanItem.getLocationID());
                    monitoringReport.setMESSAGE_TYPE("MONITORING_REPORT");
                    List<MonitoringData> monitoringData = new ArrayList<MonitoringData>();
                    for (int i = 0; i <scanItems.size(); i++ ) {
                        ScanItem item = scanItems.get(i);
                        MonitoringData data = new MonitoringData(String.valueOf(item.getScanSignal()), BytesUtil.byteArrayToHexString(item.getMonitoredData()));
                        monitoringData.add(data);
                    }
                    monitoringReport.setMONITORING_DATA(monitoringData);
                    Gson gson = new Gson();
                    String json = gson.toJson(monitoringReport);
                    // The JSON goes out only when the service's socket is open. A bound service
                    // with a closed socket is asked to start one, and an unbound service is bound
                    // through startService. In both cases this report is not sent.
                    if(mService != null && mService.getmWebSocketClient()!= null && mService.getmWebSocketClient().getConnection().isOpen()) {
                        mService.getmWebSocketClient().send(json);
                        Log.e(TAG, "Monitoring sent via websocket");
                    }
                    else if (mService != null) {
                        mService.startwebsocket(bestScanItem.getLocationID(), getUniqueID());
                    }
                    else  {
                        startService(bestScanItem.getLocationID(), getUniqueID());
                    }
                    // Clearing means each report carries only the advertisements seen since the
                    // previous one.
                    scanItems.clear();
                    scanTimerHandler.postDelayed(scanTimerTask, 2000);
                }

            }
        };

        bleScannerService = new BleScannerService(mBluetoothAdapter, leScanCallback);
        handleDoScanning();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the Bluetooth-enable request code is handled; a refusal just logs.
        if (BLUETOOTH_REQ_CODE_TO_ENABLE == requestCode) {
            if (RESULT_OK == resultCode) {
                Log.d(TAG, "Bluetooth enabled, restart scan");
                restartScan();
            }
            else {
                Log.d(TAG, "User refuse to enable Bluetooth, nothing to do");
            }
        }
    }

    /**
     * Empties the list and fetches the default adapter again before resuming; the scanner object
     * itself is not rebuilt.
     */
    private void restartScan() {
        scanItems.clear();
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        handleDoScanning();
    }

    @Override
    protected void onStart() {
        super.onStart();
        //request location permission
        if (ActivityCompat.checkSelfPermission(StoreManagementActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.w(TAG, "We cannot use the tool without location permission - ask for it");
            ActivityCompat.requestPermissions(StoreManagementActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQ_CODE_FOR_LOCATION);
        }
        else {
            Log.d(TAG, "We are OK with permission");
            handleDoScanning();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Scanning resumes for this request code whatever grantResults hold.
        if (PERMISSION_REQ_CODE_FOR_LOCATION == requestCode) {
            Log.d(TAG, "Location permission granted");
            handleDoScanning();
        }
    }

    /**
     * Starts the scanner and the first timer run only after initBLEScan has created
     * bleScannerService, which also guarantees scanTimerTask exists.
     */
    private void handleDoScanning() {
        if (bleScannerService != null) {
            bleScannerService.startScanning();
            scanTimerHandler.postDelayed(scanTimerTask, 2000);
        }
    }



    @Override

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_store_managment);


        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Created here so restartScan and onStop have a list and Handler before the page ever
        // requests the scanner.
        scanItems = new ArrayList<ScanItem>();

        scanTimerHandler = new Handler();

        TextView toMainMenu = findViewById(R.id.toMainMenu);
        toMainMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        initUI();


        String token = PreferenceManager.getDefaultSharedPreferences(this).getString("token", "");

        // With no stored token the page is never loaded and the WebView stays unconfigured.
        if (token.equals("")) {
            Toast.makeText(this, "token not valid", Toast.LENGTH_SHORT).show();
        } else {
            baseUrl += token;
            initWebViewComponents();
        }
    }

    /**
     * Stops scanning and cancels the pending report, then unbinds and forgets the service. The
     * next report after a restart therefore binds again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (bleScannerService != null) {
            bleScannerService.stopScanning();
            scanTimerHandler.removeCallbacks(scanTimerTask);
        }
        if (mBound) {
            unbindService(mConnection);
            mBound = false;
            mService = null;
        }
    }


    private void initWebViewComponents() {
        //Important objects Setting
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setSavePassword(true);
        webView.getSettings().setSaveFormData(true);
        webView.getSettings().setAllowFileAccessFromFileURLs(true);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(true);

        webView.loadUrl(baseUrl);

        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
            }

            // Returning true keeps the WebView from loading the open and close socket URLs and
            // lets the activity act on them instead. The logout URL and all other URLs return
            // false and load normally.
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                if (url.contains(OPEN_SOCKET_REQUEST)) {
                    initBLEScan();

                }
                else if (url.contains(LOG_OUT_REQUEST)) {
                    return false;
                }
                else if (url.contains(CLOSE_SOCKET_REQUEST)) {
                    if (mBound) {
                        mService.closeWebSocket();
                        unbindService(mConnection);
                        mBound = false;
                        mService = null;
                    }
                    if (bleScannerService != null) {
                        bleScannerService.stopScanning();
                        scanTimerHandler.removeCallbacks(scanTimerTask);}
                    stopSendDataService();
                }


                else {
                    return false;
                }
                return true;
            }

            // Load errors on the open-socket or logout URLs are ignored, since those URLs are
            // handled by the activity rather than served; any other failure replaces the page with
            // the error text.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if (failingUrl.contains(OPEN_SOCKET_REQUEST) || failingUrl.contains(LOG_OUT_REQUEST)) {

                } else {
                    showErrorView();
                }
            }

        });
        webView.setWebChromeClient(webChromeClient);
    }


    private void initUI() {
        webView = findViewById(R.id.test);
        errorTV = findViewById(R.id.errorTV);
    }

    /**
     * Shows the error label and blanks the WebView by loading about:blank.
     */
    private void showErrorView() {
        errorTV.setVisibility(View.VISIBLE);
        webView.clearView();
        webView.loadUrl("about:blank");
    }

    @Override
    public void onTransmitSuccessfullyStarted() {
    }

    @Override
    public void onTransmitFailed(int errorCode) {
    }

    /**
     * Returns a random UUID that is generated once and stored in private preferences. Later calls
     * read the cached static value or the stored one. The method is synchronized so concurrent
     * first calls cannot create two values, and commit writes the preference synchronously.
     */
    public synchronized String getUniqueID() {
        if (uniqueID == null) {
            SharedPreferences sharedPrefs = this.getSharedPreferences(
                    PREF_UNIQUE_ID, Context.MODE_PRIVATE);
            uniqueID = sharedPrefs.getString(PREF_UNIQUE_ID, null);
            if (uniqueID == null) {
                uniqueID = UUID.randomUUID().toString();
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putString(PREF_UNIQUE_ID, uniqueID);
                editor.commit();
            }
        }
        return uniqueID;
    }

    /**
     * Binds with BIND_AUTO_CREATE, creating SendDataService if needed; the location and gateway
     * IDs go as extras, with gatewayID being this install's unique ID.
     */
    private void startService(String locationID, String gatewayID) {
        Intent intent = new Intent(this, SendDataService.class);
        intent.putExtra("locationID",  locationID);
        intent.putExtra("gatewayID",  gatewayID);
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

    }

    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // We've bound to SendDataService, cast the IBinder and get its instance
            Log.e(TAG, "service connected started");
            SendDataService.LocalBinder binder = (SendDataService.LocalBinder) service;
            mService = binder.getService();

            // Opens the socket for the location of the best item from the report that triggered
            // the bind; that report itself was not sent.
            mService.startwebsocket(bestScanItem.getLocationID(), getUniqueID());
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // The service is forgotten with the bound flag, so the next report binds again.
            mBound = false;
            mService = null;
        }
    };

    private void stopSendDataService() {
        Intent sendDataIntent = new Intent(this, SendDataService.class);
        stopService(sendDataIntent);
    }

    /**
     * Back walks the WebView history first and leaves the activity only when there is no page to
     * go back to.
     */
    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

}
