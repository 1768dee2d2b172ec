/*
 * Table row view holding a reuse identifier, a selected color and a fixed height used when
 * measuring. It creates one text label sized to its bounds and resizing with it, and can place a
 * background view behind its other children. onTouchEvent returns false, so under Android's
 * dispatch touches are not consumed here and pass back up to the parent view.
 */
package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import net.jalsavo.papyrus.sbml.Rect;

@SuppressWarnings("UnusedDeclaration")
public class BKTableViewCell extends BKView
{
    private String mReuseIdentifier;
    private int mSelectedColor;
    private float mHeightThatFits;

    private BKLabel mTextLabel;
    private BKLabel mDetailTextLabel;
    private android.widget.ImageView mImageView;
    private View mBackgroundView;


    public BKTableViewCell(Context context) {
        super(context);
    }

    public BKTableViewCell(Context context, Rect frame) {
        super(context, frame);
    }

    public BKTableViewCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BKTableViewCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    @Override
    protected void initAttributes() {
        super.initAttributes();
    }

    @Override
    protected void initSubviews() {
        super.initSubviews();

        this.mTextLabel = new BKLabel(getContext(), getBounds());
        this.mTextLabel.setAutoresizingMask(BKViewAutoresizingFlexibleSize);
        this.mTextLabel.setBackgroundColor(Color.TRANSPARENT);
        this.mTextLabel.setLineBreakMode(BKLineBreakMode.TruncatingTail);
        addView(this.mTextLabel);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Width stays as measured by the superclass, but height becomes mHeightThatFits cut to an
        // int: 43.7 gives 43, and an unset value gives 0.
        setMeasuredDimension(getMeasuredWidth(), (int) this.mHeightThatFits);
    }



    public void setReuseIdentifier(String reuseIdentifier) {
        this.mReuseIdentifier = reuseIdentifier;
    }

    public String getReuseIdentifier() {
        return this.mReuseIdentifier;
    }

    public void setSelectedColor(int selectedColor) {
        this.mSelectedColor = selectedColor;
    }

    public int getSelectedColor() {
        return this.mSelectedColor;
    }

    /**
     * Takes effect at the next measure pass, where onMeasure reads it.
     */
    public void setHeightThatFits(float heightThatFits) {
        this.mHeightThatFits = heightThatFits;
    }



    public BKLabel getTextLabel() {
        return this.mTextLabel;
    }



    public void setBackgroundView(View backgroundView) {
        // The old background is detached first; passing null only removes it.
        if (this.mBackgroundView != null) {
            removeFromSuperview(this.mBackgroundView);
        }

        if (backgroundView != null) {
            // Index 0 puts the background before the text label in drawing order, so it is drawn
            // beneath it.
            addView(backgroundView, 0);
        }

        this.mBackgroundView = backgroundView;
    }

    public View getBackgroundView() {
        return this.mBackgroundView;
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }
}
