/*
 * Renders one row of a list of marks in a book: page title, page label, percentage position,
 * marked date, a preview line and an icon. Cells come from phone or tablet XML layouts, and a
 * static cache inflates one cell per reuse identifier to learn its row height. The subviews are
 * either created in code or found by tag in the inflated layout, and localized fonts are then
 * applied. setBook must be called before setMark, which fills the labels from the book; setTheme
 * and setOrientation reapply theme colors and theme-dependent icons.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKImageView;
import net.jalsavo.papyrus.basekit.BKLabel;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BKTableViewCell;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.ColorUtils;
import net.jalsavo.papyrus.basekit.DisplayUtils;

public class PapyrusMarkTableViewCell extends BKTableViewCell {
    protected BKView mBackgroundView;
    protected BKImageView mIconView;
    protected BKLabel mTitleLabel;
    protected BKLabel mPreviewLabel;
    protected BKLabel mPageNoLabel;
    protected BKLabel mPositionLabel;
    protected BKLabel mDateLabel;

    protected PapyrusBook.Orientation mOrientation;
    protected String mTheme;
    private PapyrusBook mBook;
    private PapyrusMark mMark;

    /**
     * Row heights keyed by reuse identifier, created on first use and shared by all cells.
     */
    protected static HashMap<String, Float> sHeightMap;

    public static PapyrusMarkTableViewCell loadFromXmlWithReuseIdentifier(final String reuseIdentifier) {
        PapyrusMarkTableViewCell cell;
        if (BaseKit.isTablet())
            cell = (PapyrusMarkTableViewCell) BaseKit.loadFromXml("marktableview_cell_tablet");
        else
            cell = (PapyrusMarkTableViewCell) BaseKit.loadFromXml("marktableview_cell_phone");
        cell.setReuseIdentifier(reuseIdentifier);
        return cell;
    }

    /**
     * Inflates a throwaway cell only the first time an identifier is seen and caches its bounds
     * height; later calls return the cached value.
     */
    public static float getHeightThatFitsWithReuseIdentifier(final String reuseIdentifier) {
        if (sHeightMap == null)
            sHeightMap = new HashMap<String, Float>();
        Float height = sHeightMap.get(reuseIdentifier);
        if (height == null) {
            PapyrusMarkTableViewCell cell = loadFromXmlWithReuseIdentifier(reuseIdentifier);
            height = cell.getBounds().height;
            sHeightMap.put(reuseIdentifier, height);
        }
        return height;
    }

    public PapyrusMarkTableViewCell(Context context) {
        super(context);
    }

    public PapyrusMarkTableViewCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PapyrusMarkTableViewCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onCreateView(final AttributeSet attrs) {
        super.onCreateView(attrs);
        // A null attribute set means the cell is built in code, so plain subviews are created
        // here; inflated cells get theirs from onInflateView instead.
        if (attrs == null) {
            mBackgroundView = new BKView(getContext());
            mIconView = new BKImageView(getContext());
            mTitleLabel = new BKLabel(getContext());
            mPreviewLabel = new BKLabel(getContext());
            mPageNoLabel = new BKLabel(getContext());
            mPositionLabel = new BKLabel(getContext());
            mDateLabel = new BKLabel(getContext());
        }
    }

    @Override
    protected void onInflateView() {
        super.onInflateView();
        // Each subview is looked up by tag, so the XML layouts must tag them with these exact
        // names.
        mBackgroundView = (BKView) findViewWithTag("backgroundView", BKView.class);
        mIconView = (BKImageView) findViewWithTag("iconView", BKImageView.class);
        mTitleLabel = (BKLabel) findViewWithTag("titleLabel", BKLabel.class);
        mPreviewLabel = (BKLabel) findViewWithTag("previewLabel", BKLabel.class);
        mPageNoLabel = (BKLabel) findViewWithTag("pageNoLabel", BKLabel.class);
        mPositionLabel = (BKLabel) findViewWithTag("positionLabel", BKLabel.class);
        mDateLabel = (BKLabel) findViewWithTag("dateLabel", BKLabel.class);
    }

    @Override
    protected void initAttributes() {
        super.initAttributes();
        setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    protected void initSubviews() {
        super.initSubviews();
        // Runs after the subviews exist; each label's current font is passed as the fallback when
        // no localized font is found.
        mTitleLabel.setFont(BKResources.getLocalizedFont("MarkTableViewCell", "TitleLabel",  mTitleLabel.getFont()));
        mPreviewLabel.setFont(BKResources.getLocalizedFont("MarkTableViewCell", "PreviewLabel", mPreviewLabel.getFont()));
        mPageNoLabel.setFont(BKResources.getLocalizedFont("MarkTableViewCell", "PageNoLabel", mPageNoLabel.getFont()));
        mPositionLabel.setFont(BKResources.getLocalizedFont("MarkTableViewCell", "PositionLabel", mPositionLabel.getFont()));
        mDateLabel.setFont(BKResources.getLocalizedFont("MarkTableViewCell", "DateLabel", mDateLabel.getFont()));
    }

    public void setOrientation(PapyrusBook.Orientation orientation) {
        // Orientation is stored and passed to applyTheme, which styles from the theme alone.
        mOrientation = orientation;
        applyTheme(mTheme, mOrientation);
    }

    public void setTheme(String theme) {
        mTheme = theme;
        applyTheme(mTheme, mOrientation);
    }

    public void setBook(PapyrusBook book) {
        mBook = book;
    }

    public PapyrusBook getBook() {
        return mBook;
    }

    public void setMark(PapyrusMark mark) {
        mMark = mark;

        // Uses mBook, so setBook must come first. Position is the location as a fraction of the
        // last location index: with a volume of 1001 and location 500 the label reads 50%.
        int pageIndex =  mBook.getPageIndexForLocation(mMark.getLocation());
        float position = (float) mMark.getLocation()/(mBook.getVolume() - 1L);

        mTitleLabel.setText(mBook.getTitleForPageAtIndex(pageIndex));
        mPageNoLabel.setText(getStringFromPageAtIndex(pageIndex));
        mPositionLabel.setText(String.format("%.0f%%", 100.0f * position));
        mDateLabel.setText(getStringFromMarkedTime(mMark.getMarkedTime()));

        // A highlight with a note shows the note and the memo icon; a highlight without one shows
        // its preview text and a dot of its color; any other mark shows its preview text and the
        // bookmark icon. Newlines are stripped by BKString before display.
        if (mMark instanceof PapyrusHighlight) {
            PapyrusHighlight highlight = (PapyrusHighlight) mMark;
            if (highlight.getNoteText().length() > 0) {
                mPreviewLabel.setText(BKString.getStringByIgnoringNewline(highlight.getNoteText()));
                mIconView.setImageDrawable(getIconImageForMemo());
            } else {
                mPreviewLabel.setText(BKString.getStringByIgnoringNewline(mMark.getPreviewText()));
                mIconView.setImageDrawable(getIconImageForColorAtIndex(highlight.getColorIndex()));
            }
        } else {
            mPreviewLabel.setText(BKString.getStringByIgnoringNewline(mMark.getPreviewText()));
            mIconView.setImageDrawable(getIconImageForBookmark());
        }
    }

    public PapyrusMark getMark() {
        return mMark;
    }

    protected void applyTheme(final String theme, final PapyrusBook.Orientation orientation) {
        PapyrusThemeData themeData = PapyrusThemeData.getSharedData();
        mBackgroundView.setBackgroundColor(themeData.getMenuColorForTheme(2, theme));
        // The selected-row color is menu color 1 with an alpha of 76.
        setSelectedColor(ColorUtils.getColorWithAlpha(themeData.getMenuColorForTheme(1, theme), 76));
        mTitleLabel.setTextColor(themeData.getLabelColorForTheme(1, theme));
        mPreviewLabel.setTextColor(themeData.getLabelColorForTheme(0, theme));
        mPageNoLabel.setTextColor(themeData.getLabelColorForTheme(1, theme));
        mPositionLabel.setTextColor(themeData.getLabelColorForTheme(1, theme));
        mDateLabel.setTextColor(themeData.getLabelColorForTheme(1, theme));

        // Icons are picked again because the memo and bookmark images depend on mTheme; before
        // setMark, mMark is null and the bookmark icon is used.
        if (mMark instanceof PapyrusHighlight) {
            PapyrusHighlight highlight = (PapyrusHighlight) mMark;
            if (highlight.getNoteText().length() > 0) {
                mIconView.setImageDrawable(getIconImageForMemo());
            } else {
                mIconView.setImageDrawable(getIconImageForColorAtIndex(highlight.getColorIndex()));
            }
        } else {
            mIconView.setImageDrawable(getIconImageForBookmark());
        }
    }

    /**
     * Builds a 17dp circle in the palette color; colorIndex must be a valid index into the palette
     * array.
     */
    private Drawable getIconImageForColorAtIndex(int colorIndex) {
        int[] colors = PapyrusHighlight.getAvailableColors();

        ShapeDrawable circle = new ShapeDrawable(new OvalShape());
        Drawable icon = circle;

        int w = (int) DisplayUtils.DP2PX(17.0f);
        int h = (int) DisplayUtils.DP2PX(17.0f);
        circle.setIntrinsicHeight(h);
        circle.setIntrinsicWidth(w);
        circle.setBounds(0, 0, w, h);
        circle.getPaint().setColor(colors[colorIndex]);

        // Index 5 gets a different look: the circle turns white and a second circle of the palette
        // color is inset 5dp on each side, giving a white disk with a smaller colored dot.
        if (colorIndex == 5) {
            ShapeDrawable dotImage = new ShapeDrawable(new OvalShape());
            int padding = (int) DisplayUtils.DP2PX(5.0f);
            dotImage.setIntrinsicHeight(h);
            dotImage.setIntrinsicWidth(w);
            dotImage.setBounds(0, 0, w, h);
            dotImage.setPadding(padding, padding, padding, padding);
            dotImage.getPaint().setColor(colors[colorIndex]);
            circle.getPaint().setColor(Color.WHITE);

            Drawable[] layersArr = new Drawable[] {icon, dotImage};
            LayerDrawable layers = new LayerDrawable(layersArr);
            layers.setLayerInset(1, padding, padding, padding, padding);
            icon = layers;
        }
        return icon;
    }

    private Drawable getIconImageForMemo() {
        PapyrusThemeData themeData = PapyrusThemeData.getSharedData();
        // The image is looked up per theme, so the memo and bookmark icons change with setTheme.
        return themeData.getImageNamed("contentsview_icon_memo.png", mTheme, "ContentsView");
    }

    private Drawable getIconImageForBookmark() {
        PapyrusThemeData themeData = PapyrusThemeData.getSharedData();
        return themeData.getImageNamed("contentsview_icon_bookmark.png", mTheme, "ContentsView");
    }

    private String getStringFromPageAtIndex(int pageIndex) {
        // With a cover, index 0 is the cover and index 3 is labeled page 3; without one, index 3
        // is labeled page 4. The literal strings are defaults passed with the resource ids.
        int pageNumber;
        if (mBook.hasCover())
            pageNumber = pageIndex;
        else
            pageNumber = pageIndex + 1;

        String text;
        if (mBook.hasCover() && pageNumber == 0)
            text = BKResources.getLocalizedString(R.string.label_book_cover, "표지");
        else
            text = String.format(BKResources.getLocalizedString(R.string.label_page_number, "%d 페이지"), pageNumber);
        return text;
    }

    private String getStringFromMarkedTime(Date markedTime) {
        DateFormat dateFormatter;
        Date twoDaysEarlier = new Date(markedTime.getTime() - 172800);
        if (markedTime.before(twoDaysEarlier))
            dateFormatter = DateFormat.getDateInstance(DateFormat.MEDIUM);
        else
            dateFormatter = DateFormat.getDateInstance(DateFormat.MEDIUM);
        // Formats with the default locale's medium date style.
        return dateFormatter.format(markedTime);
    }
}
