/*
 * Popup that hosts an SBML scroll view for a page and acts as that view's delegate. It is built
 * from a tablet or phone XML layout, whose tagged subviews are bound in onInflateView, or in code
 * when no attributes are given; initSubviews then makes the popup the SBML view's delegate.
 * Content loads wait for the first layoutSubviews pass through a single pending Runnable. Queries
 * are answered from the owner page's book and its containing book view, and button, check box,
 * control and operation events go to that book view as if the owner page raised them.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKButton;
import net.jalsavo.papyrus.basekit.BKLabel;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BKViewController;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.sbml.Rect;

public class PapyrusSbmlPopupView extends PapyrusBookPopupView implements PapyrusSbmlView.Delegate {
    protected PapyrusSbmlScrollView mSbmlView;

    public interface Delegate extends PapyrusBookPopupView.Delegate {
    }

    /**
     * Chooses the layout by device class and sets the owner before returning. The cast assumes the
     * layout's root is a PapyrusSbmlPopupView, and the owner must be set before any load, since
     * loadSectionForIdentifier and most delegate answers go through getOwner().
     */
    public static PapyrusSbmlPopupView loadFromXmlWithOwner(PapyrusPageView pageView) {
        PapyrusSbmlPopupView popupView = null;
        if (BaseKit.isTablet()) {
            popupView = (PapyrusSbmlPopupView)BaseKit.loadFromXml("sbmlpopupview_tablet");
        } else {
            popupView = (PapyrusSbmlPopupView)BaseKit.loadFromXml("sbmlpopupview_phone");
        }
        popupView.setOwner(pageView);
        return popupView;
    }

    public PapyrusSbmlPopupView(Context context) {
        super(context);
    }

    public PapyrusSbmlPopupView(Context context, Rect frame) {
        super(context, frame);
    }

    public PapyrusSbmlPopupView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PapyrusSbmlPopupView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onCreateView(AttributeSet attrs) {
        super.onCreateView(attrs);

        // A null attrs means the view is created in code rather than inflated, so the subviews
        // that the tag lookups in onInflateView would otherwise supply are constructed here.
        if (attrs == null) {
            mSbmlView = new PapyrusSbmlScrollView(getContext());
            mContentView = new BKView(getContext());
            mTitleBar = new BKView(getContext());
            mTitleLabel = new BKLabel(getContext());
            mCloseButton = new BKButton(getContext());
        }
    }

    @Override
    protected void onInflateView() {
        super.onInflateView();

        mSbmlView = (PapyrusSbmlScrollView)findViewWithTag("sbmlView", PapyrusSbmlScrollView.class);
        mContentView = (BKView)findViewWithTag("contentView", BKView.class);
        mTitleBar = (BKView)findViewWithTag("titleBar", BKView.class);
        mTitleLabel = (BKLabel)findViewWithTag("titleLabel", BKLabel.class);
        mCloseButton = (BKButton)findViewWithTag("closeButton", BKButton.class);
        // The action is given as a method name string, so the target method must keep the name
        // closeButtonPressed.
        mCloseButton.addTargetWithAction(this, "closeButtonPressed");
    }

    @Override
    protected void initAttributes() {
        super.initAttributes();
        enableGlobalLayout();
    }

    @Override
    protected void initSubviews() {
        super.initSubviews();
        // mSbmlView must already be set by onCreateView or onInflateView at this point; from here
        // on the SBML view's queries and events arrive at the delegate methods below.
        mSbmlView.setDelegate(this);
    }

    @Override
    protected void layoutSubviews() {
        super.layoutSubviews();
        // Runs the one deferred load queued by performBlockWhenLayoutDone and clears it so later
        // layout passes do not repeat it; setting mLayoutDone then makes later loads run at once.
        if (mLayoutHandler != null) {
            mLayoutHandler.run();
            mLayoutHandler = null;
        }
        mLayoutDone = true;
    }

    public void setDelegate(PapyrusSbmlPopupView.Delegate delegate) {
        super.setDelegate(delegate);
    }

    public PapyrusSbmlPopupView.Delegate getDelegate() {
        return (PapyrusSbmlPopupView.Delegate)super.getDelegate();
    }

    public void setSbmlView(PapyrusSbmlScrollView sbmlView) {
        // Only swaps the reference; unlike initSubviews it does not make this popup the new view's
        // delegate.
        mSbmlView = sbmlView;
    }

    public PapyrusSbmlScrollView getSbmlView() {
        return mSbmlView;
    }

    public void loadContentOfFileNamed(final String fileName, final HashMap<String,String> environment, final HashMap<String,String> formValues) {
        // Deferred so the SBML view loads only after a layout pass; before the first one, this
        // replaces any load already pending.
        performBlockWhenLayoutDone(new Runnable() {
            @Override
            public void run() {
                mSbmlView.loadContentsOfFileNamed(fileName, environment, formValues);
            }
        });
    }

    public void loadSectionForIdentifier(final String sectionIdentifier) {
        performBlockWhenLayoutDone(new Runnable() {
            @Override
            public void run() {
                // getOwner() is read when the block runs, not when it is queued, so the owner's
                // book at that time is used.
                mSbmlView.loadSectionForIdentifier(sectionIdentifier, getOwner().getBook());
            }
        });
    }

    @Override
    protected void didActivate() {
        super.didActivate();
        // Activation and deactivation are passed on so the objects in the SBML content follow the
        // popup's activation state.
        mSbmlView.activateObjects();
    }

    @Override
    protected void didDeactivate() {
        super.didDeactivate();
        mSbmlView.deactivateObjects();
    }

    @Override
    protected void applyTheme(String theme, PapyrusBook.Orientation orientation) {
        super.applyTheme(theme, orientation);
        mSbmlView.setTheme(theme);
    }

    /////////////////////////////////////////////////////////////////////////////////////////
    // For Layout handling
    private boolean mLayoutDone;
    /**
     * Holds at most one pending block; mLayoutDone is set to true in layoutSubviews and never
     * reset in this class.
     */
    private Runnable mLayoutHandler;

    /**
     * Runs the block now once layout has happened, otherwise stores it for layoutSubviews. Only
     * the latest block is kept: calling loadContentOfFileNamed and then loadSectionForIdentifier
     * before the first layout leaves just the section load to run.
     */
    protected void performBlockWhenLayoutDone(Runnable block) {
        if (mLayoutDone) {
            block.run();
        } else {
            mLayoutHandler = block;
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////
    // Delegate for PapyrusSbmlView
    @Override
    public BKViewController getRootViewControllerForSbmlView(PapyrusSbmlView sbmlView) {
        return BKViewController.getRootViewController();
    }

    @Override
    public PapyrusResourceLoader getResourceLoaderForSbmlView(PapyrusSbmlView sbmlView) {
        // Resources come from the owner page's book, so an owner must be set.
        return getOwner().getBook().getResourceLoader();
    }

    @Override
    public PapyrusInputHandler getInputHandlerForSbmlView(PapyrusSbmlView sbmlView) {
        // Null when the owner page is not inside a book view; the SBML view then gets no input
        // handler.
        PapyrusBookView bookView = getOwner().getContainingBookView();
        return (bookView != null) ? bookView.getInputHandler() : null;
    }

    @Override
    public boolean sbmlViewIsInLandscape(PapyrusSbmlView sbmlView) {
        // The popup always reports portrait to its content, whatever the device orientation.
        return false;
    }

    @Override
    public HashMap<String, String> getEnvironmentForSbmlView(PapyrusSbmlView sbmlView) {
        return null;
    }

    @Override
    public PapyrusObjectView sbmlViewCreateViewForObject(PapyrusSbmlView sbmlView, PapyrusObject object, PapyrusObjectHelper helper) {
        // Objects are built as stock views with this popup passed as their delegate, rather than
        // asking another delegate to create them.
        return sbmlView.createViewForStockObject(object, this, helper);
    }

    @Override
    public void sbmlViewDidFinishLoading(PapyrusSbmlView sbmlView) {
    }

    @Override
    public PapyrusObjectView sbmlViewGetObjectViewForIdentifier(PapyrusSbmlView sbmlView, String identifier) {
        // Lookups go to the popup's own mSbmlView, not to the sbmlView argument; the group and
        // owner lookups below do the same.
        return mSbmlView.getObjectViewForIdentifier(identifier);
    }

    @Override
    public ArrayList<PapyrusObjectView> sbmlViewGetObjectViewsForGroup(PapyrusSbmlView sbmlView, String groupIdentifier) {
        return mSbmlView.getObjectViewsForGroup(groupIdentifier);
    }

    @Override
    public ArrayList<PapyrusObjectView> sbmlViewGetObjectViewsForOwner(PapyrusSbmlView sbmlView, String ownerName) {
        return mSbmlView.getObjectViewsForOwner(ownerName);
    }

    @Override
    public PapyrusInputMark sbmlViewGetInputMarkForIdentifier(PapyrusSbmlView sbmlView, String markIdentifier) {
        // Input marks come from the owner's book, so answers in the popup use the same marks as
        // the page.
        return getOwner().getBook().getInputMarkForIdentifier(markIdentifier);
    }

    @Override
    public PapyrusInputMark sbmlViewGetInputMarkForObject(PapyrusSbmlView sbmlView, PapyrusObject object) {
        return getOwner().getBook().getInputMarkForObject(object);
    }

    @Override
    public void sbmlViewDidFireAction(PapyrusSbmlView sbmlView, String actionIdentifier, PapyrusActionParams params) {
    }

    @Override
    public void sbmlViewDidRequestToPerformScript(PapyrusSbmlView sbmlView, String scriptName, String scriptParam) {
    }

    @Override
    public void sbmlViewDidPressButton(PapyrusSbmlView sbmlView, PapyrusButton button, PapyrusObject object) {
        PapyrusBookView bookView = getOwner().getContainingBookView();
        if (bookView != null) {
            // Reported to the book view as if the owner page itself pressed the button, so
            // page-level handling also covers popup content. Nothing happens if the owner is
            // outside a book view; the check box and control events below follow the same path.
            bookView.pageViewDidPressButton(getOwner(), button, object);
        }
    }

    @Override
    public void sbmlViewDidPressCheckBox(PapyrusSbmlView sbmlView, PapyrusCheckBox checkBox, ArrayList<PapyrusObject> objects) {
        PapyrusBookView bookView = getOwner().getContainingBookView();
        if (bookView != null) {
            bookView.pageViewDidPressCheckBox(getOwner(), checkBox, objects);
        }
    }

    @Override
    public void sbmlViewDidChangeStateForControl(PapyrusSbmlView sbmlView, PapyrusInputControl control, PapyrusObject object) {
        PapyrusBookView bookView = getOwner().getContainingBookView();
        if (bookView != null) {
            bookView.pageViewDidChangeStateForControl(getOwner(), control, object);
        }
    }

    @Override
    public void sbmlViewDidAnswerForObjects(PapyrusSbmlView sbmlView, ArrayList<PapyrusObject> objects, boolean correct) {
    }

    @Override
    public void sbmlViewDidPairForObjects(PapyrusSbmlView sbmlView, ArrayList<PapyrusObject> objects) {
    }

    @Override
    public void sbmlViewDidFailToPairForObjects(PapyrusSbmlView sbmlView, ArrayList<PapyrusObject> objects) {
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
        // Operations are queued on the book view; without one the operation is dropped and never
        // run.
        PapyrusBookView bookView = getOwner().getContainingBookView();
        if (bookView != null) {
            bookView.addOperation(operation);
        }
    }
}
