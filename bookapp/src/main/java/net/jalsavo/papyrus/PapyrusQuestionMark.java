/*
 * Defines a section mark whose type is always the string "question".
 */
package net.jalsavo.papyrus;

public class PapyrusQuestionMark extends PapyrusSectionMark {
    public static String getMarkType() {
        return "question";
    }

    public PapyrusQuestionMark() {
        super(getMarkType());
    }
}
