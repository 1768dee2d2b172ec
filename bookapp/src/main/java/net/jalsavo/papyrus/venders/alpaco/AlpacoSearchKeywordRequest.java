/*
 * A data request with item 4 and the search keyword as Stext.
 */
package net.jalsavo.papyrus.venders.alpaco;

public class AlpacoSearchKeywordRequest extends AlpacoDataRequest {
    public AlpacoSearchKeywordRequest(String keyword) {
        setValueForKey("item", "4");
        setValueForKey("Stext", keyword);
    }
}
