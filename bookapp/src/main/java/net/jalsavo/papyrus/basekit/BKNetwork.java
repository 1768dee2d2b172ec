package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
* 네트워크 상태 체크 등 간단한 네트워크 작업 처리하는 클래스
*/
public class BKNetwork {
    // 네트워크 가용 상태 리턴
    public static boolean isNetworkReachable() {
        ConnectivityManager mConnMgr = (ConnectivityManager) BaseKit.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mNetwork = mConnMgr.getActiveNetworkInfo();
        // With no active network this returns false.
        if (mNetwork != null) {
            // The type name is compared to "MOBILE" ignoring case. Any other active type is judged
            // by the active network's own connected state.
            if (mNetwork.getTypeName().equalsIgnoreCase("MOBILE"))
                return mConnMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnected();
            else
                return mNetwork.isConnected();
        } else {
            return false;
        }
    }

    public static boolean isCellularNetwork() {
        ConnectivityManager mConnMgr = (ConnectivityManager) BaseKit.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mNetwork = mConnMgr.getActiveNetworkInfo();
        return (mNetwork != null && mNetwork.getTypeName().equalsIgnoreCase("MOBILE"));
    }

    public static void setAllowCellularNetwork(boolean flag) {
        SharedPreferences userDefaults = BaseKit.getDefaultPreferences();
        SharedPreferences.Editor editor = userDefaults.edit();
        // apply() writes to disk in the background, but isCellularNetworkAllowed sees the new
        // value at once.
        editor.putBoolean("allowCellularNetwork", flag);
        editor.apply();
    }

    public static boolean isCellularNetworkAllowed() {
        SharedPreferences userDefaults = BaseKit.getDefaultPreferences();
        // Defaults to false, so cellular use stays disallowed until it is explicitly allowed.
        return userDefaults.getBoolean("allowCellularNetwork", false);
    }
}
