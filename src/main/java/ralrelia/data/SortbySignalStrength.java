/*
 * Orders ScanItem objects by ascending getScanSignal value by subtracting one signal from the
 * other.
 */
package ralrelia.data;

import ralrelia.models.ScanItem;

import java.util.Comparator;

public class SortbySignalStrength implements Comparator<ScanItem> {
    @Override
    public int compare(ScanItem a, ScanItem b) {
        return a.getScanSignal() - b.getScanSignal();
    }
}
