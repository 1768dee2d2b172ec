/*
 * Base screen controller that inflates its root view from an XML layout named by getXmlName and
 * exposes lifecycle hooks for subclasses to override. The constructor loads the view, then defers
 * onInitialLayout and viewDidLayoutSubviews until the first global layout pass, after which
 * isStarted turns true. getView runs onLoadView and viewDidLoad once, on first access. The message
 * and prompt helpers build dialogs on the topmost view controller. Prompt buttons report their
 * position through didClickButtonAtIndex together with the caller's number.
 */
package net.jalsavo.papyrus.basekit;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;

import net.jalsavo.papyrus.R;

//--------------------------------------------------------------------------------------------------

public class BKSimpleViewController implements BKJobHandler {

    /**
     * Runs from the constructor before loadView, so an override runs before the subclass's own
     * field initializers and constructor body, and mView is still null.
     */
    protected void initAttributes() {

    }

    /**
     * Root of the inflated layout; every view lookup and layout listener here goes through it.
     */
    private ViewGroup mView;

    /**
     * Set by onLoadView so getView calls viewDidLoad only on the first access.
     */
    private boolean mViewLoaded;

    private boolean mEditing;

    /**
     * False until the first global layout has run both layout hooks.
     */
    private boolean mStarted;

    private boolean mNeedsViewAppear;

    //--------------------------------------------------------------------------------------------------

    public BKSimpleViewController() {
        // Must come before loadView so overrides can set up state that getXmlName relies on.
        initAttributes();

        // There is no saved state at construction time, so the bundle is always null here.
        loadView(null);

        // Measurements are not known until the view is laid out, so the layout hooks wait for the
        // first pass.
        runOnGlobalLayout(new RunBlock() {
            @Override
            public void run(Object param) {
                onInitialLayout();
                viewDidLayoutSubviews();

                // Set only after both hooks return, so isStarted stays false while they run.
                mStarted = true;
            }
        });
    }

    /**
     * Inflates whatever layout getXmlName names and casts the result to ViewGroup, so the layout's
     * root element must be a ViewGroup.
     */
    protected void loadView(Bundle savedInstanceState) {
        mView = (ViewGroup)BaseKit.loadFromXml(getXmlName());
    }

    protected String getXmlName() {
        return null;
    }

    protected void onInitialLayout() {

    }

    /**
     * Reached only through getView the first time it is called, because it sets the flag checked
     * there.
     */
    protected void onLoadView() {
        mViewLoaded = true;
        viewDidLoad();
    }

    protected void viewDidLoad() {

    }

    //--------------------------------------------------------------------------------------------------

    protected void viewDidLayoutSubviews() {

    }

    /**
     * Defers the hook to the next layout pass so it sees the sizes produced by the new
     * configuration.
     */
    public void onConfigurationChanged() {
        runOnGlobalLayout(new RunBlock() {
            @Override
            public void run(Object param) {
                viewDidLayoutSubviews();
            }
        });
    }

    //--------------------------------------------------------------------------------------------------

    // Runs the handler once, on the next global layout pass of the view.
    protected void runOnGlobalLayout(final RunBlock handler) {
        mView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener is removed before the handler runs, so any layout the handler
                // itself triggers does not call it a second time.
                mView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                handler.run(null);
            }
        });
    }

    //--------------------------------------------------------------------------------------------------

    public ViewGroup getView() {
        // The load hook fires lazily on the first access, not in the constructor.
        if (!mViewLoaded) {
            onLoadView();
        }

        return mView;
    }

    /**
     * Returns the view without triggering onLoadView or viewDidLoad.
     */
    public ViewGroup getRootView() {
        return mView;
    }

    /**
     * The cast to T is unchecked, so asking for the wrong view type fails with a
     * ClassCastException at the caller's assignment.
     */
    public <T extends View> T findViewById(int id) {
        return mView.findViewById(id);
    }

    public boolean isStarted() {
        return mStarted;
    }

    public void setEditing(boolean editing) {
        mEditing = editing;
    }

    public boolean isEditing() {
        return mEditing;
    }

    //--------------------------------------------------------------------------------------------------

    public boolean onBackPressed() {
        return false;
    }

    //--------------------------------------------------------------------------------------------------

    public void showMessage(String message) {
        // Literal newline escapes in the message are turned into line breaks before it is shown;
        // the alerts below do the same.
        BKToast toast = new BKToast(BKString.getStringByUnescapingNewline(message));
        toast.show();
    }

    public void alertMessage(String message) {
        // The dialog is attached to the topmost controller, not to this one.
        AlertDialog.Builder builder = new AlertDialog.Builder(BKViewController.getTopmostViewController());
        builder.setTitle(R.string.alert_notify);
        builder.setMessage(BKString.getStringByUnescapingNewline(message));
        builder.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });

        AlertDialog d = builder.create();
        d.setCancelable(true);
        d.show();
    }

    public void alertMessageWithError(String message, int error) {
        AlertDialog.Builder builder = new AlertDialog.Builder(BKViewController.getTopmostViewController());

        // For example, message "Save failed" and error 5 give "Save failed (ERROR=5)".
        String errorMessage = String.format("%s (ERROR=%d)", message, error);

        builder.setTitle(R.string.alert_notify);
        builder.setMessage(BKString.getStringByUnescapingNewline(errorMessage));
        builder.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });

        AlertDialog d = builder.create();
        d.setCancelable(true);
        d.show();
    }

    public void alertMessageWithHandler(String message, final Handler handler) {
        AlertDialog.Builder builder = new AlertDialog.Builder(BKViewController.getTopmostViewController());
        builder.setTitle(R.string.alert_notify);
        builder.setMessage(BKString.getStringByUnescapingNewline(message));
        builder.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                // The message is sent only after the dialog is dismissed, and its what code is
                // always 0.
                handler.sendEmptyMessage(0);
            }
        });

        AlertDialog d = builder.create();
        d.setCancelable(true);
        d.show();
    }

    /**
     * Buttons are numbered with cancel first. With cancel "No" and others {"Yes", "Maybe",
     * "Later"}, the indices are No=0, Yes=1, Maybe=2 and Later=3. Without a cancel title, Yes=0,
     * Maybe=1 and Later=2.
     */
    public void promptMessageWithNumber(final int number, String title, String message, final String cancelButtonTitle, String... otherButtonTitles) {
        final Context ctx = BKViewController.getTopmostViewController();
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

        builder.setTitle(title);
        builder.setMessage(BKString.getStringByUnescapingNewline(message));

        // The first of the other titles takes the positive slot.
        if (otherButtonTitles != null && otherButtonTitles.length > 0) {
            builder.setPositiveButton(otherButtonTitles[0], new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Its index shifts past cancel only when a cancel button exists.
                    didClickButtonAtIndex((cancelButtonTitle != null ? 1 : 0), number);
                    dialog.dismiss();
                }
            });
        }

        if (cancelButtonTitle != null) {
            builder.setNegativeButton(cancelButtonTitle, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    didClickButtonAtIndex(0, number);
                    dialog.dismiss();
                }
            });
        }

        // The dialog has a single neutral slot: the first of the middle titles takes it, and the
        // ones after it are buttons under the message.
        final AlertDialog[] shown = new AlertDialog[1];
        // Extra buttons collect in a vertical layout that becomes the dialog's custom view only if
        // it ends up non-empty.
        LinearLayout moreButtons = new LinearLayout(ctx);
        moreButtons.setOrientation(LinearLayout.VERTICAL);
        if (otherButtonTitles != null) {
            for (int i = 1 ; i < otherButtonTitles.length ; i++) {
                // Index i counts from the second of the other titles, so adding 1 for cancel keeps
                // the numbering continuous after the positive button.
                final int buttonIndex = i + (cancelButtonTitle != null ? 1 : 0);

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        didClickButtonAtIndex(buttonIndex, number);
                        dialog.dismiss();
                    }
                };
                // Only i == 1 goes to the neutral slot; every later title becomes a button under
                // the message.
                if (i > 1) {
                    addButtonWithTitle(moreButtons, otherButtonTitles[i], listener, shown);
                    continue;
                }
                builder.setNeutralButton(otherButtonTitles[i], listener);
            }
        }
        if (moreButtons.getChildCount() > 0) {
            builder.setView(moreButtons);
        }

        AlertDialog d = builder.create();
        // The holder is filled only after create, so the under-message buttons, built earlier, can
        // still pass the real dialog to their listener when clicked.
        shown[0] = d;
        // The back key and outside touches cannot close the prompt, so it closes only through one
        // of its buttons.
        d.setCancelable(false);
        d.show();
    }

    /**
     * Same button layout and numbering as the varargs overload, taking the other titles from a
     * list.
     */
    public void promptMessageWithNumber(final int number, String title, String message, final String cancelButtonTitle, final ArrayList<String> otherButtonTitleArray) {
        final Context ctx = BKViewController.getTopmostViewController();
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

        builder.setTitle(title);
        builder.setMessage(BKString.getStringByUnescapingNewline(message));
        builder.setTitle(title);
        builder.setMessage(BKString.getStringByUnescapingNewline(message));

        if (otherButtonTitleArray != null && otherButtonTitleArray.size() > 0) {
            builder.setPositiveButton(otherButtonTitleArray.get(0), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    didClickButtonAtIndex((cancelButtonTitle != null ? 1 : 0), number);
                    dialog.dismiss();
                }
            });
        }

        if (cancelButtonTitle != null) {
            builder.setNegativeButton(cancelButtonTitle, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    didClickButtonAtIndex(0, number);
                    dialog.dismiss();
                }
            });
        }

        final AlertDialog[] shown = new AlertDialog[1];
        LinearLayout moreButtons = new LinearLayout(ctx);
        moreButtons.setOrientation(LinearLayout.VERTICAL);
        if (otherButtonTitleArray != null) {
            for (int i = 1 ; i < otherButtonTitleArray.size() ; i++) {
                final int buttonIndex = i + (cancelButtonTitle != null ? 1 : 0);

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        didClickButtonAtIndex(buttonIndex, number);
                        dialog.dismiss();
                    }
                };
                if (i > 1) {
                    addButtonWithTitle(moreButtons, otherButtonTitleArray.get(i), listener, shown);
                    continue;
                }
                builder.setNeutralButton(otherButtonTitleArray.get(i), listener);
            }
        }
        if (moreButtons.getChildCount() > 0) {
            builder.setView(moreButtons);
        }

        AlertDialog d = builder.create();
        shown[0] = d;
        d.setCancelable(false);
        d.show();
    }

    /**
     * A button under a prompt's message, for a title past the dialog's neutral slot; a null title
     * gives none. Clicking it runs the listener on the shown dialog, as the neutral button does.
     */
    public static void addButtonWithTitle(LinearLayout buttons, String title, final DialogInterface.OnClickListener listener, final AlertDialog[] shown) {
        // Skipping a null title adds no button, yet it still uses up that title's index, so the
        // indices of the buttons after it do not shift.
        if (title == null) {
            return;
        }
        Button button = new Button(buttons.getContext());
        button.setText(title);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Every under-message button reports BUTTON_NEUTRAL as its which-code; the
                // listener tells them apart by the index it captured.
                listener.onClick(shown[0], DialogInterface.BUTTON_NEUTRAL);
            }
        });
        buttons.addView(button);
    }

    /**
     * Receives the button position and the prompt's number; does nothing unless a subclass
     * overrides it.
     */
    protected void didClickButtonAtIndex(int buttonIndex, int number) {

    }

    //--------------------------------------------------------------------------------------------------

    @Override
    public boolean handleJob(BKJob job) {
        // Returning false leaves the job unhandled by this controller.
        return false;
    }

    //--------------------------------------------------------------------------------------------------

    public void didReceiveMemoryWarning() {
    }

    protected void release() {
    }
}

//--------------------------------------------------------------------------------------------------
