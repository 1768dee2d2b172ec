/*
 * Describes one displayable item: an identifier, a type, an owner and a string-keyed data
 * dictionary. Most helpers read flag strings from that dictionary and treat only "yes" as true;
 * selectable is the exception and is false only for "no". The dictionary can be merged with
 * another dictionary from either side. One lazily created shared instance stands for a transient
 * unit.
 */
package net.jalsavo.papyrus.store;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKHashMap;

@SuppressWarnings({"unchecked", "unused"})
public class DisplayUnit
{
    private String mIdentifier;
    private String mType;
    private String mOwner;
    private HashMap<String,Object> mDataDict;

    private boolean mExtended;
    private HashMap<String,Object> mEnvironment;

    // Created on the first getTransient call and returned to every later caller.
    static private DisplayUnit sTransient = null;

    public DisplayUnit(
            String identifier,
            String type,
            String owner,
            HashMap<String, Object> dataDict)
    {
        mIdentifier = identifier;
        mType = type;
        mOwner = owner;
        mDataDict = dataDict;
    }

    // The given dict is the base and the existing entries override it, so on a shared key the
    // unit's own value wins.
    public void prependDataDict(HashMap<String, Object> dict)
    {
        HashMap<String, Object> newDict = new HashMap<>(dict);
        HashMap<String, Object> safeDict = BKHashMap.safeDictionary(mDataDict);
        newDict.putAll(safeDict);
        // "id" is always set to the unit identifier, whatever either dictionary held.
        newDict.put("id", mIdentifier);
        mDataDict = newDict;
    }

    // The opposite of prependDataDict: here the given dict overrides existing entries on shared
    // keys.
    public void appendDataDict(HashMap<String, Object> dict)
    {
        HashMap<String, Object> safeDict = BKHashMap.safeDictionary(mDataDict);
        HashMap<String, Object> newDict = new HashMap<>(safeDict);
        newDict.putAll(dict);
        newDict.put("id", mIdentifier);
        mDataDict = newDict;
    }

    // Takes the other unit's type, owner and dictionary reference, but keeps this unit's
    // identifier, environment and extended flag; the dictionary is shared, not copied.
    public void updateDisplayUnit(DisplayUnit displayUnit)
    {
        mType = displayUnit.getType();
        mOwner = displayUnit.getOwner();
        mDataDict = displayUnit.getDataDict();
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public String getType() {
        return mType;
    }

    public String getOwner() {
        return mOwner;
    }

    public HashMap<String,Object> getDataDict() {
        return mDataDict;
    }

    public void setEnvironment(HashMap<String,Object> environment) {
        mEnvironment = environment;
    }

    public HashMap<String,Object> getEnvironment() {
        return mEnvironment;
    }

    public void setExtended(boolean extended) {
        mExtended = extended;
    }

    public boolean isExtended() {
        return mExtended;
    }

    // Utilities

    public String getNavibarTitle()
    {
        String navibarTitle = BKHashMap.getStringForKey(mDataDict, "navibar-title");
        // Falls back to "title" when "navibar-title" is absent.
        return (navibarTitle != null) ? navibarTitle : BKHashMap.getStringForKey(mDataDict, "title");
    }

    public String getCover()
    {
        String cover = BKHashMap.getStringForKey(mDataDict, "cover");
        // Without a "cover" entry the name is derived: item "B12" gives "B12_cover.jpg", and with
        // no item either, the identifier is used.
        if (cover == null)
        {
            String itemId = BKHashMap.getStringForKey(mDataDict, "item");
            if (itemId == null) itemId = mIdentifier;
            cover = String.format("%s_cover.jpg", itemId);
        }
        return cover;
    }

    public boolean dataDownloadable()
    {
        String value = BKHashMap.getStringForKey(mDataDict, "data-downloadable");
        return (value != null) && value.equals("yes");
    }

    public boolean isTransient()
    {
        String value = BKHashMap.getStringForKey(mDataDict, "transient");
        return (value != null) && value.equals("yes");
    }

    public boolean selectable()
    {
        String value = BKHashMap.getStringForKey(mDataDict, "selectable");
        // Defaults to true: a missing value, or any value other than "no", counts as selectable.
        return (value == null) || !value.equals("no");
    }

    public boolean adultOnly()
    {
        String value = BKHashMap.getStringForKey(mDataDict, "adult-only");
        return (value != null) && value.equals("yes");
    }

    public boolean hasOwnSbml()
    {
        String value = BKHashMap.getStringForKey(mDataDict, "has-own-sbml");
        return (value != null) && value.equals("yes");
    }

    public boolean hasOwnTitle()
    {
        String value = BKHashMap.getStringForKey(mDataDict, "has-own-title");
        return (value != null) && value.equals("yes");
    }

    public boolean hasOwnNavibar()
    {
        String value = BKHashMap.getStringForKey(mDataDict, "has-own-navibar");
        return (value != null) && value.equals("yes");
    }

    // Every keyword must occur, ignoring case, as a substring of at least one String value; values
    // that are not Strings are ignored. An empty keyword list gives true.
    public boolean containsKeywords(ArrayList<String> keywords)
    {
        for (String keyword : keywords)
        {
            boolean found = false;
            for (Object valueObject : mDataDict.values())
            {
                if (valueObject instanceof String) {
                    String value = (String) valueObject;
                    value = value.toLowerCase();
                    if (value.contains(keyword.toLowerCase())) {
                        found = true;
                    }
                }
            }

            if (!found) {
                return false;
            }
        }

        return true;
    }

    public boolean hidesNavibar()
    {
        String value = BKHashMap.getStringForKey(mDataDict, "hides-navibar");
        return (value != null) && value.equals("yes");
    }

    public boolean hidesToolbar()
    {
        String value = BKHashMap.getStringForKey(mDataDict, "hides-toolbar");
        return (value != null) && value.equals("yes");
    }

    static public DisplayUnit getTransient()
    {
        if (sTransient == null) {
            HashMap<String,Object> dataDict = new HashMap<>();
            dataDict.put("transient", "yes");
            // Its data marks it as transient, so isTransient returns true for it.
            sTransient = new DisplayUnit("__TRANSIENT__", "anonymous", "__UNKNOWN__", dataDict);
        }

        return sTransient;
    }
}
