/*
 * Keeps the user's registered libraries in a local SQLite database: one row per library in
 * MY_LIB_INFO_TBL holds its credentials and service flags, and its menu entries sit in
 * MY_LIB_MENU_INFO_TBL, tied to it only by LIB_CODE. setSyncData fills both tables from synced
 * data and runs the library password, e-book password and user number through Cryptchar.encrypt,
 * and the getters pass non-blank stored values back through Cryptchar.decrypt. Every public data
 * method opens the shared myDataBase handle with openDataBase, does its work, and closes it with
 * closeDataBase before returning. removeLibData also clears the library's card through
 * LibCardListDBHelper, and getLibMainUserInfo adds login window data from LibDefaultDBHelper.
 */
package eco.app.libropia.v2.common.db;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import eco.app.libropia.v2.R;
import eco.app.libropia.v2.common.crypt.Cryptchar;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.lib.model.LibIconsVO;
import eco.app.libropia.v2.lib.model.LibInfoVO;
import eco.app.libropia.v2.lib.model.UserInfoVO;
import eco.app.libropia.v2.model.UserSyncDataVO;

import java.io.File;
import java.util.ArrayList;

/**
 * 도서관 정보 관리 DBHelper
 * 
 */
public class LibManageListDBHelper extends SQLiteOpenHelper {

	/**
	 * Database file name given to SQLiteOpenHelper, which creates or opens this file under the
	 * app's databases directory.
	 */
	private static String MANAGE_DB_NAME = "userLibInfo";
	/**
	 * Schema version: raising it makes SQLiteOpenHelper call onUpgrade with the old number, so
	 * each increase needs a matching oldVersion branch there. At 5, a fresh install gets every
	 * column from onCreate and never runs the ALTER statements.
	 */
	private static final Integer DB_VERSION = 5;
	/**
	 * Handle shared by all data methods; each openDataBase call reassigns it and closeDataBase
	 * closes it, so it is only usable between those two calls inside one method.
	 */
	private SQLiteDatabase myDataBase;
	/**
	 * Used for the file path in onCreate, shared data and string resources in getLibList(String),
	 * and to construct the card and default helpers.
	 */
	private Context context = null;

	/**
	 * Registers name and version with SQLiteOpenHelper; no database is opened until openDataBase
	 * calls getWritableDatabase.
	 */
	public LibManageListDBHelper(Context context) {
		super(context, MANAGE_DB_NAME, null, DB_VERSION);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs only when the database file does not yet exist, on the first getWritableDatabase
		// call. The info table already holds all four columns that onUpgrade adds, including
		// IS_ASSOC_MEMBER_YN with its 'N' default.
		db.execSQL("CREATE TABLE if not exists MY_LIB_INFO_TBL (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "LIB_CODE TEXT, "
				+ " LIB_NAME TEXT, "
				+ " LIB_ID TEXT, "
				+ " LIB_PW TEXT, "
				+ " LIB_USER_NO TEXT, TEMP_USER_NO TEXT, EBOOK_USER_ID TEXT, "
				+ " EBOOK_USER_PW TEXT, "
				+ " CERTIFY_YN TEXT DEFAULT 'N', "
				+ " CERTIFY_KIND_ID TEXT, "
				+ " BASE_LIRARY_YN TEXT, "
				+ " LIBRARYLATITUDE TEXT,"
				+ " LIBRARYLONGITUDE TEXT, "
				+ " IS_UNITED_YN TEXT, "
				+ " IS_JOIN_YN TEXT, "
				+ " IS_SEAT_SERVICE_YN TEXT,"
				+ " IS_EBOOK_SERVICE_YN TEXT,"
				+ " IS_WIFI_CERTIFY_USE_YN TEXT,"
				+ " IS_EBOOK_CERTIFY_USE_YN TEXT,"
				+ " IS_TEMP_CARD_USE_YN TEXT,"
				+ " IS_SMS_AUTH_USE_YN TEXT,"
				+ " IS_KYOBO_EBOOK_USE_YN TEXT,"
                + " IS_SEARCH_YN TEXT,"
                + " IS_SMART_LIB_YN TEXT,"
                + " IS_ASSOC_MEMBER_YN TEXT DEFAULT 'N'"
                + " );");

		// Menu rows carry no link to an info row other than the LIB_CODE text, so the delete
		// methods clear both tables by that code.
		db.execSQL("CREATE TABLE if not exists  MY_LIB_MENU_INFO_TBL (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "LIB_CODE TEXT, "
				+ " MENU_SEQ INTEGER, "
				+ " MENU_ID TEXT, "
				+ " DATA_LINKAGE_INFO TEXT, "
				+ " PAGE_LINK_PATH TEXT, "
				+ " LIBRARY_MENU_ICON_ID TEXT "
				+ " );");
		// 기존 library list DB 제거
		File workingDir = new File("/data/data/" + context.getPackageName() + "/databases/", "userLibList");
		
      	// Deletes a file named userLibList from the databases directory if present; because this
      	// sits in onCreate it runs once, when this database is first created.
      	if(workingDir.exists()) {
      		workingDir.delete();
      	}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Branches are cumulative, not else-if: an upgrade from version 2 to 5 runs the <3, <4 and
		// <5 branches and adds three columns in that order. Existing rows read NULL in each new
		// column unless a DEFAULT is given.
		if (oldVersion < 2) {
          db.execSQL("ALTER TABLE MY_LIB_INFO_TBL ADD COLUMN IS_SMS_AUTH_USE_YN TEXT");
        }
        if (oldVersion < 3) {
          db.execSQL("ALTER TABLE MY_LIB_INFO_TBL ADD COLUMN IS_KYOBO_EBOOK_USE_YN TEXT");
        }
        if (oldVersion < 4) {
          db.execSQL("ALTER TABLE MY_LIB_INFO_TBL ADD COLUMN IS_SMART_LIB_YN TEXT");
        }
        if (oldVersion < 5) {
          // Because the column is added with a constant default, SQLite shows 'N' for rows that
          // existed before this upgrade.
          db.execSQL("ALTER TABLE MY_LIB_INFO_TBL ADD COLUMN IS_ASSOC_MEMBER_YN TEXT DEFAULT 'N'");
        }
	}

	public void openDataBase() throws SQLException {
		// getWritableDatabase creates the file or runs onCreate or onUpgrade as needed, so the
		// first data call after a version change is where migration happens.
		myDataBase = getWritableDatabase();
	}

	public void closeDataBase() {
		// The null check covers a close before any open has set the field.
		if (myDataBase != null)
			myDataBase.close();
	}

	@Override
	public synchronized void close() {
		// Closes the field handle first, then lets SQLiteOpenHelper close its own reference.
		if (myDataBase != null)
			myDataBase.close();
		super.close();
	}

	/**
	 * 사용자 도서관 동기화 정보 저장
	 *
	 * @param activity
	 * @param list
	 */
	public void setSyncData(Activity activity, ArrayList<UserSyncDataVO> list) {
		// Entries lacking a library name, code or certify kind are skipped without error. Each
		// other entry is written in its own transaction, so one library's info row and its menu
		// rows are committed together. No existing row is checked, so syncing a library already
		// stored adds a second row with the same LIB_CODE.
		openDataBase();

		for (int i = 0; i < list.size(); i++) {
			UserSyncDataVO userData = list.get(i);
			if(userData.getLibName() == null || userData.getLibCode() == null || userData.getCertifyKindId() == null) continue;

			myDataBase.beginTransaction();

			String libPw = userData.getLibPw();
			String ebookPw = userData.getEbookUserPw();
			String libNo = userData.getLibUserNo();
			// Only non-blank values are encrypted: null stays null and a blank value such as "  "
			// is stored unchanged, which is why the getters apply the same non-blank test before
			// decrypting.
			if(libPw != null && libPw.trim().length() != 0)
				libPw = Cryptchar.encrypt(LibropiaUtil.getUserId(activity, true, false), userData.getLibPw());
			if(ebookPw != null && ebookPw.trim().length() != 0)
				ebookPw = Cryptchar.encrypt(LibropiaUtil.getUserId(activity, true, false),userData.getEbookUserPw());
			if(libNo != null && libNo.trim().length() != 0)
				libNo = Cryptchar.encrypt(LibropiaUtil.getUserId(activity, true, false),userData.getLibUserNo());


			ContentValues initalValues = new ContentValues();
			initalValues.put("LIB_NAME", userData.getLibName());														// 도서관 명
			// The code is trimmed before storing, e.g. " 0123 " becomes "0123", so every
			// LIB_CODE=? lookup must pass the trimmed form to match.
			initalValues.put("LIB_CODE", userData.getLibCode().trim()); 											//도서관 코드
			initalValues.put("LIB_ID", userData.getLibId());																	// 도서관 사용자 아이디
			initalValues.put("LIB_PW", libPw);														// 도서관 사용자 비밀번호(암호화)
			initalValues.put("EBOOK_USER_ID", userData.getEbookUserId());													// 전자책 이용 아이디
			initalValues.put("EBOOK_USER_PW", ebookPw);												// 전자책 이용 비밀번호(암호화)
			initalValues.put("LIB_USER_NO", libNo);											// 도서관 이용자번호(암호화)
			initalValues.put("CERTIFY_YN", userData.getCertifyYn());
			initalValues.put("CERTIFY_KIND_ID", userData.getCertifyKindId());
			initalValues.put("BASE_LIRARY_YN", userData.getBaseLibraryYn());		//기본 도서관 여부
			initalValues.put("LIBRARYLATITUDE", userData.getLibLatitude());
			initalValues.put("LIBRARYLONGITUDE", userData.getLibLongitude());
			initalValues.put("IS_UNITED_YN", userData.getIsUnitedYn());									//통합회원제 여부
			initalValues.put("IS_JOIN_YN", userData.getIsJoinYn());										//회원통합여부 [회원가입여부로 사용] - agree_yn
			initalValues.put("IS_SEAT_SERVICE_YN", userData.getIsSeatServiceYn());
			initalValues.put("IS_EBOOK_SERVICE_YN", userData.getIsEbookServiceYn());
			initalValues.put("IS_SEARCH_YN", userData.getIsSearchYn());
			initalValues.put("IS_WIFI_CERTIFY_USE_YN", userData.getIsWifiCertifyYn());
			initalValues.put("IS_EBOOK_CERTIFY_USE_YN", userData.getIsEbookCertifyYn());
			initalValues.put("IS_TEMP_CARD_USE_YN", userData.getIsTempCardUseYn());
			initalValues.put("IS_SMS_AUTH_USE_YN", userData.getIsSmsAuthUseYn());
			initalValues.put("IS_KYOBO_EBOOK_USE_YN", userData.getIsKyoboEbookUseYn());
            initalValues.put("IS_SMART_LIB_YN", userData.getIsSmartLibYn());
            initalValues.put("IS_ASSOC_MEMBER_YN", userData.getIsAssocMemberUseYn());
			myDataBase.insert("MY_LIB_INFO_TBL", null, initalValues);


			// A null icon list writes only the info row. Menu rows get the same trimmed code so
			// the joins in getLibMainUserInfo and getLibInfoUrl find them.
			if(userData.getLibIconList() != null) {
				ArrayList<LibIconsVO> iconList = userData.getLibIconList();
				for (int m = 0; m < iconList.size(); m++) {
					LibIconsVO icon = iconList.get(m);
					ContentValues initalValues2 = new ContentValues();
					initalValues2.put("LIB_CODE", userData.getLibCode().trim());
					initalValues2.put("MENU_SEQ", icon.getMenuSeq());
					initalValues2.put("MENU_ID", icon.getMenuId());
					initalValues2.put("DATA_LINKAGE_INFO", icon.getDataLinkageInfo());
					initalValues2.put("PAGE_LINK_PATH", icon.getPageLinkPath());
					initalValues2.put("LIBRARY_MENU_ICON_ID", icon.getMenuIconId());
					myDataBase.insert("MY_LIB_MENU_INFO_TBL", null, initalValues2);
				}
			}
			// Marks this entry's inserts for commit; endTransaction then commits them as one unit.
			myDataBase.setTransactionSuccessful();
			myDataBase.endTransaction();
		}
		closeDataBase();
	}
	/**
	 * 도서관 사용자 정보 update
	 * 
	 * @param activity
	 * @param libCode
	 * @param userId
	 * @param userPw
	 * @param ebookId
	 * @param ebookPw
	 * @param libUserNo
	 * @param certifyYN
	 */
	public void updateLibData(Activity activity, String libCode, String userId,
			String userPw, String ebookId, String ebookPw, String libUserNo,  String certifyYN) {
		openDataBase();
		ContentValues contentValues = new ContentValues();

		// Unlike setSyncData, all three values are encrypted with no blank check. Every row whose
		// LIB_CODE equals libCode is updated, duplicates included, and only these six credential
		// and certify columns change; service flags and coordinates keep their synced values.
		String userPasswd = Cryptchar.encrypt(LibropiaUtil.getUserId(activity, true, false), userPw);
		String ebookPasswd = Cryptchar.encrypt(LibropiaUtil.getUserId(activity, true, false), ebookPw);
		String userNo = Cryptchar.encrypt(LibropiaUtil.getUserId(activity, true, false), libUserNo);

		contentValues.put("LIB_ID", userId);
		contentValues.put("LIB_PW", userPasswd);
		contentValues.put("EBOOK_USER_ID", ebookId);
		contentValues.put("EBOOK_USER_PW",ebookPasswd);
		contentValues.put("CERTIFY_YN", certifyYN);
		contentValues.put("LIB_USER_NO", userNo);

		myDataBase.update("MY_LIB_INFO_TBL", contentValues, "LIB_CODE=?",
				new String[] { String.valueOf(libCode) });
		closeDataBase();
	}

	/**
	 * 해당 도서관 list 정보 return
	 * 
	 */
	public ArrayList<LibInfoVO> getLibList() {
		// Returns every stored library in the order SQLite yields them, since the query has no
		// ORDER BY. An empty table gives an empty list, never null, and no credential column is
		// read.
		ArrayList<LibInfoVO> libList = new ArrayList<LibInfoVO>();

		openDataBase();
		String query = " SELECT  LIB_CODE, LIB_NAME, CERTIFY_YN, IS_JOIN_YN, IS_SEAT_SERVICE_YN, IS_EBOOK_SERVICE_YN, IS_SEARCH_YN, LIBRARYLATITUDE, LIBRARYLONGITUDE, IS_ASSOC_MEMBER_YN "
				+ " FROM MY_LIB_INFO_TBL";

		Cursor cursor = myDataBase.rawQuery(query, null);
		if (cursor != null) {
			if (cursor.getCount() != 0) {
				// Walks positions 0 to count-1 with moveToPosition, which visits each row exactly
				// once.
				for (int m = 0; m < cursor.getCount(); m++) {
					cursor.moveToPosition(m);

					LibInfoVO libInfo = new LibInfoVO();

					libInfo.setLibCode(cursor.getString(cursor.getColumnIndex("LIB_CODE")));
					libInfo.setLibName(cursor.getString(cursor.getColumnIndex("LIB_NAME")));
					libInfo.setYnCertify(cursor.getString(cursor.getColumnIndex("CERTIFY_YN")));
					libInfo.setYnAgree(cursor.getString(cursor.getColumnIndex("IS_JOIN_YN")));
					libInfo.setYnSeat(cursor.getString(cursor.getColumnIndex("IS_SEAT_SERVICE_YN")));
					libInfo.setYnEbook(cursor.getString(cursor.getColumnIndex("IS_EBOOK_SERVICE_YN")));
					libInfo.setYnBookSearch(cursor.getString(cursor.getColumnIndex("IS_SEARCH_YN")));
					libInfo.setLatitude(cursor.getString(cursor.getColumnIndex("LIBRARYLATITUDE")));
					libInfo.setLongitude(cursor.getString(cursor.getColumnIndex("LIBRARYLONGITUDE")));
					libInfo.setIsAssocMemberYn(cursor.getString(cursor.getColumnIndex("IS_ASSOC_MEMBER_YN")));

					libList.add(libInfo);
				}
			}
			cursor.close();
		}
		closeDataBase();

		return libList;
	}

    public String getSmartLibYn(String libCode) {
	  // Returns "N" only when no row matches. A matching row with a NULL column returns null, and
	  // with duplicate codes the first row SQLite returns wins.
	  String isSmartLibYn = "N";
      openDataBase();
      String query = "SELECT IS_SMART_LIB_YN FROM MY_LIB_INFO_TBL where LIB_CODE=?";
      Cursor cursor = myDataBase.rawQuery(query, new String[] { String.valueOf(libCode) });

      if (cursor != null && cursor.getCount() > 0) {
          cursor.moveToFirst();
          isSmartLibYn = cursor.getString(cursor.getColumnIndex("IS_SMART_LIB_YN"));
      }
      if (cursor != null)
          cursor.close();
      closeDataBase();

      return isSmartLibYn;
    }

	public LibInfoVO getLib(String libCode) {
		// Returns null when the code is not stored, so callers must test it. Otherwise it fills
		// one object from the first matching row, adding the united and SMS flags that getLibList
		// does not read.
		LibInfoVO libInfo = null;

		openDataBase();
		String query = " SELECT  LIB_CODE, LIB_NAME, CERTIFY_YN, IS_JOIN_YN, IS_SEAT_SERVICE_YN, IS_EBOOK_SERVICE_YN, IS_UNITED_YN, IS_SEARCH_YN, LIBRARYLATITUDE, LIBRARYLONGITUDE, IS_SMS_AUTH_USE_YN, IS_ASSOC_MEMBER_YN "
				+ " FROM MY_LIB_INFO_TBL where LIB_CODE=?";

		Cursor cursor = myDataBase.rawQuery(query, new String[] { String.valueOf(libCode) });
		if (cursor != null) {
			if (cursor.getCount() != 0) {
				libInfo = new LibInfoVO();

				cursor.moveToFirst();
				libInfo.setLibCode(cursor.getString(cursor.getColumnIndex("LIB_CODE")));
				libInfo.setLibName(cursor.getString(cursor.getColumnIndex("LIB_NAME")));
				libInfo.setYnCertify(cursor.getString(cursor.getColumnIndex("CERTIFY_YN")));
				libInfo.setYnAgree(cursor.getString(cursor.getColumnIndex("IS_JOIN_YN")));
				libInfo.setYnSeat(cursor.getString(cursor.getColumnIndex("IS_SEAT_SERVICE_YN")));
				libInfo.setYnEbook(cursor.getString(cursor.getColumnIndex("IS_EBOOK_SERVICE_YN")));
				libInfo.setYnBookSearch(cursor.getString(cursor.getColumnIndex("IS_SEARCH_YN")));
				libInfo.setLatitude(cursor.getString(cursor.getColumnIndex("LIBRARYLATITUDE")));
				libInfo.setLongitude(cursor.getString(cursor.getColumnIndex("LIBRARYLONGITUDE")));
				libInfo.setYnUnited(cursor.getString(cursor.getColumnIndex("IS_UNITED_YN")));
				libInfo.setIsSmsAuthUseYn(cursor.getString(cursor.getColumnIndex("IS_SMS_AUTH_USE_YN")));
				libInfo.setIsAssocMemberYn(cursor.getString(cursor.getColumnIndex("IS_ASSOC_MEMBER_YN")));

			}
			cursor.close();
		}
		closeDataBase();

		return libInfo;
	}

	/**
	 * 가입된 도서관 list 정보 return
	 *
	 * @return
	 */
	public ArrayList<LibInfoVO> getLibListJoin() {
		// Only rows whose IS_JOIN_YN is exactly 'Y' are returned, with just code and name set;
		// rows holding 'y' or NULL are left out.
		ArrayList<LibInfoVO> libList = new ArrayList<LibInfoVO>();

		openDataBase();
		String query = " SELECT  LIB_CODE, LIB_NAME FROM MY_LIB_INFO_TBL where IS_JOIN_YN='Y'";

		Cursor cursor = myDataBase.rawQuery(query, null);
		if (cursor != null) {
			if (cursor.getCount() != 0) {
				for (int m = 0; m < cursor.getCount(); m++) {
					cursor.moveToPosition(m);

					LibInfoVO libInfo = new LibInfoVO();

					libInfo.setLibCode(cursor.getString(cursor.getColumnIndex("LIB_CODE")));
					libInfo.setLibName(cursor.getString(cursor.getColumnIndex("LIB_NAME")));

					libList.add(libInfo);
				}
			}
			cursor.close();
		}
		closeDataBase();

		return libList;
	}

    // 스마트폰 로그인 이용 도서관 libList
    public ArrayList<LibInfoVO> getLibListJoinLogin() {
        ArrayList<LibInfoVO> libList = new ArrayList<LibInfoVO>();

        openDataBase();
        // Requires both the e-book service flag and CERTIFY_YN to be exactly 'Y'; only code and
        // name are filled.
        String query = " SELECT  LIB_CODE, LIB_NAME FROM MY_LIB_INFO_TBL where IS_EBOOK_SERVICE_YN='Y' and CERTIFY_YN='Y'";


        Cursor cursor = myDataBase.rawQuery(query, null);
        if (cursor != null) {
            if (cursor.getCount() != 0) {
                for (int m = 0; m < cursor.getCount(); m++) {
                    cursor.moveToPosition(m);

                    LibInfoVO libInfo = new LibInfoVO();

                    libInfo.setLibCode(cursor.getString(cursor.getColumnIndex("LIB_CODE")));
                    libInfo.setLibName(cursor.getString(cursor.getColumnIndex("LIB_NAME")));

                    libList.add(libInfo);
                }
            }
            cursor.close();
        }
        closeDataBase();

        return libList;
    }


	/**
	 * 해당 도서관 list 정보를 return
	 * 
	 * @param userUseLibCode
	 */
	public ArrayList<LibInfoVO> getLibList(String userUseLibCode) {
		// A non-blank code counts only if getLibCount finds it. That call opens and closes the
		// database itself, so it has to finish before openDataBase below. Example: with code "A"
		// not stored, libCount is 0, hasUserLibCode turns false, and the first row becomes the
		// last-used library.
		boolean hasUserLibCode = false;
		int libCount = 0;
		if (userUseLibCode != null && userUseLibCode.trim().length() != 0) {
			hasUserLibCode = true;

			libCount = getLibCount(userUseLibCode);
			if (libCount == 0)
				hasUserLibCode = false;
		}

		ArrayList<LibInfoVO> libList = new ArrayList<LibInfoVO>();

		openDataBase();
		String query = " SELECT  LIB_CODE, LIB_NAME, CERTIFY_YN, IS_JOIN_YN, IS_SEAT_SERVICE_YN, IS_EBOOK_SERVICE_YN, IS_SEARCH_YN, LIBRARYLATITUDE, LIBRARYLONGITUDE, IS_ASSOC_MEMBER_YN "
				+ " FROM MY_LIB_INFO_TBL";

		Cursor cursor = myDataBase.rawQuery(query, null);
		if (cursor != null) {
			if (cursor.getCount() != 0) {
				for (int m = 0; m < cursor.getCount(); m++) {
					cursor.moveToPosition(m);

					LibInfoVO libInfo = new LibInfoVO();

					libInfo.setLibCode(cursor.getString(cursor
							.getColumnIndex("LIB_CODE")));
					libInfo.setLibName(cursor.getString(cursor
							.getColumnIndex("LIB_NAME")));
					libInfo.setYnCertify(cursor.getString(cursor
							.getColumnIndex("CERTIFY_YN")));
					libInfo.setYnAgree(cursor.getString(cursor
							.getColumnIndex("IS_JOIN_YN")));
					libInfo.setYnSeat(cursor.getString(cursor
							.getColumnIndex("IS_SEAT_SERVICE_YN")));
					libInfo.setYnEbook(cursor.getString(cursor
							.getColumnIndex("IS_EBOOK_SERVICE_YN")));
					libInfo.setYnBookSearch(cursor.getString(cursor
							.getColumnIndex("IS_SEARCH_YN")));
					libInfo.setLatitude(cursor.getString(cursor
							.getColumnIndex("LIBRARYLATITUDE")));
					libInfo.setLongitude(cursor.getString(cursor
							.getColumnIndex("LIBRARYLONGITUDE")));
					libInfo.setIsAssocMemberYn(cursor.getString(cursor
							.getColumnIndex("IS_ASSOC_MEMBER_YN")));

					// 마지막 이용 도서관 표시 (없으면 첫 도서관을 저장 후 표시)
					if (hasUserLibCode && libInfo.getLibCode().equals(userUseLibCode)) {
						// Each row whose code equals userUseLibCode is marked, so duplicate codes
						// mark more than one row.
						libInfo.setLastUseLib(true);
					} else if (hasUserLibCode == false && m == 0) {
						// With no usable code, row 0 is marked and its code written to shared data
						// under the last_user_use_lib_code key, so a later call passing that saved
						// code marks the same library. An empty table marks and stores nothing.
						LibropiaUtil.setSharedData(context, context
								.getResources().getString(R.string.last_user_use_lib_code),	libInfo.getLibCode());
						libInfo.setLastUseLib(true);
					}

					libList.add(libInfo);
				}
			}
			cursor.close();
		}
		closeDataBase();

		return libList;
	}

	/**
	 * 전자책서비스 이용 중인 도서관 List return
	 *
	 * @return
	 */
	public ArrayList<LibInfoVO> getEbookLibList() {
		// The SQL keeps rows whose e-book service flag is 'Y'; the loop then drops rows whose
		// extra e-book use flag is 'Y', treating NULL as not set. Coordinates and the association
		// flag are not filled here.
		ArrayList<LibInfoVO> libList = new ArrayList<LibInfoVO>();

		openDataBase();
		String query = " SELECT  LIB_CODE, LIB_NAME, CERTIFY_YN, IS_JOIN_YN, IS_SEAT_SERVICE_YN, IS_EBOOK_SERVICE_YN, IS_SEARCH_YN, IS_KYOBO_EBOOK_USE_YN "
				+ " FROM MY_LIB_INFO_TBL where IS_EBOOK_SERVICE_YN='Y'";

		Cursor cursor = myDataBase.rawQuery(query, null);
		if (cursor != null) {
			if (cursor.getCount() != 0) {
				for (int m = 0; m < cursor.getCount(); m++) {
					cursor.moveToPosition(m);

                    // 전자책 도서관 리스트 중 교보문고 전용 도서관(연합)은 제외
                    String isKyoboEbookUseYn = cursor.getString(cursor.getColumnIndex("IS_KYOBO_EBOOK_USE_YN"));
                    // The skip happens before a LibInfoVO is built, so the returned list can be
                    // shorter than the cursor's row count.
                    if(isKyoboEbookUseYn != null && isKyoboEbookUseYn.equals("Y"))
                        continue;

					LibInfoVO libInfo = new LibInfoVO();

					libInfo.setLibCode(cursor.getString(cursor.getColumnIndex("LIB_CODE")));
					libInfo.setLibName(cursor.getString(cursor.getColumnIndex("LIB_NAME")));
					libInfo.setYnCertify(cursor.getString(cursor.getColumnIndex("CERTIFY_YN")));
					libInfo.setYnAgree(cursor.getString(cursor.getColumnIndex("IS_JOIN_YN")));
					libInfo.setYnSeat(cursor.getString(cursor.getColumnIndex("IS_SEAT_SERVICE_YN")));
					libInfo.setYnEbook(cursor.getString(cursor.getColumnIndex("IS_EBOOK_SERVICE_YN")));
					libInfo.setYnBookSearch(cursor.getString(cursor.getColumnIndex("IS_SEARCH_YN")));

					libList.add(libInfo);
				}
			}
			cursor.close();
		}
		closeDataBase();

		return libList;
	}

	/**
	 * select library info
	 * 
	 * @param libCode
	 * @return
	 */
	public LibInfoVO getLibYnInfo(String libCode) {
		// Returns null when nothing matches. Otherwise it returns one object with the service
		// flags, including the e-book certify and smart library flags that getLib does not read.
		LibInfoVO info = null;

		openDataBase();

		String query = " SELECT  "
		+ " LIB_CODE, LIB_NAME, CERTIFY_YN, IS_JOIN_YN, IS_SEAT_SERVICE_YN, IS_EBOOK_SERVICE_YN, IS_SEARCH_YN, IS_EBOOK_CERTIFY_USE_YN, " +
		"IS_ASSOC_MEMBER_YN, IS_SMART_LIB_YN "
		+ " FROM MY_LIB_INFO_TBL where LIB_CODE=?";

		Cursor cursor = myDataBase.rawQuery(query, new String[] { String.valueOf(libCode) });

		if (cursor != null) {
			if (cursor.getCount() != 0) {
				cursor.moveToFirst();
				info = new LibInfoVO();

				info.setLibCode(cursor.getString(cursor.getColumnIndex("LIB_CODE")));
				info.setLibName(cursor.getString(cursor.getColumnIndex("LIB_NAME")));
				info.setYnCertify(cursor.getString(cursor.getColumnIndex("CERTIFY_YN")));
				info.setYnAgree(cursor.getString(cursor.getColumnIndex("IS_JOIN_YN")));
				info.setYnSeat(cursor.getString(cursor.getColumnIndex("IS_SEAT_SERVICE_YN")));
				info.setYnEbook(cursor.getString(cursor.getColumnIndex("IS_EBOOK_SERVICE_YN")));
				info.setYnBookSearch(cursor.getString(cursor.getColumnIndex("IS_SEARCH_YN")));
				info.setIsEbookCertifyYn(cursor.getString(cursor.getColumnIndex("IS_EBOOK_CERTIFY_USE_YN")));
				info.setIsAssocMemberYn(cursor.getString(cursor.getColumnIndex("IS_ASSOC_MEMBER_YN")));
                info.setIsSmartLibUse(cursor.getString(cursor.getColumnIndex("IS_SMART_LIB_YN")));

			}
			cursor.close();
		}

		closeDataBase();

		return info;
	}

	/**
	 * Returns an empty string, not null or "N", when the code is absent, and null when the stored
	 * CERTIFY_YN is NULL.
	 */
	public String getCertifyYN(String libCode) {
		// 초기화
		String certifyYn = "";

		openDataBase();

		String query = " SELECT  CERTIFY_YN  FROM MY_LIB_INFO_TBL where LIB_CODE=?";

		Cursor cursor = myDataBase.rawQuery(query, new String[] { String.valueOf(libCode) });
		if (cursor != null) {
			if (cursor.getCount() != 0) {
				cursor.moveToFirst();
				certifyYn = cursor.getString(cursor.getColumnIndex("CERTIFY_YN"));
			}
			cursor.close();
		}
		closeDataBase();

		return certifyYn;
	}

	/**
	 * 도서관 사용자 인증 정보 복호화 후 return
	 * 
	 * @param libCode
	 * @return
	 */
	public UserSyncDataVO getCertifyInfo(Context mContext, String libCode) {
		// Always returns a UserSyncDataVO; when no row matches, its fields stay as its constructor
		// left them. Non-blank stored secrets go to Cryptchar.decrypt with
		// LibropiaUtil.getUserId(mContext, true, false), the same call shape setSyncData uses to
		// encrypt. Blank or null values come back as stored.
		openDataBase();

		String query = " SELECT  LIB_ID,  LIB_PW,  LIB_USER_NO,  EBOOK_USER_ID,  EBOOK_USER_PW,  IS_EBOOK_CERTIFY_USE_YN,  CERTIFY_YN  FROM MY_LIB_INFO_TBL where LIB_CODE=?";

		UserSyncDataVO userInfo = new UserSyncDataVO();

		Cursor cursor = myDataBase.rawQuery(query, new String[] { String.valueOf(libCode) });

		if (cursor != null) {
			if (cursor.getCount() != 0) {
				cursor.moveToFirst();

				String libPw = cursor.getString(cursor.getColumnIndex("LIB_PW"));
				String ebookPw = cursor.getString(cursor.getColumnIndex("EBOOK_USER_PW"));
				String libUserNo = cursor.getString(cursor.getColumnIndex("LIB_USER_NO"));

				if(libPw != null && libPw.trim().length() != 0)
					libPw = Cryptchar.decrypt(LibropiaUtil.getUserId(mContext, true, false),	libPw);
				if(ebookPw != null && ebookPw.trim().length() != 0)
					ebookPw = Cryptchar.decrypt(LibropiaUtil.getUserId(mContext, true, false),	ebookPw);
				if(libUserNo != null && libUserNo.trim().length() != 0)
					libUserNo = Cryptchar.decrypt(LibropiaUtil.getUserId( mContext, true, false), libUserNo);

				userInfo.setLibId(cursor.getString(cursor.getColumnIndex("LIB_ID")));
				userInfo.setLibPw(libPw);
				userInfo.setLibUserNo(libUserNo);
				userInfo.setEbookUserId(cursor.getString(cursor.getColumnIndex("EBOOK_USER_ID")));
				userInfo.setEbookUserPw(ebookPw);
				userInfo.setCertifyYn(cursor.getString(cursor.getColumnIndex("CERTIFY_YN")));
				userInfo.setIsEbookCertifyYn(cursor.getString(cursor.getColumnIndex("IS_EBOOK_CERTIFY_USE_YN")));

			}
			cursor.close();
		}

		closeDataBase();

		return userInfo;
	}

	/**
	 * 도서관 정보 유무 select
	 * 
	 * @param libCode
	 */
	public int getLibCount(String libCode) {
		int returnValue = 0;

		openDataBase();

		// count(*) always yields one row, so the result is the number of rows stored with this
		// exact code: 0 when absent, and above 1 after duplicate syncs.
		String query = "SELECT count(*) as count FROM MY_LIB_INFO_TBL where LIB_CODE=?";
		Cursor cursor = myDataBase.rawQuery(query, new String[] { String.valueOf(libCode) });

		if (cursor != null) {
			if (cursor.getCount() != 0) {
				cursor.moveToFirst();
				returnValue = cursor.getInt(cursor.getColumnIndex("count"));

			}
			cursor.close();
		}

		closeDataBase();

		return returnValue;
	}

	/**
	 * 도서관 정보 remove
	 * 
	 * @param libCode
	 */
	public void removeLibData(String libCode) {
		openDataBase();

		// Lowercase lib_code matches LIB_CODE because SQLite column names ignore case. Both tables
		// lose every row with this code, then LibCardListDBHelper deletes the card for it before
		// this handle is closed.
		myDataBase.delete("MY_LIB_INFO_TBL", "lib_code=?",
				new String[] { String.valueOf(libCode) });
		myDataBase.delete("MY_LIB_MENU_INFO_TBL", "lib_code=?", new String[] { String.valueOf(libCode) });
		
		//도서관카드 db 함께 삭제
		LibCardListDBHelper cardHelper = new LibCardListDBHelper(context);
		cardHelper.deleteLibCard(libCode);

		closeDataBase();
	}

	/**
	 * 데이터 전체 삭제
	 * 
	 */
	public void removeAllData() {
		// Empties both tables but keeps the schema. Unlike removeLibData, it does not call the
		// card helper.
		openDataBase();

		myDataBase.delete("MY_LIB_INFO_TBL", null, null);

		myDataBase.delete("MY_LIB_MENU_INFO_TBL", null, null);

		closeDataBase();
	}

    /**
     * 도서관 사용자 정보 호출(ID, PW)
     *
     * @param activity
     * @param libCode
     * @param certifyType
     * @return
     */
    public UserInfoVO getLibMainUserInfo(Activity activity, String libCode, String certifyType) {
        // The result starts as an empty object and is set to null when no row matches.
        UserInfoVO info = new UserInfoVO();

        openDataBase();

        // Joins the info row with the menu row whose MENU_ID is 'LIB_INFO', so a library without
        // that menu row yields null even when its info row exists. The homepage URL comes from
        // that menu row's PAGE_LINK_PATH.
        String query = " select  "
                + "lib.LIB_NAME as LIB_NAME, "
                + "lib.IS_TEMP_CARD_USE_YN as IS_TEMP_CARD_USE_YN, "
                + "lib.TEMP_USER_NO as TEMP_USER_NO, "
                + "lib.LIB_USER_NO as LIB_USER_NO,"
                + "lib.IS_JOIN_YN as AGREE, "
                + "IS_WIFI_CERTIFY_USE_YN as WIFI, "
                + "lib.LIB_ID as LIB_ID, "
                + "lib.LIB_PW as LIB_PW, "
                + "lib.CERTIFY_YN as CERTIFY_YN, "
                + "lib.IS_EBOOK_CERTIFY_USE_YN as EBOOK_CERTIFY_USE, "
                + "lib.IS_SMS_AUTH_USE_YN as IS_SMS_AUTH_USE_YN, "
                + "menu.PAGE_LINK_PATH as PAGE_LINK_PATH, "
                + "lib.CERTIFY_KIND_ID as CERTIFY_KIND_ID "

                + " from  MY_LIB_INFO_TBL lib, MY_LIB_MENU_INFO_TBL menu "

                + " where lib.LIB_CODE=? and menu.LIB_CODE=? and menu.MENU_ID='LIB_INFO'";

        // libCode is bound twice, once for each table's LIB_CODE condition; with several matching
        // rows only the first is read.
        Cursor cursor = myDataBase.rawQuery(query,
                new String[] { String.valueOf(libCode), String.valueOf(libCode) });

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();

            // Password and user number are decrypted only when non-blank, matching how setSyncData
            // encrypted them; TEMP_USER_NO is read as stored.
            String libPw = cursor.getString(cursor.getColumnIndex("LIB_PW"));
            if(libPw != null && libPw.trim().length() != 0)
                libPw = Cryptchar.decrypt(LibropiaUtil.getUserId(activity, true, false), libPw);

            String libUserNo = cursor.getString(cursor.getColumnIndex("LIB_USER_NO"));
            if(libUserNo != null && libUserNo.trim().length() != 0)
                libUserNo = Cryptchar.decrypt(LibropiaUtil.getUserId(activity, true, false), libUserNo);

            info.setLibName(cursor.getString(cursor.getColumnIndex("LIB_NAME")));
            info.setCertifyYn(cursor.getString(cursor.getColumnIndex("CERTIFY_YN")));
            info.setLibHomepageUrl(cursor.getString(cursor.getColumnIndex("PAGE_LINK_PATH")));
            info.setCertifyKind(cursor.getString(cursor.getColumnIndex("CERTIFY_KIND_ID")));

            info.setUserId(cursor.getString(cursor.getColumnIndex("LIB_ID")));
            info.setIsLibAgree(cursor.getString(cursor.getColumnIndex("AGREE")));
            info.setTempUserNo(cursor.getString(cursor.getColumnIndex("TEMP_USER_NO")));
            info.setUserSmartCertify(cursor.getString(cursor.getColumnIndex("WIFI")));

            info.setLibUserNo(libUserNo);
            info.setCertifyEbookUse(cursor.getString(cursor.getColumnIndex("EBOOK_CERTIFY_USE")));
            info.setIsTempCardUse(cursor.getString(cursor.getColumnIndex("IS_TEMP_CARD_USE_YN")));
            info.setIsSmsAuthUse(cursor.getString(cursor.getColumnIndex("IS_SMS_AUTH_USE_YN")));
            info.setUserPw(libPw);

            // Both branches close the cursor and the database before the default-helper lookup
            // below, so that lookup runs with this handle closed.
            cursor.close();

            closeDataBase();
        } else {
            cursor.close();
            closeDataBase();
            info = null;
        }

        if (info != null) {
            // When the join flag is present and not 'Y', and certifyType is "E" after trimming and
            // ignoring case, the certify kind becomes "IDPW" before the default lookup. Example:
            // AGREE 'N' with certifyType " e " gives IDPW; AGREE NULL keeps the stored kind.
            if(info.getIsLibAgree() != null && !info.getIsLibAgree().equalsIgnoreCase("Y")) {
                if(certifyType != null && certifyType.trim().equalsIgnoreCase("E")) {
                    info.setCertifyKind("IDPW");
                }
            }

            LibDefaultDBHelper helper = new LibDefaultDBHelper(context);
            // The certify kind, possibly overridden above, and certifyType select the default
            // certify data. Only its login window list is copied onto the result.
            UserInfoVO defaultInfo = helper.getLibCertifyInfo(info.getCertifyKind(), certifyType);

            // 사용자 인증 관련 인증기관 default 정보로 set
            info.setLoginWindowList(defaultInfo.getLoginWindowList());
        }

        return info;
    }

	/**
	 * 가계정(임시회원) UserNO 저장
	 * 
	 * @param libCode
	 * @param userInputMsg
	 */
	public void updateTempUserNo(String libCode, String userInputMsg) {
		openDataBase();

		ContentValues contentValues = new ContentValues();

		// Stores the temp user number as given, without Cryptchar, on every row with this code.
		contentValues.put("TEMP_USER_NO", userInputMsg);

		myDataBase.update("MY_LIB_INFO_TBL", contentValues, "LIB_CODE=?",
				new String[] { String.valueOf(libCode) });

		closeDataBase();
	}

	/**
	 * MY_LIB_MENU_INFO_TBL 도서관 정보 URL return
	 * 
	 * @param libCode
	 * @return
	 */
	public String getLibInfoUrl(String libCode) {
		// Returns "" when the code has no LIB_INFO menu row, otherwise the PAGE_LINK_PATH of the
		// first matching row.
		String infoUrl = "";

		openDataBase();

		String query = " select  PAGE_LINK_PATH from  MY_LIB_MENU_INFO_TBL  where LIB_CODE=? and MENU_ID='LIB_INFO'";

		Cursor cursor = myDataBase.rawQuery(query, new String[] { String.valueOf(libCode) });

		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			infoUrl = cursor.getString(cursor.getColumnIndex("PAGE_LINK_PATH"));
		}
		cursor.close();
		closeDataBase();

		return infoUrl;
	}
}
