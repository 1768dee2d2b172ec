/*
 * A reading-progress data request with item 1. For example, percent 0.873 and duration 125000 send
 * Jindo 87.3 and p_studytime 125.
 */
package net.jalsavo.papyrus.venders.alpaco;

import java.util.Locale;

public class AlpacoReadingProgressRequest extends AlpacoDataRequest {
    public AlpacoReadingProgressRequest(float percent, long duration) {
        setValueForKey("item", "1");
        setValueForKey("Jindo", String.format(Locale.US, "%.1f", (percent * 100.0f)));
        setValueForKey("p_studytime", String.format("%d", (duration / 1000)));
    }
}
