/*
 * Builds a request that carries a highlight's preview text under "Stext", with "item" fixed at
 * "2"; a null preview text is sent as an empty string.
 */
package net.jalsavo.papyrus.venders.alpaco;

import net.jalsavo.papyrus.PapyrusHighlight;

public class AlpacoHighlightRequest extends AlpacoRequest {
    public AlpacoHighlightRequest(PapyrusHighlight highlight) {
        setValueForKey("item", "2");
        setValueForKey("Stext", highlight.getPreviewText() != null ? highlight.getPreviewText() : "");
    }
}
