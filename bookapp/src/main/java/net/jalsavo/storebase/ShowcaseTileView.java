/*
 * Adapts the tile view to the showcase cell interface, so showcase code can treat a tile grid like
 * any other cell list. Each cell operation maps to its tile counterpart, turning flat cell indexes
 * into index paths where the tile API needs them. Every cell reports the same tile size. The
 * scroll-to-index calls do nothing when an index has no index path.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.util.AttributeSet;

import net.jalsavo.papyrus.basekit.BKTileView;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.IndexSet;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class ShowcaseTileView extends BKTileView implements ShowcaseObjectView.ShowcaseObjectViewImpl {

    public ShowcaseTileView(Context context) {
        super(context);
    }

    public ShowcaseTileView(Context context, Rect frame) {
        super(context, frame);
    }

    public ShowcaseTileView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShowcaseTileView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    protected void initAttributes() {
        super.initAttributes();
        // flexible width | flexible height
        this.setAutoresizingMask(BKViewAutoresizingFlexibleSize);
    }

    @Override
    public BKView getContentView() {
        // The inherited scroll view is exposed as the content view.
        return mScrollView;
    }

    @Override
    public Size getCellSize() {
        return this.getTileSize();
    }

    /**
     * Estimates how many items to load next as three screens' worth of tiles along the unbounded
     * axis. Example: with rows unbounded, a bounds height of 500 and a tile height of 125 give 4
     * rows, so with 3 columns the count is 4 × 3 × 3 = 36. When both axes have fixed counts, or
     * the tile size on the unbounded axis is zero, it falls back to 16.
     */
    @Override
    public int getDefaultMoreCount() {
        int count;
        if (this.getNumberOfRows() == 0 && this.getTileSize().height > 0) {
            int numberOfRows = (int)Math.ceil(this.getBounds().height / this.getTileSize().height);
            count = numberOfRows * 3 * this.getNumberOfColumns();
        } else if (this.getNumberOfColumns() == 0 && this.getTileSize().width > 0) {
            int numberOfColumns = (int)Math.ceil(this.getBounds().width / this.getTileSize().width);
            count = numberOfColumns * 3 * this.getNumberOfRows();
        } else {
            count = 16;
        }
        return count;
    }

    @Override
    public void insertCellAtIndex(int index, boolean animated) {
        this.insertTileAtIndex(index, animated);
    }

    @Override
    public void deleteCellAtIndex(int index, boolean animated) {
        this.deleteTileAtIndex(index, animated);
    }

    @Override
    public void insertCellsAtIndexes(IndexSet indexes, boolean animated) {
        this.insertTilesAtIndexes(indexes, animated);
    }

    @Override
    public void deleteCellsAtIndexes(IndexSet indexes, boolean animated) {
        this.deleteTilesAtIndexes(indexes, animated);
    }

    @Override
    public int getNumberOfCells() {
        return this.getNumberOfTiles();
    }

    @Override
    public ShowcaseViewCell getViewForCellAtIndex(int index) {
        IndexPath indexPath = this.getIndexPathForTileAtIndex(index);
        // Returns null for an index that maps to no index path. The cast assumes every tile cell
        // is a ShowcaseViewCell.
        return indexPath != null ? (ShowcaseViewCell)this.getCellForTileAtIndexPath(indexPath) : null;
    }

    @Override
    public int getIndexOfCell(ShowcaseViewCell cell) {
        IndexPath indexPath = this.getIndexPathForCell(cell);
        // Returns NotFound when the cell is not currently part of this tile view.
        return indexPath != null ? this.getIndexForTileAtIndexPath(indexPath) : BaseKit.NotFound;
    }

    @Override
    public Size getSizeForCellAtIndex(int index) {
        // The index is ignored, because all tiles share one size.
        return this.getTileSize();
    }

    @Override
    public void scrollCellAtIndexToVisible(int index, boolean animated) {
        IndexPath indexPath = this.getIndexPathForTileAtIndex(index);
        if (indexPath != null) {
            this.scrollTileAtIndexPathToVisible(indexPath, animated);
        }
    }

    @Override
    public void scrollCellAtIndexToTop(int index, boolean animated) {
        IndexPath indexPath = this.getIndexPathForTileAtIndex(index);
        if (indexPath != null) {
            this.scrollTileAtIndexPathToTop(indexPath, animated);
        }
    }

    @Override
    public void scrollCellAtIndexToBottom(int index, boolean animated) {
        IndexPath indexPath = this.getIndexPathForTileAtIndex(index);
        if (indexPath != null) {
            this.scrollTileAtIndexPathToBottom(indexPath, animated);
        }
    }

    @Override
    public void scrollCellAtIndexToCenter(int index, boolean animated) {
        IndexPath indexPath = this.getIndexPathForTileAtIndex(index);
        if (indexPath != null) {
            this.scrollTileAtIndexPathToCenter(indexPath, animated);
        }
    }

    @Override
    public void scrollToTop() {
        // Always animates; callers wanting no animation must use scrollToTopAnimated directly.
        this.scrollToTopAnimated(true);
    }

    @Override
    public void scrollToBottom() {
        this.scrollToBottomAnimated(true);
    }

    @Override
    public void unloadOffscreenCells() {
        this.unloadOffscreenTiles();
    }

    @Override
    public void release() {
        // Adds nothing to the superclass release; it is kept to satisfy the cell interface.
        super.release();
    }
}
