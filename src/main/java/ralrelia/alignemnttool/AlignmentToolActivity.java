/*
 * Guides a user through aligning a unit over a BLE spot. It scans for nearby spots, broadcasts a
 * request so the chosen spot accepts a GATT connection, subscribes to a characteristic that
 * streams frequency and amplitude samples, and walks the user through direction pages on a
 * ViewFlipper while an AlignmentOnAxisTask judges each sweep. Both scanners fill the shared
 * scanItems list, and its index 0 after sorting is the spot that every later broadcast, connection
 * and reset uses. currentPhase is the state shared by the UI handler, the GATT callbacks and
 * handleFreqReceived, and every phase change passes through a one-second pause that drops samples.
 * Finishing sends a reset broadcast, then a second scan checks that the spot's reset counter rose
 * before the activity reports success or offers a retry.
 */
package ralrelia.alignemnttool;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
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
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.powermat.installerapp.R;

import ralrelia.Activities.LogInActivity;
import ralrelia.InstallerAppApplication;
import ralrelia.async.BleTransmitResultReceiver;
import ralrelia.async.BleTransmitService;
import ralrelia.bluetooth.BluetoothManager;
import ralrelia.data.AdvertisingPacket;
import ralrelia.data.SortbySignalStrength;
import ralrelia.data.Statics;
import ralrelia.data.Uuid;
import ralrelia.models.ScanItem;
import ralrelia.models.deviceBle;
import ralrelia.network.ApiErrorHandling;
import ralrelia.utils.BytesUtil;
import ralrelia.utils.Utils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

public class AlignmentToolActivity extends AppCompatActivity implements BleTransmitResultReceiver.BleTransmitCallbackReceiver {
    private static final String TAG = AlignmentToolActivity.class.getSimpleName();
    /**
     * Standard Client Characteristic Configuration descriptor. onServicesDiscovered writes
     * ENABLE_NOTIFICATION_VALUE to it so that the spot pushes changes of OTA_DETAILS_UUID to
     * onCharacteristicChanged.
     */
    protected static final UUID CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * These request codes only need to differ from each other and from other requests;
     * onRequestPermissionsResult and onActivityResult match on them.
     */
    private static final int PERMISSION_REQ_CODE_FOR_LOCATION = 121;
    private static final int BLUETOOTH_REQ_CODE_TO_ENABLE = 131;

    /**
     * Phase tags held in currentPhase. Only equals checks are made, so each value matters only for
     * being distinct from the others. The one exception is START_POINT_PHASE, which holds the same
     * text as PHASE_X_1, so the two tags match each other.
     */
    private static final String PHASE_UNKNOWN = "NA";
    /**
     * X phases on the first pass: R1, then L, then R2. showNextStep moves along them in that
     * order, and showNextAxis leaves the pass for U1.
     */
    private static final String PHASE_X_1 = "R1";
    private static final String PHASE_X_2 = "L";
    private static final String PHASE_X_3 = "R2";
    /**
     * Second X pass, entered from the Y axis. A successful end at L_2 or R2_2 finishes the whole
     * sweep instead of moving to another axis.
     */
    private static final String PHASE_X_1_V2 = "R1_2";
    private static final String PHASE_X_2_V2 = "L_2";
    private static final String PHASE_X_3_V2 = "R2_2";
    /**
     * Y phases: U1, then D, then U2. A successful end at D or U2 leads showNextAxis to R1_2.
     */
    private static final String PHASE_Y_1 = "U1";
    private static final String PHASE_Y_2 = "D";
    private static final String PHASE_Y_3 = "U2";
    /**
     * End states, in order: sweep finished and waiting to be verified, waiting for the sweet spot,
     * and sweet spot found. handleFreqReceived never passes samples to the axis task in these
     * states or during the pause.
     */
    private static final String PHASE_DONE_ALIGN_TASK = "P_D";
    private static final String PHASE_DONE_LOOK_FOR_SWEET_SPOT = "P_D_L_F_S_S";
    private static final String PHASE_DONE_SWEET_SPOT_FOUND = "P_D_S_S_F";

    //Pause between phases.
    private static final String PAUSE_BETWEEN_PHASES = "P_P";
    //Start point for phase x1.
    private static final String START_POINT_PHASE = "R1";
    //Amp minimal threshold to start phase.
    private static final int AMP_MIN_THRESHOLD = 70;
    /**
     * After success, a sample stays in range while freq <= globalFoundMin + 1. For example, with a
     * minimum of 400, samples of 400 and 401 keep the good state and 402 raises the return-to-spot
     * warning.
     */
    private static final int STAY_IN_RANGE_DELTA = 1;
    /**
     * Frequencies above this value are lowered by amp/100 before use. For example, freq 430 with
     * amp 250 becomes 428, while freq 418 is used as it is.
     */
    private static final int FREQ_THICK_SURFACE_THRESHOLD = 418;
    /**
     * Written by the phase handler, the pause runnables and handleFreqReceived. Also read in
     * onConnectionStateChange to decide whether a disconnect shows the failure view.
     */
    private String currentPhase = PHASE_UNKNOWN;
    /**
     * Lowest frequency found so far. It is seeded with the first sample whose amp passes
     * AMP_MIN_THRESHOLD and after that only lowered by CALLER_CALLBACK_CURRENT_MIN_VAL messages.
     * The sweet spot test, the stay-in-range test and the done-or-search choice all measure
     * against it.
     */
    private int globalFoundMin;
    /**
     * Set true only in handleAlignmentDoneSuccessfully. It enables the stay-in-range checks in
     * handleFreqReceived.
     */
    private boolean shouldCheckRange;

    /**
     * Set by handleAlignmentNeedRestart. It makes the retry button reset the spot first, and it
     * makes a confirmed reset lead back to advertiseToConnect instead of the completion dialog. It
     * is cleared after that reconnect and by the exit-anyway choice.
     */
    private boolean needRestartAfterFail;
    /**
     * Set true once a connect broadcast has started. While it is true, onStop broadcasts a reset
     * and onBackPressed asks before leaving. handleReset clears it so the reset is not sent twice.
     */
    private boolean shouldResetOnExit;
    /**
     * Cleared by handleReset so that back presses are ignored while the reset is checked. Only
     * onCreate sets it true.
     */
    private boolean allowBack;
    /**
     * Records which side of the range the last sample fell on after success. Each sound, icon and
     * button change then fires once per crossing instead of once for every sample.
     */
    private boolean inRangeAfterDone;

    /**
     * Created in handleFreqReceived when a start sample arrives, and fed every sample outside the
     * pause and done phases. It reports back through phaseResultsHandler. The failure, timeout,
     * retry and onStop paths reset it and set it to null, so the next good sample starts a new
     * sweep.
     */
    private AlignmentOnAxisTask alignmentOnAxisTask;

    private Handler phaseResultsHandler;
    private Handler scanTimerHandler;
    private LinearLayout processFailedView;
    private ProgressBar generalProgressIndicator;
    private Button retryAfterFailBtn;
    private TextView textView;
    private TextView waitTitle;
    private Button rescanBtn;
    private Button continueWithDeviceBtn;
    private TextView generalMinDebugTV;
    private TextView freqDebugTV;
    private ProgressBar waitIndicator;
    private Button doneAndResetBtn;
    private ViewFlipper viewFlipper;
    private TextView minDebugTV;
    /**
     * Sample ids returned by SoundPool.load in initSound; each play method picks one of them.
     */
    private SoundPool soundPool;
    private int soundSuccessId;
    private int soundFailId;
    private int soundBeepId;
    //Stream of the sound playing last, as play returned it.
    private int soundStreamId;
    //Scanner to find the spot to connect to.
    private BluetoothLeScanner scannerToConnectSpot;
    //Scanner to validate the spot after reset.
    private BluetoothLeScanner scannerToValidateReset;
    /**
     * Timer tasks that end each scan window: 3000 ms for the connect scan and 2000 ms for the
     * reset check. Both run on scanTimerHandler.
     */
    private Runnable scanToFindSpotToConnectTimerTask;
    private Runnable scanToValidateResetTimerTask;
    /**
     * Shared by both scanners through leScanCallback and re-sorted after every result. Index 0 is
     * read by the connect, reset and uninstall broadcasts, by the GATT connect and by the log
     * upload, so any of these needs the list to be non-empty.
     */
    private ArrayList<ScanItem> scanItems;
    private ScanCallback scannerCallback;

    /**
     * Integer.MIN_VALUE until the first scan copies the spot's active configuration. Each
     * broadcast raises it before writing it into the packet: by 4 for connect and for reset, by 2
     * for uninstall. For example, a spot reporting 10 gets 14 on connect and 18 on the later
     * reset.
     */
    private int currentActiveConfigIndex;
    /**
     * Reset counter of the spot in use, taken from the first scan and raised only by a confirmed
     * reset.
     */
    private int currentResetCounter;
    /**
     * Raised only by advertiseForUninstall. While it is above 0, the scan timer and the transmit
     * callbacks take their uninstall branches.
     */
    private int uninstallAttempts;
    /**
     * Starts as an empty string and takes the chosen spot's txid after the first scan. While the
     * reset check runs, leScanCallback keeps only results carrying this txid.
     */
    private String spotTxId;

    /**
     * These two limit the cache refresh in onServicesDiscovered to at most 10 tries. Only
     * initGattConnect sets them, and it runs once from onCreate, so the limit spans the whole
     * activity rather than each connection.
     */
    private int refreshAttempts;
    private boolean refreshDone;
    private BluetoothGattCallback bluetoothGattCallback;
    private BluetoothAdapter.LeScanCallback leScanCallback;
    /**
     * Non-null while a GATT connection is open or pending. Every teardown path closes it and sets
     * it to null, and keepAliveTask stops rescheduling itself once it is null.
     */
    private BluetoothGatt bluetoothGatt;
    private Handler keepAliveHandler;
    private Runnable keepAliveTask;
    private Handler gattConnectionTimerHandler;
    private Runnable gattConnectionTimeOutTask;
    /**
     * Receiver for the latest connect or uninstall broadcast. The transmit callbacks detach this
     * activity after the first result, and onStart and onStop attach and detach it.
     */
    private BleTransmitResultReceiver bleTransmitResultReceiver;

    /**
     * Registered by turnBTOn, and unregistered either on STATE_ON or in onStop.
     */
    BroadcastReceiver btStateChangedReceiver;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alignmenttool_new);
        // Keeps the display on for the whole session, so a screen timeout does not interrupt the
        // sampling.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        currentPhase = PHASE_UNKNOWN;
        shouldResetOnExit = false;
        allowBack = true;
        alignmentOnAxisTask = null;
        shouldCheckRange = false;

        btStateChangedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing extra reads as ERROR, which never equals STATE_ON and so is ignored.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

                if (BluetoothAdapter.STATE_ON == state) {
                    Log.d(TAG, "Bluetooth has turned on");
                    // Unregistering here means later state changes do not restart the scan again.
                    // onStop also unregisters, and it catches the exception thrown when the
                    // receiver is already gone.
                    context.unregisterReceiver(btStateChangedReceiver);
                    // The scan could not start while Bluetooth was off.
                    restartScanToFindSpotToConnect();
                }
            }
        };


        // A Handler with no looper argument binds to the thread running onCreate, the main thread.
        // The task's messages therefore run on the UI thread and can touch the views directly.
        phaseResultsHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (AlignmentOnAxisTask.CALLER_CALLBACK_STEP_DONE == msg.what) {
                    Log.d(TAG, "Current inner step done for direction phase: " + currentPhase);
                    // A finished step switches direction within the same axis.
                    showNextStep();
                }
                if (AlignmentOnAxisTask.CALLER_CALLBACK_PHASE_DONE == msg.what) {
                    Log.d(TAG, String.format("Current axis with phase of %s done", currentPhase));
                    // arg2 carries the result; any value other than 0 means the phase succeeded.
                    boolean doneSuccessfully = msg.arg2 != 0;
                    if (doneSuccessfully) {
                        // Only a successful end at L_2 or R2_2 ends the whole sweep. Every other
                        // successful phase moves on to the next axis.
                        if (currentPhase.equals(PHASE_X_2_V2) || currentPhase.equals(PHASE_X_3_V2)) {
                            currentPhase = PHASE_DONE_ALIGN_TASK;
                            alignmentOnAxisTask.reset();

                            // Page 19 is the stop page after R2_2. While the phase is
                            // PHASE_DONE_ALIGN_TASK, incoming samples are ignored until one of the
                            // delayed runnables below picks the next state.
                            viewFlipper.setDisplayedChild(19);
                            textView.setText("Alignment done, verifying result");
                            playBeepSound();
                            Log.d(TAG, "Schedule next step");

                            // arg1 carries a value from the task. When it is positive and at least
                            // globalFoundMin + 2, the user is sent to search for the sweet spot;
                            // otherwise the run finishes at once. For example, with a minimum of
                            // 400, arg1 402 leads to the search, while 401 or 0 finishes directly.
                            if (msg.arg1 > 0 && msg.arg1 - 2 >= globalFoundMin) {
                                new Handler(getMainLooper()).postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        handleCheckForSweetSpot();
                                    }
                                }, 1000);
                            } else {
                                new Handler(getMainLooper()).postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        handleAlignmentDoneSuccessfully();
                                    }
                                }, 1000);
                            }
                        } else {
                            Log.d(TAG, "Go next");
                            freqDebugTV.setTextColor(getResources().getColor(R.color.text));
                            showNextAxis();
                        }

                    } else {
                        // A failed phase ends the run and tears down the GATT link; retry then
                        // resets the spot before reconnecting.
                        Log.e(TAG, "Current phase done with failure, reset");
                        handleAlignmentNeedRestart();
                        freqDebugTV.setTextColor(getResources().getColor(R.color.text));
                    }

                } else if (AlignmentOnAxisTask.CALLER_CALLBACK_RESET_ALL == msg.what) {
                    Log.w(TAG, "Should reset process");
                    handleAlignmentNeedRestart();
                    freqDebugTV.setTextColor(getResources().getColor(R.color.text));

                } else if (AlignmentOnAxisTask.CALLER_CALLBACK_CURRENT_MIN_VAL == msg.what) {
                    Log.d(TAG, "Current MIN VAL: " + msg.arg1);
                    // Only a lower value replaces the global minimum, so during a run the minimum
                    // never rises. generalMinDebugTV shows it.
                    if (globalFoundMin > msg.arg1) {
                        Log.d(TAG, "Current min is better than current global of: " + globalFoundMin);
                        globalFoundMin = msg.arg1;
                        generalMinDebugTV.setText(String.valueOf(globalFoundMin));
                    }
                }
            }
        };

        initUI();
        initSound();
        initBLEScan();
        initGattConnect();

    }

    /**
     * Flips from a direction page to its stop page, then holds currentPhase on
     * PAUSE_BETWEEN_PHASES for 1000 ms so that handleFreqReceived drops samples. After the pause
     * it flips to the next direction page and sets the next phase on the same axis. For example,
     * from L it shows L's stop page, and a second later R2's page with currentPhase R2.
     */
    private void showNextStep() {
        playBeepSound();
        viewFlipper.showNext();

        String nextPhase = PHASE_UNKNOWN;
        // Because START_POINT_PHASE has the same text as PHASE_X_1, the first step after the start
        // sample also lands in the PHASE_X_1 case and moves to L.
        switch (currentPhase) {
            case PHASE_X_1:
                nextPhase = PHASE_X_2;
                break;
            case PHASE_X_2:
                nextPhase = PHASE_X_3;
                break;
            case PHASE_Y_1:
                nextPhase = PHASE_Y_2;
                break;
            case PHASE_Y_2:
                nextPhase = PHASE_Y_3;
                break;
            case PHASE_X_1_V2:
                nextPhase = PHASE_X_2_V2;
                break;
            case PHASE_X_2_V2:
                nextPhase = PHASE_X_3_V2;
                break;
            // A phase with no listed successor leaves nextPhase as PHASE_UNKNOWN, and that becomes
            // the current phase after the pause.
            default:
                break;
        }

        // A final copy is needed because the anonymous Runnable captures the value.
        final String finalNextPhase = nextPhase;
        currentPhase = PAUSE_BETWEEN_PHASES;
        textView.setText("Get ready to switch direction");
        // new Handler() binds to the calling thread's looper. This method is reached only from
        // phaseResultsHandler, which runs on the main thread.
        new Handler()
                .postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        currentPhase = finalNextPhase;
                        Log.d(TAG, "Moving to phase: " + currentPhase);
                        textView.setText("Move according to instructions");
                        viewFlipper.showNext();
                    }
                }, 1000);
    }

    /**
     * Moves to the first direction page of the next axis after a one-second pause. The first flip
     * goes from the current direction page to its stop page. When the axis ended early at L, D or
     * L_2, two more flips skip the unused third direction page and its stop page. For example,
     * ending at L on page 4 shows page 5, then page 7, and after the pause page 8, the U1 page.
     */
    private void showNextAxis() {
        playBeepSound();
        viewFlipper.showNext();

        //Skip another two pages if for L or D phases already reached.
        if (currentPhase.equals(PHASE_X_2) || currentPhase.equals(PHASE_Y_2) || currentPhase.equals(PHASE_X_2_V2)) {
            Log.d(TAG, "Need flip more pages");
            viewFlipper.showNext();
            viewFlipper.showNext();
        }

        //Continue to next axis
        String nextPhase;
        // Ending on the Y axis leads to the second X pass. Any other phase, including R1, L and
        // R2, leads to U1.
        if (currentPhase.equals(PHASE_Y_2) || currentPhase.equals(PHASE_Y_3)) {
            Log.d(TAG, "Switching to axis X2 (-)");
            nextPhase = PHASE_X_1_V2;
        } else {
            Log.d(TAG, "Switching to axis Y (|) ");
            nextPhase = PHASE_Y_1;
        }

        final String finalNextPhase = nextPhase;
        currentPhase = PAUSE_BETWEEN_PHASES;
        textView.setText("Get ready to switch axis");
        new Handler()
                .postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        currentPhase = finalNextPhase;
                        Log.d(TAG, "Moving to phase: " + currentPhase);
                        textView.setText("Move according to instructions");
                        viewFlipper.showNext();
                    }
                }, 1000);
    }

    /**
     * Enters the sweet spot search on page 20. handleFreqReceived finishes the run as soon as a
     * sample comes within 1 of globalFoundMin.
     */
    private void handleCheckForSweetSpot() {

        playBeepSound();
        currentPhase = PHASE_DONE_LOOK_FOR_SWEET_SPOT;
        viewFlipper.setDisplayedChild(20);
        textView.setText("Almost there!\n\nGently move the unit around the center.\n" + "Matching Current value to Target value");
    }

    /**
     * Shows the done page (21) with the good icon. It cancels the GATT timeout but keeps the
     * keep-alive running, so the link stays open for the stay-in-range checks that
     * shouldCheckRange switches on.
     */
    private void handleAlignmentDoneSuccessfully() {
        playSuccessSound();
        currentPhase = PHASE_DONE_SWEET_SPOT_FOUND;
        inRangeAfterDone = true;
        viewFlipper.setDisplayedChild(21);
        ImageView img = viewFlipper.findViewById(R.id.alignment_done_icon);
        img.setImageResource(R.drawable.ic_alignment_good);
        // The same message is shown again in handleFreqReceived when the user returns into range;
        // edit both places together.
        textView.setText(Html.fromHtml("You hit the spot!<br></br><br></br><b>Please mark the unit location before removal</b>"));
        freqDebugTV.setTextColor(getResources().getColor(R.color.green));
        if (bluetoothGatt != null) {
            gattConnectionTimerHandler.removeCallbacks(gattConnectionTimeOutTask);
        }
        //We have safe values of min and min+1, allow constant check for range.
        //This should keep user aligned with unit after think is done.
        shouldCheckRange = true;
    }

    /**
     * Tears down the task and the GATT link and shows the failure view with a retry button.
     * Setting needRestartAfterFail makes that retry reset the spot and wait for the reset to be
     * confirmed before connecting again.
     */
    private void handleAlignmentNeedRestart() {
        if (alignmentOnAxisTask != null) {
            alignmentOnAxisTask.reset();
            alignmentOnAxisTask = null;
        }

        playFailSound();
        freqDebugTV.setTextColor(getResources().getColor(R.color.text));

        if (bluetoothGatt != null) {
            gattConnectionTimerHandler.removeCallbacks(gattConnectionTimeOutTask);
            // Both timers are removed before close, so neither the timeout nor another keep-alive
            // runs against the closed link.
            keepAliveHandler.removeCallbacks(keepAliveTask);

            Log.d(TAG, "Reset gatt");
            try {
                bluetoothGatt.close();
            } catch (Exception e) {
                Log.w(TAG, "Cannot close gatt connect attempt");
            }
            bluetoothGatt = null;
        }

        needRestartAfterFail = true;
        showProcessFailed("Process failed, please retry", true);
    }

    private void initUI() {
        Toolbar toolbar = findViewById(R.id.activity_alignment_aid_toolbar);
        toolbar.inflateMenu(R.menu.menu);
        // Toolbar menu: one item logs out, the other uploads the log file. Returning false leaves
        // the click unconsumed.
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.menu_item_LogOut: {
                        LogOutFromApp();
                        break;
                    }
                    case R.id.menu_item_Sync: {
                        uploadLogFile();
                        break;
                    }
                }
                return false;
            }
        });

        ImageView backImage = findViewById(R.id.back_image);
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        viewFlipper = findViewById(R.id.activity_alignmenttool_viewflipper);
        processFailedView = findViewById(R.id.activity_alignmenttool_failed_view);
        generalProgressIndicator = findViewById(R.id.activity_alignmenttool_general_indicator);
        retryAfterFailBtn = findViewById(R.id.activity_alignmenttool_retry_btn);
        // Brings the UI back to page 0 and clears the debug values. After an alignment failure it
        // resets the spot; after a timeout or disconnect, which show retry without setting the
        // flag, it broadcasts the connect request again.
        retryAfterFailBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                processFailedView.setVisibility(View.GONE);
                generalMinDebugTV = findViewById(R.id.activity_alignmenttool_debug_general_min);
                freqDebugTV = findViewById(R.id.activity_alignmenttool_debug_freq);
                generalMinDebugTV.setText("");
                freqDebugTV.setText("");
                generalProgressIndicator.setVisibility(View.VISIBLE);
                if (alignmentOnAxisTask != null) {
                    alignmentOnAxisTask.reset();
                    alignmentOnAxisTask = null;
                }
                currentPhase = PHASE_UNKNOWN;
                viewFlipper.setDisplayedChild(0);
                viewFlipper.setVisibility(View.VISIBLE);

                // In this branch the GATT link may already be null from
                // handleAlignmentNeedRestart, and the catch below also absorbs that case before
                // handleReset runs.
                if (needRestartAfterFail) {
                    keepAliveHandler.removeCallbacks(keepAliveTask);

                    Log.d(TAG, "Reset gatt before reset spot");
                    try {
                        bluetoothGatt.close();
                    } catch (Exception e) {
                        Log.w(TAG, "Cannot close gatt connect attempt");
                    }
                    bluetoothGatt = null;
                    handleReset();
                } else {
                    textView.setText("Retrying connect and fetch data...");
                    advertiseToConnect();
                }
            }
        });
        textView = findViewById(R.id.activity_alignmenttool_text);
        generalMinDebugTV = findViewById(R.id.activity_alignmenttool_debug_general_min);
        freqDebugTV = findViewById(R.id.activity_alignmenttool_debug_freq);
        minDebugTV = findViewById(R.id.activity_alignmenttool_debug_current_min);

        // The flipper pages are reached both by showNext counts and by fixed indexes, so their
        // order is a contract. Page 0 is the wait page and 1 is move-free. Pages 2-19 are nine
        // direction pages, each followed by a stop page (R1, L, R2, U1, D, U2, R1_2, L_2, R2_2).
        // Page 20 is the sweet spot page and 21 is done. Adding or moving a layout shifts
        // setDisplayedChild(19/20/21) and the flips in showNextStep/showNextAxis. With
        // attachToRoot true, inflate returns the flipper itself, so waitView and doneView lookups
        // search every page.
        View waitView = getLayoutInflater().inflate(R.layout.alignment_wait_to_find_device, viewFlipper, true);
        waitTitle = waitView.findViewById(R.id.alignment_wait_to_find_device_title);
        waitIndicator = waitView.findViewById(R.id.alignment_wait_to_find_device_indicator);
        continueWithDeviceBtn = waitView.findViewById(R.id.alignment_wait_to_find_device_continue_btn);
        // Broadcasts the connect request to scanItems[0]. The location id is parsed as hex only to
        // be logged, and a value that is not hex just logs an error.
        continueWithDeviceBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                continueWithDeviceBtn.setVisibility(View.GONE);
                rescanBtn.setVisibility(View.GONE);
                try {
                    int locationIdFound = Integer.parseInt(scanItems.get(0).getLocationID(), 16);
                    Log.d(TAG, "Location id found: " + locationIdFound);
                } catch (Exception e) {
                    Log.e(TAG, "Cannot parse device's location id");
                }


                waitIndicator.setVisibility(View.VISIBLE);
                textView.setText("Fetching data from spot...");
                advertiseToConnect();
            }
        });
        rescanBtn = waitView.findViewById(R.id.alignment_wait_to_find_device_rescan_btn);
        // Starts a new connect scan. restartScanToFindSpotToConnect clears the old results and
        // takes a fresh scanner, because the timer task nulls the previous one.
        rescanBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "User wants to redo scan");
                rescanBtn.setVisibility(View.GONE);
                continueWithDeviceBtn.setVisibility(View.GONE);
                waitIndicator.setVisibility(View.VISIBLE);
                waitTitle.setVisibility(View.VISIBLE);
                textView.setText("Scanning for Charging Spot");

                restartScanToFindSpotToConnect();
            }
        });
        //Init all layouts
        getLayoutInflater().inflate(R.layout.alignment_move_free_till_start, viewFlipper, true);
        //Aligning to  = X1
        getLayoutInflater().inflate(R.layout.alignment_right_layout, viewFlipper, true);
        getLayoutInflater().inflate(R.layout.alignment_stop_till_next_phase, viewFlipper, true);
        //Aligning to  = X2 (from X1 to L)
        getLayoutInflater().inflate(R.layout.alignment_left_layout, viewFlipper, true);
        getLayoutInflater().inflate(R.layout.alignment_stop_till_next_phase, viewFlipper, true);
        //Aligning to  = X3 (from L to R2)
        getLayoutInflater().inflate(R.layout.alignment_right_layout, viewFlipper, true);
        getLayoutInflater().inflate(R.layout.alignment_stop_till_next_phase, viewFlipper, true);
        //Aligning to  = Y1
        getLayoutInflater().inflate(R.layout.alignment_up_layout, viewFlipper, true);
        getLayoutInflater().inflate(R.layout.alignment_stop_till_next_phase, viewFlipper, true);
        //Aligning to  = Y2 (from U1 to D)
        getLayoutInflater().inflate(R.layout.alignment_down_layout, viewFlipper, true);
        getLayoutInflater().inflate(R.layout.alignment_stop_till_next_phase, viewFlipper, true);
        //Aligning to  = Y3 (from D to U2)
        getLayoutInflater().inflate(R.layout.alignment_up_layout, viewFlipper, true);
        getLayoutInflater().inflate(R.layout.alignment_stop_till_next_phase, viewFlipper, true);
        //Aligning to  = X1_2 (R)
        getLayoutInflater().inflate(R.layout.alignment_right_layout, viewFlipper, true);
        getLayoutInflater().inflate(R.layout.alignment_stop_till_next_phase, viewFlipper, true);
        //Aligning to  = X2_2 (from R1_2 to L_2)
        getLayoutInflater().inflate(R.layout.alignment_left_layout, viewFlipper, true);
        getLayoutInflater().inflate(R.layout.alignment_stop_till_next_phase, viewFlipper, true);
        //Aligning to  = X3_2 (from L_2 to R2_2)
        getLayoutInflater().inflate(R.layout.alignment_right_layout, viewFlipper, true);
        getLayoutInflater().inflate(R.layout.alignment_stop_till_next_phase, viewFlipper, true);
        // Page 20, the sweet spot search page.
        getLayoutInflater().inflate(R.layout.alignment_move_till_sweet_spot, viewFlipper, true);

        View doneView = getLayoutInflater().inflate(R.layout.alignment_done, viewFlipper, true);
        doneAndResetBtn = doneView.findViewById(R.id.alignment_done_btn);
        final ProgressBar resetWaitIndicator = doneView.findViewById(R.id.alignment_done_wait_indicator);
        // Hides the flipper and switches waitIndicator to this page's own spinner, so that later
        // hide calls reach the visible spinner. It then stops the keep-alive, closes the GATT link
        // and starts the reset and its check.
        doneAndResetBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewFlipper.setVisibility(View.INVISIBLE);
                waitIndicator = resetWaitIndicator;
                waitIndicator.setVisibility(View.VISIBLE);

                keepAliveHandler.removeCallbacks(keepAliveTask);

                Log.d(TAG, "Reset gatt before reset spot");
                try {
                    bluetoothGatt.close();
                } catch (Exception e) {
                    Log.w(TAG, "Cannot close gatt connect attempt");
                }
                bluetoothGatt = null;

                handleReset();
            }
        });


        // Re-fetching the two debug views here and in the retry handler finds the same views that
        // were assigned above.
        processFailedView.setVisibility(View.GONE);
        generalMinDebugTV = findViewById(R.id.activity_alignmenttool_debug_general_min);
        freqDebugTV = findViewById(R.id.activity_alignmenttool_debug_freq);

        viewFlipper.setDisplayedChild(0);
        textView.setText("Please wait");
    }


    /**
     * Disables back, clears the exit reset and broadcasts a reset to scanItems[0]. After 5000 ms
     * it starts the 2000 ms check scan, whose timer task then chooses between reconnecting, the
     * done dialog and the retry dialog.
     */
    private void handleReset() {
        allowBack = false;
        shouldResetOnExit = false;
        viewFlipper.setVisibility(View.INVISIBLE);
        textView.setText("Restarting spot, please wait...");
        generalProgressIndicator.setVisibility(View.VISIBLE);
        Log.d(TAG, "Send reset");
        advertiseForReset();
        new Handler()
                .postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The check scanner becomes non-null only here. That is why
                        // handleScanToValidateReset scans only after a reset, and why
                        // leScanCallback filters by txid during that window.
                        scannerToValidateReset = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
                        handleScanToValidateReset();
                    }
                }, 5000);
    }


    private void initSound() {
        // Each play method stops the previous stream first, so the large stream limit does not
        // matter: only one sound plays at a time.
        soundPool = new SoundPool(Integer.MAX_VALUE, AudioManager.STREAM_MUSIC, 1);
        soundBeepId = soundPool.load(this, R.raw.beep, 1);
        soundSuccessId = soundPool.load(this, R.raw.success, 1);
        soundFailId = soundPool.load(this, R.raw.fail, 1);
    }

    /**
     * Builds the scan state, the two timer tasks and the scan callbacks, and takes the connect
     * scanner. Without an adapter or the BLE feature, it shows a failure with no retry and leaves
     * scannerToConnectSpot null, so no scan ever starts.
     */
    private void initBLEScan() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter != null && getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Log.d(TAG, "Can initialize BLE scan");
            // MIN_VALUE stands for a config index not yet read from any spot; the first scan
            // replaces it.
            currentActiveConfigIndex = Integer.MIN_VALUE;
            currentResetCounter = 0;
            spotTxId = "";
            uninstallAttempts = 0;

            scanItems = new ArrayList<>();

            scanTimerHandler = new Handler();
            // Runs 3000 ms after the connect scan starts and stops it. With no results it offers a
            // rescan. In the uninstall state it reconnects when the top result has a hex location
            // id. Otherwise it records the top spot's ids and counters and offers the continue and
            // rescan buttons.
            scanToFindSpotToConnectTimerTask = new Runnable() {
                @Override
                public void run() {
                    scannerToConnectSpot.stopScan(scannerCallback);
                    scannerToConnectSpot = null;
                    waitIndicator.setVisibility(View.INVISIBLE);
                    waitTitle.setVisibility(View.INVISIBLE);

                    boolean onUninstallState = uninstallAttempts > 0;

                    if (scanItems.isEmpty()) {
                        Log.e(TAG, "No device to work with");
                        textView.setText("Could not find the spot");
                        rescanBtn.setVisibility(View.VISIBLE);
                    } else {
                        ScanItem bestScanItem = scanItems.get(0);
                        if (onUninstallState) {
                            Log.d(TAG, "Got device during uninstall - check location id");
                            // -1 stays as the marker when parsing fails, and then no reconnect is
                            // attempted.
                            int locationIdFound = -1;
                            try {
                                locationIdFound = Integer.parseInt(bestScanItem.getLocationID(), 16);
                                Log.d(TAG, "Location id found: " + locationIdFound);
                            } catch (Exception e) {
                                Log.e(TAG, "Cannot parse device's location id");
                            }

                            if (locationIdFound != -1) {
                                waitIndicator.setVisibility(View.VISIBLE);
                                textView.setText("Fetching data from spot...");
                                advertiseToConnect();
                            }
                        } else {
                            // spotTxId, the active config and the reset counter are taken from
                            // this first scan; only a confirmed reset raises the counter after.
                            // Later broadcasts and the reset check rely on them.
                            spotTxId = bestScanItem.getTxid();
                            String fullTxId = bestScanItem.getPreTxid() + spotTxId;
                            textView.setText("Charging Spot detected with ID:\n" + fullTxId.toUpperCase());
                            int deviceActiveConfig = bestScanItem.getActiveConfiguration();
                            Log.d(TAG, "Updating active config by found device value: " + deviceActiveConfig);
                            currentActiveConfigIndex = deviceActiveConfig;
                            currentResetCounter = bestScanItem.getResetCounter();
                            continueWithDeviceBtn.setVisibility(View.VISIBLE);
                            rescanBtn.setVisibility(View.VISIBLE);
                        }
                    }
                }
            };


            // Runs 2000 ms after the reset check scan starts. It stops the scan and checks that
            // the spot's reset counter rose.
            scanToValidateResetTimerTask = new Runnable() {
                @Override
                public void run() {
                    // The check scanner is set to null so that a later handleScanToValidateReset
                    // call does nothing until the next handleReset.
                    scannerToValidateReset.stopScan(scannerCallback);
                    scannerToValidateReset = null;

                    boolean resetDoneSuccessfully = false;
                    Log.d(TAG, "Got over scan results to find our spot");
                    //Find our device among results and verify that its reset counter increased
                    for (ScanItem scanItem : scanItems) {
                        // Reset counts as done only if a result with the saved txid reports a
                        // reset counter above the stored one, from the first scan or the last
                        // confirmed reset. For example, stored 3 and scanned 4 passes, while
                        // scanned 3 fails. The list was cleared when this scan started, so only
                        // results from its 2000 ms window count.
                        if (scanItem.getTxid().equals(spotTxId)) {
                            Log.d(TAG, "Found restarted spot, check reset stauts");
                            if (scanItem.getResetCounter() > currentResetCounter) {
                                Log.d(TAG, "Reset done successfully");
                                resetDoneSuccessfully = true;
                                // A later reset must raise the counter above this one.
                                currentResetCounter = scanItem.getResetCounter();
                                break;
                            }
                        }
                    }

                    if (resetDoneSuccessfully) {
                        // A reset that followed an alignment failure reconnects for a new run. A
                        // reset that followed a good run shows the completion dialog, whose OK
                        // button finishes the activity.
                        if (needRestartAfterFail) {
                            needRestartAfterFail = false;
                            advertiseToConnect();
                        } else {
                            Log.d(TAG, "Show all is done dialog");
                            try {

                                //Show congratulations TextView.
                                textView.setText("Done");

                                //Show Alert Dialog View
                                AlertDialog.Builder mDialog = new AlertDialog.Builder(AlignmentToolActivity.this);
                                mDialog.setTitle("Charging Spot alignment successfully completed")
                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                Log.d(TAG, "User tapped to exit");
                                                finish();
                                            }
                                        })
                                        .setCancelable(false);
                                mDialog.create().show();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    } else {
                        Log.d(TAG, "Show retry reset dialog");
                        try {
                            textView.setText("Spot restart failed");
                            AlertDialog.Builder mDialog = new AlertDialog.Builder(AlignmentToolActivity.this);
                            mDialog.setTitle("Spot restart failed")
                                    .setMessage("Please make sure the phone is close enough to spot and retry")
                                    .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Log.d(TAG, "Send reset again");
                                            handleReset();
                                        }
                                    }).setNegativeButton("Exit anyway", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Sends one more reset broadcast and finishes without checking
                                    // whether it worked.
                                    Log.w(TAG, "User decided to quit");
                                    needRestartAfterFail = false;
                                    advertiseForReset();
                                    finish();
                                }
                            }).setCancelable(false);
                            mDialog.create().show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                    // waitIndicator may be the done page's spinner here, since the done button
                    // reassigns it.
                    waitIndicator.setVisibility(View.INVISIBLE);
                }
            };

            // Parses the advertisement into deviceBle entries and updates the list by device, so
            // each device holds at most one entry, the last one accepted. A device whose new RSSI
            // is below -65 loses its old entry instead of keeping its older reading.
            leScanCallback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                    List<deviceBle> deviceBles = Uuid.parseFromAdvertisementData(scanRecord);
                    Log.d("device_data", "Got RSSI of: " + rssi);
                    for (deviceBle ble : deviceBles) {
                        String txid = ble.getTxid();
                        // Only entries with a 6-character txid and RSSI of at least -65 are kept.
                        // Both scanners share this callback and list. Every later step uses index
                        // 0, so the sort and reverse decide which spot is used. The reset check
                        // keeps only the spot in work, so the steps after it find that spot there.
                        if (txid.length() == 6 && (scannerToValidateReset == null || txid.equals(spotTxId))) {
                            for (int i = 0; i < scanItems.size(); i++) {
                                if (scanItems.get(i).getBluetoothDevice().equals(device)) {
                                    scanItems.remove(i);
                                    break;
                                }
                            }
                            if (rssi >= -65) {
                                scanItems.add(new ScanItem(device, txid, device.getName(), device.getAddress(), rssi, true, ble.getVersionFw(), ble.getLocationID(), ble.getChargingState(), ble.getPolicy(), ble.getResonnanceNum(), ble.getResistanceCalibration(), ble.getCalibrationK(), ble.isCalibration(), ble.getActiveConfiguration(), ble.getMonitoredData(), ble.getSpotNum(), ble.getSurface(), ble.getPreTxid(), ble.getShowInPMTApp(), ble.getTechSupported(), ble.getResetCounter()));
                            }
                        }
                    }
                    // The sort and reverse run after every callback, including callbacks that add
                    // nothing, so index 0 always reflects the current list.
                    Collections.sort(scanItems, new SortbySignalStrength());
                    Collections.reverse(scanItems);
                }
            };
            // Adapts android.bluetooth.le results to leScanCallback, so both scanners share one
            // parse and filter path.
            scannerCallback = new ScanCallback() {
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
                    // A failed scan only logs an error; its timer task still runs and works with
                    // whatever the list holds.
                    Log.e(TAG, "Got scan failure with code: " + errorCode);
                }
            };

            // Only the scanner is taken here; onStart's permission and volume path starts the
            // scan.
            scannerToConnectSpot = mBluetoothAdapter.getBluetoothLeScanner();
            scannerToValidateReset = null;

        } else {
            Log.e(TAG, "Cannot use BLE");
            scannerToConnectSpot = null;
            Toast.makeText(getApplicationContext(), "Bluetooth Low Energy is not supported on this device", Toast.LENGTH_LONG).show();
            waitIndicator.setVisibility(View.INVISIBLE);
            showProcessFailed(null, false);
        }
    }


    /**
     * Prepares the keep-alive loop, the 8000 ms connection timeout and the GATT callback. The flow
     * is: connect, discover services with a cache refresh first, enable notifications, then start
     * the keep-alive and receive samples in onCharacteristicChanged. The timeout is armed at
     * connect, rearmed on connection and on the descriptor write, and cancelled by each sample.
     */
    private void initGattConnect() {
        refreshDone = false;
        refreshAttempts = 0;

        keepAliveHandler = new Handler();
        // Writes a keep-alive every 1000 ms. The chain stops once bluetoothGatt is null, and the
        // teardown paths also remove it directly.
        keepAliveTask = new Runnable() {
            @Override
            public void run() {
                sendKeepAlive();

                if (bluetoothGatt != null) {
                    keepAliveHandler.postDelayed(keepAliveTask, 1000L);
                }
            }
        };

        gattConnectionTimerHandler = new Handler();
        // Fires when the connection, the descriptor write or the first sample does not arrive
        // within 8000 ms. It shows failure with retry, closes the link and drops the task.
        // needRestartAfterFail is left as it was, so after a timeout alone, retry broadcasts the
        // connect request again.
        gattConnectionTimeOutTask = new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, "Got gatt connection timeout");

                waitIndicator.setVisibility(View.INVISIBLE);
                generalProgressIndicator.setVisibility(View.GONE);
                showProcessFailed(null, true);
                gattConnectionTimerHandler.removeCallbacks(gattConnectionTimeOutTask);

                try {
                    bluetoothGatt.close();
                } catch (Exception e) {
                    Log.w(TAG, "Cannot close gatt connect attempt");
                }
                bluetoothGatt = null;

                if (alignmentOnAxisTask != null) {
                    alignmentOnAxisTask.reset();
                    alignmentOnAxisTask = null;
                }
            }
        };

        bluetoothGattCallback = new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                Log.i(TAG, "le onConnectionStateChange [" + newState + "]");

                if (newState == BluetoothGatt.STATE_CONNECTED) {
                    Log.i(TAG, "le device connected");

                    gattConnectionTimerHandler.removeCallbacks(gattConnectionTimeOutTask);
                    // Rearming here gives service discovery and the notification setup their own
                    // 8000 ms.
                    gattConnectionTimerHandler.postDelayed(gattConnectionTimeOutTask, 8000L);

                    gatt.discoverServices();

                } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                    Log.i(TAG, "le device disconnected");
                    // The GATT object is closed here, so a later close call on the same object in
                    // another path has nothing to release.
                    gatt.close();
                    bluetoothGatt = null;

                    // A disconnect during L_2 or R2_2 does not show the failure view; a disconnect
                    // in any other phase does, on the UI thread.
                    if (!currentPhase.equals(PHASE_X_2_V2) && !currentPhase.equals(PHASE_X_3_V2)) {
                        gattConnectionTimerHandler.removeCallbacks(gattConnectionTimeOutTask);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                waitIndicator.setVisibility(View.INVISIBLE);
                                generalProgressIndicator.setVisibility(View.GONE);
                                showProcessFailed("Process failed, please retry", true);
                                if (alignmentOnAxisTask != null) {
                                    alignmentOnAxisTask.reset();
                                    alignmentOnAxisTask = null;
                                }
                            }
                        });
                    }
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                Log.i(TAG, "onServicesDiscovered");

                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // The first successful discovery calls BluetoothManager.refresh and discovers
                    // again. This repeats until refresh returns true or 10 tries have passed, and
                    // the discovery after that reads the services. For example, if the first
                    // refresh returns true, discovery runs twice and the second run reads the
                    // services.
                    if (!refreshDone && ++refreshAttempts <= 10) {
                        refreshDone = BluetoothManager.refresh(gatt);
                        if (refreshDone) {
                            Log.d(TAG, "restart discovery after refresh");
                        }
                        gatt.discoverServices();
                    } else {
                        List<BluetoothGattService> services = gatt.getServices();
                        for (BluetoothGattService service : services) {
                            // Only the service matching Statics.SPOTA_SERVICE_UUID is used.
                            // Notifications need both the local flag and the descriptor write, and
                            // the write's result arrives in onDescriptorWrite.
                            if (service.getUuid().equals(Statics.SPOTA_SERVICE_UUID)) {
                                Log.d(TAG, "Relevant BLE service found on spot - look for data");
                                BluetoothGattCharacteristic characteristicData = service.getCharacteristic(Statics.OTA_DETAILS_UUID);
                                gatt.setCharacteristicNotification(characteristicData, true);
                                BluetoothGattDescriptor descriptor = characteristicData.getDescriptor(CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID);
                                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                gatt.writeDescriptor(descriptor);
                            }

                        }
                    }
                }

            }

            @Override
            public void onDescriptorWrite(final BluetoothGatt gatt, BluetoothGattDescriptor descriptor, final int status) {
                super.onDescriptorWrite(gatt, descriptor, status);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (status == BluetoothGatt.GATT_SUCCESS) {

                            //Give 8 secs to receive at least one good amplitude level
                            gattConnectionTimerHandler.removeCallbacks(gattConnectionTimeOutTask);
                            gattConnectionTimerHandler.postDelayed(gattConnectionTimeOutTask, 8000L);

                            waitIndicator.setVisibility(View.INVISIBLE);
                            generalProgressIndicator.setVisibility(View.GONE);
                            viewFlipper.setVisibility(View.VISIBLE);
                            viewFlipper.invalidate();
                            viewFlipper.showNext();

                            keepAliveHandler.post(keepAliveTask);
                            textView.setText("Roughly align top and bottom unit");
                        }

                    }
                });
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                super.onCharacteristicChanged(gatt, characteristic);
                Log.d(TAG, "onCharacteristicChanged");
                if (characteristic.getUuid().equals(Statics.OTA_DETAILS_UUID)) {
                    Log.d(TAG, "Got relevant char changed data");
                    if (characteristic.getValue() != null) {
                        // Any sample cancels the connection timeout, and it is not rearmed
                        // afterwards.
                        gattConnectionTimerHandler.removeCallbacks(gattConnectionTimeOutTask);
                        try {
                            Thread.sleep(20L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        byte[] ampByteArray = new byte[2];
                        byte[] freqByteArray = new byte[2];
                        byte[] bytes = characteristic.getValue();
                        ampByteArray[0] = bytes[2];
                        ampByteArray[1] = bytes[4];
                        freqByteArray[0] = bytes[0];
                        freqByteArray[1] = bytes[1];

                        final int amp = Integer.valueOf(BytesUtil.byteArrayToHexString(ampByteArray), 16);
                        final int freq = Integer.valueOf(BytesUtil.byteArrayToHexString(freqByteArray), 16);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                freqDebugTV.setText(String.valueOf(freq));

                                // A sample with freq or amp at 0 is dropped and does not reach the
                                // phase logic.
                                if (freq > 0 && amp > 0) {
                                    int normalisedFreq = freq;
                                    if (freq > FREQ_THICK_SURFACE_THRESHOLD) {
                                        normalisedFreq = freq - (amp / 100);
                                        // Clamps the result at 1. For example, freq 420 with amp
                                        // 50000 gives 420 - 500 = -80, which becomes 1.
                                        if (normalisedFreq < 1) {
                                            normalisedFreq = 1;
                                        }
                                        freqDebugTV.setText(String.valueOf(normalisedFreq));
                                    }
                                    handleFreqReceived(normalisedFreq, amp);
                                }
                            }
                        });
                    }
                }
            }
        };
    }

    /**
     * Writes 12 bytes, all zero except the last set to 1, to the same characteristic that streams
     * the samples. It runs on the main thread through keepAliveHandler and sleeps 50 ms before
     * writing. Any exception, such as a missing service, is printed, and keepAliveTask still
     * reschedules itself.
     */
    private void sendKeepAlive() {
        try {
            Thread.sleep(50);
            byte[] ota_array = new byte[12];
            for (int i = 0; i < ota_array.length - 1; i++) {
                ota_array[i] = 0x00;
            }
            ota_array[11] = 0x01;
            if (bluetoothGatt != null) {
                BluetoothGattCharacteristic characteristicOTA = bluetoothGatt.getService(Statics.SPOTA_SERVICE_UUID).getCharacteristic(Statics.OTA_DETAILS_UUID);
                characteristicOTA.setValue(ota_array);
                boolean written = bluetoothGatt.writeCharacteristic(characteristicOTA);
                Log.d(TAG, "Done keep alive with status: " + (written ? "OK" : "Not OK"));
            } else {
                Log.d(TAG, "No gatt to do keep alive");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (BLUETOOTH_REQ_CODE_TO_ENABLE == requestCode) {
            Log.d(TAG, "Got result for enabling bluetooth");

            if (RESULT_OK == resultCode) {
                Log.d(TAG, "Bluetooth enabled, restart scan");

                waitIndicator.setVisibility(View.VISIBLE);
                waitTitle.setVisibility(View.VISIBLE);
                textView.setText("Restating process, Please wait...");
                restartScanToFindSpotToConnect();
            } else {
                Log.d(TAG, "User refuse to enable Bluetooth, nothing to do");
            }
        }
    }

    /**
     * Clears the results and takes a fresh scanner before scanning, because the connect timer sets
     * scannerToConnectSpot to null after each scan.
     */
    private void restartScanToFindSpotToConnect() {
        scanItems.clear();
        scannerToConnectSpot = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        handleScanToFindSpotToConnect();
    }

    /**
     * Registers for state changes before enabling Bluetooth, so that STATE_ON triggers the scan
     * restart in the receiver.
     */
    protected void turnBTOn() {
        if (BluetoothAdapter.getDefaultAdapter() != null) {
            registerReceiver(btStateChangedReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
            BluetoothAdapter.getDefaultAdapter().enable();
        }
    }


    @Override
    protected void onStart() {
        super.onStart();

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.w(TAG, "We cannot use the tool without location permission - ask for it");
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQ_CODE_FOR_LOCATION);

        } else {
            Log.d(TAG, "We are OK with permission");
            checkCurrentVolume();
        }


        // Reattaches the transmit receiver that onStop detached, so a broadcast result still
        // reaches this activity.
        if (bleTransmitResultReceiver != null) {
            bleTransmitResultReceiver.setCallbackReceiver(this);
        }

        if (!isBTOn()) {
            turnBTOn();
        }
    }

    protected boolean isBTOn(){
        return BluetoothAdapter.getDefaultAdapter() != null && BluetoothAdapter.getDefaultAdapter().isEnabled();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (PERMISSION_REQ_CODE_FOR_LOCATION == requestCode) {

            Log.d(TAG, "Location permission granted");
            handleScanToFindSpotToConnect();
            handleScanToValidateReset();
        }
    }

    /**
     * Prompts when the music volume is below half of its maximum. Auto adjust sets 80% and checks
     * again, so the scan starts once the check passes, and Ignore scans as it is. For example,
     * with a maximum of 15, any volume below 7 prompts, and auto adjust sets 12. The == 0 test
     * matters only when the maximum is 1.
     */
    private void checkCurrentVolume() {
        Log.d(TAG, "Verifying volume level");
        final AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (am != null) {
            final int maxVal = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            if (am.getStreamVolume(AudioManager.STREAM_MUSIC) == 0 ||
                    am.getStreamVolume(AudioManager.STREAM_MUSIC) < (maxVal / 2)) {
                android.app.AlertDialog.Builder alertWithText = new android.app.AlertDialog.Builder(this);
                alertWithText.setIcon(
                        getResources().getDrawable(R.drawable.attention));
                alertWithText
                        .setTitle("Attention!")
                        .setMessage("This app is using audible feedback to interact with user. " +
                                "press \"Auto adjust\" to let app adjust your volume or \"Ignore\" to continue as is.");
                alertWithText.setPositiveButton("Auto adjust", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        am.setStreamVolume(AudioManager.STREAM_MUSIC, (int) (maxVal * 0.8),
                                AudioManager.FLAG_SHOW_UI);
                        checkCurrentVolume();
                    }
                });
                alertWithText.setNegativeButton("Ignore", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        handleScanToFindSpotToConnect();
                        handleScanToValidateReset();
                    }
                });
                alertWithText.show();
            } else {
                Log.d(TAG, "Volume is ok - can continue");
                handleScanToFindSpotToConnect();
                handleScanToValidateReset();
            }
        } else {
            Log.e(TAG, "No audio manager, cannot check volume");
            handleScanToFindSpotToConnect();
            handleScanToValidateReset();
        }
    }

    /**
     * Called from the volume and permission paths and from restartScanToFindSpotToConnect. Only
     * the restart path clears scanItems first.
     */
    private void handleScanToFindSpotToConnect() {
        if (scannerToConnectSpot != null) {
            // Scans unfiltered for 3000 ms with results delivered at once (report delay 0). The
            // timer task then picks index 0. It nulls scannerToConnectSpot, so another call before
            // a rescan does nothing; a call while the scan runs restarts its 3000 ms.
            ScanSettings scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).setReportDelay(0).build();
            scannerToConnectSpot.startScan(null, scanSettings, scannerCallback);
            scanTimerHandler.removeCallbacks(scanToFindSpotToConnectTimerTask);
            scanTimerHandler.postDelayed(scanToFindSpotToConnectTimerTask, 3000);
        }
    }

    /**
     * Clears the list and scans for 2000 ms; during this window leScanCallback admits only the
     * saved txid. It does nothing before handleReset sets the check scanner.
     */
    private void handleScanToValidateReset() {
        if (scannerToValidateReset != null) {
            scanItems.clear();
            ScanSettings scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).setReportDelay(0).build();
            scannerToValidateReset.startScan(null, scanSettings, scannerCallback);
            scanTimerHandler.postDelayed(scanToValidateResetTimerTask, 2000);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The reset goes to scanItems[0]; with an empty list advertiseForReset only logs an error.
        if (shouldResetOnExit) {
            advertiseForReset();
        }

        Log.d(TAG, "Activity stopped");
        resetSound();

        if (alignmentOnAxisTask != null) {
            alignmentOnAxisTask.reset();
            alignmentOnAxisTask = null;
        }
        if (scannerToConnectSpot != null) {
            scannerToConnectSpot.stopScan(scannerCallback);
            scanTimerHandler.removeCallbacks(scanToFindSpotToConnectTimerTask);
        }

        if (scannerToValidateReset != null) {
            scannerToValidateReset.stopScan(scannerCallback);
            scanTimerHandler.removeCallbacks(scanToValidateResetTimerTask);
        }

        if (bleTransmitResultReceiver != null) {
            bleTransmitResultReceiver.setCallbackReceiver(null);
        }

        if (bluetoothGatt != null) {
            gattConnectionTimerHandler.removeCallbacks(gattConnectionTimeOutTask);
            keepAliveHandler.removeCallbacks(keepAliveTask);
            waitIndicator.setVisibility(View.INVISIBLE);

            Log.d(TAG, "Reset gatt");
            try {
                // The cache refresh, disconnect and close steps are each wrapped in their own try,
                // so one failing step does not skip the others.
                BluetoothManager.refresh(bluetoothGatt);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                bluetoothGatt.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                bluetoothGatt.close();
            } catch (Exception e) {
                Log.w(TAG, "Cannot close gatt connect attempt");
            }


            bluetoothGatt = null;
            Log.d(TAG, "Reset views");
        }

        if (btStateChangedReceiver != null) {
            try {
                unregisterReceiver(btStateChangedReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        soundPool.release();
    }

    @Override
    public void onBackPressed() {
        if (allowBack) {
            if (shouldResetOnExit) {
                AlertDialog.Builder warningDialogBuilder = new AlertDialog.Builder(this);
                warningDialogBuilder.setIcon(
                        getResources().getDrawable(R.drawable.attention));
                warningDialogBuilder
                        .setTitle("Attention!")
                        .setMessage("You are attempting to terminate the process prior completion")
                        .setPositiveButton("Exit", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Log.d(TAG, "Handle reset before exit back");
                                if (bluetoothGatt != null) {
                                    Log.d(TAG, "Reset gatt before reset spot");
                                    gattConnectionTimerHandler.removeCallbacks(gattConnectionTimeOutTask);
                                    keepAliveHandler.removeCallbacks(keepAliveTask);

                                    Log.d(TAG, "Reset gatt");
                                    try {
                                        bluetoothGatt.close();
                                    } catch (Exception e) {
                                        Log.w(TAG, "Cannot close gatt connect attempt");
                                    }
                                    bluetoothGatt = null;
                                }
                                handleReset();
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Log.w(TAG, "User asked to leave without a reset");
                                dialog.dismiss();
                            }
                        })
                        .setCancelable(false);
                warningDialogBuilder.create().show();
            } else {
                super.onBackPressed();
            }
        } else {
            Log.e(TAG, "Currently back is disabled");
        }
    }

    /**
     * Broadcasts routing command 2 to scanItems[0] with the config index raised by 2, and enters
     * the uninstall state by raising uninstallAttempts. A successful transmit then rescans after
     * 3500 ms, and the scan timer reconnects. Requires a non-empty list.
     */
    private void advertiseForUninstall() {
        Log.d(TAG, "Trying uninstall");
        Log.d(TAG, "First check for proper broadcast conditions");
        if (canBroadcastOverBLE()) {
            Log.d(TAG, "We can broadcast");
            uninstallAttempts++;
            ScanItem bestScanItem = scanItems.get(0);
            AdvertisingPacket ap = new AdvertisingPacket();
            ap.setTxid(bestScanItem.getTxid());
            ap.setRoutingLocationId(bestScanItem.getLocationID());
            ap.setByteForConfigurationNone();
            ap.setRoutingOperationComand((byte) 2);
            currentActiveConfigIndex = currentActiveConfigIndex + 2;
            Log.d(TAG, "Going to broadcast for uninstall with config index: " + currentActiveConfigIndex);
            ap.setActiveConfiguration(currentActiveConfigIndex, false);
            byte[] apba = ap.getRoutingPacket();
            Log.d(TAG, "******* START UNINSTALL ADVERTISING");

            bleTransmitResultReceiver = new BleTransmitResultReceiver(new Handler());
            bleTransmitResultReceiver.setCallbackReceiver(this);
            Intent advIntent = new Intent(this, BleTransmitService.class);
            // The timeout extra is in nanoseconds: 2500000000 is 2.5 seconds.
            advIntent.putExtra("timeout_nanosec_for_trnsmit", 2500000000L);
            advIntent.putExtra("uuids_data", apba);
            advIntent.putExtra("callback_receiver", bleTransmitResultReceiver);
            BleTransmitService.enqueueWork(this, advIntent);
        }
    }

    /**
     * Returns true only with an enabled adapter that has the BLE feature and supports multiple
     * advertisements. Otherwise it shows the reason. With Bluetooth off it also asks the user to
     * enable it, and onActivityResult then restarts the scan.
     */
    private boolean canBroadcastOverBLE() {
        boolean canBroadcast = false;
        final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                Log.e(TAG, "This device is lacking BLE capability");
                Toast.makeText(this, "No LE Support.", Toast.LENGTH_SHORT).show();
                waitIndicator.setVisibility(View.INVISIBLE);
                textView.setText("This device is lacking BLE capability");
            } else if (!mBluetoothAdapter.isMultipleAdvertisementSupported()) {
                Log.d(TAG, "Device's BLE has no transmit support");
                Toast.makeText(this, "No Advertising Support.", Toast.LENGTH_SHORT).show();
                waitIndicator.setVisibility(View.INVISIBLE);
                textView.setText("Device's BLE has no transmit support");
            } else {
                canBroadcast = true;
            }
        } else {
            //We cannot handle this, request to turn on BT.
            Log.e(TAG, "Device's BLE is currently disabled");
            waitIndicator.setVisibility(View.INVISIBLE);
            textView.setText("Device's BLE is currently disabled");
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, BLUETOOTH_REQ_CODE_TO_ENABLE);
        }

        return canBroadcast;
    }

    /**
     * Broadcasts configuration byte 1 to scanItems[0], with no result callback. An empty list only
     * logs an error. The check afterwards is the reset-counter scan started by handleReset.
     */
    private void advertiseForReset() {
        if (!scanItems.isEmpty()) {
            ScanItem bestScanItem = scanItems.get(0);
            AdvertisingPacket ap = new AdvertisingPacket();
            ap.setTxid(bestScanItem.getTxid());
            ap.setLocationId(bestScanItem.getLocationID());
            ap.setByteForConfiguration((byte) 1);
            //Advance the config index.
            currentActiveConfigIndex = currentActiveConfigIndex + 1;
            // Together with the line above this adds 4, as advertiseToConnect does; for example,
            // 14 becomes 18.
            currentActiveConfigIndex = currentActiveConfigIndex + 3;
            Log.d(TAG, "Going to broadcast for reset with config index: " + currentActiveConfigIndex);
            ap.setActiveConfiguration(currentActiveConfigIndex, false);
            byte[] apba = ap.getConfigurationPacket();

            Log.d(TAG, "******* START RESET ADVERTISING");

            // A receiver with no callback drops the transmit result, so nothing waits on it.
            BleTransmitResultReceiver emptyBleTransmitResultReceiver = new BleTransmitResultReceiver(new Handler(getMainLooper()));
            emptyBleTransmitResultReceiver.setCallbackReceiver(null);
            Intent advIntent = new Intent(this, BleTransmitService.class);
            advIntent.putExtra("timeout_nanosec_for_trnsmit", 2500000000L);
            advIntent.putExtra("uuids_data", apba);
            advIntent.putExtra("callback_receiver", emptyBleTransmitResultReceiver);
            BleTransmitService.enqueueWork(this, advIntent);

        } else {
            Log.e(TAG, "No device to reset");
        }
    }

    /**
     * Broadcasts configuration byte 7 to scanItems[0] for 3 seconds. onTransmitSuccessfullyStarted
     * then connects GATT to that same device. Requires a non-empty list.
     */
    private void advertiseToConnect() {
        Log.d(TAG, "First check for proper broadcast conditions");
        if (canBroadcastOverBLE()) {
            Log.d(TAG, "We can broadcast");
            ScanItem bestScanItem = scanItems.get(0);
            AdvertisingPacket ap = new AdvertisingPacket();
            ap.setTxid(bestScanItem.getTxid());
            ap.setLocationId(bestScanItem.getLocationID());
            ap.setByteForConfiguration((byte) 7);
            currentActiveConfigIndex = currentActiveConfigIndex + 1;
            currentActiveConfigIndex = currentActiveConfigIndex + 3;
            Log.d(TAG, "Going to broadcast for connection with config index: " + currentActiveConfigIndex);
            ap.setActiveConfiguration(currentActiveConfigIndex, false);
            byte[] apba = ap.getConfigurationPacket();

            Log.d(TAG, "*******BEFORE START ADVERTISING");
            bleTransmitResultReceiver = new BleTransmitResultReceiver(new Handler());
            bleTransmitResultReceiver.setCallbackReceiver(this);
            Intent advIntent = new Intent(this, BleTransmitService.class);
            // 3000000000 ns is 3 seconds.
            advIntent.putExtra("timeout_nanosec_for_trnsmit", 3000000000L);
            advIntent.putExtra("uuids_data", apba);
            advIntent.putExtra("callback_receiver", bleTransmitResultReceiver);
            BleTransmitService.enqueueWork(this, advIntent);
        }
    }


    /**
     * Routes each sample by currentPhase. Pause and done phases run only the sweet spot and
     * stay-in-range checks, and a running task receives the sample. With no task, the first sample
     * whose amp is above 70 seeds the minimum and starts a run from R1.
     */
    private void handleFreqReceived(final int freq, final int amp) {

        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        Log.d(TAG, "Got new freq sample: " + freq);
        if (currentPhase.equals(PAUSE_BETWEEN_PHASES) || currentPhase.equals(PHASE_DONE_ALIGN_TASK) || currentPhase.equals(PHASE_DONE_LOOK_FOR_SWEET_SPOT) || currentPhase.equals(PHASE_DONE_SWEET_SPOT_FOUND)) {
            if (currentPhase.equals(PHASE_DONE_LOOK_FOR_SWEET_SPOT)) {
                Log.d(TAG, "Check if got to sweet spot now");
                // freq - 2 < min holds exactly when freq <= min + 1. For example, with a minimum
                // of 400, 401 finishes the run and 402 does not.
                if (freq - 2 < globalFoundMin) {
                    Log.d(TAG, "Sweet spot finally found");
                    handleAlignmentDoneSuccessfully();
                }
            } else if (currentPhase.equals(PHASE_DONE_SWEET_SPOT_FOUND) && shouldCheckRange) {
                Log.d(TAG, "Make sure still in range");
                // For example, with a minimum of 400, a sample of 402 flips to the fail state
                // once. Further high samples change nothing until a sample of 401 or lower flips
                // the state back.
                if (inRangeAfterDone && freq > globalFoundMin + STAY_IN_RANGE_DELTA) {
                    inRangeAfterDone = false;
                    playFailSound();
                    ImageView img = viewFlipper.findViewById(R.id.alignment_done_icon);
                    img.setImageResource(R.drawable.ic_alignment_fail);
                    textView.setText("Please return to spot");
                    doneAndResetBtn.setVisibility(View.GONE);
                    freqDebugTV.setTextColor(getResources().getColor(R.color.text));

                } else if (!inRangeAfterDone && freq <= globalFoundMin + STAY_IN_RANGE_DELTA) {
                    inRangeAfterDone = true;
                    playSuccessSound();
                    ImageView img = viewFlipper.findViewById(R.id.alignment_done_icon);
                    img.setImageResource(R.drawable.ic_alignment_good);
                    doneAndResetBtn.setVisibility(View.VISIBLE);
                    freqDebugTV.setTextColor(getResources().getColor(R.color.green));
                    textView.setText(Html.fromHtml("You hit the spot!<br></br><br></br><b>Please mark the unit location before removal</b>"));
                }
            } else {
                Log.d(TAG, "On pause - ignoring current sample");
            }
        } else if (alignmentOnAxisTask != null) {
            Log.d(TAG, "We are in a middle of a phase");
            alignmentOnAxisTask.updateNewSample(freq);
        } else if (currentPhase.equals(PHASE_UNKNOWN) || currentPhase.equals(START_POINT_PHASE)) {
            currentPhase = START_POINT_PHASE;
            // amp must be above 70; a sample with exactly 70 keeps waiting.
            if (amp > AMP_MIN_THRESHOLD) {
                Log.d(TAG, "We are ready to go");
                globalFoundMin = freq;
                generalMinDebugTV.setText(String.valueOf(globalFoundMin));
                playBeepSound();
                // Moves from page 1 (move freely) to page 2, the first R1 direction page.
                viewFlipper.showNext();
                textView.setText("Move according to instructions");
                alignmentOnAxisTask = new AlignmentOnAxisTask(currentPhase, phaseResultsHandler);
                alignmentOnAxisTask.start(freq);
            } else {
                Log.d(TAG, "We got irrelevant apm sample to start with");
            }
        } else {
            Log.d(TAG, "Should not be here...");
        }
    }

    /**
     * Stops only the stream that was last started, which is all the play methods need, since each
     * one calls this first.
     */
    private void resetSound() {
        soundPool.stop(soundStreamId);
    }

    /**
     * Plays at the music stream's current share of its maximum, e.g. 8 of 15 gives about 0.53,
     * after stopping the previous sound.
     */
    private void playBeepSound() {
        AudioManager mgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        float actualVolume = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
        float maxVolume = mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        float volume = actualVolume / maxVolume;
        try {
            resetSound();
        } catch (Exception e){
            e.printStackTrace();
        }

        soundStreamId = soundPool.play(soundBeepId, volume, volume, 1, 0, 1f);
    }

    /**
     * Same as playBeepSound, with the success sample.
     */
    private void playSuccessSound() {
        AudioManager mgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        float actualVolume = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
        float maxVolume = mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        float volume = actualVolume / maxVolume;
        try {
            resetSound();
        } catch (Exception e){
            e.printStackTrace();
        }

        soundStreamId = soundPool.play(soundSuccessId, volume, volume, 1, 0, 1f);
    }

    /**
     * Same as playBeepSound, with the fail sample.
     */
    private void playFailSound() {
        AudioManager mgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        float actualVolume = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
        float maxVolume = mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        float volume = actualVolume / maxVolume;
        try {
            resetSound();
        } catch (Exception e){
            e.printStackTrace();
        }

        soundStreamId = soundPool.play(soundFailId, volume, volume, 1, 0, 1f);
    }

    @Override
    public void onTransmitSuccessfullyStarted() {
        bleTransmitResultReceiver.setCallbackReceiver(null);
        boolean onUninstallState = uninstallAttempts > 0;
        if (onUninstallState) {
            Log.d(TAG, "Starting broadcast for uninstall");
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    restartScanToFindSpotToConnect();
                }
            }, 3500);
        } else {
            Log.d(TAG, "Starting broadcast for want to connect");
            textView.setText("Connecting...");
            shouldResetOnExit = true;
            //Try to connect to the spot
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "Try to make gatt connect");
                    // The connectGatt overload with a transport argument exists from API 23;
                    // TRANSPORT_LE asks for an LE link to the device.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        Log.d(TAG, "Connect without transport parameter");
                        bluetoothGatt = scanItems.get(0).getBluetoothDevice().connectGatt(AlignmentToolActivity.this, false, bluetoothGattCallback);
                    } else {
                        Log.d(TAG, "Connect with transport parameter");
                        bluetoothGatt = scanItems.get(0).getBluetoothDevice().connectGatt(AlignmentToolActivity.this, false, bluetoothGattCallback, BluetoothDevice.TRANSPORT_LE);
                    }

                    gattConnectionTimerHandler.postDelayed(gattConnectionTimeOutTask, 8000L);
                }
            }, 3500);
        }
    }

    @Override
    public void onTransmitFailed(int errorCode) {
        bleTransmitResultReceiver.setCallbackReceiver(null);
        boolean onUninstallState = uninstallAttempts > 0;
        waitIndicator.setVisibility(View.INVISIBLE);

        if (onUninstallState) {
            Log.w(TAG, "Failed to broadcast on uninstall attempt");
            showProcessFailed(null, false);
        } else {
            Log.w(TAG, "Failed to broadcast on want to connect attempt");
            textView.setText("Fail to fetch needed data from spot");
        }
    }

    /**
     * Hides the flipper and shows the failure view with the given text, or "Process failed" when
     * the text is null. Without retry, the button is made INVISIBLE rather than GONE, so it keeps
     * its space.
     */
    private void showProcessFailed(String alternativeText, boolean shouldRetry) {
        if (alternativeText != null) {
            textView.setText(alternativeText);
        } else {
            textView.setText("Process failed");
        }

        viewFlipper.setVisibility(View.INVISIBLE);
        processFailedView.setVisibility(View.VISIBLE);
        if (shouldRetry) {
            retryAfterFailBtn.setVisibility(View.VISIBLE);
        } else {
            retryAfterFailBtn.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Uploads the log file together with scanItems[0]'s location id and the stored token. It skips
     * the upload when the log is empty, no token is stored or no location id is known. Only a
     * successful response deletes the file; an HTTP error shows a toast, and a network failure is
     * silent.
     */
    private void uploadLogFile() {
        if (Utils.getLogFile(this).length() != 0) {

            String token = PreferenceManager.getDefaultSharedPreferences(this).getString("token", "");
            if (!token.equals("")) {
                if (scanItems != null && !scanItems.isEmpty() && !TextUtils.isEmpty(scanItems.get(0).getLocationID())) {
                    HashMap<String, String> formFields = new HashMap<>();
                    formFields.put("LOCATION_ID", scanItems.get(0).getLocationID());
                    formFields.put("TOKEN", token);

                    RequestBody requestBody = null;

                    try (InputStream fileInputStream = new FileInputStream(Utils.getLogFile(this))) {

                        // available() supplies the array size, and the loop calls read into the
                        // same array until end of stream. If the file cannot be opened or read,
                        // requestBody stays null and the call is still made with it.
                        byte[] bytes = new byte[fileInputStream.available()];

                        while (fileInputStream.read(bytes) != -1) {
                        }
                        //wrap the log file bytes in a RequestBody
                        requestBody = RequestBody.create(MediaType.parse("application/octet-stream"), bytes);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    retrofit2.Call<ResponseBody> call = ((InstallerAppApplication) getApplication()).getApiInterface()
                            .uploadLog("https://download.spotvendor.example/v1/installer_upload_log", formFields, requestBody);

                    call.enqueue(new retrofit2.Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                            if (response.isSuccessful()) {
                                Utils.deleteLogFile(AlignmentToolActivity.this);
                            } else {
                                String err = ApiErrorHandling.formatErrorToText(response.code());

                                Toast.makeText(AlignmentToolActivity.this, err, Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                        }
                    });
                }


            }
        }
    }

    /**
     * Calls the logout API with the stored token. On success it resets five preference flags,
     * opens the login screen and finishes. An empty token only shows a toast, and an HTTP error
     * shows the formatted code.
     */
    private void LogOutFromApp() {

        String token = PreferenceManager.getDefaultSharedPreferences(this).getString("token", "");
        if (token.equals("")) {
            Toast.makeText(this, "token not valid", Toast.LENGTH_SHORT).show();
        } else {
            retrofit2.Call<ResponseBody> call = ((InstallerAppApplication) getApplication()).getApiInterface()
                    .LogOut(token);

            call.enqueue(new retrofit2.Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    if (response.isSuccessful()) {
                        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(AlignmentToolActivity.this);
                        // Each flag uses its own editor and apply; all of them run before the
                        // login screen starts.
                        pref.edit().putBoolean("showCSmanagement", false).apply();
                        pref.edit().putBoolean("showInstructionsAgain", true).apply();
                        pref.edit().putBoolean("showStoremanagement", false).apply();
                        pref.edit().putBoolean("DIYUpgrade", false).apply();
                        pref.edit().putBoolean("doItYourself", false).apply();
                        Toast.makeText(AlignmentToolActivity.this, "Log out success", Toast.LENGTH_SHORT).show();
                        startActivity(new Intent(AlignmentToolActivity.this, LogInActivity.class));
                        finish();

                    } else {
                        String err = ApiErrorHandling.formatErrorToText(response.code());
                        Toast.makeText(AlignmentToolActivity.this, err, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    call.cancel();
                }
            });
        }
    }

}
