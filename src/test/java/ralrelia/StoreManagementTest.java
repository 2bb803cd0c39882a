/*
 * Exercises the store management screen, whose WebView loads a page with the token and handles
 * special URLs that open and close a monitoring socket. Each test starts a websocket server,
 * stores an issued token and opens the screen from the main menu. navigate feeds the open or close
 * URL to the WebView client as a page navigation would. Spots added to Phone.world are ticked
 * while the test waits, so scans find them and their reports reach the server. scans counts the
 * live scan callbacks to tell whether scanning is on.
 */
package ralrelia;

import android.bluetooth.BluetoothAdapter;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.gson.JsonObject;
import com.powermat.installerapp.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ralrelia.Activities.MainActivity;
import ralrelia.Activities.StoreManagementActivity;
import ralrelia.async.SendDataService;
import stubs.ChargingSpot;
import stubs.MonitoringSocketServer;

import java.net.InetAddress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J22-J24: the store-management page, and BLE monitoring streamed over the websocket. */
@RunWith(RobolectricTestRunner.class)
public class StoreManagementTest {

    @Rule
    public final PhoneRule phone = new PhoneRule();

    private MonitoringSocketServer socketServer;
    private String token;

    @Before
    public void setUp() throws Exception {
        // The server is started before each test and stopped after it, so every test counts
        // connections and reports from zero.
        socketServer = new MonitoringSocketServer(InetAddress.getByName("ws.service.example").getHostAddress(), 80);
        socketServer.start();
        token = phone.server.issueToken("installer@example.com");
        // The token goes into the default preferences before launch, so the start skips login.
        PreferenceManager.getDefaultSharedPreferences(Phone.app()).edit().putString("token", token).commit();
    }

    @After
    public void tearDown() throws Exception {
        socketServer.stop(1000);
    }

    private StoreManagementActivity openStoreManagement() {
        Phone.launch();
        MainActivity main = Phone.next(MainActivity.class);
        Phone.click(main, R.id.activity_main_store_managment_BTN);
        return Phone.next(StoreManagementActivity.class);
    }

    /** The page navigates to the URL, as a tap on the page would. */
    private static boolean navigate(StoreManagementActivity store, String url) {
        WebView webView = store.findViewById(R.id.test);
        // The result is the client's answer: true means it handled the URL itself instead of
        // letting the WebView load it.
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    private static int scans() {
        // This counts the callbacks registered with the LE scanner: 1 while the app scans, 0 once
        // it stops.
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().size();
    }

    @Test
    public void pageLoadsWithTheTokenOnlyAndShowsLoadErrors() {
        StoreManagementActivity store = openStoreManagement();
        WebView webView = store.findViewById(R.id.test);
        // The loaded URL must end with the token as its last query value.
        assertTrue(shadowOf(webView).getLastLoadedUrl().endsWith("token=" + token));

        WebViewClient client = shadowOf(webView).getWebViewClient();
        // A host-lookup error on the page's own URL must show the error text and send the WebView
        // to about:blank.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "unreachable", shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, store.findViewById(R.id.errorTV).getVisibility());
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());

        PreferenceManager.getDefaultSharedPreferences(store).edit().remove("token").commit();
        // The same intent is started again with no token, so the screen only toasts and never
        // loads a URL.
        StoreManagementActivity withoutToken = (StoreManagementActivity) Phone.start(store.getIntent());
        assertEquals("token not valid", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf((WebView) withoutToken.findViewById(R.id.test)).getLastLoadedUrl());
    }

    @Test
    public void openSocketStreamsMonitoringReportsAndCloseSocketStopsThem() {
        ChargingSpot spot = new ChargingSpot("AA:BB:CC:DD:EE:01", "00a1b2");
        spot.locationId = "0a0b0c";
        Phone.world.add(spot::tick);
        StoreManagementActivity store = openStoreManagement();

        // Each open-close session binds its own service, and each close stops it.
        for (int session = 1; session <= 2; session++) {
            // Counting from the reports already received means the second session needs two new
            // reports, not two in total.
            int before = socketServer.reports.size();
            assertTrue(navigate(store, StoreManagementActivity.OPEN_SOCKET_REQUEST));
            assertEquals(1, scans());
            Phone.until(() -> socketServer.reports.size() >= before + 2);
            // Each session opens one new connection, and paths are kept in order, so session n's
            // path is at index n - 1 and starts with the spot's location id.
            assertEquals(session, socketServer.connections.size());
            assertEquals(1, shadowOf(Phone.app()).getBoundServiceConnections().size());
            assertTrue(socketServer.connections.get(session - 1).startsWith("/0a0b0c/"));
            JsonObject report = socketServer.reports.get(before);
            // The session's first report carries version 2, the location id, and the spot's data
            // with the RSSI it was seen at.
            assertEquals(2, report.get("VERSION").getAsInt());
            assertEquals("0a0b0c", report.get("LOCATION_ID").getAsString());
            JsonObject data = report.getAsJsonArray("MONITORING_DATA").get(0).getAsJsonObject();
            assertEquals("-50", data.get("APP_RSSI").getAsString());
            assertTrue(data.get("DATA").getAsString().startsWith("7c04"));

            assertTrue(navigate(store, StoreManagementActivity.CLOSE_SOCKET_REQUEST));
            // Closing must end the connection on the server side, where open counts the live
            // connections.
            Phone.until(() -> socketServer.open == 0);
            assertEquals(0, scans());
            int sent = socketServer.reports.size();
            // Fifty more ticks with the spot still advertising must add no report, which shows
            // sending stopped and not only the socket.
            for (int i = 0; i < 50; i++) {
                Phone.tick();
            }
            assertEquals(sent, socketServer.reports.size());
            assertTrue(shadowOf(Phone.app()).getBoundServiceConnections().isEmpty());
            // Each close stops SendDataService, and getNextStoppedService takes one entry from the
            // queue per session.
            assertEquals(SendDataService.class.getName(), shadowOf(Phone.app()).getNextStoppedService().getComponent().getClassName());
        }
    }

    @Test
    public void closeSocketBeforeTheSocketOpensStopsScanningAndKeepsThePage() {
        ChargingSpot spot = new ChargingSpot("AA:BB:CC:DD:EE:01", "00a1b2");
        spot.locationId = "0a0b0c";
        Phone.world.add(spot::tick);
        StoreManagementActivity store = openStoreManagement();
        // Opening and closing at once, before the socket can connect, must stop scanning, and the
        // ticks after it must bring no connection.
        assertTrue(navigate(store, StoreManagementActivity.OPEN_SOCKET_REQUEST));
        assertTrue(navigate(store, StoreManagementActivity.CLOSE_SOCKET_REQUEST));
        assertEquals(0, scans());
        for (int i = 0; i < 50; i++) {
            Phone.tick();
        }
        assertTrue(socketServer.connections.isEmpty());
    }

    @Test
    public void leavingTheScreenStopsScanning() {
        StoreManagementActivity store = openStoreManagement();
        navigate(store, StoreManagementActivity.OPEN_SOCKET_REQUEST);
        assertEquals(1, scans());
        // The screen is left without the close URL, and that alone must stop the scan.
        Phone.leave(store);
        assertEquals(0, scans());
    }
}
