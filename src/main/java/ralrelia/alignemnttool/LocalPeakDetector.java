package ralrelia.alignemnttool;

import android.util.Log;

import java.util.ArrayList;

/**
 * This class should detect peaks in local range - LOCAL PEAKS!!
 */
public class LocalPeakDetector
{

    private ArrayList<Integer> samples;

    private static final String TAG = LocalPeakDetector.class.getSimpleName();
    /**
     * Peaks are judged on the five most recent samples.
     */
    private static final int SAMPLES_AMOUNT_FOR_DETECTION = 5;

    public LocalPeakDetector()
    {
        samples = new ArrayList<>();
    }
    /**
     * Appends until five samples are held, then drops the oldest so the window always holds the
     * latest five.
     */
    public void addSample(int sample)
    {
        if (samples.size() < SAMPLES_AMOUNT_FOR_DETECTION)
        {
            samples.add(sample);
        }
        else
        {
            Log.d(TAG, "Adding sample to a full house - need reorder first");
            // Shift the window left by one and put the new sample last
            for (int i = 0 ; i < SAMPLES_AMOUNT_FOR_DETECTION - 1; i++)
            {
                samples.set(i, samples.get(i + 1));
            }
            samples.set(SAMPLES_AMOUNT_FOR_DETECTION - 1, sample);
        }
    }

    public boolean isPeakDetected()
    {
        boolean retVal = false;
        // With fewer than five samples no peak is reported.
        if (samples.size() == SAMPLES_AMOUNT_FOR_DETECTION)
        {
            Log.d(TAG, "Got enough data to decide");
            // Indexes 0,1,2 are rising up while 2,3,4 are going down
            boolean isPeak = (samples.get(0) < samples.get(1)) &&
                    (samples.get(1) < samples.get(2)) &&
                    (samples.get(2) >= samples.get(3)) &&
                    (samples.get(3) >= samples.get(4));

            // The rise is strict and the fall is not, so 1,2,5,5,3 counts as a peak but 1,2,2,1,0
            // does not.
            retVal = isPeak;

        }
        return retVal;
    }
}
