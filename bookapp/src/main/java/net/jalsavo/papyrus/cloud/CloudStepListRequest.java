/*
 * GETs an item's reading steps from <user id>/steps/<item identifier>, passing the caller's
 * version as the step_list_version parameter.
 */
package net.jalsavo.papyrus.cloud;

public class CloudStepListRequest extends CloudDataRequest {
    private CloudItem mItem;

    public CloudStepListRequest(CloudItem item, int version) {
        mItem = item;
        setValueForKey("step_list_version", version);
    }//CloudStepListRequest

    public CloudItem getItem() {
        return mItem;
    }//getItem

    public String getPathForURL() {
        return String.format("%s/steps/%s", getUserID(), mItem.getIdentifier());
    }//getPathForURL

    public String getHttpMethod() {
        return "GET";
    }//getHttpMethod

    /**
     * Related to any item with the same identifier.
     */
    public boolean isRelatedToItem(CloudItem item) {
        return mItem.getIdentifier().equals(item.getIdentifier());
    }//isRelatedToItem
}
