package eco.app.libropia.v2.common.db;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import eco.app.libropia.v2.common.crypt.Cryptchar;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.lib.model.UserInfoVO;

import java.io.File;
import java.util.ArrayList;

/**
 * Stores library cards. Unlike EBookDBHelper, each public method opens the database at its start
 * and closes it at its end. lib_user_no is stored encrypted, keyed by LibropiaUtil.getUserId.
 * Lookups encrypt the given number and compare it with "=". This only matches if Cryptchar.encrypt
 * gives the same text for the same input and key.
 */
public class LibCardListDBHelper extends SQLiteOpenHelper{

		//DBHelper info
		private static String MANAGE_DB_NAME = "userLibCard";
		/**
		 * onUpgrade does nothing, so raising this version needs a migration written there.
		 */
		private static final Integer DB_VERSION = 1;
		
		private SQLiteDatabase myDataBase;
		
	    private Context context = null;

	    /**
	     * Constructor
	     * Takes and keeps a reference of the passed context in order to access to the application assets and resources.
	     * @param context
	     */
	    public LibCardListDBHelper(Context context) 
	    {
	    	super(context, MANAGE_DB_NAME, null, DB_VERSION);
	    	this.context = context;
	    }	
	    
	    @Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	    
	    @Override
	    public void onCreate(SQLiteDatabase db) {
	    	db.execSQL("CREATE TABLE if not exists " + "lib_user_cards_tbl" +
						" (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
					      
   					 "lib_code TEXT," +
					 "default_yn TEXT," +				 
					 "user_name TEXT," +
					 "lib_user_no TEXT," + 
   					 "user_no_show_yn TEXT," +
					 "barcode_card_image BLOB," +
					 "qr_card_image BLOB" +					    		       
					      ");");
	    	
	    	// 이전 이름의 회원증 DB 파일이 남아 있으면 삭제한다.
	    	File deleteUserInfoDB = new File("/data/data/"+context.getPackageName()+"/databases/" +
					"userLibCards");
			// onCreate runs only when this database file is first created. So the file under the
			// older name "userLibCards" is removed at most once, at that point.
			if(deleteUserInfoDB.exists())
				deleteUserInfoDB.delete();
			
	    }

	    /**
	     * Open the Database For Writing
	     */
	    public void openDataBase()
	    {
			myDataBase = this.getWritableDatabase();
	    }

	    /**
	     * Each method below calls this after its query. A cursor from one method must not be used
	     * after another method has run.
	     */
	    public void closeDataBase()
	    {
	    	myDataBase.close();
	    }

	    /**
	     * Returns an array of length 2: index 0 is the barcode image, index 1 the QR image. Both
	     * stay null when no row matches. Only the first matching row is read.
	     */
	    public byte[][] getLibBarcode(Activity activity, String libCode, String libUserNo, String defaultYN) {
			openDataBase();
	    	byte[][] cardImage = new byte[2][];
	    	
	    	// 사용자 번호는 암호화되어 저장되므로 우선 암호화한 후에 쿼리에 날린다.
	    	libUserNo = Cryptchar.encrypt(LibropiaUtil.getUserId(activity, true, false), libUserNo);
	    	
			Cursor result = myDataBase.rawQuery("select " +
					"barcode_card_image, qr_card_image " +
					"from lib_user_cards_tbl " +
					"where lib_code=? and " +
					"lib_user_no=? and " +
					"default_yn=?",
					new String[]{String.valueOf(libCode), String.valueOf(libUserNo), String.valueOf(defaultYN)});
			
			if(result != null && result.getCount() != 0)
			{
				result.moveToFirst();
				cardImage[0] = result.getBlob(result.getColumnIndex("barcode_card_image"));
				cardImage[1] = result.getBlob(result.getColumnIndex("qr_card_image"));
			}
			result.close();
			closeDataBase();
			return cardImage;
		}
	    
	    /**
		 * 로컬 DB에 저장된 도서관 회원증 하나의 기본 정보를 가지고 온다.
		 * @return	사용자의 기본정보가 담긴 UserInfoVO
		 */
		public UserInfoVO getUserLibInfo(Activity activity, String libCode, String libUserNo, String defaultYN)
		{
			openDataBase();
			
			UserInfoVO resultVO = new UserInfoVO();

			// 사용자 번호는 암호화되어 저장되므로 우선 암호화한 후에 쿼리에 날린다.
	    	libUserNo = Cryptchar.encrypt(LibropiaUtil.getUserId(activity, true, false), libUserNo);
			
			Cursor result = myDataBase.rawQuery("select barcode_card_image, qr_card_image, user_name, lib_user_no, user_no_show_yn " +
					"from lib_user_cards_tbl " +
					"where lib_code=? and " +
					"lib_user_no=? and " +
					"default_yn=?",
					new String[]{String.valueOf(libCode), String.valueOf(libUserNo), String.valueOf(defaultYN)});
		
			if(result != null && result.getCount() != 0)
			{
				result.moveToFirst();
				
				resultVO.setUserNoShowType(result.getString(result.getColumnIndex("user_no_show_yn")));
				resultVO.setUserName(result.getString(result.getColumnIndex("user_name")));
				
				byte[] barcodeByte = result.getBlob(result.getColumnIndex("barcode_card_image"));
				if(barcodeByte != null)
				{
					Bitmap bitmap = BitmapFactory.decodeByteArray(barcodeByte, 0, barcodeByte.length);
					resultVO.setBarcode(bitmap);
				}
				
				byte[] qrByte = result.getBlob(result.getColumnIndex("qr_card_image"));
				if(qrByte != null)
				{
					Bitmap bitmap = BitmapFactory.decodeByteArray(qrByte, 0, qrByte.length);
					resultVO.setQrcode(bitmap);
				}

				libUserNo = Cryptchar.decrypt(LibropiaUtil.getUserId(activity, true, false), result.getString(result.getColumnIndex("lib_user_no")));
				resultVO.setLibUserNo(libUserNo);
			}
			
			result.close();
			closeDataBase();
			
			return resultVO;
		}
		
		/**
		 * Matches on lib_code alone, so when a library has several cards, the first row returned
		 * is used whatever its default_yn.
		 */
		public UserInfoVO getTempUserLibInfo(Activity activity, String libCode)
		{
			openDataBase();
			
			UserInfoVO resultVO = new UserInfoVO();
			
			Cursor result = myDataBase.rawQuery("select barcode_card_image, qr_card_image, user_name, lib_user_no, user_no_show_yn " +
					"from lib_user_cards_tbl " +
					"where lib_code=?", new String[]{String.valueOf(libCode)});
		
			if(result != null && result.getCount() != 0)
			{
				result.moveToFirst();
				
				resultVO.setUserNoShowType(result.getString(result.getColumnIndex("user_no_show_yn")));

				resultVO.setUserName(result.getString(result.getColumnIndex("user_name")));
				
				byte[] barcodeByte = result.getBlob(result.getColumnIndex("barcode_card_image"));
				if(barcodeByte != null)
				{
					Bitmap bitmap = BitmapFactory.decodeByteArray(barcodeByte, 0, barcodeByte.length);
					resultVO.setBarcode(bitmap);
				}
				
				byte[] qrByte = result.getBlob(result.getColumnIndex("qr_card_image"));
				if(qrByte != null)
				{
					Bitmap bitmap = BitmapFactory.decodeByteArray(qrByte, 0, qrByte.length);
					resultVO.setQrcode(bitmap);
				}

				// 사용자 번호는 암호화되어 저장되므로 복호화한 후에 반환한다.
				String libUserNo = Cryptchar.decrypt(LibropiaUtil.getUserId(activity, true, false), result.getString(result.getColumnIndex("lib_user_no")));
				resultVO.setLibUserNo(libUserNo);
			}
			
			result.close();
			closeDataBase();
			
			return resultVO;
		}
	    
		/**
		 * 속한 도서관에 등록된 대출카드들을 전부 가지고 온다.
		 * @param libCode ::	속한 도서관 코드	
		 * @return
		 */
		public ArrayList<UserInfoVO> getLibCardList(Activity activity, String libCode)
		{
			ArrayList<UserInfoVO> libCardList = new ArrayList<>();
			
			openDataBase();
			
			Cursor result = myDataBase.rawQuery("select lib_code, default_yn, lib_user_no, user_name, barcode_card_image, qr_card_image, user_no_show_yn " +
					"from lib_user_cards_tbl where lib_code=?", new String[]{String.valueOf(libCode)});
			
			if(result != null)
			{
				byte[] barcodeByte;
				byte[] qrByte;
				
				for (int i = 0; i < result.getCount(); i++) {
					result.moveToPosition(i);
					UserInfoVO libCard = new UserInfoVO();
					
					String libUserNo = result.getString(result.getColumnIndex("lib_user_no"));
					// 사용자 번호는 암호화되어 저장되므로 복호화한 후에 반환한다.
					libUserNo = Cryptchar.decrypt(LibropiaUtil.getUserId(activity, true, false), libUserNo);

					libCard.setIsDefaultYn(result.getString(result.getColumnIndex("default_yn")));
					libCard.setLibUserNo(libUserNo);
					libCard.setUserName(result.getString(result.getColumnIndex("user_name")));
					libCard.setUserNoShowType(result.getString(result.getColumnIndex("user_no_show_yn")));
					
					barcodeByte = result.getBlob(result.getColumnIndex("barcode_card_image"));
					if(barcodeByte != null)
					{
						Bitmap bitmap = BitmapFactory.decodeByteArray(barcodeByte, 0, barcodeByte.length);
						libCard.setBarcode(bitmap);
					}
					
					qrByte = result.getBlob(result.getColumnIndex("qr_card_image"));
					if(qrByte != null)
					{
						Bitmap bitmap = BitmapFactory.decodeByteArray(qrByte, 0, qrByte.length);
						libCard.setQrcode(bitmap);
					}
					
					libCardList.add(libCard);
				}
				result.close();
			}
			
			closeDataBase();
			
			return libCardList;
		}
		
		/**
		 * 현재 도서관에 등록된 대출카드 수를 체크한다.
		 * @param defaultYN
		 * @return
		 */
		public int getLibCount(Activity activity, String libCode, String defaultYN)
		{
			openDataBase();
			
			int count = 0;
			
			Cursor result = myDataBase.rawQuery("select count(lib_code) as count from lib_user_cards_tbl where lib_code=? and default_yn=?",
					new String[]{String.valueOf(libCode), String.valueOf(defaultYN)});
			
			if(result != null && result.getCount() != 0)
			{
				result.moveToFirst();
				count = result.getInt(result.getColumnIndex("count"));
			}
			
			result.close();
			closeDataBase();
			
			return count;
		}
		
		/**
		 * 해당 도서관에 등록된 대출카드 중, 회원번호 and 기본여부로 카드수를 체크한다.
		 * @param activity
		 * @param libCode
		 * @param libUserNo
		 * @param defaultYN
		 * @return
		 */
		public int getLibCount(Activity activity, String libCode, String libUserNo, String defaultYN)
		{
			openDataBase();
			
			int count = 0;
			
			// 사용자 번호는 암호화되어 저장되므로 우선 암호화한 후에 쿼리에 날린다.
	    	libUserNo = Cryptchar.encrypt(LibropiaUtil.getUserId(activity, true, false), libUserNo);
			
			Cursor result = myDataBase.rawQuery("select count(lib_code) as count from lib_user_cards_tbl " +
					"where lib_code=? and default_yn=? and lib_user_no=?",
					new String[]{String.valueOf(libCode), String.valueOf(defaultYN), String.valueOf(libUserNo)});
			
			if(result != null && result.getCount() != 0)
			{
				result.moveToFirst();
				count = result.getInt(result.getColumnIndex("count"));
			}
			
			result.close();
			closeDataBase();
			
			return count;
		}
		
		/**
		 * 로컬 DB에 저장된 도서관 회원증 정보를 입력한다.
		 * 도서관 대출카드 등록 화면에서 최초 로그인시 최초 저장.
		 * @param activity
		 * @param libCode
		 * @param userName		사용자 명
		 * @param libUserNo		대출회원번호
		 * @param defaultYN		기본여부(Y or N)
		 * @param barcodeImage	바코드
		 * @param qrImage		QR코드
		 */
		public void insertInitLibCardData(Activity activity, String libCode, String userName, String libUserNo, String defaultYN, String isInfoOpen, byte[] barcodeImage, byte[] qrImage)
		{
			openDataBase();
			
			// 사용자 번호는 암호화하여 저장한다.
	    	libUserNo = Cryptchar.encrypt(LibropiaUtil.getUserId(activity, true, false), libUserNo);
	    	
			ContentValues initalValues = new ContentValues();	
			
			initalValues.put("lib_code", libCode);
			initalValues.put("default_yn", defaultYN);
			initalValues.put("user_name", userName);
			initalValues.put("lib_user_no", libUserNo);
			initalValues.put("user_no_show_yn", isInfoOpen);
			initalValues.put("barcode_card_image", barcodeImage);
			initalValues.put("qr_card_image", qrImage);
			myDataBase.insert("lib_user_cards_tbl", null, initalValues);
			
			closeDataBase();
		}
		
		/**
		 * 로컬 DB에 저장된 도서관 회원증 정보를 변경한다.
		 * @param activity
		 * @param libCode
		 * @param userName		사용자 명
		 * @param libUserNo		대출회원번호
		 * @param defaultYN		기본여부(Y or N)
		 * @param barcodeImage	바코드
		 * @param qrImage		QR코드
		 */
		public void updateLibCardData(Activity activity, String libCode, String userName, String libUserNo, String defaultYN, String isInfoOpen, byte[] barcodeImage, byte[] qrImage)
		{
			openDataBase();
			
			// 사용자 번호는 암호화하여 저장한다.
	    	libUserNo = Cryptchar.encrypt(LibropiaUtil.getUserId(activity, true, false), libUserNo);
			
			ContentValues initialValues = new ContentValues();
			
			initialValues.put("default_yn", defaultYN);
			initialValues.put("user_name", userName);
			initialValues.put("barcode_card_image", barcodeImage);
			initialValues.put("qr_card_image", qrImage);
			initialValues.put("lib_user_no", libUserNo);
			initialValues.put("user_no_show_yn", isInfoOpen);
			// Matches on library and default flag, not the user number, so every card with that
			// pair is overwritten, lib_user_no included. default_yn cannot change here because the
			// new value equals the match value.
			myDataBase.update("lib_user_cards_tbl", initialValues, "LIB_CODE=? and default_yn=?",
					new String[]{String.valueOf(libCode), String.valueOf(defaultYN)});
			
			closeDataBase();
		}
		
		/**
		 * 로컬 DB에서 해당 도서관의 회원증을 삭제한다.
		 * @param libCode
		 */
		public void deleteLibCard(String libCode)
		{
			openDataBase();
		
			// Removes every card of the library, whatever its default flag.
			myDataBase.delete("lib_user_cards_tbl", "LIB_CODE=?", new String[]{String.valueOf(libCode)});
			
			closeDataBase();
		}
		
		/**
		 * 로컬 DB에서 해당 도서관의 회원증을 삭제한다.
		 * @param libCode
		 * @param defaultYn
		 */
		public void deleteLibCard(String libCode, String defaultYn)
		{
			openDataBase();
		
			myDataBase.delete("lib_user_cards_tbl", "LIB_CODE=? and default_yn=?",
					new String[]{String.valueOf(libCode), String.valueOf(defaultYn)});
			
			closeDataBase();
		}
		
		/**
		 * 로컬 DB에서 해당 도서관의 회원증을 삭제한다.
		 * @param activity
		 * @param libCode
		 * @param userNo	회원번호
		 */
		public void deleteLibCard(Activity activity, String libCode, String userNo)
		{
			openDataBase();
			
			// 사용자 번호는 암호화되어 저장되므로 우선 암호화한 후에 쿼리에 날린다.
	    	userNo = Cryptchar.encrypt(LibropiaUtil.getUserId(activity, true, false), userNo);
		
			myDataBase.delete("lib_user_cards_tbl", "LIB_CODE=? and lib_user_no=?",
					new String[]{String.valueOf(libCode), String.valueOf(userNo)});
			
			closeDataBase();
		}
		
		/**
		 * 로컬 DB의 대출회원증 정보 테이블의 전체 데이터를 삭제한다.
		 */
		public void deleteAllLibCard()
		{
			openDataBase();
			
			// Empties the table but keeps its schema.
			myDataBase.delete("lib_user_cards_tbl", null, null);
			
			closeDataBase();
		}
}
