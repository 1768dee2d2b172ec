/*
 * POSTs one item's identifier and product, as from_item_id and from_product_id, to <user
 * id>/purchases.
 */
package net.jalsavo.papyrus.cloud;

public class CloudPurchaseRequest extends CloudDataRequest {
    private CloudItem mItem;

    public CloudPurchaseRequest(CloudItem item) {
        mItem = item;
        setValueForKey("from_item_id", item.getIdentifier());
        setValueForKey("from_product_id", item.getProduct());
    }//CloudPurchaseRequest

    public CloudItem getItem() {
        return mItem;
    }//getItem

    public String getPathForURL() {
        return String.format("%s/purchases", getUserID());
    }//getPathForURL

    public String getHttpMethod() {
        return "POST";
    }//getHttpMethod

    /**
     * Matches by identifier only, so another CloudItem object with the same identifier counts as
     * related.
     */
    public boolean isRelatedToItem(CloudItem item) {
        return mItem.getIdentifier().equals(item.getIdentifier());
    }//isRelatedToItem
}
