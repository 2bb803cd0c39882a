/*
 * Keeps a running RSSI average. The constructor counts the first reading, updateRssi adds one
 * reading, and setSum replaces the sum yet still adds one to the count.
 */
package ralrelia.models;

public class AverageRssiObject
{
    int sum;
    int average;
    int iteration;

    public int getSum() {
        return sum;
    }

    public void setSum(int sum) {
        iteration++;
        this.sum = sum;
    }

    public void updateRssi(int rssi) {
        iteration++;
        this.sum += rssi;
    }

    public int getIteration() {
        return iteration;
    }

    public void setIteration(int iteration) {
        this.iteration = iteration;
    }

    public int getAverage() {
        // Integer division truncates toward zero, so -131 over 2 readings gives -65; a zero count
        // gives -100.
        return (iteration == 0) ? -100 : sum / iteration;
    }

    public AverageRssiObject(int device_rssi) {
        this.sum = device_rssi;
        this.iteration = 1;
    }
}
