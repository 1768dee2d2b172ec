/*
 * Answers property lookups for an action from one named style of a page, first mapping each
 * property name through getActualProperty.
 */
package net.jalsavo.papyrus;

public class PapyrusPageActionParams extends PapyrusActionParams
{
    private PapyrusPage mPage;
    private String mStyle;

    public PapyrusPageActionParams(PapyrusPage page, String style)
    {
        mPage = page;
        mStyle = style;
    }

    @Override
    public String valueForProperty(String property)
    {
        String actualProperty = getActualProperty(property);
        return mPage.getValueForProperty(actualProperty, mStyle);
    }

}
