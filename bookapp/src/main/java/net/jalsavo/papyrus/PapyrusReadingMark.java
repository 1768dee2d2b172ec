/*
 * Defines a mark whose type string is given by the caller.
 */
package net.jalsavo.papyrus;

public class PapyrusReadingMark extends PapyrusMark {

    public PapyrusReadingMark(String markType) {
        super(markType);
    }
}
