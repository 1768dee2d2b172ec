/*
 * Merges several DisplayUnit objects into one flat data dictionary for a page. setDisplayUnits
 * replaces the unit list and rebuilds that dictionary; the identifier and owner are taken from the
 * first unit.
 */
package net.jalsavo.papyrus.store;

import java.util.ArrayList;
import java.util.HashMap;

@SuppressWarnings({"unchecked", "unused"})
public class DisplayGroup
{
    // Null until setDisplayUnits is called for the first time.
    private HashMap<String,Object> mDataDict;
    protected ArrayList<DisplayUnit> mDisplayUnits;
    protected int mCountPerPage;

    public DisplayGroup(int countPerPage)
    {
        mDisplayUnits = new ArrayList<>();
        mCountPerPage = countPerPage;
    }

    public String getIdentifier()
    {
        // Null when the group has no units.
        String identifier = null;
        if (mDisplayUnits.size() > 0) {
            DisplayUnit displayUnit = mDisplayUnits.get(0);
            identifier = displayUnit.getIdentifier();
        }
        return identifier;
    }

    public String getOwner()
    {
        String owner = null;
        if (mDisplayUnits.size() > 0) {
            DisplayUnit displayUnit = mDisplayUnits.get(0);
            owner = displayUnit.getOwner();
        }
        return owner;
    }

    public HashMap<String,Object> getDataDict() {
        return mDataDict;
    }

    public void setDisplayUnits(ArrayList<DisplayUnit> displayUnits)
    {
        mDisplayUnits.clear();
        // The list is copied, so later changes to the caller's list are not seen until
        // setDisplayUnits is called again.
        mDisplayUnits.addAll(displayUnits);
        buildDataDict();
    }

    private void buildDataDict()
    {
        HashMap<String, Object> dataDict = new HashMap<>();

        int index = 0;
        for (DisplayUnit displayUnit : mDisplayUnits)
        {
            HashMap<String, Object> unitDict = displayUnit.getDataDict();
            for (String key : unitDict.keySet())
            {
                Object value = unitDict.get(key);
                // With more than one unit per page, each key gets a 1-based index, so the second
                // unit's "title" becomes "title[2]". With one per page the keys stay plain, and a
                // later unit overwrites an earlier unit's equal key.
                if (mCountPerPage > 1) {
                    key = String.format("%s[%d]", key, index + 1);
                }
                dataDict.put(key, value);
            }
            index++;
        }

        mDataDict = new HashMap<>(dataDict);
    }
}
