/*
 * Holds one photo's filename, caption and subcaption, parsed from numbered object properties.
 */
package net.jalsavo.papyrus;

import java.util.ArrayList;

import net.jalsavo.papyrus.basekit.BKString;

public class PapyrusPhotoItem {

    private String mFilename;
    private String mCaption;
    private String mSubcaption;

    /**
     * Reads "photo-1", "photo-2" and onward until a value is empty. Each value must split on ";"
     * into exactly three parts, which are trimmed into filename, caption and subcaption. Entries
     * with any other count are skipped without stopping the scan. Example: " a.jpg ; Harbor ;
     * Dusk" gives "a.jpg", "Harbor", "Dusk".
     */
    public static ArrayList<PapyrusPhotoItem> getPhotoItemsWithHelper(PapyrusObjectHelper helper) {
        ArrayList<PapyrusPhotoItem> photoItems = new ArrayList<>();
        for (int i = 1; true; i++) {
            String key = String.format("photo-%d", i);
            String values = helper.valueForProperty(key);
            if (values.length() == 0) break;
            ArrayList<String> components = BKString.getComponentsSeparatedByString(values, ";");
            if (components.size() == 3) {
                PapyrusPhotoItem photoItem = new PapyrusPhotoItem();
                photoItem.setFilename(components.get(0).trim());
                photoItem.setCaption(components.get(1).trim());
                photoItem.setSubcaption(components.get(2).trim());
                photoItems.add(photoItem);
            }
        }
        return photoItems;
    }

    public void setFilename(String filename) {
        mFilename = filename;
    }

    public String getFilename() {
        return mFilename;
    }

    public void setCaption(String caption) {
        mCaption = caption;
    }

    public String getCaption() {
        return mCaption;
    }

    public void setSubcaption(String subcaption) {
        mSubcaption = subcaption;
    }

    public String getSubcaption() {
        return mSubcaption;
    }
}
