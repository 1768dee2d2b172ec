/*
 * Shows the SBML contents of a named file inside a scroll view that this view also acts as
 * delegate for. setObject loads the file named by the filename property using the delegate's
 * environment, then applies the bounces property. Scroll settings, loading and release are all
 * forwarded to the scroll view.
 */
package net.jalsavo.papyrus;

import android.content.Context;

import java.util.HashMap;

import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusSbmlFileView extends PapyrusSbmlObjectView {
    protected PapyrusSbmlScrollView mSbmlView;

    /**
     * Always 0 by 0, whatever the file contains.
     */
    public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect bounds) {
        return new Size(0, 0);
    }

    public PapyrusSbmlFileView(Context context, Rect frame) {
        super(context, frame);
    }

    protected void initSubviews() {
        super.initSubviews();

        mSbmlView = new PapyrusSbmlScrollView(getContext(), getBounds());
        // With no autoresizing, the scroll view keeps the bounds it had when it was created.
        mSbmlView.setAutoresizingMask(BKViewAutoresizingNone);
        mSbmlView.setDelegate(this);
        addView(mSbmlView);
    }

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.setObject(object, helper);

        // Load contents of the named file.

        String filename = valueForProperty("filename", null);
        // The delegate must already be set here, because the environment is requested even when no
        // filename is given. Template variables are passed as null.
        HashMap<String, String> environment = getDelegate().getEnvironmentForObjectView(this);
        if (filename != null) {
            loadContentsOffFileNamed(filename, environment, null);
        }

        // Bounces defaults to true when the property is absent.
        setBounces(boolValueForProperty("bounces", true));
    }

    public void setBounces(boolean bounces) {
        mSbmlView.setBounces(bounces);
    }

    public boolean bounces() {
        return mSbmlView.bounces();
    }

    public void setScrollEnabled(boolean scrollEnabled) {
        mSbmlView.setScrollEnabled(scrollEnabled);
    }

    public boolean isScrollEnabled() {
        return mSbmlView.isScrollEnabled();
    }

    public boolean loadContentsOffFileNamed(String filename, HashMap<String, String> environment, HashMap<String, String> templateVariables) {
        return mSbmlView.loadContentsOfFileNamed(filename, environment, templateVariables);
    }

    @Override
    public void release() {
        super.release();
        mSbmlView.release();
    }
}
