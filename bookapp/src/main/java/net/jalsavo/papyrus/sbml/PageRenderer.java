package net.jalsavo.papyrus.sbml;

import net.jalsavo.papyrus.sbml.drawable.BorderDrawable;
import net.jalsavo.papyrus.sbml.drawable.Drawable;
import net.jalsavo.papyrus.sbml.drawable.ImageDrawable;
import net.jalsavo.papyrus.sbml.drawable.LinesDrawable;
import net.jalsavo.papyrus.sbml.drawable.RectDrawable;
import net.jalsavo.papyrus.sbml.drawable.TextDrawable;

/**
 * Draws a page by handing each of its drawables, in order, to the delegate, which paints it on
 * its canvas. Every drawable goes back to its factory once the delegate returns, so a delegate
 * must not keep one.
 */
public class PageRenderer {

    public interface Delegate {
        void fillRect(PageRenderer renderer, RectDrawable drawable);
        void drawText(PageRenderer renderer, TextDrawable drawable);
        void drawImage(PageRenderer renderer, ImageDrawable drawable);
        void drawBorder(PageRenderer renderer, BorderDrawable drawable);
        void drawLines(PageRenderer renderer, LinesDrawable drawable);
    }

    private final Delegate mDelegate;
    /**
     * Opaque black until set. Text whose markup sets no color (color 0) is drawn in it.
     */
    private int mDefaultTextColor = 0xff000000;

    public PageRenderer(Delegate delegate) {
        mDelegate = delegate;
    }

    public int getDefaultTextColor() {
        return mDefaultTextColor;
    }

    public void setDefaultTextColor(int color) {
        mDefaultTextColor = color;
    }

    /**
     * selections may be null. The sections whose ids hiddenSections names (null for none) are
     * left out, with everything in them.
     */
    public void draw(Page page, Selection[] selections, String[] hiddenSections) {
        drawDrawables(page.getDrawables(selections, hiddenSections));
    }

    protected void drawDrawables(Drawable[] drawables) {
        if (drawables == null) return;
        for (Drawable drawable : drawables) {
            if (drawable == null) continue;
            if (drawable instanceof TextDrawable) {
                TextDrawable textDrawable = (TextDrawable)drawable;
                if (textDrawable.color == 0) textDrawable.color = mDefaultTextColor;
                mDelegate.drawText(this, textDrawable);
            } else if (drawable instanceof RectDrawable) {
                mDelegate.fillRect(this, (RectDrawable)drawable);
            } else if (drawable instanceof ImageDrawable) {
                mDelegate.drawImage(this, (ImageDrawable)drawable);
            } else if (drawable instanceof BorderDrawable) {
                mDelegate.drawBorder(this, (BorderDrawable)drawable);
            } else if (drawable instanceof LinesDrawable) {
                mDelegate.drawLines(this, (LinesDrawable)drawable);
            }
            drawable.recycle();
        }
    }
}
