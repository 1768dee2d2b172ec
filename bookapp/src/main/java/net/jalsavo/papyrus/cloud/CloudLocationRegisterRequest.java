/*
 * Builds a PUT that stores a reading position for an item, and optionally for one episode of it.
 * The path comes from the item and episode. Only location and volume travel as parameters.
 */
package net.jalsavo.papyrus.cloud;

public class CloudLocationRegisterRequest extends CloudDataRequest {
    private CloudItem mItem;
    private String mEpisode;
    private long mLocation;
    private long mVolume;

    public CloudLocationRegisterRequest(final CloudItem item,final String episode,final long location,final long volume)
    {
        mItem = item;
        mEpisode = episode;
        mLocation = location;
        mVolume = volume;
        this.setValueForKey("location",location);
        this.setValueForKey("volume",volume);
    }

    public CloudItem getItem()
    {
        return mItem;
    }

    public String getEpisode()
    {
        return mEpisode;
    }

    public long getLocation()
    {
        return mLocation;
    }

    public long getVolume()
    {
        return mVolume;
    }

    @Override
    public String getPathForURL()
    {
        // With user u, item 42 and episode 3 this gives "u/location/42/3"; a null episode stops at
        // "u/location/42".
        String path = String.format("%s/location/%s",this.getUserID(),mItem.getIdentifier());
        if( mEpisode != null ) {
            path = String.format("%s/%s",path,mEpisode);
        }
        return path;
    }

    @Override
    public String getHttpMethod()
    {
        return "PUT";
    }

    @Override
    public boolean isRelatedToItem(final CloudItem item)
    {
        return mItem.getIdentifier().equals(item.getIdentifier());
    }
}
