/*
 * Builds a GET for an item's marks at "<userID>/marks/<item identifier>". It is the read side of
 * the mark-list register request and passes mark_list_version.
 */
package net.jalsavo.papyrus.cloud;

public class CloudMarkListRequest extends CloudDataRequest {
    private CloudItem mItem;

    public CloudMarkListRequest(final CloudItem item,int markListVersion)
    {
        mItem = item;
        this.setValueForKey("mark_list_version",markListVersion);
    }

    public CloudItem getItem()
    {
        return mItem;
    }

    @Override
    public String getPathForURL()
    {
        return String.format("%s/marks/%s",this.getUserID(),mItem.getIdentifier());
    }

    @Override
    public String getHttpMethod()
    {
        return "GET";
    }

    @Override
    public boolean isRelatedToItem(final CloudItem item)
    {
        // Matches by identifier, so any CloudItem instance for the same item counts as related.
        return mItem.getIdentifier().equals(item.getIdentifier());
    }
}
