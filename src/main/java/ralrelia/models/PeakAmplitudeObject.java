/*
 * Holds a peak and amplitude pair: the constructor fixes the peak, while setAmplitude can change
 * the amplitude afterwards.
 */
package ralrelia.models;

public class PeakAmplitudeObject {

    private int peak;
    private int amplitude;


    public void setAmplitude(int amplitude) {
        this.amplitude = amplitude;
    }

    public PeakAmplitudeObject(int peak, int amplitude) {
        this.peak = peak;
        this.amplitude = amplitude;
    }


    public int getPeak() {
        return peak;
    }

    public int getAmplitude() {
        return amplitude;
    }


}
