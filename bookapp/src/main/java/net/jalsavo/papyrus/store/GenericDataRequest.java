/*
 * Sends a POST to a fixed URI; the given post data is copied into the inherited parameter map so
 * it becomes the request body.
 */
package net.jalsavo.papyrus.store;

import android.net.Uri;

import java.util.HashMap;

public class GenericDataRequest extends StoreDataRequest
{
    private Uri mURL;
    private HashMap<String,Object> mPostData;

    public GenericDataRequest(Uri url, HashMap<String,Object> postData)
    {
        mURL = url;
        mPostData = postData;

        // A null postData throws NullPointerException here.
        for (String key : postData.keySet()) {
            setValueForKey(key, postData.get(key));
        }
    }

    public Uri getURL() {
        return mURL;
    }

    public HashMap<String,Object> getPostData() {
        return mPostData;
    }

    @Override
    public String getPathForURL()
    {
        return mURL.getPath();
    }

    /**
     * Returns the URI unchanged, so no base URL is joined and no query string is appended.
     */
    @Override
    public String getAbsoluteURL()
    {
        return mURL.toString();
    }

    @Override
    public String getHttpMethod()
    {
        return "POST";
    }
}
