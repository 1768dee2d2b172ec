/*
 * One thumbnail tile. It stacks, from back to front, its content (an image, or an
 * `PapyrusSbmlView` inserted beneath everything else), a selection mask image, a page-number label
 * and a dimming overlay. `setSelected` toggles the mask and `setPreview` toggles the dimming.
 * Theme or orientation changes reload the mask image and pass the theme to any embedded SbmlView.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import net.jalsavo.papyrus.basekit.BKImageView;
import net.jalsavo.papyrus.basekit.BKLabel;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKTileViewCell;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.sbml.Rect;

public class PapyrusThumbnailsViewCell extends BKTileViewCell {

    private BKImageView mImageView;
    private BKImageView mSelectedImageView;
    private BKLabel     mPageNoLabel;
    private BKView      mDimView;
    private int         mIndex;
    private boolean     mPreview;
    private boolean     mSelected;
    private String      mTheme;
    private PapyrusBook.Orientation mOrientation;

    public PapyrusThumbnailsViewCell(Context context) {
        super(context);
    }

    public PapyrusThumbnailsViewCell(Context context, Rect bounds) {
        super(context, bounds);
    }

    public PapyrusThumbnailsViewCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PapyrusThumbnailsViewCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Insertion order sets the drawing order, so the dim overlay added last covers the image, the
     * mask and the label.
     */
    protected void initSubviews() {
        super.initSubviews();

        if (mImageView == null) {
            mImageView = new BKImageView(getContext(), getBounds());
            mImageView.setScaleMode(BKView.BKContentMode.FILL);
            mImageView.setBackgroundColor(Color.TRANSPARENT);
            mImageView.setClipChildren(true);
            this.addView(mImageView);
        }

        if (mSelectedImageView == null) {
            mSelectedImageView = new BKImageView(getContext(), getBounds());
            mSelectedImageView.setBackgroundColor(Color.TRANSPARENT);
            mSelectedImageView.setClipChildren(true);
            this.addView(mSelectedImageView);
        }

        if (mPageNoLabel == null) {
            mPageNoLabel = new BKLabel(getContext(), getBounds());
            mPageNoLabel.setFont(BKResources.getLocalizedFont("ThumbnailsViewCell", "PageNoLabel", mPageNoLabel.getFont()));
            mPageNoLabel.setBackgroundColor(Color.TRANSPARENT);
            this.addView(mPageNoLabel);
        }

        // Starts hidden; only a preview tile reveals it, through `setPreview`.
        mDimView = new BKView(getContext(), getBounds());
        mDimView.setBackgroundColor(PapyrusUtil.getColorFromString("#00000077"));
        mDimView.setHidden(true);
        this.addView(mDimView);
    }

    public void setOrientation(PapyrusBook.Orientation orientation) {
        mOrientation = orientation;

        this.applyTheme(mTheme, mOrientation);
    }

    public void setTheme(String theme) {
        mTheme = theme;

        this.applyTheme(mTheme, mOrientation);
    }

    /**
     * Anything other than a view or an image, including null, leaves the cell's content unchanged.
     */
    public void setTocData(Object tocData) {
        if (tocData instanceof BKView) {
            this.setView((BKView)tocData);
        } else if (tocData instanceof PapyrusImage) {
            this.setImage((PapyrusImage)tocData);
        }
    }

    public void setIndex(int index) {
        mIndex = index;
    }

    public int getIndex() {
        return mIndex;
    }

    public void setPreview(boolean preview) {
        mPreview = preview;
        // Depends on `initSubviews` having created `mDimView` first.
        mDimView.setHidden(!mPreview);
    }

    public void setSelected(boolean selected) {
        mSelected = selected;
        mSelectedImageView.setHidden(!mSelected);
    }

    /**
     * Removes any rendered SbmlView first, so an image tile never shows leftover rendered content
     * behind it.
     */
    private void setImage(PapyrusImage image) {
        for (int i = 0; i < this.getChildCount(); i++) {
            View subView = this.getChildAt(i);

            if (subView instanceof PapyrusSbmlView) {
                ((PapyrusSbmlView)subView).removeFromSuperview();
            }
        }

        mImageView.setImageDrawable(image.getDrawable());
    }

    /**
     * Inserting at index 0 puts the view behind the mask, label and dim overlay. The image is
     * cleared so only one kind of content shows.
     */
    private void setView(BKView view) {
        for (int i = 0; i < this.getChildCount(); i++) {
            View subView = this.getChildAt(i);

            if (subView instanceof PapyrusSbmlView) {
                ((PapyrusSbmlView)subView).removeFromSuperview();
            }
        }

        this.addView(view, 0);
        mImageView.setImageDrawable(null);
    }

    protected void applyTheme(String theme, PapyrusBook.Orientation orientation) {
        PapyrusThemeData themeData = PapyrusThemeData.getSharedData();
        // The landscape flag chooses which variant of the selection mask image the theme supplies.
        boolean landscape = mOrientation == PapyrusBook.Orientation.LANDSCAPE ? true : false;

        this.setSelectedColor(themeData.getMenuColorForTheme(1, theme));
        mSelectedImageView.setImageDrawable(themeData.getImageNamed("storyview_selected_mask.png", theme, "BookView", landscape));

        // Embedded SbmlViews are re-themed in place rather than rebuilt.
        for (int i = 0; i < this.getChildCount(); i++) {
            View subView = this.getChildAt(i);

            if (subView instanceof PapyrusSbmlView) {
                ((PapyrusSbmlView)subView).setTheme(theme);
            }
        }
    }
}
