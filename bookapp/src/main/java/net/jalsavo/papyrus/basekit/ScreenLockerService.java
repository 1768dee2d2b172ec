/*
 * Android service that, once started, listens for the screen-off broadcast through a
 * ScreenOffReceiver until it is destroyed. It does not support binding, and START_STICKY asks the
 * system to recreate it after it is killed.
 */
package net.jalsavo.papyrus.basekit;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

public class ScreenLockerService extends Service {

    private ScreenOffReceiver mScreenOffReceiver = null;

    @Override
    public void onCreate() {
        if (BaseKit.isDebuggable()) Log.d(ScreenLockerService.class.getSimpleName(), "Created ScreenLockerService!");
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (BaseKit.isDebuggable()) Log.d(ScreenLockerService.class.getSimpleName(), "Started ScreenLockerService!");
        // onStartCommand runs on every start request, so the receiver is created and registered
        // only the first time.
        if (mScreenOffReceiver == null) {
            mScreenOffReceiver = new ScreenOffReceiver();
            registerReceiver(mScreenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        if (BaseKit.isDebuggable()) Log.d(ScreenLockerService.class.getSimpleName(), "Unbound ScreenLockerService!");
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        if (BaseKit.isDebuggable()) Log.d(ScreenLockerService.class.getSimpleName(), "Destroyed ScreenLockerService!");
        // Unregistering is skipped when no start ever registered the receiver, since unregistering
        // an unregistered receiver throws.
        if (mScreenOffReceiver != null) {
            unregisterReceiver(mScreenOffReceiver);
        }
        super.onDestroy();
    }

}
