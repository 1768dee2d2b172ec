/*
 * Builds a PUT request that deducts an amount from one points balance under the current user's
 * points path. It sends the amount negated, together with the target points identifier, as a
 * single-element "points" array.
 */
package net.jalsavo.papyrus.payment;

import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.store.StorePoints;

public class JalsavoPaymentConsumeRequest extends JalsavoPaymentDataRequest {

    /*******************************************************
     * 프로퍼티
     *******************************************************/

    private StorePoints mPoints;
    private long mAmount;

    /*******************************************************
     * 생성자
     *******************************************************/

    public JalsavoPaymentConsumeRequest(StorePoints points, long amount) {
        mPoints = points;
        mAmount = amount;

        HashMap<String,Object> pointsDict = new HashMap<>();
        HashMap<String,Object> pointsInfo = new HashMap<>();
        // Negated so the server receives a deduction: an amount of 300 is sent as -300, giving a
        // body like {"points":[{"points_id":id,"points_info":{"amount":-300}}]}.
        pointsInfo.put("amount", -amount);
        pointsDict.put("points_id", points.getIdentifier());
        pointsDict.put("points_info", pointsInfo);

        setValueForKey("points", BKArrayList.getArrayWithObjects(new HashMap[]{pointsDict}));
    }

    /*******************************************************
     * 인스턴스 메소드
     *******************************************************/

    public StorePoints getPoints() {
        return mPoints;
    }

    public long getAmount() {
        return mAmount;
    }

    /*******************************************************
     * 가상 메소드
     *******************************************************/

    @Override
    public String getPathForURL() {
        // For a session user "u1" the path is "u1/points"; without a session it is
        // "anonymous/points".
        return String.format("%s/points", getUserID());
    }

    @Override
    public String getHttpMethod() {
        return "PUT";
    }
}
