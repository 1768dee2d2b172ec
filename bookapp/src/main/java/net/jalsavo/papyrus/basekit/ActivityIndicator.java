/*
 * A ProgressBar that starts in the small inverse spinner style and adds shortcuts for sizing and
 * showing it. Its visibility is the only state it changes: setHidden switches between VISIBLE and
 * INVISIBLE, which keeps its layout space; stopAnimating uses GONE, which gives that space up;
 * startAnimating makes it VISIBLE again.
 */
package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public class ActivityIndicator extends ProgressBar {
    public final static int STYLE_NORMAL = android.R.attr.progressBarStyleInverse;
    public final static int STYLE_LARGE = android.R.attr.progressBarStyleLargeInverse;
    public final static int STYLE_SMALL = android.R.attr.progressBarStyleSmallInverse;

    public ActivityIndicator(Context context) {
        super(context, null, STYLE_SMALL);
    }

    public ActivityIndicator(Context context, AttributeSet attrs) {
        super(context, attrs, STYLE_SMALL);
    }

    public ActivityIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setLayoutParams(int width, int height) {
        setLayoutParams(new FrameLayout.LayoutParams(width, height));
    }

    /**
     * Square size: the one value serves as both width and height, so 48 gives a 48x48
     * FrameLayout.LayoutParams.
     */
    public void setLayoutParams(int value) {
        setLayoutParams(new FrameLayout.LayoutParams(value, value));
    }

    public void setHidden(boolean hidden) {
        if(hidden) {
            setVisibility(View.INVISIBLE);
        }
        else {
            setVisibility(View.VISIBLE);
        }
    }

    public void startAnimating() {
        setVisibility(View.VISIBLE);
    }

    public void stopAnimating() {
        setVisibility(View.GONE);
    }
}
