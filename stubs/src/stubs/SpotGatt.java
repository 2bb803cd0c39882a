package stubs;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for a charging spot's GATT side (part of the device), acting through Robolectric's
 * GATT shadows. It serves the SPOTA service: OTA_DETAILS (notify, and takes the OTA header),
 * FLOW_CONTROL (notify) and TX (written without response). After the OTA or the connect command
 * it accepts the phone's connection; in an OTA it takes the header, asks for the image block by
 * block, counts the bytes, reports the result, then restarts with the new firmware.
 * Register it with its spot and tick it with the world: {@code Phone.world.add(gatt::tick)}.
 */
public class SpotGatt {

    public static final UUID SPOTA_SERVICE = UUID.fromString("0000fef5-0000-1000-8000-00805f9b34fb");
    public static final UUID OTA_DETAILS = UUID.fromString("8082caa8-41a6-4021-91c6-56f9b954cc34");
    public static final UUID FLOW_CONTROL = UUID.fromString("724249f0-5ec3-4b5f-8804-42345af08651");
    public static final UUID TX = UUID.fromString("457871e8-d516-4ca1-9116-57d0b17b9cb2");
    public static final UUID CLIENT_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** OTA statuses, at OTA_DETAILS byte 3. */
    public static final int STATUS_START = 1;
    public static final int STATUS_ALREADY_INSTALLED = 2;
    public static final int STATUS_SUCCESS = 4;

    public final ChargingSpot spot;
    /** Whether it takes a connection; the OTA and the connect commands make it so. */
    public boolean connectable;
    /** Told of every characteristic that the phone writes, with the bytes written. */
    public final List<BiConsumer<UUID, byte[]>> writeListeners = new ArrayList<>();
    /** The OTA header of the current upgrade, null until it arrives. */
    public byte[] header;
    /** The image bytes received in the current upgrade. */
    public int received;

    private boolean ota;
    private BluetoothGatt gatt;
    private BluetoothGattCallback phone;
    private BluetoothGattService service;
    private final Set<UUID> notifying = new HashSet<>();
    /** What the spot sends on its next tick. */
    private Runnable next;

    public SpotGatt(ChargingSpot spot) {
        this.spot = spot;
        shadowOf(spot.device).setGattConnectionInterceptor(this::connecting);
        spot.commandListeners.add((command, packet) -> {
            if (command == ChargingSpot.OTA) {
                ota = true;
                header = null;
                received = 0;
            }
            if (command == ChargingSpot.OTA || command == ChargingSpot.CONNECT) {
                connectable = true;
            }
        });
    }

    /** One moment on the air: accept a pending connection, or send what is due. */
    public void tick() {
        if (gatt == null) {
            return;
        }
        if (!shadowOf(gatt).isConnected()) {
            if (connectable && !shadowOf(gatt).isClosed()) {
                shadowOf(gatt).notifyConnection(spot.device.getAddress());
            }
            return;
        }
        Runnable due = next;
        next = null;
        if (due != null) {
            due.run();
        }
    }

    public boolean isConnected() {
        return gatt != null && shadowOf(gatt).isConnected();
    }

    /** Notifies the characteristic's new value, if the phone asked for its notifications. */
    public void notifyValue(UUID characteristic, byte[] value) {
        if (isConnected() && notifying.contains(characteristic)) {
            BluetoothGattCharacteristic target = service.getCharacteristic(characteristic);
            target.setValue(value);
            phone.onCharacteristicChanged(gatt, target, value);
        }
    }

    /** The spot ends the connection. */
    public void disconnect() {
        if (isConnected()) {
            shadowOf(gatt).notifyDisconnection(spot.device.getAddress());
        }
    }

    /** The phone called connectGatt: the spot's table is there to discover once connected. */
    private void connecting(BluetoothGatt connection) {
        gatt = connection;
        notifying.clear();
        service = new BluetoothGattService(SPOTA_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(characteristic(OTA_DETAILS,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE));
        service.addCharacteristic(characteristic(FLOW_CONTROL, BluetoothGattCharacteristic.PROPERTY_NOTIFY));
        service.addCharacteristic(characteristic(TX, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE));
        phone = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(new Air());
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(service.getCharacteristic(OTA_DETAILS));
        shadowOf(gatt).allowCharacteristicNotification(service.getCharacteristic(FLOW_CONTROL));
    }

    private static BluetoothGattCharacteristic characteristic(UUID uuid, int properties) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIGURATION,
                    BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        return characteristic;
    }

    private void written(UUID uuid, byte[] value) {
        for (BiConsumer<UUID, byte[]> listener : new ArrayList<>(writeListeners)) {
            listener.accept(uuid, value);
        }
        if (!ota) {
            return;
        }
        if (uuid.equals(OTA_DETAILS) && header == null && value.length == 12) {
            // Image size at 4-6 (low byte first), version at 8-9.
            header = value.clone();
            boolean installed = value[9] == spot.firmware;
            next = () -> status(installed ? STATUS_ALREADY_INSTALLED : STATUS_START);
            ota = !installed;
            connectable = !installed;
        } else if (uuid.equals(TX) && header != null) {
            received += value.length;
            if (received < imageSize()) {
                next = () -> notifyValue(FLOW_CONTROL, new byte[] {1});
            } else {
                next = () -> {
                    status(STATUS_SUCCESS);
                    next = this::restart;
                };
            }
        }
    }

    private int imageSize() {
        return (header[4] & 0xFF) | (header[5] & 0xFF) << 8 | (header[6] & 0xFF) << 16;
    }

    private void status(int status) {
        notifyValue(OTA_DETAILS, new byte[] {0, 0, 0, (byte) status});
    }

    /** After an upgrade: it disconnects and runs, and advertises, the new firmware. */
    private void restart() {
        disconnect();
        spot.firmware = header[9];
        ota = false;
        connectable = false;
    }

    /** Between the phone's GATT client and its callback: the spot sees what the phone writes. */
    private class Air extends BluetoothGattCallback {

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                notifying.clear();
                next = null;
            }
            phone.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            phone.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            UUID uuid = descriptor.getCharacteristic().getUuid();
            if (Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                notifying.add(uuid);
                if (uuid.equals(FLOW_CONTROL) && ota && header == null) {
                    // Ready for an upgrade, but wanting no block before the header.
                    next = () -> notifyValue(FLOW_CONTROL, new byte[] {0});
                }
            } else {
                notifying.remove(uuid);
            }
            phone.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            written(characteristic.getUuid(), characteristic.getValue().clone());
            phone.onCharacteristicWrite(g, characteristic, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            phone.onCharacteristicRead(g, characteristic, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            phone.onMtuChanged(g, mtu, status);
        }
    }
}
