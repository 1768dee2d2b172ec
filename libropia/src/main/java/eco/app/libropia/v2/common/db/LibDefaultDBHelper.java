package eco.app.libropia.v2.common.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import eco.app.libropia.v2.R;
import eco.app.libropia.v2.common.util.LibropiaLog;
import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.lib.model.LibIconsVO;
import eco.app.libropia.v2.lib.model.LoginWindowInfoVO;
import eco.app.libropia.v2.lib.model.UserInfoVO;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * 기본으로 제공되는 SQLite를 관리한다.<br /> 해당 DB는 도서관아이콘 목록, 인증화면 정보 등 주 정보가 담겨 있다.
 *
 */
public class LibDefaultDBHelper extends SQLiteOpenHelper {

    // The Android's default system path of your application database.
    private String SEARCH_DB_PATH = null;
    /**
     * The file name is shared with the assets entry that copyDataBase reads, so both must stay the
     * same.
     */
    private static String SEARCH_DB_NAME = "defaultInfo.sqlite";
    private static final Integer DB_VERSION = 1;

    private SQLiteDatabase myDataBase;

    private final Context myContext;

    /**
     * Constructor Takes and keeps a reference of the passed context in order to
     * access to the application assets and resources.
     *
     * @param context
     */
    public LibDefaultDBHelper(Context context) {
        super(context, SEARCH_DB_NAME, null, DB_VERSION);

        this.myContext = context;

        // Every file operation here builds paths from this directory. It must be the same folder
        // where SQLiteOpenHelper places SEARCH_DB_NAME, or the copy and the helper would use
        // different files.
        SEARCH_DB_PATH = context.getDatabasePath(SEARCH_DB_NAME).getParent()
                + "/";
    }

    /**
     * DB, Table 생성하는 메소드
     */
    public void initCreateDataBase() {
        try {
            File dbFile = new File(SEARCH_DB_PATH, SEARCH_DB_NAME);
            // The database is copied from assets only on first run. After that the file is
            // replaced only through updateDataBase.
            if (!dbFile.exists()) {
                // Opening and closing through the helper first creates the databases directory and
                // an empty file. copyDataBase then overwrites that file and needs the directory to
                // exist.
                SQLiteDatabase readDb = getReadableDatabase();
                readDb.close();

                copyDataBase();

                // 해당 DB버전을 0으로 저장하여 서버 최신 DB가 다운로드 받을수 있도록 함.
                LibropiaUtil.setSharedData(myContext, myContext.getResources().getString(R.string.version_default_db), "0");
            }

            // This runs on every call, not only after the first copy.
            File libListFile = new File(SEARCH_DB_PATH, "libList.sqlite");
            if (libListFile.exists()) {
                libListFile.delete();
            }
        } catch (IOException e) {
           // If the copy fails, the incomplete file is removed so the next call copies again, and
           // the version preference is reset to "0".
           LibropiaLog.show(e.getMessage());
           new File(SEARCH_DB_PATH, SEARCH_DB_NAME).delete();
           LibropiaUtil.setSharedData(myContext, myContext.getResources().getString(R.string.version_default_db), "0");
        }
    }

    /**
     * DB를 업데이트하는 메소드
     *
     * @param buffer DB바이트 데이터
     * @return true when the new file replaced the database
     */
    public boolean updateDataBase(byte[] buffer) {

        // The new bytes are written to a temporary file first and replace the database file as a
        // whole only after every byte is written. A null buffer throws from write without being
        // caught here.
        OutputStream myOutput = null;
        // Path to the just created empty db
        String outFileName = SEARCH_DB_PATH + SEARCH_DB_NAME;
        File tempFile = new File(outFileName + ".tmp");
        boolean written = false;
        try {
            // Open the temporary file as the output stream
            myOutput = new FileOutputStream(tempFile);

            myOutput.write(buffer);

            myOutput.flush();
            written = true;
        } catch (IOException e) {
            LibropiaLog.show(e.getMessage());
        } finally {
            if (myOutput != null) {
                try {
                    myOutput.close();
                } catch (IOException e) {
                    written = false;
                    LibropiaLog.show(e.getMessage());
                }
            }
        }

        if (written) {
            deleteDataBaseFile();
            written = tempFile.renameTo(new File(outFileName));
        } else {
            tempFile.delete();
        }

        return written;
    }

    /**
     * Check if the database already exist to avoid re-copying the file each
     * time you open the application.
     *
     * @return true if it exists, false if it doesn't
     */
    private boolean checkDataBase() {
        String myPath = SEARCH_DB_PATH + SEARCH_DB_NAME;
        SQLiteDatabase checkDB = null;
        try {
            checkDB = SQLiteDatabase.openDatabase(myPath, null,
                    SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        } catch (SQLException e) {
            LibropiaLog.show(e.getMessage());
        }

        if (checkDB != null) {
            checkDB.close();
        }

        return checkDB != null;
    }

    /**
     * Copies your database from your local assets-folder to the just created
     * empty database in the system folder, from where it can be accessed and
     * handled. This is done by transferring byte stream.
     * */
    private void copyDataBase() throws IOException {
        // Open your local db as the input stream
        InputStream myInput = myContext.getAssets().open(SEARCH_DB_NAME);

        // Path to the just created empty db
        String outFileName = SEARCH_DB_PATH + SEARCH_DB_NAME;

        // Open the empty db as the output stream
        OutputStream myOutput = new FileOutputStream(outFileName);

        // transfer bytes from the inputfile to the outputfile
        byte[] buffer = new byte[1024];
        // Only `length` bytes are written because the last read of the 1024-byte buffer is usually
        // shorter.
        int length;
        // Both streams are closed even when a read or write fails, and the output is flushed
        // before closing.
        try {
            while ((length = myInput.read(buffer)) != -1) {
                myOutput.write(buffer, 0, length);
            }
        } finally {
            // Close the streams
            myOutput.flush();
            myOutput.close();
            myInput.close();
        }
    }

    /**
     * 기존 DB파일을 삭제한다.
     *
     */
    public void deleteDataBaseFile() {
        boolean dbExist = checkDataBase();

        if (dbExist) {
            getReadableDatabase();
            String deleteFileName = SEARCH_DB_PATH + SEARCH_DB_NAME;

            File deleteFile = new File(deleteFileName);
            deleteFile.delete();
        }
    }

    /**
     * DB를 오픈하는 메소드
     *
     * @throws SQLException
     */
    public void openDataBase() throws SQLException {
        // Open the database
        String myPath = SEARCH_DB_PATH + SEARCH_DB_NAME;
        // The database is opened by path rather than through the helper, because the file comes
        // from assets. NO_LOCALIZED_COLLATORS skips the locale setup that needs an
        // android_metadata table. This handle is separate from the helper's own.
        myDataBase = SQLiteDatabase.openDatabase(myPath, null,
                SQLiteDatabase.NO_LOCALIZED_COLLATORS);

    }

    /**
     * DB를 닫는 메소드
     */
    public void closeDataBase() {
        if (myDataBase != null)
            myDataBase.close();
    }

    /**
     * This closes both the handle opened by path and the helper's cached database.
     */
    @Override
    public synchronized void close() {

        if (myDataBase != null)
            myDataBase.close();

        super.close();

    }

    /**
     * The schema comes from the copied asset file, so nothing is created here.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    /**
     * DB_VERSION stays 1, and newer contents arrive as a whole file through updateDataBase.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * 기본DB에서 도서관코드를 기준으로 가져올 아이콘 목록을 가져온다. <br>
     *
     * @param libCode      도서관 코드
     * @param certifiyYN N:비인증상태 , Y:인증상태
     * @return 아이콘 목록
     */
    public ArrayList<LibIconsVO> getIconList(String libCode, String certifiyYN) {

        String showingType;

        // Any value other than "Y", including null, is treated as unauthenticated. Because
        // showingType can only be "Y" or "N", concatenating it into the query below adds only
        // fixed text.
        if (certifiyYN != null && certifiyYN.equals("Y")) {
            //인증메뉴를 보여주기 위한 분류형식 변경
            showingType = "Y";
        } else {
            showingType = "N";
        }

        ArrayList<LibIconsVO> iconList = new ArrayList<LibIconsVO>();
        try {
            openDataBase();

            // userLibInfo in the same directory is attached as SYNCDB so one query can join both
            // files. The attach is repeated on each call because every call opens a fresh
            // connection.
            String attachQuery = "ATTACH DATABASE '"
                    + SEARCH_DB_PATH
                    + "userLibInfo' AS SYNCDB";

            myDataBase.execSQL(attachQuery);

            // Menus with viewing option 'A' are shown in both states, plus those that match
            // showingType. The rows come back in MENU_SEQ order, which becomes the list order.
            String query = "select  lib.MENU_ID as MENU_ID, "
                    + "lib.PAGE_LINK_PATH as PAGE_LINK_PATH, "
                    + "menu.menu_desc as MENU_DESC, "
                    + "menu.app_link_type as APP_LINK_TYPE , "
                    + "menu.auth_yn_viewing as AUTH_YN_VIEWING, "
                    + "menu.menu_viewing_option as MENU_VIEWING_OPTION, "
                    + "icon.icon_image as ICON_IMAGE "
                    + " from  (select * from SYNCDB.MY_LIB_MENU_INFO_TBL where LIB_CODE = ?"
                    + ") lib  , app_menu_type_info_tbl menu "
                    + " , menu_icon_info_tbl icon "
                    + " where  lib.MENU_ID=menu.menu_id "
                    + " and lib.LIBRARY_MENU_ICON_ID=icon.menu_icon_id "
                    + " and menu.menu_viewing_option in ('A', '" + showingType
                    + "') " + " order by lib.MENU_SEQ asc ";

            // String.valueOf turns a null libCode into the text "null", which is then bound as an
            // ordinary value.
            Cursor cursor = myDataBase.rawQuery(query, new String[]{String.valueOf(libCode)});

            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);

                LibIconsVO icon = new LibIconsVO();
                icon.setCertifyYN(certifiyYN);
                icon.setMenuId(cursor.getString(cursor
                        .getColumnIndex("MENU_ID")));
                icon.setPageLinkPath(cursor.getString(cursor
                        .getColumnIndex("PAGE_LINK_PATH")));
                icon.setMenuDesc(cursor.getString(cursor
                        .getColumnIndex("MENU_DESC")));
                icon.setAppLinkType(cursor.getString(cursor
                        .getColumnIndex("APP_LINK_TYPE")));
                icon.setNeedCertify(cursor.getString(cursor
                        .getColumnIndex("AUTH_YN_VIEWING")));
                icon.setMenuShowingType(cursor.getString(cursor
                        .getColumnIndex("MENU_VIEWING_OPTION")));
                icon.setLibCode(libCode);

                byte[] iconByte = cursor.getBlob(cursor
                        .getColumnIndex("ICON_IMAGE"));

                // 아이콘 다운로드나 설치가 완료되지 않아도 도서관을 보여줄 수 있도록 함.
                if (iconByte != null) {
                    // decodeByteArray returns null for bytes it cannot decode. The drawable is
                    // still created in that case.
                    icon.setIconImage(new BitmapDrawable(BitmapFactory
                            .decodeByteArray(iconByte, 0, iconByte.length)));
                }

                iconList.add(icon);
            }
            cursor.close();

            // userLibInfo.sqlite를 부착성공 했다는 가정하에 분리하면,
            // 부착실패했을 경우 detach 시 error 발생
            String detachQuery = "DETACH DATABASE SYNCDB";
            myDataBase.execSQL(detachQuery);

        } catch (NullPointerException e) {
           LibropiaLog.show(e.getMessage());
        } finally {
            closeDataBase();
        }

        return iconList;
    }

    /**
     * 인증 정보를 가져온다. <br>
     *
     * @param certifyID 인증 아이디
     * @param certifyType    인증 형태
     * @return 인증정보
     */
    public UserInfoVO getLibCertifyInfo(String certifyID, String certifyType) {
        UserInfoVO info = new UserInfoVO();

        try {
            openDataBase();
            String query = "SELECT  CERTIFY_KIND_ID, "
                    + "CERTIFY_FIELD_NAME, "
                    + " FIELD_DISPLAY_NAME, "
                    + " CERTIFY_FIELD_TYPE, "
                    + " CERTIFY_TYPE "
                    + " FROM  CERTIFY_KIND_INFO_TBL "
                    + " WHERE  CERTIFY_KIND_ID=?"
                    + " "
                    + " and  CERTIFY_TYPE in(?"
                    + ") "
                    + " ORDER BY  CERTIFY_FIELD_SEQ ASC ";

            // certifyType is bound as one value inside in(?), so it matches exactly one
            // CERTIFY_TYPE. A comma-separated string will not expand into several types.
            Cursor cursor = myDataBase.rawQuery(query, new String[]{String.valueOf(certifyID), String.valueOf(certifyType)});
            ArrayList<LoginWindowInfoVO> loginList = new ArrayList<LoginWindowInfoVO>();
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);

                LoginWindowInfoVO login = new LoginWindowInfoVO();
                login.setDisplayName(cursor.getString(cursor.getColumnIndex("FIELD_DISPLAY_NAME")));
                login.setFieldName(cursor.getString(cursor.getColumnIndex("CERTIFY_FIELD_NAME")));
                login.setTextType(cursor.getString(cursor.getColumnIndex("CERTIFY_FIELD_TYPE")));
                login.setCertifyType(cursor.getString(cursor.getColumnIndex("CERTIFY_TYPE")));
                login.setCertifyKindId(cursor.getString(cursor.getColumnIndex("CERTIFY_KIND_ID")));
                loginList.add(login);
            }
            cursor.close();

            // If an NPE occurs, the returned info never gets a login list set.
            info.setLoginWindowList(loginList);

        } catch (NullPointerException e) {
            LibropiaLog.show(e.getMessage());
        } finally {
            closeDataBase();
        }

        return info;
    }

}
