/*
 * Shows one footnote in a scrolling, transparent SBML view that fills this view's bounds, and acts
 * as that view's delegate. setNoteIdentifier loads the footnote section for the identifier from
 * the book. Callbacks about actions, buttons, check boxes and control state are passed to the book
 * view that contains the owning page, and input marks are read from the owner's book. Several
 * delegate callbacks dereference the owner, so setOwner should be called before the content can
 * fire events. Most other callbacks are no-ops or return null.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BKViewController;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusFootnoteView extends BKView implements PapyrusSbmlView.Delegate {

    private PapyrusBook mBook;
    /**
     * The page this footnote belongs to. Input handling, mark lookup and event forwarding all go
     * through it.
     */
    private PapyrusPageView mOwner;
    protected PapyrusSbmlScrollView mSbmlView;
    private String mNoteIdentifier;

    /**
     * The book is kept for loading sections and supplying the resource loader. The identifier is
     * set separately.
     */
    public PapyrusFootnoteView(Context context, Rect frame, PapyrusBook book) {
        super(context, frame);
        mBook = book;
    }

    @Override
    protected void initAttributes() {
        super.initAttributes();
        this.setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    protected void initSubviews() {
        super.initSubviews();
        // Built from the current bounds, with a flexible width and height mask so it follows later
        // resizes of this view.
        mSbmlView = new PapyrusSbmlScrollView(getContext(), getBounds());
        // flexible width | flexible height
        mSbmlView.setAutoresizingMask(BKViewAutoresizingFlexibleSize);
        mSbmlView.setBackgroundColor(Color.TRANSPARENT);
        // Registers this view as the delegate, so the callbacks below answer the SBML view's
        // requests.
        mSbmlView.setDelegate(this);
        addView(mSbmlView);
    }

    /**
     * Loads only when both the book and the identifier are non-null. Passing null stores it but
     * leaves the loaded content in place.
     */
    public void setNoteIdentifier(String noteIdentifier) {
        mNoteIdentifier = noteIdentifier;
        if (mBook != null && mNoteIdentifier != null) {
            mSbmlView.loadSectionForIdentifier(mNoteIdentifier, mBook, "footnote");
        }
    }

    public Size getContentSize() {
        return mSbmlView.getContentSize();
    }

    public void activateObjects() {
        mSbmlView.activateObjects();
    }

    public void deactivateObjects() {
        mSbmlView.deactivateObjects();
    }

    /**
     * The background takes the theme's menu colour at index 0, while the content is themed by name
     * through the SBML view.
     */
    public void setTheme(PapyrusPageView.PapyrusPageViewTheme theme) {
        PapyrusThemeData themeData = PapyrusThemeData.getSharedData();
        String themeName = PapyrusPageView.getNameForTheme(theme);
        setBackgroundColor(themeData.getMenuColorForTheme(0, themeName));
        mSbmlView.setTheme(themeName);
    }

    public void setOwner(PapyrusPageView atOwner) {
        mOwner = atOwner;
    }

    public PapyrusPageView getOwner() {
        return mOwner;
    }

    // Delegate methods.
    @Override
    public BKViewController getRootViewControllerForSbmlView(PapyrusSbmlView sbmlView) {
        return BKViewController.getRootViewController();
    }

    @Override
    public PapyrusResourceLoader getResourceLoaderForSbmlView(PapyrusSbmlView sbmlView) {
        return mBook.getResourceLoader();
    }

    @Override
    public PapyrusInputHandler getInputHandlerForSbmlView(PapyrusSbmlView sbmlView) {
        // Null when the owning page is not inside a book view, leaving the SBML view without an
        // input handler.
        PapyrusBookView bookView = mOwner.getContainingBookView();
        return bookView != null ? bookView.getInputHandler() : null;
    }

    @Override
    public boolean sbmlViewIsInLandscape(PapyrusSbmlView sbmlView) {
        // Footnote content is always laid out as portrait, whatever the device orientation.
        return false;
    }

    /**
     * Supplies no environment variables to the loaded content.
     */
    @Override
    public HashMap<String, String> getEnvironmentForSbmlView(PapyrusSbmlView sbmlView) {
        return null;
    }

    @Override
    public PapyrusObjectView sbmlViewCreateViewForObject(PapyrusSbmlView sbmlView, PapyrusObject object, PapyrusObjectHelper objectHelper) {
        // Only stock object views are created, with this view as their delegate.
        return sbmlView.createViewForStockObject(object, this, objectHelper);
    }

    @Override
    public void sbmlViewDidFinishLoading(PapyrusSbmlView sbmlView) {

    }

    @Override
    public PapyrusObjectView sbmlViewGetObjectViewForIdentifier(PapyrusSbmlView sbmlView, String identifier) {
        return null;
    }

    @Override
    public ArrayList<PapyrusObjectView> sbmlViewGetObjectViewsForGroup(PapyrusSbmlView sbmlView, String group) {
        return null;
    }

    @Override
    public ArrayList<PapyrusObjectView> sbmlViewGetObjectViewsForOwner(PapyrusSbmlView sbmlView, String owner) {
        return null;
    }

    @Override
    public PapyrusInputMark sbmlViewGetInputMarkForIdentifier(PapyrusSbmlView sbmlView, String identifier) {
        // Reads marks from the owner's book rather than mBook, so the owner must be set even when
        // mBook is present.
        return mOwner.getBook().getInputMarkForIdentifier(identifier);
    }

    @Override
    public PapyrusInputMark sbmlViewGetInputMarkForObject(PapyrusSbmlView sbmlView, PapyrusObject object) {
        return mOwner.getBook().getInputMarkForObject(object);
    }

    @Override
    public void sbmlViewDidFireAction(PapyrusSbmlView sbmlView, String action, PapyrusActionParams params) {
        PapyrusPageView pageView = getOwner();
        PapyrusBookView bookView = getOwner().getContainingBookView();
        // The dispatcher reports the owning page and this footnote's frame as the action's origin.
        PapyrusActionDispatcher dispatcher = new PapyrusActionDispatcher();
        dispatcher.setView(pageView);
        dispatcher.setRect(getFrame());
        // When the page is not in a book view, the action is dropped silently.
        if (bookView != null)
            bookView.getDelegate().bookViewDidFireAction(bookView, action, dispatcher, params);
    }

    @Override
    public void sbmlViewDidRequestToPerformScript(PapyrusSbmlView sbmlView, String script, String formIdentifier) {

    }

    @Override
    public void sbmlViewDidPressButton(PapyrusSbmlView sbmlView, PapyrusButton button, PapyrusObject container) {
        // Reported to the book view as if the owning page had pressed the button.
        PapyrusBookView bookView = getOwner().getContainingBookView();
        if (bookView != null)
            bookView.pageViewDidPressButton(getOwner(), button, container);
    }

    @Override
    public void sbmlViewDidPressCheckBox(PapyrusSbmlView sbmlView, PapyrusCheckBox checkBox, ArrayList<PapyrusObject> allCheckBoxes) {
        PapyrusBookView bookView = getOwner().getContainingBookView();
        if (bookView != null)
            bookView.pageViewDidPressCheckBox(getOwner(), checkBox, allCheckBoxes);
    }

    @Override
    public void sbmlViewDidChangeStateForControl(PapyrusSbmlView sbmlView, PapyrusInputControl inputControl, PapyrusObject container) {
        PapyrusBookView bookView = getOwner().getContainingBookView();
        if (bookView != null)
            bookView.pageViewDidChangeStateForControl(getOwner(), inputControl, container);
    }

    @Override
    public void sbmlViewDidAnswerForObjects(PapyrusSbmlView sbmlView, ArrayList<PapyrusObject> connectedObjects, boolean isCorrect) {

    }

    @Override
    public void sbmlViewDidPairForObjects(PapyrusSbmlView sbmlView, ArrayList<PapyrusObject> connectedObjects) {

    }

    @Override
    public void sbmlViewDidFailToPairForObjects(PapyrusSbmlView sbmlView, ArrayList<PapyrusObject> connectedObjects) {

    }

    @Override
    public ViewGroup getFullscreenViewForSbmlView(PapyrusSbmlView sbmlView) {
        return null;
    }

    @Override
    public void sbmlViewWillMaximizeContentInObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView objectView) {

    }

    @Override
    public void sbmlViewDidRestoreContentInObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView objectView) {

    }

    @Override
    public void sbmlViewDidRequestToSaveStateForObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView objectView) {

    }

    @Override
    public void sbmlViewDidRequestToRestoreStateForObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView objectView) {

    }

    @Override
    public void sbmlViewDidRequestToBringObjectViewToTopmost(PapyrusSbmlView sbmlView, PapyrusObjectView objectView) {

    }

    @Override
    public void sbmlViewDidRequestToFreezeWithMessage(PapyrusSbmlView sbmlView, String message) {

    }

    @Override
    public void sbmlViewDidRequestToRequestToUnfreeze(PapyrusSbmlView sbmlView) {

    }

    @Override
    public void sbmlViewAddOperation(PapyrusSbmlView sbmlView, Runnable operation) {

    }

    /**
     * Releases this view first and then the SBML view it created in initSubviews.
     */
    @Override
    public void release() {
        super.release();
        mSbmlView.release();
    }
}
