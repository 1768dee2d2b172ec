/*
 * Holds the state of one file transfer on top of StoreRequest: the destination and temporary
 * paths, the open output stream, the total and received sizes, and whether the download has begun.
 * Fields are only stored and returned here, and the code that drives the request sets and reads
 * them. Subclasses pick the endpoint.
 */
package net.jalsavo.papyrus.store;

import java.io.OutputStream;
import java.util.ArrayList;

import net.jalsavo.papyrus.basekit.BKString;

public class StoreFileRequest extends StoreRequest {

	private String mTransferType;
	/**
	 * Starts as an empty list rather than null, and the getter returns this same list, so callers
	 * fill it in place.
	 */
	private ArrayList<Byte> mRemoteURL = new ArrayList<Byte>();
	private String mPath;
	private String mTempPath;
	private OutputStream mFileStream;
	private long mFileSize;
	private long mReceivedSize;
	private boolean mDownloadStarted;

	public StoreFileRequest() {
	}
	
	public void setTransferType(String transferType) {
		mTransferType = transferType;
	}
	
	public String getTransferType() {
		return mTransferType;
	}
	
	public ArrayList<Byte> getRemoteURL() {
		return mRemoteURL;
	}
	
	public void setPath(String path) {
		mPath = path;
	}

	public String getPath() {
		return mPath;
	}

	public void setTempPath(String tempPath) {
		mTempPath = tempPath;
	}

	public String getTempPath() {
		return mTempPath;
	}

	public void setFileStream(OutputStream fileStream) {
		mFileStream = fileStream;
	}
	
	public OutputStream getFileStream() {
		return mFileStream;
	}

	public void setFileSize(long fileSize) {
		mFileSize = fileSize;
	}
	
	public long getFileSize() {
		return mFileSize;
	}
	
	public void setReceivedSize(long receivedSize) {
		mReceivedSize = receivedSize;
	}
	
	public long getReceivedSize() {
		return mReceivedSize;
	}
	
	public void setDownloadStarted(boolean downloadStarted) {
		mDownloadStarted = downloadStarted;
	}
	
	public boolean isDownloadStarted() {
		return mDownloadStarted;
	}
	
	public void setFilename(String filename) {
		// 既存のパスからファイル名だけを置き換える.
		String basePath = BKString.getStringByDeletingLastPathComponent(mPath);
		mPath = BKString.getStringByAppendingPathComponent(basePath, filename);
	}
	
	public boolean isRemoteTransfer() {
		// Only the exact, case-sensitive string "remote" counts; a null or any other transfer type
		// is not remote.
		return (mTransferType != null) && (mTransferType.equals("remote"));
	}
}
