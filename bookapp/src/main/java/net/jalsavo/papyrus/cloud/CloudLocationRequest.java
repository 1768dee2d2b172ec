/*
 * Builds a GET that fetches a stored reading position. It uses the same item and optional-episode
 * path as the register request.
 */
package net.jalsavo.papyrus.cloud;

public class CloudLocationRequest extends CloudDataRequest {
    private CloudItem mItem;
    private String mEpisode;

    public CloudLocationRequest(final CloudItem item,final String episode)
    {
        mItem = item;
        mEpisode = episode;
    }

    public CloudItem getItem()
    {
        return mItem;
    }

    public String getEpisode()
    {
        return mEpisode;
    }

    @Override
    public String getPathForURL()
    {
        // Episode null drops the last segment, so the item-level position is requested.
        String path = String.format("%s/location/%s",this.getUserID(),mItem.getIdentifier());
        if( mEpisode != null ) {
            path = String.format("%s/%s",path,mEpisode);
        }
        return path;
    }

    @Override
    public String getHttpMethod()
    {
        return "GET";
    }

    @Override
    public boolean isRelatedToItem(final CloudItem item)
    {
        // Ignores the episode and matches by item identifier alone.
        return mItem.getIdentifier().equals(item.getIdentifier());
    }
}
