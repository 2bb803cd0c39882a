/*
 * Saves and reads one integer peak per phase type in the app's default shared preferences. The key
 * is a fixed prefix plus the phase type, so storing the same phase again replaces its earlier
 * value.
 */
package ralrelia.utils;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Provides means of storing data to the device storage
 */
public final class StorageUtil {
    private static final String TAG = StorageUtil.class.getSimpleName();

    /**
     * Returned when nothing is stored for a phase, so a real stored Integer.MIN_VALUE can't be
     * told apart from "unknown".
     */
    public static final int PEAK_UNKNOWN = Integer.MIN_VALUE;

    private static final String ALIGNMENT_PEAK_PREF_KEY_PREFIX = "StorageUtil." + "ALIGNMENT_PECK_PREF_KEY_PREFIX_";

    public static void storeAlignmentPhasePeak(Context context, String phaseType, int peak) {
        // apply() writes to disk in the background, but the in-memory preferences change at once,
        // so a retrieve that follows sees the new value.
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putInt(ALIGNMENT_PEAK_PREF_KEY_PREFIX + phaseType, peak)
                .apply();
    }

    public static int retrieveAlignmentPhasePeak(Context context, String phaseType) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getInt(ALIGNMENT_PEAK_PREF_KEY_PREFIX + phaseType, PEAK_UNKNOWN);
    }

}
