/*
 * Fetches a StoreFile with a GET to the file's own URL, used exactly as given.
 */
package net.jalsavo.papyrus.store;

@SuppressWarnings("unused")
public class GenericFileRequest extends StoreFileRequest
{
    private StoreFile mFile;

    public GenericFileRequest(StoreFile file)
    {
        mFile = file;
    }

    public StoreFile getFile() {
        return mFile;
    }

    @Override
    public String getPathForURL()
    {
        return mFile.getURL().getPath();
    }

    /**
     * Skips base-URL joining: the whole file URL is the request URL.
     */
    @Override
    public String getAbsoluteURL()
    {
        return mFile.getURL().toString();
    }

    @Override
    public String getHttpMethod()
    {
        return "GET";
    }
}
