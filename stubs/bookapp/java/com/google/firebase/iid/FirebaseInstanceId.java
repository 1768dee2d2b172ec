// Stand-in for Firebase Instance ID (com.google.firebase.iid.FirebaseInstanceId). The served
// firebase-iid (21.x) needs AndroidX, whose resources clash with the app's support library 28;
// the versions of the app's time are not served. Plain stand-in: no Firebase server is reached,
// so no token is issued (getToken() is null, as before the first token arrives).
package com.google.firebase.iid;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId sInstance = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return sInstance;
    }

    public String getToken() {
        return null;
    }
}
