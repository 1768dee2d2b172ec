package eco.app.libropia.v2.common.util;

import android.util.Log;

import eco.app.libropia.v2.common.variable.GlobalVariable;

/**
 * 디버그 로그 출력. GlobalVariable.SHOW_LOG 가 true 일 때만 남긴다.
 */
public class LibropiaLog {

    private static final String TAG = "Libropia";

    public static void show(String msg) {
        if (GlobalVariable.SHOW_LOG) {
            Log.d(TAG, msg == null ? "null" : msg);
        }
    }
}
