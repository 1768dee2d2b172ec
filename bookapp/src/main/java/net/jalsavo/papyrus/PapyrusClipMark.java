/*
 * Defines a section mark whose type is "clip", passing that type to the parent constructor.
 */
package net.jalsavo.papyrus;

public class PapyrusClipMark extends PapyrusSectionMark
{
    public static String getMarkType()
    {
        return "clip";
    }

    public PapyrusClipMark()
    {
        super(getMarkType());
    }
}
