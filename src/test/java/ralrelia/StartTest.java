/*
 * Checks where the splash screen leads. With a valid token it goes to the main menu and sets the
 * role flags, and with a rejected token it goes to login. With a minimum version above the app's
 * it shows the upgrade dialog fragment, and on a phone without BLE it shows a not-compatible
 * alert. One test leaves the app during the splash and checks that the upgrade dialog only appears
 * once the screen is back.
 */
package ralrelia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.powermat.installerapp.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import ralrelia.Activities.LogInActivity;
import ralrelia.Activities.MainActivity;
import ralrelia.Activities.SplashActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J1: the start, from the manifest's launcher. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Rule
    public final PhoneRule phone = new PhoneRule();

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(Phone.app());
    }

    @Test
    public void storedTokenLeadsToTheMainMenuWithTheRoleFlags() {
        prefs().edit().putString("token", phone.server.issueToken("installer@example.com")).commit();
        Activity splash = Phone.launch();
        assertTrue(splash instanceof SplashActivity);
        // The version line is read on the splash itself, before it moves on.
        assertEquals("App Version: 1.0.4", ((TextView) splash.findViewById(R.id.appVersionTV)).getText().toString());

        MainActivity main = Phone.next(MainActivity.class);
        assertTrue(splash.isFinishing());
        // Each default is the opposite of the expected value, so an unwritten key fails the check.
        assertTrue(prefs().getBoolean("showCSmanagement", false));
        assertTrue(prefs().getBoolean("showStoremanagement", false));
        assertFalse(prefs().getBoolean("doItYourself", true));
        assertTrue(Phone.texts(main).contains("Technician mode"));
    }

    @Test
    public void rejectedTokenLeadsToTheLoginScreen() {
        prefs().edit().putString("token", "expired").commit();
        Phone.launch();
        Phone.next(LogInActivity.class);
    }

    @Test
    public void obsoleteVersionShowsTheUpgradeDialog() {
        // This is set before launch so the version check sees it; 1.0.5 is above the 1.0.4 that
        // the splash shows.
        phone.server.setMinAppVersion("1.0.5");
        Activity splash = Phone.launch();
        // The dialog is added as a fragment tagged SplashActivity, so the test polls the fragment
        // manager for that tag.
        Phone.until(() -> splash.getFragmentManager().findFragmentByTag("SplashActivity") != null);
        DialogFragment dialog = (DialogFragment) splash.getFragmentManager().findFragmentByTag("SplashActivity");
        assertTrue(dialog.getDialog().isShowing());
        assertFalse(splash.isFinishing());
    }

    @Test
    public void leavingDuringTheSplashKeepsTheUpgradeDialogForTheReturn() {
        phone.server.setMinAppVersion("1.0.5");
        Activity splash = Phone.launch();
        Phone.leave(splash);
        // Two seconds of wall-clock time pass while Phone.until keeps the app running, long enough
        // for the version check to answer while the screen is away.
        long later = System.currentTimeMillis() + 2000;
        Phone.until(() -> System.currentTimeMillis() > later);
        // While the activity is stopped no dialog fragment may have been added; it must appear
        // only after the return.
        assertNull(splash.getFragmentManager().findFragmentByTag("SplashActivity"));
        Phone.comeBack(splash);
        Phone.until(() -> splash.getFragmentManager().findFragmentByTag("SplashActivity") != null);
        assertTrue(((DialogFragment) splash.getFragmentManager().findFragmentByTag("SplashActivity")).getDialog().isShowing());
    }

    @Test
    public void phoneWithoutBleGetsTheNotCompatibleDialog() {
        // BLE is removed before launch, which makes the splash show the alert instead of going on.
        shadowOf(Phone.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        Activity splash = Phone.launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(shadowOf(dialog).getMessage().toString().contains("not compatible"));
        // The positive button ends the app, so the splash must finish.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.until(splash::isFinishing);
    }
}
