package net.jalsavo.papyrus.sbml;

import net.jalsavo.papyrus.sbml.drawable.Drawable;
import net.jalsavo.papyrus.sbml.drawable.DrawableFactory;
import net.jalsavo.papyrus.sbml.drawable.RectDrawable;
import net.jalsavo.papyrus.sbml.drawable.TextDrawable;

/**
 * Draws one page of a compiled book: its background (unless the delegate draws it), its content
 * and its page marker, centred in the bottom margin.
 */
public class BookRenderer extends PageRenderer {

    public interface Delegate extends PageRenderer.Delegate {
        /**
         * Returns true when the delegate has drawn the page background itself.
         */
        boolean drawPageBackground(BookRenderer renderer, Book book, int pageIndex);
        /**
         * The page number text; null or empty for none.
         */
        String getPageMarker(BookRenderer renderer, Book book, int pageIndex);
        int getPageTitleColor(BookRenderer renderer, Book book, int pageIndex);
        int getPageMarkerColor(BookRenderer renderer, Book book, int pageIndex);
    }

    private final Delegate mDelegate;
    private final DrawableFactory mDrawableFactory = new DrawableFactory();

    public BookRenderer(Delegate delegate) {
        super(delegate);
        mDelegate = delegate;
    }

    public void drawPage(Book book, int pageIndex, Selection[] selections, String[] hiddenSections) {
        Book.Layout layout = book.getLayout();
        int width = (int)layout.pageWidth;
        int height = (int)layout.pageHeight;

        if (!mDelegate.drawPageBackground(this, book, pageIndex)) {
            PageBackgroundContext background = book.getPageBackgroundContext(pageIndex);
            if (background != null && background.color != 0) {
                RectDrawable backgroundDrawable = mDrawableFactory.createRectDrawable(0, 0, width, height, background.color, null);
                mDelegate.fillRect(this, backgroundDrawable);
                backgroundDrawable.recycle();
            }
        }

        Drawable[] drawables = book.getPageDrawables(pageIndex, false, null, width, height, selections, hiddenSections);

        // The marker is set in the font of the page's last text, which is taken before the
        // drawables go back to their factory.
        TextDrawable lastText = null;
        if (drawables != null) {
            for (Drawable drawable : drawables) {
                if (drawable instanceof TextDrawable) lastText = (TextDrawable)drawable;
            }
        }
        Font markerFont = (lastText != null ? lastText.font : null);
        drawDrawables(drawables);

        String marker = mDelegate.getPageMarker(this, book, pageIndex);
        if (marker != null && marker.length() > 0 && markerFont != null) {
            float markerWidth = markerFont.measureText(marker);
            float markerHeight = markerFont.lineHeight();
            float y = height - layout.pageMarginBottom / 2 - markerHeight / 2;
            if (layout.pageMarginBottom < markerHeight) y = height - markerHeight;
            TextDrawable markerDrawable = mDrawableFactory.createTextDrawable((width - markerWidth) / 2, y,
                    markerWidth, markerHeight, marker, markerFont, 1,
                    mDelegate.getPageMarkerColor(this, book, pageIndex), "", null);
            mDelegate.drawText(this, markerDrawable);
            markerDrawable.recycle();
        }
    }
}
