/*
 * Input mark of type "group" that carries a single group name, stored and returned unchanged with
 * no validation.
 */
package net.jalsavo.papyrus;

public class PapyrusGroupMark extends PapyrusInputMark {

    private String mGroup;

    public static String getMarkType() {
        return "group";
    }

    public PapyrusGroupMark() {
        super(PapyrusGroupMark.getMarkType());
    }

    public void setGroup(String atGroup) {
        mGroup = atGroup;
    }

    public String getGroup() {
        return mGroup;
    }
}
