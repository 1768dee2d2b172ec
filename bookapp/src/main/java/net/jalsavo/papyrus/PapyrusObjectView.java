package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import net.jalsavo.papyrus.basekit.AffineTransform;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKGeometry;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKImageLoader;
import net.jalsavo.papyrus.basekit.BKScriptContext;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BKViewController;
import net.jalsavo.papyrus.basekit.BKXmlParser;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.GestureRecognizer;
import net.jalsavo.papyrus.basekit.ImageUtils;
import net.jalsavo.papyrus.basekit.JSValueUtils;
import net.jalsavo.papyrus.basekit.Range;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.StringUtils;
import net.jalsavo.papyrus.basekit.URLUtils;
import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Side;
import net.jalsavo.papyrus.sbml.Size;

import org.liquidplayer.javascript.JSObject;
import org.liquidplayer.javascript.JSValue;

/**
 * Acts as gesture recognizer delegate and as the script export target; subclasses supply concrete
 * content, while this class owns property lookup, lifecycle hooks, image loading and the link to
 * the host delegate.
 */
public class PapyrusObjectView extends BKView implements GestureRecognizer.Delegate, PapyrusObjectViewExport {

    /**
     * Maps an object type string to its view subclass; it stays null until the first
     * registerObjectClassForType call and is shared by every instance, because all lookups are
     * static.
     */
    private static HashMap<String, Class> sClassMap = null;

    /**
     * Host-side callbacks that this view relies on for anything beyond itself: running queued
     * operations, finding other views by identifier or group, supplying the resource loader and
     * property modifiers, and carrying out actions, scripts and state saving.
     */
    public interface Delegate {
        // Notifies an event of the object view.
        void objectViewDidEndScrolling(PapyrusObjectView objectView);
        void objectViewWillBeginScrolling(PapyrusObjectView objectView);
        void objectViewDidFireAction(PapyrusObjectView objectView, String action, PapyrusActionParams params);
        void objectViewDidRequestToPerformScript(PapyrusObjectView objectView, String script, String theme);
        void objectViewDidRequestToSaveState(PapyrusObjectView objectView);
        void objectViewDidRequestToRestoreState(PapyrusObjectView objectView);
        void objectViewDidRequestToBringToTopmost(PapyrusObjectView objectView);
        void objectViewDidRequestToFreezeWithMessage(PapyrusObjectView objectView, String message);
        void objectViewDidRequestToUnfreeze(PapyrusObjectView objectView);
        boolean objectViewIsInLandscape(PapyrusObjectView objectView);
        PapyrusResourceLoader getResourceLoaderForObjectView(PapyrusObjectView objectView);
        PapyrusInputHandler getInputHandlerForObjectView(PapyrusObjectView objectView);
        BKViewController getRootViewControllerForObjectView(PapyrusObjectView objectView);
        ViewGroup getFullscreenViewForObjectView(PapyrusObjectView objectView);
        HashMap<String, String> getEnvironmentForObjectView(PapyrusObjectView objectView);
        boolean objectViewCanMaximizeContent(PapyrusObjectView objectView);
        void objectViewWillMaximizeContent(PapyrusObjectView objectView);
        void objectViewDidRestoreContent(PapyrusObjectView objectView);
        /**
         * Receives every Runnable that addOperation, activate or resume forwards; the image and
         * XML loaders in this class depend on the host actually running these operations.
         */
        void objectViewAddOperation(PapyrusObjectView objectView, Runnable operation);
        int getCurrentPageForObjectView(PapyrusObjectView objectView);

        PapyrusObjectView objectViewCreateViewForObject(PapyrusObjectView objectView, PapyrusObject object, PapyrusObjectHelper helper);
        ArrayList<PapyrusObjectView> objectViewGetObjectViewsForGroup(PapyrusObjectView objectView, String group);
        ArrayList<PapyrusObjectView> objectViewGetObjectViewsForOwner(PapyrusObjectView objectView, String owner);
        /**
         * Used by macro expansion, meetsCondition and the show and hide helpers to resolve another
         * object's view; a null result is tolerated by each of those callers.
         */
        PapyrusObjectView objectViewGetObjectViewForIdentifier(PapyrusObjectView objectView, String identifier);
        PapyrusInputMark objectViewGetInputMarkForIdentifier(PapyrusObjectView objectView, String identifier);
        PapyrusInputMark objectViewGetInputMarkForObject(PapyrusObjectView objectView, PapyrusObject object);
        void objectViewShowSectionForIdentifier(PapyrusObjectView objectView, String identifier);
        void objectViewHideSectionForIdentifier(PapyrusObjectView objectView, String identifier);
        void objectViewLoadSectionForIdentifier(PapyrusObjectView objectView, String identifier, PapyrusSbmlScrollView sourceScrollView);
        /**
         * A non-null result makes rawValueForProperty read the property through the object's
         * modifier-aware lookup instead of the plain one.
         */
        String objectViewGetModifierForProperty(PapyrusObjectView objectView, String property);
        void objectViewDidPressButton(PapyrusObjectView objectView, PapyrusButton button, PapyrusObject object);
        void objectViewDidPressCheckBox(PapyrusObjectView objectView, PapyrusCheckBox checkBox, ArrayList<PapyrusObject> included);
        void objectViewDidTapWithGestureRecognizer(PapyrusObjectView objectView, GestureRecognizer gestureRecognizer);
        void objectViewDidPinchWithGestureRecognizer(PapyrusObjectView objectView, GestureRecognizer gestureRecognizer);
        void objectViewDidChangeStateForControl(PapyrusObjectView objectView, PapyrusInputControl control, PapyrusObject object);
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public Delegate getDelegate() {
        return mDelegate;
    }

    /**
     * Assigned by createViewForObject before setObject runs, because setObject asks it for the
     * resource loader and orientation; didDeactivate sets it to null, which is why many methods
     * below check it first.
     */
    private Delegate mDelegate;

    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////###/**

    //=================================================================
    // The methods related to the view hierarchy.
    //=================================================================

    public void setOwner(View owner) {
        mOwner = owner;
    }

    public View getOwner() {
        return mOwner;
    }

    /**
     * Supplies the Context in createViewForObject and is cleared along with the delegate in
     * didDeactivate.
     */
    private View mOwner;

    public void setFollowsScroll(boolean followsScroll) { mFollowsScroll = followsScroll; }
    public boolean followsScroll() { return mFollowsScroll; }
    /**
     * Read from the follows-scroll property in setObject; only when it is true are mMinPoint and
     * mMaxPoint filled, and followScrollOffset needs both.
     */
    private boolean mFollowsScroll;

    public boolean fitsWhenLoading() { return mFitsWhenLoading; }
    /**
     * Read from fits-when-loading in setObject; didActivate calls fitContent when it is true.
     */
    private boolean mFitsWhenLoading;

    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////###/**

    //=================================================================
    // The methods to provide the ability of interaction between objects.
    //=================================================================

    protected PapyrusResourceLoader mResourceLoader;

    // Returns the enclosing book view, or the root view if there is none.
    public ViewGroup getHostView() {
        // Walks up to an enclosing book view; with none, the root view is cast to ViewGroup and
        // returned instead.
        ViewGroup hostView = PapyrusBookView.getBookViewForDescendant(this);
        return hostView != null ? hostView : (ViewGroup)getRootView();
    }

    // Returns a color used for dimming.
    public int getDimColor() {
        // Half-transparent black: alpha 128 out of 255 with zero red, green and blue.
        return Color.argb(128, 0, 0, 0);
    }

    // Returns a resource loader to be used for resolving resources.
    public PapyrusResourceLoader getResourceLoader() {
        return mResourceLoader;
    }

    // Returns whether it is in landscape.
    protected boolean mIsLandscape;
    /**
     * Captured once in setObject from the delegate; every named-image lookup below passes it to
     * the resource loader, so a later rotation is not reflected until setObject runs again.
     */
    public boolean isLandscape() {
        return mIsLandscape;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////###/**

    //=================================================================
    // The methods to provide the properties representing the state.
    //=================================================================

    protected String mTheme;
    /**
     * Source of every property value; rawValueForProperty, getIdentifier and getStateKey
     * dereference it, so property reads need setObject or replaceObject to have run first.
     */
    private PapyrusObject mObject;
    /**
     * Stored in degrees; setRotate converts it to radians only when building the transform.
     */
    private float mRotate;
    private Side mMargin;
    private Side mPadding;

    // Returns whether it is active or not.
    public boolean activated() {
        return mActivated;
    }
    /**
     * Set by activate and cleared by deactivate; addOperation uses it to decide between forwarding
     * an operation and holding it back.
     */
    private boolean mActivated;

    // Returns whether it is suspended or not.
    public boolean suspended() {
        return mSuspended;
    }
    /**
     * Only changes while activated, since suspend and resume both require mActivated.
     */
    private boolean mSuspended;

    // Returns whether it is destroyed or not.
    public boolean destroyed() {
        return mDestroyed;
    }
    /**
     * Set by every deactivate call, active or not, and never cleared here; script-posted work
     * checks it before touching the view.
     */
    private boolean mDestroyed;

    // Returns whether it is equal to the specified object.
    public boolean isEqualToObject(PapyrusObject object) {
        // Returns false here, so by default no object is reported equal to this view's object.
        return false;
    }

    // Replaces the object.
    public void replaceObject(PapyrusObject object) {
        // Swaps the object and frame only; the styling, limits and flags applied by setObject are
        // not re-evaluated for the new object.
        mObject = object;
        setFrame(object.getFrame());
    }

    // Returns the object that it displays.
    public PapyrusObject getObject() {
        return mObject;
    }

    // To be overridden in a subclass - Reloads the data.
    public void reloadData() {
    }

    // To be overridden in a subclass - Updates the status.
    public void updateStatus() {
    }

    // Returns whether it reloads when it appears.
    public boolean reloadsWhenAppear() {
        // Empty or absent reloads-when-appear counts as false.
        return boolValueForProperty("reloads-when-appear", false);
    }

    // To be overridden in a subclass - Attaches a slave view.
    public void attachSlaveView(PapyrusObjectView slaveView) {
    }

    // To be overridden in a subclass - Detaches a slave view.
    public void detachSlaveView(PapyrusObjectView slaveView) {
    }

    @Override
    public boolean handleBackPressed() {
        // Does not consume the back press, leaving it to other handlers.
        return false;
    }

    // Returns an identifier of the object it displays.
    public String getIdentifier() {
        // Comes straight from the object, so it needs mObject to be set.
        return mObject.getIdentifier();
    }

    // Returns a value to be input.
    public String getValue() {
        // Macro-expanded value property; it is what #_ expands to and what group lookups in
        // getValueForQualifiedIdentifier compare.
        return valueForProperty("value");
    }

    // Sets / Gets a rotation angle. (degree)
    public void setRotate(float rotate) {
        mRotate = rotate;
        // Degrees become radians before building a pure rotation transform: 90 gives 90 * π / 180,
        // about 1.5708.
        setTransform(AffineTransform.makeRotation(mRotate * (float)Math.PI / 180.0f));
    }

    public float getRotate() {
        return mRotate;
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////################################//**

    protected ArrayList<Runnable> mDeferredOperations;

    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////###/**

    //=================================================================
    // The methods related to the initialization of object.
    //=================================================================

    public PapyrusObjectView(Context context, Rect frame) {
        // The frame passed here is what setObject later checks for zero size.
        super(context, frame);
    }

    @Override
    protected void initAttributes() {
        super.initAttributes();
        // The deferred list and last scroll offset must exist before addOperation, activate or
        // followScrollOffset use them; the view starts with a transparent background that
        // setObject may replace.
        mDeferredOperations = new ArrayList<Runnable>();
        mLastScrollOffset = new Point(0, 0);
        setBackgroundColor(Color.TRANSPARENT);
    }

    // Registers a subclass for the object type to construct the view with.
    public static void registerObjectClassForType(Class objectClass, String objectType) {
        // Created lazily on the first registration.
        if (sClassMap == null) {
            sClassMap = new HashMap<String, Class>();
        }
        // Registering the same type twice keeps only the later class.
        sClassMap.put(objectType, objectClass);
    }

    // Returns the size of an object of the specified type.
    public static Size getSizeForType(String objectType, PapyrusObjectHelper objectHelper, Rect bounds) {
        Size size = new Size(0, 0);
        // Looks up the registered class and calls its public static getSizeWithHelper by
        // reflection; getMethod also finds the inherited static method, so a class without its own
        // version yields the 0 by 0 size from this base.
        Class objectClass = sClassMap.get(objectType);
        if (objectClass != null) {
            try {
                Method getSizeMethod = objectClass.getMethod("getSizeWithHelper", PapyrusObjectHelper.class, Rect.class);
                size = (Size)getSizeMethod.invoke(null, objectHelper, bounds);
            }
            catch (Exception e) {
                // Any reflection or invocation failure is printed and the 0 by 0 default is
                // returned; an unregistered type returns 0 by 0 without trying.
                e.printStackTrace();
            }
        }
        return size;
    }

    // Returns the size of an object represented by helper and bounds.
    // The subclass may provide its own method to calculate the size.
    public static Size getSizeWithHelper(PapyrusObjectHelper objectHelper, Rect bounds) {
        // Base fallback used when a subclass declares no size calculation of its own.
        return new Size(0, 0);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////###/**

    public static Size getSizeForImageNamed(String imageName, PapyrusObjectHelper objectHelper) {
        // Scales the image's natural size by one ratio. An explicit content-ratio wins; otherwise
        // width, then height, decides. For a 200 by 100 image and width 50 the ratio is 0.25,
        // giving 50 by 25.
        Size imageSize = objectHelper.getSizeForImageNamed(imageName);
        float ratio = objectHelper.floatValueForProperty("content-ratio", 0);
        if (ratio == 0) {
            float fitWidth = objectHelper.resolveLengthForProperty("width");
            float fitHeight = objectHelper.resolveLengthForProperty("height");
            boolean maximumRatio = objectHelper.boolValueForProperty("actual-mode", false);
            // With actual-mode on, an image no wider than the fit width keeps its natural size: a
            // 40-wide image in a 50 fit gets ratio 1, giving 40 by 20, not 50 by 25.
            if (fitWidth > 0 && imageSize.width > 0) {
                ratio = maximumRatio && imageSize.width <= fitWidth ? 1 : fitWidth / imageSize.width;
            }
            else if (fitHeight > 0 && imageSize.height > 0) {
                ratio = maximumRatio && imageSize.height <= fitHeight ? 1 : fitHeight / imageSize.height;
            }
            else {
                // No usable width or height, or a zero image dimension, leaves the natural size
                // unchanged.
                ratio = 1;
            }
        }
        float width = imageSize.width * ratio;
        float height = imageSize.height * ratio;
        return new Size(width, height);
    }

    public static Size getSizeForLabel(String text, PapyrusFont font, float lineSpacing,
                                       BKView.BKLineBreakMode lineBreakMode, int numOfLines, PapyrusObjectHelper objectHelper)
    {
        float fitWidth = objectHelper.resolveLengthForProperty("width");
        float fitHeight = objectHelper.resolveLengthForProperty("height");
        
        if (fitHeight == 0) {
            // Without an explicit height the limit is one font line spacing per line; numOfLines 0
            // leaves it at 0, which the next lines turn into unbounded.
            fitHeight = font.getPaint().getFontSpacing() * numOfLines;
        }
        
        // A zero limit means no limit, so the text may grow freely in that direction.
        float maxWidth = fitWidth == 0 ? Float.MAX_VALUE : fitWidth;
        float maxHeight = fitHeight == 0 ? Float.MAX_VALUE : fitHeight;

        Size boundingSize = StringUtils.getBoundingSize(text, new Size(maxWidth, maxHeight), font.getPaint(), lineSpacing, lineBreakMode, numOfLines);
        // Measured width is rounded up and padded by 2 but never narrower than the fit width: 97.3
        // measured with no fit width gives 100; with fit width 120 it gives 120.
        boundingSize.width = Math.max((float)Math.ceil(boundingSize.width) + 2.0f, fitWidth);
        // Height is only rounded up, and never below the fit height or the line-based height from
        // above.
        boundingSize.height = Math.max((float)Math.ceil(boundingSize.height), fitHeight);

        return boundingSize;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////###/**

    // Returns the height that fit in the width for the caption object.
    public static float getCaptionHeightInWidth(float width, PapyrusObjectHelper objectHelper) {
        // Both fonts fall back to the "0.8" specification when their property is missing; the
        // actual measuring is delegated to PapyrusCaptionView.
        String caption = objectHelper.valueForProperty("caption");
        String subcaption = objectHelper.valueForProperty("subcaption");
        PapyrusFont captionFont = objectHelper.resolveFontForProperty("caption-font", "0.8");
        PapyrusFont subcaptionFont = objectHelper.resolveFontForProperty("subcaption-font", "0.8");
        return PapyrusCaptionView.getHeightThatFitsInWidth(width, caption, subcaption, captionFont, subcaptionFont);
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////################################//**

    public static PapyrusObjectView createViewForObject(PapyrusObject object, View owner, Delegate delegate, PapyrusObjectHelper helper) {
        // Returns null when no class is known for the object's type, so callers must handle a
        // missing view.
        PapyrusObjectView objectView = null;
        Class objectClass = PapyrusObjectView.getObjectClassForObject(object);
        if (objectClass != null) {
            Rect frameRect = PapyrusObjectView.getFrameRectForObject(object);
            Context context = owner.getContext();
            objectView = (PapyrusObjectView)BKView.createViewForClass(objectClass, context, frameRect);
            // Owner and delegate have to be set before setObject, which reads the resource loader
            // and orientation from the delegate.
            objectView.setOwner(owner);
            objectView.setDelegate(delegate);
            objectView.setObject(object, helper);
        }
        return objectView;
    }

    public static Class getObjectClassForObject(PapyrusObject object) {
        Class objectClass = null;

        // Image, web and chart objects first look for a specialised class named by their type
        // property; an empty or unknown subtype falls back to the generic class of that kind.
        if (object.getType().equals("image")) {
            String subtype = object.valueForProperty("type");
            if (subtype.length() > 0) {
                objectClass = PapyrusImageView.getObjectClassForType(subtype);
                if (objectClass != null) {
                    return objectClass;
                }
            }
            objectClass = PapyrusImageView.class;
        }

        else if (object.getType().equals("web")) {
            String subtype = object.valueForProperty("type");
            if (subtype.length() > 0) {
                objectClass = PapyrusWebView.getObjectClassForType(subtype);
                if (objectClass != null) {
                    return objectClass;
                }
            }
            objectClass = PapyrusWebView.class;
        }

        else if (object.getType().equals("chart")) {
            String subtype = object.valueForProperty("type");
            if (subtype.length() > 0) {
                objectClass = PapyrusChartView.getObjectClassForType(subtype);
                if (objectClass != null) {
                    return objectClass;
                }
            }
            objectClass = PapyrusChartView.class;
        }

        else {
            // Every other type must have been registered; an unregistered type yields null here.
            objectClass = sClassMap.get(object.getType());
        }

        return objectClass;
    }

    public static Rect getFrameRectForObject(PapyrusObject object) {
        Rect frame = object.getFrame();
        // Origin is floored and positive sizes are rounded with a minimum of 1: frame 10.7, 3.2,
        // 0.4, 5.6 becomes 10, 3, 1, 6; a zero or negative size becomes 0.
        float x = (float)Math.floor(frame.x);
        float y = (float)Math.floor(frame.y);
        float width = frame.width > 0 ? Math.max(Math.round(frame.width), 1.0f) : 0;     // 1 ~
        float height = frame.height > 0 ? Math.max(Math.round(frame.height), 1.0f) : 0;  // 1 ~
        return new Rect(x, y, width, height);
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////################################//**

    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////###/**

    //=================================================================
    // The methods related to the activation of object.
    //=================================================================

    // Activates an object view.
    public void activate() {
        // Runs only on the inactive-to-active transition; held operations go to the delegate in
        // the order they were queued, before the flag is set and didActivate fires.
        if (!mActivated) {
            for (Runnable operation : mDeferredOperations) {
                mDelegate.objectViewAddOperation(this, operation);
            }
            mDeferredOperations.clear();
            mActivated = true;
            didActivate();
        }
    }

    // Deactivates an object view.
    public void deactivate() {
        if (mActivated) {
            // Held operations are dropped without running when an active view is deactivated.
            mDeferredOperations.clear();
            mActivated = false;
            didDeactivate();
        }
        // Marks the view destroyed even when it was never activated.
        mDestroyed = true;
    }

    // Suspends an object view.
    public void suspend() {
        // Ignored unless active and not already suspended, so repeated calls fire didSuspend once.
        if (mActivated && !mSuspended) {
            mSuspended = true;
            didSuspend();
        }
    }

    // Resumes an object view.
    public void resume() {
        if (mActivated && mSuspended) {
            // Flushes held operations the same way activate does; addOperation itself checks only
            // mActivated, so it does not hold operations back during suspension.
            for (Runnable operation : mDeferredOperations) {
                mDelegate.objectViewAddOperation(this, operation);
            }
            mDeferredOperations.clear();
            mSuspended = false;
            didResume();
        }
    }

    // To be overridden in a subclass - Called after the activation has completed.
    protected void didActivate() {
        // Fires in a fixed order: the action with its params, the script with its form, state
        // restore, fitContent, then bringing to topmost. Empty property values count as absent.
        String action = valueForProperty("action-when-activate", null);
        if (action != null) {
            HashMap<String, Object> params = paramsForProperty("params-when-activate");
            PapyrusDataActionParams actionParams = new PapyrusDataActionParams(params);
            mDelegate.objectViewDidFireAction(this, action, actionParams);
        }
        String script = valueForProperty("script-when-activate", null);
        if (script != null) {
            String theme = valueForProperty("form-when-activate", null);
            mDelegate.objectViewDidRequestToPerformScript(this, script, theme);
        }

        // Restoring runs before fitContent and bringToTopmost, so both see the restored state.
        if (mSavesState) {
            restoreState();
        }

        if (mFitsWhenLoading) {
            fitContent();
        }

        boolean topmost = boolValueForProperty("topmost", false);
        if (topmost) {
            bringToTopmost();
        }
    }

    // To be overridden in a subclass - Called after the deactivation has completed.
    protected void didDeactivate() {
        // Mirrors didActivate with the deactivate properties; saveState needs the delegate, so it
        // must run before the references are cleared below.
        String action = valueForProperty("action-when-deactivate", null);
        if (action != null) {
            HashMap<String, Object> params = paramsForProperty("params-when-deactivate");
            PapyrusDataActionParams actionParams = new PapyrusDataActionParams(params);
            mDelegate.objectViewDidFireAction(this, action, actionParams);
        }
        String script = valueForProperty("script-when-deactivate", null);
        if (script != null) {
            String theme = valueForProperty("form-when-deactivate", null);
            mDelegate.objectViewDidRequestToPerformScript(this, script, theme);
        }

        if (mSavesState) {
            saveState();
        }

        // After this, calls that check mDelegate for null do nothing, and this view no longer
        // holds its host or owner.
        mDelegate = null;
        mOwner = null;
    }

    // To be overridden in a subclass - Called after the suspension has completed.
    protected void didSuspend() {
        // Fires the suspend action and script only; unlike activation and deactivation it neither
        // saves nor restores state.
        String action = valueForProperty("action-when-suspend", null);
        if (action != null) {
            HashMap<String,Object> params = paramsForProperty("params-when-suspend");
            PapyrusDataActionParams actionParams = new PapyrusDataActionParams(params);
            mDelegate.objectViewDidFireAction(this, action, actionParams);
        }
        String script = valueForProperty("script-when-suspend", null);
        if (script != null) {
            String theme = valueForProperty("form-when-suspend", null);
            mDelegate.objectViewDidRequestToPerformScript(this, script, theme);
        }
    }

    // To be overridden in a subclass - Called after the resumption has completed.
    protected void didResume() {
        // Fires the resume action and script only; held operations were already flushed by resume
        // before this runs.
        String action = valueForProperty("action-when-resume", null);
        if (action != null) {
            HashMap<String, Object> params = paramsForProperty("params-when-resume");
            PapyrusDataActionParams actionParams = new PapyrusDataActionParams(params);
            mDelegate.objectViewDidFireAction(this, action, actionParams);
        }
        String script = valueForProperty("script-when-resume", null);
        if (script != null) {
            String theme = valueForProperty("form-when-resume", null);
            mDelegate.objectViewDidRequestToPerformScript(this, script, theme);
        }
    }

    // Discard caches that the object view keeps.
    public void discardCaches() {
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////###/**

    //=================================================================
    // The methods related to the initialization with an object.
    //=================================================================

    protected boolean mSavesState;

    public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
        // Must be assigned first because every property getter below reads through mObject.
        mObject = object;

        // Sets an autoresizing mask
        int autoresizingMask = autoresizingForProperty("autoresizing", 0);
        // 0 is both the default and a parsed empty mask, so the existing mask is kept in either
        // case.
        if (autoresizingMask != 0) {
            setAutoresizingMask(autoresizingMask);
        }

        // Sets a background color
        int backgroundColor = colorForProperty("content-background-color", Color.TRANSPARENT);
        // A value parsing to transparent leaves the transparent background set in initAttributes.
        if (backgroundColor != Color.TRANSPARENT) {
            setBackgroundColor(backgroundColor);
        }

        // Sets a border
        float borderWidth = helper.resolveLengthForProperty("content-border-width");
        int borderColor;
        if (borderWidth > 0) {
            borderColor = colorForProperty("content-border-color", Color.BLACK);
            // Any positive width is raised to at least 1, so 0.5 becomes 1.
            setBorderWidth(Math.max(borderWidth, 1.0f));
            setBorderColor(borderColor);
        }

        // Sets a border radius
        float borderRadius = helper.resolveLengthForProperty("content-border-radius");
        if (borderRadius > 0) {
            setCornerRadius(borderRadius);
        }

        // Sets a visibility
        boolean hidden = boolValueForProperty("hidden", false);
        if (hidden) {
            setHidden(hidden);
        }

        // Sets an alpha value
        float alpha = helper.floatValueForProperty("alpha", Float.MIN_VALUE);
        // Float.MIN_VALUE serves as the "not given" marker, so only an explicit alpha changes the
        // view.
        if (alpha != Float.MIN_VALUE) {
            setAlpha(alpha);
        }

        // Hides it if the size is zero.
        Size size = getBounds().size();
        // getFrameRectForObject turns non-positive sizes into 0, so an object with no size starts
        // hidden whatever the hidden property says.
        if (size.equals(new Size(0, 0))) {
            setHidden(true);
        }

        // Sets a rotation angle
        float rotate = helper.floatValueForProperty("rotate", 0.0f);
        if (rotate != 0.0f) {
            setRotate(rotate);
        }

        // Sets whether it ignores touches.
        boolean ignoreTouches = boolValueForProperty("ignore-touches", false);
        // Can only turn interaction off; it never enables it.
        if (isUserInteractionEnabled() && ignoreTouches) {
            setUserInteractionEnabled(false);
        }

        // Sets the area to limit following to.
        mFollowsScroll = boolValueForProperty("follows-scroll", false);
        if (mFollowsScroll) {
            // Limits are computed from the origin in place now, so a missing max or min pins that
            // edge to the starting position.
            mMaxPoint = getMaxPointWithHelper(helper);
            mMinPoint = getMinPointWithHelper(helper);
        }

        // Sets whether it fits the content when loading.
        mFitsWhenLoading = boolValueForProperty("fits-when-loading", false);

        // Sets whether it saves the state.
        mSavesState = boolValueForProperty("saves-state", false);

        // Sets a resource loader
        mResourceLoader = mDelegate.getResourceLoaderForObjectView(this);

        // Sets whether it is landscape
        mIsLandscape = mDelegate.objectViewIsInLandscape(this);
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////################################//**

    protected Point mMaxPoint;
    protected Point mMinPoint;

    // To be overridden in a subclass - Returns a maximum limit point followed for it to be scrolled with body.
    protected Point getMaxPointWithHelper(PapyrusObjectHelper helper) {
        // An empty max-x or max-y counts as unset and defaults to the current origin, so without
        // it the view cannot move further right or down than where it starts.
        float maxX = valueForProperty("max-x", null) != null ? helper.resolveLengthForProperty("max-x") : getOrigin().x;
        float maxY = valueForProperty("max-y", null) != null ? helper.resolveLengthForProperty("max-y") : getOrigin().y;
        return new Point(maxX, maxY);
    }

    // To be overridden in a subclass - Returns a minimum limit point followed for it to be scrolled with body.
    protected Point getMinPointWithHelper(PapyrusObjectHelper helper) {
        // Same rule for the lower bounds: without min-x or min-y the view cannot move left or up
        // past its starting origin.
        float minX = valueForProperty("min-x", null) != null ? helper.resolveLengthForProperty("min-x") : getOrigin().x;
        float minY = valueForProperty("min-y", null) != null ? helper.resolveLengthForProperty("min-y") : getOrigin().y;
        return new Point(minX, minY);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////###/**

    //=================================================================
    // The methods related to resources & data files.
    //=================================================================

    // Returns a path for specified resource.
    public String getResourcePathWithName(String name) {
        // All path helpers go through the resource loader assigned in setObject.
        return getResourceLoader().getResourcePathWithName(name);
    }

    // Returns a path for specified resource in a subdirectory.
    public String getResourcePathWithName(String name, String subdirectory) {
        return getResourceLoader().getResourcePathWithName(name, subdirectory);
    }

    // Returns a path for specified data file.
    public String getDataPathWithName(String fileName) {
        return getResourceLoader().getDataPathWithName(fileName);
    }

    // Returns a path for specified data file in a subdirectory.
    public String getDataPathWithName(String name, String subdirectory) {
        return getResourceLoader().getDataPathWithName(name, subdirectory);
    }

    /**
     * Parsing happens inside a queued operation; the handler runs in that same operation, not on
     * the main thread, and only when parsing returns a non-null dictionary.
     */
    public void loadXmlDataAtURL(final Uri url, final HashMap<String, String> namespaceDict, final RunBlock handler) {
        Runnable operation = new Runnable() {
            @Override
            public void run() {
                HashMap<String,Object> xmlDict = (HashMap<String,Object>)BKXmlParser.parseContentsOfURL(url, namespaceDict);
                if (xmlDict != null) {
                    handler.run(xmlDict);
                }
            }
        };
        addOperation(operation);
    }

    public void loadImageForName(final String imageName, final RunBlock handler) {
        // First checks only the memory cache; a hit calls the handler at once on the calling
        // thread.
        PapyrusImage papyrusImage = getImageNamed(imageName, true);
        if (papyrusImage == null) {
            final Runnable operation = new Runnable() {
                @Override
                public void run() {
                    // Inside the queued operation the image is loaded from resources; only if that
                    // fails is a download tried, followed by one more load.
                    PapyrusImage papyrusImage = getImageNamed(imageName, false);
                    if (papyrusImage == null) {
                        if (downloadImageNamed(imageName)) {
                            papyrusImage = getImageNamed(imageName, false);
                        }
                    }
                    if (papyrusImage != null) {
                        final PapyrusImage finalImage = papyrusImage;
                        // The handler is posted to the main thread; if the image still could not
                        // be found it is never called.
                        BaseKit.performBlockOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                handler.run(finalImage);
                            }
                        });
                    }
                }
            };
            addOperation(operation);
        }
        else {
            handler.run(papyrusImage);
        }
    }

    public void loadImageListForNames(final ArrayList<String> imageNames, final RunBlock handler) {
        // Filling every slot with null first lets set(index) place each result in name order and
        // lets contains(null) tell when all have arrived.
        final ArrayList<PapyrusImage> images = new ArrayList<PapyrusImage>();
        for (int i = 0; i < imageNames.size(); i++) {
            images.add(null);
        }
        for (int i = 0; i < imageNames.size(); i++) {
            final int imageIndex = i;
            final String imageName = imageNames.get(i);
            loadImageForName(imageName, new RunBlock() {
                @Override
                public void run(Object object) {
                    PapyrusImage image = (PapyrusImage)object;
                    images.set(imageIndex, image);
                    // The handler runs once, when the last missing slot is filled; with an empty
                    // name list, or if any image never loads, it is not called.
                    if (!images.contains(null)) {
                        handler.run(images);
                    }
                }
            });
        }
    }

    public void loadImageAtURL(final Uri url, final String name, final RunBlock handler) {
        final PapyrusResourceLoader resourceLoader = getResourceLoader();
        // Without an explicit name the cache name is the MD5 of the URL string, so the same URL
        // always maps to the same entry.
        final String savedName = name != null ? name : getImageCacheNameForURL(url);
        final String finalName = savedName;

        // Uses the loader's lookup without the landscape flag, unlike getImageNamed.
        PapyrusImage papyrusImage = getResourceLoader().cachedImageNamed(savedName);
        if (papyrusImage == null) {
            // The stored file always gets a jpg extension: "photo.png" becomes "photo.jpg", and an
            // MD5 name without extension just gains ".jpg".
            final String titleName = BKString.getStringByDeletingPathExtension(savedName);
            final String imageFormat = "jpg";
            final String imageName = BKString.getStringByAppendingPathExtension(titleName, imageFormat);
            final boolean avoidsImageCaching = avoidsImageCaching();

            final Runnable operation = new Runnable() {
                @Override
                public void run() {
                    // Checks for a previously written file under the jpg name before going to the
                    // network.
                    final PapyrusImage papyrusImage = getImageNamed(imageName, false);
                    if (papyrusImage == null) {
                        // Falls back to the shared loader; the handler receives null if the
                        // download produced no drawable.
                        BKImageLoader.getSharedLoader().loadImageAtURL(url, new RunBlock() {
                            @Override
                            public void run(Object object) {
                                final BitmapDrawable drawable = (BitmapDrawable)object;
                                PapyrusImage image = drawable != null ? new PapyrusImage(drawable, 1.0f) : null;
                                
                                if (image != null) {
                                    // Writing the JPEG is queued as its own operation; with
                                    // avoids-image-caching set the image is only kept in memory.
                                    if (!avoidsImageCaching) {
                                        Runnable operation = new Runnable() {
                                            @Override
                                            public void run() {
                                                String imagePath = BKString.getStringByAppendingPathComponent(resourceLoader.getImageRegistry().getBasePath(), imageName);
                                                Bitmap bitmap = drawable.getBitmap();
                                                Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
                                                ImageUtils.writeImageToFile(bitmap, imagePath, compressFormat);
                                            }
                                        };
                                        addOperation(operation);
                                    }
                                    // The memory cache uses the caller's name, or the MD5 name,
                                    // not the jpg file name.
                                    resourceLoader.cacheImageForName(image, finalName);
                                }
                                // Unlike loadImageForName, this handler is also called with null
                                // on failure.
                                handler.run(image);
                            }
                        });
                    }
                    else {
                        // A file found on disk is cached and handed over on the main thread.
                        BaseKit.performBlockOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                resourceLoader.cacheImageForName(papyrusImage, finalName);
                                handler.run(papyrusImage);
                            }
                        });
                    }
                }
            };
            addOperation(operation);
        }
        else {
            handler.run(papyrusImage);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////###/**

    // Returns an image resource by specifying the name
    public PapyrusImage getImageNamed(String imageName, boolean cached) {
        // With cached true only the memory cache is consulted; otherwise a miss loads from
        // resources and caches the result under the same name and orientation.
        PapyrusResourceLoader resourceLoader = getResourceLoader();
        PapyrusImage image = resourceLoader.cachedImageNamed(imageName, isLandscape());
        if (image == null && !cached) {
            image = resourceLoader.loadImageNamed(imageName, isLandscape());
            if (image != null) {
                resourceLoader.cacheImageForName(image, imageName, isLandscape());
            }
        }
        return image;
    }

    // Returns a stretchable image resource by specifying the name
    public PapyrusImage getResizableImageNamed(String imageName) {
        // Shares the cache key with getImageNamed, so whichever form was cached first, plain or
        // stretchable, is what both methods return.
        PapyrusResourceLoader resourceLoader = getResourceLoader();
        PapyrusImage image = resourceLoader.cachedImageNamed(imageName, isLandscape());
        if (image == null) {
            image = resourceLoader.loadImageNamed(imageName, isLandscape());
            if (image != null) {
                image.setDrawable(ImageUtils.getResizableImage(image.getDrawable()));
                resourceLoader.cacheImageForName(image, imageName, isLandscape());
            }
        }
        return image;
    }

    // Returns the cached image resource by specifying the name
    public PapyrusImage getCachedImageNamed(String imageName) {
        PapyrusResourceLoader resourceLoader = getResourceLoader();
        return resourceLoader.cachedImageNamed(imageName, isLandscape());
    }

    // Returns a thumbnail image resource by specifying the name
    public PapyrusImage getThumbnailImageNamed(String imageName, Size size) {
        PapyrusResourceLoader resourceLoader = getResourceLoader();
        // Thumbnails are requested from the loader each time; nothing here caches them.
        return resourceLoader.loadThumbnailImageNamed(imageName, isLandscape(), size);
    }

    // Downloads an image file specified by the image name.
    public boolean downloadImageNamed(String imageName) {
        PapyrusResourceLoader resourceLoader = getResourceLoader();
        return resourceLoader.downloadImageNamed(imageName, isLandscape());
    }

    // Returns a list of the images specified by the names.
    public ArrayList<PapyrusImage> getImageListForNames(ArrayList<String> names, boolean cached) {
        // All or nothing: if any name fails to resolve the whole result is null; an empty name
        // list gives an empty list.
        ArrayList<PapyrusImage> images = new ArrayList<PapyrusImage>(names.size());
        for (String name : names) {
            PapyrusImage image = getImageNamed(name, cached);
            if (image != null) {
                images.add(image);
            }
        }
        if (images.size() != names.size()) {
            images = null;
        }
        return images;
    }

    // Returns a list of the image names specified by the base name.
    public ArrayList<String> getImageNamesForName(String baseName, int numberOfImages) {
        // Builds numbered names from 1: "page.png" with 3 gives page_1.png, page_2.png and
        // page_3.png.
        ArrayList<String> imageNames = new ArrayList<String>(numberOfImages);
        String titleName = BKString.getStringByDeletingPathExtension(baseName);
        String extension = BKString.getPathExtension(baseName);
        for (int i = 0; i < numberOfImages; i++) {
            String imageName = String.format("%s_%d.%s", titleName, i+1, extension);
            imageNames.add(imageName);
        }
        return imageNames;
    }

    // Returns a cache name for the image at the URL.
    protected String getImageCacheNameForURL(Uri url) {
        return BKString.md5String(url.toString());
    }

    // Returns whether it is possible to download an image.
    public boolean isImageDownloadable() {
        String value = valueForProperty("image-downloadable");
        // Only the exact value "yes" enables it; "true" or "1" do not.
        return value != null && value.equals("yes");
    }

    // Returns whether it avoids caching an image and has to load it every time.
    public boolean avoidsImageCaching() {
        String value = valueForProperty("avoids-image-caching");
        return value != null && value.equals("yes");
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////###/**

    // Returns default image or color.
    public PapyrusImage getDefaultImage() {
        // A default-color property takes priority over default-image.
        PapyrusImage defaultImage = imageWithColorForProperty("default-color");
        if (defaultImage == null) {
            defaultImage = imageForProperty("default-image", false);
        }
        return defaultImage;
    }

    public ArrayList<PapyrusImage> getDefaultImagesForCount(int count) {
        // Returns count references to the same default image, or null when there is none; count 0
        // returns an empty list.
        ArrayList<PapyrusImage> images = new ArrayList<PapyrusImage>(count);
        PapyrusImage defaultImage = getDefaultImage();
        if (defaultImage != null) {
            BKArrayList.addObjectForCount(images, defaultImage, count);
        }
        if (images.size() != count) {
            images = null;
        }
        return images;
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////################################//**

    public PapyrusImage retainImage(PapyrusImage image) {
        // Does nothing without an image or a loader, and returns its argument so it can wrap an
        // assignment.
        if (image != null && getResourceLoader() != null) {
            getResourceLoader().retainImage(image);
        }
        return image;
    }

    public void releaseImage(PapyrusImage image) {
        if (image != null && getResourceLoader() != null) {
            getResourceLoader().releaseImage(image);
        }
    }

    public void addOperation(Runnable operation) {
        // Active views hand the operation to the delegate at once, dropping it if there is no
        // delegate; inactive views, including deactivated ones, hold it in mDeferredOperations
        // until the next activate.
        if (mActivated) {
            if (mDelegate != null) {
                mDelegate.objectViewAddOperation(this, operation);
            }
        }
        else {
            mDeferredOperations.add(operation);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////###/**

    //=================================================================
    // The methods to provide macro-e which will be replaced in some place.
    //=================================================================

    // Returns a property value of the specified property. (macro-e is expanded)
    public String valueForProperty(String propertyName) {
        // Expands macros repeatedly until none remain: "Total #{quiz:score}" becomes "Total " plus
        // the score property of the view with identifier quiz. A value that itself contains a
        // macro is expanded on the next pass.
        String value = rawValueForProperty(propertyName);
        while (true) {
            // Captures the text between "#{" and "}" that contains neither "#" nor "}", so nested
            // braces are not matched.
            String groupIdentifier = BKString.searchStringWithPattern(value, "\\#\\{([^#\\}]+)\\}", 1);
            if (groupIdentifier == null) {
                break;
            }
            String recipe = String.format("#{%s}", groupIdentifier);
            String sourceValue = getValueForQualifiedIdentifier(groupIdentifier);
            // replace swaps every occurrence of the same macro in one step.
            value = value.replace(recipe, sourceValue);
        }
        
        if (value.contains("#_")) {
            // "#_" stands for this view's own expanded value property.
            value = value.replace("#_", getValue());
        }
        
        // Escaped quotes are unescaped last, after macro substitution.
        return value.replace("\\\"", "\"");
    }

    public ArrayList<String> valuesForProperties(ArrayList<String> keyNames) {
        // Empty results are skipped, so the list can be shorter than the key list.
        ArrayList<String> values = new ArrayList<String>();
        for (String keyName : keyNames) {
            String value = valueForProperty(keyName);
            if (value.length() > 0) {
                values.add(value);
            }
        }
        return values;
    }

    protected String getValueForQualifiedIdentifier(String qualifiedIdentifier) {
        String value = null;
        // "id:prop" reads prop from the view with identifier id, or gives "" when that view is
        // missing. Anything else, including strings with more than one colon, is treated as a
        // single identifier.
        ArrayList<String> tokens = BKString.getComponentsSeparatedByString(qualifiedIdentifier, ":");
        if (tokens.size() == 2) {
            String objectIdentifier = tokens.get(0).trim();
            PapyrusObjectView view = mDelegate.objectViewGetObjectViewForIdentifier(this, objectIdentifier);
            value = view != null ? view.valueForProperty(tokens.get(1).trim()) : "";
        }
        else {
            String groupIdentifier = qualifiedIdentifier;
            PapyrusObjectView view = mDelegate.objectViewGetObjectViewForIdentifier(this, qualifiedIdentifier);
            if (view == null) {
                // When no view has that identifier it is tried as a group, taking the first member
                // with a non-empty value.
                ArrayList<PapyrusObjectView> views = mDelegate.objectViewGetObjectViewsForGroup(this, groupIdentifier);
                for (Object member : BKArrayList.safeArray(views)) {
                    PapyrusObjectView memberView = (PapyrusObjectView)member;
                    if (memberView.getValue().length() > 0) {
                        value = memberView.getValue();
                        break;
                    }
                }
            }
            else {
                value = view.getValue();
            }
        }
        // Unresolved identifiers expand to the empty string rather than null.
        return value != null ? value : "";
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////###/**

    //=================================================================
    // The methods guided to get each data type from property.
    //=================================================================

    // Returns a string value of a property.
    public String valueForProperty(String propertyName, String defaultValue) {
        // An empty string counts as missing and yields the default; every typed getter below
        // relies on this, so an empty property always gives its default.
        String value = valueForProperty(propertyName);
        if (value == null || value.length() <= 0) {
            value = defaultValue;
        }
        return value;
    }

    // Returns an int value of a property.
    public int intValueForProperty(String propertyName, int defaultValue) {
        int ret = defaultValue;
        String value = valueForProperty(propertyName, null);
        if (value != null) {
            ret = PapyrusObject.intForValue(value);
        }
        return ret;
    }

    // Returns a double value of a property.
    public double doubleValueForProperty(String propertyName, double defaultValue) {
        double ret = defaultValue;
        String value = valueForProperty(propertyName, null);
        if (value != null) {
            ret = PapyrusObject.doubleForValue(value);
        }
        return ret;
    }

    // Returns a float value of a property.
    public float floatValueForProperty(String propertyName, float defaultValue) {
        float ret = defaultValue;
        String value = valueForProperty(propertyName, null);
        if (value != null) {
            ret = PapyrusObject.floatForValue(value);
        }
        return ret;
    }

    // Returns a bool value of a property.
    public boolean boolValueForProperty(String propertyName, boolean defaultValue) {
        boolean ret = defaultValue;
        String value = valueForProperty(propertyName, null);
        if (value != null) {
            ret = PapyrusObject.boolForValue(value);
        }
        return ret;
    }

    // Returns a rectangle value of a property.
    public Rect rectForProperty(String propertyName, Rect defaultValue) {
        Rect ret = defaultValue;
        String value = valueForProperty(propertyName, null);
        if (value != null) {
            ret = PapyrusObject.rectForValue(value);
        }
        return ret;
    }

    // Returns a point value of a property.
    public Point pointForValue(String propertyName, Point defaultValue) {
        Point ret = defaultValue;
        // Uses the one-argument lookup with its own empty check, which ends in the same result as
        // the other getters.
        String value = valueForProperty(propertyName);
        if (value != null && value.length() > 0) {
            ret = PapyrusObject.pointForValue(value);
        }
        return ret;
    }

    // Returns a size value of a property.
    public Size sizeForProperty(String propertyName, Size defaultValue) {
        Size ret = defaultValue;
        String value = valueForProperty(propertyName, null);
        if (value != null) {
            ret = PapyrusObject.sizeForValue(value);
        }
        return ret;
    }

    // Returns a range value of a property.
    public Range rangeForProperty(String propertyName, Range defaultValue) {
        Range ret = defaultValue;
        String value = valueForProperty(propertyName, null);
        if (value != null) {
            ret = PapyrusObject.rangeForValue(value);
        }
        return ret;
    }

    // Returns an autoresizing mask of a property.
    public int autoresizingForProperty(String propertyName, int defaultValue) {
        int ret = defaultValue;
        String value = valueForProperty(propertyName, null);
        if (value != null) {
            ret = PapyrusObject.autoresizingForValue(value);
        }
        return ret;
    }

    // Returns a content mode of a property.
    public BKView.BKContentMode contentModeForProperty(String propertyName, BKView.BKContentMode defaultValue) {
        BKView.BKContentMode ret = defaultValue;
        String value = valueForProperty(propertyName, null);
        if (value != null) {
            ret = PapyrusObject.contentModeForValue(value);
        }
        return ret;
    }

    // Returns a text alignment of a property.
    public BKView.BKTextAlignment textAlignmentForProperty(String propertyName, BKView.BKTextAlignment defaultValue) {
        BKView.BKTextAlignment ret = defaultValue;
        String value = valueForProperty(propertyName, null);
        if (value != null) {
            ret = PapyrusObject.textAlignmentForValue(value);
        }
        return ret;
    }

    // Returns a line break mode of a property.
    public BKView.BKLineBreakMode lineBreakModeForProperty(String propertyName, BKView.BKLineBreakMode defaultValue) {
        BKView.BKLineBreakMode ret = defaultValue;
        String value = valueForProperty(propertyName, null);
        if (value != null) {
            ret = PapyrusObject.lineBreakModeForValue(value);
        }
        return ret;
    }

    // Returns a color value of a property.
    public int colorForProperty(String propertyName, int defaultValue) {
        int ret = defaultValue;
        String value = valueForProperty(propertyName, null);
        if (value != null) {
            ret = PapyrusObject.colorForValue(value);
        }
        return ret;
    }

    // Returns a gravity value of a property.
    public BKGeometry.BKGravity gravityForProperty(String propertyName, BKGeometry.BKGravity defaultValue) {
        BKGeometry.BKGravity ret = defaultValue;
        String value = valueForProperty(propertyName, null);
        if (value != null) {
            ret = PapyrusObject.gravityForValue(value);
        }
        return ret;
    }

    // Returns an orientation of a property.
    public BKGeometry.BKOrientation orientationForProperty(String propertyName, BKGeometry.BKOrientation defaultValue) {
        BKGeometry.BKOrientation ret = defaultValue;
        String value = valueForProperty(propertyName, null);
        if (value != null) {
            ret = PapyrusObject.orientationForValue(value);
        }
        return ret;
    }

    // Returns an indicator style of a property.
    public int indicatorStyleForProperty(String propertyName, int defaultValue) {
        int ret = defaultValue;
        String value = valueForProperty(propertyName, null);
        if (value != null) {
            ret = PapyrusObject.indicatorStyleForValue(value);
        }
        return ret;
    }

    // Returns a control style of a property.
    public int controlStyleForProperty(String propertyName, int defaultValue) {
        int ret = defaultValue;
        String value = valueForProperty(propertyName, null);
        if (value != null) {
            ret = PapyrusObject.controlStyleForValue(value);
        }
        return ret;
    }

    // Returns a value which represents select mode of a property.
    public PapyrusObject.PapyrusSelectMode selectModeForProperty(String propertyName, PapyrusObject.PapyrusSelectMode defaultValue) {
        PapyrusObject.PapyrusSelectMode ret = defaultValue;
        String value = valueForProperty(propertyName, null);
        if (value != null) {
            ret = PapyrusObject.selectModeForValue(value);
        }
        return ret;
    }

    // Returns a value which represents gutter alignment of a property.
    public PapyrusObject.PapyrusGutterAlignment gutterAlignmentForProperty(String propertyName, PapyrusObject.PapyrusGutterAlignment defaultValue) {
        PapyrusObject.PapyrusGutterAlignment ret = defaultValue;
        String value = valueForProperty(propertyName, null);
        if (value != null) {
            ret = PapyrusObject.gutterAlignmentForValue(value);
        }
        return ret;
    }

    public String formatForProperty(String propertyName, String defaultValue) {
        // Reads the raw value, so macros stay unexpanded; an empty value returns the default.
        String format = rawValueForProperty(propertyName);
        return format.length() > 0 ? format : defaultValue;
    }

    // Returns an image that specified property has.
    public PapyrusImage imageForProperty(String propertyName, boolean cached) {
        PapyrusImage ret = null;
        String imageName = valueForProperty(propertyName, null);
        if (imageName != null) {
            // With cached true only an image already in memory is returned.
            ret = getImageNamed(imageName, cached);
        }
        return ret;
    }

    // Returns a stretchable image that specified property has.
    public PapyrusImage resizableImageForProperty(String propertyName) {
        PapyrusImage ret = null;
        String imageName = valueForProperty(propertyName, null);
        if (imageName != null) {
            ret = getResizableImageNamed(imageName);
        }
        return ret;
    }

    // Returns a drawable that specified property has.
    public Drawable drawableForProperty(String propertyName) {
        Drawable ret = null;
        String imageName = valueForProperty(propertyName, null);
        if (imageName != null) {
            // Always allows loading from resources, then unwraps the drawable.
            PapyrusImage image = getImageNamed(imageName, false);
            if (image != null) {
                ret = image.getDrawable();
            }
        }
        return ret;
    }

    // Returns a thumbnail image that specified property has.
    public PapyrusImage thumbnailImageForProperty(String propertyName, Size size) {
        PapyrusImage image = null;
        String imageName = valueForProperty(propertyName, null);
        if (imageName != null) {
            image = getThumbnailImageNamed(imageName, size);
        }
        return image;
    }

    // Returns an image made from color that specified property has.
    public PapyrusImage imageWithColorForProperty(String propertyName) {
        PapyrusImage image = null;
        String value = valueForProperty(propertyName, null);
        if (value != null) {
            // Wraps a plain color in a scale-1 image, so a color property can stand in for an
            // image.
            int color = PapyrusObject.colorForValue(value);
            Drawable drawable = new ColorDrawable(color);
            image = new PapyrusImage(drawable, 1.0f);
        }
        return image;
    }

    // Returns a url that specified property has.
    public Uri URLForProperty(String propertyName) {
        Uri ret = null;
        String value = valueForProperty(propertyName, null);
        if (value != null) {
            ret = URLUtils.getURLWithString(value);
        }
        return ret;
    }

    // Returns a file path that specified file name has.
    public String filePathForProperty(String propertyName) {
        String ret = null;
        String filePath = valueForProperty(propertyName, null);
        if (filePath != null) {
            ret = getResourcePathWithName(filePath);
        }
        return ret;
    }

    // Returns a path to a resource in a subdirectory that specified file name has.
    public String filePathForProperty(String propertyName, String subdirectory) {
        String ret = null;
        String fileName = valueForProperty(propertyName, null);
        if (fileName != null) {
            ret = getResourcePathWithName(fileName, subdirectory);
        }
        return ret;
    }

    // Returns a file url that specified file name has.
    public Uri fileURLForProperty(String propertyName) {
        Uri ret = null;
        String fileName = valueForProperty(propertyName, null);
        if (fileName != null) {
            String filePath = getResourcePathWithName(fileName);
            if (filePath != null) {
                ret = URLUtils.getFileURLWithPath(filePath);
            }
        }
        return ret;
    }

    // Returns a file url that specified file name has in a subdirectory.
    public Uri fileURLForProperty(String propertyName, String subdirectory) {
        Uri ret = null;
        String fileName = valueForProperty(propertyName, null);
        if (fileName != null) {
            String filePath = getResourcePathWithName(fileName, subdirectory);
            if (filePath != null) {
                ret = URLUtils.getFileURLWithPath(filePath);
            }
        }
        return ret;
    }

    // Returns a time interval value that specified property has.
    public long timeIntervalForProperty(String propertyName) {
        long ret = 0;
        String value = valueForProperty(propertyName, null);
        if (value != null) {
            // Absent or empty values give 0.
            ret = BKString.toTimeInterval(value);
        }
        return ret;
    }

    // Returns a locale that specified property has.
    public Locale localeForProperty(String propertyName) {
        Locale ret = null;
        String longLanguage = valueForProperty(propertyName, null);
        if (longLanguage != null) {
            // Only "language_country" forms give a locale: "en_US" becomes Locale("en", "US");
            // "en" alone or "a_b_c" returns null.
            String shortLanguages[] = longLanguage.split("_");
            if (shortLanguages.length == 2) {
                ret = new Locale(shortLanguages[0], shortLanguages[1]);
            }
        }
        return ret;
    }

    // Returns a list of values that specified property has.
    public ArrayList<String> valuesForProperty(String propertyName) {
        String listOfValues = valueForProperty(propertyName, null);
        ArrayList<String> values = null;
        if (listOfValues != null) {
            values = new ArrayList<String>();
            // Splits on commas and drops blank entries: "a, b,,c" gives a, b and c. An absent
            // property returns null rather than an empty list.
            for (String value : listOfValues.split(",")) {
                value = value.trim();
                if (value.length() > 0) {
                    values.add(value);
                }
            }
        }
        return values;
    }

    // Returns the params that specified property has.
    public HashMap<String,Object> paramsForProperty(String propertyName) {
        String listOfParams = valueForProperty(propertyName, null);
        // An absent property gives an empty map, so callers can read params without a null check.
        return listOfParams != null ? BKString.toParams(listOfParams) : new HashMap<String,Object>();
    }

    // Returns a property value of the specified property. (macro-e is not expanded)
    public String rawValueForProperty(String propertyName) {
        String modifier = getModifierForProperty(propertyName);
        // A modifier from the delegate picks a variant of the property; without one the plain
        // value is used.
        return modifier != null ? mObject.valueForPropertyWithModifier(propertyName, modifier) : mObject.valueForProperty(propertyName);
    }

    // Returns a modifier for the specified property.
    public String getModifierForProperty(String propertyName) {
        // No delegate means no modifier, so after deactivation raw values fall back to the plain
        // lookup.
        return mDelegate != null ? mDelegate.objectViewGetModifierForProperty(this, propertyName) : null;
    }

    // Loads an image by specifying the name that property has.
    public void loadImageForProperty(String propertyName, final RunBlock handler) {
        // Nothing happens, and the handler is not called, when the property is empty.
        String imageName = valueForProperty(propertyName, null);
        if (imageName != null) {
            loadImageForName(imageName, new RunBlock() {
                @Override
                public void run(Object object) {
                    PapyrusImage image = (PapyrusImage)object;
                    handler.run(image);
                }
            });
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////###/**

    //=================================================================
    // The methods related to actions to the object view.
    //=================================================================

    // Performs the action.
    public void performAction(String action, PapyrusActionParams params) {
        // Handles a fixed set of action names; any other name is ignored here.
        if (action.equals("property")) {
            HashMap<String,Object> properties = params.paramsForProperty("properties");
            setProperties(properties);
        }
        else if (action.equals("show")) {
            // With toggle, a visible view is hidden and a hidden one shown; without toggle, show
            // always makes it visible.
            boolean toggle = params.boolValueForProperty("toggle", false);
            if (toggle && !isHidden()) {
                setHidden(true);
            }
            else {
                setHidden(false);
            }
        }
        else if (action.equals("hide")) {
            setHidden(true);
        }
        else if (action.equals("reset")) {
            resetStateParams();
        }
        else if (action.equals("wait")) {
            startActivityIndicator();
        }
        else if (action.equals("wait-done")) {
            stopActivityIndicator();
        }
        else if (action.equals("script")) {
            // Missing scripts are skipped; form is passed on as the theme for the script.
            String script = params.valueForProperty("script");
            if (script != null) {
                String theme = params.valueForProperty("form");
                mDelegate.objectViewDidRequestToPerformScript(this, script, theme);
            }
        }
    }

    // Sets the properties of the object view at execution time.
    public void setProperties(HashMap<String,Object> properties) {
        // Only content-background-color, alpha and scale are applied; other keys are ignored.
        for (String keyName : properties.keySet()) {
            String value = BKHashMap.getStringForKey(properties, keyName);
            if (keyName.equals("content-background-color")) {
                setBackgroundColor(PapyrusObject.colorForValue(value));
            }
            else if (keyName.equals("alpha")) {
                setAlpha(BKString.getFloatValue(value));
            }
            else if (keyName.equals("scale")) {
                float scale = BKString.getFloatValue(value);
                // The transform is built from scale alone, with no rotation component.
                setTransform(AffineTransform.makeScale(scale, scale));
            }
        }
    }

    // Sets the params which will be used when initializing the state.
    public void setStateParams(HashMap<String,Object> stateParams) {
    }

    // Resets the params which will be used when initializing the state.
    public void resetStateParams() {
    }

    // Returns the state params that the object view has.
    public HashMap<String, Object> getStateParams() {
        return null;
    }

    public String getStateKey() {
        // Falls back to the object's identifier, or null when that is empty too, so a null key
        // means no state key is available.
        String stateKey = valueForProperty("state-key", null);
        if (stateKey == null) {
            stateKey = mObject.getIdentifier().length() > 0 ? mObject.getIdentifier() : null;
        }
        return stateKey;
    }

    // Sets the theme of the object view.
    public void setTheme(String theme) {
        // didChangeTheme always follows, even when the theme is unchanged.
        mTheme = theme;
        didChangeTheme(mTheme);
    }

    // Returns the theme.
    public String getTheme() {
        return mTheme;
    }

    // To be overridden in a subclass - Called after the theme is changed.
    protected void didChangeTheme(String theme) {
    }

    // Performs the action defined by the property 'action-when-touched'.
    public void performActionWhenTouched() {
        // Params are read only when an action is present.
        String action = valueForProperty("action-when-touched", null);
        if (action != null) {
            HashMap<String,Object> params = paramsForProperty("params-when-touched");
            PapyrusDataActionParams actionParams = new PapyrusDataActionParams(params);
            mDelegate.objectViewDidFireAction(this, action, actionParams);
        }
    }

    // Returns whether it is possible to perform the action defined by the property 'action-when-touched'.
    public boolean hasActionWhenTouched() {
        String action = valueForProperty("action-when-touched", null);
        return action != null;
    }

    // Performs the script defined by the property 'script-when-touched'.
    public void performScriptWhenTouched() {
        String script = valueForProperty("script-when-touched", null);
        if (script != null) {
            String theme = valueForProperty("form-when-touched", null);
            mDelegate.objectViewDidRequestToPerformScript(this, script, theme);
        }
    }

    // Returns whether it is possible to perform the script defined by the property 'script-when-touched'.
    public boolean hasScriptWhenTouched() {
        String script = valueForProperty("script-when-touched", null);
        return script != null;
    }

    // To be overridden in a subclass - Returns whether the object view can maximize its content or not.
    public boolean canMaximizeContent() {
        // Without a delegate, maximizing is allowed.
        return mDelegate != null ? mDelegate.objectViewCanMaximizeContent(this) : true;
    }

    // Returns an optimal size to fit the content in.
    public Size getMaximizeSize() {
        Size screenSize = BaseKit.getScreenSize();
        // Always portrait-shaped: a 1920 by 1080 screen gives 1080 by 1920.
        float fitWidth = Math.min(screenSize.width, screenSize.height);
        float fitHeight = Math.max(screenSize.width, screenSize.height);
        return new Size(fitWidth, fitHeight);
    }

    // To be overridden in a subclass - Freezes the area with message.
    public void freezeWithMessage(String message) {
        // Freeze and unfreeze both need a delegate and do nothing without one.
        if (mDelegate != null) {
            mDelegate.objectViewDidRequestToFreezeWithMessage(this, message);
        }
    }

    // To be overridden in a subclass - Unfreezes the area.
    public void unfreeze() {
        if (mDelegate != null) {
            mDelegate.objectViewDidRequestToUnfreeze(this);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////###/**

    //=================================================================
    // The methods to provide the ability of question to the object view.
    //=================================================================

    // To be overridden in a subclass - Returns whether it is the right answer or not.
    public boolean isRightAnswer() {
        // Default answers are never right and always wrong.
        return false;
    }

    // To be overridden in a subclass - Returns whether it is the wrong answer or not.
    public boolean isWrongAnswer() {
        return true;
    }

    // Returns whether the condition defined by the properties is met.
    public boolean meetsCondition() {
        boolean ret = false;
        // Only condition "answer" is evaluated; any other condition, including the default "none",
        // gives false. Any answer other than "wrong" is checked as "right".
        String condition = valueForProperty("condition", "none");
        if (condition.equals("answer")) {
            String answer = valueForProperty("answer", "right");
            String group = valueForProperty("group", null);
            if (group != null) {
                // Every view in the group must meet the answer; an empty group passes because the
                // loop never clears ret.
                ArrayList<PapyrusObjectView> views = mDelegate.objectViewGetObjectViewsForGroup(this, group);
                if (answer.equals("wrong")) {
                    ret = true;
                    for (PapyrusObjectView view : views) {
                        if (!view.isWrongAnswer()) {
                            ret = false;
                            break;
                        }
                    }
                }
                else {
                    ret = true;
                    for (PapyrusObjectView view : views) {
                        if (!view.isRightAnswer()) {
                            ret = false;
                            break;
                        }
                    }
                }
            }
            else {
                // With an object property set, the condition passes without checking any answer.
                String object = valueForProperty("object", null);
                if (object != null) {
                    ret = true;
                }
                else {
                    ret = answer.equals("wrong") ? isWrongAnswer() : isRightAnswer();
                }
            }
        }
        return ret;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////###/**

    //=================================================================
    // The methods that can be requested to the object view.
    //=================================================================
    
    // Showing objectviews which has been hidden.
    public void showObjectViewsForIdentifiers(ArrayList<String> identifiers) {
        for (String identifier : identifiers) {
            // Identifiers with no matching view are skipped.
            PapyrusObjectView targetView = mDelegate.objectViewGetObjectViewForIdentifier(this, identifier);
            if (targetView != null) {
                targetView.setHidden(false);
            }
        }
    }

    // Hiding objectviews which has been being displayed.
    public void hideObjectViewsForIdentifiers(ArrayList<String> identifiers) {
        for (String identifier : identifiers) {
            PapyrusObjectView targetView = mDelegate.objectViewGetObjectViewForIdentifier(this, identifier);
            if (targetView != null) {
                targetView.setHidden(true);
            }
        }
    }

    // Showing sections which has been hidden.
    public void showSectionsForIdentifiers(ArrayList<String> identifiers) {
        for (String identifier : identifiers) {
            // Sections are handled entirely by the delegate.
            mDelegate.objectViewShowSectionForIdentifier(this, identifier);
        }
    }

    // Hiding sections which has been being displayed.
    public void hideSectionsForIdentifiers(ArrayList<String> identifiers) {
        for (String identifier : identifiers) {
            mDelegate.objectViewHideSectionForIdentifier(this, identifier);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////###/**

    protected Point mLastScrollOffset;

    // To be overridden in a subclass - Follows the scrolling offset.
    public void followScrollOffset(Point offset) {
        // Moves opposite to the scroll change since the last call, then clamps: origin y 100, last
        // offset 0, new offset 30 gives 70, kept within min 50 and max 100. Clamping applies the
        // minimum first, so the maximum wins if they cross.
        float x = getOrigin().x - (offset.x - mLastScrollOffset.x);
        x = Math.min(Math.max(x, mMinPoint.x), mMaxPoint.x);
        float y = getOrigin().y - (offset.y - mLastScrollOffset.y);
        y = Math.min(Math.max(y, mMinPoint.y), mMaxPoint.y);
        setFrame(new Rect(new Point(x, y), getBounds().size()));
        // The new offset is stored even when clamping stopped the movement, so the next call uses
        // only the fresh change.
        mLastScrollOffset = offset;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////###/**

    //=================================================================
    // The methods to provide the ability of bringing to topmost.
    //=================================================================

    // To be overridden in a subclass - Brings the object view to topmost.
    public void bringToTopmost() {
        if (mDelegate != null) {
            // Bringing to topmost is left to the delegate.
            mDelegate.objectViewDidRequestToBringToTopmost(this);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////###/**

    //=================================================================
    // The methods to provide the ability of handling the state.
    //=================================================================

    public void fitContent() {
    }

    public void saveState() {
        // Saving and restoring are handled entirely by the delegate; without one these do nothing.
        if (mDelegate != null) {
            mDelegate.objectViewDidRequestToSaveState(this);
        }
    }

    public void restoreState() {
        if (mDelegate != null) {
            mDelegate.objectViewDidRequestToRestoreState(this);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////###/**

    //=================================================================
    // The methods related to the ability handling activity indicator.
    //=================================================================

    // Starts the activity indicator.
    public void startActivityIndicator() {
        // Uses the small inverse platform progress style unless an indicator property is given.
        int indicator = indicatorStyleForProperty("indicator", android.R.attr.progressBarStyleSmallInverse);
        startActivityIndicatorWithStyle(indicator);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////###/**

    //=================================================================
    // The methods related to the ability of handling events.
    //=================================================================

    @Override
    public boolean gestureRecognizerShouldReceiveTouch(GestureRecognizer gestureRecognizer, MotionEvent motionEvent) {
        // Refuses touches by default, so gestures attached to this base view do not start.
        return false;
    }

    public void didTapWithGestureRecognizer(GestureRecognizer gestureRecognizer) {
        if (mDelegate != null) {
            // Tap and pinch are only passed on to the delegate.
            mDelegate.objectViewDidTapWithGestureRecognizer(this, gestureRecognizer);
        }
    }

    public void didPinchWithGestureRecognizer(GestureRecognizer gestureRecognizer) {
        if (mDelegate != null) {
            mDelegate.objectViewDidPinchWithGestureRecognizer(this, gestureRecognizer);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////###/**

    //=================================================================
    // The methods related to the ability of scripting.
    //=================================================================

    public static interface Export {
        /**
         * Methods that JavaScript can call on the bridge; each maps to one script method of the
         * view.
         */
        void action(String action, JSValue dataDict);
        void property(JSValue dataDict);
        String value(String key);
        String format(String key);
        Object data(String name, JSValue value);
        Object view(String identifier, JSValue type);
        void call(String name, JSValue arguments, JSValue function);
    }

    /**
     * JavaScript-facing wrapper around one view; every call converts JS values to native ones and
     * runs only while the bridge's own flag is set.
     */
    public static class Bridge extends JSObject implements Export {
        public Bridge(BKScriptContext scriptContext, PapyrusObjectView objectView) {
            super(scriptContext, Export.class);
            mObjectView = objectView;
            // The flag starts true; it is separate from the view's own activation state.
            mActivated = true;
        }
        public void deactivate() {
            // Locking on the bridge makes a call in progress finish before the flag changes, and
            // every later call becomes a no-op or returns null.
            synchronized (this) {
                mActivated = false;
            }
        }
        @Override
        public void action(String action, JSValue dataDict) {
            synchronized (this) {
                if (mActivated) {
                    // The context is cast to BKScriptContext, the type passed to the constructor.
                    mObjectView.scriptPerformAction((BKScriptContext)context, action, toDictionary(dataDict));
                }
            }
        }
        @Override
        public void property(JSValue dataDict) {
            synchronized (this) {
                if (mActivated) {
                    mObjectView.scriptPropertyWithDataDict((BKScriptContext)context, toDictionary(dataDict));
                }
            }
        }
        @Override
        public String value(String key) {
            synchronized (this) {
                // Returns null once the bridge is deactivated, instead of a property value.
                return mActivated ? mObjectView.scriptValueForProperty((BKScriptContext)context, key) : null;
            }
        }
        @Override
        public String format(String key) {
            synchronized (this) {
                return mActivated ? mObjectView.scriptFormatForProperty((BKScriptContext)context, key) : null;
            }
        }
        @Override
        public Object data(String name, JSValue value) {
            synchronized (this) {
                // The JS value becomes a native object before reaching scriptDataForKey.
                return mActivated ? mObjectView.scriptDataForKey((BKScriptContext)context, name, toNative(value)) : null;
            }
        }
        @Override
        public Object view(String identifier, JSValue type) {
            synchronized (this) {
                // The type argument reaches the view only when it is a JS string; other values
                // become null.
                return mActivated ? mObjectView.scriptViewForKey((BKScriptContext)context, identifier, toString(type)) : null;
            }
        }
        @Override
        public void call(String name, JSValue arguments, JSValue function) {
            synchronized (this) {
                if (mActivated) {
                    mObjectView.scriptCallForName((BKScriptContext)context, name, toArray(arguments), function);
                }
            }
        }
        private HashMap<String, Object> toDictionary(JSValue dataDict) {
            // JS null references pass through as null instead of being converted.
            return dataDict != null ? JSValueUtils.toDictionary(dataDict) : null;
        }
        private ArrayList<Object> toArray(JSValue arrayData) {
            return arrayData != null ? JSValueUtils.toArray(arrayData) : null;
        }
        private Object toNative(JSValue nativeData) {
            return nativeData != null ? JSValueUtils.toNative(nativeData) : null;
        }
        private String toString(JSValue stringData) {
            // Non-string JS values yield null instead of their text form.
            return (stringData != null && stringData.isString()) ? stringData.toString() : null;
        }
        private PapyrusObjectView mObjectView;
        private boolean mActivated;
    }

    @Override
    public void scriptPerformAction(final BKScriptContext scriptContext, final String action, final HashMap<String,Object> dataDict) {
        // A null dictionary becomes an empty one; the action is posted to the main thread and
        // skipped if the view was destroyed meanwhile.
        final PapyrusDataActionParams params = new PapyrusDataActionParams(BKHashMap.safeDictionary(dataDict));
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (!destroyed()) {
                    performAction(action, params);
                }
            }
        });
    }

    @Override
    public void scriptPropertyWithDataDict(final BKScriptContext scriptContext, final HashMap<String,Object> dataDict) {
        // Property changes also wait for the main thread and are dropped once the view is
        // destroyed.
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (!destroyed()) {
                    setProperties(dataDict);
                }
            }
        });
    }

    @Override
    public String scriptValueForProperty(BKScriptContext scriptContext, String key) {
        // A null key returns the view's own value; reading runs on the calling thread, not posted
        // like actions.
        return key == null ? getValue() : valueForProperty(key);
    }

    @Override
    public String scriptFormatForProperty(BKScriptContext scriptContext, String key) {
        // Gives the raw, unexpanded value, or null when it is empty.
        return formatForProperty(key, null);
    }

    @Override
    public Object scriptDataForKey(BKScriptContext scriptContext, String name, Object object) {
        // Base view exposes no data or child views to scripts; both lookups return null.
        return null;
    }

    @Override
    public Object scriptViewForKey(BKScriptContext scriptContext, String identifier, String key) {
        return null;
    }

    @Override
    public void scriptCallForName(BKScriptContext scriptContext, String name, ArrayList<Object> arguments, JSValue function) {
    }
}
