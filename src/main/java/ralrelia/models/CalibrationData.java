/*
 * Serializable holder for K, frequency and resistance, set only by the constructor; the fields are
 * package-private and have no getters here.
 */
package ralrelia.models;

import java.io.Serializable;

public class CalibrationData implements Serializable {
    int K;
    int FREQUENCY;
    int RESISTANCE;

    public CalibrationData(int k, int frequency, int resistance) {
        this.K = k;
        this.FREQUENCY = frequency;
        this.RESISTANCE = resistance;
    }
}
