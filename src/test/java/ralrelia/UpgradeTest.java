/*
 * Robolectric tests that drive an obsolete app's upgrade path: a server minimum version of 2.0
 * makes the splash or the login show an upgrade dialog, and tapping Upgrade enqueues a download.
 * The helpers then play the phone's part: `upgrade` taps the dialog and returns the download's id,
 * `download` advances that download and ends it, and `cancel` removes it. Each test checks what
 * the activity then does: it starts the installer, stays open, or shows the dialog again.
 */
package ralrelia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.TextView;

import com.powermat.installerapp.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

import ralrelia.Activities.LogInActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J3: upgrading an obsolete app through the upgrade dialog and the DownloadManager. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {

    /**
     * Each test gets the rule's stub server as `phone.server`, whose minimum app version the tests
     * raise.
     */
    @Rule
    public final PhoneRule phone = new PhoneRule();

    /** Taps Upgrade on the obsolete dialog that the activity shows under the tag. */
    private static long upgrade(Activity activity, String tag) {
        Phone.until(() -> activity.getFragmentManager().findFragmentByTag(tag) != null);
        DialogFragment fragment = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
        // The count is taken before the tap, so the wait below stops only once this tap's own
        // request is enqueued. This matters in the login test, where an earlier download already
        // exists.
        int before = downloads(activity).getRequestCount();
        ((AlertDialog) fragment.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.until(() -> downloads(activity).getRequestCount() == before + 1);
        Cursor cursor = ((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).query(new DownloadManager.Query());
        // The loop keeps the id of the cursor's last row, so the id is 0 if the query returns no
        // rows.
        long id = 0;
        while (cursor.moveToNext()) {
            id = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
        }
        cursor.close();
        return id;
    }

    private static ShadowDownloadManager downloads(Context context) {
        return shadowOf((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    /** The phone's part: the download advances, then ends with the status. */
    private static void download(Activity activity, long id, int status) {
        ShadowDownloadManager.ShadowRequest request = Shadow.extract(downloads(activity).getRequest(id));
        // With a total of 1000 and 500 bytes so far, the activity's progress text should read 50%.
        // Waiting for that text checks that progress is shown before the download ends.
        request.setTotalSize(1000);
        request.setBytesSoFar(500);
        TextView progress = activity.findViewById(R.id.upgradeText);
        Phone.until(() -> progress.getText().toString().startsWith("50%"));
        // A failed download keeps its 500 bytes, and only a successful one reaches the full 1000.
        request.setBytesSoFar(status == DownloadManager.STATUS_SUCCESSFUL ? 1000 : 500);
        request.setStatus(status);
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
    }

    /** The user cancels the download from its notification: the phone drops it and tells that it ended. */
    private static void cancel(Activity activity, long id) {
        ((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).remove(id);
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // The time check gives the activity half a second to handle the broadcast before the
        // caller's assertions run.
        long later = System.currentTimeMillis() + 500;
        Phone.until(() -> System.currentTimeMillis() > later);
    }

    @Test
    public void fromTheSplashTheDownloadedApkIsHandedToTheInstaller() {
        // The minimum is raised before launch, so the splash itself finds the app obsolete.
        phone.server.setMinAppVersion("2.0");
        Activity splash = Phone.launch();
        long id = upgrade(splash, "SplashActivity");
        download(splash, id, DownloadManager.STATUS_SUCCESSFUL);
        // The splash finishing is the sign that it has handed off the APK. The intent it started
        // is read only after that.
        Phone.until(splash::isFinishing);
        Intent installer = shadowOf(Phone.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
    }

    @Test
    public void fromTheSplashTheUserCanCancelTheDownload() {
        phone.server.setMinAppVersion("2.0");
        Activity splash = Phone.launch();
        cancel(splash, upgrade(splash, "SplashActivity"));
        assertFalse(splash.isFinishing());
    }

    @Test
    public void fromTheLoginScreenAFailedDownloadOffersTheDialogAgainAndTheRetryCanBeCancelled() {
        // The minimum is raised only after the login screen opens, so the splash passes and the
        // login request is the one that gets the obsolete answer.
        Phone.launch();
        LogInActivity login = Phone.next(LogInActivity.class);
        phone.server.setMinAppVersion("2.0");
        ((EditText) login.findViewById(R.id.activity_login_username_ET)).setText("diy@example.com");
        ((EditText) login.findViewById(R.id.activity_login_password_ET)).setText("diy-pass");
        Phone.click(login, R.id.activity_login_send_BTN);
        long id = upgrade(login, "LogInActivity");
        // The dialog must close after Upgrade. Otherwise the check below could pass on the old
        // dialog rather than one shown again after the failure.
        Phone.until(() -> login.getFragmentManager().findFragmentByTag("LogInActivity") == null);
        download(login, id, DownloadManager.STATUS_FAILED);
        Phone.until(() -> login.getFragmentManager().findFragmentByTag("LogInActivity") != null);
        assertTrue(((DialogFragment) login.getFragmentManager().findFragmentByTag("LogInActivity")).getDialog().isShowing());
        // The retry enqueues a second download, and it is this one that gets cancelled.
        cancel(login, upgrade(login, "LogInActivity"));
        assertFalse(login.isFinishing());
    }
}
