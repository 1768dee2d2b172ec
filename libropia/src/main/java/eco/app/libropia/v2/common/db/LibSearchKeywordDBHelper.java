package eco.app.libropia.v2.common.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import eco.app.libropia.v2.lib.booksearch.model.LibBookSearchKeywordVO;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * 사용자가 입력한 검색 키워드를 관리한다.
 *
 */
public class LibSearchKeywordDBHelper extends SQLiteOpenHelper {

	private static String MANAGE_DB_NAME = "userSearchKeyword";
	private static final Integer DB_VERSION = 1;
	
	

	private SQLiteDatabase myDataBase;

	private Context context = null;

	/**
	 * Constructor Takes and keeps a reference of the passed context in order to
	 * access to the application assets and resources.
	 *
	 * @param context
	 */
	public LibSearchKeywordDBHelper(Context context) {
		super(context, MANAGE_DB_NAME, null, DB_VERSION);
		this.context = context;
	}

	/**
	 * 사용자가 입력한 검색 키워드 테이블을 생성한다.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// if not exists
		db.execSQL("CREATE TABLE if not exists USER_SEARCH_KEYWORD "
                + " (_id INTEGER PRIMARY KEY AUTOINCREMENT," + "KEYWORD TEXT,"
                + "DATE TEXT);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	/**
	 * 사용자가 검색한 키워드를 등록한다.
	 *
	 * @param keywordList 사용자가 검색한 검색 키워드
	 */
	public void insertKeyword(ArrayList<LibBookSearchKeywordVO> keywordList) {
		// 기존 데이터를 삭제하고 새로운 데이터를 넣어줌.
		this.removeAllData();

		// removeAllData runs in its own open/close before this transaction, so the deletion is not
		// rolled back together with the inserts.
		openDataBase();
		myDataBase.beginTransaction();
		
		for (int i = 0; i < keywordList.size(); i++) {
			LibBookSearchKeywordVO searchKeyword = keywordList.get(i);

			// Entries with a null keyword or null date are skipped silently. Keywords are stored
			// as given here, without the space removal done in updateKeyword.
			if (searchKeyword == null 
					|| searchKeyword.getKeyword() == null
					|| searchKeyword.getDateText() == null) {
				continue;
			}

			ContentValues initalValues = new ContentValues();
			initalValues.put("KEYWORD", searchKeyword.getKeyword());
			initalValues.put("DATE", searchKeyword.getDateText().trim());
			myDataBase.insert("USER_SEARCH_KEYWORD", null, initalValues);
		}

		myDataBase.setTransactionSuccessful();
		myDataBase.endTransaction();
		closeDataBase();
	}

	/**
	 * 사용자가 검색한 키워드를 수정한다.
	 *
	 * @param keyword  사용자가 검색한 검색 키워드
	 * @param dateText yyyy-MM-dd HH:mm:ss.S
	 */
	public void updateKeyword(String keyword, String dateText) {

		// 키워드 값의 공백 처리
		if (keyword != null) {
			// All spaces are removed, so "harry potter" and "harrypotter" share one row.
			keyword = keyword.replace(" ", "");
		}

		// 삽입할 지 수정할지 여부 체크
		openDataBase();
		String query = " SELECT  count(KEYWORD) as count "
                + " FROM USER_SEARCH_KEYWORD where KEYWORD=?";

		// A null keyword is bound as the text "null".
		Cursor cursor = myDataBase.rawQuery(query, new String[]{String.valueOf(keyword)});
		int count = 0;

		if (cursor != null && cursor.getCount() != 0) {
			cursor.moveToFirst();
			count = cursor.getInt(cursor.getColumnIndex("count"));
			cursor.close();
		}

		// This keeps one row per keyword: a new keyword is inserted, and a known one only has its
		// DATE refreshed.
		if (count < 1) {
			ContentValues initalValues = new ContentValues();
			initalValues.put("KEYWORD", keyword);
			// dateText must not be null, because trim is called on it in both branches.
			initalValues.put("DATE", dateText.trim());
			myDataBase.insert("USER_SEARCH_KEYWORD", null, initalValues);

		} else {
			ContentValues initalValues = new ContentValues();
			initalValues.put("DATE", dateText.trim());
			String whereClause = "KEYWORD=?";
			myDataBase.update("USER_SEARCH_KEYWORD", initalValues, whereClause,
					new String[]{String.valueOf(keyword)});
		}

		closeDataBase();
	}

	/**
	 * 사용자가 검색한 키워드 리스트를 가져온다.
	 *
	 * @return 사용자가 검색한 키워드 리스트
	 */
	public ArrayList<LibBookSearchKeywordVO> getKeywordList() {
		ArrayList<LibBookSearchKeywordVO> libList = new ArrayList<LibBookSearchKeywordVO>();

		openDataBase();
		// DATE is sorted as text, so the newest-first order holds only while stored dates are
		// year-first strings of equal width.
		String query = " SELECT  KEYWORD, DATE"
                + " FROM USER_SEARCH_KEYWORD order by DATE desc";

		Cursor cursor = myDataBase.rawQuery(query, null);

		if (cursor != null && cursor.getCount() != 0) {

			// The stored form is yyyy-MM-dd HH:mm:ss.S and the display form is MM-dd, which drops
			// the year and the time.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
			SimpleDateFormat displaySdf = new SimpleDateFormat("MM-dd");

			for (int i = 0; i < cursor.getCount(); i++) {
				cursor.moveToPosition(i);
				LibBookSearchKeywordVO lib = new LibBookSearchKeywordVO();
				lib.setKeyword(cursor.getString(cursor.getColumnIndex("KEYWORD")));

				String dateStr = cursor.getString(cursor.getColumnIndex("DATE"));
				if (dateStr != null) {
					// If parsing fails, dateStr keeps the stored text and that text is shown
					// unchanged.
					try {
						//년 데이터 빼주기 위함.
						Date date = sdf.parse(dateStr);
						dateStr = displaySdf.format(date);

					} catch (ParseException e) {
						new Date();

					}
				}
				lib.setDateText(dateStr);
				libList.add(lib);
			}

		}
		if (cursor != null) {
			cursor.close();
		}

		closeDataBase();

		return libList;
	}

	/**
	 * DB 데이터 하나 삭제하기 <br>
	 *
	 * @param keyword 검색 키워드
	 */
	public void removeData(String keyword) {
		openDataBase();

		myDataBase.delete("USER_SEARCH_KEYWORD", "KEYWORD=?",
                new String[]{String.valueOf(keyword)});

		closeDataBase();
	}

	/**
	 * DB의 모든 데이터 삭제함
	 *
	 */
	public void removeAllData() {
		openDataBase();

		// A null where clause deletes every row in the table.
		myDataBase.delete("USER_SEARCH_KEYWORD", null, null);

		closeDataBase();
	}

	/**
	 * DB를 오픈하는 메소드
	 */
	public void openDataBase() {
		myDataBase = getWritableDatabase();
	}

	/**
	 * DB를 닫는 메소드
	 */
	public void closeDataBase() {
		// This requires openDataBase to have run first, otherwise myDataBase is null.
		myDataBase.close();
	}

}
