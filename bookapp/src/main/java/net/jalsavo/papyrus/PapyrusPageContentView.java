/*
 * Draws one page of a loaded book into an Android view. onDraw points a reusable PapyrusCanvas and
 * mDrawCanvas at the framework Canvas only while drawPage runs, then clears both. drawPage asks
 * the data source for selection ranges and hidden section ids. It passes them with the page index
 * to a BookRenderer whose delegate forwards each drawing primitive to the PapyrusCanvas. Last, it
 * draws a gutter image when the book is two-sided. The book, index and content type setters
 * invalidate the view, so the next draw uses the new values.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.Set;

import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.ImageUtils;
import net.jalsavo.papyrus.basekit.Range;
import net.jalsavo.papyrus.sbml.Book;
import net.jalsavo.papyrus.sbml.BookRenderer;
import net.jalsavo.papyrus.sbml.Document;
import net.jalsavo.papyrus.sbml.PageRenderer;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Section;
import net.jalsavo.papyrus.sbml.Selection;
import net.jalsavo.papyrus.sbml.drawable.BorderDrawable;
import net.jalsavo.papyrus.sbml.drawable.ImageDrawable;
import net.jalsavo.papyrus.sbml.drawable.LinesDrawable;
import net.jalsavo.papyrus.sbml.drawable.RectDrawable;
import net.jalsavo.papyrus.sbml.drawable.TextDrawable;

public class PapyrusPageContentView extends BKView {

    public enum PapyrusPageContentType {
        ALL,
        TEXT,
        NOTEXT,
    };

    /**
     * Supplies per-draw state the view does not own: the selection ranges to highlight, counted
     * first and then fetched by index, and the ids of sections to leave out. It is queried on
     * every drawPage call.
     */
    public interface DataSource {
        int getNumberOfSelectionRangesInPageContentView(PapyrusPageContentView pageContentView);
        Range pageContentViewGetSelectionRangeAtIndex(PapyrusPageContentView pageContentView, int index);
        Set<String> getIdentifiersForHiddenSectionsInPageContentView(PapyrusPageContentView pageContentView);
    }

    private DataSource mDataSource;
    private PapyrusBook mBook;
    private int mIndex;
    protected PapyrusPageContentType mContentType;
    /**
     * Reused across draws; it points at a real Canvas only while onDraw is running.
     */
    private PapyrusCanvas mCanvas;
    /**
     * Raw canvas used for the gutter image. It is non-null only during onDraw, so a drawPage call
     * from anywhere else skips the gutter.
     */
    private Canvas mDrawCanvas;

    public PapyrusPageContentView(Context context) {
        super(context);
    }

    public PapyrusPageContentView(Context context, Rect frame) {
        super(context, frame);
    }

    protected void initAttributes() {
        super.initAttributes();
        // Clearing the will-not-draw flag makes Android call onDraw for this view, which paints
        // all of its content itself.
        setWillNotDraw(false);
        mCanvas = new PapyrusCanvas();
    }

    public void setDataSource(DataSource dataSource) {
        mDataSource = dataSource;
    }

    public void setBook(PapyrusBook book) {
        mBook = book;
        invalidate();
    }

    public PapyrusBook getBook() {
        return mBook;
    }

    public void setIndex(int index) {
        mIndex = index;
        invalidate();
    }

    public int getIndex() {
        return mIndex;
    }

    public void setContentType(PapyrusPageContentType type) {
        mContentType = type;
        invalidate();
    }

    PapyrusPageContentType getContentType() {
        return mContentType;
    }

    protected void onDraw(Canvas canvas) {
        PapyrusPageView pageView = PapyrusPageView.getPageViewForDescendant(this);
        // Nothing is drawn until a book is set and loaded and the index is a real page rather than
        // BaseKit.NotFound.
        if (mBook == null || !mBook.isLoaded() || mIndex == BaseKit.NotFound) {
            return;
        }

        // Both canvas references are set before drawing and cleared after it, so neither keeps the
        // framework canvas beyond this frame.
        mCanvas.setCanvas(canvas);
        mDrawCanvas = canvas;
        drawPage(pageView);
        mDrawCanvas = null;
        mCanvas.setCanvas(null);
    }

    /**
     * Expects a data source to be set and pageView to be non-null, because both are used here
     * without checks.
     */
    public void drawPage(PapyrusPageView pageView) {
        String theme = PapyrusPageView.getNameForTheme(pageView.getTheme());
        ArrayList<Selection> selectionArray = new ArrayList<>();

        // ================================================================
        // selection 표시하기
        // ================================================================
        {
            // One Selection is made per range: range.location becomes the offset and range.length
            // the length, and the colors are chosen by theme.
            int count = mDataSource.getNumberOfSelectionRangesInPageContentView(this);
            for (int i = 0; i < count; i++) {
                Range range = mDataSource.pageContentViewGetSelectionRangeAtIndex(this, i);
                Selection selection = new Selection();
                selection.offset = range.location;
                selection.length = range.length;
                // The night theme uses a dark gray highlight with light gray text. Every other
                // theme uses a gray-brown highlight with white text.
                if (pageView.getTheme() == PapyrusPageView.PapyrusPageViewTheme.NIGHT) {
                    selection.highlightColor = Color.argb(255, 60, 60, 60);
                    selection.textColor = Color.argb(255, 218, 218, 218);
                } else {
                    selection.highlightColor = Color.argb(255, 149, 142, 130);
                    selection.textColor = Color.argb(255, 255, 255, 255);
                }
                selectionArray.add(selection);
            }
        }

        // ================================================================
        // hidden sections 정보 가져오기
        // ================================================================
        ArrayList<String> hiddenSectionArray = new ArrayList<String>();
        // Only ids that name a section in the book's document are passed on; unknown ids are
        // dropped before rendering.
        Set<String> ids = mDataSource.getIdentifiersForHiddenSectionsInPageContentView(this);
        Document doc = mBook.getImpl().getDocument();
        for (String sectionId : BKArrayList.safeArray(ids)) {
            Section section = doc.findSectionById(sectionId);
            if (section != null) {
                hiddenSectionArray.add(sectionId);
            }
        }

        // ================================================================
        // book render
        // ================================================================
        {
            // A new renderer is built on each draw with the current theme name, so a theme change
            // shows on the next invalidate.
            BookRenderer bookRenderer = new PapyrusBookRenderer(mBook, theme, mCanvas);
            bookRenderer.drawPage(mBook.getImpl(), mIndex,
                    selectionArray.toArray(new Selection[0]), hiddenSectionArray.toArray(new String[0]));
        }

        // The gutter image is centered on one vertical edge. imageX starts at minus half the image
        // width, so the image straddles the left edge; for even page numbers it moves to straddle
        // the right edge. Example: image 20 wide, view 600 wide, index 4 gives imageX = -10 + 600
        // = 590, drawn from 590 to 610. In reverse direction one is added before the parity test,
        // so index 4 becomes 5 and stays on the left edge.
        if (mBook.isTwoSided()) {
            Drawable gutterImage = ImageUtils.getResourceImageNamed("bookview_gutter");
            if (gutterImage != null) {
                float imageX = -(ImageUtils.getImageSize(gutterImage).width / 2);
                float imageW = ImageUtils.getImageSize(gutterImage).width;
                float imageH = ImageUtils.getImageSize(gutterImage).height;
                int pageNumber = mIndex;
                if (mBook.isReverseDirection()) {
                    pageNumber += 1;
                }
                if (pageNumber % 2 == 0) {
                    imageX = getBounds().width + imageX;
                }
                // The gutter is drawn directly on the framework canvas, so this step runs only
                // inside onDraw.
                if (mDrawCanvas != null) {
                    gutterImage.setBounds((int) imageX, 0, (int) (imageX + imageW), (int) imageH);
                    gutterImage.draw(mDrawCanvas);
                }
            }
        }
    }

    @Override
    public void release() {
        super.release();
    }

    /**
     * Renderer whose default text color comes from the shared theme data for the given theme name,
     * and whose drawing is delegated to PageContentRenderer.
     */
    private static class PapyrusBookRenderer extends BookRenderer {

        public PapyrusBookRenderer(PapyrusBook book, String theme, PapyrusCanvas canvas) {
            super(new PageContentRenderer(book, theme, canvas));
            PapyrusThemeData themeData = PapyrusThemeData.getSharedData();
            setDefaultTextColor(themeData.getTextColorForTheme(theme));
        }

        /**
         * Delegate that maps renderer callbacks onto the book and canvas given at construction.
         * Drawing primitives go straight to the PapyrusCanvas, page markers are computed from the
         * index, and title and marker colors both use the theme's text color.
         */
        private static class PageContentRenderer implements BookRenderer.Delegate {

            private PapyrusBook mBook;
            private String mTheme;
            private PapyrusCanvas mCanvas;

            public PageContentRenderer(PapyrusBook book, String theme, PapyrusCanvas canvas) {
                mBook = book;
                mTheme = theme;
                mCanvas = canvas;
            }

            @Override
            public boolean drawPageBackground(BookRenderer renderer, Book book, int pageIndex) {
                return true;
            }

            /**
             * With a cover, index 0 is the cover and gets an empty marker, and later pages show
             * their index unchanged (index 5 shows "5"). Without a cover, numbering starts at one
             * (index 0 shows "1").
             */
            @Override
            public String getPageMarker(BookRenderer renderer, Book book, int pageIndex) {
                if (mBook.hasCover()) {
                    return pageIndex == 0 ? "" : String.valueOf(pageIndex);
                } else {
                    return String.valueOf(pageIndex + 1);
                }
            }

            @Override
            public int getPageTitleColor(BookRenderer renderer, Book book, int pageIndex) {
                PapyrusThemeData themeData = PapyrusThemeData.getSharedData();
                return themeData.getTextColorForTheme(mTheme);
            }

            @Override
            public int getPageMarkerColor(BookRenderer renderer, Book book, int pageIndex) {
                PapyrusThemeData themeData = PapyrusThemeData.getSharedData();
                return themeData.getTextColorForTheme(mTheme);
            }

            @Override
            public void fillRect(PageRenderer renderer, RectDrawable rectDrawable) {
                mCanvas.fillRect(rectDrawable);
            }

            @Override
            public void drawText(PageRenderer renderer, TextDrawable textDrawable) {
                mCanvas.drawText(textDrawable);
            }

            @Override
            public void drawImage(PageRenderer renderer, ImageDrawable imageDrawable) {
                // Images the book cannot supply by name are skipped instead of drawn.
                PapyrusImage image = mBook.getPageImageNamed(imageDrawable.name);
                if (image != null) {
                    mCanvas.drawImage(imageDrawable, image);
                }
            }

            @Override
            public void drawBorder(PageRenderer renderer, BorderDrawable borderDrawable) {
                mCanvas.drawBorder(borderDrawable);
            }

            @Override
            public void drawLines(PageRenderer renderer, LinesDrawable linesDrawable) {
                mCanvas.drawLines(linesDrawable);
            }
        }
    }
}
