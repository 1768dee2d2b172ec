// Stand-in for Firebase Instance ID's FirebaseInstanceIdService (com.google.firebase.iid): the
// service that Firebase starts when the token changes. No token is issued here (see FirebaseInstanceId).
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {
    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    public void onTokenRefresh() {
    }
}
