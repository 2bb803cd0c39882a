package ralrelia;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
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
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import me.dm7.barcodescanner.zxing.ZXingScannerView;
import ralrelia.Activities.BarCodeActivity;
import ralrelia.Activities.MainActivity;
import ralrelia.Activities.SearchLocationActivity;
import ralrelia.Activities.VenueActivity;
import ralrelia.network.ApiErrorHandling;
import stubs.ChargingSpot;
import stubs.SpotCoil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J14-J17: installing a charging spot at a venue and registering it, replacing one, the DIY installation. */
@RunWith(RobolectricTestRunner.class)
public class InstallTest {

    /** Charging states that the spot advertises: idle, and charging the phone that lies on it. */
    private static final byte IDLE = 1;
    private static final byte CHARGING = 2;

    @Rule
    public final PhoneRule phone = new PhoneRule();

    private ChargingSpot spot;
    private SpotCoil coil;

    /** Logs the user in; a charging spot beside the phone is on the air. */
    private MainActivity mainMenu(String email) {
        PreferenceManager.getDefaultSharedPreferences(Phone.app()).edit().putString("token", phone.server.issueToken(email)).commit();
        spot = new ChargingSpot("AA:BB:CC:DD:EE:01", "00a1b2");
        coil = new SpotCoil(spot);
        Phone.world.add(spot::tick);
        Phone.launch();
        return Phone.next(MainActivity.class);
    }

    /** The installer searches the venues for the text; the list shows one. */
    private SearchLocationActivity search(String text) {
        Phone.click(mainMenu("installer@example.com"), R.id.activity_main_venue_installation_BTN);
        SearchLocationActivity search = Phone.next(SearchLocationActivity.class);
        EditText field = search.findViewById(search.getResources().getIdentifier("android:id/search_src_text", null, null));
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        RecyclerView list = search.findViewById(R.id.activity_search_location_RV);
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
        Phone.until(() -> venue.findViewById(R.id.activity_venue_progress_bar).getVisibility() == View.GONE);
        return venue;
    }

    private static void enter(Activity activity, int id, String text) {
        EditText field = activity.findViewById(id);
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Phone.layout(activity);
        Phone.runMain();
    }

    /**
     * With the phone on the spot, scans for it, starts the process, lifts the phone when asked, and
     * waits while the steps run.
     */
    private void identifyAndStart(VenueActivity venue) {
        spot.chargingState = CHARGING;
        Phone.click(venue, R.id.install_spot_identify_tx_id_startScanning);
        Phone.until(() -> Phone.texts(venue).contains("Charging Spot detected"));
        assertTrue(Phone.texts(venue).contains("ID: 00000000A1B2"));
        Phone.click(venue, R.id.install_spot_identify_tx_id_startProcess);
        spot.chargingState = IDLE;
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private static void untilFinished(VenueActivity venue) {
        Phone.until(() -> venue.findViewById(R.id.codeBarActivityBtn).isShown());
    }

    /** The steps whose names show in the colour of a step done. */
    private static List<String> done(Activity venue) {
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
        Field field = ZXingScannerView.class.getDeclaredField("mResultHandler");
        field.setAccessible(true);
        ZXingScannerView.ResultHandler handler = (ZXingScannerView.ResultHandler) field.get(scanner);
        field.set(scanner, null);
        handler.handleResult(new Result(code, null, null, BarcodeFormat.QR_CODE));
    }

    /** J14, with a registration that the server refuses first. */
    @Test
    public void installASpotAndRegisterIt() throws Exception {
        VenueActivity venue = open(search("travel"));
        assertTrue(Phone.texts(venue).containsAll(List.of("Customer: Travel Rest", "Venue: Station Lounge",
                "Venue number: 2002", "5 Rail Road", "Venue policy: Conditional charging",
                "Installed Charging Spots in this venue: 0")));
        Phone.click(venue, R.id.venue_summary_layout_next_BTN);
        Phone.click(venue, R.id.installation_instruction_layout_BTN);
        // A new surface 2, a moving bar, with its spot 1.
        enter(venue, R.id.surface_number_editText, "2");
        enter(venue, R.id.spot_id_editText, "1");
        ((Spinner) venue.findViewById(R.id.surface_type_spinner)).setSelection(2);
        Phone.layout(venue);
        Phone.click(venue, R.id.moving_radioBtn);
        Phone.click(venue, R.id.charging_spot_install_layout_next_btn);

        identifyAndStart(venue);
        untilFinished(venue);
        assertEquals(List.of("Routing", "Installation", "Calibration", "Policy"), done(venue));

        Phone.click(venue, R.id.codeBarActivityBtn);
        BarCodeActivity barCode = Phone.next(BarCodeActivity.class);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(barCode);
        String token = prefs.getString("token", "");
        prefs.edit().putString("token", "expired").commit();
        scan(barCode, "PMT-0042");
        String error = ApiErrorHandling.formatErrorToText(401);
        Phone.until(() -> error.equals(ShadowToast.getTextOfLatestToast()));
        prefs.edit().putString("token", token).commit();
        scan(barCode, "PMT-0042");
        Phone.until(() -> Phone.texts(barCode).contains("Charging Spot ID: 00000000A1B2"));
        JsonObject surface = phone.server.venue("1A2B3C").getAsJsonArray("SURFACES").get(1).getAsJsonObject();
        assertEquals("{\"SURFACE_NUMBER\":2,\"SURFACE_TYPE\":\"Bar\",\"SURFACE_MOVING\":true,\"TXES\":[{\"TX_ID\":\"00000000A1B2\","
                + "\"SPOT_NUMBER\":1,\"BAR_CODE\":\"PMT-0042\",\"CALIBRATION_DATA\":{\"K\":50,\"FREQUENCY\":116,\"RESISTANCE\":35}}]}",
                surface.toString());

        Phone.click(barCode, R.id.install_next_spot_BTN);
        Phone.returnResult(barCode, venue);
        TextView installed = venue.findViewById(R.id.venue_summary_layout_store_installed_spot_TV);
        Phone.until(() -> installed.getText().toString().equals("Installed Charging Spots in this venue: 1"));
    }

    @Test
    public void diyInstallSkipsTheSummaryAndTheChoice() {
        Phone.click(mainMenu("diy@example.com"), R.id.activity_main_venue_installation_BTN);
        VenueActivity venue = Phone.next(VenueActivity.class);
        Phone.click(venue, R.id.installation_instruction_layout_BTN);
        Phone.until(() -> Phone.texts(venue).contains("Place your phone on the  Charging Spot"));
        identifyAndStart(venue);
        untilFinished(venue);
        assertEquals("Finish installation", ((TextView) venue.findViewById(R.id.codeBarActivityBtn)).getText().toString());
        assertEquals(List.of("00ffff", 31, 255), List.of(spot.locationId, spot.surface, spot.spot));
    }

    @Test
    public void calibrationOutOfTheVenueLimitsIsRetried() {
        Phone.click(mainMenu("diy@example.com"), R.id.activity_main_venue_installation_BTN);
        VenueActivity venue = Phone.next(VenueActivity.class);
        Phone.click(venue, R.id.installation_instruction_layout_BTN);
        Phone.until(() -> Phone.texts(venue).contains("Place your phone on the  Charging Spot"));
        coil.coupling = 0.1;
        identifyAndStart(venue);
        Phone.until(() -> "Calibration update failed".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        Phone.until(() -> spot.locationId.equals("000000"));
        coil.coupling = 0.5;
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        untilFinished(venue);
        assertEquals(50, spot.calibrationK);
    }

    @Test
    public void acceptingTheBluetoothPromptLeavesTheVenueSummary() {
        SearchLocationActivity search = search("travel");
        BluetoothAdapter.getDefaultAdapter().disable();
        VenueActivity venue = open(search);
        Intent prompt = shadowOf(venue).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, prompt.getAction());
        shadowOf(venue).receiveResult(prompt, Activity.RESULT_OK, null);
        Phone.runMain();
        assertTrue(Phone.texts(venue).contains("Venue: Station Lounge"));
    }
}
