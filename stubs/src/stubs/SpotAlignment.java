package stubs;

import java.util.Arrays;

/**
 * Stand-in for a charging spot's alignment side, over its GATT side (SpotGatt, which takes the
 * connection after the connect command). While the phone is subscribed to OTA_DETAILS it notifies,
 * five times a second, what the spot's coil measures of the phone lying over it: the resonant
 * frequency rises and the amplitude falls with the phone's distance from the spot's centre. It
 * takes the keep-alive writes, and drops the link when the spot is switched off.
 */
public class SpotAlignment {

    /** Twelve bytes, all zero but the last. */
    static final byte[] KEEP_ALIVE = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1};
    /** Frequency at the centre, and the distance squared (mm²) that raises it by 1. */
    static final int CENTRE_FREQUENCY = 400;
    static final double MM2_PER_STEP = 6;
    /** Amplitude at the centre; it falls by 1 a mm² and is 0 once the phone is off the coil. */
    static final int CENTRE_AMPLITUDE = 250;

    private final SpotGatt gatt;
    /**
     * Where the phone lies, in mm from the spot's centre: x to the user's right, y towards the user.
     * It starts off the coil.
     */
    public double phoneX = 100;
    public double phoneY;
    /** The keep-alive writes taken. */
    public int keepAlives;
    private int ticks;

    public SpotAlignment(SpotGatt gatt) {
        this.gatt = gatt;
        gatt.writeListeners.add((characteristic, value) -> keepAlives +=
                characteristic.equals(SpotGatt.OTA_DETAILS) && Arrays.equals(value, KEEP_ALIVE) ? 1 : 0);
    }

    /** One moment: a sample every other tick, to a subscribed phone. */
    public void tick() {
        if (!gatt.spot.advertising) {
            gatt.disconnect();
        } else if (++ticks % 2 == 0) {
            gatt.notifyValue(SpotGatt.OTA_DETAILS, sample());
        }
    }

    /** Frequency at bytes 0-1, amplitude at bytes 2 and 4, both big-endian. */
    private byte[] sample() {
        double distance2 = phoneX * phoneX + phoneY * phoneY;
        int frequency = CENTRE_FREQUENCY + (int) Math.round(distance2 / MM2_PER_STEP);
        int amplitude = (int) Math.max(0, CENTRE_AMPLITUDE - distance2);
        return new byte[] {(byte) (frequency >> 8), (byte) frequency, (byte) (amplitude >> 8), 0, (byte) amplitude};
    }
}
