/*
 * Lists a user's purchases as showcase display units, taken either from the store's local purchase
 * list or from a payment agent named by the "source" property. For "local", buildDisplayUnits
 * copies the list into mInvoices at once. Any other source creates an agent with this view as its
 * delegate, and requestMoreCells asks it for data. Inquiry results come back in
 * paymentAgentDidInquirePurchases, which appends them to mInvoices and adds an unselected flag for
 * each in mSelectedArray. Units are built from invoices on demand and cached under "PURCHASES:"
 * ids.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.R;
import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKDate;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BooleanPtr;
import net.jalsavo.papyrus.basekit.DateFormatter;
import net.jalsavo.papyrus.basekit.IndexSet;
import net.jalsavo.papyrus.basekit.Range;
import net.jalsavo.papyrus.cloud.CloudSession;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.payment.JalsavoPaymentAgent;
import net.jalsavo.papyrus.payment.MembershipInvoice;
import net.jalsavo.papyrus.payment.PaymentAgent;
import net.jalsavo.papyrus.payment.PaymentInvoice;
import net.jalsavo.papyrus.payment.PaymentProduct;
import net.jalsavo.papyrus.payment.PointsInvoice;
import net.jalsavo.papyrus.payment.ProductInvoice;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.CatalogSortRule;
import net.jalsavo.papyrus.store.CouponInfo;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.PurchaseInfo;
import net.jalsavo.papyrus.store.StoreAd;
import net.jalsavo.papyrus.store.StoreAgent;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreCoupon;
import net.jalsavo.papyrus.store.StorePoints;
import net.jalsavo.papyrus.store.StoreToken;

public class PurchasesObjectView extends ShowcaseObjectView implements JalsavoPaymentAgent.Delegate {
	
	/**
	 * Set from the "source" property, default "local". "local" reads the store's list, "jalsavo"
	 * pages by filter and range, and any other value is passed to StoreAgent as a store name.
	 */
	private String mSource;
	/**
	 * Set from the "filter" property, default "items". It is sent only with "jalsavo" inquiries.
	 */
	private String mFilter;
	
    /**
     * Backs every unit lookup, so an index into this list is a unit index. Sorting and reloads
     * reorder or clear it in place.
     */
    protected ArrayList<ProductInvoice> mInvoices;
    /**
     * Stays null for the "local" source. Each buildDisplayUnits call for a remote source replaces
     * it with a new agent.
     */
    protected PaymentAgent mAgent;
    protected MainCloud mMainCloud;
    protected AppSettings mAppSettings;
	
	public PurchasesObjectView(Context context, Rect frame) {
        super(context, frame);
    }
	
	@Override
	protected void initAttributes() {
		super.initAttributes();
		
		// Created here so that later calls can clear and fill it without null checks.
		mInvoices = new ArrayList<ProductInvoice>();
	}
	
	@Override
	public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
		super.setObject(object, helper);
		
		// Relies on setObject running before buildDisplayUnits, since mSource is only set here.
		mSource = this.valueForProperty("source", "local");
		mFilter = this.valueForProperty("filter", "items");
	}
	
	@Override
	public void setOwner(View owner) {
		super.setOwner(owner);
		
		// When the owner is set to null, the earlier references are kept, so agent callbacks
		// arriving later can still get a session and settings.
		mMainCloud  = (owner != null) ? this.getMainCloud(): mMainCloud;
		mAppSettings = (owner != null) ? this.getAppSettings(): mAppSettings;
	}
	
	@Override
	protected void didDeactivate() {
		super.didDeactivate();
		
		// Removing the delegate stops further callbacks into this view. The agent itself is kept.
		if (mAgent != null)
			mAgent.setDelegate(null);
	}
	
	@Override
	public void buildDisplayUnits() {
		if (mSource.equals("local")) {
			mInvoices.clear();
			mInvoices.addAll(this.getInvoicesForPurchaseList());
		} else {
			// Remote sources leave mInvoices untouched here. It fills only through
			// requestMoreCells and the inquiry callback.
			mAgent = this.getPaymentAgentForSource(mSource);
		}
	}
	
	@Override
	protected void sortDisplayUnits() {
		// Keys other than "date" and "expired" give no comparator, so the order stays as loaded:
		// map iteration order for local data, arrival order for remote data.
		Comparator<ProductInvoice> comparator = this.getComparatorForSortRule(this.getSortRule());
		if (comparator != null) {
			Collections.sort(mInvoices, comparator);
		}
	}
	
	@Override
	protected void requestMoreCells() {
		// A reload starts again at zero; otherwise the request continues after what is loaded.
		// With 20 invoices and a more-count of 10, this is new Range(20, 10).
		int location = mReloadingData ? 0 : mInvoices.size();
        Range range = new Range(location, this.getMoreCount());
        
        // Only "jalsavo" pages by filter and range. Other agents restore all purchases and ignore
        // the range.
        if (mSource.equals("jalsavo")) {
        	((JalsavoPaymentAgent)mAgent).inquirePurchasesWithFilter(mFilter, range);
        } else if (mAgent != null) {
        	mAgent.restorePurchases();
        }
        
        // The inquiry success and failure callbacks clear this flag.
        mLoadingCells = true;
    }
	
	@Override
	protected int getNumberOfDisplayUnits() {
		return mInvoices.size();
	}
	
	@Override
	protected DisplayUnit getDisplayUnitAtIndex(int index) {
		// The index must be below getNumberOfDisplayUnits.
		ProductInvoice invoice = mInvoices.get(index);
        return this.getDisplayUnitForInvoice(invoice);
	}
	
	@Override
	protected ArrayList<DisplayUnit> getDisplayUnitsAtRange(Range range) {
		// Builds one unit per index, in index order. The range must lie within mInvoices.
		IndexSet indexes = IndexSet.getIndexSetWithIndexesInRange(range);
		// Declared final so the anonymous handler can add to it. The handler never sets stop, so
		// every index in the range is visited.
		final ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();
		
		indexes.enumerateIndexesUsingBlock(new IndexSet.EnumerateHandler() {
			@Override
			public void run(int index, BooleanPtr stop) {
				ProductInvoice invoice = mInvoices.get(index);
				displayUnits.add(PurchasesObjectView.this.getDisplayUnitForInvoice(invoice));
			}
		});
		
		return displayUnits;
	}
	
	protected PaymentAgent getPaymentAgentForSource(String source) {
		PaymentAgent agent = StoreAgent.createPaymentAgentForStore(source, this.getAppID());
    	// Setting the delegate routes this agent's results and its session and settings requests
    	// to this view.
    	agent.setDelegate(this);
    	
    	return agent;
    }
	
	protected ArrayList<ProductInvoice> getInvoicesForPurchaseList() {
		// The map is keyed by product identifier. Its HashMap order is unspecified, so the order
		// is only fixed by sortDisplayUnits.
		HashMap<String,PurchaseInfo> purchases = mMainStore.getPurchaseList();
		ArrayList<ProductInvoice> invoices = new ArrayList<ProductInvoice>(purchases.size());
		
		Iterator<String> iterator = purchases.keySet().iterator();
		while (iterator.hasNext()) {
			String identifier = iterator.next();
			PurchaseInfo purchaseInfo = purchases.get(identifier);
			
			ProductInvoice invoice = new ProductInvoice(identifier, purchaseInfo);
			invoices.add(invoice);
		}
		
		return invoices;
	}
	
	protected DisplayUnit getDisplayUnitForInvoice(ProductInvoice invoice) {
		HashMap<String, Object> dataDict = new HashMap<String, Object>();
		PurchaseInfo purchaseInfo = invoice.getPurchaseInfo();
		
		// A product "book-1" gives the id "PURCHASES:book-1". A cached unit is returned without
		// rebuilding, so the data map is only filled on the first build for an id.
		String unitID = String.format("PURCHASES:%s", invoice.getIdentifier());
		DisplayUnit displayUnit = this.getCachedDisplayUnitForIdentifier(unitID);
		
		if (displayUnit != null) {
			return displayUnit;
		}
		
		dataDict.put("id", unitID);
		dataDict.put("product", invoice.getIdentifier());
		// The purchase type serves both as data and as the template name.
		dataDict.put("type", purchaseInfo.getType());
		dataDict.put("template", purchaseInfo.getType());
		// The price is stored as text, so 1200 becomes "1200".
		dataDict.put("price", String.valueOf(purchaseInfo.getPrice()));
		// Optional fields are left out of the map when null, not stored as null.
		if (purchaseInfo.getOtid() != null)
			dataDict.put("otid", purchaseInfo.getOtid());
		if (purchaseInfo.getPurchaseDate() != null)
			dataDict.put("purchased-at", this.getStringFromDate(purchaseInfo.getPurchaseDate()));
		if (purchaseInfo.getExpiredDate() != null)
			dataDict.put("expired-at", this.getStringFromDate(purchaseInfo.getExpiredDate()));
		if (purchaseInfo.getPointsName() != null)
			dataDict.put("points-name", purchaseInfo.getPointsName());
		
		displayUnit = new DisplayUnit(unitID, "showcase", "purchases", dataDict);
		this.cacheDisplayUnit(displayUnit);
		
		return displayUnit;
	}
	
	protected Comparator<ProductInvoice> getComparatorForSortRule(final CatalogSortRule sortRule) {
		// A null sort key counts as empty and so gives no comparator.
		String sortKey = (sortRule.sortKey != null) ? sortRule.sortKey: "";
		Comparator<ProductInvoice> comparator = null;
		
		if (sortKey.equals("date")) {
			// Sort by Purchased Date
			comparator = new Comparator<ProductInvoice>() {
				@Override
				public int compare(ProductInvoice invoice1, ProductInvoice invoice2) {
					// A missing date counts as the epoch, so undated purchases sort first in
					// ascending order and last in descending order.
					Date date1 = (invoice1.getPurchaseInfo().getPurchaseDate() != null) ?
							invoice1.getPurchaseInfo().getPurchaseDate(): new Date(0);
					Date date2 = (invoice2.getPurchaseInfo().getPurchaseDate() != null) ?
							invoice2.getPurchaseInfo().getPurchaseDate(): new Date(0);
					
					// Descending order swaps the arguments instead of negating the result.
					return (sortRule.sortOrder == StoreCatalog.ShowcaseSortOrder.DESCENDING) ?
							BKDate.compareTo(date2, date1): BKDate.compareTo(date1, date2);
				}
			};
		} else if (sortKey.equals("expired")) {
			// Sort by Expired Date
			comparator = new Comparator<ProductInvoice>() {
				@Override
				public int compare(ProductInvoice invoice1, ProductInvoice invoice2) {
					Date date1 = (invoice1.getPurchaseInfo().getExpiredDate() != null) ?
							invoice1.getPurchaseInfo().getExpiredDate(): new Date(0);
					Date date2 = (invoice2.getPurchaseInfo().getExpiredDate() != null) ?
							invoice2.getPurchaseInfo().getExpiredDate(): new Date(0);
					
					return (sortRule.sortOrder == StoreCatalog.ShowcaseSortOrder.DESCENDING) ?
							BKDate.compareTo(date2, date1): BKDate.compareTo(date1, date2);
				}
			};
        }
		
		return comparator;
	}
    
    protected String getStringFromDate(Date date) {
        DateFormatter dateFormatter = new DateFormatter();
        // Gives a 24-hour, zero-padded year-month-day and time string. A new formatter is made on
        // each call.
        dateFormatter.setDateFormat("yyyy-MM-dd HH:mm:ss");
        return dateFormatter.getStringFromDate(date);
    }

    ////////////////////////////////////////////////////////////////////////////
	// Delegate for PaymentAgent
	////////////////////////////////////////////////////////////////////////////

	@Override
	public void paymentAgentDidReceiveProducts(PaymentAgent agent, ArrayList<PaymentProduct> products, ArrayList<String> identifiers) {/* not implemented */}
	@Override
	public void paymentAgentDidFailToReceiveProductsForIdentifiersWithError(PaymentAgent agent, ArrayList<String> identifiers, int error) {/* not implemented */}
	@Override
	public void paymentAgentDidRestoreProducts(PaymentAgent agent, ArrayList<ProductInvoice> invoices) {/* not implemented */}
	@Override
	public void paymentAgentDidFailToRestoreProductsWithError(PaymentAgent agent, int error) {/* not implemented */}
	@Override
	public void paymentAgentDidPurchaseProductForIdentifier(PaymentAgent agent, String identifier, StorePoints points, ArrayList<PaymentInvoice> invoices) {/* not implemented */}
	@Override
	public void paymentAgentDidFailToPurchaseProductForIdentifierWithError(PaymentAgent agent, String identifier, StorePoints points, int error) {/* not implemented */}
	@Override
	public void paymentAgentDidPurchaseProductListForIdentifiers(PaymentAgent agent, ArrayList<String> identifiers, StorePoints points, ArrayList<PaymentInvoice> invoices) {/* not implemented */}
	@Override
	public void paymentAgentDidFailToPurchaseProductListForIdentifiersWithError(PaymentAgent agent, ArrayList<String> identifiers, StorePoints points, int error) {/* not implemented */}
	@Override
	public void paymentAgentDidRequestToCompletePurchasesWithInvoices(PaymentAgent agent, ArrayList<ProductInvoice> invoices) {/* not implemented */}
	
	@Override
	public void paymentAgentDidExchangePurchaseInfo(PaymentAgent agent, PurchaseInfo purchaseInfo, String productIdentifier, ArrayList<PaymentInvoice> invoices) {/* not implemented */}
	@Override
	public void paymentAgentDidFailToExchangePurchaseInfoWithError(PaymentAgent agent, PurchaseInfo purchaseInfo, String productIdentifier, int error) {/* not implemented */}
	@Override
	public void paymentAgentDidExchangeToken(PaymentAgent agent, StoreToken token, ArrayList<PaymentInvoice> invoices) {/* not implemented */}
	@Override
	public void paymentAgentDidFailToExchangeTokenWithError(PaymentAgent agent, StoreToken token, int error) {/* not implemented */}
	@Override
	public void paymentAgentDidReceiveRewardForAd(PaymentAgent agent, StoreAd ad, ArrayList<PaymentInvoice> invoices) {/* not implemented */}
	@Override
	public void paymentAgentDidFailToReceiveRewardForAdWithError(PaymentAgent agent, StoreAd ad, int error) {/* not implemented */}
	@Override
	public void paymentAgentDidConsumePoints(PaymentAgent agent, StorePoints points, PointsInvoice invoice) {/* not implemented */}
	@Override
	public void paymentAgentDidFailToConsumePointsWithError(PaymentAgent agent, StorePoints points, long amount, int error) {/* not implemented */}
	@Override
	public void paymentAgentDidRegisterCoupon(PaymentAgent agent, StoreCoupon coupon, ArrayList<PaymentInvoice> invoices) {/* not implemented */}
	@Override
	public void paymentAgentDidFailToRegisterCouponWithError(PaymentAgent agent, StoreCoupon coupon, int error) {/* not implemented */}
	@Override
	public void paymentAgentDidExchangeCoupon(PaymentAgent agent, StoreCoupon coupon, ArrayList<PaymentInvoice> invoices) {/* not implemented */}
	@Override
	public void paymentAgentDidFailToExchangeCouponWithError(PaymentAgent agent, StoreCoupon coupon, int error) {/* not implemented */}
	@Override
	public void paymentAgentDidInquireCoupons(PaymentAgent agent, ArrayList<CouponInfo> coupons) {/* not implemented */}
	@Override
	public void paymentAgentDidFailToInquireCouponsWithError(PaymentAgent agent, int error) {/* not implemented */}
	@Override
	public void paymentAgentDidInquirePurchases(PaymentAgent agent, String filter, Range range, ArrayList<ProductInvoice> invoices) {
		// On a reload, both lists are emptied before the page is appended, so the reply replaces
		// the old rows.
		if (mReloadingData) {
            mInvoices.clear();
            mSelectedArray.clear();
            
            if (!this.destroyed())
            	this.resetMoreCells();
        }
        
        mInvoices.addAll(invoices);
        // Keeps mSelectedArray the same length as mInvoices, with one false per new invoice: 20
        // loaded plus 10 received gives 30 flags.
        BKArrayList.addObjectForCount(mSelectedArray, false, invoices.size());
        mLoadingCells = false;
        
        // The data is stored even after destruction, but cells are only loaded while the view is
        // alive.
        if (!this.destroyed())
        	this.loadMoreCells();
	}
	@Override
	public void paymentAgentDidFailToInquirePurchasesWithError(PaymentAgent agent, String filter, Range range, int error) {
		// A failure shows an alert and ends the loading state. The invoices already loaded are kept.
		mLoadingCells = false;
		String message = BKResources.getLocalizedString(R.string.msg_store_999, "요청을 완료할 수 없습니다.");
    	this.alertMessageWithError(message, error);
	}
	@Override
	public void paymentAgentDidInquireMembershipForIdentifier(PaymentAgent agent, String identifier, MembershipInvoice membership) {/* not implemented */}
	@Override
	public void paymentAgentDidFailToInquireMembershipForIdentifierWithError(PaymentAgent agent, String identifier, int error) {/* not implemented */}
	@Override
	public void paymentAgentDidInquireMemberships(PaymentAgent agent, ArrayList<MembershipInvoice> memberships) {/* not implemented */}
	@Override
	public void paymentAgentDidFailToInquireMembershipsWithError(PaymentAgent agent, int error) {/* not implemented */}
	@Override
	public void paymentAgentDidInquirePointsForIdentifier(PaymentAgent agent, String identifier, PointsInvoice invoice) {/* not implemented */}
	@Override
	public void paymentAgentDidFailToInquirePointsForIdentifierWithError(PaymentAgent agent, String identifier, int error) {/* not implemented */}
	@Override
	public void paymentAgentDidInquirePoints(PaymentAgent agent, ArrayList<PointsInvoice> invoices) {/* not implemented */}
	@Override
	public void paymentAgentDidFailToInquirePointsWithError(PaymentAgent agent, int error) {/* not implemented */}
	@Override
	public void paymentAgentDidInquireAdult(PaymentAgent agent, boolean adult) {/* not implemented */}
	@Override
	public void paymentAgentDidFailToInquireAdultWithError(PaymentAgent agent, int error) {/* not implemented */}
    
	@Override
	public void paymentAgentDidReceiveCurrentDate(PaymentAgent agent, Date date) {/* not implemented */}
	@Override
	public void paymentAgentDidFailToReceiveCurrentDateWithError(PaymentAgent agent, int error) {/* not implemented */}
	
	@Override
	public CloudSession getSessionForPaymentAgent(PaymentAgent agent) {
		// Needs setOwner to have run with a non-null owner first, since only that sets mMainCloud.
		return mMainCloud.getSession();
	}
	@Override
	public AppSettings getSettingsForPaymentAgent(PaymentAgent agent) {
		// Stays null if no owner was ever set.
		return mAppSettings;
	}
}
