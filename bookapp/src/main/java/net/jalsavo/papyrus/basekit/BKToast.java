/*
 * Shows a short toast with the stored message, first cancelling the toast held in a static field
 * so only the newest one stays on screen.
 */
package net.jalsavo.papyrus.basekit;

import android.widget.Toast;

public class BKToast {

    // Static

    private static Toast sToast = null;

    // Instance

    private String mMessage;

    // Initializer

    public BKToast(String message) {
        mMessage = message;
    }

    public void show() {
        if (sToast != null) sToast.cancel();
        sToast = Toast.makeText(BaseKit.getApplication(), mMessage, Toast.LENGTH_SHORT);
        sToast.show();
    }
}
