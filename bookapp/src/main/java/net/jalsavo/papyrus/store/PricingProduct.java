/*
 * Prices a StoreProduct for one store and can choose among a list of StorePoints through a cursor.
 * The default price uses the last points entry. The current price uses the entry at the cursor,
 * which useNextPoints advances. Free products skip both and report a localized free label or 0.
 */
package net.jalsavo.papyrus.store;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.R;
import net.jalsavo.papyrus.basekit.BKResources;

@SuppressWarnings({"unchecked", "unused"})
public class PricingProduct
{
    private StoreProduct mProduct;
    private String mStore;

    protected ArrayList<StorePoints> mPointsList;
    protected int mPointsIndex;

    private HashMap<String,Object> mAdditional;

    public PricingProduct(StoreProduct product, String store)
    {
        mProduct = product;
        mStore = store;
    }

    public StoreProduct getProduct() {
        return mProduct;
    }

    public String getStore() {
        return mStore;
    }

    public void setPointsList(ArrayList<StorePoints> pointsList)
    {
        mPointsList = pointsList;
        // Resets the cursor, so a new list always starts at its first entry.
        mPointsIndex = 0;
    }

    public void setAdditional(HashMap<String,Object> additional) {
        mAdditional = additional;
    }

    public StorePoints getDefaultPoints()
    {
        StorePoints points = null;
        if (mPointsList != null) {
            // The default is the last entry; an empty or unset list gives null.
            int index = mPointsList.size() - 1;
            if (index >= 0) {
                points = mPointsList.get(index);
            }
        }
        return points;
    }

    public StorePoints getPoints()
    {
        StorePoints points = null;
        if (mPointsList != null) {
            // Gives null once the cursor has moved past the end.
            if (mPointsIndex < mPointsList.size()) {
                points = mPointsList.get(mPointsIndex);
            }
        }
        return points;
    }

    public void useNextPoints() {
        // Not bounded: moving past the last entry makes getPoints return null.
        mPointsIndex++;
    }

    public boolean hasNextPoints()
    {
        if (mPointsList != null) {
            // Example: with 3 entries, index 0 and 1 give true and index 2 gives false, even
            // though getPoints still returns the third entry.
            return (mPointsIndex + 1) < mPointsList.size();
        }

        return false;
    }

    public boolean canPurchase() {
        return mProduct.canPurchaseInStore(mStore);
    }

    public boolean promptsPurchase()
    {
        // The product must prompt, and so must the current points entry when there is one; with no
        // points entry, the product alone decides.
        boolean prompts = mProduct.promptsPurchase();
        if (prompts) {
            StorePoints points = getPoints();
            if (points != null) {
                prompts = points.promptsPurchase();
            }
        }
        return prompts;
    }

    public String getDefaultPrice()
    {
        String price;
        if (mProduct.isFreeOfCharge()) {
            price = BKResources.getLocalizedString(R.string.label_free_of_charge, "무료");
        } else {
            price = mProduct.getPriceForStore(mStore, getDefaultPoints());
        }
        return price;
    }

    public float getDefaultRawPrice()
    {
        float price;
        if (mProduct.isFreeOfCharge()) {
            price = 0.0f;
        } else {
            price = mProduct.getRawPriceForStore(mStore, getDefaultPoints());
        }
        return price;
    }

    public String getPrice()
    {
        String price;
        if (mProduct.isFreeOfCharge()) {
            price = BKResources.getLocalizedString(R.string.label_free_of_charge, "무료");
        } else {
            price = mProduct.getPriceForStore(mStore, getPoints());
        }
        return price;
    }

    public float getRawPrice()
    {
        float price;
        if (mProduct.isFreeOfCharge()) {
            price = 0.0f;
        } else {
            price = mProduct.getRawPriceForStore(mStore, getPoints());
        }
        return price;
    }
}
