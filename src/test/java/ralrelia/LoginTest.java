/*
 * Runs the login screen under Robolectric: with no token stored, launching leads to it, and the
 * tests type credentials, press send and check the stored token and flags, the toasts, and whether
 * the screen closes.
 */
package ralrelia;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.powermat.installerapp.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ralrelia.Activities.LogInActivity;
import ralrelia.Activities.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J2: logging in from the login screen that the start leads to. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Rule
    public final PhoneRule phone = new PhoneRule();

    /**
     * No token is stored before launch, so the launcher must open the login screen; Phone.next
     * fails otherwise.
     */
    private LogInActivity loginScreen() {
        Phone.launch();
        return Phone.next(LogInActivity.class);
    }

    private static void type(LogInActivity login, String email, String password) {
        ((EditText) login.findViewById(R.id.activity_login_username_ET)).setText(email);
        ((EditText) login.findViewById(R.id.activity_login_password_ET)).setText(password);
        // The click runs the main thread, so checks that need no server reply can follow at once.
        Phone.click(login, R.id.activity_login_send_BTN);
    }

    @Test
    public void credentialsLeadToTheMainMenuWithTokenAndFlags() {
        LogInActivity login = loginScreen();
        type(login, "diy@example.com", "diy-pass");
        Phone.next(MainActivity.class);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(login);
        assertTrue(phone.server.isTokenValid(prefs.getString("token", "")));
        assertTrue(prefs.getBoolean("doItYourself", false));
        assertTrue(prefs.getBoolean("DIYUpgrade", false));
        // With true as the default, this passes only if the app stored false.
        assertFalse(prefs.getBoolean("showCSmanagement", true));
        assertTrue(login.isFinishing());
    }

    @Test
    public void emptyFieldsGiveTheirToasts() {
        LogInActivity login = loginScreen();
        type(login, "", "diy-pass");
        // The empty-field toast is checked right after the click, with no wait.
        assertEquals("username cannot be empty", ShadowToast.getTextOfLatestToast());
        type(login, "diy@example.com", "");
        assertEquals("password cannot be empty", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wrongPasswordIsRejected() {
        LogInActivity login = loginScreen();
        type(login, "diy@example.com", "guess");
        // The server's refusal arrives later, hence the wait; the login screen stays open.
        Phone.until(() -> "Invalid username or password".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
    }
}
