/*
 * Application subclass that starts the shared BaseKit and audio-session setup, passes on lifecycle
 * hooks, shows toasts and dialogs on the topmost view controller, and passes audio-focus changes
 * to registered observers. onCreate initializes BaseKit and then BKAudioSession.
 * willFinishLaunching creates the observer list and must run before addAudioObserver,
 * removeAudioObserver or onAudioFocusChange, all of which lock on that list. didFinishLaunching
 * takes the main activity from BaseKit as a BKViewController and passes the launch on to it. The
 * dialog helpers build AlertDialogs titled alert_notify and report presses through
 * BaseKit.performHandler or the overridable didClickButtonAtIndex.
 */
package net.jalsavo.papyrus.basekit;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.support.multidex.MultiDexApplication;

import java.util.ArrayList;

import net.jalsavo.papyrus.R;

public class BKAppDelegate extends MultiDexApplication implements AudioManager.OnAudioFocusChangeListener {

    private BKViewController mViewController;
    protected ArrayList<BKAudioSession.AudioSessionObserver> mAudioObservers;

    /**
     * Depends on BaseKit.getApplication returning this object, which BaseKit.initialize receives
     * in onCreate; any other Application type makes the cast throw ClassCastException.
     */
    public static BKAppDelegate getSharedDelegate() {
        return (BKAppDelegate)BaseKit.getApplication();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        BaseKit.initialize(this);
        BKAudioSession.initialize(this);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }

    public boolean willFinishLaunching(Intent intent) {
        // Each call replaces the list with a new empty one, which drops any observers registered
        // before it.
        mAudioObservers = new ArrayList<BKAudioSession.AudioSessionObserver>();
        BKAudioSession.disablePlayback();
        return true;
    }

    public boolean didFinishLaunching(Intent intent) {
        // The main activity must be a BKViewController, or the cast throws ClassCastException.
        mViewController = (BKViewController)BaseKit.getMainActivity();
        mViewController.didFinishLaunching();
        return true;
    }

    public void didEnterForeground() {
    }

    public void didEnterBackground() {
    }

    public void didCompleteBooting() {
    }

    public void didScreenTurnOff() {
    }

    public boolean handleOpenURL(Uri dataUri) {
        return false;
    }

    public void willTerminate() {
    }

    public void didReceiveMemoryWarning() {
    }

    public void addAudioObserver(BKAudioSession.AudioSessionObserver observer) {
        synchronized(mAudioObservers) {
            // A second registration of an equal observer is ignored, so each observer is notified
            // once per focus change.
            if (mAudioObservers.contains(observer) == false) {
                mAudioObservers.add(observer);
            }
        }
    }

    public void removeAudioObserver(BKAudioSession.AudioSessionObserver observer) {
        synchronized(mAudioObservers) {
            mAudioObservers.remove(observer);
        }
    }

    public void showMessage(String message) {
        BKToast toast = new BKToast(BKString.getStringByUnescapingNewline(message));
        toast.show();
    }

    public void alertMessage(String message) {
        // The topmost view controller, not this application object, is the dialog's context.
        final Context activity = BKViewController.getTopmostViewController();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.alert_notify);
        builder.setMessage(BKString.getStringByUnescapingNewline(message));
        builder.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.setCancelable(true);
        dialog.show();
    }

    public void alertMessageWithError(String message, final int errorCode) {
        final Context activity = BKViewController.getTopmostViewController();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // For example, the message "Save failed" with errorCode 5 becomes "Save failed (ERROR=5)".
        String messageWithError = String.format("%s (ERROR=%d)", message, errorCode);
        builder.setTitle(R.string.alert_notify);
        builder.setMessage(BKString.getStringByUnescapingNewline(messageWithError));
        builder.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.setCancelable(true);
        dialog.show();
    }

    public void alertMessageWithHandler(String message, final Handler handler) {
        final Context activity = BKViewController.getTopmostViewController();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.alert_notify);
        builder.setMessage(BKString.getStringByUnescapingNewline(message));
        builder.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The handler runs only when OK is pressed; closing the dialog with back or an
                // outside touch, which setCancelable(true) allows, does not call it.
                BaseKit.performHandler(handler);
            }
        });
        AlertDialog dialog = builder.create();
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * Indexes passed to didClickButtonAtIndex: cancel is 0, and each other title is shifted up by
     * one when a cancel title exists. For example, cancel "Cancel" with others {"Yes","Later"}
     * gives Cancel=0, Yes=1, Later=2, and with no cancel title Yes=0 and Later=1. number is passed
     * through unchanged so overrides can tell prompts apart.
     */
    public void promptMessageWithNumber(final int number, String title, String message, final String cancelButtonTitle, String ...otherButtonTitles) {
        final Context activity = BKViewController.getTopmostViewController();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setMessage(BKString.getStringByUnescapingNewline(message));
        if(otherButtonTitles != null && otherButtonTitles.length > 0) {
            builder.setPositiveButton(otherButtonTitles[0], new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                didClickButtonAtIndex(cancelButtonTitle==null?0:1, number);
                dialog.dismiss();
                }
            });
        }
        if(cancelButtonTitle != null) {
            builder.setNegativeButton(cancelButtonTitle, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                didClickButtonAtIndex(0, number);
                dialog.dismiss();
                }
            });
        }
        if(otherButtonTitles != null) {
            for(int i=1;i<otherButtonTitles.length;i++) {
                final int buttonIndex = i + (cancelButtonTitle==null?0:1);
                builder.setNeutralButton(otherButtonTitles[i], new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    didClickButtonAtIndex(buttonIndex, number);
                    dialog.dismiss();
                }
                });
            }
        }
        AlertDialog dialog = builder.create();
        // Not cancelable, so the dialog closes only through one of its buttons, and each of those
        // reports an index.
        dialog.setCancelable(false);
        dialog.show();
    }

    protected void didClickButtonAtIndex(int index, int number) {
        // Override this
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        synchronized(mAudioObservers) {
            // The loop runs over a copy, so an observer that adds or removes observers in its
            // callback does not disturb it; the lock is reentrant, so such calls on the same
            // thread do not block.
            ArrayList<BKAudioSession.AudioSessionObserver> observers = new ArrayList<BKAudioSession.AudioSessionObserver>(mAudioObservers);
            for(BKAudioSession.AudioSessionObserver handler : observers) {
                handler.audioSessionDidChangeFocusForReason(focusChange);
            }
        }
    }
}
