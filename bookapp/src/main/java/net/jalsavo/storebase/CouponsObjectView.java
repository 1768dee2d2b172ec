/*
 * Shows the user's store coupons as showcase display units, fetching them page by page through a
 * payment agent that calls this view back. requestMoreCells asks the agent for the next batch, and
 * paymentAgentDidInquireCoupons appends the result to mCoupons, grows the selection list and asks
 * the base showcase to load more cells. mLoadingCells is raised before each request and lowered by
 * both the success and failure callbacks, and mReloadingData decides whether a batch replaces or
 * extends the list. Each coupon becomes a cached DisplayUnit keyed by its code, and sorting by
 * creation or expiry date is applied to mCoupons in place. Of the delegate callbacks, only the two
 * coupon-inquiry ones and the session and settings getters do anything.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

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
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreCoupon;
import net.jalsavo.papyrus.store.StorePoints;
import net.jalsavo.papyrus.store.StoreToken;

public class CouponsObjectView extends ShowcaseObjectView implements JalsavoPaymentAgent.Delegate {
    /**
     * Created and wired as this view's delegate in setObject, so setObject has to run before any
     * coupon request or deactivation.
     */
    protected JalsavoPaymentAgent mAgent;
    protected MainCloud mMainCloud;
    protected AppSettings mAppSettings;
    /**
     * Coupons loaded so far, in display order; a display index maps directly to a position in this
     * list.
     */
    protected ArrayList<CouponInfo> mCoupons;

    public CouponsObjectView(Context context, Rect frame) {
        super(context, frame);
    }

    /**
     * Creates the empty coupon list at attribute setup, so the count and lookup methods work
     * before any batch has arrived.
     */
    protected void initAttributes() {
        super.initAttributes();
        mCoupons = new ArrayList<CouponInfo>();
    }

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.setObject(object, helper);
        mAgent = getPaymentAgent();
    }

    @Override
    public void setOwner(View owner) {
        super.setOwner(owner);
        mMainCloud = (owner != null) ? getMainCloud() : mMainCloud;
        mAppSettings = (owner != null) ? getAppSettings() : mAppSettings;
    }

    @Override
    protected void didDeactivate() {
        super.didDeactivate();
        mAgent.setDelegate(null);
    }

    @Override
    protected void sortDisplayUnits() {
        final Comparator<CouponInfo> comparator = getComparatorForSortRule(getSortRule());
        if (comparator != null) {
            Collections.sort(mCoupons, comparator);
        }
    }

    /**
     * Works out the start of the next page. While reloading it starts at 0, and otherwise at the
     * number already held. For example, with 20 coupons loaded and no reload, the range starts at
     * 20 and takes getMoreCount() as its size. The loading flag stays set until one of the
     * coupon-inquiry callbacks clears it.
     */
    protected void requestMoreCells() {
        int i = (mReloadingData) ? 0 : mCoupons.size();
        Range r = new Range(i, getMoreCount());
        mAgent.inquireCouponsForRange(r);
        mLoadingCells = true;
    }

    @Override
    protected int getNumberOfDisplayUnits() {
        return mCoupons.size();
    }

    @Override
    protected DisplayUnit getDisplayUnitAtIndex(int index) {
        CouponInfo coupon = mCoupons.get(index);
        return getDisplayUnitForCoupon(coupon);
    }

    @Override
    protected ArrayList<DisplayUnit> getDisplayUnitsAtRange(Range range) {
        IndexSet indexes = IndexSet.getIndexSetWithIndexesInRange(range);
        final ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();
        indexes.enumerateIndexesUsingBlock(new IndexSet.EnumerateHandler() {
            @Override
            public void run(int index, BooleanPtr stop) {
                CouponInfo coupon = mCoupons.get(index);
                displayUnits.add(getDisplayUnitForCoupon(coupon));
            }
        });
        return displayUnits;
    }

    /**
     * Creates a new agent each time it is called and registers this view as its delegate, so
     * results come back to the callbacks below.
     */
    protected JalsavoPaymentAgent getPaymentAgent() {
        JalsavoPaymentAgent agent = new JalsavoPaymentAgent("jalsavo", getAppID());
        agent.setDelegate(this);
        return agent;
    }

    /**
     * Looks up the cache first and builds a unit only on a miss, so a coupon's data is frozen once
     * it is cached. The key is the code with a prefix: code "ABC1" becomes "COUPONS:ABC1", and two
     * coupons with the same code share one unit.
     */
    protected DisplayUnit getDisplayUnitForCoupon(CouponInfo coupon) {
        HashMap<String,Object> dataDict = new HashMap<String, Object>();
        String identifier = String.format("COUPONS:%s", coupon.getCode());
        DisplayUnit displayUnit = getCachedDisplayUnitForIdentifier(identifier);
        if (displayUnit == null) {
            dataDict.put("id", identifier);
            dataDict.put("code", coupon.getCode());
            dataDict.put("title", coupon.getTitle());
            dataDict.put("product", coupon.getProduct());
            dataDict.put("status", coupon.getStatus());
            dataDict.put("template", coupon.getStatus());
            dataDict.put("created-at", getStringFromDate(coupon.getCreatedDate()));
            // The expiry and exchange keys are added only when those dates exist, so templates
            // must cope with their absence, while created-at is always formatted.
            if (coupon.getExpiredDate() != null)
                dataDict.put("expired-at", getStringFromDate(coupon.getExpiredDate()));
            if (coupon.getExchangedDate() != null)
                dataDict.put("exchanged-at", getStringFromDate(coupon.getExchangedDate()));
            displayUnit = new DisplayUnit(identifier, "showcase", "coupons", dataDict);
            cacheDisplayUnit(displayUnit);
        }
        return displayUnit;
    }

    /**
     * A null sort key is treated as an empty string, so it falls through to the null comparator
     * rather than throwing.
     */
    protected Comparator<CouponInfo> getComparatorForSortRule(final CatalogSortRule sortRule) {
        final String sortKey = (sortRule.sortKey != null) ? sortRule.sortKey : "";
        if (sortKey.equals("date")) {
            // Orders coupons by creation date. A missing date counts as the epoch, so undated
            // coupons come first in ascending order and last in descending order. Descending swaps
            // the arguments rather than negating the result.
            return new Comparator<CouponInfo>() {
                @Override
                public int compare(CouponInfo coupon1, CouponInfo coupon2) {
                    Date createdDate1 = (coupon1.getCreatedDate() != null) ? coupon1.getCreatedDate() : new Date(0);
                    Date createdDate2 = (coupon2.getCreatedDate() != null) ? coupon2.getCreatedDate() : new Date(0);
                    return (sortRule.sortOrder == StoreCatalog.ShowcaseSortOrder.DESCENDING) ? BKDate.compareTo(createdDate2, createdDate1) : BKDate.compareTo(createdDate1, createdDate2);
                }
            };
        } else if (sortKey.equals("expired")) {
            // Uses the same approach as the date comparator but on the expiry date, so coupons
            // with no expiry are treated as the oldest.
            return new Comparator<CouponInfo>() {
                @Override
                public int compare(CouponInfo coupon1, CouponInfo coupon2) {
                    Date expiredDate1 = (coupon1.getExpiredDate() != null) ? coupon1.getExpiredDate() : new Date(0);
                    Date expiredDate2 = (coupon2.getExpiredDate() != null) ? coupon2.getExpiredDate() : new Date(0);
                    return (sortRule.sortOrder == StoreCatalog.ShowcaseSortOrder.DESCENDING) ? BKDate.compareTo(expiredDate2, expiredDate1) : BKDate.compareTo(expiredDate1, expiredDate2);
                }
            };
        } else {
            // Any other key, including an empty one, returns null, which tells sortDisplayUnits to
            // skip sorting.
            return null;
        }
    }

    /**
     * Formats dates as four-digit year, month, day, then 24-hour time with seconds. A new
     * formatter is built on each call.
     */
    protected String getStringFromDate(Date date) {
        DateFormatter formatter = new DateFormatter();
        formatter.setDateFormat("yyyy-MM-dd HH:mm:ss");
        return formatter.getStringFromDate(date);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // JalsavoPaymentAgent.Delegate implementation

    @Override
    public void paymentAgentDidReceiveProducts(PaymentAgent paymentAgent, ArrayList<PaymentProduct> products, ArrayList<String> invalidIdentifiers) {
        // nothing
    }

    @Override
    public void paymentAgentDidFailToReceiveProductsForIdentifiersWithError(PaymentAgent paymentAgent, ArrayList<String> identifiers, int error) {
        // nothing
    }

    @Override
    public void paymentAgentDidRestoreProducts(PaymentAgent paymentAgent, ArrayList<ProductInvoice> invoices) {
        // nothing
    }

    @Override
    public void paymentAgentDidFailToRestoreProductsWithError(PaymentAgent paymentAgent, int error) {
        // nothing
    }

    @Override
    public void paymentAgentDidPurchaseProductForIdentifier(PaymentAgent paymentAgent, String identifier, StorePoints paymentPrice, ArrayList<PaymentInvoice> invoices) {
        // nothing
    }

    @Override
    public void paymentAgentDidFailToPurchaseProductForIdentifierWithError(PaymentAgent paymentAgent, String identifier, StorePoints paymentPrice, int error) {
        // nothing
    }

    @Override
    public void paymentAgentDidPurchaseProductListForIdentifiers(PaymentAgent paymentAgent, ArrayList<String> identifiers, StorePoints paymentPrice, ArrayList<PaymentInvoice> invoices) {
        // nothing
    }

    @Override
    public void paymentAgentDidFailToPurchaseProductListForIdentifiersWithError(PaymentAgent paymentAgent, ArrayList<String> identifiers, StorePoints paymentPrice, int error) {
        // nothing
    }

    @Override
    public void paymentAgentDidRequestToCompletePurchasesWithInvoices(PaymentAgent paymentAgent, ArrayList<ProductInvoice> invoices) {
        // nothing
    }

    @Override
    public void paymentAgentDidExchangePurchaseInfo(PaymentAgent paymentAgent, PurchaseInfo purchaseInfo, String toIdentifier, ArrayList<PaymentInvoice> invoices) {
        // nothing
    }

    @Override
    public void paymentAgentDidFailToExchangePurchaseInfoWithError(PaymentAgent paymentAgent, PurchaseInfo purchaseInfo, String identifier, int error) {
        // nothing
    }

    @Override
    public void paymentAgentDidExchangeToken(PaymentAgent paymentAgent, StoreToken token, ArrayList<PaymentInvoice> invoices) {
        // nothing
    }

    @Override
    public void paymentAgentDidFailToExchangeTokenWithError(PaymentAgent paymentAgent, StoreToken token, int error) {
        // nothing
    }

    @Override
    public void paymentAgentDidConsumePoints(PaymentAgent paymentAgent, StorePoints paymentPrice, PointsInvoice invoice) {
        // nothing
    }

    @Override
    public void paymentAgentDidFailToConsumePointsWithError(PaymentAgent paymentAgent, StorePoints points, long amount, int error) {
        // nothing
    }

    @Override
    public void paymentAgentDidRegisterCoupon(PaymentAgent paymentAgent, StoreCoupon coupon, ArrayList<PaymentInvoice> invoices) {
        // nothing
    }

    @Override
    public void paymentAgentDidFailToRegisterCouponWithError(PaymentAgent paymentAgent, StoreCoupon coupon, int error) {
        // nothing
    }

    @Override
    public void paymentAgentDidExchangeCoupon(PaymentAgent paymentAgent, StoreCoupon coupon, ArrayList<PaymentInvoice> invoices) {
        // nothing
    }

    @Override
    public void paymentAgentDidFailToExchangeCouponWithError(PaymentAgent paymentAgent, StoreCoupon coupon, int error) {
        // nothing
    }

    @Override
    public void paymentAgentDidReceiveRewardForAd(PaymentAgent paymentAgent, StoreAd ad, ArrayList<PaymentInvoice> invoices) {
        // nothing
    }

    @Override
    public void paymentAgentDidFailToReceiveRewardForAdWithError(PaymentAgent paymentAgent, StoreAd ad, int error) {
        // nothing
    }

    @Override
    public void paymentAgentDidInquirePurchases(PaymentAgent paymentAgent, String filter, Range totalCount, ArrayList<ProductInvoice> invoices) {
        // nothing
    }

    @Override
    public void paymentAgentDidFailToInquirePurchasesWithError(PaymentAgent paymentAgent, String filter, Range totalCount, int error) {
        // nothing
    }

    @Override
    public void paymentAgentDidInquireCoupons(PaymentAgent paymentAgent, ArrayList<CouponInfo> coupons) {
        // On a reload, the list and the selection flags are cleared before the new batch is added,
        // so the first page replaces everything. The paging state is reset only while the view is
        // still alive.
        if (mReloadingData) {
            mCoupons.clear();
            mSelectedArray.clear();
            if (!destroyed()) resetMoreCells();
        }
        mCoupons.addAll(coupons);
        // Adds unselected flags to mSelectedArray through BKArrayList.addObjectForCount, with the
        // count taken from the list size after the append.
        BKArrayList.addObjectForCount(mSelectedArray, false, mCoupons.size());
        // Clears the loading flag before calling loadMoreCells, which lets the base class decide
        // whether to request another page.
        mLoadingCells = false;
        if (!destroyed()) loadMoreCells();
    }

    @Override
    public void paymentAgentDidFailToInquireCouponsWithError(PaymentAgent paymentAgent, int error) {
        mLoadingCells = false;
        String message = BKResources.getLocalizedString(R.string.msg_store_999, "요청을 완료할 수 없습니다.");
        alertMessageWithError(message, error);
    }

    @Override
    public void paymentAgentDidInquireMembershipForIdentifier(PaymentAgent paymentAgent, String identifier, MembershipInvoice invoice) {
        // nothing
    }

    @Override
    public void paymentAgentDidFailToInquireMembershipForIdentifierWithError(PaymentAgent paymentAgent, String identifier, int error) {
        // nothing
    }

    @Override
    public void paymentAgentDidInquireMemberships(PaymentAgent paymentAgent, ArrayList<MembershipInvoice> invoices) {
        // nothing
    }

    @Override
    public void paymentAgentDidFailToInquireMembershipsWithError(PaymentAgent paymentAgent, int error) {
        // nothing
    }

    @Override
    public void paymentAgentDidInquirePointsForIdentifier(PaymentAgent paymentAgent, String identifier, PointsInvoice invoice) {
        // nothing
    }

    @Override
    public void paymentAgentDidFailToInquirePointsForIdentifierWithError(PaymentAgent paymentAgent, String identifier, int error) {
        // nothing
    }

    @Override
    public void paymentAgentDidInquirePoints(PaymentAgent paymentAgent, ArrayList<PointsInvoice> invoices) {
        // nothing
    }

    @Override
    public void paymentAgentDidFailToInquirePointsWithError(PaymentAgent paymentAgent, int error) {
        // nothing
    }

    @Override
    public void paymentAgentDidInquireAdult(PaymentAgent paymentAgent, boolean adult) {
        // nothing
    }

    @Override
    public void paymentAgentDidFailToInquireAdultWithError(PaymentAgent paymentAgent, int error) {
        // nothing
    }

    @Override
    public void paymentAgentDidReceiveCurrentDate(PaymentAgent paymentAgent, Date date) {
        // nothing
    }

    @Override
    public void paymentAgentDidFailToReceiveCurrentDateWithError(PaymentAgent paymentAgent, int error) {
        // nothing
    }

    @Override
    public CloudSession getSessionForPaymentAgent(PaymentAgent paymentAgent) {
        return mMainCloud.getSession();
    }

    @Override
    public AppSettings getSettingsForPaymentAgent(PaymentAgent paymentAgent) {
        return mAppSettings;
    }
}
