/*
 * Keeps a set of display units, keyed by identifier, for an owning ShowcaseObjectView and answers
 * product and price queries over them. lock() opens a batch: removals are recorded instead of
 * applied, and query requests are held back. commit() applies the recorded removals and then runs
 * the held queries in order, so they see the settled set. A query maps display units to product
 * identifiers via a data key, asks the owner's main store for products, keeps those not yet
 * purchased, and can total their price. The helper's own steps are queued through the owner's
 * addOperation. Missing lists and price strings are delivered to RunBlock handlers on the main
 * thread.
 */
package net.jalsavo.storebase;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.payment.JalsavoProduct;
import net.jalsavo.papyrus.payment.PaymentProduct;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StorePoints;
import net.jalsavo.papyrus.store.StoreProduct;

public class ShowcasePurchasesHelper {

    private ShowcaseObjectView mOwner;
    /**
     * Current units by identifier. Adding a unit with an existing identifier replaces the stored
     * one.
     */
    protected HashMap<String, DisplayUnit> mDisplayUnits;
    /**
     * Removals recorded while locked; commit applies them.
     */
    protected HashMap<String, DisplayUnit> mDisplayUnitsToRemove;
    /**
     * Query blocks requested while locked, run in request order by commit.
     */
    protected ArrayList<Runnable> mDeferredHandlers;
    protected boolean mLocked;

    public ShowcasePurchasesHelper(ShowcaseObjectView owner) {
        mOwner = owner;
        mDisplayUnits = new HashMap<String, DisplayUnit>();
        mDisplayUnitsToRemove = new HashMap<String, DisplayUnit>();
        mDeferredHandlers = new ArrayList<Runnable>();
    }

    /**
     * Clearing here means removals recorded under an earlier lock that was never committed are
     * dropped.
     */
    public void lock() {
        mLocked = true;
        mDisplayUnitsToRemove.clear();
    }

    public void commit() {
        if (mLocked) {
            // Recorded removals are applied only if a lock was open. commit also works without a
            // lock and then just runs any deferred handlers.
            BKHashMap.removeObjectsForKeys(mDisplayUnits, mDisplayUnitsToRemove.keySet());
            mDisplayUnitsToRemove.clear();
        }
        mLocked = false;
        // The list is copied and cleared before running. A handler that locks again and queues a
        // query then adds to a fresh list, not the one being iterated.
        ArrayList<Runnable> handlers = new ArrayList<Runnable>(mDeferredHandlers);
        mDeferredHandlers.clear();
        for (Runnable handler : handlers) {
            handler.run();
        }
    }

    public void addDisplayUnit(DisplayUnit displayUnit) {
        // While locked, re-adding a unit marked for removal just cancels the removal. The stored
        // unit is kept and is not replaced by the new instance.
        if (mLocked && mDisplayUnitsToRemove.containsKey(displayUnit.getIdentifier())) {
            mDisplayUnitsToRemove.remove(displayUnit.getIdentifier());
        } else {
            mDisplayUnits.put(displayUnit.getIdentifier(), displayUnit);
        }
    }

    public void removeDisplayUnit(DisplayUnit displayUnit) {
        if (mLocked) {
            // While locked the removal is only recorded; otherwise it takes effect at once.
            mDisplayUnitsToRemove.put(displayUnit.getIdentifier(), displayUnit);
        } else {
            mDisplayUnits.remove(displayUnit.getIdentifier());
        }
    }

    public void removeAllDisplayUnits() {
        // Takes effect immediately, even while locked.
        mDisplayUnits.clear();
    }

    public void queryPriceForProductKeyWithHandler(final String productKey, final StorePoints points,
            final boolean force, final RunBlock handler) {
        // create block
        Runnable priceHandler = new Runnable() {
            @Override
            public void run() {
                // The unit set is snapshotted when the block runs, which is after commit if the
                // query was deferred. With no units the handler gets null.
                ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>(mDisplayUnits.values());
                if (displayUnits.size() <= 0) {
                    handler.run(null);
                    return;
                }

                ShowcasePurchasesHelper.this.queryProductListForDisplayUnitsWithHandler(displayUnits, productKey,
                        force, new RunBlock() {
                            @Override
                            public void run(Object _productList) {
                                ArrayList<StoreProduct> productList = (ArrayList<StoreProduct>) _productList;
                                // The list received here is the not-yet-purchased products. An
                                // empty list means everything is owned, and the handler gets null
                                // rather than a zero price.
                                if (productList.size() <= 0) {
                                    handler.run(null);
                                    return;
                                }

                                // query price for product list
                                ShowcasePurchasesHelper.this.queryPriceForProductListWithHandler(productList, points,
                                        new RunBlock() {
                                            @Override
                                            public void run(Object param) {
                                                String price = (String) param;

                                                // perform handler
                                                handler.run(price);
                                            }
                                        });
                            }
                        });
            }
        };

        // perform block
        if (mLocked) {
            // While locked the query waits for commit, so it prices the set as it stands after the
            // batch.
            mDeferredHandlers.add(priceHandler);
        } else {
            priceHandler.run();
        }
    }

    public void queryProductListForProductKeyWithHandler(final String productKey, final boolean force,
            final RunBlock handler) {
        // create block
        Runnable productsHandler = new Runnable() {
            @Override
            public void run() {
                // Unlike the price query, an empty set returns without ever calling the handler.
                ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>(mDisplayUnits.values());
                if (displayUnits.size() <= 0) {
                    return;
                }

                ShowcasePurchasesHelper.this.queryProductListForDisplayUnitsWithHandler(displayUnits, productKey,
                        force, new RunBlock() {
                            @Override
                            public void run(Object _productList) {
                                ArrayList<StoreProduct> productList = (ArrayList<StoreProduct>) _productList;

                                // perform handler
                                handler.run(productList);
                            }
                        });
            }
        };

        // perform block
        if (mLocked) {
            mDeferredHandlers.add(productsHandler);
        } else {
            productsHandler.run();
        }
    }

    /**
     * Runs as an owner operation and reports on the main thread, e.g. "1,500" followed by the
     * points name. If any product has no "jalsavo" payment product, or has the invalid one, the
     * handler is never called.
     */
    public void queryPriceForProductListWithHandler(final ArrayList<StoreProduct> productList,
            final StorePoints points, final RunBlock handler) {
        // create operation
        Runnable operation = new Runnable() {
            @Override
            public void run() {
                // calculate price
                String pointsIdentifier = null;
                String pointsName = null;
                double price = 0.0;
                // With no points given, a null points identifier is passed to the price and name
                // lookups.
                if (points != null) {
                    pointsIdentifier = points.getIdentifier();
                }

                for (StoreProduct product : productList) {
                    // get payment product
                    JalsavoProduct paymentProduct = (JalsavoProduct) product.getPaymentProductForStore("jalsavo");
                    if (paymentProduct == null || paymentProduct == PaymentProduct.getInvalidProduct()) {
                        return;
                    }

                    // calculate price
                    if (mOwner.containsItemsForProductInPurchasedProducts(product, true) == false) {
                        price += paymentProduct.getRawPriceForPoints(pointsIdentifier);
                    }
                    // The points name is overwritten on each pass, so the last product's name ends
                    // up in the string.
                    pointsName = paymentProduct.getPointsNameForPoints(pointsIdentifier);
                }

                // create price string
                final String finalPointsName = pointsName;
                // Example: two unpurchased products at 2.5 and 0.25 points give 2.75, formatted as
                // "2.75".
                String decimalString = ShowcasePurchasesHelper.this.getDecimalFromNumber(price);
                final String finalDecimalString = decimalString;

                // perform handler
                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        handler.run(String.format("%s%s", finalDecimalString, finalPointsName));
                    }
                });
            }
        };

        // add operation
        mOwner.addOperation(operation);
    }

    public void queryProductListForDisplayUnitsWithHandler(final ArrayList<DisplayUnit> displayUnits,
            final String productKey, final boolean force, final RunBlock handler) {
        // create operation
        Runnable operation = new Runnable() {
            @Override
            public void run() {
                // get product identifiers
                ArrayList<String> productIdentifiers = ShowcasePurchasesHelper.this.getProductIdentifiersForDisplayUnits(
                        displayUnits,
                        productKey);
                // With no usable identifiers the chain stops here, and the handler is never
                // called.
                if (productIdentifiers.size() <= 0) {
                    return;
                }

                // query product list for identifiers
                mOwner.getMainStore().queryProductListForIdentifiers(productIdentifiers, force, new RunBlock() {
                    @Override
                    public void run(Object _productList) {
                        final ArrayList<StoreProduct> productList = (ArrayList<StoreProduct>) _productList;

                        // query missing list for product list
                        ShowcasePurchasesHelper.this.queryMissingListForProductListWithHandler(productList, true,
                                new RunBlock() {
                                    @Override
                                    public void run(Object _missingList) {
                                        final ArrayList<StoreProduct> missingList = (ArrayList<StoreProduct>) _missingList;

                                        // perform handler
                                        handler.run(missingList);
                                    }
                                });
                    }
                });
            }
        };

        // add operation
        mOwner.addOperation(operation);
    }

    public void queryMissingListForProductListWithHandler(final ArrayList<StoreProduct> productList,
            final boolean allowsExpiry,
            final RunBlock handler) {
        // create operation
        Runnable operation = new Runnable() {
            @Override
            public void run() {
                // query missing list
                final ArrayList<StoreProduct> missingList = new ArrayList<StoreProduct>();
                for (StoreProduct product : productList) {
                    // A product is "missing" when the owner reports no purchased items for it,
                    // under the given expiry rule. Input order is kept.
                    if (mOwner.containsItemsForProductInPurchasedProducts(product, allowsExpiry) == false) {
                        missingList.add(product);
                    }
                }

                // perform handler
                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // perform handler
                        handler.run(missingList);
                    }
                });
            }
        };

        // add operation
        mOwner.addOperation(operation);
    }

    public ArrayList<String> getProductIdentifiersForDisplayUnits(ArrayList<DisplayUnit> displayUnits,
            String productKey) {
        // get product list
        ArrayList<String> productIdentifiers = new ArrayList<String>();
        // Units whose data lacks the key, or has an empty value, are skipped. Input order is kept
        // and duplicate identifiers are not removed.
        for (DisplayUnit displayUnit : displayUnits) {
            String productIdentifier = BKHashMap.getStringForKey(displayUnit.getDataDict(), productKey);
            if (productIdentifier != null && productIdentifier.length() > 0) {
                productIdentifiers.add(productIdentifier);
            }
        }

        return productIdentifiers;
    }

    //
    // MARK: - Formatter
    //

    private String getDecimalFromNumber(double number) {
        // Uses grouping separators, at least one integer digit and up to three decimals in the
        // default locale. For example, 1234.5 becomes "1,234.5", 2.0 becomes "2" and 0.25 becomes
        // "0.25".
        DecimalFormat format = new DecimalFormat("#,##0.###");
        return format.format(number);
    }

}
