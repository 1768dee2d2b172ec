/*
 * Describes a GET list request for a post's attachments at "<post>/attachments"; unlike the posts
 * request, it names no fields.
 */
package net.jalsavo.papyrus.venders.facebook;

import net.jalsavo.papyrus.basekit.RunBlock;

public class PostAttachmentsRequest extends FacebookListRequest {

    private String mPost;

    public PostAttachmentsRequest(RunBlock runBlock)
    {
        super(runBlock);
    }

    public void setPost(String post)
    {
        mPost = post;
    }

    public String getPost()
    {
        return mPost;
    }

    @Override
    public String getPathForURL()
    {
        // setPost must be called first; an unset post formats as "null/attachments".
        return String.format("%s/attachments", mPost);
    }

    @Override
    public String getHttpMethod()
    {
        return "GET";
    }
}
