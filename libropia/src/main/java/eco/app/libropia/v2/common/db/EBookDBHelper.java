/*
 * Stores downloaded e-book records and each book's saved reading data in SQLite, in two tables
 * linked by library name and book id. openDataBase must be called before any insert, query or
 * delete, since those methods use the handle it keeps in myDataBase. Inserting a book also adds
 * its setting row, and most deletes remove the matching rows from both tables. Query methods
 * return open cursors that the caller closes, while the getters that return a string close their
 * own cursor.
 */
package eco.app.libropia.v2.common.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class EBookDBHelper extends SQLiteOpenHelper{

		//DBHelper info
		private static String EBOOK_DB_NAME = "downloaded_ebook.sqlite";
		/**
		 * Raising this value makes the platform call onUpgrade with the installed version as
		 * oldVersion on the next open.
		 */
		private static final Integer DB_VERSION = 4;
		
		/**
		 * Null until openDataBase runs; every data method dereferences it, so calling one first
		 * throws a NullPointerException.
		 */
		private SQLiteDatabase myDataBase;

	    /**
	     * Constructor
	     * Takes and keeps a reference of the passed context in order to access to the application assets and resources.
	     * @param context
	     */
	    public EBookDBHelper(Context context) 
	    {
				//context, 디비명, 커서, 버전
	    	super(context, EBOOK_DB_NAME, null, DB_VERSION);
	    }	

	    @Override
	    public void onCreate(SQLiteDatabase db) {
	    	// Runs only when no database file exists yet, and already declares every column that
	    	// onUpgrade adds, so a fresh install skips the ALTER steps.
	    	db.execSQL("CREATE TABLE if not exists " + "DOWNLOADED_EBOOK_INFO_TBL" +
	    		      "  (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
	    		      "EPUB_FILE_NAME TEXT, " +
	    		      " RETURN_DATE TEXT, " +
	    		      " LIB_CODE TEXT, " +
	    		      " TITLE TEXT, " +
	    		      " LIB_NAME TEXT, " +
	    		      "EBOOK_COVER_IMAGE TEXT, " +
	    		      "BOOK_ID TEXT, " +
	    		      " COMKEY TEXT, " +
	    		      " ISBN TEXT, " +
	    		      " FILE_TYPE TEXT, " +
	    		      " DRM_INFO TEXT, " +
	    		      " DRM TEXT" +
	    		      "  );");

	    	// Holds the SAVE_DATA text for a book, found by LIB_NAME and BOOK_ID.
	    	db.execSQL("CREATE TABLE if not exists EBOOK_SETTING_TBL" +
								"  (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
								"SAVE_DATA TEXT," +
								" LIB_NAME TEXT," +
								" BOOK_ID TEXT" +
								"  );");
	    }
		
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			//업그레이드에 따른 DB 스키마 변경
			if(2 > oldVersion){
				//DRM 내부 정보를 담을 DRM_INFO 컬럼 추가
				db.execSQL("ALTER TABLE DOWNLOADED_EBOOK_INFO_TBL ADD COLUMN DRM_INFO TEXT");
			}

			// The version checks are separate ifs, not else-ifs, so the steps add up: an upgrade
			// from 1 adds DRM_INFO, then these three columns, then clears both tables; an upgrade
			// from 3 only clears.
			if (3 > oldVersion) {
				db.execSQL("ALTER TABLE DOWNLOADED_EBOOK_INFO_TBL ADD COLUMN COMKEY TEXT");
				db.execSQL("ALTER TABLE DOWNLOADED_EBOOK_INFO_TBL ADD COLUMN ISBN TEXT");
				db.execSQL("ALTER TABLE DOWNLOADED_EBOOK_INFO_TBL ADD COLUMN FILE_TYPE TEXT");
			}

			//scheme 변경에 따른 기존 데이터와의 호환문제가 있어서 우선 기존 데이터 삭제처리
			if(4 > oldVersion){
				// Rows are cleared after the ALTER steps, so the schema is complete before the
				// tables are emptied.
				db.delete("DOWNLOADED_EBOOK_INFO_TBL", null, null);
				db.delete("EBOOK_SETTING_TBL", null, null);
			}
		}

	    /**
	     * Open the Database For Writing
	     * @throws SQLException 
	     */
	    public void openDataBase() throws SQLException
	    {
			// The first call creates or upgrades the file, which runs onCreate or onUpgrade, and
			// it throws SQLException if the file cannot be opened.
			myDataBase = this.getWritableDatabase();
		}

	    public void closeDataBase()
	    {
			// The field is not reset, so openDataBase must be called again before the next data
			// call.
			if(myDataBase != null)
				myDataBase.close();
	    }

	    @Override
		public synchronized void close() 
		{
			if(myDataBase != null)
				myDataBase.close();
			// The held handle is closed first, then the helper's own.
			super.close();
		}
	   
	    
	    /**INSERTS**/
	    /**
	     * eBook 정보 저장
	     * @param ePubFileName
	     * @param returnDate
	     * @param title
	     * @param libName
	     * @param bookId
	     * @param drm
	     * @param fileCount
	     */
	    public long insertEbookData(String ePubFileName, 
	    		String returnDate, 
	    		String title, 
	    		String libName, 
	    		String bookId, 
	    		String drm, 
	    		int fileCount, 
	    		String imageUrl,
					String drmInfo,
					String comkey,
					String isbn,
					String fileType) {
	    	
	    	// LIB_CODE is not set here, so rows added by this method keep it NULL and the list
	    	// query returns null in that column.
	    	ContentValues initalValues = new ContentValues();

	    	initalValues.put("EPUB_FILE_NAME", ePubFileName);
	    	initalValues.put("RETURN_DATE", returnDate);
	    	initalValues.put("TITLE", title);
	    	initalValues.put("LIB_NAME", libName);
	    	initalValues.put("BOOK_ID", bookId);
	    	initalValues.put("DRM", drm);

	    	initalValues.put("EBOOK_COVER_IMAGE", imageUrl);
			initalValues.put("DRM_INFO", drmInfo);

			initalValues.put("COMKEY", comkey);
			initalValues.put("ISBN", isbn);
			initalValues.put("FILE_TYPE", fileType);

	    	// The platform insert returns the new row id, or -1 on failure, and that value is what
	    	// this method returns.
	    	long result = myDataBase.insert("DOWNLOADED_EBOOK_INFO_TBL", null, initalValues);

			//최초 다운로드 시에는 SAVE_DATA 정보가 없으므로 디폴트 인서트 처리
			ContentValues initalValues1 = new ContentValues();

			// The setting row is added even when the book insert returned -1. Its empty SAVE_DATA
			// gives updateSaveData a row to change, and makes getSaveData return "" rather than
			// null for a new download.
			initalValues1.put("BOOK_ID", bookId);
			initalValues1.put("SAVE_DATA", "");
			initalValues1.put("LIB_NAME", libName);

			myDataBase.insert("EBOOK_SETTING_TBL", null, initalValues1);

			return result;
	    }

	    /**SELECT**/
	    /**
	     * 다운받은 전자책의 정보들을 조회한다.
	     * @return
	     */
	    public Cursor getDownLoadedEbookList() {
			// Returns every book row with no filter or ordering.
			Cursor result = myDataBase.rawQuery("SELECT _id, EPUB_FILE_NAME, DRM_INFO, RETURN_DATE, " +
					"LIB_CODE, TITLE, LIB_NAME, BOOK_ID, ISBN, COMKEY, EBOOK_COVER_IMAGE, DRM, FILE_TYPE FROM DOWNLOADED_EBOOK_INFO_TBL", null);
			return result;
		}

	    public Cursor getDouwnLoadedEbookUsingFileName(String epubFileName) {
	    	Cursor result = myDataBase.rawQuery("SELECT _id, EPUB_FILE_NAME, DRM_INFO, RETURN_DATE, " +
					"LIB_CODE, TITLE, ISBN, COMKEY, LIB_NAME, BOOK_ID FROM DOWNLOADED_EBOOK_INFO_TBL where EPUB_FILE_NAME=?",
					new String[]{String.valueOf(epubFileName)});
			return result;
		}
	    
	    /**
	     * 다운받은 전자책의 정보들을 조회한다.
	     * @return
	     */
		public Cursor getDownLoadedEbookUsingId(String bookRowId) {
			Cursor result = myDataBase.rawQuery("SELECT _id, TITLE, EPUB_FILE_NAME, DRM_INFO, " +
					"BOOK_ID, ISBN, COMKEY FROM DOWNLOADED_EBOOK_INFO_TBL where _id=?",
					new String[]{String.valueOf(bookRowId)});
			return result;
		}

		/**
		 * 다운받은 전자책의 정보들을 조회한다.
		 * @return
		 */
		public Cursor getDownLoadedEbook(String currentLibName, String bookId) {
			// book_id matches the BOOK_ID column because SQLite column names ignore case.
			Cursor result = myDataBase.rawQuery("SELECT _id, TITLE, EPUB_FILE_NAME, DRM_INFO, " +
					"BOOK_ID, ISBN, COMKEY FROM DOWNLOADED_EBOOK_INFO_TBL where book_id=? AND LIB_NAME=?",
					new String[]{String.valueOf(bookId), String.valueOf(currentLibName)});
			return result;
		}

		/**
		 * 다운받은 전자책 수 조회
		 * @param ePubFileName
		 * @return
		 */
		public Cursor getEbookCount(String ePubFileName) {
			// The count query yields one row whose "count" column is 0 when no file name matches.
			Cursor result = myDataBase.rawQuery("SELECT count(_id) as count FROM DOWNLOADED_EBOOK_INFO_TBL where EPUB_FILE_NAME=?",
					new String[]{String.valueOf(ePubFileName)});
			
			return result;
		}

		/**
		 * Deletes the book rows and then the setting rows for the same library and book id pair.
		 */
		public void delEbook(String currentLibName, String bookId) {
			this.myDataBase.delete("DOWNLOADED_EBOOK_INFO_TBL", "book_id=? AND LIB_NAME=?",
					new String[]{String.valueOf(bookId), String.valueOf(currentLibName)});
			myDataBase.delete("EBOOK_SETTING_TBL", "book_id=? AND LIB_NAME=?",
					new String[]{String.valueOf(bookId), String.valueOf(currentLibName)});
		}

		/**
		 * 전자책 delete
		 * @param delNum
		 */
		public void delEbookUsingId(String delNum) {
			Cursor result = myDataBase.rawQuery("SELECT LIB_NAME, BOOK_ID FROM DOWNLOADED_EBOOK_INFO_TBL where _id=?",
					new String[]{String.valueOf(delNum)});

			String libName = null;
			String bookId = null;

			if(result != null)
			{
				result.moveToFirst();

				libName = result.getString(result.getColumnIndex("LIB_NAME"));
				bookId = result.getString(result.getColumnIndex("BOOK_ID"));
				result.close();
			}

			// The setting row is removed only when both looked-up values are non-blank, while the
			// book row is deleted by _id in every case.
			if(libName != null && libName.trim().length() != 0
					&& bookId != null && bookId.trim().length() != 0)
				myDataBase.delete("EBOOK_SETTING_TBL", "LIB_NAME=? and BOOK_ID=?", new String[]{libName, bookId});

			this.myDataBase.delete("DOWNLOADED_EBOOK_INFO_TBL", "_id=?", new String[]{String.valueOf(delNum)});
		}

		/**
		 * 전자책 delete using DB_ID()
		 * @param delNum
		 */
		public void delExpiredEbook(int delNum) {
			// Works like delEbookUsingId but takes an int id and builds it into the SQL text.
			Cursor result = myDataBase.rawQuery("SELECT LIB_NAME, BOOK_ID FROM DOWNLOADED_EBOOK_INFO_TBL where _id="+ delNum, null);

			String libName = null;
			String bookId = null;

			if(result != null)
			{
				result.moveToFirst();

				libName = result.getString(result.getColumnIndex("LIB_NAME"));
				bookId = result.getString(result.getColumnIndex("BOOK_ID"));
				result.close();
			}

			if(libName != null && libName.trim().length() != 0
					&& bookId != null && bookId.trim().length() != 0)
				myDataBase.delete("EBOOK_SETTING_TBL", "LIB_NAME=? and BOOK_ID=?", new String[]{libName, bookId});

			this.myDataBase.delete("DOWNLOADED_EBOOK_INFO_TBL", "_id=" + delNum, null);
		}
		
		/**
		 * 전자책 전체 delete
		 */
		public void delAllEbook() 
		{
			// Empties both tables with no condition.
			this.myDataBase.delete("DOWNLOADED_EBOOK_INFO_TBL", null, null);
			myDataBase.delete("EBOOK_SETTING_TBL", null, null);
		}

		public void delAllEbook(String fileType) {
			// String.valueOf turns a null fileType into the text "null". That matches only rows
			// holding that text, never SQL NULL.
			// Unless the type is "pdf" (any case), the setting rows of the books of this type are
			// cleared before those books are deleted.
			if(fileType == null || !fileType.equalsIgnoreCase("pdf"))
				myDataBase.delete("EBOOK_SETTING_TBL", "EXISTS (SELECT 1 FROM DOWNLOADED_EBOOK_INFO_TBL b WHERE b.LIB_NAME=EBOOK_SETTING_TBL.LIB_NAME AND b.BOOK_ID=EBOOK_SETTING_TBL.BOOK_ID AND b.FILE_TYPE=?)",
						new String[]{String.valueOf(fileType)});
			// Runs after the EXISTS delete, because that subquery finds matching setting rows
			// through these book rows, which must still exist.
			this.myDataBase.delete("DOWNLOADED_EBOOK_INFO_TBL", "FILE_TYPE=?", new String[]{String.valueOf(fileType)});
		}
		
		public void updateSaveData(String libName, String bookId, String readingData) {
			ContentValues initalValues = new ContentValues();

			initalValues.put("SAVE_DATA", readingData);

			// Changes every setting row for the pair; if none exists, nothing is stored.
			myDataBase.update("EBOOK_SETTING_TBL", initalValues, "LIB_NAME=? and BOOK_ID=?",
					new String[]{String.valueOf(libName), String.valueOf(bookId)});
		}

		public String getSaveData(String libName, String bookId) {
			String readingData = null;

			Cursor result = myDataBase.rawQuery("SELECT SAVE_DATA FROM EBOOK_SETTING_TBL where LIB_NAME=? and BOOK_ID=?",
					new String[]{String.valueOf(libName), String.valueOf(bookId)});

			if(result != null)
			{
				// Returns null when no setting row matches, and "" for a book whose data was never
				// saved.
				if(result.moveToFirst())
					readingData = result.getString(result.getColumnIndex("SAVE_DATA"));

				result.close();
			}

			return readingData;
		}

	public String getDrmLicense(String epubFileName) {
		String drmInfo = null;

		Cursor result = myDataBase.rawQuery("SELECT DRM_INFO FROM DOWNLOADED_EBOOK_INFO_TBL where EPUB_FILE_NAME=?",
				new String[]{String.valueOf(epubFileName)});

		if(result != null)
		{
			// Reads DRM_INFO from the first row that matches the file name.
			result.moveToFirst();

			drmInfo = result.getString(result.getColumnIndex("DRM_INFO"));

			result.close();
		}

		return drmInfo;
	}
}
