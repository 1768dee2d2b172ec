/*
 * Compiles SBML markup from text, a file, or a section of a loaded page or book into a page, then
 * draws it and hosts views for the objects embedded in it. Each load stamps mLoadSignature and
 * compiles either inline or on a background thread. The result goes through didLoadPage, which
 * replaces the page state, tears down the old object views, builds the PapyrusObject list, creates
 * a view for each object and reports to the Delegate. Drawing runs a PageRenderer whose drawing
 * callbacks write through mCanvas, unless a Renderer has been set, which then takes over drawing
 * and object-view placement. The view also serves as delegate for its object views and its input
 * handler. It answers lookups by searching section views, its own objects and nested SBML views,
 * and forwards most events to its Delegate.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BKViewController;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.GestureRecognizer;
import net.jalsavo.papyrus.sbml.Document;
import net.jalsavo.papyrus.sbml.Page;
import net.jalsavo.papyrus.sbml.PageRenderer;
import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Section;
import net.jalsavo.papyrus.sbml.Size;
import net.jalsavo.papyrus.sbml.drawable.BorderDrawable;
import net.jalsavo.papyrus.sbml.drawable.ImageDrawable;
import net.jalsavo.papyrus.sbml.drawable.LinesDrawable;
import net.jalsavo.papyrus.sbml.drawable.RectDrawable;
import net.jalsavo.papyrus.sbml.drawable.TextDrawable;

/**
 * Implements three delegate interfaces: it is the target of the page renderer's drawing callbacks,
 * the delegate of every object view it creates, and the delegate of its lazily created input
 * handler.
 */
public class PapyrusSbmlView extends BKView implements PageRenderer.Delegate, PapyrusObjectView.Delegate, PapyrusInputHandler.Delegate {
    public PapyrusSbmlView(Context context) {
        super(context);
    }

    public PapyrusSbmlView(Context context, Rect frame) {
        super(context, frame);
    }

    public PapyrusSbmlView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PapyrusSbmlView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void initAttributes() {
        super.initAttributes();
        // Android skips onDraw for views flagged as not drawing, and ViewGroups carry that flag by
        // default, so without this line onDraw and the page drawing would never run.
        setWillNotDraw(false);
        mCanvas = new PapyrusCanvas();
        // A 0x0 page size means the compile methods use the view's bounds at the moment of
        // compiling.
        mPageSize = new Size(0, 0);
        mFontSize = PapyrusFontFactory.getDefaultFontSize();
        mFontScale = 1.0f;
        // Starting theme; setTheme compares against it, so a first call with "White" does not
        // trigger a redraw.
        mTheme = "White";
        setBackgroundColor(Color.TRANSPARENT);
    }

    // Delegate

    public interface Delegate {
        BKViewController getRootViewControllerForSbmlView(PapyrusSbmlView sbmlView);
        PapyrusResourceLoader getResourceLoaderForSbmlView(PapyrusSbmlView sbmlView);
        PapyrusInputHandler getInputHandlerForSbmlView(PapyrusSbmlView sbmlView);
        HashMap<String, String> getEnvironmentForSbmlView(PapyrusSbmlView sbmlView);
        boolean sbmlViewIsInLandscape(PapyrusSbmlView sbmlView);
        PapyrusObjectView sbmlViewCreateViewForObject(PapyrusSbmlView sbmlView, PapyrusObject object, PapyrusObjectHelper objectHelper);
        void sbmlViewAddOperation(PapyrusSbmlView sbmlView, Runnable task);
        PapyrusObjectView sbmlViewGetObjectViewForIdentifier(PapyrusSbmlView sbmlView, String identifier);
        ArrayList<PapyrusObjectView> sbmlViewGetObjectViewsForGroup(PapyrusSbmlView sbmlView, String group);
        ArrayList<PapyrusObjectView> sbmlViewGetObjectViewsForOwner(PapyrusSbmlView sbmlView, String owner);
        PapyrusInputMark sbmlViewGetInputMarkForIdentifier(PapyrusSbmlView sbmlView, String identifier);
        PapyrusInputMark sbmlViewGetInputMarkForObject(PapyrusSbmlView sbmlView, PapyrusObject object);
        void sbmlViewDidFireAction(PapyrusSbmlView sbmlView, String action, PapyrusActionParams params);
        void sbmlViewDidRequestToPerformScript(PapyrusSbmlView sbmlView, String script, String formIdentifier);
        void sbmlViewDidPressButton(PapyrusSbmlView sbmlView, PapyrusButton button, PapyrusObject object);
        void sbmlViewDidPressCheckBox(PapyrusSbmlView sbmlView, PapyrusCheckBox button, ArrayList<PapyrusObject> objects);
        void sbmlViewDidChangeStateForControl(PapyrusSbmlView sbmlView, PapyrusInputControl control, PapyrusObject object);
        void sbmlViewDidFinishLoading(PapyrusSbmlView sbmlView);
        void sbmlViewDidAnswerForObjects(PapyrusSbmlView sbmlView, ArrayList<PapyrusObject> objects, boolean rightAnswer);
        void sbmlViewDidPairForObjects(PapyrusSbmlView sbmlView, ArrayList<PapyrusObject> objects);
        void sbmlViewDidFailToPairForObjects(PapyrusSbmlView sbmlView, ArrayList<PapyrusObject> objects);
        ViewGroup getFullscreenViewForSbmlView(PapyrusSbmlView sbmlView);
        void sbmlViewWillMaximizeContentInObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView objectView);
        void sbmlViewDidRestoreContentInObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView objectView);
        void sbmlViewDidRequestToSaveStateForObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView objectView);
        void sbmlViewDidRequestToRestoreStateForObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView objectView);
        void sbmlViewDidRequestToBringObjectViewToTopmost(PapyrusSbmlView sbmlView, PapyrusObjectView objectView);
        void sbmlViewDidRequestToFreezeWithMessage(PapyrusSbmlView sbmlView, String message);
        void sbmlViewDidRequestToRequestToUnfreeze(PapyrusSbmlView sbmlView);
    }

    /**
     * The delegate can be queried off the main thread. During a background load, compiling asks
     * for the resource loader through getResourceLoader.
     */
    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public Delegate getDelegate() {
        return mDelegate;
    }

    // Renderer

    public interface Renderer {
        void sbmlViewDidRequestToDrawPage(PapyrusSbmlView sbmlView);
        void sbmlViewAddObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView objectView);
    }

    public void setRenderer(Renderer renderer) {
        mRenderer = renderer;
    }

    // Properties

    public PapyrusPage getPage() {
        return mPage;
    }

    public Section getSectionNode() {
        return mSectionNode;
    }

    public ArrayList<PapyrusObject> getObjects() {
        return mObjects;
    }

    /**
     * Affects only later loads, because the size is read when a page is compiled. Pass 0x0 to fall
     * back to the view's bounds.
     */
    public void setPageSize(Size size) {
        mPageSize = size;
    }

    public Size getPageSize() {
        return mPageSize;
    }

    /**
     * Captured into a new PapyrusFontFactory when text or a file is compiled, so a change takes
     * effect on the next such load. Section loads reuse the source page's or book's font factory
     * instead.
     */
    public void setFontSize(float fontSize) {
        mFontSize = fontSize;
    }

    public float getFontSize() {
        return mFontSize;
    }

    /**
     * Like the font size, this is read only when a PapyrusFontFactory is built for a text or file
     * load.
     */
    public void setFontScale(float fontScale) {
        mFontScale = fontScale;
    }

    public float getFontScale() {
        return mFontScale;
    }

    /**
     * When true, every load method compiles on a background thread and returns false at once. The
     * outcome is reported later through sbmlViewDidFinishLoading.
     */
    public void setUsesBackgroundLoading(boolean usesBackgroundLoading) {
        mUsesBackgroundLoading = usesBackgroundLoading;
    }

    public boolean usesBackgroundLoading() {
        return mUsesBackgroundLoading;
    }

    @Override
    public void draw(Canvas canvas) {
        // A stack overflow inside the framework's draw abandons this frame rather than crashing.
        // The invalidate asks for another draw pass and, through the override below, also notifies
        // any Renderer.
        try {
            super.draw(canvas); // (StackOverflowError may be thrown)
        } catch (StackOverflowError e) {
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Any drawing done by the base class comes first; the page background and content are then
        // drawn over it.
        super.onDraw(canvas);

        // With a Renderer set, the renderer draws the page, so the view paints neither background
        // nor content.
        if (mPage != null && mRenderer == null) {
            // Draw background.
            drawBackground(canvas);

            // Draw page.
            drawPage(canvas);
        }
    }

    @Override
    public void invalidate() {
        // Overridden so that every redraw request made here also reaches the Renderer, including
        // theme changes, hiding or showing sections, and link highlighting.
        super.invalidate();
        if (mRenderer != null) {
            mRenderer.sbmlViewDidRequestToDrawPage(this);
        }
    }

    protected void drawPage(Canvas canvas) {
        // mCanvas is bound only for the length of this call. The PageRenderer.Delegate callbacks
        // below write through it, so they must run inside this window. A new renderer is built on
        // every draw so that it picks up the current theme's text colour, and hidden sections are
        // passed so the renderer can skip them.
        mCanvas.setCanvas(canvas);
        new SbmlViewRenderer(this, mTheme).draw(mPage.getImpl(), null, getHiddenSections());
        mCanvas.setCanvas(null);
    }

    protected void drawBackground(Canvas canvas) {
        // Draw background.
        if (mPageBackgroundColor != null) {
            // The page background drawable is stretched over the whole view, from the origin to
            // the current bounds width and height.
            int l = 0;
            int t = 0;
            int r = (int)getBounds().width;
            int b = (int)getBounds().height;
            mPageBackgroundColor.setBounds(l, t, r, b);
            mPageBackgroundColor.draw(canvas);
        }
    }

    @Override
    public void addView(View view) {
        // Object views go to the Renderer when one is set, so they never become children of this
        // view. Every other view is added normally.
        if (mRenderer != null && view instanceof PapyrusObjectView) {
            PapyrusObjectView objectView = (PapyrusObjectView) view;
            mRenderer.sbmlViewAddObjectView(this, objectView);
        } else {
            super.addView(view);
        }
    }

    public void setTheme(String theme) {
        // Redraws only when the theme actually changes. theme must not be null, because equals is
        // called on it.
        if (!theme.equals(mTheme)) {
            mTheme = theme;
            invalidate();
        }
    }

    public String getTheme() {
        return mTheme;
    }

    /**
     * Delivers a page compiled off the main thread on the main thread, and only if no newer load
     * or cancelLoading has changed mLoadSignature since the load with this signature started, so
     * a superseded or deactivated view never receives a stale page.
     */
    private void didLoadPageOnMainThread(final PapyrusPage page, final String identifier, final int signature) {
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (signature == mLoadSignature) {
                    didLoadPage(page, identifier);
                }
            }
        });
    }

    /**
     * Same as the three-argument form with no template variables.
     */
    public boolean loadSbmlText(String sbmlText, HashMap<String, String> environment) {
        return loadSbmlText(sbmlText, environment, null);
    }

    public boolean loadSbmlText(final String sbmlText, HashMap<String, String> environment, HashMap<String, String> templateVariables) {
        // The signature is the current time in milliseconds cast to int. Each new load overwrites
        // it, so a background load that started earlier finds a different value when it finishes,
        // and its page is dropped by didLoadPageOnMainThread.
        mLoadSignature = (int) (new Date().getTime());
        final int signature = mLoadSignature;
        // Background path. Compilation and delivery happen later, so the immediate return value is
        // always false, and callers must wait for sbmlViewDidFinishLoading.
        if (mUsesBackgroundLoading) {
            BaseKit.performBlockInBackground(new Runnable() {
                @Override
                public void run() {
                    // The environment and template variables are passed through
                    // BKHashMap.safeDictionary before compiling, on the same thread that compiles.
                    PapyrusPage page = compilePageWithText(
                            sbmlText,
                            BKHashMap.safeDictionary(environment),
                            BKHashMap.safeDictionary(templateVariables));

                    didLoadPageOnMainThread(page, null, signature);
                }
            });
            return false;
        } else {
            PapyrusPage page = compilePageWithText(
                    sbmlText,
                    BKHashMap.safeDictionary(environment),
                    BKHashMap.safeDictionary(templateVariables));

            // Synchronous path. The lock is the same one every synchronous load path here takes,
            // so these installs of page state do not interleave. The return is true exactly when
            // compilation produced a page.
            synchronized (this) {
                // A null identifier marks the result as a full page, so buildObjects drops objects
                // whose display is none.
                didLoadPage(page, null);
            }
            return page != null;
        }
    }

    public boolean loadContentsOfFileNamed(String fileName, HashMap<String, String> environment) {
        return loadContentsOfFileNamed(fileName, environment, null);
    }

    /**
     * Same flow as the text loader, but compiles a file, together with its style sheet when one is
     * implied; see compilePageWithFile.
     */
    public boolean loadContentsOfFileNamed(final String fileName, HashMap<String, String> environment, HashMap<String, String> templateVariables) {
        mLoadSignature = (int) (new Date().getTime());
        final int signature = mLoadSignature;
        if (mUsesBackgroundLoading) {
            BaseKit.performBlockInBackground(new Runnable() {
                @Override
                public void run() {
                    PapyrusPage page = compilePageWithFile(
                            fileName,
                            BKHashMap.safeDictionary(environment),
                            BKHashMap.safeDictionary(templateVariables));

                    didLoadPageOnMainThread(page, null, signature);
                }
            });
            return false;
        } else {
            PapyrusPage page = compilePageWithFile(
                    fileName,
                    BKHashMap.safeDictionary(environment),
                    BKHashMap.safeDictionary(templateVariables));

            synchronized (this) {
                didLoadPage(page, null);
            }
            return page != null;
        }
    }

    /**
     * Loads one section out of an already compiled page, reusing that page's orientation, font
     * factory and resource loader. fromPage must not be null on either path.
     */
    public boolean loadSectionForIdentifier(final String identifier, final PapyrusPage fromPage) {
        mLoadSignature = (int) (new Date().getTime());
        final int signature = mLoadSignature;
        if (mUsesBackgroundLoading) {
            BaseKit.performBlockInBackground(new Runnable() {
                @Override
                public void run() {
                    PapyrusPage page = compilePageWithSection(fromPage, identifier);

                    // Unlike the text and file loaders, the identifier is passed through, so
                    // didLoadPage resolves the section node and marks the page as partial.
                    didLoadPageOnMainThread(page, identifier, signature);
                }
            });
            return false;
        } else {
            PapyrusPage page = compilePageWithSection(fromPage, identifier);

            // This block repeats the synchronous branch of didLoadPage inline: it resolves the
            // section, resets hidden sections, rebuilds the object views, captures the background,
            // invalidates and notifies.
            synchronized (this) {
                Section sectionNode = null;
                if (page != null && identifier != null) {
                    sectionNode = page.getSectionNodeForIdentifier(identifier);
                }

                mPage = page;
                mSectionNode = sectionNode;
                // A section load is partial, which makes buildObjects keep objects whose display
                // is none.
                mPartialPage = identifier != null;

                // Hidden sections belong to the previous page, so they are cleared on every load.
                if (mHiddenSectionIdentifiers != null) {
                    mHiddenSectionIdentifiers.clear();
                }

                // The old views must be destroyed before buildObjects replaces mObjects. Otherwise
                // their views would stay attached with no remaining reference to them.
                destroyObjects();
                if (mPage != null) {
                    buildObjects();
                    if (mObjects != null) {
                        loadObjects();
                    }
                    mPageBackgroundColor = mPage.getBackgroundColor();
                }

                invalidate();
                didFinishLoading();
            }
            return page != null;
        }
    }

    /**
     * Loads a section from a book, with no document name. The null name becomes
     * BKString.safeString(null) in the full overload.
     */
    public boolean loadSectionForIdentifier(String identifier, PapyrusBook fromBook) {
        return loadSectionForIdentifier(identifier, fromBook, null);
    }

    /**
     * Same flow as the page-based section loader, but the orientation, fonts and resources come
     * from the book, and the document name narrows where the section is looked up.
     */
    public boolean loadSectionForIdentifier(final String identifier, final PapyrusBook book, final String document) {
        mLoadSignature = (int) (new Date().getTime());
        final int signature = mLoadSignature;
        if (mUsesBackgroundLoading) {
            BaseKit.performBlockInBackground(new Runnable() {
                @Override
                public void run() {
                    PapyrusPage page = compilePageWithSection(book, identifier, BKString.safeString(document));

                    didLoadPageOnMainThread(page, identifier, signature);
                }
            });
            return false;
        } else {
            PapyrusPage page = compilePageWithSection(book, identifier, BKString.safeString(document));

            synchronized (this) {
                didLoadPage(page, identifier);
            }
            return page != null;
        }
    }

    /**
     * Draws the part of the page covered by rect so that its top-left corner lands at the canvas
     * origin. For example, a rect at (100, 200) of size 50x40 clips the canvas to 0..50 by 0..40
     * and shifts it by (-100, -200), so page points 100..150 by 200..240 appear there. mPage must
     * not be null.
     */
    public void drawPageForRect(Canvas canvas, Rect rect) {
        canvas.save();
        canvas.clipRect(0, 0, rect.width, rect.height);
        canvas.translate(-rect.x, -rect.y);
        {
            // Page
            mCanvas.setCanvas(canvas);
            new SbmlViewRenderer(this, mTheme).draw(mPage.getImpl(), null, getHiddenSections());
            mCanvas.setCanvas(null);
        }
        // Restores the clip and translation saved above, so the caller's canvas state is unchanged
        // afterwards.
        canvas.restore();
    }

    public Drawable getPageBackgroundColor() {
        return mPageBackgroundColor;
    }

    @Override
    public Size getSizeThatFits() {
        if (mPage != null) {
            float w = getWidthThatFits(mPage);
            float h = getHeightThatFits(mPage);
            return new Size(w, h);
        }
        return new Size(0, 0);
    }

    /**
     * Creates a built-in view with this view as its delegate. Controls are wired to this view's
     * methods by name, so buttonPressed, checkBoxPressed and stateChanged must stay public, keep
     * those names and take a PapyrusInputControl.
     */
    public PapyrusObjectView createViewForStockObject(PapyrusObject object, View owner, PapyrusObjectHelper objectHelper) {
        PapyrusObjectView objectView = PapyrusObjectView.createViewForObject(object, owner, this, objectHelper);

        // Buttons and check boxes are tested before the general input-control case. That way they
        // are wired to their own handlers rather than to stateChanged.
        if (objectView instanceof PapyrusButton) {
            PapyrusButton button = (PapyrusButton) objectView;
            button.addTargetWithAction(this, "buttonPressed");
            objectView = button;
        } else if (objectView instanceof PapyrusCheckBox) {
            PapyrusCheckBox checkBox = (PapyrusCheckBox) objectView;
            checkBox.addTargetWithAction(this, "checkBoxPressed");
            objectView = checkBox;
        } else if (objectView instanceof PapyrusInputControl) {
            PapyrusInputControl inputControl = (PapyrusInputControl) objectView;
            inputControl.addTargetWithAction(this, "stateChanged");
            objectView = inputControl;
        }
        return objectView;
    }
	
    /**
     * False both when no objects were built (mObjects is null) and when the list is empty.
     */
    public boolean hasObjects() {
        return mObjects != null && mObjects.size() > 0;
    }

    /**
     * Searches in a fixed order: section views first, then each top-level object itself, then the
     * nested SBML views inside any SBML object view. The first match wins, and null means no match
     * at any level.
     */
    public PapyrusObject getObjectForIdentifier(String identifier) {
        for (PapyrusSectionView sectionView: BKArrayList.safeArray(mSectionViews)) {
            PapyrusObject object = sectionView.getObjectForIdentifier(identifier);
            if (object != null) {
                return object;
            }
        }

        for (PapyrusObject object: BKArrayList.safeArray(mObjects)) {
            // Check itself.
            if (object.getIdentifier().equals(identifier)) {
                return object;
            }
            // Check subviews.
            if (object.getView() instanceof PapyrusSbmlObjectView) {
                PapyrusSbmlObjectView objectView = (PapyrusSbmlObjectView) object.getView();
                for (PapyrusSbmlScrollView sbmlView: objectView.getSbmlViews()) {
                    object = sbmlView.getObjectForIdentifier(identifier);
                    if (object != null) {
                        return object;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Uses the same search order as getObjectForIdentifier but collects every match, so
     * section-view results come first in the list, followed by top-level and nested matches in
     * object order.
     */
    public ArrayList<PapyrusObject> getObjectsForGroup(String group) {
        ArrayList<PapyrusObject> result = new ArrayList<>();
        for (PapyrusSectionView sectionView: BKArrayList.safeArray(mSectionViews)) {
            result.addAll(sectionView.getObjectsForGroup(group));
        }
        for (PapyrusObject object: BKArrayList.safeArray(mObjects)) {
            // Check itself.
            if (object.getGroup().equals(group)) {
                result.add(object);
            }
            // Check subviews.
            if (object.getView() instanceof PapyrusSbmlObjectView) {
                PapyrusSbmlObjectView objectView = (PapyrusSbmlObjectView) object.getView();
                for (PapyrusSbmlScrollView sbmlView: objectView.getSbmlViews()) {
                    result.addAll(sbmlView.getObjectsForGroup(group));
                }
            }
        }
        return result;
    }

    /**
     * Collects objects by owner, with the same traversal and ordering as the group lookup.
     */
    public ArrayList<PapyrusObject> getObjectsForOwner(String owner) {
        ArrayList<PapyrusObject> result = new ArrayList<>();
        for (PapyrusSectionView sectionView: BKArrayList.safeArray(mSectionViews)) {
            result.addAll(sectionView.getObjectsForOwner(owner));
        }
        for (PapyrusObject object: BKArrayList.safeArray(mObjects)) {
            // Check itself.
            if (object.getOwner().equals(owner)) {
                result.add(object);
            }
            // Check subviews.
            if (object.getView() instanceof PapyrusSbmlObjectView) {
                PapyrusSbmlObjectView objectView = (PapyrusSbmlObjectView) object.getView();
                for (PapyrusSbmlScrollView sbmlView: objectView.getSbmlViews()) {
                    result.addAll(sbmlView.getObjectsForOwner(owner));
                }
            }
        }
        return result;
    }

    /**
     * Collects objects by pair id, with the same traversal. The loop variable's name aside, it
     * visits every object in mObjects.
     */
    public ArrayList<PapyrusObject> getObjectsForPair(String pairId) {
        ArrayList<PapyrusObject> result = new ArrayList<>();
        for (PapyrusSectionView sectionView: BKArrayList.safeArray(mSectionViews)) {
            result.addAll(sectionView.getObjectsForPair(pairId));
        }
        for (PapyrusObject hiddenObject: BKArrayList.safeArray(mObjects)) {
            // Check itself.
            if (hiddenObject.getPair().equals(pairId)) {
                result.add(hiddenObject);
            }
            // Check subviews.
            if (hiddenObject.getView() instanceof PapyrusSbmlObjectView) {
                PapyrusSbmlObjectView objectView = (PapyrusSbmlObjectView) hiddenObject.getView();
                for (PapyrusSbmlScrollView sbmlView: objectView.getSbmlViews()) {
                    result.addAll(sbmlView.getObjectsForPair(pairId));
                }
            }
        }
        return result;
    }

    /**
     * Includes only objects flagged random. Besides the section views, it checks only top-level
     * objects and does not descend into nested SBML views.
     */
    public ArrayList<PapyrusObject> getRandomObjectsForGroup(String group) {
        ArrayList<PapyrusObject> result = new ArrayList<>();
        for (PapyrusSectionView sectionView: BKArrayList.safeArray(mSectionViews)) {
            result.addAll(sectionView.getRandomObjectsForGroup(group));
        }
        for (PapyrusObject object: BKArrayList.safeArray(mObjects)) {
            if (object.isRandom() && object.getGroup().equals(group)) {
                result.add(object);
            }
        }
        return result;
    }

    /**
     * The set removes duplicates across section views and objects. Empty group names are skipped
     * for top-level objects, and the order of the returned list is not defined.
     */
    public ArrayList<String> enumerateGroups() {
        HashSet<String> result = new HashSet<>();
        for (PapyrusSectionView sectionView: BKArrayList.safeArray(mSectionViews)) {
            result.addAll(sectionView.enumerateGroups());
        }
        for (PapyrusObject object: BKArrayList.safeArray(mObjects)) {
            if (object.getGroup().length() > 0) {
                result.add(object.getGroup());
            }
        }
        return new ArrayList<String>(result);
    }

    public PapyrusObjectView getObjectViewForIdentifier(String identifier) {
        PapyrusObject object = getObjectForIdentifier(identifier);
        // Null when no object matches or the object has no view yet.
        return object != null && object.getView() != null ? (PapyrusObjectView)object.getView() : null;
    }

    /**
     * Objects without a view are skipped, so the result can be shorter than the group's object
     * list.
     */
    public ArrayList<PapyrusObjectView> getObjectViewsForGroup(String group) {
        ArrayList<PapyrusObject> objects = getObjectsForGroup(group);
        ArrayList<PapyrusObjectView> objectViews = new ArrayList<>(objects.size());
        for (PapyrusObject object: objects) {
            if (object.getView() != null) {
                objectViews.add((PapyrusObjectView) object.getView());
            }
        }
        return objectViews;
    }

    public ArrayList<PapyrusObjectView> getObjectViewsForOwner(String owner) {
        ArrayList<PapyrusObject> objects = getObjectsForOwner(owner);
        ArrayList<PapyrusObjectView> objectViews = new ArrayList<>(objects.size());
        for (PapyrusObject object: objects) {
            if (object.getView() != null) {
                objectViews.add((PapyrusObjectView) object.getView());
            }
        }
        return objectViews;
    }

    /**
     * Prefers the loaded section node. For a full page it falls back to the document's first child
     * section, and it returns null when there is neither.
     */
    public PapyrusTopSection getTopSection() {
        Document document = null;
        if (mPage != null) {
            document = mPage.getImpl().getDocument();
        }
        Section topSection = mSectionNode;
        if (topSection == null) {
            if (document != null && document.getChildSectionCount() > 0) {
                topSection = document.getChildSectionAt(0);
            }
        }
        return topSection != null ? new PapyrusTopSection(topSection) : null;
    }

    public HashMap<String, Object> getFormDataForIdentifier(String formIdentifier) {
        // A null result here means the form is missing, lies outside the loaded section range, or
        // is covered by a section view. In all three cases the section views are asked instead,
        // and the first non-null answer wins.
        Section formSectionNode = getSectionForIdentifier(formIdentifier, "form");
        if (formSectionNode == null) {
            for (PapyrusSectionView sectionView: BKArrayList.safeArray(mSectionViews)) {
                HashMap<String, Object> formData = sectionView.getFormDataForIdentifier(formIdentifier);
                if (formData != null) {
                    return formData;
                }
            }
            return null;
        }
        // Each input control's value is stored under the object's group when that is non-empty,
        // otherwise under the control's identifier. Empty values are left out, and a later control
        // with the same key overwrites an earlier one. For example, two controls in group "q1"
        // with values "a" and "b" yield {"q1": "b"}.
        HashMap<String, Object> formData = new HashMap<>();
        // The first pass takes controls from section views that belong to the form's section
        // family. The second pass takes top-level objects whose box node lies under the form
        // section.
        for (PapyrusSectionView sectionView: BKArrayList.safeArray(mSectionViews)) {
            if (sectionView.isFamilySection(formSectionNode)) {
                for (PapyrusObject object: BKArrayList.safeArray(sectionView.getObjects())) {
                    if (object.getView() instanceof PapyrusInputControl) {
                        PapyrusInputControl inputControl = (PapyrusInputControl) object.getView();
                        String key = object.getGroup().length() > 0 ? object.getGroup() : inputControl.getIdentifier();
                        String inputValue = inputControl.getValue();
                        if (inputValue.length() > 0) {
                            formData.put(key, inputValue);
                        }
                    }
                }
            }
        }
        for (PapyrusObject object: BKArrayList.safeArray(mObjects)) {
            if (formSectionNode.isAncestorOf(object.getObjectBox().getNode())) {
                if (object.getView() instanceof PapyrusInputControl) {
                    PapyrusInputControl inputControl = (PapyrusInputControl) object.getView();
                    String key = object.getGroup().length() > 0 ? object.getGroup() : inputControl.getIdentifier();
                    String inputValue = inputControl.getValue();
                    if (inputValue.length() > 0) {
                        formData.put(key, inputValue);
                    }
                }
            }
        }
        return formData;
    }

    /**
     * Stops at the first control that fails validation, gives it focus and returns false. The
     * direct checks run only when this view resolves the form itself. Every section view is then
     * asked as well, and the result is true only when nothing fails, which includes a form that is
     * found nowhere.
     */
    public boolean validateFormDataForIdentifier(String formIdentifier) {
        Section formSectionNode = getSectionForIdentifier(formIdentifier, "form");
        if (formSectionNode != null) {
            for (PapyrusSectionView sectionView: BKArrayList.safeArray(mSectionViews)) {
                if (sectionView.isFamilySection(formSectionNode)) {
                    for (PapyrusObject object: BKArrayList.safeArray(sectionView.getObjects())) {
                        if (object.getView() instanceof PapyrusInputControl) {
                            PapyrusInputControl control = (PapyrusInputControl) object.getView();
                            boolean isValid = control.validate();
                            if (!isValid) {
                                control.becomeFirstResponder();
                                return false;
                            }
                        }
                    }
                }
            }
            for (PapyrusObject object: BKArrayList.safeArray(mObjects)) {
                if (formSectionNode.isAncestorOf(object.getObjectBox().getNode())) {
                    if (object.getView() instanceof PapyrusInputControl) {
                        PapyrusInputControl control = (PapyrusInputControl) object.getView();
                        boolean isValid = control.validate();
                        if (!isValid) {
                            control.becomeFirstResponder();
                            return false;
                        }
                    }
                }
            }
        }
        for (PapyrusSectionView sectionView: BKArrayList.safeArray(mSectionViews)) {
            boolean success = sectionView.validateFormDataForIdentifier(formIdentifier);
            if (!success) {
                return false;
            }
        }
        return true;
    }

    /**
     * Takes effect at the next draw, because the hidden set is passed to the renderer each time.
     * Nothing happens when the identifier was not hidden.
     */
    public void showSectionForIdentifier(String sectionIdentifier) {
        if (mHiddenSectionIdentifiers != null) {
            mHiddenSectionIdentifiers.remove(sectionIdentifier);
        }
        invalidate();
    }

    /**
     * The set is created on first use and cleared on every load, so hiding does not carry over to
     * the next page.
     */
    public void hideSectionForIdentifier(String sectionIdentifier) {
        if (mHiddenSectionIdentifiers == null) {
            mHiddenSectionIdentifiers = new HashSet<>();
        }
        mHiddenSectionIdentifiers.add(sectionIdentifier);
        invalidate();
    }

    /**
     * Created on first request with this view as its delegate. Later calls return the same
     * handler.
     */
    public PapyrusInputHandler getInputHandler() {
        if (mInputHandler == null) {
            mInputHandler = new PapyrusInputHandler();
            mInputHandler.setDelegate(this);
        }
        return mInputHandler;
    }

    /**
     * Reports whether the touch point lies in a style carrying an action or a link. mPage must be
     * loaded.
     */
    public boolean isTouchInLink(MotionEvent touch) {
        Point clickedLocation = getLocationInView(touch, this);

        String clickedStyle;

        clickedStyle = mPage.getStyleForProperty("action", clickedLocation);
        if (clickedStyle != null) {
            return true;
        }

        clickedStyle = mPage.getStyleForProperty("link", clickedLocation);
        if (clickedStyle != null) {
            return true;
        }

        return false;
    }

    /**
     * Random objects are shuffled only after every view has been activated. The flag makes any
     * object view created later, such as during a deferred background loadObjects, activate as
     * soon as it is added.
     */
    public void activateObjects() {
        for (PapyrusObject object: BKArrayList.safeArray(mObjects)) {
            PapyrusObjectView objectView = (PapyrusObjectView) object.getView();
            if (objectView != null) {
                objectView.activate();
            }
        }
        shuffleRandomObjects();
        mObjectsActivated = true;
    }

    public void deactivateObjects() {
        for (PapyrusObject object: BKArrayList.safeArray(mObjects)) {
            PapyrusObjectView objectView = (PapyrusObjectView) object.getView();
            if (objectView != null) {
                objectView.deactivate();
            }
        }
        // Cancelling first makes any pending background page delivery or deferred loadObjects fail
        // its signature check. Otherwise they could rebuild views after this teardown.
        cancelLoading();
        destroyObjects();
        mObjectsActivated = false;
    }

    public void suspendObjects() {
        for (PapyrusObject object: BKArrayList.safeArray(mObjects)) {
            PapyrusObjectView objectView = (PapyrusObjectView) object.getView();
            if (objectView != null) {
                objectView.suspend();
            }
        }
    }

    public void resumeObjects() {
        for (PapyrusObject object: BKArrayList.safeArray(mObjects)) {
            PapyrusObjectView objectView = (PapyrusObjectView) object.getView();
            if (objectView != null) {
                objectView.resume();
            }
        }
    }

    /**
     * Views already marked destroyed are skipped, here and in discardCaches and handleBackPressed.
     */
    public void updateObjects() {
        for (PapyrusObject object: BKArrayList.safeArray(mObjects)) {
            PapyrusObjectView objectView = (PapyrusObjectView) object.getView();
            if (objectView != null && !objectView.destroyed()) {
                objectView.updateStatus();
            }
        }
    }

    public void discardCaches() {
        for (PapyrusObject object: BKArrayList.safeArray(mObjects)) {
            PapyrusObjectView objectView = (PapyrusObjectView)object.getView();
            if (objectView != null && !objectView.destroyed()) {
                objectView.discardCaches();
            }
        }
    }

    /**
     * Hands the current objects to the caller and empties this view's list. Later destroyObjects
     * and release calls then no longer touch those objects or their views, so the caller becomes
     * responsible for them.
     */
    public ArrayList<PapyrusObject> leaseObjects() {
        ArrayList<PapyrusObject> objects = new ArrayList<>();

        for (PapyrusObject object: BKArrayList.safeArray(mObjects)) {
            objects.add(object);
        }

        BKArrayList.safeArray(mObjects).clear();

        return objects;
    }

    /**
     * Offers the back press to each live object view in order. The first one that handles it stops
     * the loop; otherwise false lets the caller handle it.
     */
    @Override
    public boolean handleBackPressed() {
        for (PapyrusObject object: BKArrayList.safeArray(mObjects)) {
            PapyrusObjectView objectView = (PapyrusObjectView)object.getView();
            if (objectView != null && !objectView.destroyed()) {
                if (objectView.handleBackPressed()) {
                    return true;
                }
            }
        }

        return false;
    }

    private PapyrusPage compilePageWithText(String sbmlText, HashMap<String, String> environment, HashMap<String, String> templateVariables) {
        Size pageSize;
        // Chooses the page size: a 0x0 mPageSize means the view's current bounds. On a background
        // load these fields are read off the main thread.
        if (mPageSize.equals(new Size(0, 0))) {
            pageSize = getBoundsSize();
        } else {
            pageSize = mPageSize;
        }
        PapyrusPage.Orientation orientation = getOrientationFromEnv(environment);
        PapyrusFontFactory fontFactory = new PapyrusFontFactory(mFontSize, mFontScale);
        // The view's resource loader is wrapped with the environment and template variables for
        // use while compiling. The same wrapped loader is stored in the resulting page.
        PapyrusResourceLoader resourceLoader = new PapyrusTemplateResourceLoader(getResourceLoader(), environment, templateVariables);

        Page page = PapyrusCompiler.compilePage(
                sbmlText,
                fontFactory,
                resourceLoader,
                environment,
                pageSize);
        // A null result from the compiler becomes a null page, which didLoadPage treats as a
        // failed load.
        return page != null ? new PapyrusPage(page, orientation, fontFactory, resourceLoader) : null;
    }

    private PapyrusPage compilePageWithFile(String filename, HashMap<String, String> environment, HashMap<String, String> templateVariables) {
        Size pageSize;
        if (mPageSize.equals(new Size(0, 0))) {
            pageSize = getBoundsSize();
        } else {
            pageSize = mPageSize;
        }

        ArrayList<String> filenames = new ArrayList<>();
        // For a name ending in ".sbml", the matching style sheet is compiled first. For example,
        // "chapter1.sbml" yields ["chapter1.sbss", "chapter1.sbml"]. The check is case-sensitive,
        // and any other name is compiled on its own.
        if (filename.endsWith(".sbml")) {
            String styleFilename = BKString.getStringByReplacingPathExtension(filename, "sbss");
            filenames.add(styleFilename);
        }
        filenames.add(filename);

        PapyrusPage.Orientation orientation = getOrientationFromEnv(environment);
        PapyrusFontFactory fontFactory = new PapyrusFontFactory(mFontSize, mFontScale);
        PapyrusResourceLoader resourceLoader = new PapyrusTemplateResourceLoader(getResourceLoader(), environment, templateVariables);

        Page page = PapyrusCompiler.compilePage(
                filenames.toArray(new String[0]),
                fontFactory,
                resourceLoader,
                environment,
                pageSize);
        return page != null ? new PapyrusPage(page, orientation, fontFactory, resourceLoader) : null;
    }

    private PapyrusPage compilePageWithSection(PapyrusPage fromPage, String identifier) {
        Size pageSize;
        if (mPageSize.equals(new Size(0, 0))) {
            pageSize = getBoundsSize();
        } else {
            pageSize = mPageSize;
        }

        // The section inherits the source page's orientation, fonts and resources, so a section
        // page renders with the same settings as the page it came from.
        PapyrusPage.Orientation orientation = fromPage.getOrientation();
        PapyrusFontFactory fontFactory = fromPage.getFontFactory();
        PapyrusResourceLoader resourceLoader = fromPage.getResourceLoader();

        Page page = PapyrusCompiler.compilePage(fromPage, identifier, pageSize);

        return page != null ? new PapyrusPage(page, orientation, fontFactory, resourceLoader) : null;
    }

    private PapyrusPage compilePageWithSection(PapyrusBook fromBook, String identifier, String document) {
        Size pageSize;
        if (mPageSize.equals(new Size(0, 0))) {
            pageSize = getBoundsSize();
        } else {
            pageSize = mPageSize;
        }

        // A book stores its orientation as its own type, which is converted to a page orientation
        // here.
        PapyrusPage.Orientation orientation = fromBook.getOrientation().toPageOrientation();
        PapyrusFontFactory fontFactory = fromBook.getFontFactory();
        PapyrusResourceLoader resourceLoader = fromBook.getResourceLoader();

        Page page = PapyrusCompiler.compilePage(fromBook, identifier, document, pageSize);

        return page != null ? new PapyrusPage(page, orientation, fontFactory, resourceLoader) : null;
    }

    private Size getBoundsSize() {
        return getBounds().size();
    }

    private float getWidthThatFits(PapyrusPage page) {
        return page.getImpl().getFitWidth();
    }

    private float getHeightThatFits(PapyrusPage page) {
        return page.getImpl().getFitHeight();
    }

    /**
     * Only the exact value "landscape" for ORIENTATION gives LANDSCAPE. A missing key, null, or
     * any other value such as "Landscape" gives PORTRAIT.
     */
    private PapyrusPage.Orientation getOrientationFromEnv(HashMap<String, String> environment) {
        String orientation = BKHashMap.getStringForKey(environment, "ORIENTATION");
        if (orientation != null && orientation.equals("landscape")) {
            return PapyrusPage.Orientation.LANDSCAPE;
        } else {
            return PapyrusPage.Orientation.PORTRAIT;
        }
    }

    /**
     * Installs a compiled page. It runs on the main thread, either through didLoadPageOnMainThread
     * or on the synchronous path. A null page still clears the section state, destroys the old
     * objects, invalidates and reports that loading finished, so the delegate hears about failed
     * loads too.
     */
    private void didLoadPage(PapyrusPage page, String identifier) {
        Section sectionNode = null;
        if (page != null && identifier != null) {
            sectionNode = page.getSectionNodeForIdentifier(identifier);
        }

        mPage = page;
        mSectionNode = sectionNode;
        mPartialPage = identifier != null;

        if (mHiddenSectionIdentifiers != null) {
            mHiddenSectionIdentifiers.clear();
        }

        destroyObjects();

        if (mPage != null) {
            buildObjects();
            if (mObjects != null) {
                // In background mode, creating views is deferred to a later main-thread run. It is
                // skipped if another load or cancelLoading has changed the signature in the
                // meantime, so a superseded page never gets views.
                if (mUsesBackgroundLoading) {
                    final int lastSignature = mLoadSignature;
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            if (lastSignature == mLoadSignature) {
                                loadObjects();
                            }
                        }
                    });
                } else {
                    loadObjects();
                }
            }
            // The background drawable is taken from the new page only when one exists.
            mPageBackgroundColor = mPage.getBackgroundColor();
        }

        // In background mode the redraw is posted rather than performed directly.
        if (mUsesBackgroundLoading) {
            BaseKit.performBlockOnMainThread(new Runnable() {
                @Override
                public void run() {
                    invalidate();
                }
            });
        } else {
            invalidate();
        }

        didFinishLoading();
    }

    /**
     * In background mode the delegate call is posted to the main thread, and the delegate is
     * re-checked when the call runs.
     */
    private void didFinishLoading() {
        if (mUsesBackgroundLoading) {
            BaseKit.performBlockOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (mDelegate != null) {
                        mDelegate.sbmlViewDidFinishLoading(PapyrusSbmlView.this);
                    }
                }
            });
        } else {
            if (mDelegate != null) {
                mDelegate.sbmlViewDidFinishLoading(this);
            }
        }
    }

    /**
     * Wraps each compiled object. On a full page, objects whose display is none are dropped.
     * Partial (section) pages keep them all.
     */
    private void buildObjects() {
        ArrayList<PapyrusObject> objects = null;
        if (mPage.getImpl().getBoxCount() > 0) {
            if (mPage.getImpl().getObjects().length > 0) {
                for (net.jalsavo.papyrus.sbml.Object impl: mPage.getImpl().getObjects()) {
                    PapyrusObject object = new PapyrusObject(impl, 0);
                    if (mPartialPage || object.getDisplay() != PapyrusObject.Display.NONE) {
                        if (objects == null) {
                            objects = new ArrayList<>();
                        }
                        objects.add(object);
                    }
                }
            }
        }
        // Stays null when the page has no boxes, has no objects, or every object was filtered out.
        // In that case didLoadPage skips loadObjects and hasObjects reports false.
        mObjects = objects;
    }

    /**
     * For each view, detaches it from the hierarchy, clears its delegate and owner so it can no
     * longer call back, releases it, and unlinks it from its object. The section view list is
     * dropped as well, so later lookups skip the old views.
     */
    private void destroyObjects() {
        for (PapyrusObject object: BKArrayList.safeArray(mObjects)) {
            PapyrusObjectView objectView = (PapyrusObjectView) object.getView();
            if (objectView != null) {
                objectView.removeFromSuperview();
                objectView.setDelegate(null);
                objectView.setOwner(null);
                objectView.release();
            }
            object.setView(null);
        }

        mSectionViews = null;
        mObjects = null;
    }

    /**
     * One helper is reused for every object and reset before each. mObjects must not be null here.
     */
    private void loadObjects() {
        PapyrusPageObjectHelper objectHelper = new PapyrusPageObjectHelper(mPage);
        for (PapyrusObject object: mObjects) {
            // Objects whose type starts with "sbml:" (indexOf returns 0 only for that prefix) get
            // no view here. Every other object is loaded.
            if (object.getType().indexOf("sbml:") != 0) {
                objectHelper.resetWithObject(object);
                loadObjectWithHelper(object, objectHelper);
            }
        }
    }

    /**
     * Section views are also recorded in mSectionViews, where the lookup, form and validation
     * methods search them. The view is stored on the object before addView, and it is activated at
     * once if the objects are already active.
     */
    private void loadObjectWithHelper(PapyrusObject object, PapyrusObjectHelper objectHelper) {
        PapyrusObjectView objectView = createViewForObject(object, objectHelper);
        if (objectView != null) {
            if (objectView instanceof PapyrusSectionView) {
                if (mSectionViews == null) {
                    mSectionViews = new ArrayList<>();
                }
                mSectionViews.add((PapyrusSectionView) objectView);
            }

            object.setView(objectView);
            addView(objectView);

            if (mObjectsActivated) {
                objectView.activate();
            }
        }
    }

    private void cancelLoading() {
        // Moves the signature away from the value taken at the last load, so queued page
        // deliveries and deferred loadObjects calls compare unequal and do nothing.
        mLoadSignature = Integer.MAX_VALUE - 1;
    }

    /**
     * Within each group, the random objects' views trade positions. Each original object's view is
     * moved to the frame of the object at the same index in a randomly ordered copy. For example,
     * for A, B, C with shuffled order C, A, B, A moves to C's frame, B to A's, and C to B's.
     */
    private void shuffleRandomObjects() {
        ArrayList<String> groups = enumerateGroups();
        for (String group: groups) {
            // Get objects and shuffled objects.
            ArrayList<PapyrusObject> originalObjects = getRandomObjectsForGroup(group);
            ArrayList<PapyrusObject> shuffledObjects = BKArrayList.getArrayBySortingRandomly(originalObjects);

            // Apply the shuffled positions.
            for (int i = 0; i < originalObjects.size(); i++) {
                PapyrusObject originalObject = originalObjects.get(i);
                PapyrusObject shuffledObject = shuffledObjects.get(i);
                setFrame(originalObject.getView(), shuffledObject.getFrame());
            }
        }
    }

    /**
     * The delegate gets the first chance to supply a view. The built-in view is used only when
     * there is no delegate or it returns null, and the result can still be null.
     */
    private PapyrusObjectView createViewForObject(PapyrusObject object, PapyrusObjectHelper objectHelper) {
        PapyrusObjectView objectView = null;

        // Ask the delegate to create a view for the object.
        if (mDelegate != null) {
            objectView = mDelegate.sbmlViewCreateViewForObject(this, object, objectHelper);
        }

        // If the delegate didn't return a view, create a view for the object.
        if (objectView == null) {
            objectView = createViewForStockObject(object, this, objectHelper);
        }

        return objectView;
    }

    private BKViewController getRootViewController() {
        // With no delegate, the global root view controller is used.
        return mDelegate != null ? mDelegate.getRootViewControllerForSbmlView(this) : BKViewController.getRootViewController();
    }

    private PapyrusResourceLoader getResourceLoader() {
        // The resource loader comes from the delegate first, then from the loaded page, and
        // otherwise a new empty loader is created on every call.
        return mDelegate != null
                ? mDelegate.getResourceLoaderForSbmlView(this)
                : mPage != null ? mPage.getResourceLoader() : new PapyrusResourceLoader();
    }

    /**
     * Saves the clicked style's current highlight-color, then sets it to the style's active-color,
     * or "#ddd" when none is defined. clearHighlightForLink must follow, because it uses the saved
     * value to undo this change.
     */
    private void highlightLink() {
        String activeColor = mPage.getValueForProperty("active-color", mClickedStyle);
        if (activeColor == null) {
            activeColor = "#ddd";
        }
        mClickedStyleHighlightColor = mPage.getValueForProperty("highlight-color", mClickedStyle);
        mPage.setValueForProperty(activeColor, "highlight-color", mClickedStyle);

        invalidate();
    }

    /**
     * Puts back the saved highlight colour, or removes the property when the style had none before
     * highlighting, leaving the page's styles as they were.
     */
    private void clearHighlightForLink() {
        if (mClickedStyleHighlightColor != null) {
            mPage.setValueForProperty(mClickedStyleHighlightColor, "highlight-color", mClickedStyle);
            mClickedStyleHighlightColor = null;
        } else {
            mPage.removeProperty("highlight-color", mClickedStyle);
        }

        invalidate();
    }

    /**
     * Copies the hidden identifiers into an array for the renderer. The result is null until a
     * section has been hidden.
     */
    private String[] getHiddenSections() {
        return mHiddenSectionIdentifiers != null ? mHiddenSectionIdentifiers.toArray(new String[0]) : null;
    }

    private void performActionForProperty(String property, String clickedStyle, Point clickedLocation) {
        // Any input control holding the responder role gives it up before the action fires.
        PapyrusInputControl.resignResponderControl();

        // An action passes its value and page-aware parameters to the delegate. A link is reported
        // as the action "link", with its value placed in a data dictionary under "url".
        if (property.equals("action")) {
            // Get the active action.
            final String action = mPage.getValueForProperty("action", clickedStyle);
            PapyrusPageActionParams handlerParams = new PapyrusPageActionParams(mPage, clickedStyle);
            if (mDelegate != null) {
                mDelegate.sbmlViewDidFireAction(this, action, handlerParams);
            }
        } else if (property.equals("link")) {
            final String url = mPage.getValueForProperty("link", clickedStyle);
            HashMap<String, Object> dataDict = new HashMap<String, Object>() {{
                put("url", url);
            }};
            PapyrusDataActionParams handerParams = new PapyrusDataActionParams(dataDict);
            if (mDelegate != null) {
                mDelegate.sbmlViewDidFireAction(this, "link", handerParams);
            }
        }
    }

    /**
     * Target-action handler wired in createViewForStockObject. It reports the button together with
     * the object it belongs to.
     */
    public void buttonPressed(PapyrusInputControl control) {
        if (mDelegate != null) {
            mDelegate.sbmlViewDidPressButton(this, (PapyrusButton) control, control.getObject());
        }
    }

    /**
     * Check box handler. The affected objects are chosen by getObjectsForInputControl.
     */
    public void checkBoxPressed(PapyrusInputControl control) {
        ArrayList<PapyrusObject> objects = getObjectsForInputControl(control);
        if (mDelegate != null) {
            mDelegate.sbmlViewDidPressCheckBox(this, (PapyrusCheckBox) control, objects);
        }
    }

    /**
     * Handler for input controls other than buttons and check boxes.
     */
    public void stateChanged(PapyrusInputControl control) {
        if (mDelegate != null) {
            mDelegate.sbmlViewDidChangeStateForControl(this, control, control.getObject());
        }
    }

    /**
     * Finds a section by key type and identifier in the document. When only a section is loaded,
     * the result is rejected if it is neither that section, its ancestor, nor its descendant. It
     * is also rejected when a section view covers it, being the same section or an ancestor,
     * because that view then handles it. Null therefore covers both "not found" and "handled
     * elsewhere".
     */
    private Section getSectionForIdentifier(String identifier, String type) {
        Document document = null;
        if (mPage != null) {
            document = mPage.getImpl().getDocument();
        }
        Section formSectionNode = null;
        if (document != null) {
            formSectionNode = document.findSectionForKey(type, identifier);
        }
        if (formSectionNode != null) {
            if (mSectionNode != null) {
                // Check if this section is in the loaded section range.
                if (!mSectionNode.equals(formSectionNode) &&
                    !mSectionNode.isAncestorOf(formSectionNode) &&
                    !formSectionNode.isAncestorOf(mSectionNode)) {
                    return null;
                }
            }
            for (PapyrusSectionView sectionView: BKArrayList.safeArray(mSectionViews)) {
                Section sectionNode = sectionView.getSectionNode();
                if (sectionNode != null) {
                    // Skip sections covered by a section view.
                    if (sectionNode.equals(formSectionNode) || sectionNode.isAncestorOf(formSectionNode)) {
                        return null;
                    }
                }
            }
        }
        return formSectionNode;
    }

    private ArrayList<PapyrusObject> getObjectsForInputControl(PapyrusInputControl control) {
        // A pair id takes priority over a group. With neither, the result holds only the control's
        // own object.
        String sourcePairId = control.valueForProperty("pair", null);

        if (sourcePairId != null) {
            return getObjectsForPair(sourcePairId);
        }

        String sourceGroupId = control.valueForProperty("group", null);
        return sourceGroupId != null ? getObjectsForGroup(sourceGroupId) :
                BKArrayList.getArrayWithObjects(new PapyrusObject[]{control.getObject()});
    }

    /**
     * Without a delegate, the operation is dropped and never runs.
     */
    private void addOperation(Runnable task) {
        if (mDelegate != null) {
            mDelegate.sbmlViewAddOperation(this, task);
        }
    }

    // PageRenderer.Delegate

    @Override
    public void fillRect(PageRenderer renderer, RectDrawable drawable) {
        // This and the other drawing callbacks are called by SbmlViewRenderer during drawPage or
        // drawPageForRect, while mCanvas has a canvas bound.
        mCanvas.fillRect(drawable);
    }

    @Override
    public void drawText(PageRenderer renderer, TextDrawable drawable) {
        mCanvas.drawText(drawable);
    }

    @Override
    public void drawImage(PageRenderer renderer, ImageDrawable drawable) {
        // Looks in the resource loader's cache first, then loads the image and caches it under the
        // same name. An image that cannot be loaded is skipped without an error.
        PapyrusResourceLoader resourceLoader = getResourceLoader();

        PapyrusImage image = resourceLoader.cachedImageNamed(drawable.name);
        if (image == null) {
            image = resourceLoader.loadImageNamed(drawable.name);
            if (image != null) {
                resourceLoader.cacheImageForName(image, drawable.name);
            }
        }

        if (image != null) {
            mCanvas.drawImage(drawable, image);
        }
    }

    @Override
    public void drawBorder(PageRenderer renderer, BorderDrawable drawable) {
        mCanvas.drawBorder(drawable);
    }

    @Override
    public void drawLines(PageRenderer renderer, LinesDrawable drawable) {
        mCanvas.drawLines(drawable);
    }

    // PapyrusObjectView.Delegate

    @Override
    public BKViewController getRootViewControllerForObjectView(PapyrusObjectView objectView) {
        // Object views share this view's root view controller, resource loader and input handler
        // through the methods below.
        return getRootViewController();
    }

    @Override
    public PapyrusResourceLoader getResourceLoaderForObjectView(PapyrusObjectView objectView) {
        return getResourceLoader();
    }

    @Override
    public PapyrusInputHandler getInputHandlerForObjectView(PapyrusObjectView objectView) {
        return getInputHandler();
    }

    @Override
    public boolean objectViewIsInLandscape(PapyrusObjectView objectView) {
        // Without a delegate, object views are told the view is in portrait.
        return mDelegate != null ? mDelegate.sbmlViewIsInLandscape(this) : false;
    }

    @Override
    public HashMap<String, String> getEnvironmentForObjectView(PapyrusObjectView objectView) {
        return mDelegate != null ? mDelegate.getEnvironmentForSbmlView(this) : null;
    }

    @Override
    public PapyrusObjectView objectViewCreateViewForObject(PapyrusObjectView objectView, PapyrusObject object, PapyrusObjectHelper objectHelper) {
        // Unlike createViewForObject, there is no built-in fallback here: without a delegate, a
        // nested object gets a null view.
        return mDelegate != null ? mDelegate.sbmlViewCreateViewForObject(this, object, objectHelper) : null;
    }

    @Override
    public int getCurrentPageForObjectView(PapyrusObjectView objectView) {
        // Always the first page.
        return 0;
    }

    @Override
    public void objectViewAddOperation(PapyrusObjectView objectView, Runnable task) {
        addOperation(task);
    }

    @Override
    public void objectViewLoadSectionForIdentifier(PapyrusObjectView objectView, String identifier, PapyrusSbmlScrollView sbmlView) {
        // Nested SBML scroll views load their section from this view's current page.
        sbmlView.loadSectionForIdentifier(identifier, mPage);
    }

    @Override
    public PapyrusObjectView objectViewGetObjectViewForIdentifier(PapyrusObjectView objectView, String identifier) {
        // The delegate's lookup takes precedence, possibly covering more than this view. The local
        // search runs only when no delegate is set.
        return mDelegate != null ? mDelegate.sbmlViewGetObjectViewForIdentifier(this, identifier) : getObjectViewForIdentifier(identifier);
    }

    @Override
    public ArrayList<PapyrusObjectView> objectViewGetObjectViewsForGroup(PapyrusObjectView objectView, String group) {
        return mDelegate != null ? mDelegate.sbmlViewGetObjectViewsForGroup(this, group) : getObjectViewsForGroup(group);
    }

    @Override
    public ArrayList<PapyrusObjectView> objectViewGetObjectViewsForOwner(PapyrusObjectView objectView, String owner) {
        return mDelegate != null ? mDelegate.sbmlViewGetObjectViewsForOwner(this, owner) : getObjectViewsForOwner(owner);
    }

    @Override
    public PapyrusInputMark objectViewGetInputMarkForIdentifier(PapyrusObjectView objectView, String identifier) {
        return mDelegate != null ? mDelegate.sbmlViewGetInputMarkForIdentifier(this, identifier) : null;
    }

    @Override
    public PapyrusInputMark objectViewGetInputMarkForObject(PapyrusObjectView objectView, PapyrusObject object) {
        return mDelegate != null ? mDelegate.sbmlViewGetInputMarkForObject(this, object) : null;
    }

    @Override
    public void objectViewShowSectionForIdentifier(PapyrusObjectView objectView, String identifier) {
        // Lets an object view hide or show page sections. Both paths redraw.
        showSectionForIdentifier(identifier);
    }

    @Override
    public void objectViewHideSectionForIdentifier(PapyrusObjectView objectView, String identifier) {
        hideSectionForIdentifier(identifier);
    }

    @Override
    public void objectViewDidFireAction(PapyrusObjectView objectView, String action, PapyrusActionParams handerParams) {
        if (mDelegate != null) {
            mDelegate.sbmlViewDidFireAction(this, action, handerParams);
        }
    }

    @Override
    public void objectViewDidRequestToPerformScript(PapyrusObjectView objectView, String script, String formIdentifier) {
        if (mDelegate != null) {
            mDelegate.sbmlViewDidRequestToPerformScript(this, script, formIdentifier);
        }
    }

    @Override
    public void objectViewDidPressButton(PapyrusObjectView objectView, PapyrusButton button, PapyrusObject object) {
        if (mDelegate != null) {
            mDelegate.sbmlViewDidPressButton(this, button, object);
        }
    }

    @Override
    public void objectViewDidPressCheckBox(PapyrusObjectView objectView, PapyrusCheckBox button, ArrayList<PapyrusObject> objects) {
        if (mDelegate != null) {
            mDelegate.sbmlViewDidPressCheckBox(this, button, objects);
        }
    }

    @Override
    public void objectViewDidChangeStateForControl(PapyrusObjectView objectView, PapyrusInputControl control, PapyrusObject object) {
        if (mDelegate != null) {
            mDelegate.sbmlViewDidChangeStateForControl(this, control, object);
        }
    }

    @Override
    public void objectViewDidTapWithGestureRecognizer(PapyrusObjectView objectView, GestureRecognizer gestureRecognizer) {
    }

    @Override
    public void objectViewDidPinchWithGestureRecognizer(PapyrusObjectView objectView, GestureRecognizer gestureRecognizer) {
    }

    @Override
    public String objectViewGetModifierForProperty(PapyrusObjectView objectView, String name) {
        return null;
    }

    @Override
    public void objectViewWillBeginScrolling(PapyrusObjectView objectView) {
    }

    @Override
    public void objectViewDidEndScrolling(PapyrusObjectView objectView) {
    }

    // Extended Delegate

    @Override
    public ViewGroup getFullscreenViewForObjectView(PapyrusObjectView objectView) {
        return mDelegate != null ? mDelegate.getFullscreenViewForSbmlView(this) : null;
    }

    @Override
    public boolean objectViewCanMaximizeContent(PapyrusObjectView objectView) {
        // Object views are always allowed to maximize their content.
        return true;
    }

    @Override
    public void objectViewWillMaximizeContent(PapyrusObjectView objectView) {
        if (mDelegate != null) {
            mDelegate.sbmlViewWillMaximizeContentInObjectView(this, objectView);
        }
    }

    @Override
    public void objectViewDidRestoreContent(PapyrusObjectView objectView) {
        if (mDelegate != null) {
            mDelegate.sbmlViewDidRestoreContentInObjectView(this, objectView);
        }
    }

    @Override
    public void objectViewDidRequestToSaveState(PapyrusObjectView objectView) {
        if (mDelegate != null) {
            mDelegate.sbmlViewDidRequestToSaveStateForObjectView(this, objectView);
        }
    }

    @Override
    public void objectViewDidRequestToRestoreState(PapyrusObjectView objectView) {
        if (mDelegate != null) {
            mDelegate.sbmlViewDidRequestToRestoreStateForObjectView(this, objectView);
        }
    }

    @Override
    public void objectViewDidRequestToBringToTopmost(PapyrusObjectView objectView) {
        if (mDelegate != null) {
            mDelegate.sbmlViewDidRequestToBringObjectViewToTopmost(this, objectView);
        }
    }

    @Override
    public void objectViewDidRequestToFreezeWithMessage(PapyrusObjectView objectView, String message) {
        if (mDelegate != null) {
            mDelegate.sbmlViewDidRequestToFreezeWithMessage(this, message);
        }
    }

    @Override
    public void objectViewDidRequestToUnfreeze(PapyrusObjectView objectView) {
        if (mDelegate != null) {
            mDelegate.sbmlViewDidRequestToRequestToUnfreeze(this);
        }
    }

    // PapyrusInputHandler.Delegate

    @Override
    public ArrayList<PapyrusObject> inputHandlerGetObjectsForGroup(PapyrusInputHandler handler, String group) {
        // The input handler resolves groups and pairs through this view's own lookups, not through
        // the delegate.
        return getObjectsForGroup(group);
    }

    @Override
    public ArrayList<PapyrusObject> inputHandlerGetObjectsForPair(PapyrusInputHandler handler, String pair) {
        return getObjectsForPair(pair);
    }

    @Override
    public void inputHandlerDidAnswerForObjects(PapyrusInputHandler handler, ArrayList<PapyrusObject> sourceObjects, boolean correct) {
        if (mDelegate != null) {
            mDelegate.sbmlViewDidAnswerForObjects(this, sourceObjects, correct);
        }
    }

    @Override
    public void inputHandlerDidPairForObjects(PapyrusInputHandler handler, ArrayList<PapyrusObject> sourceObjects) {
        if (mDelegate != null) {
            mDelegate.sbmlViewDidPairForObjects(this, sourceObjects);
        }
    }

    @Override
    public void inputHandlerDidFailToPairForObjects(PapyrusInputHandler handler, ArrayList<PapyrusObject> sourceObjects) {
        if (mDelegate != null) {
            mDelegate.sbmlViewDidFailToPairForObjects(this, sourceObjects);
        }
    }

    // BKView Methods

    @Override
    public void touchesBegan(MotionEvent touch) {
        // Records the style under the touch, checking for an action before a link, and highlights
        // it. mClickedStyle stays null when the touch hits neither or no page is loaded.
        super.touchesBegan(touch);

        if (mPage != null) {
            Point clickedLocation = getLocationInView(touch, this);

            mClickedStyle = mPage.getStyleForProperty("action", clickedLocation);
            if (mClickedStyle != null) {
                highlightLink();
                return;
            }

            mClickedStyle = mPage.getStyleForProperty("link", clickedLocation);
            if (mClickedStyle != null) {
                highlightLink();
                return;
            }
        }
    }

    @Override
    public void touchesEnded(MotionEvent touch) {
        super.touchesEnded(touch);

        String clickedStyle;

        if (mClickedStyle != null) {
            Point clickedLocation = getLocationInView(touch, this);

            clickedStyle = mPage.getStyleForProperty("action", clickedLocation);
            if (clickedStyle != null && clickedStyle.equals(mClickedStyle)) {
                performActionForProperty("action", clickedStyle, clickedLocation);
            } else {
                clickedStyle = mPage.getStyleForProperty("link", clickedLocation);
                if (clickedStyle != null && clickedStyle.equals(mClickedStyle)) {
                    performActionForProperty("link", clickedStyle, clickedLocation);
                }
            }

            clearHighlightForLink();
            mClickedStyle = null;
        }
    }

    @Override
    public void touchesCancelled(MotionEvent touch) {
        super.touchesCancelled(touch);

        if (mClickedStyle != null) {
            clearHighlightForLink();
            mClickedStyle = null;
        }
    }

    @Override
    public void release() {
        super.release();

        for (PapyrusObject object: BKArrayList.safeArray(mObjects)) {
            PapyrusObjectView objectView = (PapyrusObjectView) object.getView();
            if (objectView != null) {
                objectView.release();
            }
        }
    }

    // Fields

    private class SbmlViewRenderer extends PageRenderer {
        public SbmlViewRenderer(PageRenderer.Delegate delegate, String theme) {
            super(delegate);
            PapyrusThemeData themeData = PapyrusThemeData.getSharedData();
            setDefaultTextColor(themeData.getTextColorForTheme(theme));
        }
    }

    private Delegate mDelegate;
    private Renderer mRenderer;
    /**
     * Drawing target for the renderer callbacks. It holds an Android canvas only while drawPage or
     * drawPageForRect is running.
     */
    private PapyrusCanvas mCanvas;

    private String mTheme;
    /**
     * 0x0 means the view's bounds are used at compile time.
     */
    private Size mPageSize;
    private float mFontSize;
    private float mFontScale;
    private boolean mUsesBackgroundLoading;
    /**
     * Identifies the latest load. Main-thread work posted by a load runs only while this value is
     * unchanged.
     */
    protected int mLoadSignature;

    private PapyrusPage mPage;
    /**
     * The loaded section, or null for a full page. It limits which form sections this view
     * resolves itself.
     */
    protected Section mSectionNode;
    protected Drawable mPageBackgroundColor;
    /**
     * True for section loads; makes buildObjects keep objects whose display is none.
     */
    protected boolean mPartialPage;
    /**
     * Null until a page with objects is built, and after destroyObjects.
     */
    protected ArrayList<PapyrusObject> mObjects;
    /**
     * Section object views created for the current page, searched first by every lookup.
     */
    protected ArrayList<PapyrusSectionView> mSectionViews;
    /**
     * Set by activateObjects and cleared by deactivateObjects. Views created while it is set are
     * activated immediately.
     */
    protected boolean mObjectsActivated;
    protected PapyrusInputHandler mInputHandler;
    /**
     * Section identifiers left out when drawing. Created lazily and cleared on every load.
     */
    protected HashSet<String> mHiddenSectionIdentifiers;
    /**
     * Style under the current touch, from press to release or cancel.
     */
    protected String mClickedStyle;
    /**
     * highlight-color the clicked style had before highlighting, or null if it had none.
     */
    protected String mClickedStyleHighlightColor;
}
