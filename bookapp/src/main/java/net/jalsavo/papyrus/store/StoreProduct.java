/*
 * Holds one store product: fixed fields come from the constructor, and a data dictionary supplies
 * string flags, prices and identifier lists, which the getters read on each call. Payment products
 * are attached per store name through setPaymentProduct. The price and purchasability queries look
 * them up by store, and treat a missing entry or PaymentProduct's invalid marker as unavailable.
 * needsUpdatingForPayment compares the attached entries against the store list, so callers can
 * tell when lookups must be redone. getTitle falls back to a payment product's title, so its
 * result can change after payment products are set.
 */
package net.jalsavo.papyrus.store;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.payment.PaymentProduct;

public class StoreProduct {
	private String mIdentifier;
	private ArrayList<String> mStores;
	private boolean mFreeOfCharge;
	private ArrayList<String> mItems;
	private HashMap<String, Object> mDataDict;
	
	/**
	 * Keyed by store name. A value may be the invalid-product marker, which counts toward the size
	 * check in needsUpdatingForPayment but never makes the store purchasable.
	 */
	protected HashMap<String, PaymentProduct> mPaymentProducts;

	public StoreProduct(String identifier, ArrayList<String> stores, boolean freeOfCharge, ArrayList<String> items, HashMap<String, Object> dataDict) {
		mIdentifier = identifier;
		mStores = stores;
		mFreeOfCharge = freeOfCharge;
		mItems = items;
		mDataDict = dataDict;
		
		mPaymentProducts = new HashMap<String, PaymentProduct>();
	}
	
	public String getIdentifier() {
		return mIdentifier;
	}
	
	public ArrayList<String> getStores() {
		return mStores;
	}
	
	public boolean isFreeOfCharge() {
		return mFreeOfCharge;
	}
	
	public ArrayList<String> getItems() {
		return mItems;
	}
	
	/**
	 * A missing "type" reads as "normal", so getType never returns null.
	 */
	public String getType() {
		String value = BKHashMap.getStringForKey(mDataDict, "type");
		if (value == null) {
			value = "normal";
		}
		return value;
	}
	
	public String getTitle() {
		// A "title" in the data wins; otherwise the first payment product with a non-null title is
		// used, in HashMap iteration order, so with several stores which store supplies it is not
		// fixed. Returns null if neither source has a title.
		String value = BKHashMap.getStringForKey(mDataDict, "title");
		if (value == null) {
			for (PaymentProduct product : mPaymentProducts.values()) {
				if (product.getTitle() != null) {
					value = product.getTitle();
					break;
				}
			}
		}
		return value;
	}
	
	public HashMap<String, Object> getDataDict() {
		return mDataDict;
	}
	
	public String getCover() {
		// Defaults to "<identifier>_cover.jpg", so identifier "b12" gives "b12_cover.jpg".
		String cover = BKHashMap.getStringForKey(mDataDict, "cover");
		if (cover == null) {
			cover = String.format("%s_cover.jpg", mIdentifier);
		}
		return cover;
	}

	public String getPricingProduct() {
		return BKHashMap.getStringForKey(mDataDict, "pricing-product");
	}
	
	public String getRegularPrice() {
		return BKHashMap.getDigitsForKey(mDataDict, "regular-price");
	}

	public String getSalePrice() {
		return BKHashMap.getDigitsForKey(mDataDict, "price");
	}

	public String getPointsType() {
		return BKHashMap.getStringForKey(mDataDict, "points-type");
	}
	
	public ArrayList<String> getPoints() {
		return BKHashMap.getArrayForKey(mDataDict, "points");
	}

	public ArrayList<String> getRequiredProducts() {
		return BKHashMap.getArrayForKey(mDataDict, "required-products");
	}

	public ArrayList<String> getRequiredEvents() {
		return BKHashMap.getArrayForKey(mDataDict, "required-events");
	}

	public ArrayList<String> getRequiredMemberships() {
		return BKHashMap.getArrayForKey(mDataDict, "required-memberships");
	}

	public ArrayList<String> getRequiredPoints() {
		return BKHashMap.getArrayForKey(mDataDict, "required-points");
	}

	public boolean consumable() {
		// Only the exact string "yes" turns the flag on; a missing key, "Yes" or any other value
		// reads as false. The other yes-flag getters below follow the same rule.
		String value = BKHashMap.getStringForKey(mDataDict, "consumable");
		if (value != null && value.equals("yes")) {
			return true;
		}
		return false;
	}

	public boolean itemAddable() {
		String value = BKHashMap.getStringForKey(mDataDict, "item-addable");
		if (value != null && value.equals("yes")) {
			return true;
		}
		return false;
	}
	
	public boolean instantItem() {
		String value = BKHashMap.getStringForKey(mDataDict, "instant-item");
		if (value != null && value.equals("yes")) {
			return true;
		}
		return false;
	}
	
	public boolean instantPreview() {
		String value = BKHashMap.getStringForKey(mDataDict, "instant-preview");
		if (value != null && value.equals("yes")) {
			return true;
		}
		return false;
	}
	
	public boolean adultOnly() {
		String value = BKHashMap.getStringForKey(mDataDict, "adult-only");
		if (value != null && value.equals("yes")) {
			return true;
		}
		return false;
	}
	
	public boolean isSubscription() {
		String type = getType();
		if (type != null && type.equals("subscription")) {
			return true;
		}
		return false;
	}
	
	public boolean usesPoints() {
		// A missing "points-type" or the value "normal" means no points; any other value, even an
		// empty string, counts as using points.
		String pointsType = getPointsType();
		if (pointsType != null && !pointsType.equals("normal")) {
			return true;
		}
		return false;
	}
	
	public boolean promptsPurchase() {
		boolean result = false;
		// An explicit "no" or "yes" decides the result; otherwise a paid product prompts and a
		// free one does not. For example, a free product with no key gives false, and with "yes"
		// gives true.
		String value = BKHashMap.getStringForKey(mDataDict, "prompts-purchase");
		if (value != null && value.equals("no")) {
			result = false;
		} else if (value != null && value.equals("yes")) {
			result = true;
		} else if (!isFreeOfCharge()) {
			result = true;
		}
		return result;
	}
	
	public boolean needsApproval() {
		String value = BKHashMap.getStringForKey(mDataDict, "needs-approval");
		if (value != null && value.equals("yes")) {
			return true;
		}
		return false;
	}
	
	public void updateWithProduct(StoreProduct product) {
		// Takes over the other product's stores, free flag, items and data, but keeps this
		// identifier and the attached payment products. If the store count changes,
		// needsUpdatingForPayment can become true.
		mStores = product.getStores();
		mFreeOfCharge = product.isFreeOfCharge();
		mItems = product.getItems();
		mDataDict = product.getDataDict();
	}
	
	public void setItems(ArrayList<String> items) {
		// Edits a new copy of the dictionary rather than the current one, so a dictionary shared
		// with another product through updateWithProduct is left unchanged. Passing null items
		// removes the "items" key.
		HashMap<String, Object> dataDict = new HashMap<String, Object>(mDataDict);
		dataDict.remove("items");
		if (items != null) {
			dataDict.put("items", items);
		}
		mItems = items;
		mDataDict = dataDict;
	}

	public boolean containsItem(StoreItem item) {
		if (mItems != null && mItems.contains(item.getIdentifier())) {
			return true;
		}
		return false;
	}
	
	public String getDefaultStore() {
		// Requires a non-empty store list; an empty list makes get(0) throw.
		return mStores.get(0);
	}
		
	public boolean hasMainItem() {
		// True when a non-empty "main-item" is set, or for a non-subscription with exactly one
		// item. getMainItem differs: it also falls back to the single item for subscriptions, and
		// it returns an empty "main-item" as is.
		String mainItem = BKHashMap.getStringForKey(mDataDict, "main-item");
		if ((mainItem != null && mainItem.length() > 0) ||
			(!isSubscription() && mItems != null && mItems.size() == 1))
			return true;
		return false;
	}
	
	public String getMainItem() {
		String mainItem = BKHashMap.getStringForKey(mDataDict, "main-item");
		if (mainItem == null && mItems != null && mItems.size() == 1) {
			mainItem = mItems.get(0);
		}
		return mainItem;
	}
	
	// Payment
	
	public void setPaymentProduct(PaymentProduct paymentProduct, String store) {
		// The invalid marker is stored as well, so the store counts as looked up, but only real
		// payment products are given this product as owner.
		mPaymentProducts.put(store, paymentProduct);
		if (paymentProduct != PaymentProduct.getInvalidProduct()) {
			paymentProduct.setOwner(this);
		}
	}
	
	public PaymentProduct getPaymentProductForStore(String store) {
		return (PaymentProduct)mPaymentProducts.get(store);
	}
	
	public void clearPaymentProducts() {
		mPaymentProducts.clear();
	}
	
	public boolean canPurchaseInStore(String store) {
		PaymentProduct payProduct = (PaymentProduct)mPaymentProducts.get(store);
		if (payProduct != null && payProduct != PaymentProduct.getInvalidProduct())
			return true;
		return false;
	}
	
	public String getPriceForStore(String store, StorePoints storePoints) {
		// Returns null when the store has no usable payment product. With storePoints, the price
		// is asked for that points identifier; otherwise it is asked with null.
		PaymentProduct payProduct = mPaymentProducts.get(store);
		if (payProduct == null || payProduct == PaymentProduct.getInvalidProduct())
			return null;
		if (storePoints != null) {
			return payProduct.getPriceForPoints(storePoints.getIdentifier());
		} else {
			return payProduct.getPriceForPoints(null);
		}
	}

	public float getRawPriceForStore(String store, StorePoints storePoints) {
		// Uses the same lookup as getPriceForStore but returns a number, with 0.0 when there is no
		// usable product, so a zero result does not distinguish a free product from an unavailable
		// one.
		PaymentProduct payProduct = mPaymentProducts.get(store);
		if (payProduct == null || payProduct == PaymentProduct.getInvalidProduct())
			return 0.0F;
		if (storePoints != null) {
			return payProduct.getRawPriceForPoints(storePoints.getIdentifier());
		} else {
			return payProduct.getRawPriceForPoints(null);
		}
	}
	
	public boolean needsUpdatingForPayment() {
		// Returns true when the counts differ, for example 2 stores but 1 payment product, or when
		// any entry is the invalid marker.
		if (mStores.size() != mPaymentProducts.size())
			return true;
		
		for (PaymentProduct payProduct : mPaymentProducts.values()) {
			if (payProduct == PaymentProduct.getInvalidProduct()) {
				return true;
			}
		}
		
		return false;
	}
}
