package net.jalsavo.papyrus.basekit;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.List;

import net.jalsavo.storebase.BookAppBaseDelegate;

public class ScreenOffReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> listOfTasks = am.getRunningTasks(1);
            String topActivity = null;
            // With no task information, topActivity stays null and the event is handled.
            if (listOfTasks != null && listOfTasks.size()>0) {
                topActivity = listOfTasks.get(0).topActivity.getClassName();
            }
            // Ignore screen-off while the phone app is in front
            boolean isBlacklisted = false;
            // The prefix match covers every activity class under com.android.phone.
            isBlacklisted |= (topActivity != null && topActivity.startsWith("com.android.phone"));
            if (!isBlacklisted) {
                if (BaseKit.isDebuggable()) Log.d(ScreenOffReceiver.class.getSimpleName(), "Received ACTION_SCREEN_OFF action!");
                BookAppBaseDelegate.getSharedDelegate().didScreenTurnOff();
            }
        }
    }
}
