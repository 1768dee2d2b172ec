/*
 * Asks the user to confirm before dialing a number, through the service agent's prompt mechanism,
 * and opens the phone dialer when the user confirms.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BaseKit;

public class PapyrusPhoneAgent extends PapyrusServiceAgent {

    /**
     * Number saved by callTo and read when a button of the prompt is clicked; a later callTo
     * replaces it.
     */
    private String mNumberToPrompt;

    public void callTo(String number) {
        promptMessageWithNumber(
                9001,
                BKResources.getLocalizedString(R.string.alert_notify, "알림"),
                BKResources.getLocalizedString(R.string.msg_phone_001, "전화를 거시겠습니까?"),
                BKResources.getLocalizedString(R.string.label_cancel, "취소"),
                BKResources.getLocalizedString(R.string.label_call, "전화 걸기"),
                null
        );
        mNumberToPrompt = number;
    }

    @Override
    protected void didClickButtonAtIndex(int buttonIndex, int messageId) {
        // Message id 9001 marks this agent's call prompt, and other ids go to the base class.
        // Button index 1 opens the dialer with a tel URI. The new-task flag is needed because the
        // activity is started from the application context rather than from an activity.
        if (messageId == 9001) {
            if (buttonIndex == 1) {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", mNumberToPrompt, null));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Context context = BaseKit.getApplication();
                context.startActivity(intent);
            }
        } else {
            super.didClickButtonAtIndex(buttonIndex, messageId);
        }
    }
}
