// Stand-in for the old Google Cloud Messaging client helper (com.google.android.gcm.GCMRegistrar,
// gcm.jar, which no registry serves). Plain stand-in: it registers nowhere and sends nothing, so
// there is never a registration id; it only keeps the "registered on server" flag that the app sets.
package com.google.android.gcm;

import android.content.Context;
import android.content.SharedPreferences;

public final class GCMRegistrar {
    private static final String PREFERENCES = "com.google.android.gcm";

    private GCMRegistrar() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static String getRegistrationId(Context context) {
        return prefs(context).getString("regId", "");
    }

    public static void register(Context context, String... senderIds) {
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        prefs(context).edit().putBoolean("onServer", flag).apply();
    }
}
