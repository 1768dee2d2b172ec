/*
 * Shows a scrollable grid of tiles inside a private BKScrollView and creates each tile's view only
 * when it scrolls into range. One of the row and column counts fixes the grid's width or height,
 * and the other (left at zero) is derived from the data source's tile count. Headers, footers and
 * scrolling then extend along that derived axis. mCellArray keeps one slot per tile in linear
 * index order, holding null until the data source supplies a view, and mDividerArray does the same
 * for divider images. reloadData must run once a data source is set. After that, layoutSubviews
 * and the scroll callbacks repeat the same pass: load dividers, then load or unload tiles, then
 * send will-display for cells that became visible.
 */
package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;

import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Side;
import net.jalsavo.papyrus.sbml.Size;

/**
 * Acts as its own scroll view's delegate so scrolling drives tile loading, then forwards every
 * scroll event to mDelegate, whose interface extends the same scroll delegate.
 */
public class BKTileView extends BKView implements BKScrollView.Delegate {

    //---------------------------------------------------------------------------------------------
    // Structs
    //

    public static class IndexPath {
        /**
         * Grid position of a tile; getTileIndexForRowAndColumn and getIndexPathForTileAtIndex
         * convert between it and the linear tile index.
         */
        public int row;
        public int column;
        public IndexPath(int row, int column) {
            this.row = row;
            this.column = column;
        }
    }

    //---------------------------------------------------------------------------------------------
    // Delegate
    //

    public interface Delegate extends BKScrollView.Delegate {
        /**
         * Sent from loadTileForRowAndColumn after the new cell is in its slot and in the scroll
         * view, so getCellForTileAtIndexPath already returns it.
         */
        void tileViewDidLoadCellAtIndexPath(BKTileView tileView, IndexPath atIndexPath);
        /**
         * Sent from appearVisibleTiles at most once per load, because the cell leaves
         * mCellsToAppear when it is sent.
         */
        void tileViewWillDisplayCellAtIndexPath(BKTileView tileView, IndexPath atIndexPath);
        /**
         * Returning false keeps the cell pending in mCellsToAppear, so will-display is asked again
         * on the next scroll or layout pass.
         */
        boolean tileViewCanDisplayCellAtIndexPath(BKTileView tileView, IndexPath atIndexPath);
        /**
         * Sent while the cell is still attached and still in its slot, just before it is removed
         * and released.
         */
        void tileViewWillUnloadCellAtIndexPath(BKTileView tileView, IndexPath atIndexPath);
        /**
         * Sent from touchesEnded after a single tap that began on a loaded cell.
         */
        void tileViewDidSelectCellAtIndexPath(BKTileView tileView, IndexPath atIndexPath);
        /**
         * Sent once per long press, when the recognizer enters its Begin state over a tile.
         */
        void tileViewDidLongPressCellAtIndexPath(BKTileView tileView, IndexPath atIndexPath);
    }

    //---------------------------------------------------------------------------------------------
    // DataSource
    //

    public interface DataSource {
        /**
         * Read only by buildCellArray during reloadData; the insert and delete methods change the
         * slot count without asking again, so the data source must already agree with them.
         */
        int getNumberOfTilesInTileView(BKTileView tileView);
        /**
         * Receives the linear tile index and is called each time an empty slot enters the loaded
         * range, so the same index can be requested many times as the user scrolls back and forth.
         */
        View tileViewGetCellForTileAtIndex(BKTileView tileView, int tileIndex);
        /**
         * May return null for no header; a returned view is added to the scroll view and later
         * removed and released by the next reloadData.
         */
        View getViewForHeaderInTileView(BKTileView tileView);
        View getViewForFooterInTileView(BKTileView tileView);
        /**
         * The hidden views sit just outside the tile content along the scrolling axis (see
         * layoutHiddenHeaderView and layoutHiddenFooterView).
         */
        View getHiddenViewForHeaderInTileView(BKTileView tileView);
        View getHiddenViewForFooterInTileView(BKTileView tileView);
    }

    //---------------------------------------------------------------------------------------------
    // Members
    //

    protected BKScrollView mScrollView;
    /**
     * One slot per tile in linear index order, null while that tile's view is not loaded; its size
     * is the tile count.
     */
    protected ArrayList<View> mCellArray;
    /**
     * One slot per divider (a row divider when rows are derived, a column divider when columns are
     * derived), null while unloaded.
     */
    protected ArrayList<View> mDividerArray;
    /**
     * Loaded dividers with the most recently loaded first, so the last entry is the divider
     * highest in the scroll view's child order.
     */
    protected ArrayList<View> mVisibleDividers;
    /**
     * Loaded cells that have not yet received tileViewWillDisplayCellAtIndexPath; null until
     * reloadData builds it.
     */
    protected ArrayList<View> mCellsToAppear;
    /**
     * Cell under the finger between touchesBegan and touchesEnded or touchesCancelled.
     */
    protected View mTouchedCell;

    /**
     * Header and footer are placed before and after the tiles along the derived axis and count
     * toward the scroll content size.
     */
    private View mHeaderView;
    private View mFooterView;
    /**
     * Hidden header and footer lie just beyond the start and end of the tiles and are not added to
     * the content size.
     */
    private View mHiddenHeaderView;
    private View mHiddenFooterView;

    /**
     * Zero means the count follows from the tile count and the other dimension; the header, footer
     * and content growth then run along this axis.
     */
    private int mNumberOfColumns;
    private int mNumberOfRows;

    /**
     * Tile size actually used for layout, derived from mOriginTileSize by recalcTileSize.
     */
    private Size mTileSize;
    /**
     * Size requested through setTileSize; a zero width or height asks recalcTileSize to fit tiles
     * to the view's bounds on that axis.
     */
    protected Size mOriginTileSize;
    /**
     * Extent of the tiles plus margins only; updateContentSize adds header and footer before
     * handing it to the scroll view.
     */
    protected Size mContentSize;
    private Size mDividerSize;

    private boolean mHeaderFloating;
    private boolean mFooterFloating;
    /**
     * Added to the header or footer extent even when no header or footer view exists (see
     * getHeaderWidth).
     */
    private float mHeaderSpacing;
    private float mFooterSpacing;

    private float mTileSpacing;
    private Side mMargin;
    private Drawable mDividerImage;
    private BKGeometry.BKGravity mDividerGravity;

    /**
     * When true, cells and dividers that leave the visible range stay loaded instead of being
     * unloaded.
     */
    private boolean mKeepsOffscreenTiles;
    /**
     * When false, cells keep their own width and height and only their position is set (see
     * getTileFrameForRowAndColumn).
     */
    private boolean mAutoresizesCells;
    /**
     * When true, loadVisibleTiles treats the whole grid as visible, so every tile is loaded
     * regardless of scroll position.
     */
    private boolean mEagerLoading;
    /**
     * True from the start of dragging until deceleration or a scrolling animation ends.
     */
    private boolean mScrolling;
    private boolean mEditing;

    private DataSource mDataSource;
    private Delegate mDelegate;
    private long mCellAnimationDelay;

    //---------------------------------------------------------------------------------------------
    // Public Methods
    //

    public BKTileView(Context context) {
        super(context);
    }

    public BKTileView(Context context, Rect frame) {
        super(context, frame);
    }

    public BKTileView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BKTileView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onCreateView(AttributeSet attrs) {
        // Empty lists from the start let layout passes that run before reloadData find zero tiles
        // and zero divider slots and do nothing.
        super.onCreateView(attrs);
        mDividerArray = new ArrayList<>();
        mCellArray = new ArrayList<>();
        // Android plays view sound effects only for views that have this flag set.
        setSoundEffectsEnabled(true);
    }

    @Override
    protected void initAttributes() {
        super.initAttributes();

        // Zero tile sizes make recalcTileSize fit tiles to the bounds until a size is set.
        mContentSize = new Size(0, 0);
        mMargin = new Side(0, 0, 0 ,0);
        mTileSize = new Size(0, 0);
        mOriginTileSize = new Size(0, 0);
        mDividerSize = new Size(0, 0);
        mCellAnimationDelay = 100;
        mAutoresizesCells = true;

        // Registered during attribute setup so long presses work before any data is loaded.
        this.initLongPressRecognizer();
    }

    @Override
    protected void initSubviews() {
        super.initSubviews();

        // The scroll view fills this view and resizes with it; the tile view itself stays fixed
        // while the scroll view's content moves.
        mScrollView = new BKScrollView(this.getContext(), this.getBounds());
        mScrollView.setAutoresizingMask(BKViewAutoresizingFlexibleSize);
        mScrollView.setBackgroundColor(Color.TRANSPARENT);
        mScrollView.setDelegate(this);
        this.addView(mScrollView);
    }

    private void initLongPressRecognizer() {
        LongPressGestureRecognizer pressRecognizer = new LongPressGestureRecognizer();
        // The action is looked up by name, so it must match the public method
        // didLongPressWithGestureRecognizer; renaming either one disconnects the gesture.
        pressRecognizer.addTargetWithAction(this, "didLongPressWithGestureRecognizer");
        this.addGestureRecognizer(pressRecognizer);
    }

    @Override
    protected void layoutSubviews() {
        // The order matters: tile size depends on the new bounds, content size on tile size, the
        // visible ranges on both, and dividers load before tiles so new cells can be inserted just
        // above the topmost divider.
        super.layoutSubviews();
        this.recalcTileSize();
        this.recalcContentSize();
        this.updateContentSize();
        this.loadVisibleDividers();
        this.loadVisibleTiles();
        this.appearVisibleTiles();
    }

    @Override
    public Size getSizeThatFits() {
        float w = this.getBounds().width;
        float h = this.getBounds().height;

        if (mNumberOfColumns > 0) {
            w = mTileSize.width * mNumberOfColumns + mTileSpacing * (mNumberOfColumns - 1);
            w = mMargin.left + w + mMargin.right;
        }

        if (mNumberOfRows > 0) {
            h = mTileSize.height * mNumberOfRows + mTileSpacing * (mNumberOfRows - 1);
            h = mMargin.top + h + mMargin.bottom;
        }

        return new Size(w, h);
    }

    public void setDataSource(DataSource dataSource) {
        mDataSource = dataSource;
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public void setNumberOfRows(int numberOfRows) {
        mNumberOfRows = numberOfRows;
    }

    public int getNumberOfRows() {
        return mNumberOfRows;
    }

    public void setNumberOfColumns(int numberOfColumns) {
        mNumberOfColumns = numberOfColumns;
    }

    public int getNumberOfColumns() {
        return mNumberOfColumns;
    }

    public void setTileSize(Size tileSize) {
        // The request is kept apart from mTileSize so a zero component keeps meaning fit-to-bounds
        // on each later recalculation.
        mOriginTileSize = tileSize;
        this.recalcTileSize();
    }

    public Size getTileSize() {
        return mTileSize;
    }

    public void setTileSpacing(float tileSpacing) {
        mTileSpacing = tileSpacing;
    }

    public float getTileSpacing() {
        return mTileSpacing;
    }

    public void setHeaderSpacing(float headerSpacing) {
        mHeaderSpacing = headerSpacing;
    }

    public float getHeaderSpacing() {
        return mHeaderSpacing;
    }

    public void setFooterSpacing(float footerSpacing) {
        mFooterSpacing = footerSpacing;
    }

    public float getFooterSpacing() {
        return mFooterSpacing;
    }

    public void setMargin(Side margin) {
        mMargin = margin;
    }

    public Side getMargin() {
        return mMargin;
    }

    public void setDividerImage(Drawable dividerImage) {
        mDividerImage = dividerImage;
    }

    public Drawable getDividerImage() {
        return mDividerImage;
    }

    public void setDividerGravity(BKGeometry.BKGravity dividerGravity) {
        mDividerGravity = dividerGravity;
    }

    public BKGeometry.BKGravity getDividerGravity() {
        return mDividerGravity;
    }

    public void setDividerSize(Size dividerSize) {
        mDividerSize = dividerSize;
    }

    public Size getDividerSize() {
        return mDividerSize;
    }

    public void setEagerLoading(boolean eagerLoading) {
        mEagerLoading = eagerLoading;
    }

    public boolean isEagerLoading() {
        return mEagerLoading;
    }

    public void setHeaderFloating(boolean headerFloating) {
        mHeaderFloating = headerFloating;
    }

    public boolean isHeaderFloating() {
        return mHeaderFloating;
    }

    public void setFooterFloating(boolean footerFloating) {
        mFooterFloating = footerFloating;
    }

    public boolean isFooterFloating() {
        return mFooterFloating;
    }

    public void setKeepsOffscreenTiles(boolean keepsOffscreenTiles) {
        mKeepsOffscreenTiles = keepsOffscreenTiles;
    }

    public boolean keepsOffScreenTiles() {
        return mKeepsOffscreenTiles;
    }

    public void setCellAnimationDelay(long cellAnimationDelay) {
        mCellAnimationDelay = cellAnimationDelay;
    }

    public long getCellAnimationDelay() {
        return mCellAnimationDelay;
    }

    public boolean isScrolling() {
        return mScrolling;
    }

    public void reloadData() {
        // mCellArray exists from onCreateView on, so this teardown runs on every reload;
        // unloadAppearedTiles sends unload callbacks before the slots are discarded.
        if (mCellArray != null) {
            this.unloadAppearedTiles();
            this.destroyCellArray();
            this.destroyDividerArray();
        }

        // The header loads before recalcTileSize because fitted tile sizes subtract the header
        // extent along the derived axis.
        this.buildCellArray();
        this.loadHeaderView();
        this.recalcTileSize();

        // The divider count depends on the tile size, and the footer position on the content size,
        // so both follow recalcTileSize.
        this.buildDividerArray();
        this.recalcContentSize();

        this.loadFooterView();
        this.loadHiddenHeaderView();
        this.loadHiddenFooterView();

        // The scroll content size can only be set once header and footer views are known, because
        // their extents are added to it.
        this.updateContentSize();

        this.loadVisibleDividers();
        this.loadVisibleTiles();
        this.appearVisibleTiles();
    }

    /**
     * Moves existing cells and loads newly visible ones without asking the data source again for
     * already loaded slots.
     */
    public void updateLayout() {
        this.resizeDividerArray();
        this.recalcContentSize();
        this.updateContentSize();
        this.layoutTilesAnimated(false);
        this.layoutHeaderView();
        this.layoutFooterView();
        this.layoutFooterView();
        this.layoutHiddenFooterView();
        this.loadVisibleDividers();
        this.loadVisibleTiles();
        this.appearVisibleTiles();
    }

    public Size getContentSize() {
        return mScrollView.getContentSize();
    }

    public void setContentOffset(Point contentOffset) {
        mScrollView.setContentOffset(contentOffset);
    }

    public void setContentOffset(Point contentOffset, boolean animated) {
        mScrollView.setContentOffset(contentOffset, animated);
    }

    public Point getContentOffset() {
        return mScrollView.getContentOffset();
    }

    public void setScrollEnabled(boolean scrollEnabled) {
        mScrollView.setScrollEnabled(scrollEnabled);
    }

    public boolean isScrollEnabled() {
        return mScrollView.isScrollEnabled();
    }

    public void setPagingEnabled(boolean pagingEnabled) {
        mScrollView.setPagingEnabled(pagingEnabled);
    }

    public boolean isPagingEnabled() {
        return mScrollView.isPagingEnabled();
    }

    public void setShowsScrollIndicator(boolean showsScrollIndicator) {
        mScrollView.setShowsHorizontalScrollIndicator(showsScrollIndicator);
        mScrollView.setShowsVerticalScrollIndicator(showsScrollIndicator);
    }

    /**
     * Reports only the horizontal flag; the setter writes both flags, so they agree unless the
     * scroll view is changed directly.
     */
    public boolean showsScrollIndicator() {
        return mScrollView.showsHorizontalScrollIndicator();
    }

    @Override
    public void setScrollsToTop(boolean scrollsToTop) {
        mScrollView.setScrollsToTop(scrollsToTop);
    }

    @Override
    public boolean scrollsToTop() {
        return mScrollView.scrollsToTop();
    }

    public void setBounces(boolean bounces) {
        mScrollView.setBounces(bounces);
    }

    public boolean bounces() {
        return mScrollView.bounces();
    }

    public void setAlwaysBounceHorizontal(boolean alwaysBounceHorizontal) {
        mScrollView.setAlwaysBounceHorizontal(alwaysBounceHorizontal);
    }

    public boolean alwaysBounceHorizontal() {
        return mScrollView.alwaysBounceHorizontal();
    }

    public void setAlwaysBounceVertical(boolean alwaysBounceVertical) {
        mScrollView.setAlwaysBounceVertical(alwaysBounceVertical);
    }

    public boolean alwaysBounceVertical() {
        return mScrollView.alwaysBounceVertical();
    }

    /**
     * The new view is not added to the scroll view here. updateHeaderView adds it at once, while
     * reloadData keeps it only when no data source is set, because a data source's header replaces
     * it.
     */
    public void setHeaderView(View headerView) {
        if (mHeaderView != null) {
            mScrollView.removeView(mHeaderView);
            mHeaderView = null;
        }

        mHeaderView = headerView;
    }

    public View getHeaderView() {
        return mHeaderView;
    }

    public void setFooterView(View footerView) {
        if (mFooterView != null) {
            mScrollView.removeView(mFooterView);
            mFooterView = null;
        }

        mFooterView = footerView;
    }

    public View getFooterView() {
        return mFooterView;
    }

    /**
     * Counts slots, loaded or not, so it is zero before reloadData and follows inserts and
     * deletes.
     */
    public int getNumberOfTiles() {
        return (mCellArray != null ? mCellArray.size() : 0);
    }

    /**
     * Returns every loaded cell in tile index order, which includes offscreen cells when offscreen
     * tiles are kept or loading is eager.
     */
    public ArrayList<View> getVisibleCells() {
        ArrayList<View> visibleCells = new ArrayList<View>();

        for (View cell : BKArrayList.safeArray(mCellArray)) {
            if (cell != null) {
                visibleCells.add(cell);
            }
        }

        return visibleCells;
    }

    /**
     * Applies to cells loaded now; cells loaded later get the flag in loadTileForRowAndColumn.
     */
    public void setEditing(boolean editing) {
        mEditing = editing;
        for (View cell : this.getVisibleCells()) {
            if (cell instanceof BKTileViewCell) {
                ((BKTileViewCell)cell).setEditing(mEditing);
            }
        }
    }

    public boolean isEditing() {
        return mEditing;
    }

    /**
     * Adds an empty slot at index (0 to the tile count), shifting later tiles by one. Example with
     * 2 columns: the tile at index 2, at row 1 column 0, becomes index 3 at row 1 column 1 and is
     * moved there by layoutTilesAnimated. The new slot loads if it is in the visible range.
     */
    public void insertTileAtIndex(int index, boolean animated) {
        mCellArray.add(index, null);

        this.resizeDividerArray();
        this.recalcContentSize();
        this.updateContentSize();
        this.layoutTilesAnimated(animated);
        this.layoutFooterView();
        this.layoutHiddenFooterView();
        this.loadVisibleDividers();
        this.loadVisibleTiles();
        this.appearVisibleTiles();
    }

    public void deleteTileAtIndex(int index, boolean animated) {
        // The removed cell is detached directly, without tileViewWillUnloadCellAtIndexPath, and
        // dropped from the pending will-display list.
        View cell = mCellArray.get(index);

        if (cell != null) {
            mScrollView.removeView(cell);
            mCellsToAppear.remove(cell);
        }

        mCellArray.remove(index);

        this.resizeDividerArray();
        this.recalcContentSize();
        this.updateContentSize();
        this.layoutTilesAnimated(animated);
        this.layoutFooterView();
        this.layoutHiddenFooterView();
        this.loadVisibleDividers();
        this.loadVisibleTiles();
        this.appearVisibleTiles();
    }

    public void insertTilesAtIndexes(IndexSet indexes, boolean animated) {
        // Each index is applied to the array as already grown by earlier insertions in this loop,
        // in the order the set yields them.
        for (int index : indexes) {
            mCellArray.add(index, null);
        }

        this.resizeDividerArray();
        this.recalcContentSize();
        this.updateContentSize();
        this.layoutTilesAnimated(animated);
        this.layoutFooterView();
        this.layoutHiddenFooterView();
        this.loadVisibleDividers();
        this.loadVisibleTiles();
        this.appearVisibleTiles();
    }

    public void deleteTilesAtIndexes(IndexSet indexes, boolean animated) {
        // Cells are detached while the indexes still refer to the old positions; the slots are
        // removed afterwards in a single call.
        for (int index : indexes) {
            View cell = mCellArray.get(index);

            if (cell != null) {
                mScrollView.removeView(cell);
                mCellsToAppear.remove(cell);
            }
        }

        BKArrayList.removeObjectsAtIndexes(mCellArray, indexes);

        this.resizeDividerArray();
        this.recalcContentSize();
        this.updateContentSize();
        this.layoutTilesAnimated(animated);
        this.layoutFooterView();
        this.layoutHiddenFooterView();
        this.loadVisibleDividers();
        this.loadVisibleTiles();
        this.appearVisibleTiles();
    }

    /**
     * Unloads the current cell with its callbacks when present, then always requests a fresh one
     * from the data source, even when the tile is offscreen.
     */
    public void updateTileAtIndex(int index) {
        IndexPath indexPath = this.getIndexPathForTileAtIndex(index);
        View cell = mCellArray.get(index);

        if (cell != null) {
            this.unloadTileForRowAndColumn(indexPath.row, indexPath.column);
        }

        this.loadTileForRowAndColumn(indexPath.row, indexPath.column);
        this.appearVisibleTiles();
    }

    /**
     * True only when the tile's view is loaded; an unloaded tile is requested fresh when it
     * scrolls into view anyway.
     */
    public boolean needsUpdatingTileAtIndex(int index) {
        return mCellArray.get(index) != null;
    }

    /**
     * Unlike setHeaderView, adds the new view at once and updates the content size and header
     * frame.
     */
    public void updateHeaderView(View headerView) {
        if (mHeaderView != null) {
            mScrollView.removeView(mHeaderView);
            mHeaderView = null;
        }

        mHeaderView = headerView;
        mScrollView.addView(mHeaderView);
        this.updateContentSize();
        this.layoutHeaderView();
    }

    public void updateFooterView(View footerView) {
        if (mFooterView != null) {
            mScrollView.removeView(mFooterView);
            mFooterView = null;
        }

        mFooterView = footerView;
        mScrollView.addView(mFooterView);
        this.updateContentSize();
        this.layoutFooterView();
    }

    public void scrollToTopAnimated(boolean animated) {
        mScrollView.setContentOffset(new Point(0, 0), animated);
    }

    public void scrollToBottomAnimated(boolean animated) {
    }

    /**
     * The target starts one spacing before the tile. Example: margin 10, width 100, spacing 10,
     * column 2 gives 220 for a tile whose left edge is 230.
     */
    public void scrollTileAtIndexPathToVisible(IndexPath indexPath, boolean animated) {
        float x = mMargin.left +
                (mTileSize.width + mTileSpacing) * indexPath.column -
                (indexPath.column > 0 ? mTileSpacing : 0);

        if (mNumberOfColumns == 0) {
            x += this.getHeaderWidth();
        }

        // If the tile ends past the right edge, the offset becomes x minus (bounds width minus
        // 110), so the tile's right edge 330 meets the viewport's right edge. Otherwise the offset
        // only moves back when the tile starts before it.
        if (x - mScrollView.getContentOffset().x + mTileSize.width > this.getBounds().width) {
            x = x - (this.getBounds().width - (mTileSize.width + mTileSpacing));
        } else {
            x = Math.min(x, mScrollView.getContentOffset().x);
        }

        float y = mMargin.top +
                (mTileSize.height + mTileSpacing) * indexPath.row -
                (indexPath.row > 0 ? mTileSpacing : 0);

        if (mNumberOfRows == 0) {
            y += this.getHeaderHeight();
        }

        if (y - mScrollView.getContentOffset().y + mTileSize.height > this.getBounds().height) {
            y = y - (this.getBounds().height - (mTileSize.height + mTileSpacing));
        } else {
            y = Math.min(y, mScrollView.getContentOffset().y);
        }

        mScrollView.setContentOffset(new Point(x, y), animated);
    }

    /**
     * Places the tile's leading edge (less one spacing) at the viewport origin, clamped so the
     * offset stays within the content.
     */
    public void scrollTileAtIndexPathToTop(IndexPath indexPath, boolean animated) {
        float x = mMargin.left +
                (mTileSize.width + mTileSpacing) * indexPath.column -
                (indexPath.column > 0 ? mTileSpacing : 0);

        if (mNumberOfColumns == 0) {
            x += this.getHeaderWidth();
        }

        float y = mMargin.top +
                (mTileSize.height + mTileSpacing) * indexPath.row -
                (indexPath.row > 0 ? mTileSpacing : 0);

        if (mNumberOfRows == 0) {
            y += this.getHeaderHeight();
        }

        float maxX = mScrollView.getContentSize().width - this.getBounds().width;
        float maxY = mScrollView.getContentSize().height - this.getBounds().height;

        // When content is smaller than the bounds, maxX is negative and the outer max forces the
        // offset to 0.
        x = Math.max(Math.min(x, maxX), 0);
        y = Math.max(Math.min(y, maxY), 0);
        mScrollView.setContentOffset(new Point(x, y), animated);
    }

    public void scrollTileAtIndexPathToBottom(IndexPath indexPath, boolean animated) {
        float x = mMargin.left +
                (mTileSize.width + mTileSpacing) * indexPath.column -
                (indexPath.column > 0 ? mTileSpacing : 0);

        // Subtracting the bounds minus the tile width makes the tile's far edge meet the
        // viewport's far edge.
        x = x - (this.getBounds().width - mTileSize.width);

        if (mNumberOfColumns == 0) {
            x += this.getHeaderWidth();
        }

        float y = mMargin.top +
                (mTileSize.height + mTileSpacing) * indexPath.row -
                (indexPath.row > 0 ? mTileSpacing : 0);

        y = y - (this.getBounds().height - mTileSize.height);

        if (mNumberOfRows == 0) {
            y += this.getHeaderHeight();
        }

        float maxX = mScrollView.getContentSize().width - this.getBounds().width;
        float maxY = mScrollView.getContentSize().height - this.getBounds().height;

        x = Math.max(Math.min(x, maxX), 0);
        y = Math.max(Math.min(y, maxY), 0);
        mScrollView.setContentOffset(new Point(x, y), animated);
    }

    public void scrollTileAtIndexPathToCenter(IndexPath indexPath, boolean animated) {
        float x = mMargin.left +
                (mTileSize.width + mTileSpacing) * indexPath.column -
                (indexPath.column > 0 ? mTileSpacing : 0);

        // Example: bounds width 500 and tile width 100 shift x back by 200, leaving equal space on
        // both sides of the tile.
        x = x - ((this.getBounds().width - mTileSize.width) / 2);

        if (mNumberOfColumns == 0) {
            x += this.getHeaderWidth();
        }

        float y = mMargin.top +
                (mTileSize.height + mTileSpacing) * indexPath.row -
                (indexPath.row > 0 ? mTileSpacing : 0);

        y = y - ((this.getBounds().height - mTileSize.height) / 2);

        if (mNumberOfRows == 0) {
            y += this.getHeaderHeight();
        }

        float maxX = mScrollView.getContentSize().width - this.getBounds().width;
        float maxY = mScrollView.getContentSize().height - this.getBounds().height;

        x = Math.max(Math.min(x, maxX), 0);
        y = Math.max(Math.min(y, maxY), 0);
        mScrollView.setContentOffset(new Point(x, y), animated);
    }

    /**
     * Returns null when the slot is not loaded or lies past the last tile.
     */
    public View getCellForTileAtIndexPath(IndexPath indexPath) {
        int tileIndex = this.getTileIndexForRowAndColumn(indexPath.row, indexPath.column);
        return tileIndex < BKArrayList.safeArray(mCellArray).size() ? mCellArray.get(tileIndex) : null;
    }

    public IndexPath getIndexPathForCell(View cell) {
        int index = mCellArray.indexOf(cell);
        return index >= 0 ? this.getIndexPathForTileAtIndex(index) : null;
    }

    /**
     * Converts a point in this view's coordinates into content coordinates by adding the scroll
     * offset, then removing the margin and, on the derived axis, the header extent.
     */
    public IndexPath getIndexPathForTileAtPoint(Point point) {
        IndexPath indexPath = null;
        float y = point.y + mScrollView.getContentOffset().y - mMargin.top;

        if (mNumberOfRows == 0) {
            y -= this.getHeaderHeight();
        }

        // Points above the first row, and below the header on the derived axis, map to no tile.
        if (!(y < 0)) {
            int row = (int)(y / (mTileSize.height + mTileSpacing));

            // Rejects points in the spacing after a row. Example with height 100 and spacing 10: y
            // 105 gives row 0 but lies past 100, so it misses; y 115 gives row 1 and lies inside
            // 210.
            if (!(y > (row + 1) * mTileSize.height + row * mTileSpacing)) {
                float x = point.x + mScrollView.getContentOffset().x - mMargin.left;

                if (mNumberOfColumns == 0) {
                    x -= this.getHeaderWidth();
                }

                int column = (int)(x / (mTileSize.width + mTileSpacing));

                if (!(x < 0) && !(x > (column + 1) * mTileSize.width + column * mTileSpacing)) {
                    int tileIndex = this.getTileIndexForRowAndColumn(row, column);

                    // Positions in a partly filled last row or column past the final tile map to
                    // no tile.
                    if (tileIndex < BKArrayList.safeArray(mCellArray).size()) {
                        indexPath = new IndexPath(row, column);
                    }
                }
            }
        }

        return indexPath;
    }

    public int getIndexForTileAtIndexPath(IndexPath indexPath) {
        return this.getTileIndexForRowAndColumn(indexPath.row, indexPath.column);
    }

    /**
     * Inverse of getTileIndexForRowAndColumn: with 3 columns, index 7 is row 2 column 1; with 4
     * fixed rows, index 7 is row 3 column 1. At least one count must be nonzero, or the integer
     * division throws.
     */
    public IndexPath getIndexPathForTileAtIndex(int index) {
        int row, column;

        if (mNumberOfColumns > 0) {
            column = (index % mNumberOfColumns);
            row = (index / mNumberOfColumns);
        } else {
            row = (index % mNumberOfRows);
            column = (index / mNumberOfRows);
        }

        return new IndexPath(row, column);
    }

    public boolean isHeaderViewVisible() {
        return mScrollView.isSubviewVisible(mHeaderView);
    }

    public boolean isFooterViewVisible() {
        return mScrollView.isSubviewVisible(mFooterView);
    }

    public boolean isCellVisible(View cell) {
        return mScrollView.isSubviewVisible(cell);
    }

    /**
     * The vertical axis is checked first; pages are content over bounds, rounded to the nearest
     * whole. Example: 2300 over 1000 gives 2.8, so 2.
     */
    public int getNumberOfPages() {
        if (mScrollView.getContentSize().height > this.getBounds().height && this.getBounds().height > 0) {
            return (int)((mScrollView.getContentSize().height / this.getBounds().height) + 0.5f);
        } else if (mScrollView.getContentSize().width > this.getBounds().width && this.getBounds().width > 0) {
            return (int)((mScrollView.getContentSize().width / this.getBounds().width) + 0.5f);
        } else {
            return 0;
        }
    }

    /**
     * Rounds the offset up to a whole page count. Example: offset 1500 with height 1000 gives 1,
     * then 2 because a remainder is left; offset 2000 gives 2.
     */
    public int getCurrentPage() {
        if (mScrollView.getContentSize().height > this.getBounds().height && this.getBounds().height > 0) {
            int index = (int)(mScrollView.getContentOffset().y / this.getBounds().height);

            if (mScrollView.getContentOffset().y > (index * this.getBounds().height)) {
                index += 1;
            }

            return index;
        } else if (mScrollView.getContentSize().width > this.getBounds().width && this.getBounds().width > 0) {
            int index = (int)(mScrollView.getContentOffset().x / this.getBounds().width);

            if (mScrollView.getContentOffset().x > (index * this.getBounds().width)) {
                index += 1;
            }

            return index;
        } else {
            return 0;
        }
    }

    /**
     * Scrolls a full-bounds rectangle starting at index times the page size into view, keeping the
     * offset on the other axis.
     */
    public void moveToPageAtIndex(int index, boolean animated) {
        if (mScrollView.getContentSize().height > this.getBounds().height && this.getBounds().height > 0) {
            mScrollView.scrollRectToVisible(
                    new Rect(
                            mScrollView.getContentOffset().x,
                            index * this.getBounds().height,
                            this.getBounds().width,
                            this.getBounds().height
                    ),
                    animated
            );
        } else if (mScrollView.getContentSize().width > this.getBounds().width && this.getBounds().width > 0) {
            mScrollView.scrollRectToVisible(
                    new Rect(
                            index * this.getBounds().width,
                            mScrollView.getContentOffset().y,
                            this.getBounds().width,
                            this.getBounds().height
                    ),
                    animated
            );
        }
    }

    /**
     * Clears the keep flag for one loading pass so anything outside the visible range unloads,
     * then restores the caller's setting. With eager loading the range is the whole grid, so
     * nothing unloads.
     */
    public void unloadOffscreenTiles() {
        boolean savedKeepsOffscreenTiles = mKeepsOffscreenTiles;
        mKeepsOffscreenTiles = false;
        this.loadVisibleDividers();
        this.loadVisibleTiles();
        this.appearVisibleTiles();
        mKeepsOffscreenTiles = savedKeepsOffscreenTiles;
    }

    //---------------------------------------------------------------------------------------------
    // Private Methods
    //

    private void recalcTileSize() {
        // Copies the requested size so writing the fitted value never changes mOriginTileSize.
        // Example of a fitted width: bounds 330, 3 columns, margins 5 and 5, spacing 10 give (330
        // − 10 − 20) / 3 = 100.
        mTileSize = new Size(mOriginTileSize.width, mOriginTileSize.height);

        if (mTileSize.width == 0) {
            // Uses the actual column count, which depends on the tile count, so on the derived
            // axis this needs a built cell array.
            int numberOfColumns = this.getActualNumberOfColumns();

            if (numberOfColumns > 0) {
                float width = this.getBounds().width;
                if (mNumberOfColumns == 0) {
                    width -= this.getHeaderWidth();
                }

                width -= (mMargin.left + mMargin.right);
                width -= ((numberOfColumns - 1) * mTileSpacing);

                mTileSize.width = width / numberOfColumns;
            }
        }

        if (mTileSize.height == 0) {
            int numberOfRows = this.getActualNumberOfRows();

            if (numberOfRows > 0) {
                float height = this.getBounds().height;

                if (mNumberOfRows == 0) {
                    height -= this.getHeaderHeight();
                }

                height -= (mMargin.top + mMargin.bottom);
                height -= (numberOfRows - 1) * mTileSpacing;

                mTileSize.height = height / numberOfRows;
            }
        }
    }

    /**
     * Each axis is (tile + spacing) times count, less one trailing spacing, plus margins. Example:
     * 3 columns of 100 with spacing 10 and margins 5 and 5 give 330 − 10 + 10 = 330.
     */
    private void recalcContentSize() {
        int numberOfRows = this.getActualNumberOfRows();
        int numberOfColumns = this.getActualNumberOfColumns();

        mContentSize = new Size(0, 0);

        // With both actual counts at zero, for instance no tiles and no fixed count, the size
        // stays zero and margins are not included.
        if (numberOfRows > 0 || numberOfColumns > 0) {
            float w = (mTileSize.width + mTileSpacing) * numberOfColumns;
            if (numberOfColumns > 0) {
                w -= mTileSpacing;
            }

            w = mMargin.left + w + mMargin.right;

            float h = (mTileSize.height + mTileSpacing) * numberOfRows;
            if (numberOfRows > 0) {
                h -= mTileSpacing;
            }

            h = mMargin.top + h + mMargin.bottom;
            mContentSize = new Size(w, h);
        }
    }

    /**
     * Only the derived axis gets header and footer. Example with rows derived: header 50 plus
     * spacing 8, tiles 400, footer 30 plus spacing 8 give a height of 496.
     */
    public void updateContentSize() {
        float w = mContentSize.width;
        float h = mContentSize.height;

        if (mNumberOfColumns == 0) {
            w = this.getHeaderWidth() + w + this.getFooterWidth();
        }

        if (mNumberOfRows == 0) {
            h = this.getHeaderHeight() + h + this.getFooterHeight();
        }

        mScrollView.setContentSize(new Size(w, h));
    }

    /**
     * Needs a data source, since the count comes from it; every slot starts empty and the pending
     * list is reset.
     */
    private void buildCellArray() {
        int tileCount = mDataSource.getNumberOfTilesInTileView(this);

        mCellArray = new ArrayList<>(tileCount);
        for (int i = 0; i < tileCount; i++) {
            mCellArray.add(i, null);
        }

        mCellsToAppear = new ArrayList<>();
    }

    /**
     * Removes any cell still attached without callbacks or release, then drops both lists so
     * buildCellArray can recreate them.
     */
    private void destroyCellArray() {
        for (View cell : mCellArray) {
            if (cell != null) {
                mScrollView.removeView(cell);
            }
        }

        mCellArray = null;
        mCellsToAppear = null;
    }

    /**
     * Called after recalcTileSize because the divider count depends on the tile size.
     */
    private void buildDividerArray() {
        int dividerCount = this.getActualNumberOfDividers();

        mDividerArray = new ArrayList<View>(dividerCount);
        for (int i = 0; i < dividerCount; i++) {
            mDividerArray.add(i, null);
        }

        mVisibleDividers = new ArrayList<View>();
    }

    private void destroyDividerArray() {
        for (View divider : mDividerArray) {
            if (divider != null) {
                mScrollView.removeView(divider);
            }
        }

        mDividerArray = null;
        mVisibleDividers = null;
    }

    /**
     * Only grows the array to the current divider count; surplus slots stay and are ignored
     * because loadVisibleDividers stops at the current count.
     */
    private void resizeDividerArray() {
        int dividerCount = this.getActualNumberOfDividers();
        int moreCount = Math.max(dividerCount - mDividerArray.size(), 0);

        for (int i = 0; i < moreCount; i++) {
            mDividerArray.add(null);
        }
    }

    /**
     * With a data source, the old header is removed and released and the data source's view
     * (possibly null) replaces it; without one, the existing mHeaderView is added as it is.
     */
    private void loadHeaderView() {
        if (mDataSource != null) {
            if (mHeaderView != null) {
                BKView.removeFromSuperview(mHeaderView);
                BKView.release(mHeaderView);
            }

            mHeaderView = mDataSource.getViewForHeaderInTileView(this);
        }

        if (mHeaderView != null) {
            mScrollView.addView(mHeaderView);
        }

        this.layoutHeaderView();
    }

    /**
     * The header keeps its own size at the content origin; tiles are offset by getHeaderWidth or
     * getHeaderHeight instead.
     */
    private void layoutHeaderView() {
        if (mHeaderView != null) {
            float x = 0;
            float y = 0;
            float w = BKView.getBounds(mHeaderView).width;
            float h = BKView.getBounds(mHeaderView).height;
            BKView.setFrame(mHeaderView, new Rect(x, y, w, h));
        }
    }

    private void loadFooterView() {
        if (mDataSource != null) {
            if (mFooterView != null) {
                BKView.removeFromSuperview(mFooterView);
                BKView.release(mFooterView);
            }

            mFooterView = mDataSource.getViewForFooterInTileView(this);
        }

        if (mFooterView != null) {
            mScrollView.addView(mFooterView);
        }

        this.layoutFooterView();
    }

    /**
     * On the derived axis the footer starts after the header extent, the tiles and mFooterSpacing;
     * on a fixed axis it sits at 0.
     */
    private void layoutFooterView() {
        if (mFooterView != null) {
            float x = 0;
            float y = 0;
            float w = BKView.getBounds(mFooterView).width;
            float h = BKView.getBounds(mFooterView).height;

            if (mNumberOfColumns == 0) {
                x = this.getHeaderWidth() + mContentSize.width + mFooterSpacing;
            }

            if (mNumberOfRows == 0) {
                y = this.getHeaderHeight() + mContentSize.height + mFooterSpacing;
            }

            BKView.setFrame(mFooterView, new Rect(x, y, w, h));
        }
    }

    private void loadHiddenHeaderView() {
        if (mDataSource != null) {
            if (mHiddenHeaderView != null) {
                BKView.removeFromSuperview(mHiddenHeaderView);
                BKView.release(mHiddenHeaderView);
            }

            mHiddenHeaderView = mDataSource.getHiddenViewForHeaderInTileView(this);
        }

        if (mHiddenHeaderView != null) {
            mScrollView.addView(mHiddenHeaderView);
        }

        this.layoutHiddenHeaderView();
    }

    /**
     * On the derived axis the hidden header sits just before the content origin at a negative
     * coordinate, so it only shows when the content is pulled past its start.
     */
    private void layoutHiddenHeaderView() {
        if (mHiddenHeaderView != null) {
            float x = 0;
            float y = 0;
            float w = BKView.getBounds(mHiddenHeaderView).width;
            float h = BKView.getBounds(mHiddenHeaderView).height;

            if (mNumberOfColumns == 0) {
                x = -BKView.getBounds(mHiddenHeaderView).width;
            }

            if (mNumberOfRows == 0) {
                y = -BKView.getBounds(mHiddenHeaderView).height;
            }

            BKView.setFrame(mHiddenHeaderView, new Rect(x, y, w, h));
        }
    }

    private void loadHiddenFooterView() {
        if (mDataSource != null) {
            if (mHiddenFooterView != null) {
                BKView.removeFromSuperview(mHiddenFooterView);
                BKView.release(mHiddenFooterView);
            }

            mHiddenFooterView = mDataSource.getHiddenViewForFooterInTileView(this);
        }

        if (mHiddenFooterView != null) {
            mScrollView.addView(mHiddenFooterView);
        }

        this.layoutHiddenFooterView();
    }

    /**
     * On the derived axis the hidden footer starts right where the tiles end, without the footer
     * spacing.
     */
    private void layoutHiddenFooterView() {
        if (mHiddenFooterView != null) {
            float x = 0;
            float y = 0;
            float w = BKView.getBounds(mHiddenFooterView).width;
            float h = BKView.getBounds(mHiddenFooterView).height;

            if (mNumberOfColumns == 0) {
                x = this.getHeaderWidth() + mContentSize.width;
            }

            if (mNumberOfRows == 0) {
                y = this.getHeaderHeight() + mContentSize.height;
            }

            BKView.setFrame(mHiddenFooterView, new Rect(x, y, w, h));
        }
    }

    /**
     * Dividers load only when an image is set; ones outside the range unload unless offscreen
     * tiles are kept.
     */
    private void loadVisibleDividers() {
        int minIndex = getMinDividerVisible();
        int maxIndex = getMaxDividerVisible();

        for (int index = 0; index < this.getActualNumberOfDividers(); index++) {
            // Guards against a divider count that grew, for instance through a bounds change,
            // before the array was resized.
            if (index < mDividerArray.size()) {
                View divider = mDividerArray.get(index);

                if (index >= minIndex && index <= maxIndex) {
                    if (divider == null && mDividerImage != null) {
                        this.loadDividerAtIndex(index);
                    }
                } else {
                    if (divider != null && !mKeepsOffscreenTiles) {
                        this.unloadDividerAtIndex(index);
                    }
                }
            }
        }
    }

    /**
     * Inserting at child index 0 keeps every divider below the cells. Prepending to
     * mVisibleDividers keeps its last entry the highest divider: loading d0 then d1 gives children
     * [d1, d0] and list [d1, d0], whose last entry d0 has the higher child index.
     */
    private void loadDividerAtIndex(int index) {
        ImageView divider = new ImageView(this.getContext());
        divider.setImageDrawable(mDividerImage);
        divider.setScaleType(ImageView.ScaleType.FIT_XY);
        BKView.setFrame(divider, this.getDividerFrameAtIndex(index));
        // Java assertions run only when enabled; the slot must be empty before a divider is loaded
        // into it.
        assert mDividerArray.get(index) == null;
        mScrollView.addView(divider, 0);
        mDividerArray.set(index, divider);
        mVisibleDividers.add(0, divider);
    }

    private void unloadDividerAtIndex(int index) {
        View divider = mDividerArray.get(index);
        assert divider != null;
        BKView.removeFromSuperview(divider);
        mDividerArray.set(index, null);
        mVisibleDividers.remove(divider);
    }

    /**
     * With eager loading the range covers the whole grid.
     */
    private void loadVisibleTiles() {
        int minRow = (mEagerLoading ? 0 : this.getMinRowVisible());
        int maxRow = (mEagerLoading ? this.getActualNumberOfRows() - 1 : this.getMaxRowVisible());
        int minColumn = (mEagerLoading ? 0 : this.getMinColumnVisible());
        int maxColumn = (mEagerLoading ? this.getActualNumberOfColumns() - 1 : this.getMaxColumnVisible());

        // Walks every grid position, not just the visible range, so cells that scrolled away are
        // found and unloaded; the work grows with the total tile count.
        for (int row = 0; row < this.getActualNumberOfRows(); row++) {
            for (int column = 0; column < this.getActualNumberOfColumns(); column++) {
                int tileIndex = this.getTileIndexForRowAndColumn(row, column);

                // Skips positions past the last tile. Example: 7 tiles in 3 columns give 3 rows,
                // and position (2, 1) maps to index 7, which has no slot.
                if (tileIndex < mCellArray.size()) {
                    View cell = mCellArray.get(tileIndex);

                    if (row >= minRow && row <= maxRow && column >= minColumn && column <= maxColumn) {
                        if (cell == null) {
                            this.loadTileForRowAndColumn(row, column);
                        }
                    } else {
                        if (cell != null && !mKeepsOffscreenTiles) {
                            this.unloadTileForRowAndColumn(row, column);
                        }
                    }
                }
            }
        }
    }

    /**
     * Sends will-display for pending cells that are now visible and allowed; the rest stay pending
     * for a later pass.
     */
    private void appearVisibleTiles() {
        ArrayList<View> remainingCells = new ArrayList<>();

        for (View cell : BKArrayList.safeArray(mCellsToAppear)) {
            IndexPath indexPath = this.getIndexPathForCell(cell);

            if (this.isCellVisible(cell) && this.canDisplayCellAtIndexPath(indexPath)) {
                this.willDisplayCellAtIndexPath(indexPath);
            } else {
                remainingCells.add(cell);
            }
        }

        mCellsToAppear = remainingCells;
    }

    /**
     * Unloads every loaded tile with its callbacks, visible or not.
     */
    private void unloadAppearedTiles() {
        for (int row = 0; row < this.getActualNumberOfRows(); row++) {
            for (int column = 0; column < this.getActualNumberOfColumns(); column++) {
                int tileIndex = this.getTileIndexForRowAndColumn(row, column);

                if (tileIndex < mCellArray.size()) {
                    View cell = mCellArray.get(tileIndex);

                    if (cell != null) {
                        this.unloadTileForRowAndColumn(row, column);
                    }
                }
            }
        }
    }

    private void willDisplayCellAtIndexPath(IndexPath indexPath) {
        if (mDelegate != null) {
            mDelegate.tileViewWillDisplayCellAtIndexPath(this, indexPath);
        }
    }

    private boolean canDisplayCellAtIndexPath(IndexPath indexPath) {
        return (mDelegate != null ? mDelegate.tileViewCanDisplayCellAtIndexPath(this, indexPath) : true);
    }

    private void loadTileForRowAndColumn(int row, int column) {
        int tileIndex = this.getTileIndexForRowAndColumn(row, column);
        View cell = mDataSource.tileViewGetCellForTileAtIndex(this, tileIndex);
        // The frame is set before the cell is attached, so it first appears already in place.
        BKView.setFrame(cell, this.getTileFrameForRowAndColumn(row, column, cell));

        if (cell instanceof BKTileViewCell) {
            ((BKTileViewCell) cell).setEditing(mEditing);
        }

        // Inserting just above the topmost divider keeps dividers underneath; with no divider
        // loaded the cell goes to child index 0.
        View topmostDivider = this.getTopmostVisibleDivider();
        int i = (topmostDivider != null ? mScrollView.indexOfChild(topmostDivider) + 1 : 0);
        mScrollView.addView(cell, i);

        // The slot is filled before the did-load callback, so the delegate can look the cell up by
        // index path.
        mCellArray.set(tileIndex, cell);
        mCellsToAppear.add(cell);

        if (mDelegate != null) {
            mDelegate.tileViewDidLoadCellAtIndexPath(this, this.getIndexPathForTileAtIndex(tileIndex));
        }
    }

    /**
     * The callback comes before detaching so the delegate still finds the cell in its slot and in
     * the scroll view.
     */
    private void unloadTileForRowAndColumn(int row, int column) {
        int tileIndex = this.getTileIndexForRowAndColumn(row, column);
        View cell = mCellArray.get(tileIndex);

        if (mCellsToAppear.contains(cell)) {
            mCellsToAppear.remove(cell);
        }

        if (mDelegate != null) {
            mDelegate.tileViewWillUnloadCellAtIndexPath(this, this.getIndexPathForTileAtIndex(tileIndex));
        }

        BKView.removeFromSuperview(cell);
        mCellArray.set(tileIndex, null);

        // Only BKViewBase cells are released; other views are just detached.
        if (cell instanceof BKViewBase) {
            ((BKViewBase) cell).release();
        }
    }

    /**
     * Repositions loaded cells after the tile count or sizes change; cells whose frame already
     * matches are left untouched.
     */
    private void layoutTilesAnimated(boolean animated) {
        for (int row = 0; row < this.getActualNumberOfRows(); row++) {
            for (int column = 0; column < this.getActualNumberOfColumns(); column++) {
                int tileIndex = this.getTileIndexForRowAndColumn(row, column);

                if (tileIndex < mCellArray.size()) {
                    View cell = mCellArray.get(tileIndex);

                    if (cell != null) {
                        Rect frame = this.getTileFrameForRowAndColumn(row, column, cell);

                        if (!frame.equals(BKView.getFrame(cell))) {
                            if (animated) {
                                BKView.setFrame(cell, frame);
                            } else {
                                BKView.setFrame(cell, frame);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Row-major when columns are fixed, column-major otherwise. Example: 3 columns give (2, 1) →
     * 7; 4 fixed rows give (3, 1) → 4 × 1 + 3 = 7.
     */
    private int getTileIndexForRowAndColumn(int row, int column)
    {
        return (mNumberOfColumns == 0 ? mNumberOfRows * column + row : mNumberOfColumns * row + column);
    }

    /**
     * Applies the same range test that loadVisibleTiles uses when loading is not eager.
     */
    private boolean isTileVisibleForRowAndColumn(int row, int column) {
        return (row >= this.getMinRowVisible() && row <= this.getMaxRowVisible() &&
                column >= this.getMinColumnVisible() && column <= this.getMaxColumnVisible());
    }

    private View getTopmostVisibleDivider() {
        return (mVisibleDividers.size() > 0 ? BKArrayList.getLastObject(mVisibleDividers) : null);
    }

    /**
     * Example: margin 10, width 100 and spacing 10 put column 2 at x = 230, plus the header extent
     * when columns are derived.
     */
    private Rect getTileFrameForRowAndColumn(int row, int column) {
        float x = mMargin.left + (mTileSize.width + mTileSpacing) * column;
        float y = mMargin.top + (mTileSize.height + mTileSpacing) * row;
        float w = mTileSize.width;
        float h = mTileSize.height;

        if (mNumberOfColumns == 0) {
            x += this.getHeaderWidth();
        }

        if (mNumberOfRows == 0) {
            y += this.getHeaderHeight();
        }

        return new Rect(x, y, w, h);
    }

    /**
     * Without autoresizing, the cell keeps its current width and height, anchored at the slot's
     * top-left corner.
     */
    private Rect getTileFrameForRowAndColumn(int row, int column, View cell) {
        Rect frameRect = this.getTileFrameForRowAndColumn(row, column);

        if (!mAutoresizesCells) {
            float x = frameRect.x;
            float y = frameRect.y;
            float w = BKView.getFrame(cell).width;
            float h = BKView.getFrame(cell).height;
            frameRect = new Rect(x, y, w, h);
        }

        return frameRect;
    }

    /**
     * A zero divider size means the image's own size. The divider index is the row when rows are
     * derived, or the column when columns are derived, and it starts at that row's or column's
     * first tile.
     */
    private Rect getDividerFrameAtIndex(int index) {
        Size dividerSize = (mDividerSize.equals(new Size(0, 0)) ? ImageUtils.getImageSize(mDividerImage) : mDividerSize);

        int row = (mNumberOfRows == 0 ? index : 0);
        int column = (mNumberOfColumns == 0 ? index : 0);

        float x = (mTileSize.width + mTileSpacing) * column + mMargin.left + (mNumberOfColumns == 0 ? this.getHeaderWidth() : 0);
        float y = (mTileSize.height + mTileSpacing) * row + mMargin.top + (mNumberOfRows == 0 ? this.getHeaderHeight() : 0);
        float w = dividerSize.width;
        float h = dividerSize.height;

        // With columns derived, right gravity moves the divider to the tile's right edge and
        // vertical centering centers it in the bounds. Example: tile width 100 and divider width 2
        // give x at the tile's left edge plus 98.
        if (mNumberOfColumns == 0) {
            if (BKGeometry.BKGravity.isRight(mDividerGravity)) {
                x = x + mTileSize.width - dividerSize.width;
            }

            if (BKGeometry.BKGravity.isVertCenter(mDividerGravity)) {
                y = (this.getBounds().height - dividerSize.height) / 2;
            }
        }

        if (mNumberOfRows == 0) {
            if (BKGeometry.BKGravity.isBottom(mDividerGravity)) {
                y = y + mTileSize.height - dividerSize.height;
            }

            if (BKGeometry.BKGravity.isHorzCenter(mDividerGravity)) {
                x = (this.getBounds().width - dividerSize.width) / 2;
            }
        }

        return new Rect(x, y, w, h);
    }

    /**
     * The spacing counts even without a header: a 50-wide header with spacing 8 gives 58, and no
     * header gives 8.
     */
    private float getHeaderWidth() {
        return (mHeaderView != null ? BKView.getBounds(mHeaderView).width + mHeaderSpacing : mHeaderSpacing);
    }

    private float getHeaderHeight() {
        return (mHeaderView != null ? BKView.getBounds(mHeaderView).height + mHeaderSpacing : mHeaderSpacing);
    }

    private float getFooterWidth() {
        return (mFooterView != null ? BKView.getBounds(mFooterView).width + mFooterSpacing : mFooterSpacing);
    }

    private float getFooterHeight() {
        return (mFooterView != null ? BKView.getBounds(mFooterView).height + mFooterSpacing : mFooterSpacing);
    }

    /**
     * Rounds up: 7 tiles in 3 columns give (7 + 2) / 3 = 3 rows.
     */
    private int getActualNumberOfRows() {
        return (mNumberOfRows == 0 && mNumberOfColumns > 0 ?
                (this.getNumberOfTiles() + (mNumberOfColumns - 1)) / mNumberOfColumns : mNumberOfRows);
    }

    private int getActualNumberOfColumns() {
        return (mNumberOfColumns == 0 && mNumberOfRows > 0 ?
                (this.getNumberOfTiles() + (mNumberOfRows - 1)) / mNumberOfRows : mNumberOfColumns);
    }

    /**
     * The header and margin are removed on the derived axis only. Example: offset 450, header 58,
     * margin 10, height 100 and spacing 10 give 382 / 110 = row 3.
     */
    private int getMinRowVisible() {
        float boundary = mScrollView.getContentOffset().y;

        if (mNumberOfRows == 0) {
            boundary = Math.max(boundary - (this.getHeaderHeight() + mMargin.top), 0);
        }

        return (mTileSize.height > 0 ? (int)(boundary / (mTileSpacing + mTileSize.height)) : 0);
    }

    /**
     * The −1 below excludes a row that starts exactly at the far edge: offset 0 and height 1100
     * with a pitch of 110 give 1099 / 110 = row 9. With paging, the +1 makes it 1100 / 110 = row
     * 10.
     */
    private int getMaxRowVisible() {
        float boundary = mScrollView.getContentOffset().y + this.getFrame().height;

        if (mScrollView.isPagingEnabled()) {
            boundary += 1;
        }

        if (mNumberOfRows == 0) {
            boundary = Math.max(boundary - (this.getHeaderHeight() + mMargin.top), 0);
        }

        int maxRow = (mTileSize.height > 0 ? (int)((boundary - 1) / (mTileSpacing + mTileSize.height)) : 0);

        // Only a fixed count is clamped; on the derived axis the callers stop at the actual count.
        if (mNumberOfRows > 0 && maxRow >= mNumberOfRows) {
            maxRow = mNumberOfRows - 1;
        }

        return maxRow;
    }

    /**
     * Same calculation as getMinRowVisible, using the horizontal offset, header width and left
     * margin.
     */
    private int getMinColumnVisible() {
        float boundary = mScrollView.getContentOffset().x;

        if (mNumberOfColumns == 0) {
            boundary = Math.max(boundary - (this.getHeaderWidth() + mMargin.left), 0);
        }

        return (mTileSize.width > 0 ? (int)(boundary / (mTileSpacing + mTileSize.width)) : 0);
    }

    /**
     * Same calculation as getMaxRowVisible, using the horizontal offset and bounds width.
     */
    private int getMaxColumnVisible() {
        float boundary = mScrollView.getContentOffset().x + this.getBounds().width;

        if (mScrollView.isPagingEnabled()) {
            boundary += 1;
        }

        if (mNumberOfColumns == 0) {
            boundary = Math.max(boundary - (this.getHeaderWidth() + mMargin.left), 0);
        }

        int maxColumn = (mTileSize.width > 0 ? (int)((boundary - 1) / (mTileSpacing + mTileSize.width)) : 0);

        if (mNumberOfColumns > 0 && maxColumn >= mNumberOfColumns) {
            maxColumn = mNumberOfColumns - 1;
        }

        return maxColumn;
    }

    /**
     * On the derived axis there are enough dividers to fill one page plus one, or one per row or
     * column if that is more. Example: page height 500 and tile height 100 give 600 / 100 = 6
     * dividers even with only 3 rows of tiles.
     */
    private int getActualNumberOfDividers() {
        if (mNumberOfRows == 0 && mNumberOfColumns > 0 && mTileSize.height > 0) {
            float pageHeight = this.getBounds().height;
            int numberForPage = (int)((pageHeight + mTileSize.height) / mTileSize.height);
            return Math.max(numberForPage, this.getActualNumberOfRows());
        } else if (mNumberOfColumns == 0 && mNumberOfRows > 0 && mTileSize.width > 0) {
            float pageWidth = this.getBounds().width;
            int numberForPage = (int)((pageWidth + mTileSize.width) / mTileSize.width);
            return Math.max(numberForPage, this.getActualNumberOfColumns());
        } else {
            return mNumberOfRows * mNumberOfColumns;
        }
    }

    /**
     * On the derived axis the divider range follows the visible row or column range; otherwise
     * every divider index is in range.
     */
    private int getMinDividerVisible() {
        return (mNumberOfRows == 0 && mNumberOfColumns > 0 ? this.getMinRowVisible() :
                (mNumberOfColumns == 0 && mNumberOfRows > 0 ? this.getMinColumnVisible() : 0));
    }

    private int getMaxDividerVisible() {
        return (mNumberOfRows == 0 && mNumberOfColumns > 0 ? this.getMaxRowVisible() :
                (mNumberOfColumns == 0 && mNumberOfRows > 0 ? this.getMaxColumnVisible() : mNumberOfRows * mNumberOfColumns));
    }

    /**
     * The location is in this view's coordinates, which getIndexPathForTileAtPoint converts to
     * content coordinates; presses in margins or gaps send nothing.
     */
    public void didLongPressWithGestureRecognizer(GestureRecognizer gestureRecognizer) {
        if (gestureRecognizer.getState() == GestureRecognizer.State.Begin) {
            Point point = gestureRecognizer.getLocationInView(this);
            IndexPath touchedIndex = getIndexPathForTileAtPoint(point);

            if (touchedIndex != null) {
                if (mDelegate != null) {
                    mDelegate.tileViewDidLongPressCellAtIndexPath(this, touchedIndex);
                }
            }
        }
    }

    @Override
    public void scrollViewDidScroll(BKScrollViewBase scrollView) {
        // While a paged scroll is decelerating toward its page, loading is skipped; the pass in
        // scrollViewDidEndDecelerating covers that stretch.
        if (!scrollView.isPagingEnabled() || !scrollView.isDecelerating() || !scrollView.reachesToPage()) {
            this.loadVisibleDividers();
            this.loadVisibleTiles();
            this.appearVisibleTiles();
        }

        // Re-lays out the hidden header whenever the content is pulled above its top.
        if (scrollView.getContentOffset().y < 0) {
            this.layoutHiddenHeaderView();
        }

        if (mDelegate != null) {
            mDelegate.scrollViewDidScroll(scrollView);
        }
    }

    @Override
    public void scrollViewWillBeginDragging(BKScrollViewBase scrollView) {
        mScrolling = true;

        if (mDelegate != null) {
            mDelegate.scrollViewWillBeginDragging(scrollView);
        }
    }

    @Override
    public void scrollViewDidEndDragging(BKScrollViewBase scrollView, boolean willDecelerate) {
        if (mDelegate != null) {
            mDelegate.scrollViewDidEndDragging(scrollView, willDecelerate);
        }
    }

    @Override
    public void scrollViewWillBeginDeceleration(BKScrollViewBase scrollView) {
        if (mDelegate != null) {
            mDelegate.scrollViewWillBeginDeceleration(scrollView);
        }
    }

    @Override
    public void scrollViewDidEndDecelerating(BKScrollViewBase scrollView) {
        // The pass is deferred through BaseKit.performBlockAfterDelay, so it runs after the scroll
        // view has settled rather than inside this callback.
        mScrolling = false;
        BaseKit.performBlockAfterDelay(10, new Runnable() {
            @Override
            public void run() {
                BKTileView.this.loadVisibleDividers();
                BKTileView.this.loadVisibleTiles();
                BKTileView.this.appearVisibleTiles();
            }
        });

        if (mDelegate != null) {
            mDelegate.scrollViewDidEndDecelerating(scrollView);
        }
    }

    @Override
    public void scrollViewDidEndScrollingAnimation(BKScrollViewBase scrollView) {
        // Scrolls started by setContentOffset or scrollRectToVisible end here instead of in
        // deceleration, so they get the same deferred pass.
        mScrolling = false;
        BaseKit.performBlockAfterDelay(10, new Runnable() {
            @Override
            public void run() {
                BKTileView.this.loadVisibleDividers();
                BKTileView.this.loadVisibleTiles();
                BKTileView.this.appearVisibleTiles();
            }
        });

        if (mDelegate != null) {
            mDelegate.scrollViewDidEndScrollingAnimation(scrollView);
        }
    }

    @Override
    public View getViewForZoomingInScrollView(BKScrollViewBase scrollView) {
        // Returning null disables zooming of the tile content.
        return null;
    }

    @Override
    public void scrollViewWillBeginZooming(BKScrollViewBase scrollView, View view) {
        
    }

    @Override
    public void scrollViewDidEndZooming(BKScrollViewBase scrollView, View view, float scale) {
        
    }

    @Override
    public void scrollViewDidZoom(BKScrollViewBase scrollView) {
        
    }

    @Override
    public void touchesBegan(MotionEvent touch) {
        // Only single-finger touches start a selection; the cell is null when the touched tile's
        // slot is not loaded, which makes touchesEnded do nothing.
        if (touch.getPointerCount() == 1) {
            Point touchPoint = BKView.getLocationInView(touch, this);
            IndexPath touchedIndex = this.getIndexPathForTileAtPoint(touchPoint);

            if (touchedIndex != null) {
                View touchedCell = this.getCellForTileAtIndexPath(touchedIndex);
                mTouchedCell = touchedCell;
            }
        }
    }

    @Override
    public void touchesMoved(MotionEvent touch) {

    }

    @Override
    public void touchesEnded(MotionEvent touch) {
        if (mTouchedCell != null) {
            if (this.isSingleTapUp(touch)) {
                // The index path is read from the cell at release time, so it reflects any inserts
                // or deletes made since the touch began.
                IndexPath touchedIndex = this.getIndexPathForCell(mTouchedCell);
                this.playClickSound();

                if (mDelegate != null) {
                    mDelegate.tileViewDidSelectCellAtIndexPath(this, touchedIndex);
                }
            }

            mTouchedCell = null;
        }
    }

    @Override
    public void touchesCancelled(MotionEvent touch) {
        if (mTouchedCell != null) {
            mTouchedCell = null;
        }
    }

    @Override
    public void release() {
        super.release();
        // Detaching the delegate stops the scroll view from calling back into this view after it
        // is released.
        mScrollView.setDelegate(null);
    }

}
