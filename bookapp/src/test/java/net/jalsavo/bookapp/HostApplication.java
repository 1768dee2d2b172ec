package net.jalsavo.bookapp;

import android.provider.Settings;

import net.jalsavo.storebase.BookAppBaseDelegate;

/** The host's part under Robolectric: a device has an ANDROID_ID, Robolectric's has none until it is set. */
public class HostApplication extends BookAppBaseDelegate {
    @Override
    public void onCreate() {
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        super.onCreate();
    }
}
