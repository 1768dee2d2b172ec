// Stand-in for the in-app billing sample helper's SkuDetails (com.android.vending.billing):
// a store product's listing. The billing stand-in never lists one; it is kept for the types.
package com.android.vending.billing;

public class SkuDetails {
    private final String mTitle, mDescription, mPrice;

    public SkuDetails(String title, String description, String price) {
        mTitle = title;
        mDescription = description;
        mPrice = price;
    }

    public String getTitle() { return mTitle; }
    public String getDescription() { return mDescription; }
    public String getPrice() { return mPrice; }
}
