/*
 * Action parameters built from a PapyrusObject. The constructor takes a snapshot of the object's
 * non-empty property values, read through its attached view, into mDataDict. Lookups prefer the
 * superclass's extra dictionary over this snapshot, and the list of properties can be narrowed by
 * the superclass prefix.
 */
package net.jalsavo.papyrus;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKHashMap;

public class PapyrusObjectActionParams extends PapyrusActionParams {

    protected HashMap<String, Object> mDataDict;

    public PapyrusObjectActionParams(PapyrusObject object) {
        super();

        HashMap<String, Object> dataDict = new HashMap<String, Object>();
        // The object must already have a PapyrusObjectView attached, and the values come from that
        // view rather than from the object's own lookup.
        PapyrusObjectView objectView = (PapyrusObjectView)object.getView();
        for (String property : object.getProperties()) {
            String value = objectView.valueForProperty(property);
            // Empty values are left out, so a property that reads as empty is missing from the
            // snapshot.
            if (value.length() > 0) {
                dataDict.put(property, value);
            }
        }

        mDataDict = new HashMap<String, Object>(dataDict);
    }

    @Override
    public ArrayList<String> getProperties() {
        ArrayList<String> properties;
        if (getPrefix() != null) {
            properties = new ArrayList<String>();
            for (String key : mDataDict.keySet()) {
                // indexOf equal to 0 keeps only keys that start with the prefix; for example,
                // prefix item- keeps item-title.
                if (key.indexOf(getPrefix()) == 0) {
                    properties.add(key);
                }
            }
        }
        else {
            properties = new ArrayList<String>(mDataDict.keySet());
        }
        return properties;
    }

    @Override
    public String valueForProperty(String property) {
        String actualProperty = getActualProperty(property);
        // A key in the extra dictionary overrides the snapshot, and both lookups use the name
        // mapped by getActualProperty.
        String value = BKHashMap.getStringForKey(mExtraDict, actualProperty);
        if (value == null) {
            value = BKHashMap.getStringForKey(mDataDict, actualProperty);
        }
        return value;
    }
}
