package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import net.jalsavo.papyrus.basekit.BKButton;
import net.jalsavo.papyrus.basekit.BKLabel;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.GestureRecognizer;
import net.jalsavo.papyrus.basekit.TapGestureRecognizer;
import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;

// 책보기 화면에서 사용할 팝업의 기본 구현체이다.
public class PapyrusBookPopupView extends BKView {

    /**
     * The delegate must be set before the popup can close, because didRequestToClose calls it
     * without a null check.
     */
    public interface Delegate {
        // 사용자가 팝업을 닫기 원하는 경우에 호출된다.
        void popupViewDidRequestToClose(PapyrusBookPopupView sender);
    }

    public PapyrusBookPopupView(Context context) {
        super(context);
    }

    public PapyrusBookPopupView(Context context, Rect frame) {
        super(context, frame);
    }

    public PapyrusBookPopupView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PapyrusBookPopupView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void initAttributes() {
        super.initAttributes();

        // This is the same default theme that PapyrusBookSettings.getTheme returns.
        mTheme = "White";
    }

    @Override
    protected void initSubviews() {
        super.initSubviews();

        mTitleLabel.setText(BKResources.getLocalizedString(R.string.label_show_content, "내용 보기"));
        mTitleLabel.setFont(BKResources.getLocalizedFont("ContentsView", "TitleLabel", null));

        // 제스처 리코그나이저를 초기화한다.
        initTapRecognizer();
    }

    private void initTapRecognizer() {
        // 컨텐츠 밖을 한번 탭하면 팝업을 닫는다.
        TapGestureRecognizer tapRecognizer = new TapGestureRecognizer();
        // The action is given by name, so renaming didTapWithGestureRecognizer or changing its
        // signature is not caught at compile time. Taps are converted to content-view coordinates,
        // so only taps outside the content bounds close the popup.
        tapRecognizer.addTargetWithAction(this, "didTapWithGestureRecognizer");
        tapRecognizer.setNumberOfTapsRequired(1);
        addGestureRecognizer(tapRecognizer);
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public Delegate getDelegate() {
        return mDelegate;
    }

    public void setOwner(PapyrusPageView owner) {
        mOwner = owner;
    }

    public PapyrusPageView getOwner() {
        return mOwner;
    }

    protected void setTitle(String title) {
        mTitleLabel.setText(title);
    }

    protected String getTitle() {
        return mTitleLabel.getText().toString();
    }

    // 팝업의 방향을 설정하고 테마를 다시 적용한다.
    public void setOrientation(PapyrusBook.Orientation orientation) {
        // The theme is reapplied right away. The base applyTheme ignores the orientation, but
        // subclasses may use it.
        mOrientation = orientation;
        applyTheme(mTheme, mOrientation);
    }

    // 테마를 설정하고 다시 적용한다.
    public void setTheme(String theme) {
        mTheme = theme;
        applyTheme(mTheme, mOrientation);
    }

    // 팝업을 활성화한다.
    public void activate() {
        // The hooks fire only when the state changes, so repeated activate or deactivate calls do
        // nothing.
        if (!mActivated) {
            mActivated = true;
            didActivate();
        }
    }

    // 팝업을 비활성화한다.
    public void deactivate() {
        if (mActivated) {
            mActivated = false;
            didDeactivate();
        }
    }

    // 팝업이 활성화되었을 때 호출된다. 필요한 경우 하위 클래스에서 재정의한다.
    protected void didActivate() {
    }

    // 팝업이 비활성화되었을 때 호출된다. 필요한 경우 하위 클래스에서 재정의한다.
    protected void didDeactivate() {
    }

    // 테마에 맞게 전환해야 하는 경우에 호출된다. 필요한 경우 하위 클래스에서 재정의한다.
    protected void applyTheme(String theme, PapyrusBook.Orientation orientation) {
        PapyrusThemeData themeData = PapyrusThemeData.getSharedData();
        // Menu color index 0 is used for the content area and 1 for the title bar.
        mContentView.setBackgroundColor(themeData.getMenuColorForTheme(0, theme));
        mTitleBar.setBackgroundColor(themeData.getMenuColorForTheme(1, theme));
        Drawable themeImage = themeData.getImageNamed("bookview_btn_close.png", theme, "BookView");
        mCloseButton.setImageDrawable(themeImage, 0);
    }

    // 팝업을 닫아야 할 경우에 호출된다.
    protected void didRequestToClose() {
        // 델리게이트에 팝업을 닫도록 요청한다.
        mDelegate.popupViewDidRequestToClose(this);
    }

    // 닫기 버튼이 눌려졌을 때 호출된다.
    public void closeButtonPressed(View sender) {
        didRequestToClose();
    }

    // 탭 제스처 리코그나이저를 통해 팝업 화면의 탭이 처리된 경우에 호출된다.
    public void didTapWithGestureRecognizer(GestureRecognizer gestureRecognizer) {
        // 컨텐츠 뷰 기준의 터치 위치를 구한다.
        Point touchPoint = gestureRecognizer.getLocationInView(mContentView);
        // 터치가 팝업 컨텐츠 범위를 벗어나는 경우, 팝업을 닫아야 한다.
        if (!BKView.getBounds(mContentView).contains(touchPoint)) {
            // 팝업을 닫아야 한다고 알린다.
            didRequestToClose();
        }
    }

    // BKView overridings

    @Override
    public void release() {
        super.release();
    }

    // Fields

    protected String mTheme;
    protected PapyrusBook.Orientation mOrientation;
    private Delegate mDelegate;
    private PapyrusPageView mOwner;
    protected boolean mActivated;

    protected BKView mContentView;
    protected BKView mTitleBar;
    protected BKButton mCloseButton;
    protected BKLabel mTitleLabel;
}
