/*
 * Shows a row of menu buttons and keeps one selected index, marking only the button at that index
 * as selected. Buttons are sorted through BKArrayList.getSortedArray when set, and the stored
 * index is then reapplied to the new list. A pressed button is looked up by position, selected,
 * and that position is reported to the delegate.
 */
package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

import net.jalsavo.papyrus.sbml.Rect;

@SuppressWarnings({"UnusedDeclaration"})
public class BKTabMenuView extends BKView {
    private Delegate mDelegate;
    private ArrayList<BKButton> mButtons;
    // Starts at 0 and may hold an index past the end of the list or BaseKit.NotFound; the next
    // setButtons applies it again.
    private int mSelectIndex;

    public interface Delegate {
        public void tabMenuViewDidSelectMenuAtIndex(BKTabMenuView tabMenuView, int index);
    }

    public BKTabMenuView(Context context) {
        super(context);
    }

    public BKTabMenuView(Context context, Rect frame) {
        super(context, frame);
    }

    public BKTabMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BKTabMenuView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onCreateView(AttributeSet attrs) {
        super.onCreateView(attrs);
        this.mButtons = new ArrayList<BKButton>();
    }

    public void setDelegate(Delegate delegate) {
        this.mDelegate = delegate;
    }

    public Delegate getDelegate() {
        return this.mDelegate;
    }

    public void setButtons(ArrayList<BKButton> buttons) {
        ArrayList<BKButton> sortedButtons = BKArrayList.getSortedArray(buttons);
        this.mButtons = sortedButtons;

        // Keeps the selection across a button change: with index 1 and three new buttons, the
        // second new button becomes selected.
        selectMenuAtIndex(this.mSelectIndex);
    }

    public ArrayList<BKButton> getButtons() {
        return this.mButtons;
    }

    public void selectMenuAtIndex(int index) {
        this.mSelectIndex = index;

        // An out-of-range index is still stored above but leaves every button's selected state
        // unchanged.
        if (this.mSelectIndex < this.mButtons.size()) {
            for (View view : this.mButtons) {
                view.setSelected(false);
            }
            View selectButton = this.mButtons.get(this.mSelectIndex);
            if (selectButton != null) {
                selectButton.setSelected(true);
            }
        }
    }

    public void deselectMenuAtIndex(int index) {
        // Marks that no menu is selected
        this.mSelectIndex = BaseKit.NotFound;

        if (index < this.mButtons.size()) {
            View selectButton = this.mButtons.get(index);
            if (selectButton != null) {
                selectButton.setSelected(false);
            }
        }
    }

    public int getSelectIndex() {
        return this.mSelectIndex;
    }

    @SuppressWarnings({"SuspiciousMethodCalls"})
    public void menuButtonPressed(View sender) {
        // indexOf compares with equals, and the delegate receives the same index that was just
        // selected; setDelegate must come first, as the delegate is called without a null check.
        int menuIndex = this.mButtons.indexOf(sender);
        selectMenuAtIndex(menuIndex);

        this.mDelegate.tabMenuViewDidSelectMenuAtIndex(this, menuIndex);
    }
}
