/*
 * Runs when the instance ID token is refreshed: it reads the new token, logs it only in debuggable
 * builds, and then hands it to two places in order, first the main store and then the app's shared
 * delegate.
 */
package net.jalsavo.bookapp;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import net.jalsavo.papyrus.basekit.BKAppDelegate;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.storebase.BookAppBaseDelegate;

public class FirebaseInstanceService extends FirebaseInstanceIdService {

    private static final String TAG = "FirebaseInstanceService";


    @Override
    public void onTokenRefresh() {

        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        if ( BaseKit.isDebuggable() ) {
            Log.d(TAG, String.format("Refreshed token: %s", refreshedToken));
        }

        sendRegistrationToServer(refreshedToken);
    }

    /**
     * Registers the refreshed token with the main store and the app delegate.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token) {

        MainStore mainStore = MainStore.getMainStore();
        mainStore.registerDeviceToken(token);


        // The shared delegate must be a BookAppBaseDelegate, or this cast throws
        // ClassCastException after the store has already been given the token.
        BookAppBaseDelegate delegate = (BookAppBaseDelegate)BKAppDelegate.getSharedDelegate();
        delegate.registerDeviceToken(token);

    }
}
