/*
 * Provides the header view for the highlight/memo list. It is loaded from the
 * "marktableview_header" layout, exposes its title label, and recolors its background and title
 * whenever the theme or orientation is set. The static height is measured once from a freshly
 * loaded instance and then cached for later callers.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.util.AttributeSet;

import net.jalsavo.papyrus.basekit.BKLabel;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.sbml.Rect;

/**
 * 하이라이트/메모 목록 뷰 헤더
 */
public class PapyrusMarkTableViewHeader extends BKView {
    /**
     * Cached header height, where zero means not yet measured, so a layout whose measured height
     * is zero is reloaded on every call.
     */
    private static float sHeight;

    public static PapyrusMarkTableViewHeader loadFromXml() {
        return (PapyrusMarkTableViewHeader)BaseKit.loadFromXml("marktableview_header");
    }

    public static float getHeightThatFits() {
        // The first call inflates a throwaway header only to read its bounds, and later calls
        // return the cached value.
        if (sHeight == 0) {
            PapyrusMarkTableViewHeader headerView = PapyrusMarkTableViewHeader.loadFromXml();
            Rect bounds = headerView.getBounds();
            sHeight = bounds.height;
        }
        return sHeight;
    }

    public PapyrusMarkTableViewHeader(Context context) {
        super(context);
    }

    public PapyrusMarkTableViewHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PapyrusMarkTableViewHeader(Context context, AttributeSet attrs, int realStyleId) {
        super(context, attrs, realStyleId);
    }

    /** 뷰 생성 */
    @Override
    protected void onCreateView(AttributeSet attrs) {
        super.onCreateView(attrs);
        // With no attributes the view is built in code, so the title label is created here instead
        // of being found by tag.
        if (attrs == null) {
            mTitleLabel = new BKLabel(getContext());
        }
    }

    /** 동적 생성 뷰 초기화 */
    @Override
    protected void onInflateView() {
        super.onInflateView();
        // Inflated layouts supply the title label through the "titleLabel" tag.
        mTitleLabel = findViewWithTag("titleLabel", BKLabel.class);
    }

    /** 타이틀 레이블 */
    protected BKLabel mTitleLabel;

    /** 타이틀 레이블 */
    public BKLabel getTitleLabel() {
        return mTitleLabel;
    }

    /** 뷰 방향 */
    protected PapyrusBook.Orientation mOrientation;

    /** 뷰 방향 설정 */
    public void setOrientation(PapyrusBook.Orientation orientation) {
        mOrientation = orientation;
        applyTheme(mTheme, mOrientation);
    }

    /** 테마 */
    protected String mTheme;

    /** 테마 설정 */
    public void setTheme(String theme) {
        mTheme = theme;
        applyTheme(mTheme, mOrientation);
    }

    /** 테마 적용 */
    protected void applyTheme(String theme, PapyrusBook.Orientation orientation) {
        // Only the theme name picks colors here and the orientation argument is not read.
        // mTitleLabel must already be bound, so this must not run before the view is created or
        // inflated.
        PapyrusThemeData theTheme = PapyrusThemeData.getSharedData();
        setBackgroundColor(theTheme.getMenuColorForTheme(0, theme));
        mTitleLabel.setTextColor(theTheme.getLabelColorForTheme(1, theme));
    }

}
