/*
 * Wraps a product dictionary from the payment server and answers questions about its title, type,
 * description and price. Each product holds a "payments" list of payment options. Price lookups
 * pick the option whose points_id matches the requested points, fall back to the first option, and
 * format the price either as a points amount or in won.
 */
package net.jalsavo.papyrus.payment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKHashMap;

public class JalsavoProduct extends PaymentProduct {

    /*******************************************************
     * 인스턴스 변수
     *******************************************************/

    protected HashMap<String,Object> mDataDict;

    /*******************************************************
     * 생성자
     *******************************************************/

    public JalsavoProduct(HashMap<String,Object> dataDict) {
        // The product identifier comes from the dictionary's product_id entry and is passed to
        // PaymentProduct.
        super(BKHashMap.getStringForKey(dataDict, "product_id"));
        // The dictionary is kept, not copied, and every getter reads from it on demand.
        mDataDict = dataDict;
    }

    /*******************************************************
     * 가상 메소드
     *******************************************************/

    @Override
    public String getType() {
        return BKHashMap.getStringForKey(mDataDict, "type");
    }

    @Override
    public String getTitle() {
        return BKHashMap.getStringForKey(mDataDict, "title");
    }

    @Override
    public String getDescription() {
        return BKHashMap.getStringForKey(mDataDict, "description");
    }

    @Override
    public String getPriceForPoints(String pointIdentifier) {
        String priceLabel;
        HashMap<String,Object> payment = getPaymentForPoints(pointIdentifier);
        Number price = BKHashMap.getNumberForKey(payment, "price");
        // A missing price counts as zero, so the label reads "0" followed by the unit.
        if (price == null) price = 0;
        String paymentType = BKHashMap.getStringForKey(payment, "payment_type");
        // Only payment_type "points" uses the points name as the unit; every other type is labeled
        // in won. For price 12000 and points name "P" the label is "12,000P", and for a non-points
        // type it is "12,000원".
        if (paymentType.equals("points")) {
            String pointsName = BKHashMap.getStringForKey(payment, "points_name");
            // %,.0f rounds to a whole number and groups thousands according to the default locale.
            priceLabel = String.format("%,.0f%s", price.floatValue(), pointsName);
        } else {
            priceLabel = String.format("%,.0f원", price.floatValue());
        }
        return priceLabel;
    }

    @Override
    public float getRawPriceForPoints(String pointIdentifier) {
        float priceValue;
        HashMap<String,Object> payment = getPaymentForPoints(pointIdentifier);
        Number price = BKHashMap.getNumberForKey(payment, "price");
        priceValue = (price != null) ? price.floatValue() : 0.0f;
        return priceValue;
    }

    /**
     * Uses the same matching and fallback as the price methods.
     */
    public String getPaymentTypeForPoints(String pointIdentifier) {
        HashMap<String,Object> payment = getPaymentForPoints(pointIdentifier);
        return BKHashMap.getStringForKey(payment, "payment_type");
    }

    public String getPointsNameForPoints(String pointIdentifier) {
        HashMap<String,Object> payment = getPaymentForPoints(pointIdentifier);
        return BKHashMap.getStringForKey(payment, "points_name");
    }

    /*******************************************************
     * 비공개 메소드
     *******************************************************/

    // 일치하는 포인트 결제가 없으면 첫 번째 결제 정보를 사용한다.
    private HashMap<String,Object> getPaymentForPoints(String pointIdentifier) {
        HashMap<String,Object> payment = null;
        ArrayList<HashMap<String,Object>> payments = BKHashMap.getArrayForKey(mDataDict, "payments");
        // A null identifier skips matching and goes straight to the first payment.
        if (pointIdentifier != null) {
            Iterator<HashMap<String,Object>> iter = payments.iterator();
            while (iter.hasNext()) {
                HashMap<String,Object> item = iter.next();
                String pointsId = BKHashMap.getStringForKey(item, "points_id");
                // The first option whose points_id equals the identifier wins, and later
                // duplicates are ignored.
                if (pointIdentifier.equals(pointsId)) {
                    payment = item;
                    break;
                }
            }
        }
        if (payment == null) {
            payment = BKArrayList.getDictionaryAtIndex(payments, 0);
        }
        return payment;
    }
}
