/*
 * Base for search calls over GET. The constructor puts the keyword in "q", the sort order in
 * "order" and the part names in "part", and it skips a null keyword or order. The paging and limit
 * setters add pageToken and maxResults. After buildData has run, getNextPagingToken reads
 * nextPageToken from the parsed response map.
 */
package net.jalsavo.papyrus.venders.youtube;

import java.util.ArrayList;

import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.StringUtils;

public class YouTubeSearchRequest extends YouTubeDataRequest {
    private String mKeyword;
    private String mOrder;
    private RunBlock mHandler;
    private String mPagingToken;
    private int mLimit;

    public YouTubeSearchRequest(String keyword, String order, RunBlock handler) {
        mKeyword = keyword;
        mOrder = order;
        mHandler = handler;

        if (mKeyword != null)
            setValueForKey("q", keyword);

        if (mOrder != null)
            setValueForKey("order", order);

        // getPart is called before subclass constructors finish, so overrides must return fixed
        // values. The default gives "id,snippet".
        setValueForKey("part", StringUtils.joinValues(getPart(),  ","));
    }

    public String getKeyword() {
        return mKeyword;
    }

    public String getOrder() {
        return mOrder;
    }

    public RunBlock getHandler() {
        return mHandler;
    }

    /**
     * A null token clears the field but leaves an earlier pageToken parameter in place.
     */
    public void setPagingToken(String token) {
        mPagingToken = token;

        if (mPagingToken != null)
            setValueForKey("pageToken", token);
    }

    public String getPagingToken() {
        return mPagingToken;
    }

    /**
     * A limit of zero or less is stored but sends no maxResults.
     */
    public void setLimit(int limit) {
        mLimit = limit;

        if (limit > 0)
            setValueForKey("maxResults", limit);
    }

    public int getLimit() {
        return mLimit;
    }

    public String getPathForURL() {
        return "search";
    }

    public String getHttpMethod() {
        return "GET";
    }

    public ArrayList<String> getPart() {
        return BKArrayList.getArrayWithObjects("id", "snippet");
    }

    public String getNextPagingToken() {
        return BKHashMap.getStringForKey(getDataDict(), "nextPageToken");
    }
}
