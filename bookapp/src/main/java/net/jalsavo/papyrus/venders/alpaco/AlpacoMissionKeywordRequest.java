/*
 * Builds a plain mission-keyword request with item 5, the keyword as Stext, and Succ set to 1 or
 * 0.
 */
package net.jalsavo.papyrus.venders.alpaco;

public class AlpacoMissionKeywordRequest extends AlpacoRequest {
    public AlpacoMissionKeywordRequest(String keyword, boolean isSuccess) {
        setValueForKey("item", "5");
        setValueForKey("Stext", keyword);
        setValueForKey("Succ", isSuccess ? "1" : "0");
    }
}
