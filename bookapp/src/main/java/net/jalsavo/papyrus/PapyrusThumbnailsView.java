/*
 * A horizontal strip of table-of-contents thumbnails for a book. `reloadContents` filters the
 * book's TOC sections, keeping only those inside the current episode when one is set, and the
 * result feeds a single-row `BKTileView` through the data-source methods. Each tile shows either a
 * stored TOC image or an `PapyrusSbmlView` rendered from the section, and this view also acts as
 * that SbmlView's delegate. Tapping a tile marks it selected and reports the section's location to
 * the `Delegate`. Call `setBook` before `setTheme` or `setOrientation`, since both reload contents
 * from the book.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKDevice;
import net.jalsavo.papyrus.basekit.BKScrollViewBase;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BKTileView;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BKViewController;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusThumbnailsView extends BKView implements BKTileView.DataSource, BKTileView.Delegate, PapyrusSbmlView.Delegate {

    private PapyrusBook             mBook;
    private String                  mTheme;
    private PapyrusBook.Orientation mOrientation;
    private String                  mEpisode;
    private BKTileView              mTileView;
    private boolean                 mShowsScrollIndicator;
    private ArrayList<PapyrusTocSection> mTocSections;
    private Delegate                mDelegate;
    private int                     mCurrentPage;
    private long                    mLocation;

    /**
     * Inflates the tablet or phone book-view layout and returns the first direct child that is a
     * `PapyrusThumbnailsView`, or null if none is found; deeper descendants are not searched.
     */
    public static PapyrusThumbnailsView loadFromXml() {
        BKView bookView = BaseKit.isTablet() ? (BKView)BaseKit.loadFromXml("bookview_controller_tablet") : (BKView)BaseKit.loadFromXml("bookview_controller_phone");

        for (int i = 0; i < bookView.getChildCount(); i++) {
            View subView = bookView.getChildAt(i);

            if (subView instanceof PapyrusThumbnailsView) {
                return (PapyrusThumbnailsView)subView;
            }
        }

        return null;
    }

    public PapyrusThumbnailsView(Context context) {
        super(context);
    }

    public PapyrusThumbnailsView(Context context, Rect frame) {
        super(context, frame);
    }

    public PapyrusThumbnailsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PapyrusThumbnailsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    protected void onInflateView() {
        super.onInflateView();

        // Picks up a tile view declared in the layout by its "tileView" tag, so `initSubviews`
        // only builds one when the layout has none.
        mTileView = (BKTileView)this.findViewWithTag("tileView", BKTileView.class);
    }

    protected void initSubviews() {
        super.initSubviews();

        // Only a tile view created here is given this object as delegate and data source; the
        // layout settings below apply to whichever tile view is present.
        if (mTileView == null) {
            mTileView = new BKTileView(getContext(), getBounds());
            // flexible width and height
            mTileView.setAutoresizingMask(BKViewAutoresizingFlexibleSize);
            mTileView.setDelegate(this);
            mTileView.setDataSource(this);
            this.addView(mTileView);
        }

        // One row, so tiles are laid out side by side and scroll horizontally.
        mTileView.setNumberOfRows(1);
        mTileView.setTileSize(getThumbnailSize());
        mTileView.setTileSpacing(getThumbnailSpacing());
        mTileView.setHeaderSpacing(getThumbnailMarginTop());
    }

    /**
     * Receives the two user actions this view reports: a request to close and the chosen
     * thumbnail's location.
     */
    public interface Delegate {
        void thumbnailsViewDidRequestToClose(PapyrusThumbnailsView thumbnailsView);
        void thumbnailsViewDidSelectItemOfLocation(PapyrusThumbnailsView thumbnailsView, long location);
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public Delegate getDelegate() {
        return mDelegate;
    }

    public void setTileView(BKTileView tileView) {
        mTileView = tileView;
    }

    public BKTileView getTileView() {
        return mTileView;
    }

    public void setBook(PapyrusBook book) {
        mBook = book;
    }

    public PapyrusBook getBook() {
        return mBook;
    }

    public void setEpisode(String episode) {
        mEpisode = episode;
    }

    public String getEpisode() {
        return mEpisode;
    }

    /**
     * Clears the highlight on every visible cell, then highlights the target cell if it is
     * currently loaded. Storing the page in `mCurrentPage` lets cells built later come out
     * selected in `tileViewGetCellForTileAtIndex`. The strip then scrolls without animation so the
     * tile is centred.
     */
    public void setCurrentPage(int page) {
        BKTileView.IndexPath indexPath = new BKTileView.IndexPath(0, page);
        PapyrusThumbnailsViewCell cell = (PapyrusThumbnailsViewCell)mTileView.getCellForTileAtIndexPath(indexPath);

        for (View view : mTileView.getVisibleCells()) {
            PapyrusThumbnailsViewCell thumbnailsViewCell = (PapyrusThumbnailsViewCell)view;
            thumbnailsViewCell.setSelected(false);
        }

        if (cell != null) {
            cell.setSelected(true);
        }

        mCurrentPage = page;

        mTileView.scrollTileAtIndexPathToCenter(indexPath, false);
    }

    public int getCurrentPage() {
        return mCurrentPage;
    }

    public void setShowsScrollIndicator(boolean flag) {
        mTileView.setShowsScrollIndicator(flag);
    }

    public boolean showsScrollIndicator() {
        return mTileView.showsScrollIndicator();
    }

    /**
     * Pushes the orientation into the book before re-theming, because `sbmlViewIsInLandscape`
     * reads the book's orientation rather than `mOrientation`.
     */
    public void setOrientation(PapyrusBook.Orientation orientation) {
        mOrientation = orientation;

        mBook.setOrientation(mOrientation);

        this.applyTheme(mTheme, mOrientation);
    }

    public void setTheme(String theme) {
        mTheme = theme;

        this.applyTheme(mTheme, mOrientation);
    }

    /**
     * With no episode, or no episode section found for the identifier, every TOC section is kept.
     * Otherwise only sections whose location lies in that episode are kept; for example, an
     * episode covering locations 10–20 keeps a section at 15 and drops one at 25. Tile indices
     * then refer to positions in this filtered list, not the book's full list.
     */
    public void reloadContents() {
        PapyrusEpisodeSection episodeSection = mEpisode != null ? mBook.getEpisodeSectionForIdentifier(mEpisode) : null;
        ArrayList<PapyrusTocSection> tocSections = new ArrayList<>();

        for (int i = 0; i < mBook.getNumberOfTocSections(); i++) {
            PapyrusTocSection tocSection = mBook.getTocSectionAtIndex(i);

            if (episodeSection != null) {
                if (!episodeSection.containsLocation(tocSection.getLocation())) {
                    continue;
                }
            }

            tocSections.add(tocSection);
        }

        mTocSections = tocSections;

        mTileView.reloadData();
    }

    protected void applyTheme(String theme, PapyrusBook.Orientation orientation) {
        // Fills the background with theme menu colour 1, the same colour the cells use for their
        // selected state, then rebuilds the tiles so new cells pick up the theme.
        this.setBackgroundColor(PapyrusThemeData.getSharedData().getMenuColorForTheme(1, theme));

        this.reloadContents();
    }

    /**
     * A section value ending in jpg or png (any case, e.g. "Cover.PNG") is first looked up as a
     * stored TOC image. If that lookup is skipped or returns null, the section is rendered as an
     * SbmlView sized to one tile. When the SbmlView also fails to load, null is returned and the
     * cell shows no content.
     */
    public Object getTocDataForCellAtIndex(int index) {
        PapyrusTocSection tocSection = mTocSections.get(index);
        Object tocData = null;

        String pathExtension = BKString.getPathExtension(tocSection.getValue()).toLowerCase();

        if (pathExtension.equals("jpg") || pathExtension.equals("png")) {
            tocData = mBook.getTocImageNamed(tocSection.getValue());
        }

        if (tocData == null) {
            PapyrusSbmlView thumbnailView = new PapyrusSbmlView(getContext(), new Rect(mTileView.getTileSize()));
            // flexible width and height
            thumbnailView.setAutoresizingMask(BKViewAutoresizingFlexibleSize);
            thumbnailView.setBackgroundColor(Color.TRANSPARENT);
            thumbnailView.setDelegate(this);

            String identifier = tocSection.getIdentifier();

            // Shrinks the rendered view to its content only after the section has loaded.
            if (thumbnailView.loadSectionForIdentifier(identifier, mBook, "toc")) {
                thumbnailView.sizeToFit();
                tocData = thumbnailView;
            }
        }

        return tocData;
    }

    public long getLocationAtIndex(int index) {
        PapyrusTocSection tocSection = mTocSections.get(index);

        return tocSection.getLocation();
    }

    /**
     * Hidden TOC sections are shown as dimmed preview tiles.
     */
    public boolean isPreviewCellAtIndex(int index) {
        PapyrusTocSection tocSection = mTocSections.get(index);

        return tocSection.isHidden();
    }

    /**
     * Height is fixed per device class and width follows the screen aspect ratio. For example, a
     * phone height of 120 px with a ratio of 0.75 gives a width of 90 px.
     */
    protected Size getThumbnailSize() {
        float height = BaseKit.isTablet() ? DisplayUtils.DP2PX(192) : DisplayUtils.DP2PX(80);
        float width = height * BKDevice.getCurrentDevice().getScreenAspectRatio();

        return new Size(width, height);
    }

    protected float getThumbnailSpacing() {
        return BaseKit.isTablet() ? DisplayUtils.DP2PX(20) : DisplayUtils.DP2PX(10);
    }

    protected float getThumbnailMarginTop() {
        return DisplayUtils.DP2PX(10);
    }

    /**
     * Expects a delegate to be set before the close button can be pressed.
     */
    public void closeButtonPressed(View sender) {
        mDelegate.thumbnailsViewDidRequestToClose(this);
    }

    /**
     * Counts the list built by `reloadContents`, which must have run before the tile view asks.
     */
    @Override
    public int getNumberOfTilesInTileView(BKTileView tileView) {
        return mTocSections.size();
    }

    @Override
    public View tileViewGetCellForTileAtIndex(BKTileView tileView, int index) {
        PapyrusThumbnailsViewCell cell = new PapyrusThumbnailsViewCell(getContext(), new Rect(mTileView.getTileSize()));
        cell.setTocData(this.getTocDataForCellAtIndex(index));
        cell.setPreview(this.isPreviewCellAtIndex(index));
        cell.setSelected(index == mCurrentPage ? true : false);
        cell.setTheme(mTheme);
        cell.setOrientation(mOrientation);

        return cell;
    }

    @Override
    public View getViewForHeaderInTileView(BKTileView tileView) {
        return null;
    }

    @Override
    public View getViewForFooterInTileView(BKTileView tileView) {
        return null;
    }

    @Override
    public View getHiddenViewForHeaderInTileView(BKTileView tileView) {
        return null;
    }

    @Override
    public View getHiddenViewForFooterInTileView(BKTileView tileView) {
        return null;
    }

    @Override
    public void tileViewWillDisplayCellAtIndexPath(BKTileView tileView, BKTileView.IndexPath indexPath) {

    }

    @Override
    public void tileViewDidLoadCellAtIndexPath(BKTileView tileView, BKTileView.IndexPath indexPath) {

    }

    @Override
    public void tileViewWillUnloadCellAtIndexPath(BKTileView tileView, BKTileView.IndexPath indexPath) {

    }

    @Override
    public boolean tileViewCanDisplayCellAtIndexPath(BKTileView tileView, BKTileView.IndexPath indexPath) {
        return true;
    }

    @Override
    public void scrollViewDidScroll(BKScrollViewBase scrollView) {

    }

    @Override
    public void scrollViewWillBeginDragging(BKScrollViewBase scrollView) {

    }

    @Override
    public void scrollViewDidEndDragging(BKScrollViewBase scrollView, boolean decelerate) {

    }

    @Override
    public void scrollViewWillBeginDeceleration(BKScrollViewBase scrollView) {

    }

    @Override
    public void scrollViewDidEndDecelerating(BKScrollViewBase scrollView) {

    }

    @Override
    public void scrollViewDidEndScrollingAnimation(BKScrollViewBase scrollView) {

    }

    @Override
    public View getViewForZoomingInScrollView(BKScrollViewBase scrollView) {
        return null;
    }

    @Override
    public void scrollViewDidZoom(BKScrollViewBase scrollView) {

    }

    @Override
    public void scrollViewWillBeginZooming(BKScrollViewBase scrollView, View view) {

    }

    @Override
    public void scrollViewDidEndZooming(BKScrollViewBase scrollView, View view, float scale) {

    }

    @Override
    public void tileViewDidSelectCellAtIndexPath(BKTileView tileView, BKTileView.IndexPath indexPath) {
        PapyrusThumbnailsViewCell seletectedCell = (PapyrusThumbnailsViewCell)mTileView.getCellForTileAtIndexPath(indexPath);
        long location = this.getLocationAtIndex(indexPath.column);

        if (this.isPreviewCellAtIndex(indexPath.column)) {
            location = 2147483646L;
        }

        for (View view : mTileView.getVisibleCells()) {
            if (view instanceof PapyrusThumbnailsViewCell) {
                view.setSelected(false);
            }
        }

        seletectedCell.setSelected(true);

        // The delegate is optional here; with none set, the selection only changes the highlight.
        if (mDelegate != null) {
            mDelegate.thumbnailsViewDidSelectItemOfLocation(this, location);
        }
    }

    @Override
    public void tileViewDidLongPressCellAtIndexPath(BKTileView tileView, BKTileView.IndexPath indexPath) {

    }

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
        return null;
    }

    @Override
    public boolean sbmlViewIsInLandscape(PapyrusSbmlView sbmlView) {
        return mBook.getOrientation() == PapyrusBook.Orientation.LANDSCAPE ? true : false;
    }

    @Override
    public HashMap<String, String> getEnvironmentForSbmlView(PapyrusSbmlView sbmlView) {
        return null;
    }

    @Override
    public PapyrusObjectView sbmlViewCreateViewForObject(PapyrusSbmlView sbmlView, PapyrusObject object, PapyrusObjectHelper objectHelper) {
        return null;
    }

    @Override
    public void sbmlViewDidFinishLoading(PapyrusSbmlView sbmlView) {

    }

    @Override
    public PapyrusObjectView sbmlViewGetObjectViewForIdentifier(PapyrusSbmlView sbmlView, String identifier) {
        return null;
    }

    @Override
    public ArrayList<PapyrusObjectView> sbmlViewGetObjectViewsForGroup(PapyrusSbmlView sbmlView, String identifier) {
        return null;
    }

    @Override
    public ArrayList<PapyrusObjectView> sbmlViewGetObjectViewsForOwner(PapyrusSbmlView sbmlView, String identifier) {
        return null;
    }

    @Override
    public PapyrusInputMark sbmlViewGetInputMarkForIdentifier(PapyrusSbmlView sbmlView, String identifier) {
        return null;
    }

    @Override
    public PapyrusInputMark sbmlViewGetInputMarkForObject(PapyrusSbmlView sbmlView, PapyrusObject sbmlObject) {
        return null;
    }

    @Override
    public void sbmlViewDidFireAction(PapyrusSbmlView sbmlView, String instruction, PapyrusActionParams params) {

    }

    @Override
    public void sbmlViewDidRequestToPerformScript(PapyrusSbmlView sbmlView, String script, String side) {

    }

    @Override
    public void sbmlViewDidPressButton(PapyrusSbmlView sbmlView, PapyrusButton button, PapyrusObject sbmlObject) {

    }

    @Override
    public void sbmlViewDidPressCheckBox(PapyrusSbmlView sbmlView, PapyrusCheckBox checkBox, ArrayList<PapyrusObject> group) {

    }

    @Override
    public void sbmlViewDidChangeStateForControl(PapyrusSbmlView sbmlView, PapyrusInputControl control, PapyrusObject sbmlObject) {

    }

    @Override
    public void sbmlViewDidAnswerForObjects(PapyrusSbmlView sbmlView, ArrayList<PapyrusObject> sbmlObjects, boolean flag) {

    }

    @Override
    public void sbmlViewDidPairForObjects(PapyrusSbmlView sbmlView, ArrayList<PapyrusObject> sbmlObjects) {

    }

    @Override
    public void sbmlViewDidFailToPairForObjects(PapyrusSbmlView sbmlView, ArrayList<PapyrusObject> sbmlObjects) {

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
}
