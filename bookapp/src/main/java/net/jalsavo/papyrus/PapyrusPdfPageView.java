/*
 * Shows one page of a PDF in an inner page view that fills this object view, and reacts to single
 * taps. When an object is assigned, its properties choose a URL and a page number, which go to the
 * inner view to load. The URL and page getters read back from that inner view. setObject and
 * setUrl both rely on initSubviews having created the inner view first.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.net.Uri;

import net.jalsavo.papyrus.basekit.BKPdfPageView;
import net.jalsavo.papyrus.basekit.TapGestureRecognizer;
import net.jalsavo.papyrus.basekit.URLUtils;
import net.jalsavo.papyrus.sbml.Rect;

public class PapyrusPdfPageView extends PapyrusObjectView {

    protected BKPdfPageView mPageView;
    protected String mFilename;

    public PapyrusPdfPageView(Context context, Rect frame) {
        super(context, frame);
    }

    protected void initAttributes() {
        super.initAttributes();
        initTapRecognizer();
    }

    protected void initSubviews() {
        super.initSubviews();

        // The inner view starts at this view's bounds, and the flexible mask keeps it matching
        // them when this view resizes.
        mPageView = new BKPdfPageView(getContext(), getBounds());
        // flexible width | flexible height
        mPageView.setAutoresizingMask(BKViewAutoresizingFlexibleSize);
        addView(mPageView);
    }

    private void initTapRecognizer() {
        TapGestureRecognizer tapRecognizer = new TapGestureRecognizer();
        tapRecognizer.addTargetWithAction(this, "didTapWithGestureRecognizer");
        tapRecognizer.setDelegate(this);
        // A single tap is enough to fire the handler.
        tapRecognizer.setNumberOfTapsRequired(1);
        addGestureRecognizer(tapRecognizer);
    }

    /**
     * An explicit "url" property takes precedence. Otherwise "filename" is resolved through the
     * book's loader when there is one, else as a plain file path. The page defaults to 1, and
     * nothing loads when no URL results.
     */
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.setObject(object, helper);

        Uri url = this.URLForProperty("url");
        int page = this.intValueForProperty("page", 1);

        if (url == null) {
            PapyrusResourceLoader resourceLoader = getDelegate().getResourceLoaderForObjectView(this);
            String filePath = filePathForProperty("filename");
            // Only a book resource loader can map the path into the book. Any other loader,
            // including null, falls back to a file URL built straight from the path.
            if (resourceLoader instanceof PapyrusBookResourceLoader) {
                url = ((PapyrusBookResourceLoader)resourceLoader).getURLForFileAtPath(filePath);
            } else {
                url = URLUtils.getFileURLWithPath(filePath);
            }
        }

        if (url != null) {
            mPageView.loadWithURL(url, page);
        }
    }

    /**
     * This bypasses the object's properties, so the page is passed through as given, with no
     * default of 1.
     */
    public void setUrl(Uri url, int page) {
        mPageView.loadWithURL(url,page);
    }

    public Uri getUrl() {
        return mPageView.getUrl();
    }

    public int getPage() {
        return mPageView.getPage();
    }

    public void setBounces(boolean bounces) {
        mPageView.setBounces(bounces);
    }

    public boolean bounces() {
        return mPageView.bounces();
    }

    @Override
    public void release() {
        super.release();
    }
}
