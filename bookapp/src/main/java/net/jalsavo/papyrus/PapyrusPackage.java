/*
 * Describes a package by its identifier and a metadata map, reading type, version, title, category
 * and description from that map on each call. Creation and open dates, pinning, size and unzip
 * path are plain fields that callers set separately. getChannel derives a second package from the
 * map's nested channel entry and caches it in mChannel.
 */
package net.jalsavo.papyrus;

import java.util.Date;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKHashMap;

public class PapyrusPackage
{
    private String mIdentifier;
    /**
     * Stored as given, not copied, so later changes to the caller's map show through the getters.
     */
    private HashMap<String, Object> mDataDict;

    protected PapyrusPackage mChannel;

    private Date mCreatedDate;
    private Date mOpenedDate;
    private boolean mPinning;
    private int mSize;
    private String mUnzipPath;

    public PapyrusPackage(String identifier, HashMap<String, Object> dataDict)
    {
        super();

        mIdentifier = identifier;
        mDataDict = dataDict;
    }

    public String getIdentifier()
    {
        return mIdentifier;
    }

    public HashMap<String, Object> getDataDict()
    {
        return mDataDict;
    }

    public String getType()
    {
        return BKHashMap.getStringForKey(mDataDict, "type");
    }

    public String getVersion()
    {
        return BKHashMap.getStringForKey(mDataDict, "version");
    }

    public String getTitle()
    {
        return BKHashMap.getStringForKey(mDataDict, "title");
    }

    public String getCategory()
    {
        return BKHashMap.getStringForKey(mDataDict, "category");
    }

    public String getDescription()
    {
        return BKHashMap.getStringForKey(mDataDict, "description");
    }

    public void setCreatedDate(Date createdDate)
    {
        mCreatedDate = createdDate;
    }

    public Date getCreatedDate()
    {
        return mCreatedDate;
    }

    public void setOpenedDate(Date date)
    {
        mOpenedDate = date;
    }

    public Date getOpenedDate()
    {
        return mOpenedDate;
    }

    public void setPinning(boolean pinning)
    {
        mPinning = pinning;
    }

    public boolean isPinning()
    {
        return mPinning;
    }

    public void setSize(int size)
    {
        mSize = size;
    }

    public int getSize()
    {
        return mSize;
    }

    public void setUnzipPath(String unzipPath) {
        mUnzipPath = unzipPath;
    }

    public String getUnzipPath() {
        return mUnzipPath;
    }

    /**
     * Built only when the nested "channel" dictionary has a non-empty "id". The dictionary is
     * copied before "type" is set to "channel", so this package's own map is untouched. Without an
     * id the result is null, and the lookup repeats on the next call.
     */
    public PapyrusPackage getChannel()
    {
        if (mChannel == null) {
            HashMap<String, Object> dict = BKHashMap.getDictionaryForKey(mDataDict, "channel");
            String channelId = (dict != null) ? BKHashMap.getStringForKey(dict, "id") : null;
            if (channelId != null && channelId.length() > 0) {
                HashMap<String, Object> channelDataDict = new HashMap<String, Object>(dict);
                channelDataDict.put("type", "channel");
                mChannel = new PapyrusPackage(channelId, channelDataDict);
            }
        }
        return mChannel;
    }

}
