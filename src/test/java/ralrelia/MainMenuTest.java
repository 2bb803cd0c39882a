/*
 * Checks the main menu under Robolectric: each user is logged in by storing a server-issued token
 * and launching the app, then the tests read which buttons show for each role, and drive the
 * logout confirmation both ways, checking the server session and the stored flags.
 */
package ralrelia;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import com.powermat.installerapp.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import ralrelia.Activities.LogInActivity;
import ralrelia.Activities.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J4: the main menu's buttons per role, and logging out behind its confirmation. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    @Rule
    public final PhoneRule phone = new PhoneRule();

    /**
     * Each call issues a fresh token and launches again, so one test opens menus for several roles
     * in turn.
     */
    private MainActivity mainMenu(String email) {
        String token = phone.server.issueToken(email);
        PreferenceManager.getDefaultSharedPreferences(Phone.app()).edit().putString("token", token).commit();
        Phone.launch();
        return Phone.next(MainActivity.class);
    }

    private static int visibility(MainActivity main, int id) {
        return main.findViewById(id).getVisibility();
    }

    @Test
    public void buttonsFollowTheRole() {
        MainActivity installer = mainMenu("installer@example.com");
        assertTrue(Phone.texts(installer).contains("Technician mode"));
        assertEquals(View.VISIBLE, visibility(installer, R.id.activity_main_store_managment_BTN));

        MainActivity diy = mainMenu("diy@example.com");
        assertTrue(Phone.texts(diy).contains("Charging Spot upgrade"));
        assertEquals(View.GONE, visibility(diy, R.id.activity_main_store_managment_BTN));

        MainActivity viewer = mainMenu("viewer@example.com");
        assertEquals(View.GONE, visibility(viewer, R.id.activity_main_venue_operator_BTN));
        assertEquals(View.GONE, visibility(viewer, R.id.activity_main_store_managment_BTN));
    }

    @Test
    public void logoutAsksThenEndsTheSession() {
        MainActivity main = mainMenu("installer@example.com");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        // Read before logout so the server can be asked afterwards whether it still accepts it.
        String token = prefs.getString("token", "");

        Phone.click(main, R.id.LogOut);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Declining keeps the screen open and the token valid on the server.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertFalse(main.isFinishing());
        assertTrue(phone.server.isTokenValid(token));

        Phone.click(main, R.id.LogOut);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.next(LogInActivity.class);
        assertFalse(phone.server.isTokenValid(token));
        // With true as the default, these pass only if logout wrote false for both flags.
        assertFalse(prefs.getBoolean("showCSmanagement", true));
        assertFalse(prefs.getBoolean("showStoremanagement", true));
        assertTrue(main.isFinishing());
    }
}
