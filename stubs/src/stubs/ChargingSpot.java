package stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.ParcelUuid;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for a charging spot, a device, acting over the air through Robolectric's Bluetooth
 * shadows. Each tick it hears what the app advertises and obeys the packets addressed to its TX
 * id, then advertises its state to every scan that the app has started.
 */
public class ChargingSpot {

    /** Configuration commands, at configuration packet byte 17 when byte 16 is 0x80. */
    public static final int RESET = 1;
    public static final int OTA = 2;
    public static final int CALIBRATION = 5;
    public static final int INSTALLATION = 6;
    public static final int CONNECT = 7;
    public static final int RESET_ACTIVE_CONFIGURATION = 8;
    /** Routing commands, at routing packet byte 15. */
    public static final int UNINSTALL = 2;
    public static final int ROUTING_INSTALLATION = 3;

    public final BluetoothDevice device;
    public final String txid;
    public String preTxid = "000000";
    public String locationId = "000000";
    public int activeConfiguration;
    public byte firmware;
    public int resetCounter;
    public int surface;
    public int spot;
    public boolean showInApp;
    public int policy;
    public int techSupported;
    public int resonance;
    public int resistance;
    public int calibrationK;
    public boolean calibrated;
    public byte chargingState;
    public int rssi = -50;
    /** Whether it is on the air; a spot that restarts or is switched off is silent. */
    public boolean advertising = true;
    /** The advertisement bytes; the fields above are written over them on every advertisement. */
    public final byte[] record = new byte[62];
    /** Told of every configuration command (with its packet) that the spot obeyed. */
    public final List<BiConsumer<Integer, byte[]>> commandListeners = new ArrayList<>();
    /** Every packet addressed to this spot, in the order heard. */
    public final List<byte[]> heard = new ArrayList<>();

    private AdvertiseData lastHeard;

    public ChargingSpot(String address, String txid) {
        this.txid = txid;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName("CS-" + txid);
        record[0] = 30;
        record[1] = (byte) 0xFF;
        record[31] = 30;
        record[32] = (byte) 0xFF;
    }

    /** One moment on the air: hear the app, then advertise. */
    public void tick() {
        listen();
        if (advertising) {
            advertise();
        }
    }

    /** The scan record as Uuid.parseFromAdvertisementData reads it. */
    public byte[] scanRecord() {
        byte[] r = record;
        r[5] = 0x7C;
        r[6] = 0x04;
        put(r, 8, hex(txid));
        put(r, 15, hex(locationId));
        r[18] = (byte) (activeConfiguration >> 8);
        r[19] = (byte) activeConfiguration;
        r[20] = chargingState;
        r[24] = (byte) (policy & 0x07);
        r[27] = (byte) ((showInApp ? 0x80 : 0) | (surface & 0x1F));
        r[28] = (byte) spot;
        r[29] = (byte) resetCounter;
        r[40] = (byte) techSupported;
        put(r, 44, hex(preTxid));
        r[49] = (byte) (resonance >> 8);
        r[50] = (byte) resonance;
        r[51] = (byte) resistance;
        r[52] = (byte) (calibrationK >> 8);
        r[53] = (byte) calibrationK;
        r[55] = (byte) (calibrated ? r[55] | 0x80 : r[55] & 0x7F);
        r[57] = firmware;
        return r.clone();
    }

    private void advertise() {
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(scanRecord()), rssi,
                SystemClock.elapsedRealtimeNanos());
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        for (ScanCallback callback : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** Hears the phone's advertisement while it is on the air, not after the phone stopped it. */
    private void listen() {
        ShadowBluetoothLeAdvertiser advertiser = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser());
        AdvertiseData data = advertiser.getLastAdvertisingData();
        if (data == null || data == lastHeard || advertiser.getAdvertisementRequestCount() == 0) {
            return;
        }
        lastHeard = data;
        byte[] packet = packet(data);
        if (packet.length < 26 || packet[0] != 0x7C || packet[1] != 0x04) {
            return;
        }
        if (packet[2] == 0x01 && txid.equalsIgnoreCase(hex(packet, 6))) {
            heard.add(packet);
            route(packet);
        } else if (packet[2] == (byte) 0x84 && txid.equalsIgnoreCase(hex(packet, 3))) {
            heard.add(packet);
            configure(packet);
        }
    }

    private void route(byte[] packet) {
        switch (packet[15]) {
            case UNINSTALL:
                locationId = "000000";
                break;
            case ROUTING_INSTALLATION:
                locationId = hex(packet, 10);
                break;
            default:
                break;
        }
    }

    private void configure(byte[] packet) {
        if (packet[16] == 0) {
            // Policy: the technologies, the charging allowance, the policy and the show flag.
            techSupported = packet[17] & 0xFF;
            policy = packet[19] & 0x07;
            showInApp = (packet[20] & 0x80) != 0;
            return;
        }
        int command = packet[17];
        int index = ((packet[14] & 0xFF) << 8) | (packet[15] & 0xFF);
        activeConfiguration = command == RESET_ACTIVE_CONFIGURATION ? 0 : index;
        switch (command) {
            case RESET:
                resetCounter++;
                break;
            case INSTALLATION:
                locationId = hex(packet, 10);
                surface = packet[18] & 0x7F;
                spot = packet[19] & 0xFF;
                break;
            default:
                break;
        }
        for (BiConsumer<Integer, byte[]> listener : new ArrayList<>(commandListeners)) {
            listener.accept(command, packet);
        }
    }

    /** The packet that BleTransmitService advertised as 16-bit service UUIDs, pairs swapped back. */
    static byte[] packet(AdvertiseData data) {
        List<ParcelUuid> uuids = data.getServiceUuids();
        byte[] packet = new byte[uuids.size() * 2];
        for (int i = 0; i < uuids.size(); i++) {
            long value = (uuids.get(i).getUuid().getMostSignificantBits() >>> 32) & 0xFFFF;
            packet[2 * i] = (byte) value;
            packet[2 * i + 1] = (byte) (value >> 8);
        }
        return packet;
    }

    static String hex(byte[] bytes, int from) {
        return String.format("%02x%02x%02x", bytes[from], bytes[from + 1], bytes[from + 2]);
    }

    private static byte[] hex(String sixDigits) {
        byte[] bytes = new byte[3];
        for (int i = 0; i < 3; i++) {
            bytes[i] = (byte) Integer.parseInt(sixDigits.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private static void put(byte[] target, int at, byte[] bytes) {
        System.arraycopy(bytes, 0, target, at, bytes.length);
    }
}
