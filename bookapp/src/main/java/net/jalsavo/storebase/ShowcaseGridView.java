/*
 * A grid view that satisfies ShowcaseObjectViewImpl without any grid behaviour. Every query
 * returns null, zero, false or a 0×0 size, and every insert, delete, reload and scroll method does
 * nothing. Its only real setup is the flexible-size autoresizing set in initAttributes.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

import net.jalsavo.papyrus.basekit.BKGridView;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.IndexSet;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

/**
 * Callers get an empty grid from it: it never holds cells, pages, header or footer, and setters
 * are ignored, so a getter never returns what was just set.
 */
public class ShowcaseGridView extends BKGridView
        implements ShowcaseObjectView.ShowcaseObjectViewImpl {

    public ShowcaseGridView(Context context) {
        super(context);
    }

    public ShowcaseGridView(Context context, Rect frame) {
        super(context, frame);
    }

    public ShowcaseGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShowcaseGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void initAttributes() {
        super.initAttributes();
        // flexible width and height
        setAutoresizingMask(BKViewAutoresizingFlexibleSize);
    }

    @Override
    public BKView getContentView() {
        // No content view exists, so callers must handle null.
        return null;
    }

    @Override
    public Size getCellSize() {
        // A fresh 0×0 size on each call, the same as getSizeForCellAtIndex for any index.
        return new Size(0, 0);
    }

    @Override
    public void setEagerLoading(boolean enabled) {

    }

    @Override
    public boolean isEagerLoading() {
        return false;
    }

    @Override
    public void setHeaderView(View view) {

    }

    @Override
    public View getHeaderView() {
        return null;
    }

    @Override
    public void setHeaderFloating(boolean floating) {

    }

    @Override
    public boolean isHeaderFloating() {
        return false;
    }

    @Override
    public void setFooterView(View view) {

    }

    @Override
    public View getFooterView() {
        return null;
    }

    @Override
    public void setFooterFloating(boolean floating) {

    }

    @Override
    public boolean isFooterFloating() {
        return false;
    }

    @Override
    public void reloadData() {

    }

    @Override
    public ArrayList<View> getVisibleCells() {
        // Null rather than an empty list, so callers must null-check before iterating.
        return null;
    }

    @Override
    public void updateLayout() {

    }

    @Override
    public int getDefaultMoreCount() {
        return 0;
    }

    @Override
    public void insertCellAtIndex(int index, boolean scroll) {

    }

    @Override
    public void deleteCellAtIndex(int index, boolean scroll) {

    }

    @Override
    public void insertCellsAtIndexes(IndexSet indexes, boolean scroll) {

    }

    @Override
    public void deleteCellsAtIndexes(IndexSet indexes, boolean scroll) {

    }

    @Override
    public int getNumberOfCells() {
        // Always 0, so callers looping over cells do nothing and any index passed to the cell
        // methods is out of range.
        return 0;
    }

    @Override
    public ShowcaseViewCell getViewForCellAtIndex(int index) {
        return null;
    }

    @Override
    public int getIndexOfCell(ShowcaseViewCell cell) {
        // Returns 0 for any cell, including one never in the grid, so the result cannot tell a
        // real first cell from an unknown one.
        return 0;
    }

    @Override
    public Size getSizeForCellAtIndex(int index) {
        return new Size(0, 0);
    }

    @Override
    public int getNumberOfPages() {
        return 0;
    }

    @Override
    public int getCurrentPage() {
        return 0;
    }

    @Override
    public void moveToPageAtIndex(int index, boolean scroll) {

    }

    @Override
    public void scrollCellAtIndexToVisible(int index, boolean scroll) {

    }

    @Override
    public void scrollCellAtIndexToTop(int index, boolean scroll) {

    }

    @Override
    public void scrollCellAtIndexToBottom(int index, boolean scroll) {

    }

    @Override
    public void scrollCellAtIndexToCenter(int index, boolean scroll) {

    }

    @Override
    public void scrollToTop() {

    }

    @Override
    public void scrollToBottom() {

    }

    @Override
    public void unloadOffscreenCells() {

    }
}
