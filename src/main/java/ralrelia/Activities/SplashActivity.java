/*
 * Acts as the launch screen: it shows the app version, requires Bluetooth LE (switching the
 * adapter on if it is off), then runs a silent login with the saved token and routes to the main
 * screen, the login screen or an upgrade prompt. A completed login response waits 1200 ms, and the
 * paused flag and pendingOutcome defer its navigation until the activity is back in front.
 * Choosing upgrade in the dialog starts a DownloadManager download of a new APK. A background
 * thread polls its progress into the layout, while the onDownloadComplete receiver checks the
 * final status and either opens the package installer or reopens the dialog for a retry. The
 * download id and manager fields are shared by the starting method, the polling thread and the
 * receiver, so doUpgradeDownload must set them before either reads them.
 */
package ralrelia.Activities;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.powermat.installerapp.R;

import ralrelia.InstallerAppApplication;
import ralrelia.models.LogInResponse;
import ralrelia.views.ObsoleteDialogFragment;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Implements the upgrade dialog's callback so that tapping upgrade in that dialog lands in
 * onUpgradingClick here.
 */
public class SplashActivity extends AppCompatActivity implements ObsoleteDialogFragment.UpgradeCallback{

    private static final String TAG = SplashActivity.class.getSimpleName();
    /**
     * HTTP status that, on an unsuccessful silent-login response, opens the upgrade dialog instead
     * of sending the user to the login screen.
     */
    private static final int ERROR_CODE_OBSOLETE = 600;
    /**
     * Permission strings matched against the login response's permitted actions;
     * STORE_MANAGEMENT's value differs from its constant name, so the server string
     * "VENUE_MANAGEMENT" is what sets the store flag.
     */
    private static final String DIY_SETUP = "DIY_SETUP";
    private static final String CS_MANAGEMENT = "CS_MANAGEMENT";
    private static final String STORE_MANAGEMENT = "VENUE_MANAGEMENT";
    private static final String DIY_UPGRADE = "DIY_UPGRADE";
    /**
     * Id of the APK download, 0 until doUpgradeDownload enqueues one; the receiver uses it to
     * ignore completion broadcasts for other downloads, and the polling thread filters its query
     * by it.
     */
    private long downloadId = 0;
    String token;
    String version;
    /**
     * Set in doUpgradeDownload and read later by the polling thread and the receiver, so both
     * depend on a download having been started first.
     */
    DownloadManager manager;
    /**
     * Created only on devices with BLE and left null otherwise, which is what onStop checks before
     * unregistering.
     */
    BroadcastReceiver btStateChangedReceiver;
    /**
     * While the splash is paused, the silent login's outcome waits here and runs on resume.
     */
    private boolean paused;
    /**
     * The delayed login runnable that found the activity paused; onResume runs it once and then
     * clears it.
     */
    private Runnable pendingOutcome;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        TextView appVersionTV = findViewById(R.id.appVersionTV);

        // The same string is displayed and sent as APP_VERSION in the silent login, so changing it
        // changes what the server receives.
        version = "1.0.4";
        appVersionTV.setText("App Version: " + version);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        token = "";
        // getString returns " " when no token was saved, and throws ClassCastException if the key
        // holds a non-string value, in which case the catch leaves token as the empty string.
        try {
            token = pref.getString("token"," ");
        } catch (Exception e) {
            e.printStackTrace();
        }

        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Both a default adapter and the BLE system feature are required; without either, the
        // activity shows a blocking dialog and never attempts login.
        if (bluetoothAdapter != null && getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            btStateChangedReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    if (BluetoothAdapter.STATE_ON == state) {
                        Log.d(TAG, "Bluetooth has turned on");
                        // The receiver unregisters itself as soon as the adapter reports on, so it
                        // handles at most one STATE_ON.
                        context.unregisterReceiver(btStateChangedReceiver);
                    }
                }
            };
            // enable() only starts switching the adapter on, and login begins right away without
            // waiting for the receiver to see STATE_ON.
            if (!isBTOn()) {
                turnBTOn();
            }
            performSilentLogin();
        } else {
            Log.e(TAG, "This device is lacking BLE capability");
            Toast.makeText(this, "No LE Support. You cannot use this app.", Toast.LENGTH_SHORT).show();
            showDialogDeviceNotSupportingBLE();
        }
    }

    protected boolean isBTOn() {
        // Checks getDefaultAdapter() for null before isEnabled so a device without Bluetooth reads
        // as off rather than throwing.
        return (BluetoothAdapter.getDefaultAdapter() != null && BluetoothAdapter.getDefaultAdapter().isEnabled());
    }
    protected void turnBTOn() {
        if (BluetoothAdapter.getDefaultAdapter() != null) {
            final IntentFilter btStateChangedIntentFilter = new
                    IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            // The receiver is registered before enable() is called so the state-change broadcast
            // for this switch-on cannot be missed.
            registerReceiver(btStateChangedReceiver, btStateChangedIntentFilter);
            BluetoothAdapter.getDefaultAdapter().enable();
        }
    }
    private void showDialogDeviceNotSupportingBLE() {
        // Skips the dialog when the activity is already finishing, where showing a new window
        // could fail.
        if (!isFinishing()) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // The dialog is not cancelable, so its OK button, which finishes the activity, is the
            // only way out.
            builder.setTitle("Attention !")
                    .setCancelable(false)
                    .setIcon(R.drawable.attention)
                    .setMessage(" Your device is not compatible with Example Installer app.\nBluetooth BLE transmission is required in order to complete installation.\nPlease contact support@installer.example if further assistance is required.")
                    .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                            dialog.dismiss();
                        }
                    });
            final AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    private void showObsoleteDialog() {
        // Uses the framework fragment manager and registers this activity as the callback, so the
        // dialog's upgrade button calls onUpgradingClick; each call shows a fresh dialog instance.
        ObsoleteDialogFragment obsoleteDialogFragment = new ObsoleteDialogFragment();
        obsoleteDialogFragment.setUpgradeCallback(this);
        obsoleteDialogFragment.show(getFragmentManager(), TAG);
    }
    private void performSilentLogin(){
        // Without a network the splash finishes after a toast and no other screen is opened.
        if (!((InstallerAppApplication) getApplication()).isNetworkAvailable()) {
            Toast.makeText(this, "Please check your internet connection, and try again", Toast.LENGTH_SHORT).show();
            finish();
        } else {
            HashMap<String, String> params = new HashMap<>();
            // Request body keys: the saved token (" " or "" when none was read) and the hard-coded
            // app version.
            params.put("TOKEN", token);
            params.put("APP_VERSION", version);
            Call<LogInResponse> call = ((InstallerAppApplication) getApplication()).getApiInterface().silentLogIn(params);
            // enqueue runs the call asynchronously; Retrofit on Android delivers these callbacks
            // on the main thread, which the Handler created below and the UI calls rely on.
            call.enqueue(new retrofit2.Callback<LogInResponse>() {
                @Override
                public void onResponse(Call<LogInResponse> call, final Response<LogInResponse> response) {
                    // Keep the splash screen visible briefly before navigating
                    final Handler handler = new Handler();
                    // The 1200 ms delay keeps the splash visible, and every outcome of a completed
                    // response (main screen, login screen or upgrade dialog) happens only after
                    // it, and only while the splash is in front.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (paused) {
                                // Stores this same runnable, so onResume replays the exact outcome
                                // later instead of sending the login again.
                                pendingOutcome = this;
                                return;
                            }
                            // isSuccessful means an HTTP code from 200 to 299; any other code,
                            // including 600, takes the else branch.
                            if (response.isSuccessful()) {
                                LogInResponse logInResponse = response.body();

                                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(SplashActivity.this);
                                // Each flag is true only when the permitted actions contain its
                                // string; for example actions ["CS_MANAGEMENT", "DIY_SETUP"] store
                                // showCSmanagement and doItYourself as true, and
                                // showStoremanagement and DIYUpgrade as false.
                                pref.edit().putBoolean("showCSmanagement", logInResponse.getPermittedActions().contains(CS_MANAGEMENT)).apply();
                                pref.edit().putBoolean("showStoremanagement", logInResponse.getPermittedActions().contains(STORE_MANAGEMENT)).apply();
                                pref.edit().putBoolean("doItYourself",logInResponse.getPermittedActions().contains(DIY_SETUP)).apply();
                                pref.edit().putBoolean("DIYUpgrade",logInResponse.getPermittedActions().contains(DIY_UPGRADE)).apply();

                                // Calling finish() after startActivity removes the splash from the
                                // back stack, so Back from the next screen does not return here.
                                startActivity(new Intent(SplashActivity.this, MainActivity.class));
                                finish();
                            } else  {
                                if (ERROR_CODE_OBSOLETE == response.code()) {
                                    // The activity stays open here because the upgrade download's
                                    // progress bar lives in this activity's layout.
                                    showObsoleteDialog();
                                } else {
                                    startActivity(new Intent(SplashActivity.this, LogInActivity.class));
                                    finish();
                                }
                            }
                        }

                    }, 1200);
                }

                @Override
                public void onFailure(Call<LogInResponse> call, Throwable t) {
                    // A transport failure, where no response arrives at all, goes straight to
                    // login with no 1200 ms delay and without the paused check.
                    startActivity(new Intent(SplashActivity.this, LogInActivity.class));
                    finish();
                    call.cancel();
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        // The stored outcome runs only after paused is cleared, so it passes its own paused check
        // and navigates.
        if (pendingOutcome != null) {
            pendingOutcome.run();
            pendingOutcome = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The receiver may never have been registered (Bluetooth was already on) or may have
        // removed itself after STATE_ON; unregistering it then throws IllegalArgumentException,
        // which the catch absorbs.
        if (btStateChangedReceiver != null) {
            Log.d(TAG, "Going to BG while listening to BT change event, so abort listening");
            try {
                unregisterReceiver(btStateChangedReceiver);
            } catch (Exception ignore) {
                Log.w(TAG, "Unable to unregister BT change listener");
            }
        }
    }

    public void doUpgradeDownload() {
        Uri uri = Uri.parse("https://downloads.example/installer-app/latest/ia.apk");
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setTitle("Installer App APK");
        request.setDescription("Downloading the new version...");
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // Saves into the app's own external files directory under Downloads, with a fixed file
        // name.
        request.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, "installer-app.apk");
        request.setMimeType("application/vnd.android.package-archive");
        manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        // Registered before enqueue so this download's completion broadcast cannot arrive before
        // the receiver exists; every retry through the dialog calls this method and registers it
        // again.
        registerReceiver(onDownloadComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        // enqueue returns the id that the receiver and the polling thread filter on.
        downloadId = manager.enqueue(request);
        ShowUpgradeUI();
    }

    @Override
    public void onUpgradingClick() {
        doUpgradeDownload();
    }

    BroadcastReceiver onDownloadComplete = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Completion broadcasts arrive for downloads in general, so any id other than
                // downloadId is ignored and the receiver stays registered.
                long downloadCompletedId = intent.getExtras().getLong(DownloadManager.EXTRA_DOWNLOAD_ID);
                DownloadManager.Query q = new DownloadManager.Query();
                if (downloadId == downloadCompletedId) {
                    q.setFilterById(downloadCompletedId);
                    DownloadManager mManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                    Cursor c = mManager.query(q);
                    // moveToFirst is false when the download entry no longer exists; nothing is
                    // shown then, but the receiver is still unregistered below.
                    if (c.moveToFirst()) {
                        int columnStatus = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                        String downloadFileLocalUri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));

                        if (DownloadManager.STATUS_SUCCESSFUL == columnStatus) {
                            if (downloadFileLocalUri != null) {
                                // Asks the manager for a content URI to the file, which the
                                // installer can read through FLAG_GRANT_READ_URI_PERMISSION.
                                Uri uriForDownloadedFile = manager.getUriForDownloadedFile(downloadId);
                                if (uriForDownloadedFile != null) {
                                    Intent intentToNewApk = new Intent(Intent.ACTION_VIEW);
                                    intentToNewApk.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    intentToNewApk.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intentToNewApk.setDataAndType(uriForDownloadedFile, "application/vnd.android.package-archive");
                                    startActivity(intentToNewApk);
                                    // The receiver is removed once the download is over. After a
                                    // failure the upgrade dialog's retry registers it again.
                                    unregisterReceiver(onDownloadComplete);
                                    finish();
                                }
                            }
                        } else if (DownloadManager.STATUS_FAILED == columnStatus) {
                            // This branch and each one below show their own toast and reopen the
                            // upgrade dialog, whose retry calls doUpgradeDownload again.
                            Toast.makeText(SplashActivity.this, "Download stopped.Please retry", Toast.LENGTH_SHORT).show();
                            showObsoleteDialog();
                        } else if (columnStatus == DownloadManager.ERROR_UNKNOWN) {
                            Toast.makeText(SplashActivity.this, "Download stopped.Please retry", Toast.LENGTH_SHORT).show();
                            showObsoleteDialog();
                        } else if (columnStatus == DownloadManager.ERROR_CANNOT_RESUME) {
                            Toast.makeText(SplashActivity.this, "Cannot resume download.Please retry", Toast.LENGTH_SHORT).show();
                            showObsoleteDialog();
                        } else if (columnStatus == DownloadManager.ERROR_FILE_ERROR) {
                            Toast.makeText(SplashActivity.this, "Download stopped.File error please retry", Toast.LENGTH_SHORT).show();
                            showObsoleteDialog();
                        } else if (columnStatus == DownloadManager.ERROR_HTTP_DATA_ERROR || columnStatus == DownloadManager.ERROR_UNHANDLED_HTTP_CODE) {
                            Toast.makeText(SplashActivity.this, "Download stopped. Http data error please retry", Toast.LENGTH_SHORT).show();
                            showObsoleteDialog();
                        } else if (columnStatus == DownloadManager.ERROR_INSUFFICIENT_SPACE) {
                            Toast.makeText(SplashActivity.this, "Download stopped.Insufficient storage space", Toast.LENGTH_SHORT).show();
                            showObsoleteDialog();
                        }
                    }
                    // On the success path finish() has already been called and the receiver
                    // removed, so isFinishing() skips a second unregister, which would throw;
                    // after any other outcome the receiver is removed here.
                    if (!isFinishing()) {
                        unregisterReceiver(onDownloadComplete);
                    }
                    c.close();
                }
            } catch (Exception e) {
                // Any exception while reading the broadcast or the query, such as missing extras,
                // ends in a retry toast and the upgrade dialog.
                Log.d("dEBorG", e.getMessage());
                Toast.makeText(SplashActivity.this, "Download stopped.Please retry", Toast.LENGTH_SHORT).show();
                showObsoleteDialog();
            }
        }

    };

    private void ShowUpgradeUI() {
        final ProgressBar progressBarUpgrade;
        final TextView upgradeText;
        LinearLayout linearLayout;
        // The upgrade layout is shown on the main thread before the polling thread starts; after
        // that, the thread touches the views only through runOnUiThread.
        linearLayout = findViewById(R.id.ll_upgrade);
        progressBarUpgrade = findViewById(R.id.progressBarUpgrade);
        upgradeText = findViewById(R.id.upgradeText);
        linearLayout.setVisibility(View.VISIBLE);
        // Poll the download manager until the download ends, updating the progress UI
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean downloading = true;
                // The loop ends once the download reports STATUS_SUCCESSFUL or STATUS_FAILED, or is
                // gone because the user cancelled it.
                while (downloading) {
                    DownloadManager.Query q = new DownloadManager.Query();
                    q.setFilterById(downloadId);

                    Cursor cursor = manager.query(q);
                    // An empty cursor means the download entry is gone, so polling stops and the
                    // progress stays where it was.
                    if (!cursor.moveToFirst()) {
                        cursor.close();
                        break;
                    }
                    int bytes_downloaded = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                    int bytes_total = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

                    int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    // The final row still produces one last progress update before the loop exits.
                    if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) {
                        downloading = false;
                    }

                    // The multiplication is done in long so large sizes cannot overflow int before
                    // the division; for example, 512000 of 2048000 bytes gives 51200000 / 2048000
                    // = 25.
                    final int dl_progress = (int) (bytes_downloaded * 100L / bytes_total);

                    // The views are captured as final locals so this runnable, posted to the main
                    // thread, can update them on behalf of the worker.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBarUpgrade.setProgress(dl_progress);
                            upgradeText.setText("" + dl_progress + "%");
                        }
                    });
                    // Each pass opens a fresh query cursor and closes it here, so no cursor
                    // outlives its iteration.
                    cursor.close();
                }
            }
        }).start();

    }
}
