/*
 * Reading mark of type "bookmark", which it passes to the parent constructor.
 */
package net.jalsavo.papyrus;

public class PapyrusBookmark extends PapyrusReadingMark {

    public static String getMarkType() {
        return "bookmark";
    }

    public PapyrusBookmark() {
        super(PapyrusBookmark.getMarkType());
    }

}
