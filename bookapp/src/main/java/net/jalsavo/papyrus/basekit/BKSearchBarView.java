/*
 * Search bar view that finds its subviews by tag after inflation and reports search and clear
 * actions to an optional delegate. The IME search key triggers search, which passes the current
 * text to the delegate and then drops focus from the field. Clear notifies the delegate first and
 * then empties the field.
 */
package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import net.jalsavo.papyrus.sbml.Rect;

public class BKSearchBarView extends BKView implements TextView.OnEditorActionListener {

    /* binding views */
    protected EditText mKeywordField;
    protected android.widget.ImageView mQueryIcon;
    protected BKButton mClearButton;
    protected View mBlankView;

    private Delegate mDelegate;

    public BKSearchBarView(Context context) {
        super(context);
    }

    public BKSearchBarView(Context context, Rect frame) {
        super(context, frame);
    }

    public BKSearchBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BKSearchBarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onInflateView() {
        super.onInflateView();

        // The inflated layout must contain views with these tags and matching types. If the
        // "keywordField" tag is absent, the field is null and the listener call below throws.
        mKeywordField = (EditText) findViewWithTag("keywordField");
        mClearButton = (BKButton) findViewWithTag("clearButton");
        mQueryIcon = (android.widget.ImageView) findViewWithTag("queryIcon");
        mBlankView = findViewWithTag("blankView");

        // Registers this view for editor actions so that the keyboard's search key reaches
        // onEditorAction.
        mKeywordField.setOnEditorActionListener(this);
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    /**
     * Replacing the field does not move the editor-action listener to the new one.
     */
    public void setKeywordField(EditText keywordField) {
        mKeywordField = keywordField;
    }

    public EditText getKeywordField() {
        return mKeywordField;
    }

    public void setQueryIcon(android.widget.ImageView queryIcon) {
        mQueryIcon = queryIcon;
    }

    public android.widget.ImageView getQueryIcon() {
        return mQueryIcon;
    }

    public void setBlankView(View blankView) {
        mBlankView = blankView;
    }

    public View getBlankView() {
        return mBlankView;
    }

    public void setClearButton(BKButton clearButton) {
        mClearButton = clearButton;
    }

    public BKButton getClearButton() {
        return mClearButton;
    }

    public void setKeyword(String keyword) {
        mKeywordField.setText(keyword);
    }

    public String getKeyword() {
        return mKeywordField.getText().toString();
    }

    @Override
    public boolean becomeFirstResponder() {
        // Focus requests go to the text field when there is one, otherwise to the BKView default.
        return (mKeywordField != null ? BKView.becomeFirstResponder(mKeywordField) : super.becomeFirstResponder());
    }

    @Override
    public boolean resignFirstResponder() {
        return (mKeywordField != null ? BKView.resignFirstResponder(mKeywordField) : super.resignFirstResponder());
    }

    public void search() {
        if (mDelegate != null) {
            // The delegate receives the text before the field resigns focus.
            mDelegate.searchBarDidQueryKeyword(this, mKeywordField.getText().toString());
        }

        if (mKeywordField != null) {
            BKView.resignFirstResponder(mKeywordField);
        }
    }

    public void clear() {
        if (mDelegate != null) {
            // The delegate is notified before the text is cleared, so it can still read the old
            // keyword through getKeyword.
            mDelegate.searchBarDidClearKeyword(this);
        }

        if (mKeywordField != null) {
            mKeywordField.setText(null);
        }
    }

    /* event handlers */
    /* clear button */
    public void clearButtonPressed(View sender) {
        clear();
    }

    /* search (go) button */
    /* OnEditorActionListener method */
    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        boolean ret = false;

        // Only the search action is consumed; returning false for any other action leaves it to
        // the default editor handling.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            search();
            ret = true;
        }

        return ret;
    }

    public interface Delegate {
        void searchBarDidQueryKeyword(BKSearchBarView searchBar, String keyword);

        void searchBarDidClearKeyword(BKSearchBarView searchBar);
    }
}
