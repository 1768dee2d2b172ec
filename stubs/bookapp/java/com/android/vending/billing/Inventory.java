// Stand-in for the in-app billing sample helper's Inventory (com.android.vending.billing):
// the products and purchases that a query found.
package com.android.vending.billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Inventory {
    final HashMap<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
    final HashMap<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    public SkuDetails getSkuDetails(String sku) { return mSkuMap.get(sku); }
    public List<Purchase> getAllPurchases() { return new ArrayList<Purchase>(mPurchaseMap.values()); }
}
