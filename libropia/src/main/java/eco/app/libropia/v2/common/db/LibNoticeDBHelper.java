package eco.app.libropia.v2.common.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 도서관소식을 알리는 DB를 관리한다.
 *
 */
public class LibNoticeDBHelper extends SQLiteOpenHelper {

	private static String MANAGE_DB_NAME = "libNotice";
	private static final Integer DB_VERSION = 1;

	/**
	 * The date has day precision, so every write on the same calendar day stores the same string,
	 * in the device's default time zone.
	 */
	private final String DATE_FORMAT = "yyyyMMdd";

	private SQLiteDatabase myDataBase;

	private Context context = null;

	/**
	 * Constructor Takes and keeps a reference of the passed context in order to
	 * access to the application assets and resources.
	 *
	 * @param context
	 */
	public LibNoticeDBHelper(Context context) {
		super(context, MANAGE_DB_NAME, null, DB_VERSION);
		this.context = context;
	}

	/**
	 * 도서관소식을 알리는 테이블을 생성한다.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// if not exists
		db.execSQL("CREATE TABLE if not exists LIB_NOTICE_TBL "
                + " (_id INTEGER PRIMARY KEY AUTOINCREMENT," + "LIB_CODE TEXT,"
                + "TIME TEXT);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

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


	/**
	 * 도서관소식을 알리는 DB를 등록/수정 처리한다.
	 * @param libCode 도서관 코드
	 */
	public void insertLib(String libCode) {
		// This keeps at most one row per library code as long as all writes go through this
		// method. An existing row has its TIME refreshed, and a missing one is inserted.
		openDataBase();
		int count = 0;

		// 해당 도서관 코드의 데이터가 있는지 조회
		Cursor cursor = myDataBase.rawQuery(
				"select count(*) as count from LIB_NOTICE_TBL where LIB_CODE=?"
				, new String[]{String.valueOf(libCode)});
		if (cursor != null && cursor.getCount() != 0) {
			cursor.moveToFirst();
			count = cursor.getInt(cursor.getColumnIndex("count"));
			cursor.close();
		}
		// The connection is closed before update or insert, because each of them opens and closes
		// its own.
		closeDataBase();

		if (count > 0) {
			this.update(libCode);
		} else {
			this.insert(libCode);
		}

	}

	/**
	 * 도서관소식을 알리는 DB를 등록한다.
	 * @param libCode 도서관 코드
	 */
	public void insert(String libCode) {
		openDataBase();

		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
		String strTime = sdf.format(new Date());
		ContentValues initalValues = new ContentValues();
		initalValues.put("LIB_CODE", libCode);
		initalValues.put("TIME", strTime);
		myDataBase.insert("LIB_NOTICE_TBL", null, initalValues);

		closeDataBase();
	}

	/**
	 * 도서관소식을 알리는 DB를 수정한다.
	 * @param libCode 도서관 코드
	 */
	public void update(String libCode) {
		openDataBase();

		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
		String strTime = sdf.format(new Date());
		ContentValues initalValues = new ContentValues();
		initalValues.put("TIME", strTime);
		String whereClause = "LIB_CODE=?";
		myDataBase.update("LIB_NOTICE_TBL", initalValues, whereClause, new String[]{String.valueOf(libCode)});

		closeDataBase();
	}

	/**
	 * 도서관소식을 알리는 DB를 검색한다.
	 * @param libCode 도서관 코드
	 * @return 오늘 소식을 보여줄지 여부
	 */
	public boolean isShowMsg(String libCode) {
		// The message is shown by default: with no row, with an empty TIME, or with a TIME from
		// another day. Only a record stamped today suppresses it, and only the first row is read.
		boolean showMsg = true;
		openDataBase();

		String query = " SELECT  LIB_CODE, TIME "
                + " FROM LIB_NOTICE_TBL where LIB_CODE=?";

		Cursor cursor = myDataBase.rawQuery(query, new String[]{String.valueOf(libCode)});

		if (cursor != null && cursor.getCount() != 0) {
			cursor.moveToFirst();
			String lastTime = cursor.getString(cursor.getColumnIndex("TIME"));

			if (lastTime != null && lastTime.trim().length() != 0) {
				SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
				String nowTime = sdf.format(new Date());

				if (nowTime != null && lastTime.equals(nowTime)) {
					showMsg = false;
				}
			}
		}

		if (cursor != null) {
			cursor.close();
		}

		closeDataBase();

		return showMsg;

	}

	/**
	 * 도서관소식을 알리는 DB를 삭제한다.
	 * @param libCode
	 */
	public void removeLib(String libCode) {
		openDataBase();

		myDataBase.delete("LIB_NOTICE_TBL", "LIB_CODE=?", new String[]{String.valueOf(libCode)});

		closeDataBase();
	}

}
