/*
 * Describes a GET list request for a page's posts at "<page>/posts" that asks for the id, type,
 * created_time, message, story and source fields.
 */
package net.jalsavo.papyrus.venders.facebook;

import java.util.ArrayList;

import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.RunBlock;

public class PagePostsRequest extends FacebookListRequest {

    private String mPage;

    public PagePostsRequest(RunBlock runBlock)
    {
        super(runBlock);
    }

    public void setPage(String page)
    {
        mPage = page;
    }

    public String getPage()
    {
        return mPage;
    }

    @Override
    public String getPathForURL()
    {
        // setPage must be called first; an unset page formats as "null/posts".
        return String.format("%s/posts", mPage);
    }

    @Override
    public String getHttpMethod()
    {
        return "GET";
    }

    @Override
    public ArrayList<String> getFields()
    {
        // Field names the response is asked to include for each post.
        return BKArrayList.getArrayWithObjects(new String[] { "id", "type", "created_time", "message", "story", "source" });
    }
}
