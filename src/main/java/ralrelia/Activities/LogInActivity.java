/*
 * Signs a user in and, when the server reports the app as obsolete, downloads a new APK and
 * launches the installer for it. The send button calls performLoginOperation, which validates the
 * input and posts the email and hashed passcode. On success it stores the token and one boolean
 * per permitted action in the default SharedPreferences, then opens MainActivity. Status 600 opens
 * ObsoleteDialogFragment, whose upgrade callback starts doUpgradeDownload. That method registers
 * onDownloadComplete, enqueues the download and starts a polling thread that drives the progress
 * bar. The receiver either opens the package installer or reopens the dialog after a failure.
 */
package ralrelia.Activities;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.powermat.installerapp.R;

import ralrelia.InstallerAppApplication;
import ralrelia.models.LogInResponse;
import ralrelia.network.ApiErrorHandling;
import ralrelia.utils.Utils;
import ralrelia.views.ObsoleteDialogFragment;

import java.net.SocketTimeoutException;
import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LogInActivity extends AppCompatActivity implements View.OnClickListener, ObsoleteDialogFragment.UpgradeCallback {
    private static final String TAG = LogInActivity.class.getSimpleName();

    /**
     * Action names matched against LogInResponse.getPermittedActions(); each name found sets the
     * matching preference flag in onResponse.
     */
    private static final String CS_MANAGEMENT = "CS_MANAGEMENT";
    private static final String STORE_MANAGEMENT = "VENUE_MANAGEMENT";
    private static final String DIY_SETUP = "DIY_SETUP";

    private static final String DIY_UPGRADE = "DIY_UPGRADE";
    /**
     * Server status code treated as "app too old"; it is checked before any other error code.
     */
    private static final int ERROR_CODE_OBSOLETE = 600;

    private EditText username_editText, password_editText;

    private Button send_button;

// Update apk variables
    private long downloadId = 0;
    /**
     * Set in doUpgradeDownload together with downloadId. The receiver and the progress thread both
     * use it to look up that one download ID, so neither may run before the download is enqueued.
     */
    DownloadManager manager;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_login);
        initUI();
    }

    private void initUI() {
       username_editText = findViewById(R.id.activity_login_username_ET);
        password_editText = findViewById(R.id.activity_login_password_ET);
        send_button = findViewById(R.id.activity_login_send_BTN);
        send_button.setOnClickListener(this);

        TextView privacy_policy_tv = findViewById(R.id.privacy_policy_tv);
        // ORs in the underline flag so the existing paint flags are kept.
        privacy_policy_tv.setPaintFlags(privacy_policy_tv.getPaintFlags() |   Paint.UNDERLINE_TEXT_FLAG);
        privacy_policy_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LogInActivity.this, WebContentActivity.class));
            }
        });
    }

    private void performLoginOperation() {
        // Stops before validation or any request when there is no network.
        if (!((InstallerAppApplication) getApplication()).isNetworkAvailable()) {
            Toast.makeText(this, "Please check your internet connection, and try again", Toast.LENGTH_SHORT).show();
            return;
        }
        // Emptiness is tested on the untrimmed text, while the values sent are trimmed.
        if (TextUtils.isEmpty(username_editText.getText().toString())) {
            Toast.makeText(this, "username cannot be empty", Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(password_editText.getText().toString())) {
            Toast.makeText(this, "password cannot be empty", Toast.LENGTH_SHORT).show();
        } else
        {

            // The trimmed password goes through Utils.md5, and only that result is sent as
            // PASSCODE.
            String encodedPass= Utils.md5(password_editText.getText().toString().trim());
            // Client version string passed to LogIn alongside the credentials.
            String version = "1.0.4";
            HashMap<String, String> params = new HashMap<>();
            params.put("EMAIL", username_editText.getText().toString().trim());
            params.put("PASSCODE", encodedPass);
            Call<LogInResponse> logInCall = ((InstallerAppApplication) getApplication()).getApiInterface().LogIn(version, params);
            logInCall.enqueue(new Callback<LogInResponse>() {
                @Override
                public void onResponse(Call<LogInResponse> call, Response<LogInResponse> response) {
                    if (response.isSuccessful()) {
                        LogInResponse logInResponse = response.body();
                        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(LogInActivity.this);
                        // Each flag is true exactly when the server listed that action name. A
                        // missing action therefore clears a flag left over from an earlier login.
                        pref.edit().putBoolean("showCSmanagement", logInResponse.getPermittedActions().contains(CS_MANAGEMENT)).apply();
                        pref.edit().putBoolean("showStoremanagement", logInResponse.getPermittedActions().contains(STORE_MANAGEMENT)).apply();
                        pref.edit().putString("token", logInResponse.getToken()).apply();
                        pref.edit().putBoolean("doItYourself", logInResponse.getPermittedActions().contains(DIY_SETUP)).apply();
                        pref.edit().putBoolean("DIYUpgrade", logInResponse.getPermittedActions().contains(DIY_UPGRADE)).apply();
                        // Finishing removes the login screen, so pressing back from MainActivity
                        // does not return here.
                        startActivity(new Intent(LogInActivity.this, MainActivity.class));
                        LogInActivity.this.finish();
                    } else {
                        String error = ApiErrorHandling.formatErrorToText(response.code());
                        Log.e(TAG, error);
                        // 600 is tested first, then 401 gets its own message; any other code shows
                        // the formatted error text.
                        if (ERROR_CODE_OBSOLETE == (response.code())) {
                            showObsoleteDialog();
                        } else {
                            if(response.code()==401)
                            {
                                Toast.makeText(LogInActivity.this, "Invalid username or password", Toast.LENGTH_SHORT).show();
                            }
                            else
                            {
                                Toast.makeText(LogInActivity.this, error, Toast.LENGTH_SHORT).show();
                            }

                        }
                    }
                }

                @Override
                public void onFailure(Call<LogInResponse> call, Throwable t) {

                    // A timeout gets its own message; every other failure gets a generic one.
                    if (t instanceof SocketTimeoutException) {
                        Toast.makeText(LogInActivity.this, "TimeOut error,Please retry", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(LogInActivity.this, "Unexpected error,please retry", Toast.LENGTH_SHORT).show();
                    }

                    call.cancel();

                }
            });
        }
    }

// Update apk functions
    private void showObsoleteDialog() {
        // A new fragment is created on each call, so every retry after a failed download shows a
        // fresh dialog wired to this activity's callback.
        ObsoleteDialogFragment obsoleteDialogFragment = new ObsoleteDialogFragment();
        obsoleteDialogFragment.setUpgradeCallback(this);
        obsoleteDialogFragment.show(getFragmentManager(), TAG);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_login_send_BTN:
                performLoginOperation();
                break;
        }
    }

    /**
     * Called from onUpgradingClick. The receiver is registered before enqueue so a completion
     * broadcast is not missed. downloadId is assigned before ShowUpgradeUI starts its thread,
     * which filters by that ID.
     */
    public void doUpgradeDownload()
    {
            Uri uri = Uri.parse("https://apps.example/installer-app/latest/ia.apk");
            DownloadManager.Request request = new DownloadManager.Request(uri);
            request.setTitle("Installer App APK");
            request.setDescription("Downloading the new version...");

            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

      // The file is saved as installer-app.apk in the Downloads folder of this app's external
      // files directory.
      request.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, "installer-app.apk");
            // The package-archive MIME type matches the one set on the installer intent in the
            // receiver.
            request.setMimeType("application/vnd.android.package-archive");


            manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            registerReceiver(onDownloadComplete,new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            downloadId=manager.enqueue(request);
        ShowUpgradeUI();
    }


    /**
     * Receives every download-complete broadcast but acts only on the ID saved in downloadId.
     * Broadcasts for other downloads leave the cursor and the receiver registration untouched.
     */
    BroadcastReceiver onDownloadComplete = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
            long downloadCompletedID = intent.getExtras().getLong(DownloadManager.EXTRA_DOWNLOAD_ID);
            DownloadManager.Query q = new DownloadManager.Query();

            if (downloadId==downloadCompletedID) {


            q.setFilterById(downloadCompletedID);
            DownloadManager mManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            Cursor c = mManager.query(q);

                    // moveToFirst fails when the download row no longer exists, and then only the
                    // cleanup below runs.
                    if (c.moveToFirst()) {
                        int columnStatus = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                        String downloadFileLocalUri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));

// download successful operation
                        if (columnStatus == DownloadManager.STATUS_SUCCESSFUL) {

                            if (downloadFileLocalUri!= null) {
                                // getUriForDownloadedFile gives a URI that the installer can read
                                // because of FLAG_GRANT_READ_URI_PERMISSION. NEW_TASK is added
                                // with it.
                                Uri mUri = manager.getUriForDownloadedFile(downloadId);
                                if (mUri != null) {

                                    Intent install = new Intent(Intent.ACTION_VIEW);
                                    install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    install.setDataAndType(
                                            mUri,
                                            "application/vnd.android.package-archive");
                                    startActivity(install);
                                    // Unregistering before finish makes isFinishing true, so the
                                    // check below skips a second unregister, which would throw
                                    // IllegalArgumentException.
                                    unregisterReceiver(onDownloadComplete);
                                    finish();
                                }
                            }
                        } else if (columnStatus == DownloadManager.STATUS_FAILED) {
                            // Each failure branch tells the user the reason and reopens the
                            // obsolete dialog so the download can be retried.
                            Toast.makeText(LogInActivity.this, "Download stopped.Please retry", Toast.LENGTH_SHORT).show();
                            showObsoleteDialog();
                        } else if (columnStatus == DownloadManager.ERROR_UNKNOWN) {
                            Toast.makeText(LogInActivity.this, "Download stopped.Please retry", Toast.LENGTH_SHORT).show();
                            showObsoleteDialog();
                        } else {
                            //Retry download
                            if (columnStatus==DownloadManager.ERROR_CANNOT_RESUME)
                            {
                                Toast.makeText(LogInActivity.this, "Cannot resume download.Please retry", Toast.LENGTH_SHORT).show();
                                showObsoleteDialog();
                            }else if (columnStatus==DownloadManager.ERROR_FILE_ERROR)
                            {
                                Toast.makeText(LogInActivity.this, "Download stopped.File error please retry", Toast.LENGTH_SHORT).show();
                                showObsoleteDialog();
                            }else if (columnStatus==DownloadManager.ERROR_HTTP_DATA_ERROR || columnStatus==DownloadManager.ERROR_UNHANDLED_HTTP_CODE)
                            {
                                Toast.makeText(LogInActivity.this, "Download stopped. Http data error please retry", Toast.LENGTH_SHORT).show();
                                showObsoleteDialog();
                            }else if (columnStatus==DownloadManager.ERROR_INSUFFICIENT_SPACE)
                            {
                                Toast.makeText(LogInActivity.this, "Download stopped.Insufficient storage space", Toast.LENGTH_SHORT).show();
                                showObsoleteDialog();
                            }


                        }
                    }

            // Runs for every matched broadcast. After a failure the activity stays open with the
            // receiver removed, and the next doUpgradeDownload registers it again.
            if (!isFinishing()) {
                unregisterReceiver(onDownloadComplete);
            }
            c.close();
        }} catch (Exception e) {
            // Any exception in the handler is treated as a failed download, and the user is
            // offered a retry.
            Log.d("dEBorG", e.getMessage());

                Toast.makeText(LogInActivity.this, "Download stopped.Please retry", Toast.LENGTH_SHORT).show();
                showObsoleteDialog();

        }
        }
    };
    /**
     * Invoked by ObsoleteDialogFragment when the user chooses to upgrade.
     */
    @Override
    public void onUpgradingClick() {
        doUpgradeDownload();

    }

    /**
     * Reveals the upgrade panel and polls DownloadManager on a background thread, posting each
     * reading to the UI thread.
     */
    private void ShowUpgradeUI()
    {
        LinearLayout linearLayout=findViewById(R.id.ll_upgrade);
        final  ProgressBar progressBarUpgrade=findViewById(R.id.progressBarUpgrade);
        final  TextView upgradeText=findViewById(R.id.upgradeText);
        linearLayout.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {

                boolean downloading=true;
                // Loops until the status is successful or failed, or until the row disappears; it
                // queries back to back with no pause between polls.
                while (downloading) {

                    DownloadManager.Query q = new DownloadManager.Query();
                    q.setFilterById(downloadId);

                    Cursor cursor = manager.query(q);
                    // No row is left once the user cancels the download.
                    if (!cursor.moveToFirst()) {
                        cursor.close();
                        break;
                    }
                    int bytes_downloaded = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                    int bytes_total = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

                    int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) {
                        downloading = false;
                    }

                    // The 100L makes the multiplication long, because 30,000,000 bytes times 100
                    // would exceed the int limit of 2,147,483,647. For 512 of 2048 bytes, 51200 /
                    // 2048 gives 25.
                    final int dl_progress = (int) ((bytes_downloaded * 100L) / bytes_total);

                    // Views may only be changed on the UI thread, so the value is made final and
                    // posted through runOnUiThread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            progressBarUpgrade.setProgress(dl_progress);
                            // With the bar's max at 100, the example above shows "25% / 100%".
                            upgradeText.setText(dl_progress +"% / "+ progressBarUpgrade.getMax() +"%");

                        }
                    });
                    // Each poll opens a new cursor, so each one is closed before the next query.
                    cursor.close();
                }

            }
        }).start();
    }


}
