/*
 * A grid view built on BKView. It takes cells, header views and footer views from a data source
 * and reports cell display and selection to a delegate. Both the data source and the delegate are
 * held in fields set through setDataSource and setDelegate. The four constructors pass their
 * arguments straight to BKView.
 */
package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import net.jalsavo.papyrus.sbml.Rect;

public class BKGridView extends BKView {

    /**
     * Row and column of a cell; both fields are public and mutable.
     */
    public static class IndexPath {

        public int row;
        public int column;

        public IndexPath(int row, int column) {
            this.row = row;
            this.column = column;
        }

    }

    /**
     * Extends the scroll view delegate, so an implementer also receives its scroll callbacks;
     * cells here are addressed by IndexPath.
     */
    public interface Delegate extends BKScrollView.Delegate {
        public void gridViewWillDisplayCellAtIndexPath(BKGridView gridView, BKGridView.IndexPath indexPath);
        public void gridViewDidSelectCellAtIndexPath(BKGridView gridView, BKGridView.IndexPath indexPath);
    }

    /**
     * Supplies the box count and one cell view per flat box index, plus header and footer views,
     * each in a hidden form and a shown form.
     */
    public interface DataSource {
        public int getNumberOfBoxesInGridView(BKGridView gridView);
        public View gridViewGetCellForBoxAtIndex(BKGridView gridView, int index);
        public View getHiddenViewForHeaderInGridView(BKGridView gridView);
        public View getViewForHeaderInGridView(BKGridView gridView);
        public View getHiddenViewForFooterInGridView(BKGridView gridView);
        public View getViewForFooterInGridView(BKGridView gridView);
    }

    private BKGridView.DataSource mDataSource;
    private BKGridView.Delegate mDelegate;

    /**
     * The constructors follow the Android View forms (context only, XML attributes, attributes
     * with a default style), plus a form that takes a frame Rect.
     */
    public BKGridView(Context context) {
        super(context);
    }

    public BKGridView(Context context, Rect frame) {
        super(context, frame);
    }

    public BKGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BKGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setDataSource(BKGridView.DataSource dataSource) {
        mDataSource = dataSource;
    }

    public void setDelegate(BKGridView.Delegate delegate) {
        mDelegate = delegate;
    }

    public void setPagingEnabled(boolean pagingEnabled) {
    }

    public boolean isPagingEnabled() {
        return false;
    }

    public void setScrollsToTop() {
    }

    @Override
    public boolean scrollsToTop() {
        return false;
    }

    public void setBounces(boolean bounces) {
    }

    public boolean bounces() {
        return false;
    }

    public boolean isScrolling() {
        return false;
    }

    public int getIndexForBoxAtIndexPath(BKGridView.IndexPath indexPath) {
        return BaseKit.NotFound;
    }

}
