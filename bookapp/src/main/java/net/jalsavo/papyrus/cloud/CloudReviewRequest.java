/*
 * GETs the review stored for one item at <user id>/reviews/<item identifier>, the same path
 * CloudReviewRegisterRequest PUTs to; it matches items by identifier.
 */
package net.jalsavo.papyrus.cloud;

public class CloudReviewRequest extends CloudDataRequest {
    private CloudItem mItem;

    public CloudReviewRequest(CloudItem item) {
        mItem = item;
    }//CloudReviewRequest

    public CloudItem getItem() {
        return mItem;
    }//getItem

    public String getPathForURL() {
        return String.format("%s/reviews/%s", getUserID(), mItem.getIdentifier());
    }//getPathForURL

    public String getHttpMethod() {
        return "GET";
    }//getHttpMethod

    public boolean isRelatedToItem(CloudItem item) {
        return mItem.getIdentifier().equals(item.getIdentifier());
    }//isRelatedToItem
}
