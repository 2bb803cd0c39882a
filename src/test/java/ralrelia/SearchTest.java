/*
 * Drives the venue search screen from launch. Each test stores a token the back office issued,
 * launches the app to the main menu, opens the search screen and types queries into the
 * SearchView's text field. Results are read from the laid-out screen texts once the progress bar
 * hides. Other tests check the toasts for empty and rejected input, the intent and stored location
 * that a tapped venue produces, and what a logout from the toolbar clears and revokes.
 */
package ralrelia;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.powermat.installerapp.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import ralrelia.Activities.LogInActivity;
import ralrelia.Activities.MainActivity;
import ralrelia.Activities.SearchLocationActivity;
import ralrelia.Activities.VenueActivity;
import ralrelia.models.Venue;
import ralrelia.network.ApiErrorHandling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J6-J8: finding a venue, opening it, and logging out from the search's toolbar. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Rule
    public final PhoneRule phone = new PhoneRule();

    /**
     * This is the store the tests write the token into and read the app's location and role flags
     * from.
     */
    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(Phone.app());
    }

    private SearchLocationActivity searchScreen() {
        // The token must be stored before launch so the start reaches the main menu instead of
        // login; commit writes at once, so the launch sees it.
        prefs().edit().putString("token", phone.server.issueToken("installer@example.com")).commit();
        Phone.launch();
        Phone.click(Phone.next(MainActivity.class), R.id.activity_main_venue_installation_BTN);
        return Phone.next(SearchLocationActivity.class);
    }

    /** Types the text into the search field and presses the keyboard's search action. */
    private static void search(SearchLocationActivity search, String text) {
        // The SearchView's inner field has a framework id, not an app one, so it is looked up by
        // name at run time.
        EditText field = search.findViewById(
                search.getResources().getIdentifier("android:id/search_src_text", null, null));
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Running the main looper lets the work that the search action posts start before the
        // caller checks anything.
        Phone.runMain();
    }

    /** Searches, waits for the list, and returns the texts on screen. */
    private static List<String> results(SearchLocationActivity search, String text) {
        search(search, text);
        View progress = search.findViewById(R.id.search_location_view_progressbar);
        // Waiting on the progress bar rather than a fixed time lets the query take as long as the
        // server needs; the layout pass then gives the RecyclerView its rows, so their texts can
        // be read.
        Phone.until(() -> progress.getVisibility() != View.VISIBLE);
        Phone.layout(search);
        return Phone.texts(search);
    }

    @Test
    public void searchListsTheMatchingVenues() {
        SearchLocationActivity search = searchScreen();
        List<String> texts = results(search, "cafe");
        assertTrue(texts.toString(), texts.containsAll(List.of("Customer: Coffee Corner", "Venue: Harbour Cafe",
                "Venue number: 1001", "1 Quay Street")));
        assertFalse(texts.contains("Venue: Station Lounge"));

        // A second query on the same screen must replace the first one's rows, so the earlier
        // venue has to be gone.
        texts = results(search, "nowhere");
        assertTrue(texts.contains("No venues found"));
        assertFalse(texts.contains("Venue: Harbour Cafe"));
    }

    @Test
    public void emptyTextAndBadTokenGiveTheirMessages() {
        SearchLocationActivity search = searchScreen();
        search(search, "");
        // The toast is checked right after the main looper runs, with no wait for any reply.
        assertEquals("search_editText not valid", ShadowToast.getTextOfLatestToast());

        // The token is swapped while the screen stays open, so this search sends the rejected
        // token; the expected message comes from the app's own formatter for 401.
        prefs().edit().putString("token", "expired").commit();
        search(search, "cafe");
        String error = ApiErrorHandling.formatErrorToText(401);
        Phone.until(() -> error.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void tappingAVenueOpensIt() {
        SearchLocationActivity search = searchScreen();
        results(search, "travel");
        RecyclerView list = search.findViewById(R.id.activity_search_location_RV);
        // The query matches a single venue in the back office's data, so there is exactly one row
        // to tap.
        assertEquals(1, list.getChildCount());
        list.getChildAt(0).performClick();

        // The started VenueActivity is taken from the application's queue of started intents and
        // is not launched; its extra carries the tapped Venue.
        assertEquals("1A2B3C", prefs().getString("locationId", ""));
        Intent started = shadowOf(Phone.app()).getNextStartedActivity();
        assertEquals(VenueActivity.class.getName(), started.getComponent().getClassName());
        Venue venue = (Venue) started.getSerializableExtra("venue");
        assertEquals("Station Lounge", venue.getVenueName());
        assertEquals("1A2B3C", venue.getVenueLocationID());
    }

    @Test
    public void logoutFromTheToolbarEndsTheSession() {
        SearchLocationActivity search = searchScreen();
        String token = prefs().getString("token", "");

        Toolbar toolbar = search.findViewById(R.id.search_location_toolbar);
        // The logout item is triggered through the toolbar's menu, the same path a tap on it
        // takes.
        toolbar.getMenu().performIdentifierAction(R.id.menu_item_LogOut, 0);
        Phone.next(LogInActivity.class);
        assertFalse(phone.server.isTokenValid(token));
        // Each default is true, so these checks fail if logout never writes false to the key.
        assertFalse(prefs().getBoolean("showCSmanagement", true));
        assertFalse(prefs().getBoolean("doItYourself", true));
        assertFalse(prefs().getBoolean("DIYUpgrade", true));
        assertTrue(search.isFinishing());
    }
}
