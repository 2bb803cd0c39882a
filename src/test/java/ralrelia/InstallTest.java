/*
 * Runs the installer app under Robolectric through whole installations at a venue. Helpers log a
 * user in by storing a server-issued token before launch and put a simulated charging spot and its
 * GATT side into Phone.world, so each Phone.tick advances them. The tests then click through the
 * venue screens and wait with Phone.until for the app to react. Finally they check the visible
 * texts, the spot stub's state and the records held by phone.server. The fields spot and coil
 * point at the spot added last.
 */
package ralrelia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.powermat.installerapp.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import me.dm7.barcodescanner.zxing.ZXingScannerView;
import ralrelia.Activities.BarCodeActivity;
import ralrelia.Activities.LogInActivity;
import ralrelia.Activities.MainActivity;
import ralrelia.Activities.SearchLocationActivity;
import ralrelia.Activities.VenueActivity;
import ralrelia.network.ApiErrorHandling;
import stubs.ChargingSpot;
import stubs.SpotCoil;
import stubs.SpotGatt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J14-J17: installing a charging spot at a venue and registering it, replacing one, the DIY installation, the venue's toolbar. */
@RunWith(RobolectricTestRunner.class)
public class InstallTest {

    /** Charging states that the spot advertises: idle, and charging the phone that lies on it. */
    private static final byte IDLE = 1;
    private static final byte CHARGING = 2;

    /**
     * The rule's server issues the tokens the tests store; its venue records, uploaded logs and
     * token checks are read back to see what the app sent.
     */
    @Rule
    public final PhoneRule phone = new PhoneRule();

    /**
     * Replaced on each newSpot call, so helpers act on the spot added last while earlier spots
     * keep ticking in Phone.world.
     */
    private ChargingSpot spot;
    private SpotCoil coil;

    /** Logs the user in; a new charging spot beside the phone, running firmware 3.1, is on the air. */
    private MainActivity mainMenu(String email) {
        // The token is committed before launch so the launcher finds a session and opens the main
        // menu; Phone.next fails if another screen starts.
        PreferenceManager.getDefaultSharedPreferences(Phone.app()).edit().putString("token", phone.server.issueToken(email)).commit();
        newSpot("AA:BB:CC:DD:EE:03", "00c3d4");
        Phone.launch();
        return Phone.next(MainActivity.class);
    }

    /** A new charging spot, running firmware 3.1, comes on the air. */
    private void newSpot(String address, String txid) {
        spot = new ChargingSpot(address, txid);
        // Starts at 1; a finished installation is checked to have raised it to 2.
        spot.firmware = 1;
        coil = new SpotCoil(spot);
        SpotGatt gatt = new SpotGatt(spot);
        // Both ticks run on every Phone.tick, each 100 ms of the phone's clock; nothing is removed
        // here, so a second call leaves the first spot on the air.
        Phone.world.add(spot::tick);
        Phone.world.add(gatt::tick);
    }

    /** The installer searches the venues for the text; the list shows one. */
    private SearchLocationActivity search(String text) {
        Phone.click(mainMenu("installer@example.com"), R.id.activity_main_venue_installation_BTN);
        SearchLocationActivity search = Phone.next(SearchLocationActivity.class);
        // The search field is the SearchView's own text view, found by the framework's resource
        // name, not an app id.
        EditText field = search.findViewById(search.getResources().getIdentifier("android:id/search_src_text", null, null));
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        RecyclerView list = search.findViewById(R.id.activity_search_location_RV);
        // The list creates its rows only when laid out, so each wait pass lays the screen out
        // before counting; the wait ends on exactly one row.
        Phone.until(() -> {
            Phone.layout(search);
            return list.getChildCount() == 1;
        });
        return search;
    }

    /** Taps the venue found, and waits for its summary. */
    private static VenueActivity open(SearchLocationActivity search) {
        ((RecyclerView) search.findViewById(R.id.activity_search_location_RV)).getChildAt(0).performClick();
        VenueActivity venue = Phone.next(VenueActivity.class);
        // Tests that make loading fail still pass through here, so the app must hide the bar on
        // failure too, or the wait times out.
        Phone.until(() -> venue.findViewById(R.id.activity_venue_progress_bar).getVisibility() == View.GONE);
        return venue;
    }

    /** In DIY mode the main menu opens the demo venue; past its instructions the spot is sought. */
    private VenueActivity diyVenue() {
        // For the DIY user this button opens the venue screen directly, with no search or summary.
        Phone.click(mainMenu("diy@example.com"), R.id.activity_main_venue_installation_BTN);
        VenueActivity venue = Phone.next(VenueActivity.class);
        Phone.click(venue, R.id.installation_instruction_layout_BTN);
        Phone.until(() -> Phone.texts(venue).contains("Place your phone on the  Charging Spot"));
        return venue;
    }

    /**
     * Confirms with the keyboard's done key, then lays out and runs the main thread so listeners
     * reacting to the entry have run before the next step.
     */
    private static void enter(Activity activity, int id, String text) {
        EditText field = activity.findViewById(id);
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Phone.layout(activity);
        Phone.runMain();
    }

    /** With the phone on the spot, scans for it, starts the process, and lifts the phone when asked. */
    private void identifyAndStart(VenueActivity venue) {
        // The spot must already report charging when scanning starts.
        spot.chargingState = CHARGING;
        Phone.click(venue, R.id.install_spot_identify_tx_id_startScanning);
        Phone.until(() -> Phone.texts(venue).contains("Charging Spot detected"));
        // The shown ID is the txid minus its first two characters, upper-cased, after eight zeros:
        // "00c3d4" gives "ID: 00000000C3D4".
        assertTrue(Phone.texts(venue).contains("ID: 00000000" + spot.txid.substring(2).toUpperCase()));
        Phone.click(venue, R.id.install_spot_identify_tx_id_startProcess);
        // The spot goes idle before the dialog is confirmed, so the app sees the phone already
        // lifted.
        spot.chargingState = IDLE;
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private static void untilFinished(VenueActivity venue) {
        Phone.until(() -> venue.findViewById(R.id.codeBarActivityBtn).isShown());
    }

    /** The steps whose names show in the colour of a step done. */
    private static List<String> done(Activity venue) {
        // Steps are checked in a fixed order, routing to policy; hidden steps and those in another
        // colour are left out.
        List<String> done = new ArrayList<>();
        for (int id : new int[] {R.id.routing_layout_text_view, R.id.ota_layout_text_view, R.id.installation_layout_text_view,
                R.id.calibration_layout_text_view, R.id.policy_layout_text_view}) {
            TextView step = venue.findViewById(id);
            if (step.isShown() && step.getCurrentTextColor() == venue.getColor(R.color.colorPrimary)) {
                done.add(step.getText().toString());
            }
        }
        return done;
    }

    /**
     * The camera reads the code: as the library does, the scanner hands it to the handler that the
     * app set, and forgets the handler until the app resumes the preview.
     */
    private static void scan(BarCodeActivity barCode, String code) throws ReflectiveOperationException {
        View scanner = barCode.findViewById(R.id.scanner_view);
        // The handler sits in a private field of the library's scanner view, read by reflection.
        Field field = ZXingScannerView.class.getDeclaredField("mResultHandler");
        field.setAccessible(true);
        ZXingScannerView.ResultHandler handler = (ZXingScannerView.ResultHandler) field.get(scanner);
        // With the field cleared, a later scan works only if the app has set a handler again;
        // otherwise handler is null and handleResult throws.
        field.set(scanner, null);
        handler.handleResult(new Result(code, null, null, BarcodeFormat.QR_CODE));
    }

    /** J14, with a registration that the server refuses first. */
    @Test
    public void installASpotAndRegisterIt() throws Exception {
        VenueActivity venue = open(search("cafe"));
        assertTrue(Phone.texts(venue).containsAll(List.of("Customer: Coffee Corner", "Venue: Harbour Cafe",
                "Venue number: 1001", "1 Quay Street", "Venue policy: Always on",
                "Installed Charging Spots in this venue: 1")));
        Phone.click(venue, R.id.venue_summary_layout_next_BTN);
        Phone.click(venue, R.id.installation_instruction_layout_BTN);
        // A new surface 3, a moving counter, with its spot 1.
        enter(venue, R.id.surface_number_editText, "3");
        enter(venue, R.id.spot_id_editText, "1");
        ((Spinner) venue.findViewById(R.id.surface_type_spinner)).setSelection(3);
        Phone.layout(venue);
        Phone.click(venue, R.id.moving_radioBtn);
        Phone.click(venue, R.id.charging_spot_install_layout_next_btn);

        identifyAndStart(venue);
        untilFinished(venue);
        assertEquals(List.of("Routing", "Firmware update", "Installation", "Calibration", "Policy"), done(venue));
        assertEquals(2, spot.firmware);

        Phone.click(venue, R.id.codeBarActivityBtn);
        BarCodeActivity barCode = Phone.next(BarCodeActivity.class);
        // grantRequested fails unless the barcode screen asked for a permission on opening.
        Phone.grantRequested(barCode);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(barCode);
        String token = prefs.getString("token", "");
        // An invalid token makes the first registration fail with a 401, whose text the app shows
        // as a toast; the real token is restored before scanning again.
        prefs.edit().putString("token", "expired").commit();
        scan(barCode, "PMT-0042");
        String error = ApiErrorHandling.formatErrorToText(401);
        Phone.until(() -> error.equals(ShadowToast.getTextOfLatestToast()));
        prefs.edit().putString("token", token).commit();
        // This scan reaches the app only if it resumed the scanner after the failed attempt, since
        // scan clears the handler each time.
        scan(barCode, "PMT-0042");
        Phone.until(() -> Phone.texts(barCode).contains("Charging Spot ID: 00000000C3D4"));
        // The third SURFACES entry is compared as JSON text, so key order and every value,
        // calibration data included, must match.
        JsonObject surface = phone.server.venue("0A0B0C").getAsJsonArray("SURFACES").get(2).getAsJsonObject();
        assertEquals("{\"SURFACE_NUMBER\":3,\"SURFACE_TYPE\":\"Counter\",\"SURFACE_MOVING\":true,\"TXES\":[{\"TX_ID\":\"00000000C3D4\","
                + "\"SPOT_NUMBER\":1,\"BAR_CODE\":\"PMT-0042\",\"CALIBRATION_DATA\":{\"K\":50,\"FREQUENCY\":116,\"RESISTANCE\":35}}]}",
                surface.toString());

        Phone.click(barCode, R.id.install_next_spot_BTN);
        // The finished barcode screen's result goes back to the venue screen, which must then
        // count one more spot, 1 to 2.
        Phone.returnResult(barCode, venue);
        TextView installed = venue.findViewById(R.id.venue_summary_layout_store_installed_spot_TV);
        Phone.until(() -> installed.getText().toString().equals("Installed Charging Spots in this venue: 2"));

        // The next spot goes on surface 2, which holds none: it is free, though the spot just taken is preselected.
        Phone.layout(venue);
        ((Spinner) venue.findViewById(R.id.surface_number_spinner)).setSelection(1);
        // Laying out after setSelection lets the spinner deliver the selection; runMain runs what
        // it posts before the spot ID is entered.
        Phone.layout(venue);
        Phone.runMain();
        enter(venue, R.id.spot_id_editText, "1");
        Phone.click(venue, R.id.charging_spot_install_layout_next_btn);
        // The exact prompt, line breaks and spaces included, shows the form moved on for spot 1 on
        // surface 2.
        assertTrue(Phone.texts(venue).contains("Place your phone on :\n\nCharging Spot No. 1\n \nSurface No. 2"));
    }

    /** J15. */
    @Test
    public void replacingASpotInUseRemovesItOnTheServer() {
        VenueActivity venue = open(search("cafe"));
        Phone.click(venue, R.id.venue_summary_layout_next_BTN);
        Phone.click(venue, R.id.installation_instruction_layout_BTN);
        Phone.layout(venue);
        ((Spinner) venue.findViewById(R.id.surface_number_spinner)).setSelection(0);
        Phone.layout(venue);
        Phone.runMain();
        Phone.click(venue, R.id.charging_spot_install_layout_next_btn);
        AlertDialog inUse = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Charging Spot ID is already in use", shadowOf(inUse).getTitle().toString());
        // Confirming the replacement leads to placing the phone and empties that surface's TXES on
        // the server.
        inUse.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.until(() -> Phone.texts(venue).contains("Place your phone on :\n\nCharging Spot No. 1\n \nSurface No. 1"));
        assertEquals("[]", phone.server.venue("0A0B0C").getAsJsonArray("SURFACES").get(0).getAsJsonObject().get("TXES").toString());
    }

    /** J16: two spots, one after the other, each registered at the DIY place. */
    @Test
    public void diyInstallSkipsTheSummaryAndTheChoice() throws Exception {
        VenueActivity venue = diyVenue();
        installAndRegisterDiy(venue, "DIY-1");
        // The first spot stays on the air with its RSSI lowered while the second, with its own
        // address and txid, comes on.
        spot.rssi = -80;
        newSpot("AA:BB:CC:DD:EE:04", "00c3d5");
        installAndRegisterDiy(venue, "DIY-2");
        assertEquals(2, phone.server.venue("00FFFF").getAsJsonArray("SURFACES").get(0).getAsJsonObject().getAsJsonArray("TXES").size());
    }

    private void installAndRegisterDiy(VenueActivity venue, String code) throws Exception {
        identifyAndStart(venue);
        untilFinished(venue);
        assertEquals("Finish installation", ((TextView) venue.findViewById(R.id.codeBarActivityBtn)).getText().toString());
        assertEquals(List.of("00ffff", 31, 255), List.of(spot.locationId, spot.surface, spot.spot));
        Phone.click(venue, R.id.codeBarActivityBtn);
        BarCodeActivity barCode = Phone.next(BarCodeActivity.class);
        // Only a screen that asked is granted, as grantRequested asserts a request exists.
        if (shadowOf(barCode).getLastRequestedPermission() != null) {
            Phone.grantRequested(barCode);
        }
        scan(barCode, code);
        // Built from the current spot, so the second pass expects "00000000C3D5" for txid
        // "00c3d5".
        String registered = "Charging Spot ID: 00000000" + spot.txid.substring(2).toUpperCase();
        Phone.until(() -> Phone.texts(barCode).contains(registered));
        Phone.click(barCode, R.id.install_next_spot_BTN);
        Phone.returnResult(barCode, venue);
    }

    /** J14: a calibration out of the venue's limits, retried once the repeater is aligned. */
    @Test
    public void calibrationOutOfTheVenueLimitsIsRetried() {
        VenueActivity venue = diyVenue();
        // A weak coupling makes the calibration fail the venue's limits; it is raised only once
        // the failure dialog is up.
        coil.coupling = 0.1;
        identifyAndStart(venue);
        Phone.until(() -> "Calibration update failed".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        Phone.until(() -> spot.locationId.equals("000000"));
        coil.coupling = 0.5;
        // Confirming retries the calibration, which now ends with K at 50.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        untilFinished(venue);
        assertEquals(50, spot.calibrationK);
    }

    /** J14: a spot whose GATT side never answers: each upgrade connection times out, and the second one resets its configuration. */
    @Test
    public void eachUpgradeConnectionThatTimesOutEndsInTheRetryOrAReset() {
        VenueActivity venue = open(search("cafe"));
        Phone.click(venue, R.id.venue_summary_layout_next_BTN);
        Phone.click(venue, R.id.installation_instruction_layout_BTN);
        enter(venue, R.id.surface_number_editText, "3");
        enter(venue, R.id.spot_id_editText, "1");
        Phone.click(venue, R.id.charging_spot_install_layout_next_btn);
        // Only the spot's tick is put back, so the GATT stub never runs and no connection to it is
        // answered.
        Phone.world.clear(); // the spot stays on the air, but its GATT side takes no connection
        Phone.world.add(spot::tick);
        List<Integer> commands = new ArrayList<>();
        spot.commandListeners.add((command, packet) -> commands.add(command));
        identifyAndStart(venue);
        Phone.until(() -> "Charging Spot upgrade failed".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.until(() -> commands.size() == 4);
        // The dismissed first dialog has the same title, so isShowing is what tells the second
        // failure apart.
        Phone.until(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && "Charging Spot upgrade failed".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        // The reset follows only the second timed-out upgrade, and the attempt after it is again
        // an upgrade.
        assertEquals(List.of(ChargingSpot.OTA, ChargingSpot.OTA, ChargingSpot.RESET_ACTIVE_CONFIGURATION, ChargingSpot.OTA), commands);
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertNotEquals("Manual reset is required", shadowOf((AlertDialog) shown).getTitle());
        }
    }

    /** J14: the venue's details cannot be fetched. */
    @Test
    public void aVenueOutOfReachIsReported() {
        SearchLocationActivity search = search("cafe");
        phone.server.stop();
        open(search);
        assertEquals("Please check your internet connection, and try again", ShadowToast.getTextOfLatestToast());
    }

    /** J17. */
    @Test
    public void syncUploadsTheVenuesLogAndLogoutEndsTheSession() {
        VenueActivity venue = diyVenue();
        identifyAndStart(venue);
        // Syncing waits until the spot holds the venue's location ID, so the installation is under
        // way when the log is uploaded.
        Phone.until(() -> spot.locationId.equals("00ffff"));
        Toolbar toolbar = venue.findViewById(R.id.activity_venue_toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.menu_item_Sync, 0);
        Phone.until(() -> phone.server.uploadedLog("00FFFF") != null);
        assertTrue(phone.server.uploadedLog("00FFFF").contains("Installation process started at location Demo Store, LocationID 00FFFF"));

        // Read before logout so the server can be asked afterwards whether the token was revoked.
        String token = PreferenceManager.getDefaultSharedPreferences(venue).getString("token", "");
        toolbar.getMenu().performIdentifierAction(R.id.menu_item_LogOut, 0);
        Phone.next(LogInActivity.class);
        assertFalse(phone.server.isTokenValid(token));
        assertTrue(venue.isFinishing());
    }

    /** The Bluetooth prompt's result is no finished installation. */
    @Test
    public void acceptingTheBluetoothPromptLeavesTheVenueSummary() {
        SearchLocationActivity search = search("travel");
        // Bluetooth goes off after the search, so opening the venue prompts to turn it on.
        BluetoothAdapter.getDefaultAdapter().disable();
        VenueActivity venue = open(search);
        // Taking the prompt off the started list keeps it from being seen as a later screen.
        Intent prompt = shadowOf(venue).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, prompt.getAction());
        // An OK answer stands for the user turning Bluetooth on; the venue screen must stay on its
        // summary.
        shadowOf(venue).receiveResult(prompt, Activity.RESULT_OK, null);
        Phone.runMain();
        assertTrue(Phone.texts(venue).contains("Venue: Station Lounge"));
    }
}
