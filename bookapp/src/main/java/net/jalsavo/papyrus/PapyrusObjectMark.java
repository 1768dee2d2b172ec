/*
 * An input mark whose type is always "object", carrying an identifier string that stays null until
 * setIdentifier is called.
 */
package net.jalsavo.papyrus;

public class PapyrusObjectMark extends PapyrusInputMark
{
    public static String getMarkType()
    {
        return "object";
    }

    private String mIdentifier;

    public PapyrusObjectMark()
    {
        super(getMarkType());
    }

    public void setIdentifier(String identifier)
    {
        mIdentifier = identifier;
    }

    public String getIdentifier()
    {
        return mIdentifier;
    }

}
