/*
 * PUTs a review's text to <user id>/reviews/<item identifier>, keeping the item and the review so
 * callers can read them back.
 */
package net.jalsavo.papyrus.cloud;

import net.jalsavo.papyrus.PapyrusReview;

public class CloudReviewRegisterRequest extends CloudDataRequest {
    private CloudItem mItem;
    private PapyrusReview mReview;

    public CloudReviewRegisterRequest(CloudItem item, PapyrusReview review) {
        mItem   = item;
        mReview = review;
        // Only getText() is put in the body, under the key review.
        setValueForKey("review", review.getText());
    }//CloudReviewRegisterRequest

    public CloudItem getItem() {
        return mItem;
    }//getItem

    public PapyrusReview getReview() {
        return mReview;
    }//getReview

    public String getPathForURL() {
        return String.format("%s/reviews/%s", getUserID(), mItem.getIdentifier());
    }//getPathForURL

    public String getHttpMethod() {
        return "PUT";
    }//getHttpMethod

    /**
     * Related when the identifier matches this request's item, regardless of object identity.
     */
    public boolean isRelatedToItem(CloudItem item) {
        return mItem.getIdentifier().equals(item.getIdentifier());
    }//isRelatedToItem
}
