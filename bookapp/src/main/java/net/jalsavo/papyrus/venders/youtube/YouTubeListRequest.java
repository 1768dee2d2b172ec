/*
 * Base for list calls. The constructor turns the identifiers into a comma-joined "id" parameter
 * and the part names into "part", and setters add paging and a limit. Once the response has been
 * built, getNextPagingToken reads nextPageToken from the parsed map so it can be passed to the
 * next request.
 */
package net.jalsavo.papyrus.venders.youtube;

import java.util.ArrayList;

import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.StringUtils;

public class YouTubeListRequest extends YouTubeDataRequest {
    private ArrayList<String> mIdentifiers;
    private RunBlock mHandler;
    private String mPagingToken;
    private int mLimit;

    public YouTubeListRequest(ArrayList<String> identifiers, RunBlock handler) {
        mIdentifiers = identifiers;
        mHandler = handler;

        // For example, identifiers ["a","b"] give id=a,b, and a null list sends no id.
        if (identifiers != null)
            setValueForKey("id", StringUtils.joinValues(identifiers, ","));

        // getPart runs before any subclass constructor body, so overrides must not depend on
        // subclass fields.
        ArrayList<String> part = getPart();

        if (part != null)
            setValueForKey("part", StringUtils.joinValues(part,  ","));
    }

    public ArrayList<String> getIdentifiers() {
        return mIdentifiers;
    }

    public RunBlock getHandler() {
        return mHandler;
    }

    /**
     * A null token leaves a pageToken parameter set earlier in place.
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
     * A limit of zero or less is kept in the field but adds no maxResults, leaving any earlier
     * value.
     */
    public void setLimit(int limit) {
        mLimit = limit;

        if (limit > 0)
            setValueForKey("maxResults", limit);
    }

    public int getLimit() {
        return mLimit;
    }

    public ArrayList<String> getPart() {
        return BKArrayList.getArrayWithObjects("id");
    }

    public String getNextPagingToken() {
        return BKHashMap.getStringForKey(getDataDict(), "nextPageToken");
    }
}
