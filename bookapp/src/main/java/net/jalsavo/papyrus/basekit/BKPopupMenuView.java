/*
 * Shows a row of menu buttons that collapses to a single active frame, taking images from a
 * DataSource and reporting choices to a Delegate. mIndexArray maps each button position to a menu
 * index, and setActiveMenuAtIndex rebuilds it with the active menu first. showMenuView applies
 * that mapping to every button's images, resizes the view to the menu's height and starts a
 * three-second auto-hide. hideMenuView shrinks the view back to the active frame. A press closes
 * the menu and, except for the first button when active mode is off, notifies the delegate.
 */
package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.Comparator;

import net.jalsavo.papyrus.sbml.Rect;

public class BKPopupMenuView extends BKView {

    public interface DataSource {
        // This delegate callback should return an image to be shown for the specified image menu.
        Drawable popupMenuViewGetNormalImageForMenuAtIndex(BKPopupMenuView popupMenuView, int index);
        Drawable popupMenuViewGetHighlightedImageForMenuAtIndex(BKPopupMenuView popupMenuView, int index);
    }

    public interface Delegate {
        // This method is called when a menu is selected.
        void popupMenuViewDidSelectMenuAtIndex(BKPopupMenuView popupMenuView, int index);
    }

    protected DataSource mDataSource;
    protected Delegate mDelegate;

    protected BKButton mActiveButton;
    protected BKButton[] mButtons;
    protected View mMenuView;
    protected View mActiveFrame;

    /**
     * Set true by initAttributes; while true, a pressed menu also becomes the active one.
     */
    private boolean mActiveMode;
    private int mActiveIndex;
    /**
     * Counts showMenuView calls so that a delayed hide can tell whether a newer show followed it.
     */
    private int mShowCount;

    // Menu index shown by each button, in button order
    protected ArrayList<Integer> mIndexArray;

    // Initialization

    public BKPopupMenuView(Context context) {
        super(context);
        mButtons = new BKButton[0];
    }

    public BKPopupMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mButtons = new BKButton[0];
    }

    public BKPopupMenuView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
        mButtons = new BKButton[0];
    }

    public BKPopupMenuView(Context context, Rect frame) {
        super(context, frame);
        mButtons = new BKButton[0];
    }

    protected void initAttributes()
    {
        super.initAttributes();
        mActiveMode = true;
    }

    protected void initSubviews()
    {
        super.initSubviews();

        // setActiveMenuAtIndex writes slot 0, so the index array must exist and be non-empty
        // first.
        initIndexArray();
        setActiveMenuAtIndex(0);

        hideMenuView();
    }

    private void initIndexArray()
    {
        // Its size is taken from mButtons; setButtons rebuilds it.
        mIndexArray = new ArrayList<Integer>(mButtons.length);
        for (int i = 0; i < mButtons.length; i++)
            mIndexArray.add(i);
    }

    // Managing the data source

    public void setDataSource(DataSource dataSource)
    {
        mDataSource = dataSource;
    }

    // Managing the delegate

    public void setDelegate(Delegate delegate)
    {
        mDelegate = delegate;
    }

    // Managing the buttons

    public void setButtons(BKButton[] buttons)
    {
        // The comparator ranks every pair equal; afterwards the index array is rebuilt only if
        // initSubviews has already created it, and the active index is reapplied.
        BKButton[] sortedButtons = ArrayUtils.getSortedArray(buttons, new Comparator<BKButton>() {
            public int compare(BKButton button1, BKButton button2) {
                return 0;
            }
        });

        mButtons = sortedButtons;

        if (mIndexArray != null) {
            initIndexArray();
            if (!mIndexArray.isEmpty())
                setActiveMenuAtIndex(mActiveIndex);
        }
    }

    // Managing the Active Menu

    public void setActiveMenuAtIndex(int index)
    {
        mActiveIndex = index;

        mIndexArray.set(0, mActiveIndex);

        // Slot 0 holds the active menu and later slots count up from 0, skipping it: four buttons
        // with active index 2 give [2, 0, 1, 3].
        int counter = 0;
        for (int order = 1; order < mIndexArray.size(); order++) {
            if (counter == mActiveIndex) {
                counter++;
            }
            mIndexArray.set(order, counter);
            counter++;
        }

        // Only mActiveButton is refreshed here; the menu buttons get their images in showMenuView.
        updateButtonToMenuAtIndex(mActiveButton, mActiveIndex);
    }

    public int getActiveIndex()
    {
        return mActiveIndex;
    }

    // Showing and hiding the menu

    public void cancel()
    {
        hideMenuViewIfNeeded();
    }

    public void showMenuView()
    {
        for (int i = 0; i < mButtons.length; i++) {
            BKButton menuButton = mButtons[i];
            int menuIndex = mIndexArray.get(i);
            updateButtonToMenuAtIndex(menuButton, menuIndex);
        }

        // Width stays; height becomes the menu view's, so the whole menu fits.
        float x = getOrigin().x;
        float y = getOrigin().y;
        float w = getBounds().width;
        float h = BKView.getBounds(mMenuView).height;
        setFrame(new Rect(x, y, w, h));

        BKView.setHidden(mMenuView, false);
        BKView.setHidden(mActiveFrame, true);

        // Auto-hides after 3 seconds, and does nothing if the menu is already hidden or was
        // shown again since.
        final int showCount = ++mShowCount;
        BaseKit.performBlockAfterDelay(
                3000L, new Runnable() {
                    @Override
                    public void run() {
                        if (showCount == mShowCount)
                            hideMenuViewIfNeeded();
                    }
                });
    }

    public void hideMenuView()
    {
        float x = getOrigin().x;
        float y = getOrigin().y;
        float w = getBounds().width;
        float h = BKView.getBounds(mActiveFrame).height;
        setFrame(new Rect(x, y, w, h));

        BKView.setHidden(mMenuView, true);
        BKView.setHidden(mActiveFrame, false);
    }

    protected boolean isMenuViewVisible()
    {
        return !BKView.isHidden(mMenuView);
    }

    private void hideMenuViewIfNeeded()
    {
        if (isMenuViewVisible())
            hideMenuView();
    }

    protected void updateButtonToMenuAtIndex(BKButton button, int index)
    {
        // State 0: normal, state 1: highlighted
        Drawable normalImage = mDataSource.popupMenuViewGetNormalImageForMenuAtIndex(this, index);
        button.setImageDrawable(normalImage, 0);

        Drawable highlightedImage = mDataSource.popupMenuViewGetHighlightedImageForMenuAtIndex(this, index);
        button.setImageDrawable(highlightedImage, 1);
    }

    // Responding to button events

    public void menuButtonPressed(View sender)
    {
        int buttonIndex = ArrayUtils.getIndexOfObject(mButtons, sender);
        int menuIndex = mIndexArray.get(buttonIndex);

        // Button 0 shows the active menu, so with active mode off pressing it only closes the
        // menu; in active mode the choice is moved to slot 0 before the delegate hears of it.
        if( mActiveMode || buttonIndex > 0 ) {
            if (mActiveMode)
                setActiveMenuAtIndex(menuIndex);

            mDelegate.popupMenuViewDidSelectMenuAtIndex(this, menuIndex);
        }

        hideMenuView();
    }

    public void activateButtonPressed(View sender)
    {
        showMenuView();
    }
}
