/*
 * Builds a POST that records an action string against one item under the user's items path. The
 * action is also sent as the "action" parameter.
 */
package net.jalsavo.papyrus.cloud;

public class CloudActionRecordRequest extends CloudDataRequest {
    private CloudItem mItem;
    private String mAction;

    public CloudActionRecordRequest(final CloudItem item,final String action)
    {
        mItem = item;
        mAction = action;
        this.setValueForKey("action",action);
    }

    public CloudItem getItem()
    {
        return mItem;
    }

    public String getAction()
    {
        return mAction;
    }

    @Override
    public String getPathForURL()
    {
        // Produces "<userID>/items/<item identifier>", with the user ID taken from CloudRequest.
        return String.format("%s/items/%s",this.getUserID(),mItem.getIdentifier());
    }

    @Override
    public String getHttpMethod()
    {
        return "POST";
    }

    @Override
    public boolean isRelatedToItem(final CloudItem item)
    {
        // Compares identifiers rather than objects, so separate CloudItem instances for the same
        // identifier match; the stored item's identifier must be non-null.
        return mItem.getIdentifier().equals(item.getIdentifier());
    }
}
