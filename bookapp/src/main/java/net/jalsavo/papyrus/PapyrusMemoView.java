/*
 * Shows one highlight's preview text and note in a panel chosen by device type, with delete, share
 * and done buttons that report presses to a delegate. Subviews are found by tag, either in
 * onCreateView for views built in code or in onInflateView for layouts, and onInflateView also
 * wires the buttons. initSubviews sets titles and fonts, while applyTheme sets colors each time
 * the theme or orientation changes. The note is read straight from its text field, so user edits
 * are what getNoteText returns.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import net.jalsavo.papyrus.basekit.BKButton;
import net.jalsavo.papyrus.basekit.BKLabel;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKTextField;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.sbml.Rect;

/**
 * 메모를 표시/삭제/공유할 때 사용하는 메모 뷰
 */
public class PapyrusMemoView extends BKView {

    /**
     * Receives the three button requests. The view's handlers only forward to it and do not close,
     * delete or share anything themselves.
     */
    public interface Delegate {
        void memoViewDidRequestToClose(PapyrusMemoView memoView);
        void memoViewDidRequestToDelete(PapyrusMemoView memoView);
        void memoViewDidRequestToShare(PapyrusMemoView memoView);
    }

    public static PapyrusMemoView loadFromXmlWithHighlight(PapyrusHighlight inHighlight) {
        PapyrusMemoView memoView;
        // Tablets get the tablet layout and every other device the phone layout. Both layouts must
        // produce a PapyrusMemoView or the cast fails.
        if(BaseKit.isTablet()) {
            memoView =(PapyrusMemoView)BaseKit.loadFromXml("memoview_tablet");
        }
        else {
            memoView =(PapyrusMemoView)BaseKit.loadFromXml("memoview_phone");
        }
        // The highlight is set after loading because setHighlight writes into the preview and note
        // fields, which are bound only once the layout is inflated.
        memoView.setHighlight(inHighlight);
        return memoView;
    }

    public PapyrusMemoView(Context context){
        super(context);
    }

    public PapyrusMemoView(Context context, Rect bounds){
        super(context, bounds);
    }

    public PapyrusMemoView(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    public PapyrusMemoView(Context context, AttributeSet attrs, int defStyleId){
        super(context, attrs, defStyleId);
    }

    @Override
    protected void onCreateView(AttributeSet attrs) {
        super.onCreateView(attrs);
        // Without attributes, subviews are looked up by tag among existing children. onInflateView
        // repeats the lookup with type checks.
        if(attrs==null) {
            mContentView = findViewWithTag("contentView");
            mTitleBar = findViewWithTag("titleBar");
            mTitleLabel = findViewWithTag("titleLabel");
            mPreviewView = findViewWithTag("previewView");
            mNoteTextView = findViewWithTag("noteTextView");
            mDeleteButton = findViewWithTag("deleteButton");
            mShareButton = findViewWithTag("shareButton");
            mDoneButton = findViewWithTag("closeButton");
        }
    }

    /** 동적 생성 뷰 초기화 */
    @Override
    protected void onInflateView() {
        super.onInflateView();
        mContentView = findViewWithTag("contentView", BKView.class);
        mTitleBar = findViewWithTag("titleBar", BKView.class);
        mTitleLabel = findViewWithTag("titleLabel", BKLabel.class);

        mPreviewView = findViewWithTag("previewView", BKTextField.class);
        mNoteTextView = findViewWithTag("noteTextView", BKTextField.class);
        mDeleteButton = findViewWithTag("deleteButton", BKButton.class);
        mShareButton = findViewWithTag("shareButton", BKButton.class);
        mDoneButton = findViewWithTag("closeButton", BKButton.class);

        // The action strings must match the public handler method names below, so renaming either
        // side breaks the button.
        mDoneButton.addTargetWithAction(this, "closeButtonPressed");
        mDeleteButton.addTargetWithAction(this, "deleteButtonPressed");
        mShareButton.addTargetWithAction(this, "shareButtonPressed");
    }

    @Override
    protected void initAttributes() {
        super.initAttributes();
    }

    @Override
    protected void initSubviews() {
        // Every field used below must already be bound by tag, or a NullPointerException follows.
        super.initSubviews();

        mTitleLabel.setText(BKResources.getLocalizedString(R.string.label_memo, "메모"));
        mTitleLabel.setFont(BKResources.getLocalizedFont("MemoView", "TitleLabel", null));

        // delete button
        mDeleteButton.setTitle(BKResources.getLocalizedString(R.string.label_delete, "삭제"), 0);
        // All three buttons share the same MenuButton font entry.
        mDeleteButton.setTitleFont(BKResources.getLocalizedFont("MemoView", "MenuButton", null));

        // share button
        mShareButton.setTitle(BKResources.getLocalizedString(R.string.label_share, "공유"), 0);
        mShareButton.setTitleFont(BKResources.getLocalizedFont("MemoView", "MenuButton", null));

        // done button
        mDoneButton.setTitle(BKResources.getLocalizedString(R.string.label_done, "완료"), 0);
        mDoneButton.setTitleFont(BKResources.getLocalizedFont("MemoView", "MenuButton", null));

        // preview text view
        mPreviewView.setFont(BKResources.getLocalizedFont("MemoView", "PreviewText", null));

        // note text view
        mNoteTextView.setFont(BKResources.getLocalizedFont("MemoView", "NoteText", null));
    }

    /** 대리자 */
    protected Delegate mDelegate;

    /** 대리자 설정 */
    public void setDelegate(Delegate delegate) {
        // Must be set before any button is pressed, because the handlers call it without a null
        // check.
        mDelegate = delegate;
    }

    /** 콘텐츠 뷰 */
    protected BKView mContentView;

    /** 콘텐츠 뷰 */
    public View getContentView() {
        return mContentView;
    }

    /** 타이틀 바 */
    protected BKView mTitleBar;

    /** 타이틀 레이블 */
    protected BKLabel mTitleLabel;

    /** 미리보기 뷰 */
    protected BKTextField mPreviewView;

    /** 미리보기 뷰 */
    public TextView getPreviewView() {
        return mPreviewView;
    }

    /** 노트 뷰 */
    protected BKTextField mNoteTextView;

    /** 메모 삭제 버튼 */
    protected BKButton mDeleteButton;

    /** 메모 삭제 버튼 */
    public BKButton getDeleteButton() {
        return mDeleteButton;
    }

    /** 메모 공유 버튼 */
    protected BKButton mShareButton;

    /** 메모 공유 버튼 */
    public BKButton getShareButton() {
        return mShareButton;
    }

    /** 완료 버튼 */
    protected BKButton mDoneButton;

    /** 완료 버튼 */
    public BKButton getDoneButton() {
        return mDoneButton;
    }

    /** 뷰 방향 */
    protected PapyrusBook.Orientation mOrientation;

    /** 뷰 방향 설정 */
    public void setOrientation(PapyrusBook.Orientation orientation) {
        mOrientation = orientation;
        // Re-applies colors using the stored theme, so the theme should be set for the colors to
        // reflect a real theme.
        applyTheme(mTheme, mOrientation);
    }

    /** 테마 */
    protected String mTheme;

    /** 테마 설정 */
    public void setTheme(String theme) {
        mTheme = theme;
        applyTheme(mTheme, mOrientation);
    }

    /** 주석 */
    private PapyrusHighlight mHighlight;

    /** 주석 설정 */
    public void setHighlight(PapyrusHighlight highlight) {
        mHighlight = highlight;
        // A null highlight is stored but leaves the previous preview and note texts in their
        // fields.
        if (mHighlight != null) {
            mPreviewView.setText(mHighlight.getPreviewText());
            mNoteTextView.setText(mHighlight.getNoteText());
        }
    }

    /** 주석 */
    public PapyrusHighlight getHighlight() {
        return mHighlight;
    }

    /** 노트 텍스트 */
    private String mNoteText;

    /** 노트 텍스트 */
    public void setNoteText(String noteText) {
        // Replaces the field text only. getNoteText then returns whatever the field holds,
        // including later typing.
        mNoteTextView.setText(noteText);
    }

    /** 노트 텍스트 */
    public String getNoteText() {
        // Read live from the field, so it reflects any edits since setHighlight or setNoteText.
        return mNoteTextView.getText().toString();
    }

    /** 첫번째 반응자가 되도록 시도 */
    @Override
    public boolean becomeFirstResponder() {
        // Focus requests are forwarded to the note field, so keyboard input goes there.
        return BKView.becomeFirstResponder(mNoteTextView);
    }

    /** 첫번째 반응자에서 해임되도록 시도 */
    @Override
    public boolean resignFirstResponder() {
        return BKView.resignFirstResponder(mNoteTextView);
    }

    /** 테마 적용 */
    protected void applyTheme(String theme, PapyrusBook.Orientation orientation) {
        // The orientation argument is not read; the theme name and the index passed to each color
        // lookup choose the color. The title bar and preview share menu color entry 1.
        PapyrusThemeData theTheme = PapyrusThemeData.getSharedData();

        // title
        mTitleLabel.setTextColor(theTheme.getLabelColorForTheme(0, theme));

        // title bar
        mTitleBar.setBackgroundColor(theTheme.getMenuColorForTheme(1, theme));

        // content view
        mContentView.setBackgroundColor(theTheme.getMenuColorForTheme(0, theme));

        // preview view
        mPreviewView.setTextColor(theTheme.getLabelColorForTheme(1, theme));
        mPreviewView.setBackgroundColor(theTheme.getMenuColorForTheme(1, theme));

        // note view
        mNoteTextView.setTextColor(theTheme.getLabelColorForTheme(1, theme));
        mNoteTextView.setBackgroundColor(theTheme.getMenuColorForTheme(2, theme));

        // buttons
        BKButton[] buttons = new BKButton[] { mDeleteButton, mShareButton, mDoneButton };
        // Each button gets the same pair of title colors, label entry 2 at index 0 and label entry
        // 1 at index 1.
        for(BKButton button : buttons) {
            int labelColor;
            labelColor = theTheme.getLabelColorForTheme(2, theme);
            button.setTitleColor(labelColor, 0);
            labelColor = theTheme.getLabelColorForTheme(1, theme);
            button.setTitleColor(labelColor, 1);
        }
    }

    /** 닫기 버튼이 눌렸습니다. */
    public void closeButtonPressed(View sender) {
        // Like the delete and share handlers, this only reports to the delegate and leaves the
        // action to it.
        mDelegate.memoViewDidRequestToClose(this);
    }

    /** 삭제 버튼이 눌렸습니다. */
    public void deleteButtonPressed(View sender) {
        mDelegate.memoViewDidRequestToDelete(this);
    }

    /** 공유 버튼이 눌렸습니다. */
    public void shareButtonPressed(View sender) {
        mDelegate.memoViewDidRequestToShare(this);
    }

}
