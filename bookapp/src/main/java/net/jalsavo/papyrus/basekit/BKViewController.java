package net.jalsavo.papyrus.basekit;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import java.util.ArrayList;

import net.jalsavo.papyrus.R;

/**
 * The activity base of every screen, in the manner of UIViewController: the view is loaded from
 * the layout named by getXmlName() (or by an overriding loadView), then viewDidLoad, and
 * onInitialLayout once the first layout pass has given the views their sizes. A controller
 * presents another one by starting its activity (presentViewController) and dismisses it by
 * finishing it; the chain of presented controllers gives the topmost one. Rotation, status bar
 * and foreground/background changes reach the controllers through the iOS-named hooks.
 */
public class BKViewController extends Activity implements BKJobHandler {

    /**
     * In the order of UIInterfaceOrientation, so that 1 << ordinal() is the orientation's mask
     * bit.
     */
    public enum BKInterfaceOrientation {
        Unknown,
        Portrait,
        PortraitUpsideDown,
        LandscapeRight,
        LandscapeLeft;

        public static boolean isLandscape(BKInterfaceOrientation orientation) {
            return orientation == LandscapeLeft || orientation == LandscapeRight;
        }

        public static boolean isPortrait(BKInterfaceOrientation orientation) {
            return orientation == Portrait || orientation == PortraitUpsideDown;
        }
    }

    public static final int BKInterfaceOrientationMaskPortrait = 1 << 1;
    public static final int BKInterfaceOrientationMaskPortraitUpsideDown = 1 << 2;
    public static final int BKInterfaceOrientationMaskLandscapeRight = 1 << 3;
    public static final int BKInterfaceOrientationMaskLandscapeLeft = 1 << 4;
    public static final int BKInterfaceOrientationMaskLandscapeAll =
            BKInterfaceOrientationMaskLandscapeLeft | BKInterfaceOrientationMaskLandscapeRight;
    public static final int BKInterfaceOrientationMaskAllButUpsideDown =
            BKInterfaceOrientationMaskPortrait | BKInterfaceOrientationMaskLandscapeAll;
    public static final int BKInterfaceOrientationMaskAll =
            BKInterfaceOrientationMaskAllButUpsideDown | BKInterfaceOrientationMaskPortraitUpsideDown;

    /**
     * Default: dark icons for a light bar; LightContent: light icons for a dark bar.
     */
    public enum BKStatusBarStyle {
        Default,
        LightContent
    }

    /** Rotation animation time handed to willRotateToInterfaceOrientation, in milliseconds. */
    private static final int ROTATION_DURATION = 300;

    private static BKViewController sRootViewController;
    private static BKViewController sPresentingViewController;
    private static final ArrayList<BKViewController> sViewControllers = new ArrayList<BKViewController>();
    private static int sStartedCount;
    private static boolean sInBackground;
    private static boolean sStatusBarHidden;

    protected BKAppDelegate mAppDelegate;

    private BKViewController mPresentingViewController;
    private BKViewController mPresentedViewController;
    private BKInterfaceOrientation mInterfaceOrientation = BKInterfaceOrientation.Unknown;
    private boolean mBeingDismissed;
    private boolean mViewLoaded;
    private boolean mStarted;
    private boolean mVisible;

    //--------------------------------------------------------------------------------------------------

    /**
     * The first controller with nothing presenting it: the application's main screen.
     */
    public static BKViewController getRootViewController() {
        return sRootViewController;
    }

    /**
     * The last controller of the presentation chain that starts at the root, the one on screen.
     */
    public static BKViewController getTopmostViewController() {
        BKViewController controller = sRootViewController;
        if (controller == null && !sViewControllers.isEmpty()) {
            controller = sViewControllers.get(sViewControllers.size() - 1);
        }
        while (controller != null && controller.mPresentedViewController != null) {
            controller = controller.mPresentedViewController;
        }
        return controller;
    }

    public BKViewController() {
        super();
        initAttributes();
    }

    /**
     * Called from the constructor, before the subclass field initializers run.
     */
    protected void initAttributes() {
    }

    //--------------------------------------------------------------------------------------------------
    // Life cycle

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getApplication() instanceof BKAppDelegate) {
            mAppDelegate = (BKAppDelegate)getApplication();
        }

        if (sPresentingViewController != null && sPresentingViewController != this && !sPresentingViewController.isFinishing()) {
            mPresentingViewController = sPresentingViewController;
            mPresentingViewController.mPresentedViewController = this;
        } else if (sRootViewController == null) {
            sRootViewController = this;
        }
        sPresentingViewController = null;
        sViewControllers.add(this);

        mInterfaceOrientation = getCurrentInterfaceOrientation();

        loadView(savedInstanceState);
        mViewLoaded = true;
        viewDidLoad();

        final View view = getView();
        if (view != null) {
            view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Once only, even if the callbacks cause another layout.
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    onInitialLayout();
                    viewDidLayoutSubviews();
                    mStarted = true;
                    if (mVisible) {
                        viewWillAppear(false);
                        viewDidAppear(false);
                    }
                }
            });
        } else {
            mStarted = true;
        }
    }

    /**
     * Sets the layout named by getXmlName() as the content view; subclasses that set their own
     * call setContentView themselves.
     */
    protected void loadView(Bundle savedInstanceState) {
        String name = getXmlName();
        if (name != null) {
            int resID = getResources().getIdentifier(name, "layout", getPackageName());
            if (resID > 0) {
                setContentView(resID);
            }
        }
    }

    protected String getXmlName() {
        return null;
    }

    protected void viewDidLoad() {
    }

    /**
     * Called once, after the first layout pass.
     */
    protected void onInitialLayout() {
    }

    protected void viewDidLayoutSubviews() {
    }

    protected void viewWillAppear(boolean animated) {
    }

    protected void viewDidAppear(boolean animated) {
    }

    protected void viewWillDisappear(boolean animated) {
    }

    protected void viewDidDisappear(boolean animated) {
    }

    protected void viewDidUnload() {
    }

    public boolean isViewLoaded() {
        return mViewLoaded;
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (sStartedCount++ == 0 && sInBackground) {
            sInBackground = false;
            for (BKViewController controller : new ArrayList<BKViewController>(sViewControllers)) {
                controller.didEnterForeground();
            }
            if (mAppDelegate != null) mAppDelegate.didEnterForeground();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mVisible = true;
        updateStatusBarAppearance();
        configureOrientation();
        // The first appearance waits for the initial layout.
        if (mStarted) {
            viewWillAppear(false);
            viewDidAppear(false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (isFinishing()) {
            // Unlinked now, before the presenting controller comes back to the screen.
            mBeingDismissed = true;
            unlinkFromPresentingViewController();
        }
        if (mStarted && mVisible) viewWillDisappear(false);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mStarted && mVisible) viewDidDisappear(false);
        mVisible = false;
        if (--sStartedCount == 0 && !isChangingConfigurations()) {
            sInBackground = true;
            for (BKViewController controller : new ArrayList<BKViewController>(sViewControllers)) {
                controller.didEnterBackground();
            }
            if (mAppDelegate != null) mAppDelegate.didEnterBackground();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unlinkFromPresentingViewController();
        viewDidUnload();
        release();
        sViewControllers.remove(this);
        if (sRootViewController == this) {
            sRootViewController = null;
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        didReceiveMemoryWarning();
    }

    protected void didReceiveMemoryWarning() {
    }

    /**
     * Frees what the controller holds; called when its activity is destroyed.
     */
    public void release() {
    }

    /**
     * Called by the application delegate once launching has finished.
     */
    public void didFinishLaunching() {
    }

    public void didEnterForeground() {
    }

    public void didEnterBackground() {
    }

    //--------------------------------------------------------------------------------------------------
    // Views

    /**
     * The controller's view: the top view of its content.
     */
    public ViewGroup getView() {
        ViewGroup contentView = (ViewGroup)findViewById(android.R.id.content);
        if (contentView != null && contentView.getChildCount() > 0 && contentView.getChildAt(0) instanceof ViewGroup) {
            return (ViewGroup)contentView.getChildAt(0);
        }
        return contentView;
    }

    /**
     * The view that covers the whole screen of the controller, to which popups are added.
     */
    public ViewGroup getRootView() {
        return getView();
    }

    /**
     * Only the scroll views inside the given subview scroll to the top on a status bar tap.
     */
    public void setScrollsToTopOnSubview(View subview) {
        setScrollsToTop(getView(), subview, false);
    }

    private static void setScrollsToTop(View view, View subview, boolean inside) {
        if (view == null) return;
        boolean isInside = inside || view == subview;
        if (view instanceof BKView) {
            ((BKView)view).setScrollsToTop(isInside);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup)view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setScrollsToTop(group.getChildAt(i), subview, isInside);
            }
        }
    }

    //--------------------------------------------------------------------------------------------------
    // Presentation

    /**
     * Starts the activity of the intent as the controller presented by this one.
     */
    public void presentViewController(Intent intent, boolean animated) {
        ComponentName component = intent.resolveActivity(getPackageManager());
        sPresentingViewController = (component != null && isViewControllerClass(component.getClassName())) ? this : null;
        startActivity(intent);
        if (!animated) {
            overridePendingTransition(0, 0);
        }
    }

    /**
     * Dismisses the controller this one presented, or this one itself when it presents none.
     */
    public void dismissViewController(boolean animated) {
        BKViewController controller = (mPresentedViewController != null) ? mPresentedViewController : this;
        controller.mBeingDismissed = true;
        controller.unlinkFromPresentingViewController();
        controller.finish();
        if (!animated) {
            controller.overridePendingTransition(0, 0);
        }
    }

    private static boolean isViewControllerClass(String className) {
        try {
            return BKViewController.class.isAssignableFrom(Class.forName(className, false, BKViewController.class.getClassLoader()));
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public BKViewController getPresentedViewController() {
        return mPresentedViewController;
    }

    public BKViewController getPresentingViewController() {
        return mPresentingViewController;
    }

    public boolean isBeingDismissed() {
        return mBeingDismissed || isFinishing();
    }

    private void unlinkFromPresentingViewController() {
        if (mPresentingViewController != null && mPresentingViewController.mPresentedViewController == this) {
            mPresentingViewController.mPresentedViewController = null;
        }
        mPresentingViewController = null;
    }

    //--------------------------------------------------------------------------------------------------
    // Back key

    /**
     * True when the controller consumed the back key; the default consumes nothing.
     */
    protected boolean handleBackPressed() {
        return false;
    }

    @Override
    public void onBackPressed() {
        if (!handleBackPressed()) {
            dismissViewController(true);
        }
    }

    //--------------------------------------------------------------------------------------------------
    // Orientation

    public BKInterfaceOrientation getInterfaceOrientation() {
        return mInterfaceOrientation;
    }

    private BKInterfaceOrientation getCurrentInterfaceOrientation() {
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        boolean turned = (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270);
        if (landscape) {
            // Natural portrait devices are landscape when turned; natural landscape ones when not.
            if (turned) return (rotation == Surface.ROTATION_90) ? BKInterfaceOrientation.LandscapeRight : BKInterfaceOrientation.LandscapeLeft;
            return (rotation == Surface.ROTATION_0) ? BKInterfaceOrientation.LandscapeRight : BKInterfaceOrientation.LandscapeLeft;
        }
        if (turned) return (rotation == Surface.ROTATION_90) ? BKInterfaceOrientation.Portrait : BKInterfaceOrientation.PortraitUpsideDown;
        return (rotation == Surface.ROTATION_180) ? BKInterfaceOrientation.PortraitUpsideDown : BKInterfaceOrientation.Portrait;
    }

    public boolean shouldAutorotate() {
        return true;
    }

    /**
     * A mask of BKInterfaceOrientationMask* bits; tablets turn every way, phones all but upside
     * down.
     */
    public int getAvailableInterfaceOrientations() {
        return BaseKit.isTablet() ? BKInterfaceOrientationMaskAll : BKInterfaceOrientationMaskAllButUpsideDown;
    }

    /**
     * Applies shouldAutorotate and getAvailableInterfaceOrientations to the activity.
     */
    public void configureOrientation() {
        int requested;
        if (!shouldAutorotate()) {
            requested = ActivityInfo.SCREEN_ORIENTATION_LOCKED;
        } else {
            int mask = getAvailableInterfaceOrientations();
            boolean portrait = (mask & BKInterfaceOrientationMaskPortrait) != 0;
            boolean upsideDown = (mask & BKInterfaceOrientationMaskPortraitUpsideDown) != 0;
            boolean landscape = (mask & BKInterfaceOrientationMaskLandscapeAll) != 0;
            if (portrait && landscape) {
                requested = upsideDown ? ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR : ActivityInfo.SCREEN_ORIENTATION_SENSOR;
            } else if (landscape) {
                requested = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
            } else if (portrait || upsideDown) {
                requested = upsideDown ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            } else {
                requested = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
            }
        }
        if (getRequestedOrientation() != requested) {
            setRequestedOrientation(requested);
        }
    }

    protected void willRotateToInterfaceOrientation(BKInterfaceOrientation toInterfaceOrientation, int duration) {
    }

    protected void didRotateFromInterfaceOrientation(BKInterfaceOrientation fromInterfaceOrientation) {
    }

    /**
     * A turn of the screen is told as willRotate (getInterfaceOrientation still answers the old
     * orientation) and, after the next layout, didRotate.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        final BKInterfaceOrientation fromOrientation = mInterfaceOrientation;
        BKInterfaceOrientation toOrientation = getCurrentInterfaceOrientation();
        if (toOrientation != fromOrientation) {
            willRotateToInterfaceOrientation(toOrientation, ROTATION_DURATION);
            mInterfaceOrientation = toOrientation;
            final View view = getView();
            if (view != null) {
                view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        viewDidLayoutSubviews();
                        didRotateFromInterfaceOrientation(fromOrientation);
                    }
                });
            } else {
                didRotateFromInterfaceOrientation(fromOrientation);
            }
        }
    }

    //--------------------------------------------------------------------------------------------------
    // Status bar and navigation bar

    protected boolean prefersStatusBarHidden() {
        return false;
    }

    protected BKStatusBarStyle getPreferredStatusBarStyle() {
        return BKStatusBarStyle.Default;
    }

    /**
     * Applies prefersStatusBarHidden and getPreferredStatusBarStyle to the window.
     */
    public void updateStatusBarAppearance() {
        setStatusBarHidden(prefersStatusBarHidden(), false);
        View decorView = getWindow().getDecorView();
        int flags = decorView.getSystemUiVisibility();
        if (getPreferredStatusBarStyle() == BKStatusBarStyle.LightContent) {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        decorView.setSystemUiVisibility(flags);
    }

    /**
     * The status bar is shared by all the screens, as on iOS.
     */
    public void setStatusBarHidden(boolean hidden, boolean animated) {
        sStatusBarHidden = hidden;
        Window window = getWindow();
        if (hidden) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    public boolean isStatusBarHidden() {
        return sStatusBarHidden;
    }

    public void setStatusBarColor(Color color) {
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color.toArgb());
    }

    public void clearStatusBarColor() {
        getWindow().setStatusBarColor(Color.TRANSPARENT);
    }

    /**
     * True when the device shows a software navigation bar.
     */
    public boolean hasNavigationBar() {
        int resID = getResources().getIdentifier("config_showNavigationBar", "bool", "android");
        return resID > 0 && getResources().getBoolean(resID);
    }

    public void setNavigationBarHidden(boolean hidden, boolean animated) {
        View decorView = getWindow().getDecorView();
        int flags = decorView.getSystemUiVisibility();
        if (hidden) {
            flags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        } else {
            flags &= ~(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
        decorView.setSystemUiVisibility(flags);
    }

    //--------------------------------------------------------------------------------------------------
    // Messages

    public void showMessage(String message) {
        BKToast toast = new BKToast(BKString.getStringByUnescapingNewline(message));
        toast.show();
    }

    public void alertMessage(String message) {
        alertMessageWithHandler(message, (RunBlock)null);
    }

    /**
     * "Failed" with 42 shows "Failed (ERROR=42)".
     */
    public void alertMessageWithError(String message, int error) {
        alertMessage(String.format("%s (ERROR=%d)", message, error));
    }

    /**
     * The handler runs when OK is pressed, not when the alert is cancelled with back.
     */
    public void alertMessageWithHandler(String message, final RunBlock handler) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContextForDialog());
        builder.setTitle(R.string.alert_notify);
        builder.setMessage(BKString.getStringByUnescapingNewline(message));
        builder.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                if (handler != null) handler.run(null);
            }
        });
        AlertDialog d = builder.create();
        d.setCancelable(true);
        d.show();
    }

    public void alertMessageWithHandler(String message, final Handler handler) {
        alertMessageWithHandler(message, new RunBlock() {
            @Override
            public void run(Object param) {
                if (handler != null) handler.sendEmptyMessage(0);
            }
        });
    }

    /**
     * Button indices go to didClickButtonAtIndex: cancel is 0 and the other titles follow, shifted
     * by one when there is a cancel title. Null titles give no button. Back does not close it.
     */
    public void promptMessageWithNumber(final int number, String title, String message, final String cancelButtonTitle, String... otherButtonTitles) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContextForDialog());
        final int shift = (cancelButtonTitle != null) ? 1 : 0;
        builder.setTitle(title);
        builder.setMessage(BKString.getStringByUnescapingNewline(message));
        if (otherButtonTitles != null && otherButtonTitles.length > 0 && otherButtonTitles[0] != null) {
            builder.setPositiveButton(otherButtonTitles[0], new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    didClickButtonAtIndex(shift, number);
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
        LinearLayout moreButtons = new LinearLayout(getContextForDialog());
        moreButtons.setOrientation(LinearLayout.VERTICAL);
        if (otherButtonTitles != null) {
            for (int i = 1; i < otherButtonTitles.length; i++) {
                if (otherButtonTitles[i] == null) continue;
                final int buttonIndex = i + shift;
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        didClickButtonAtIndex(buttonIndex, number);
                        dialog.dismiss();
                    }
                };
                if (i > 1) {
                    BKSimpleViewController.addButtonWithTitle(moreButtons, otherButtonTitles[i], listener, shown);
                    continue;
                }
                builder.setNeutralButton(otherButtonTitles[i], listener);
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

    protected void didClickButtonAtIndex(int buttonIndex, int number) {
    }

    private Context getContextForDialog() {
        BKViewController topmost = getTopmostViewController();
        return (topmost != null && !topmost.isFinishing()) ? topmost : this;
    }

    //--------------------------------------------------------------------------------------------------

    @Override
    public boolean handleJob(BKJob job) {
        return false;
    }
}
