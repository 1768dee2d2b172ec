/*
 * Holds the state of one file transfer rather than a JSON exchange. It tracks the destination
 * path, a temporary path and an open output stream, plus the expected size, the bytes received so
 * far and whether the download has begun. All of these are set and read by code elsewhere through
 * plain accessors. Only setFilename and isRemoteTransfer derive anything.
 */
package net.jalsavo.papyrus.cloud;

import java.io.OutputStream;
import java.util.ArrayList;

import net.jalsavo.papyrus.basekit.BKString;

public class CloudFileRequest extends CloudRequest {
    private String mTransferType;
    private String mPath;
    private String mTransferScheme;
    /**
     * getRemoteURL returns this live list, so callers fill it in place; it starts empty, never
     * null.
     */
    private ArrayList<Byte> mRemoteURL;
    private String mTempPath;
    private OutputStream mFileStream;
    private long mFileSize;
    private long mReceivedSize;
    private boolean mDownloadStarted;

    public CloudFileRequest()
    {
        mRemoteURL = new ArrayList<Byte>();
    }

    public void setTransferType(final String transferType)
    {
        mTransferType = transferType;
    }

    public String getTransferType()
    {
        return mTransferType;
    }

    public ArrayList<Byte> getRemoteURL()
    {
        return mRemoteURL;
    }

    public void setPath(final String path)
    {
        mPath = path;
    }

    public String getPath()
    {
        return mPath;
    }

    public void setTempPath(final String tempPath)
    {
        mTempPath = tempPath;
    }

    public String getTempPath()
    {
        return mTempPath;
    }

    public void setFileStream(final OutputStream fileStream)
    {
        mFileStream = fileStream;
    }

    public OutputStream getFileStream()
    {
        return mFileStream;
    }

    public void setFileSize(final long fileSize)
    {
        mFileSize = fileSize;
    }

    public long getFileSize()
    {
        return mFileSize;
    }

    public void setReceivedSize(final long receivedSize)
    {
        mReceivedSize = receivedSize;
    }

    public long getReceivedSize()
    {
        return mReceivedSize;
    }

    public void setDownloadStarted(final boolean downloadStarted)
    {
        mDownloadStarted = downloadStarted;
    }

    public boolean isDownloadStarted()
    {
        return mDownloadStarted;
    }

    /**
     * Keeps the directory part of the current mPath and joins the new filename to it through
     * BKString. It therefore depends on setPath having been called first.
     */
    public void setFilename(final String filename)
    {
        String dirname = BKString.getStringByDeletingLastPathComponent(mPath);
        mPath = BKString.getStringByAppendingPathComponent(dirname,filename);
    }

    public boolean isRemoteTransfer()
    {
        // A null or unset type counts as not remote, and the match is exact and case-sensitive, so
        // "Remote" is not remote.
        return (mTransferType != null && mTransferType.equals("remote") );
    }
}
