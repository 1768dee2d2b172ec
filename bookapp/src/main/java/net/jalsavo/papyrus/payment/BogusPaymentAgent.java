/*
 * Supplies a payment agent whose every operation is a no-op: queries, purchases, completion and
 * restore return without doing anything, and it always reports no pending purchases.
 */
package net.jalsavo.papyrus.payment;

import java.util.ArrayList;

import net.jalsavo.papyrus.store.StorePoints;

public class BogusPaymentAgent extends PaymentAgent {

	public BogusPaymentAgent(String store, String identifier) {
		super(store, identifier);
	}

	/******************************************************************
	 * 공개 메소드
	 ******************************************************************/

	@Override
	public void queryProductsForIdentifiers(ArrayList<String> identifiers) {
	}

	@Override
	public void purchaseProduct(PaymentProduct product, StorePoints points) {
	}

	@Override
	public void completePurchase(ProductInvoice invoice) {
	}

	@Override
	public void restorePurchases() {
	}

	@Override
	public ArrayList<ProductInvoice> getProcessingPurchases() {
		// Returns a new empty list on each call, so callers may modify it without affecting later
		// results.
		return new ArrayList<>();
	}

	@Override
	public boolean hasProcessingPurchases() {
		return false;
	}
}
