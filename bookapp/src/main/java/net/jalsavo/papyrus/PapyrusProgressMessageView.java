/*
 * Message view with a progress bar and a cancel button that reports presses to a delegate. Built
 * in code, it creates its own progress bar; inflated, it finds the bar tagged "progressBar" and
 * wires the "cancelButton" button to cancelButtonPressed. The size and progress methods pass
 * straight through to that bar.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

import net.jalsavo.papyrus.basekit.BKButton;
import net.jalsavo.papyrus.sbml.Rect;

public class PapyrusProgressMessageView extends PapyrusMessageView {
    protected Delegate mDelegate;
    protected ProgressBar mProgressBar;

    public PapyrusProgressMessageView(Context context) {
        super(context);
    }

    public PapyrusProgressMessageView(Context context, Rect frame) {
        super(context, frame);
    }

    public PapyrusProgressMessageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PapyrusProgressMessageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onCreateView(AttributeSet attrs) {
        super.onCreateView(attrs);
        // With attributes, the bar comes from the inflated layout in onInflateView instead.
        if (attrs == null) {
            setProgressBar(new ProgressBar(getContext()));
        }
    }

    @Override
    protected void onInflateView() {
        super.onInflateView();
        setProgressBar((ProgressBar) findViewWithTag("progressBar", ProgressBar.class));
        // The action is named by string, so it must match the cancelButtonPressed method name.
        BKButton.setClickAction(this, "cancelButton", "cancelButtonPressed");
    }

    @Override
    protected void initAttributes() {
        super.initAttributes();
    }

    @Override
    protected void initSubviews() {
        super.initSubviews();
    }

    // Delegate
    public interface Delegate {
        void messageViewDidPressCancelButton(PapyrusProgressMessageView messageView);
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public Delegate getDelegate() {
        return mDelegate;
    }

    // ProgressBar
    public void setProgressBar(ProgressBar progressBar) {
        mProgressBar = progressBar;
    }

    public ProgressBar getProgressBar() {
        return mProgressBar;
    }

    /**
     * The total size becomes the bar's maximum, and progress is read against it.
     */
    public void setTotalSize(int totalSize) {
        mProgressBar.setMax(totalSize);
    }

    public long getTotalSize() {
        return mProgressBar.getMax();
    }

    public void setProgress(int progress) {
        mProgressBar.setProgress(progress);
    }

    public float getProgress() {
        return mProgressBar.getProgress();
    }

    // UI Events
    public void cancelButtonPressed(View sender) {
        // A delegate must be set before the button can be pressed.
        mDelegate.messageViewDidPressCancelButton(this);
    }
}
