/*
 * Displays one search hit in a table: a short text preview around the hit, the title of the page
 * it falls on, and that page's number or a cover label. A cell is either inflated from one of two
 * XML layouts, chosen by whether the device is a tablet, with subviews bound by tag, or built in
 * code with blank labels. Theme colours are reapplied whenever the theme or orientation changes.
 * setBook must be called before setLocation, because all three texts are looked up in the book.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import net.jalsavo.papyrus.basekit.BKLabel;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKTableViewCell;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.Range;
import net.jalsavo.papyrus.sbml.Rect;

@SuppressWarnings("ViewConstructor")
public class PapyrusSearchResultTableViewCell extends BKTableViewCell {
	
	// components
	protected BKView mBackgroundView;
	protected BKLabel mPreviewLabel;
	protected BKLabel mTitleLabel;
	protected BKLabel mPositionLabel;
	
	// properties
	protected PapyrusBook mBook;
	protected PapyrusBook.Orientation mOrientation;
	protected String mTheme;
	protected int mLocation;
	
	// for heightFromXml
	static float sHeight;
	
	public static PapyrusSearchResultTableViewCell loadFromXml() {
		View nibView;
		if( BaseKit.isTablet() ) {
			nibView = BaseKit.loadFromXml("searchresulttableview_cell_tablet");
		}
		else {
			nibView = BaseKit.loadFromXml("searchresulttableview_cell_phone");
		}
		return (PapyrusSearchResultTableViewCell)nibView;
	}

	public static float heightFromXml() {
		// A value of 0 means not yet measured: the first call inflates a throwaway cell and caches
		// its bounds height for all later calls. If the layout itself is 0 high, every call
		// inflates again.
		if( sHeight==0 ) {
			PapyrusSearchResultTableViewCell cell = loadFromXml();
			sHeight = cell.getBounds().height;
		}
		return sHeight;
	}

	public PapyrusSearchResultTableViewCell(Context context) {
		super(context);
	}

	public PapyrusSearchResultTableViewCell(Context context, Rect frame) {
		super(context, frame);
	}

	public PapyrusSearchResultTableViewCell(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PapyrusSearchResultTableViewCell(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onCreateView(AttributeSet attrs) {
		super.onCreateView(attrs);
		// Without attributes the cell is being built in code, so blank subviews are created here;
		// otherwise they come from the tag lookups in onInflateView.
		if( attrs==null ) {
			mBackgroundView = new BKView(getContext());
			mPreviewLabel   = new BKLabel(getContext());
			mTitleLabel     = new BKLabel(getContext());
			mPositionLabel  = new BKLabel(getContext());
		}
	}

	@Override
	protected void onInflateView() {
		super.onInflateView();
		mBackgroundView = (BKView)findViewWithTag("backgroundView", BKView.class);
		mPreviewLabel   = (BKLabel)findViewWithTag("previewLabel", BKLabel.class);
		mTitleLabel     = (BKLabel)findViewWithTag("titleLabel", BKLabel.class);
		mPositionLabel  = (BKLabel)findViewWithTag("positionLabel", BKLabel.class);
	}

	@Override
	protected void initAttributes() {
		super.initAttributes();
		setBackgroundColor(Color.TRANSPARENT);
	}

	@Override
	protected void initSubviews() {
		super.initSubviews();
		// Each label's font is looked up under its own key in the SearchResultTableViewCell group,
		// with the label's current font passed along.
		mPreviewLabel.setFont(BKResources.getLocalizedFont("SearchResultTableViewCell", "PreviewLabel", mPreviewLabel.getFont()));
		mTitleLabel.setFont(BKResources.getLocalizedFont("SearchResultTableViewCell", "TitleLabel", mTitleLabel.getFont()));
		mPositionLabel.setFont(BKResources.getLocalizedFont("SearchResultTableViewCell", "PositionLabel", mPositionLabel.getFont()));
	}
	
	// Properties
	
	public void setBook(PapyrusBook book) {
		mBook = book;
	}
	
	public void setOrientation(PapyrusBook.Orientation orientation) {
		mOrientation = orientation;
		// Uses whatever theme is stored, which is still unset if setTheme has not been called yet.
		applyTheme(mTheme, mOrientation);
	}
	
	public void setTheme(String theme) {
		mTheme = theme;
		applyTheme(mTheme, mOrientation);
	}
	
	public void setLocation(int location) {
		mLocation = location;
		int pageIndex = mBook.getPageIndexForLocation(mLocation);
		// The preview starts 8 characters before the hit, clamped at 0, and spans 40 characters:
		// location 100 gives 92 to 131, and location 5 gives 0 to 39. Line breaks become spaces so
		// the preview reads as one line.
		int start = mLocation > 8 ? mLocation - 8 : 0;
		int len = 40;
		String previewText = mBook.getTextInRange(new Range(start, len));
		mPreviewLabel.setText(previewText.replace("\n", " "));
		mTitleLabel.setText(mBook.getTitleForPageAtIndex(pageIndex));
		mPositionLabel.setText(getPositionTextForPageAtIndex(pageIndex));
	}
	
	// Private
	
	protected void applyTheme(String theme, PapyrusBook.Orientation orientation) {
		PapyrusThemeData themeData = PapyrusThemeData.getSharedData();
		// All colours come from the shared theme data; title and position use the same label
		// colour index, while the preview uses a different one.
		mBackgroundView.setBackgroundColor(themeData.getMenuColorForTheme(2, theme));
		mPreviewLabel.setTextColor(themeData.getLabelColorForTheme(0, theme));
		mTitleLabel.setTextColor(themeData.getLabelColorForTheme(1, theme));
		mPositionLabel.setTextColor(themeData.getLabelColorForTheme(1, theme));
	}

	protected String getPositionTextForPageAtIndex(int pageIndex) {
		// Only indices above 0 are formatted into the localized page-number string, with the
		// inline text passed as default. Index 0 or a negative index shows the cover label
		// instead.
		return pageIndex>0 ? String.format(BaseKit.getLocalizedString(R.string.label_page_number, "%d 페이지"), pageIndex) : BaseKit.getLocalizedString(R.string.label_book_cover, "표지");
	}
	
}
