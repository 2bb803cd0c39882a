package stubs;

/**
 * Stand-in for a charging spot's coil over its repeater, which the spot measures when the app
 * tells it to calibrate: the resonance of the coil with its capacitor (kHz), the coil's series
 * resistance and its coupling K to the repeater, then it sets its calibrated flag.
 */
public class SpotCoil {

    /** The coil's inductance in µH and its resonant capacitor in nF: 6.3 µH with 300 nF resonate near 116 kHz. */
    public double inductance = 6.3;
    public double capacitance = 300;
    /** The series resistance, in the spot's unit of 10 mΩ. */
    public int resistance = 35;
    /** The coupling to the repeater, 0 to 1; a repeater out of line couples little. */
    public double coupling = 0.5;

    public SpotCoil(ChargingSpot spot) {
        spot.commandListeners.add((command, packet) -> {
            if (command == ChargingSpot.CALIBRATION) {
                double hertz = 1 / (2 * Math.PI * Math.sqrt(inductance * 1e-6 * capacitance * 1e-9));
                spot.resonance = (int) Math.round(hertz / 1000);
                spot.resistance = resistance;
                spot.calibrationK = (int) Math.round(coupling * 100);
                spot.calibrated = true;
            }
        });
    }
}
