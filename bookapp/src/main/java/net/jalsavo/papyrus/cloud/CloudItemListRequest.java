/*
 * Builds a GET for the user's item list at "<userID>/items". It has two forms: one syncs by list
 * version, the other filters by a string.
 */
package net.jalsavo.papyrus.cloud;

public class CloudItemListRequest extends CloudDataRequest {
    private String mFilter;

    public CloudItemListRequest(final int itemListVersion,boolean needsToRefresh)
    {
        this.setValueForKey("item_list_version",itemListVersion);
        // refresh is sent as "yes" only when requested; otherwise the key is left out entirely.
        if( needsToRefresh ) {
            this.setValueForKey("refresh","yes");
        }
    }

    public CloudItemListRequest(final String filter)
    {
        // This form sends no item_list_version, and the other form leaves mFilter null.
        mFilter = filter;
        this.setValueForKey("filter",mFilter);
    }

    public String getFilter()
    {
        return mFilter;
    }

    @Override
    public String getPathForURL()
    {
        return String.format("%s/items",this.getUserID());
    }

    @Override
    public String getHttpMethod()
    {
        return "GET";
    }
}
