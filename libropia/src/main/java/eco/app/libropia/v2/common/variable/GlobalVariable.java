/*
 * Holds the application's shared constants and a few mutable static flags, with no methods. It
 * groups network timeouts, bottom-menu indices, notification ids, broadcast action strings,
 * tag-command codes and screen request codes. The non-final fields (first-loading flag, mode,
 * click guard and last beacon time) are plain statics, so every reader in the process shares
 * whichever value was written last.
 */
package eco.app.libropia.v2.common.variable;

/**
 * 애플리케이션 전반에서 사용하는 전역 변수를 모아 정의한 클래스
 */
public class GlobalVariable {
    /**
     * 디버그용 로그 출력 여부 (릴리스 시 false)
     */
    public static final boolean SHOW_LOG = false;

    /**
     * The e-book timeouts are larger than the general pair further down: 60000 against 30000 for
     * connecting, and 100000 against 60000 for the socket.
     */
    public static final int EBOOK_TIMEOUT_CONNECTION = 60000;
    public static final int EBOOK_TIMEOUT_SOCKET = 100000;

    /**
     * 로딩 페이지가 먼저 호출되는지 여부
     */
    public static boolean isApplicationFirstLoading = true;

    /**
     * Menu indices run 0 to 4 without gaps, so each of the five menus has its own value.
     */
    public static final int MENU_LIB = 0;
    public static final int MENU_NEWBOOK = 1;
    public static final int MENU_EBOOK = 2;
    public static final int MENU_MYLIB = 3;
    public static final int MENU_SETTING = 4;

    /**
     * Three distinct notification and alarm ids, so posts made under one id do not replace those
     * made under another.
     */
    public static final int SEAT_EXTEND_NOTI_ID = 897;
    public static final int EXTEND_ALARM_ID = 919;
    public static final int NOTIFICATION_NO = 101;

    /**
     * Each action string is distinct, so a receiver can tell detection from non-detection by the
     * action alone.
     */
    public static final String DETECT_BEACON = "eco.app.libropia.beacon.detect";
    public static final String NOT_BEACON_DETECT = "eco.app.libropia.not.detect";

    public static final String SEAT_EXTEND_AVAILABLE = "eco.app.extend.available";

    public static final String SMART_BEACON_DETECT = "eco.app.smartlibrary.beacon";
    public static final String SMART_BEACON_NOT_DETECT = "eco.app.smartlibrary.beacon.not.found";

    public static final String REFRESH_WINDOW = "co.kr.eco.app.libropia.refresh";

    public static final String EXIT_LIB = "eco.app.libropia.exit";

    public static final String ACTION_ECO_TAG = "eco_tag";

    public static final int MAIN_PAGE_NUM = 3;
    /**
     * These tag-command codes run 0x00 to 0x09 without gaps.
     */
    public static final int GET_SYSTEM_INFORMATION = 0x00;

    public static final int WRITE_AFI = 0x01;
    public static final int SET_EAS = 0x02;
    public static final int RESET_EAS = 0x03;
    public static final int READ_SINGLE_BLOCK = 0x04;
    public static final int WRITE_SINGLE_BLOCK = 0x05;
    public static final int READ_MULTIPLE_BLOCKS = 0x06;
    public static final int WRITE_MULTIPLE_BLOCKS = 0x07;
    public static final int WRITE_DSFID = 0x08;
    public static final int INVENTORY = 0x09;

    /**
     * Request codes start at 0x0A, directly after INVENTORY, and run to 0x22 with only 0x0D
     * unused. No request code therefore shares a value with a tag-command code.
     */
    public static final int BARCODE_BOOK_SEARCH = 0x0A;
    public static final int BARCODE_SMARTPHONE_CERTIFY = 0x0B;
    public static final int BARCODE_ACTIVITY = 0x0C;
    public static final int LIB_ADD_MAP_ACTIVITY = 0x0E;
    public static final int BARCODE_SMARTPHONE_ACTIVITY = 0x0F;
    public static final int BARCODE_EBOOK_ACTIVITY = 0x10;

    public static final int LOGIN_ACTIVITY = 0x11;
    public static final int MODIFY_ACTIVITY = 0x12;
    public static final int ILL_ACTIVITY = 0x13;
    public static final int MUIN_ACTIVITY = 0x14;
    public static final int ADD_SHELF_ACTIVITY = 0x15;
    public static final int MODIFY_SHELF_BOOK_ACTIVITY = 0x16;
    public static final int REGIST_REVIEW_ACTIVITY = 0x17;
    public static final int LIBROPIA_NOTICE_ACTIVITY = 0x18;
    public static final int LIBROPIA_LOGIN_ACTIVITY = 0x19;
    public static final int LIBROPIA_USER_INFO_ACTIVITY = 0x1A;
    public static final int FACEBOOK_ACTIVITY = 0x1B;
    public static final int USER_GALLERY = 0x1C;
    public static final int USER_GALLERY_CROP = 0x1D;

    public static final int LIB_BOOK_DETAIL_ACTIVITY = 0x1E;
    public static final int LIBROPIA_LEAVE_ACTIVITY = 0x1F;
    public static final int LIBROPIA_USER_REGIST_EMAIL = 0x20;
    public static final int LIBROPIA_USER_INPUT_PW = 0x21;

    public static final int HOMEPAGE_WEBVIEW_ACTIVITY = 0x22;

    public static final int TIMEOUT_CONNECTION = 30000;
    public static final int TIMEOUT_SOCKET = 60000;

    /**
     * Not final and starts at 0, so its value at any moment depends on whichever code last
     * assigned it.
     */
    public static int mode = 0;

    /**
     * 버튼 중복 클릭 방지 플래그
     */
    public static boolean canPushBtnClick = true;

    /**
     * 마지막으로 비콘이 감지된 시각
     */
    public static String LAST_BEACON_DETECT_TIME = "000000000000";

}
