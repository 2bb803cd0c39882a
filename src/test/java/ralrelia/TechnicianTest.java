/*
 * Drives the technician screen against ChargingSpot objects: spot puts one on the air by adding
 * its tick to Phone.world, and a SpotGatt added the same way answers the GATT connection and
 * counts the bytes it receives. Each test logs in with a token issued for an account, opens the
 * technician screen from the main menu, and waits through Phone.until for dialogs, toasts or
 * texts. The helpers build on each other: choose downloads a server version, scan finds the spot,
 * and scanAndStart confirms the pick-up dialog so the transfer begins. Tests then check the spot's
 * firmware, counters and location, and the server's records.
 */
package ralrelia;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.powermat.installerapp.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import ralrelia.Activities.ImageAlreadyInstalledActivity;
import ralrelia.Activities.LogInActivity;
import ralrelia.Activities.MainActivity;
import ralrelia.Activities.OperatorOTAActivity;
import stubs.ChargingSpot;
import stubs.SpotGatt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J9-J13: technician mode, upgrading, resetting, uninstalling and monitoring a spot over BLE. */
@RunWith(RobolectricTestRunner.class)
public class TechnicianTest {

    @Rule
    public final PhoneRule phone = new PhoneRule();

    private MainActivity mainMenu() {
        return mainMenu("installer@example.com");
    }

    private MainActivity mainMenu(String email) {
        // The token is stored before launch so the start goes straight to the main menu; the
        // account decides the role, as the DIY test shows by its menu entry.
        PreferenceManager.getDefaultSharedPreferences(Phone.app()).edit()
                .putString("token", phone.server.issueToken(email)).commit();
        Phone.launch();
        return Phone.next(MainActivity.class);
    }

    private static OperatorOTAActivity technician(MainActivity main) {
        Phone.click(main, R.id.activity_main_venue_operator_BTN);
        return Phone.next(OperatorOTAActivity.class);
    }

    /** The Harbour Cafe's spot 00a1b2 on the air, running the firmware byte. */
    private static ChargingSpot spot(int firmware) {
        ChargingSpot spot = new ChargingSpot("AA:BB:CC:DD:EE:01", "00a1b2");
        spot.locationId = "0a0b0c";
        // This is the byte the spot reports as its firmware; the upgrade tests expect it to go
        // from 1 to 2.
        spot.firmware = (byte) firmware;
        Phone.world.add(spot::tick);
        return spot;
    }

    /** Waits for the dialog with that title and returns it. */
    private static AlertDialog dialog(String title) {
        // All three conditions are checked on each poll, since an older dialog can still be the
        // latest or already be dismissed; the title picks the one wanted.
        Phone.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void toast(String text) {
        // An earlier toast with the same text also matches, which is why
        // aServerOutOfReachIsReported resets the toasts between its two waits.
        Phone.until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Taps the version in the list of the server's versions. */
    private static void choose(OperatorOTAActivity ota, String version) {
        Phone.click(ota, R.id.ota_BTN);
        ViewFlipper flipper = ota.findViewById(R.id.activity_operator_ota__viewflipper);
        // Child 1 of the flipper is the version list, shown once the server's versions have
        // loaded.
        Phone.until(() -> flipper.getDisplayedChild() == 1);
        ListView versions = ota.findViewById(R.id.chooseListView);
        int position = 0;
        // The version must be in the list, because the loop stops only on a match.
        while (!versions.getAdapter().getItem(position).equals(version)) {
            position++;
        }
        // A null view is enough: the click reaches the list's item listener with the position
        // given as both position and id.
        versions.performItemClick(null, position, position);
    }

    /** After the download: Start scanning, and the spot is found; returns the line that says so. */
    private static TextView scan(OperatorOTAActivity ota, String txid) {
        // The Start scanning button shows only after the download, so this wait also covers the
        // download.
        Phone.until(() -> ota.findViewById(R.id.install_spot_identify_tx_id_startScanning).isShown());
        Phone.click(ota, R.id.install_spot_identify_tx_id_startScanning);
        TextView found = ota.findViewById(R.id.install_spot_identify_tx_id_charging_spot_found);
        // The id on screen is the short id padded to twelve hex digits in upper case, for example
        // 00a1b2 shows as 00000000A1B2.
        Phone.until(() -> Phone.texts(ota).contains("ID: " + txid));
        assertEquals("Charging Spot found", found.getText().toString());
        return found;
    }

    /** The scan, then Start, and Ok to the pick-up dialog. */
    private static void scanAndStart(OperatorOTAActivity ota, String txid) {
        scan(ota, txid);
        Phone.click(ota, R.id.install_spot_identify_tx_id_startProcess);
        dialog("Remove phone from the Charging Spot").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void upgradeSendsTheImageBlockByBlock() {
        ChargingSpot spot = spot(1);
        SpotGatt gatt = new SpotGatt(spot);
        Phone.world.add(gatt::tick);
        OperatorOTAActivity ota = technician(mainMenu());
        // The image is made unavailable so the first download fails with its dialog, and available
        // again before Ok, so the download after Ok succeeds.
        phone.server.setImageAvailable("3.2", false);
        choose(ota, "3.2");
        AlertDialog failed = dialog("download file error");
        phone.server.setImageAvailable("3.2", true);
        failed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        scanAndStart(ota, "00000000A1B2");

        TextView progress = ota.findViewById(R.id.progress_barOTA_text);
        Set<String> shown = new LinkedHashSet<>();
        // The progress text is sampled on every poll into an ordered set without repeats, until
        // the spot has received data and the connection has closed.
        Phone.until(() -> {
            shown.add(progress.getText().toString());
            return gatt.received > 0 && !gatt.isConnected();
        });
        // Each of the three values must have been on screen at some poll, and the whole 1000-byte
        // image must have arrived.
        assertTrue(shown.toString(), shown.containsAll(List.of("36%", "54%", "100%")));
        assertEquals(1000, gatt.received);
        dialog("OTA SUCCESS");
        assertEquals(2, spot.firmware);
    }

    /** A spot whose GATT side never answers: each connection times out, and the second one resets its configuration. */
    @Test
    public void eachConnectionThatTimesOutEndsInTheRetryOrAReset() {
        ChargingSpot spot = spot(1);
        List<Integer> commands = new ArrayList<>();
        // With no SpotGatt the GATT side never answers, and the listener records each command the
        // spot receives, in order.
        spot.commandListeners.add((command, packet) -> commands.add(command));
        OperatorOTAActivity ota = technician(mainMenu());
        choose(ota, "3.2");
        scanAndStart(ota, "00000000A1B2");
        // Ok on the first failure starts a retry; the test then waits for four commands and a
        // second failure dialog.
        dialog("Charging Spot upgrade failed ").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.until(() -> commands.size() == 4);
        dialog("Charging Spot upgrade failed ");
        // The reset of the active configuration comes only after the second OTA, that is, after
        // the retry also timed out; no manual-reset dialog may have shown.
        assertEquals(List.of(ChargingSpot.OTA, ChargingSpot.OTA, ChargingSpot.RESET_ACTIVE_CONFIGURATION, ChargingSpot.OTA), commands);
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertNotEquals("Manual reset is required", shadowOf((AlertDialog) shown).getTitle().toString());
        }
    }

    /** After the image the spot restarts on its old firmware: the upgrade failed. */
    @Test
    public void aSpotThatKeepsItsOldFirmwareFailsTheUpgrade() {
        ChargingSpot spot = spot(1);
        SpotGatt gatt = new SpotGatt(spot);
        Phone.world.add(gatt::tick);
        OperatorOTAActivity ota = technician(mainMenu());
        choose(ota, "3.2");
        scanAndStart(ota, "00000000A1B2");
        // Once the image has raised the firmware to 2 it is set back to 1, and the dialog history
        // is cleared, so only a dialog shown after that counts.
        Phone.until(() -> spot.firmware == 2);
        spot.firmware = 1;
        ShadowAlertDialog.reset();
        Phone.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Charging Spot upgrade failed ", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // The failure also hides the scanning progress indicator.
        assertFalse(ota.findViewById(R.id.progress_scanning).isShown());
    }

    /** J9d: a DIY user upgrades two spots, one after the other, to the newest version. */
    @Test
    public void diyUpgradeSendsTheWholeImageToEachSpot() {
        ChargingSpot first = spot(1);
        SpotGatt firstGatt = new SpotGatt(first);
        Phone.world.add(firstGatt::tick);
        // The DIY account's menu shows the upgrade entry, and its flow starts at the scan with no
        // version to choose.
        MainActivity main = mainMenu("diy@example.com");
        assertTrue(Phone.texts(main).contains("Charging Spot upgrade"));
        OperatorOTAActivity ota = technician(main);
        scanAndStart(ota, "00000000A1B2");
        Phone.until(() -> firstGatt.received == 1000 && !firstGatt.isConnected());
        assertEquals(2, first.firmware);

        AlertDialog again = dialog("OTA SUCCESS");
        // The first spot stops advertising so the next scan can only find the second one.
        first.advertising = false;
        ChargingSpot second = new ChargingSpot("AA:BB:CC:DD:EE:05", "00e5f6");
        second.firmware = 1;
        SpotGatt secondGatt = new SpotGatt(second);
        Phone.world.add(second::tick);
        Phone.world.add(secondGatt::tick);
        // Ok on the success dialog starts the next spot's round on the same screen.
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        scanAndStart(ota, "00000000E5F6");
        Phone.until(() -> secondGatt.received == 1000 && !secondGatt.isConnected());
        assertEquals(2, second.firmware);
    }

    /** Upgrading to 3.2 a spot that runs it: its screen shows, and the user reads it a while. */
    private static ImageAlreadyInstalledActivity alreadyInstalled(OperatorOTAActivity ota) {
        choose(ota, "3.2");
        scanAndStart(ota, "00000000A1B2");
        ImageAlreadyInstalledActivity installed = Phone.next(ImageAlreadyInstalledActivity.class);
        assertTrue(Phone.texts(installed).contains(" Charging Spot ID: 00000000A1B2"));
        // The wait lasts until the uptime clock has moved two seconds, so the screen has been open
        // a while before a button is pressed.
        long later = SystemClock.uptimeMillis() + 2000;
        Phone.until(() -> SystemClock.uptimeMillis() >= later);
        return installed;
    }

    @Test
    public void aSpotThatRunsTheImageLeadsToItsScreen() {
        spot(2);
        OperatorOTAActivity ota = technician(mainMenu());
        ImageAlreadyInstalledActivity installed = alreadyInstalled(ota);
        // Next spot only finishes this screen and keeps the same technician screen, which the next
        // call reuses; back to main leads to a new main menu and a fresh technician screen.
        Phone.click(installed, R.id.install_next_spot_BTN);
        assertTrue(installed.isFinishing());

        Phone.click(alreadyInstalled(ota), R.id.back_to_main_BTN);
        installed = alreadyInstalled(technician(Phone.next(MainActivity.class)));
        // The token is read before logout so the test can check afterwards that the server revoked
        // it.
        String token = PreferenceManager.getDefaultSharedPreferences(installed).getString("token", "");
        ((Toolbar) installed.findViewById(R.id.activity_barCode_toolbar)).getMenu()
                .performIdentifierAction(R.id.menu_item_LogOut, 0);
        Phone.next(LogInActivity.class);
        assertFalse(phone.server.isTokenValid(token));
    }

    @Test
    public void resetRaisesTheStrongestSpotsResetCounter() {
        ChargingSpot far = new ChargingSpot("AA:BB:CC:DD:EE:02", "00c3d4");
        // A second spot with a weaker signal is also in range; the reset must go to the stronger
        // one only.
        far.rssi = -80;
        Phone.world.add(far::tick);
        ChargingSpot spot = spot(1);
        OperatorOTAActivity ota = technician(mainMenu());
        Phone.click(ota, R.id.reset_spot_BTN);
        AlertDialog found = dialog("Reset Spot");
        // The dialog names the short id of the stronger spot.
        assertEquals("spot found: 00a1b2", shadowOf(found).getMessage().toString());
        found.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        toast("Spot: 00a1b2 reset successfully");
        assertEquals(1, spot.resetCounter);
        assertEquals(0, far.resetCounter);
    }

    /** Each scan that a button starts forgets the spot that the last one found. */
    @Test
    public void aScanWithNoSpotInRangeSaysNotFoundAfterAFind() {
        ChargingSpot spot = spot(1);
        OperatorOTAActivity ota = technician(mainMenu());
        Phone.click(ota, R.id.reset_spot_BTN);
        // Negative dismisses the dialog without resetting, after the scan has already found the
        // spot.
        dialog("Reset Spot").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        spot.advertising = false;
        Phone.click(ota, R.id.reset_spot_BTN);
        // With the spot silent, the next scan must say not found instead of reusing the earlier
        // find.
        toast("Charging Spot not found please try again");

        spot.advertising = true;
        choose(ota, "3.2");
        TextView found = scan(ota, "00000000A1B2");
        spot.advertising = false;
        // A rescan on the upgrade flow must likewise replace the found line with the not-found
        // text.
        Phone.click(ota, R.id.install_spot_identify_tx_id_Rescan);
        Phone.until(() -> "Charging Spot not found please try again".equals(found.getText().toString()));
    }

    @Test
    public void uninstallClearsTheSpotAndTheServerForgetsIt() {
        ChargingSpot spot = spot(1);
        OperatorOTAActivity ota = technician(mainMenu());
        Phone.click(ota, R.id.uninstallation_BTN);
        AlertDialog found = dialog("Uninstall Charging Spot");
        // Here the id is shown in lower case, unlike the upper-case form of the upgrade flow.
        assertEquals("Spot ID found: 00000000a1b2", shadowOf(found).getMessage().toString());
        found.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        toast("Spot: 00a1b2 uninstalled successfully");
        // Uninstall writes location 000000 to the spot, and the server's venue then has an empty
        // TXES array on its first surface.
        assertEquals("000000", spot.locationId);
        assertEquals(0, phone.server.venue("0A0B0C").getAsJsonArray("SURFACES").get(0)
                .getAsJsonObject().getAsJsonArray("TXES").size());
    }

    /** The user hears of each request that cannot reach the server. */
    @Test
    public void aServerOutOfReachIsReported() {
        ChargingSpot spot = spot(1);
        OperatorOTAActivity ota = technician(mainMenu());
        phone.server.stop();
        Phone.click(ota, R.id.ota_BTN);
        toast("Please check your internet connection, and try again");
        // Clearing the toasts makes the second wait see only a new toast, not the first one.
        ShadowToast.reset();
        Phone.click(ota, R.id.uninstallation_BTN);
        dialog("Uninstall Charging Spot").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        toast("Please check your internet connection, and try again");
        // The spot is still cleared over BLE even though the server could not be told.
        assertEquals("000000", spot.locationId);
    }

    @Test
    public void monitoringShowsTheServersParseOfTheSpotsData() {
        ChargingSpot spot = spot(7);
        // Each field is set so the monitoring screen must show it as the server parses it; for
        // example firmware 7 shows as Mcu-Fw-Lsb: 7, resonance 0x0150 as 0150, and resistance 0x28
        // with calibrationK 0x0032 as 280032.
        spot.resetCounter = 3;
        spot.surface = 2;
        spot.spot = 4;
        spot.techSupported = 0x13;
        spot.resonance = 0x0150;
        spot.resistance = 0x28;
        spot.calibrationK = 0x0032;
        spot.calibrated = true;
        MainActivity main = mainMenu();
        OperatorOTAActivity ota = technician(main);
        Phone.click(ota, R.id.monitoring_BTN);
        Phone.click(ota, R.id.startScanForMonitoring);
        Phone.until(() -> Phone.texts(ota).contains("ID: 00000000A1B2"));
        Phone.click(ota, R.id.monitored_data_btn);
        // The parsed data appears in a scroll view, and texts are read only once it is shown.
        Phone.until(() -> ota.findViewById(R.id.monitoringScrollView).isShown());
        assertTrue(Phone.texts(ota).containsAll(List.of("Company ID: 047c", "Source short TX: 00a1b2",
                "Venue ID: 0a0b0c", "Surface num: 2", "Spot Num: 4", "Reset counter: 3", "QI-BPP: true",
                "QI-EPP: true", "SFC: true", "Apple Fixed Freq.: false", "Mcu-Fw-Lsb: 7", "Type: calibration",
                "Pma-rxid-prefix-or-qi-manuf code: 0150", "Pma-rxid-postfix-or-qi-device-id: 280032",
                "Selector-bit: 1")));

        // Back on the main menu, a new technician screen starts with no spot: none is in range now.
        Phone.leave(ota);
        spot.advertising = false;
        OperatorOTAActivity again = technician(main);
        Phone.click(again, R.id.monitoring_BTN);
        Phone.click(again, R.id.startScanForMonitoring);
        // The message must come from the new screen's own scan, since the earlier screen was left.
        Phone.until(() -> Phone.texts(again).contains("Charging Spot not found please try again"));
    }

    @Test
    public void leavingTheScreenUploadsTheLogOfTheSpotsLocation() {
        spot(1);
        OperatorOTAActivity ota = technician(mainMenu());
        Phone.click(ota, R.id.reset_spot_BTN);
        dialog("Reset Spot").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        toast("Spot: 00a1b2 reset successfully");
        // The reset must already have written to the log file in the external cache directory.
        File log = new File(ota.getExternalCacheDir(), "logfile");
        assertTrue(log.length() > 0);

        Phone.leave(ota);
        // The file's removal marks the end of the upload, so the server's copy is checked only
        // after it.
        Phone.until(() -> !log.exists());
        assertTrue(phone.server.uploadedLog("0A0B0C").contains("RESET_SPOT started."));
        // The log goes only to the spot's venue and not to the other venue the server knows.
        assertNull(phone.server.uploadedLog("1A2B3C"));
    }
}
