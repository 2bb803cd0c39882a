package ralrelia;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.powermat.installerapp.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ralrelia.Activities.LogInActivity;
import ralrelia.Activities.MainActivity;
import ralrelia.alignemnttool.AlignmentToolActivity;
import stubs.ChargingSpot;
import stubs.SpotAlignment;
import stubs.SpotGatt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J18-J21: the alignment tool with a stand-in spot and a user who moves the phone as told. */
@RunWith(RobolectricTestRunner.class)
public class AlignmentTest {

    private static final String RIGHT = "Move right →";
    private static final String LEFT = "← Move left";
    private static final String UP = "↑ Move up";
    private static final String DOWN = "↓ Move down";
    private static final String STOP = "Stop";
    private static final String AROUND = "Move around the center";
    private static final String RETURN = "Please return to spot";
    private static final List<String> PAGES = List.of(RIGHT, LEFT, UP, DOWN, STOP, AROUND, RETURN);

    @Rule
    public final PhoneRule phone = new PhoneRule();

    private final ChargingSpot spot = new ChargingSpot("AA:BB:CC:DD:EE:01", "00a1b2");
    private final SpotGatt gatt = new SpotGatt(spot);
    private final SpotAlignment alignment = new SpotAlignment(gatt);

    private AlignmentToolActivity tool() {
        Phone.click(menu(), R.id.activity_main_alignment_tool_BTN);
        return Phone.next(AlignmentToolActivity.class);
    }

    private MainActivity menu() {
        String token = phone.server.issueToken("installer@example.com");
        PreferenceManager.getDefaultSharedPreferences(Phone.app()).edit().putString("token", token).commit();
        // The user has the media volume up, as the tool asks.
        ((AudioManager) Phone.app().getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 10, 0);
        Phone.launch();
        return Phone.next(MainActivity.class);
    }

    private void onTheAir() {
        Phone.world.add(spot::tick);
        Phone.world.add(gatt::tick);
        Phone.world.add(alignment::tick);
    }

    private static boolean shows(AlignmentToolActivity tool, String text) {
        return Phone.texts(tool).stream().anyMatch(shown -> shown.startsWith(text));
    }

    private static boolean visible(AlignmentToolActivity tool, int id) {
        return tool.findViewById(id).isShown();
    }

    /** The spot found: Continue connects and subscribes; the user then lays the phone on the spot. */
    private AlignmentToolActivity connected() {
        onTheAir();
        AlignmentToolActivity tool = tool();
        Phone.until(() -> shows(tool, "Charging Spot detected"));
        Phone.click(tool, R.id.alignment_wait_to_find_device_continue_btn);
        Phone.until(() -> shows(tool, "Roughly align top and bottom unit"));
        return tool;
    }

    /**
     * The user: moves the phone 1 mm a tick as the page says; to find the spot again, moves it
     * around in a widening circle. Notes each new page.
     */
    private Runnable user(AlignmentToolActivity tool, List<String> pages) {
        double[] circle = new double[3];
        String[] seen = {""};
        return () -> {
            Phone.runMain(); // the screen as the app last drew it
            String page = Phone.texts(tool).stream().filter(PAGES::contains).findFirst().orElse("");
            if (!page.equals(seen[0])) {
                seen[0] = page;
                circle[0] = alignment.phoneX;
                circle[1] = alignment.phoneY;
                circle[2] = 0;
                if (!page.isEmpty()) {
                    pages.add(page);
                }
            }
            switch (page) {
                case RIGHT -> alignment.phoneX++;
                case LEFT -> alignment.phoneX--;
                case UP -> alignment.phoneY--;
                case DOWN -> alignment.phoneY++;
                case AROUND, RETURN -> {
                    circle[2]++;
                    alignment.phoneX = circle[0] + 0.15 * circle[2] * Math.cos(0.6 * circle[2]);
                    alignment.phoneY = circle[1] + 0.15 * circle[2] * Math.sin(0.6 * circle[2]);
                }
                default -> {
                }
            }
        };
    }

    /** The user lays the phone roughly on the spot and follows the pages until the hit holds. */
    private List<String> aligned(AlignmentToolActivity tool) {
        alignment.phoneX = -8;
        alignment.phoneY = 6;
        List<String> pages = new ArrayList<>();
        Phone.world.add(0, user(tool, pages));
        Phone.until(() -> pages.contains(DOWN));
        int[] held = {0};
        Phone.until(() -> (held[0] = shows(tool, "You hit the spot!") ? held[0] + 1 : 0) > 5);
        return pages;
    }

    @Test
    public void findsTheSpotOrOffersARescan() {
        AlignmentToolActivity tool = tool();
        Phone.until(() -> shows(tool, "Could not find the spot"));
        assertTrue(visible(tool, R.id.alignment_wait_to_find_device_rescan_btn));
        assertFalse(visible(tool, R.id.alignment_wait_to_find_device_continue_btn));

        onTheAir();
        Phone.click(tool, R.id.alignment_wait_to_find_device_rescan_btn);
        Phone.until(() -> shows(tool, "Charging Spot detected with ID:\n00000000A1B2"));
        assertTrue(visible(tool, R.id.alignment_wait_to_find_device_continue_btn));
        assertTrue(visible(tool, R.id.alignment_wait_to_find_device_rescan_btn));
    }

    @Test
    public void withBluetoothOffTheToolTurnsItOnAndScans() {
        MainActivity menu = menu();
        // Bluetooth off, and with it the phone's BLE scanning.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBleScanAlwaysAvailable(false);
        BluetoothAdapter.getDefaultAdapter().disable();
        Phone.click(menu, R.id.activity_main_alignment_tool_BTN);
        AlignmentToolActivity tool = Phone.next(AlignmentToolActivity.class);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        // The phone tells the apps once the radio is on.
        Phone.app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        onTheAir();
        Phone.until(() -> shows(tool, "Charging Spot detected with ID:\n00000000A1B2"));
    }

    @Test
    public void aConnectionThatNeverComesUpTimesOutOnEveryTry() {
        onTheAir();
        Phone.world.set(1, () -> { }); // the spot's GATT side takes no connection
        AlignmentToolActivity tool = tool();
        Phone.until(() -> shows(tool, "Charging Spot detected"));
        Phone.click(tool, R.id.alignment_wait_to_find_device_continue_btn);
        Phone.until(() -> shows(tool, "Process failed"));
        Phone.click(tool, R.id.activity_alignmenttool_retry_btn);
        Phone.until(() -> shows(tool, "Connecting..."));
        Phone.until(() -> shows(tool, "Process failed"));
        assertTrue(visible(tool, R.id.activity_alignmenttool_retry_btn));
    }

    @Test
    public void theSamplesLeadTheUserThroughThePhasesToTheSpot() {
        AlignmentToolActivity tool = connected();
        assertTrue(gatt.isConnected());
        List<String> pages = aligned(tool);
        assertEquals(List.of(RIGHT, STOP, LEFT, STOP, UP, STOP, DOWN, STOP, RIGHT, STOP, LEFT), pages.subList(0, 11));
        // A beep with the first page, every stop page and the sweet-spot page; success at the end.
        long beeps = PhoneSpeaker.played.stream().filter(sound -> sound == R.raw.beep).count();
        assertEquals(Collections.frequency(pages, STOP) + Collections.frequency(pages, AROUND) + 1, beeps);
        assertEquals(R.raw.success, (int) PhoneSpeaker.played.get(PhoneSpeaker.played.size() - 1));
        assertTrue(visible(tool, R.id.alignment_done_btn));
        assertTrue(alignment.keepAlives > 0);
    }

    @Test
    public void aLostLinkOrAPhaseWithoutMinimumFailsAndRetryStartsAgain() {
        AlignmentToolActivity tool = connected();
        alignment.phoneX = -8;
        alignment.phoneY = 6;
        List<String> pages = new ArrayList<>();
        Phone.world.add(0, user(tool, pages));
        // The spot loses power while the user moves the phone up.
        Phone.world.add(1, () -> spot.advertising &= !pages.contains(UP));
        Phone.until(() -> shows(tool, "Process failed, please retry"));
        Phone.world.remove(1);
        spot.advertising = true;
        alignment.phoneX = 100; // the user takes the phone off the spot to start again
        Phone.click(tool, R.id.activity_alignmenttool_retry_btn);
        Phone.until(() -> shows(tool, "Roughly align top and bottom unit"));
        assertEquals(0, spot.resetCounter);

        // The user lays the phone right of the centre and pushes it on to the right whatever the
        // arrow says: no phase finds a minimum.
        alignment.phoneX = 2;
        Phone.world.set(0, () -> alignment.phoneX += shows(tool, STOP) ? 0 : 1);
        Phone.until(() -> shows(tool, "Process failed, please retry"));
        Phone.world.remove(0);
        alignment.phoneX = 100;
        // Meanwhile another spot, closer to the phone, comes on the air.
        ChargingSpot closer = new ChargingSpot("AA:BB:CC:DD:EE:02", "00c3d4");
        closer.rssi = -40;
        Phone.world.add(closer::tick);
        Phone.click(tool, R.id.activity_alignmenttool_retry_btn);
        assertTrue(shows(tool, "Restarting spot, please wait..."));
        Phone.until(() -> shows(tool, "Roughly align top and bottom unit"));
        assertEquals(1, spot.resetCounter);
        assertEquals(0, closer.resetCounter);
        assertTrue(gatt.isConnected());
    }

    @Test
    public void theLastPassWithoutMinimumFailsAndALaterResetNeedsItsOwnRestart() {
        AlignmentToolActivity tool = connected();
        alignment.phoneX = -8;
        alignment.phoneY = 6;
        List<String> pages = new ArrayList<>();
        Phone.world.add(0, user(tool, pages));
        Phone.until(() -> pages.size() > 7); // the stop before the second pass to the right
        // The user lays the phone right of the centre and then pushes it on to the right whatever
        // the arrow says: the pass finds no minimum.
        alignment.phoneX = 2;
        Phone.world.set(0, () -> alignment.phoneX += shows(tool, STOP) ? 0 : 1);
        Phone.until(() -> shows(tool, "Process failed, please retry"));
        Phone.world.remove(0);
        alignment.phoneX = 100;
        Phone.click(tool, R.id.activity_alignmenttool_retry_btn);
        Phone.until(() -> shows(tool, "Roughly align top and bottom unit"));
        assertEquals(1, spot.resetCounter);

        aligned(tool);
        // The user walks off with the phone while it tells the spot to restart.
        Runnable inReach = Phone.world.set(1, () -> { });
        Phone.click(tool, R.id.alignment_done_btn);
        Phone.until(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog failed = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Spot restart failed", title(failed));
        // The user comes back once the phone has stopped broadcasting.
        Phone.until(() -> shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser()).getAdvertisementRequestCount() == 0);
        Phone.world.set(1, inReach);
        assertEquals(1, spot.resetCounter);
        // Back by the spot: it did not restart, so the retry still fails until a reset reaches it.
        failed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.until(() -> ShadowDialog.getLatestDialog() != failed);
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Spot restart failed", title(again));
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.until(() -> ShadowDialog.getLatestDialog() != again);
        assertEquals(2, spot.resetCounter);
        assertEquals("Charging Spot alignment successfully completed", title((AlertDialog) ShadowDialog.getLatestDialog()));
    }

    @Test
    public void doneResetsTheSpotAndItsRaisedCounterCompletesIt() {
        AlignmentToolActivity tool = connected();
        aligned(tool);
        Phone.click(tool, R.id.alignment_done_btn);
        assertFalse(gatt.isConnected());
        // The spot restarts but stays off the air at first.
        spot.advertising = false;
        Phone.until(() -> spot.resetCounter == 1);
        Phone.until(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog failed = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Spot restart failed", title(failed));
        assertEquals("Exit anyway", failed.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());

        spot.advertising = true;
        failed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.until(() -> ShadowDialog.getLatestDialog() != failed);
        AlertDialog completed = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Charging Spot alignment successfully completed", title(completed));
        completed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.until(tool::isFinishing);
    }

    private static String title(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString();
    }

    @Test
    public void theMenuSyncsTheLogAndLogsOut() throws Exception {
        onTheAir();
        AlignmentToolActivity tool = tool();
        Phone.until(() -> shows(tool, "Charging Spot detected"));
        // A log left on the phone by earlier work.
        File log = new File(Phone.app().getExternalCacheDir(), "logfile");
        Files.write(log.toPath(), "REMOVE CS SUCCESS. Surface 1, Spot# 2\n".getBytes(StandardCharsets.UTF_8));
        Toolbar toolbar = tool.findViewById(R.id.activity_alignment_aid_toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.menu_item_Sync, 0);
        Phone.until(() -> !log.exists());
        assertEquals("REMOVE CS SUCCESS. Surface 1, Spot# 2\n", phone.server.uploadedLog("000000"));

        String token = PreferenceManager.getDefaultSharedPreferences(tool).getString("token", "");
        toolbar.getMenu().performIdentifierAction(R.id.menu_item_LogOut, 0);
        Phone.next(LogInActivity.class);
        assertFalse(phone.server.isTokenValid(token));
        assertTrue(tool.isFinishing());
    }
}
