/*
 * Adds per-download state to an article request: where the file goes, both its final and temporary
 * paths, the stream being written, the expected and received byte counts, and whether the transfer
 * has begun. Only plain accessors are defined here, so the code driving the download fills and
 * reads these fields itself.
 */
package net.jalsavo.papyrus.article;

import java.io.OutputStream;
import java.util.ArrayList;

public class ArticleFileRequest extends ArticleRequest
{
	private ArrayList<Byte> mRemoteURL = new ArrayList<Byte>();;
	private String mTransferType;
	private String mPath;
	private String mTempPath;
	private OutputStream mFileStream;
	private long mFileSize;
	private long mReceivedSize;
	private boolean mDownloadStarted;
	private String mTransferScheme;

	public ArticleFileRequest(String article)
	{
		super(article);
	}
	
	public void setTransferType(String transferType) {
		this.mTransferType = transferType;
	}
	
	public String getTransferType() {
		return this.mTransferType;
	}

    /**
     * Returns the live list rather than a copy, and there is no setter, so callers add the remote
     * URL bytes to this list directly.
     */
    public ArrayList<Byte> getRemoteURL() {
    	return mRemoteURL;
    }
	
	public void setPath(String path) {
		this.mPath = path;
	}
	
	public String getPath() {
		return this.mPath;
	}
	
	public void setFilename(String filename) {
		// do nothing.
	}
	
	public void setTempPath(String tempPath) {
		this.mTempPath = tempPath;
	}
	
	public String getTempPath() {
		return this.mTempPath;
	}
	
	public void setFileStream(OutputStream fileStream) {
		this.mFileStream = fileStream;
	}
	
	public OutputStream getFileStream() {
		return this.mFileStream;
	};
	
    public void setFileSize(long fileSize) {
    	this.mFileSize = fileSize;
    }
    
    public long getFileSize() {
    	return this.mFileSize;
    }

    public void setReceivedSize(long receivedSize) {
    	this.mReceivedSize = receivedSize;
    }
    
    public long getReceivedSize() {
    	return this.mReceivedSize;
    }
    
    public void setDownloadStarted(boolean downloadStarted) {
    	this.mDownloadStarted = downloadStarted;
    }
    
    public boolean isDownloadStarted() {
    	return this.mDownloadStarted;
    }
    
	/**
	 * Only the exact, case-sensitive value "remote" counts; a null or any other transfer type is
	 * treated as non-remote.
	 */
	public boolean isRemoteTransfer() {
		return (this.mTransferType != null && this.mTransferType.equals("remote"));
	}
}
