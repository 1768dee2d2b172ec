/*
 * A plain request with item 1 and Jindo set to percent times 100 with one decimal; 0.5 gives 50.0.
 */
package net.jalsavo.papyrus.venders.alpaco;

public class AlpacoReadingStepRequest extends AlpacoRequest {
    public AlpacoReadingStepRequest(float percent) {
        setValueForKey("Jindo", String.format(java.util.Locale.US, "%.1f", (percent * 100.0f)));
        setValueForKey("item", "1");
    }
}
