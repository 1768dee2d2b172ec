package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import net.jalsavo.papyrus.sbml.Rect;

//============================================================================
// application::BKTileViewCell class
//============================================================================

abstract public class BKTileViewCell extends BKView {

    // Instance Variables
    private View mContentView;
    private boolean mEditing;
    private View mSelectedView;
    private boolean mHighlighted;

    //======================================================================
    // Basic methods ( override )
    //======================================================================

    /**		생성자. new로 생성된 객체를 로드하는데 사용된다.
     */
    public BKTileViewCell(Context context) {
        super(context);
    }


    /** Constructor
     * @param   context 콘텍스트
     * @param   frameRect	프레임 렉트
     */
    public BKTileViewCell(Context context, Rect frameRect) {

        super(context, frameRect);
    }


    /**		설계도에 의해 생성할 때 자동으로 호출되는 생성자
     * 		해당 생성자를 사용하려고 하는 클래스는 super를 직접 호출하면서 AttributeSet을 전달해 주어야 한다.
     */
    public BKTileViewCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    /**     설계도에 의해 생성할 때 자동으로 호출되는 생성자
     */
    public BKTileViewCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    //----------------------------------------------------------------------
    // Initializing View
    //----------------------------------------------------------------------

    /**		뷰가 생성된 후, 추가 속성(변수) 등을 초기화 할 때 호출되는 메서드 (오버라이드 해서 사용)
     */
    @Override
    protected void initAttributes() {
        super.initAttributes();

        // Subviews are found by tag after inflation. The tags must match exactly as written here,
        // or the fields stay null.
        mSelectedView = findViewWithTag("selectedView");
        mContentView = findViewWithTag("contentView");
    }


    /**		뷰가 생성된 후, 서브뷰 등을 초기화 할 때 호출되는 메서드 (오버라이드 해서 사용)
     */
    @Override
    protected void initSubviews() {
        super.initSubviews();

        // The selection overlay starts fully transparent and is shown only while highlighted.
        if (mSelectedView != null) mSelectedView.setAlpha(0.0f);
    }

    //======================================================================
    // Managing the Highlighted State
    //======================================================================

    /**		하일라이팅 유무를 설정한다. */
    public void setHighlighted(boolean b)
    {
        mHighlighted = b;
        if (mSelectedView != null)
        {
            // Brought above the content so the overlay covers it, then faded in or out over 60 ms.
            mSelectedView.bringToFront();  // 선택 뷰를 제일 위로 올린다.
            BKAnimator.animateWithDuration(60L, new Runnable() {
                @Override
                public void run() {
                    // Reads mHighlighted when the animation block runs, so the latest state wins.
                    mSelectedView.setAlpha(mHighlighted ? 1.0f : 0.0f);
                }
            });
        }
    }

    /**		하일라이트 유무를 리턴한다. */
    public boolean isHighlighted()
    {
        return mHighlighted;
    }


    public void setEditing(boolean b)
    {
        mEditing = b;
    }

    public boolean isEditing()
    {
        return mEditing;
    }


    public void setContentView(View view)
    {
        mContentView = view;
    }

    public View getContentView()
    {
        return mContentView;
    }


    public void setSelectedView(View view) {
        // view must not be null: the alpha call below would throw.
        if (mSelectedView != null) removeView(mSelectedView);
        mSelectedView = view;
        // A new overlay stays transparent unless the cell is currently highlighted.
        if (!mHighlighted) mSelectedView.setAlpha(0.0f);
        addView(mSelectedView);
    }

    public View getSelectedView() {
        return mSelectedView;
    }


    public void setSelectedColor(int color)
    {
    }

}
