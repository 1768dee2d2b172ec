package net.jalsavo.papyrus;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.LinearLayout;

import net.jalsavo.papyrus.basekit.BKSimpleViewController;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BKViewController;

/**
 * Base of the sharing and calling agents: alerts and prompts shown on the topmost view controller.
 */
public class PapyrusServiceAgent
{
    public void alertMessage(String message)
    {
        Context context = BKViewController.getTopmostViewController();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.alert_notify);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int position) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * The cancel button reports index 0 and the other titles follow from 1 (from 0 without a
     * cancel title); the number is passed back with the index to didClickButtonAtIndex.
     */
    public void promptMessageWithNumber(final int number, String title, String message, final String cancelButtonTitle, final String... otherButtonTitles)
    {
        Context context = BKViewController.getTopmostViewController();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(BKString.getStringByUnescapingNewline(message));
        if (otherButtonTitles != null && otherButtonTitles.length > 0) {
            final int buttonIndex = (cancelButtonTitle != null) ? 1 : 0;
            builder.setPositiveButton(otherButtonTitles[0], new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int position) {
                    PapyrusServiceAgent.this.didClickButtonAtIndex(buttonIndex, number);
                    dialog.dismiss();
                }
            });
        }
        if (cancelButtonTitle != null) {
            builder.setNegativeButton(cancelButtonTitle, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int position) {
                    PapyrusServiceAgent.this.didClickButtonAtIndex(0, number);
                    dialog.dismiss();
                }
            });
        }
        // The dialog has a single neutral slot: the first of the middle titles takes it, and the
        // ones after it are buttons under the message.
        final AlertDialog[] shown = new AlertDialog[1];
        LinearLayout moreButtons = new LinearLayout(context);
        moreButtons.setOrientation(LinearLayout.VERTICAL);
        if (otherButtonTitles != null) {
            for (int index = 1; index < otherButtonTitles.length; index++) {
                if (otherButtonTitles[index] == null)
                    continue;
                final int buttonIndex = index + ((cancelButtonTitle != null) ? 1 : 0);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int position) {
                        PapyrusServiceAgent.this.didClickButtonAtIndex(buttonIndex, number);
                        dialog.dismiss();
                    }
                };
                if (index > 1) {
                    BKSimpleViewController.addButtonWithTitle(moreButtons, otherButtonTitles[index], listener, shown);
                    continue;
                }
                builder.setNeutralButton(otherButtonTitles[index], listener);
            }
        }
        if (moreButtons.getChildCount() > 0) {
            builder.setView(moreButtons);
        }
        AlertDialog dialog = builder.create();
        shown[0] = dialog;
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Called with the button index and the prompt's number. It does nothing here.
     */
    protected void didClickButtonAtIndex(int buttonIndex, int number)
    {
    }
}
