/*
 * Builds the e-book list for the user's library by joining a list fetched from the server with
 * rows of the local download database and files in storage, and keeps those three in step.
 * getEbookList fetches through MyLibData, can poll until a returned book is gone, and on its first
 * successful fetch for this instance runs cleanup passes over expired rows, rows the server no
 * longer lists, rows whose file vanished and files with no row. It then appends books found only
 * locally and marks server entries as downloaded from their database rows. Each list method opens
 * the database at its start and closes it before returning.
 */
package eco.app.libropia.v2.mylib.data;

import android.app.Activity;
import android.database.Cursor;

import eco.app.libropia.v2.R;
import eco.app.libropia.v2.common.db.EBookDBHelper;
import eco.app.libropia.v2.common.util.LibropiaLog;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.ebook.download.FileManager;
import eco.app.libropia.v2.model.LibropiaDataVO;
import eco.app.libropia.v2.mylib.model.MyLibEbookVO;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import kr.co.welletro.eco_epub3_module.Helper.DatabaseHelper;

/**
 * Instances keep state across calls: cleanup runs once, and the last fetch outcome stays readable
 * through isNetworkSuccess().
 */
public class MyEbookData {

	private Activity activity = null;
	private EBookDBHelper ebookHelper = null;
	private DatabaseHelper databaseHelper = null;
	/**
	 * True until the first successful fetch runs the cleanup passes, then false, so later calls on
	 * the same instance skip them.
	 */
	private boolean checkDataFlag = true;
	private int totalCount = 0;
	/**
	 * Starts true and is set false only when the fetch returns nothing or reports a network
	 * failure; a result code other than "Y" leaves the earlier value in place.
	 */
	private boolean isNetworkSuccess = true;
	
	public MyEbookData(Activity activity) {
		this.activity = activity;
		this.ebookHelper = new EBookDBHelper(activity);
		// The reader module's database is kept in step with EBookDBHelper: rows removed here are
		// also removed there through deleteBook or clearBook.
		this.databaseHelper = DatabaseHelper.getInstance(activity.getApplicationContext());
	}

	/**
	 * When deletedUrl is given, polls until no entry's return link equals it, then works on the
	 * last response even if every try failed.
	 */
	public ArrayList<MyLibEbookVO> getEbookList(Activity activity, String myLibraryMainUrl, String deletedUrl) {
		ebookHelper.openDataBase();
		
		LibropiaDataVO libropiaData = null;
		if(deletedUrl != null) {
			// Poll until the returned book no longer appears in the list
			for(int i=0; i<20; i++) {
				// The sleep comes before each request, the first one included, so 20 tries wait at
				// least 10 seconds before the loop gives up.
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					LibropiaLog.show(e.getMessage());
				}
				libropiaData = MyLibData.getMyLibEbookList(activity, myLibraryMainUrl);
				if (libropiaData != null &&
						libropiaData.isNetworkSuccess() &&
						libropiaData.getResultCode() != null &&
						libropiaData.getResultCode().equals("Y") &&
						libropiaData.getContent() != null) {
					ArrayList<MyLibEbookVO> returnList = (ArrayList<MyLibEbookVO>) libropiaData.getContent();
					boolean isDeleted = true;
					for(int n=0; n<returnList.size(); n++) {
						if(returnList.get(n) != null &&
								returnList.get(n).getReturnLink()  != null &&
								returnList.get(n).getReturnLink().equals(deletedUrl)) {
							isDeleted = false;
							break;
						}
					}
					// One clean list is enough; a response that is null, failed or not "Y" does
					// not end the loop.
					if(isDeleted) break;
				}
			}
		} else {
			libropiaData = MyLibData.getMyLibEbookList(activity, myLibraryMainUrl);
		}
		ArrayList<MyLibEbookVO> myLibraryList = null;
		if (libropiaData != null &&
				libropiaData.isNetworkSuccess() &&
				libropiaData.getResultCode() != null &&
				libropiaData.getResultCode().equals("Y") &&
				libropiaData.getContent() != null) {
			isNetworkSuccess = true;
			myLibraryList = (ArrayList<MyLibEbookVO>) libropiaData.getContent();
			// Order matters: checkExpireBook and checkReturnBook drop rows, checkSqlite drops rows
			// whose file is missing, and checkSdFiles then removes stored files that no row counts
			// any more, first in the EPUB folder and then in the PDF folder.
			if(checkDataFlag) {
				checkExpireBook();
				checkReturnBook(myLibraryList);
				checkSqlite();
				checkSdFiles(null);
				checkSdFiles("PDF");						
				checkDataFlag = false;
			}
		} else{
			// A reachable server that answers with a code other than "Y" still gives an empty
			// server list, but the local books are then added in online mode.
			if (libropiaData == null || !libropiaData.isNetworkSuccess()) {
				isNetworkSuccess = false;
			}
			myLibraryList = new ArrayList<MyLibEbookVO>();
		}
				

		// Books downloaded locally are appended here. Offline, every row with a DRM other than
		// YES24 and an existing file is added with its own LIB_CODE; online, only LIBROPIA rows
		// with an existing file are added.
		Cursor mCursor2 = ebookHelper.getDownLoadedEbookList();
		if (mCursor2 != null) {
			for (int i = 0; i < mCursor2.getCount(); i++) {
				mCursor2.moveToPosition(i);
				String drmLicense = mCursor2.getString(mCursor2.getColumnIndex("DRM_INFO"));
				String drm = mCursor2.getString(mCursor2.getColumnIndex("DRM"));
				String libName = mCursor2.getString(mCursor2.getColumnIndex("LIB_NAME"));
				String fileName = mCursor2.getString(mCursor2.getColumnIndex("EPUB_FILE_NAME"));
				String libCode = mCursor2.getString(mCursor2.getColumnIndex("LIB_CODE"));
				String fileType = mCursor2.getString(mCursor2.getColumnIndex("FILE_TYPE"));
				
				if(!isNetworkSuccess) {
					if(drm != null && !drm.equals("YES24") && fileName != null) 
						{
							File f = new File(getFilePath(fileType), fileName);
							
							if(f != null && f.exists())
							{
								MyLibEbookVO myEbook = new MyLibEbookVO();
								myEbook.setDownloaded(true);
								
								if ( mCursor2.getString(mCursor2.getColumnIndex("EBOOK_COVER_IMAGE")) != null && mCursor2.getString(mCursor2.getColumnIndex("EBOOK_COVER_IMAGE")).trim().length() != 0 ) {
									myEbook.setThumbnail(mCursor2.getString(mCursor2.getColumnIndex("EBOOK_COVER_IMAGE")));
								}
								
								myEbook.setLibCode(libCode);
								
								myEbook.setLentKey(mCursor2.getString(mCursor2.getColumnIndex("BOOK_ID")));
								
								myEbook.setEbookLibName(libName);
								myEbook.setTitle(mCursor2.getString(mCursor2.getColumnIndex("TITLE")));
								
								myEbook.setSqlId(mCursor2.getString(mCursor2.getColumnIndex("_id")));
								myEbook.setComcode(drm);
								
								myEbook.setDownloadedFileName(fileName);
								
								myEbook.setDrmLicense(drmLicense);
								myEbook.setFileType(fileType);		
								myEbook.setId(mCursor2.getString(mCursor2.getColumnIndex("COMKEY")));
								myEbook.setIsbn(mCursor2.getString(mCursor2.getColumnIndex("ISBN")));
								myLibraryList.add(myEbook);
								
							}
						}
				} else {
					if(drm != null && drm.equals("LIBROPIA") && fileName != null) 
					{
					
						File f = new File(getFilePath(fileType), fileName);
					
						if(f != null && f.exists())
						{
							MyLibEbookVO myEbook = new MyLibEbookVO();
							myEbook.setDownloaded(true);
								
							if ( mCursor2.getString(mCursor2.getColumnIndex("EBOOK_COVER_IMAGE")) != null && mCursor2.getString(mCursor2.getColumnIndex("EBOOK_COVER_IMAGE")).trim().length() != 0 ) {
								myEbook.setThumbnail(mCursor2.getString(mCursor2.getColumnIndex("EBOOK_COVER_IMAGE")));
							}
								
							// Online LIBROPIA books get the fixed library code "000000" instead of
							// the row's LIB_CODE.
							myEbook.setLibCode("000000");
								
							myEbook.setLentKey(mCursor2.getString(mCursor2.getColumnIndex("BOOK_ID")));
							myEbook.setEbookLibName(libName);
							myEbook.setTitle(mCursor2.getString(mCursor2.getColumnIndex("TITLE")));
								
							myEbook.setSqlId(mCursor2.getString(mCursor2.getColumnIndex("_id")));
							myEbook.setComcode(drm);
								
							myEbook.setDownloadedFileName(fileName);
							myEbook.setDrmLicense(drmLicense);
							myEbook.setFileType(fileType);
							myEbook.setId(mCursor2.getString(mCursor2.getColumnIndex("COMKEY")));
							myEbook.setIsbn(mCursor2.getString(mCursor2.getColumnIndex("ISBN")));
							myLibraryList.add(myEbook);
								
						}
					}
				}
			}
			mCursor2.close();
		}

		// Marks every non-LIBROPIA entry that has a library name and lent key, including offline
		// rows added above, as downloaded only when a row matches and its file name is not blank.
		// No row or a blank name marks it not downloaded; a null cursor leaves the entry
		// unchanged.
		for (int i = 0; i < myLibraryList.size(); i++) {
			MyLibEbookVO myEbook = myLibraryList.get(i);
			if (myEbook != null
					&& myEbook.getComcode() != null 
					&& !myEbook.getComcode().equals("LIBROPIA")
					&& myEbook.getEbookLibName() != null 
					&& myEbook.getLentKey() != null) {

				Cursor c1 = ebookHelper.getDownLoadedEbook(myEbook.getEbookLibName(), myEbook.getLentKey());
				if (c1 != null) {
					if (c1.getCount() != 0) {
						c1.moveToFirst();
						String fileName = c1.getString(c1.getColumnIndex("EPUB_FILE_NAME"));
						String drmLicense = c1.getString(c1.getColumnIndex("DRM_INFO"));
						if (fileName != null && fileName.trim().length() != 0) {
							myEbook.setDownloaded(true);
							myEbook.setDownloadedFileName(fileName);
							myEbook.setDrmLicense(drmLicense);
						} else {
							myEbook.setDownloaded(false);
						}
					} else {
						myEbook.setDownloaded(false);
					}
					
					c1.close();
				}
			}
		}
		ebookHelper.closeDataBase();
		return myLibraryList;
	}

	/**
	 * Same download marking as above, without any fetch. The returned list is new, but it holds
	 * the same objects, so their flags change for the caller's list too. A null input returns null
	 * without opening the database.
	 */
	public ArrayList<MyLibEbookVO> getEbookList(
			ArrayList<MyLibEbookVO> myLibraryList) {
		ArrayList<MyLibEbookVO> returnList = null;
		
		if (myLibraryList == null) {
			returnList = null;
		} else {
			returnList = new ArrayList<MyLibEbookVO>();
			for (int i = 0; i < myLibraryList.size(); i++) {
				returnList.add(myLibraryList.get(i));
			}
		
			ebookHelper.openDataBase();
			// A list given by the caller counts as a successful fetch.
			isNetworkSuccess = true;
			int size = returnList.size();
			for (int i = 0; i < size; i++) {
				MyLibEbookVO myEbook = returnList.get(i);
				if (myEbook != null && myEbook.getComcode() != null && !myEbook.getComcode().equals("LIBROPIA") && myEbook.getEbookLibName() != null && myEbook.getLentKey() != null) {
					Cursor c1 = ebookHelper.getDownLoadedEbook(myEbook.getEbookLibName(), myEbook.getLentKey());
					if (c1 != null) {
						if (c1.getCount() != 0) {
							c1.moveToFirst();
							String fileName = c1.getString(c1
									.getColumnIndex("EPUB_FILE_NAME"));
							String drmLicense = c1.getString(c1
									.getColumnIndex("DRM_INFO"));
							if (fileName != null && fileName.trim().length() != 0) {
								myEbook.setDownloaded(true);
								myEbook.setDownloadedFileName(fileName);
								myEbook.setDrmLicense(drmLicense);
							} else {
								myEbook.setDownloaded(false);
							}
						} else {
							myEbook.setDownloaded(false);
						}
						
						c1.close();
					}
				}
			}
			ebookHelper.closeDataBase();
		}

		return returnList;
	}
	
	public void updateEbookDownStatic(String libCode)
	{
	}
	
	/**
	 * Deletes rows whose RETURN_DATE, read as yyyy-MM-dd HH:mm:ss in the default time zone, is at
	 * or before now; a date equal to the current time counts as expired because of the <= test.
	 * Blank or unparseable dates are skipped.
	 */
	private void checkExpireBook() {
		Cursor c = ebookHelper.getDownLoadedEbookList();
		if (c != null) {
			for (int i = 0; i < c.getCount(); i++) {
				c.moveToPosition(i);
				String strExpiredDate = c.getString(c.getColumnIndex("RETURN_DATE"));
				if(strExpiredDate == null || strExpiredDate.trim().length() == 0) continue;
				String fmt = "yyyy-MM-dd HH:mm:ss";
				Date expiredDate = null;
				try {
					expiredDate = new SimpleDateFormat(fmt).parse(strExpiredDate);
				} catch (ParseException e) {
					LibropiaLog.show(e.getMessage());
				}
				
				if(expiredDate != null) {
					long expireDate = expiredDate.getTime();
					long nowTime = System.currentTimeMillis();
					if (expireDate <= nowTime) {
						int bookDbSeq = c.getInt(c.getColumnIndex("_id"));
						// Only database rows are removed here; the book's file stays until
						// checkSdFiles finds no row for it.
						ebookHelper.delExpiredEbook(bookDbSeq);
						databaseHelper.deleteBook(c.getString(c.getColumnIndex("BOOK_ID")));
					}
				}
			}
			c.close();
		}
		
		
	}

	/**
	 * Drops rows whose file no longer exists. A row with a blank file name is kept, and a missing
	 * file with a blank _id keeps its row as well.
	 */
	private void checkSqlite() {
		Cursor c = ebookHelper.getDownLoadedEbookList();
		if(c != null) {
			if (c.getCount() != 0) {
				for (int i = 0; i < c.getCount(); i++) {
					c.moveToPosition(i);
					String fileName = c.getString(c.getColumnIndex("EPUB_FILE_NAME"));
					String sqlId = c.getString(c.getColumnIndex("_id"));
					String fileType = c.getString(c.getColumnIndex("FILE_TYPE"));
					String bookId = c.getString(c.getColumnIndex("BOOK_ID"));
					if(fileName == null || fileName.trim().length() == 0) continue;
					File f = new File(getFilePath(fileType), fileName);
					if(f == null || !f.exists()) {					
						if (sqlId != null && sqlId.trim().length()!=0) {
							ebookHelper.delEbookUsingId(sqlId);
							databaseHelper.deleteBook(bookId);
						}
					}
				}
			} else {
				// An empty or missing table removes both book folders entirely. For PDF that
				// folder is the app's external files directory itself, so everything under it
				// goes.
				File parent = new File(getFilePath(null));
				if (parent != null && parent.exists()) {
					FileManager.deleteFolder(parent);
				}
				// getFilePath matches "pdf" without regard to case, so this is the same folder as
				// "PDF".
				File parentPdf = new File(getFilePath("pdf"));
				if (parentPdf != null && parentPdf.exists()) {
					FileManager.deleteFolder(parentPdf);
				}
			}
			c.close();
		} else {
			File parent = new File(getFilePath(null));
			if (parent != null && parent.exists()) {
				FileManager.deleteFolder(parent);
			}
			File parentPdf = new File(getFilePath("pdf"));
			if (parentPdf != null && parentPdf.exists()) {
				FileManager.deleteFolder(parentPdf);
			}
		}
	}

	/**
	 * A null fileType checks the EPUB folder and "PDF" checks the PDF folder. If the folder is
	 * missing or empty, every row of that type is deleted, and for EPUB the reader module's books
	 * are cleared too. Otherwise each entry whose name has a count of zero, or whose count query
	 * returns null, is deleted.
	 */
	private void checkSdFiles(String fileType) {
		File parent = new File(getFilePath(fileType));
		if (parent != null && parent.exists()) {
			
			String[] files = parent.list();
			if(files == null || files.length == 0) {
				ebookHelper.delAllEbook(fileType);
				if(fileType == null) {
					databaseHelper.clearBook();
				}
				return;
			}
			
			for (int i = 0; i < files.length; i++) {				
				String ebookFileName = files[i];
				Cursor c = ebookHelper.getEbookCount(ebookFileName);
				if(c != null) {
					// Takes for granted that the count query yields exactly one row with a "count"
					// column.
					c.moveToFirst();			
					int count = c.getInt(c.getColumnIndex("count"));
					
					if (count == 0) {
						File f = new File(parent.getAbsolutePath(), ebookFileName);
						if (f.exists()) {
							FileManager.deleteFolder(f);
						}
					}
					c.close();
				} else {
					File f = new File(parent.getAbsolutePath(), ebookFileName);
					if (f.exists()) {
						FileManager.deleteFolder(f);
					}
				}				
			}
		} else {
			ebookHelper.delAllEbook(fileType);
			if(fileType == null) {
				databaseHelper.clearBook();
			}
		}
	}
	
	/**
	 * For each non-LIBROPIA row (DRM compared without case; null DRM is skipped), the row is kept
	 * only if the server list holds an entry with the same lent key and library name. Rows with a
	 * null library name or book id never match and are deleted.
	 */
	private void checkReturnBook(ArrayList<MyLibEbookVO> myLibraryList) {
		if (myLibraryList != null) {
			Cursor c = ebookHelper.getDownLoadedEbookList();
			if (c != null) {
				for (int i = 0; i < c.getCount(); i++) {
					c.moveToPosition(i);
					
					
					String platformType = c.getString(c
							.getColumnIndex("DRM"));
					
					String fileType = c.getString(c
							.getColumnIndex("FILE_TYPE"));
					
					if(platformType == null || platformType.equalsIgnoreCase("libropia")) continue;
					
					String libName = c.getString(c
							.getColumnIndex("LIB_NAME"));
					String bookId = c.getString(c
							.getColumnIndex("BOOK_ID"));
					boolean delFlag = true;
					
					if(libName == null || bookId == null) {
						delFlag = true;
					} else {
						for (int n = 0; n < myLibraryList.size(); n++) {
							MyLibEbookVO myEbook = myLibraryList
									.get(n);
							String tempBookId = myEbook.getLentKey();
							String tempLibName = myEbook.getEbookLibName();
							// Entries with no lent key or library name can never match, so the
							// search moves on to the next entry.
							if(tempBookId == null || tempLibName == null) {
								delFlag = true;
								continue;
							}
							if (bookId.equals(tempBookId) && libName.equals(tempLibName)) {
								delFlag = false;
								break;
							} else {
								delFlag = true;
							}
						}
					}
					
					if (delFlag) {
						String fileName = c.getString(c.getColumnIndex("EPUB_FILE_NAME"));
						boolean noFile = fileName == null || fileName.trim().length() == 0;
						File f = noFile ? null : new File(getFilePath(fileType), fileName);
						// Rows without a file name are removed directly. Other rows are removed only
						// if deleting the file succeeded, so a failed delete leaves the row for the next check.
						if(noFile || FileManager.deleteFolder(f)) {
							ebookHelper.delEbook(libName, bookId);
							databaseHelper.deleteBook(bookId);
						}
					}
				}
				c.close();
			}
		}
	}
	
	public int getTotalCount() {
		return totalCount;
	}

	public boolean isNetworkSuccess() {
		return isNetworkSuccess;
	}

	/**
	 * Returns a folder path ending in "/": "PDF" in any case maps to the app's external files
	 * directory, and anything else, null included, maps to the EPUB root plus the sdcard_dir_name
	 * folder.
	 */
	private String getFilePath(String fileType)
	{
		if ( fileType != null &&  fileType.equalsIgnoreCase("PDF")) {
			return activity.getExternalFilesDir(null).getAbsolutePath() + "/";
		}
		else {
			return LibropiaUtil.getEpubRootPath(activity) + "/" + activity.getResources().getString(R.string.sdcard_dir_name) + "/" ;
		}
	}
}
