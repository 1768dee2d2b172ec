/*
 * Adds paging and a completion handler to a JSON data request. It writes fields, paging token,
 * until and limit into the request parameters, and reads the cursor for the next page from the
 * response's paging.next URL. Subclasses choose the fields by overriding getFields.
 */
package net.jalsavo.papyrus.venders.facebook;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.StringUtils;

public class FacebookListRequest extends FacebookDataRequest
{
    // Properties
    private RunBlock mHandler;
    private String mPagingToken;
    private int mUntil;
    private int mLimit;
    // --

    public FacebookListRequest(RunBlock handler)
    {
        super();

        mHandler = handler;

        // Define fields
        ArrayList<String> fields = this.getFields();
        // getFields is called from the constructor, so a subclass's list is in the parameters from
        // the start. For example, id and message become fields=id,message; null adds no fields
        // parameter.
        if (fields != null) {
            String fieldsValue = StringUtils.joinValues(fields, ",");
            this.setValueForKey("fields", fieldsValue);
        }
    }

    public RunBlock getHandler() {
        return mHandler;
    }

    public void setPagingToken(String pagingToken) {
        mPagingToken = pagingToken;
        // A null token is stored in the field but adds no parameter.
        if (pagingToken != null)
            this.setValueForKey("__paging_token", pagingToken);
    }

    public String getPagingToken() {
        return mPagingToken;
    }

    public void setUntil(int until) {
        mUntil = until;
        // Zero or less leaves until out of the parameters. getNextUntil returns 0 when the
        // response has no until, so feeding that value back drops the parameter.
        if (until > 0)
            this.setValueForKey("until", until);
    }

    public int getUntil() {
        return mUntil;
    }

    public void setLimit(int limit) {
        mLimit = limit;
        // Likewise, a limit of zero or less sends no limit parameter.
        if (limit > 0)
            this.setValueForKey("limit", limit);
    }

    public int getLimit() {
        return mLimit;
    }

    // overridden by subclass
    public ArrayList<String> getFields()
    {
        return null;
    }

    public String getNextPagingToken()
    {
        String result = null;

        // Gives null when the response has no paging dictionary. For example, a next URL ending in
        // ?limit=25&until=1500&__paging_token=abc gives abc here and 1500 from getNextUntil.
        HashMap<String, Object> paging = BKHashMap.getDictionaryForKey(this.getDataDict(), "paging");
        String pagingToken = (paging != null) ? BKHashMap.getStringForKey(paging, "next", "") : null;

        if (pagingToken != null)
            result = BKString.searchStringWithPattern(pagingToken, "__paging_token=([^&]+)", 1);

        return result;
    }

    public int getNextUntil()
    {
        int result = 0;
        // 0 means that fb won't set "until" as url parameters
        HashMap<String, Object> paging = BKHashMap.getDictionaryForKey(this.getDataDict(), "paging");
        String next = (paging != null) ? BKHashMap.getStringForKey(paging, "next", "") : null;
        if (next != null) {
            String searchedPattern = BKString.searchStringWithPattern(next, "until=([^&]+)", 1);
            // The result stays 0 when the next URL has no until value.
            if(searchedPattern != null)
                result = BKString.getIntegerValue(searchedPattern);
        }

        return result;
    }
}
