/*
 * A transparent view that draws nothing itself and hands each onDraw call to a pluggable Renderer,
 * passing it the canvas and the stored image rect. Both setters call invalidate, so changing the
 * renderer or the rect schedules a redraw. The view is set not to take user interaction.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;

import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.sbml.Rect;

public class PapyrusSbmlImageView extends BKView {
    public interface Renderer {
        void sbmlImageViewDidRequestToDrawRect(PapyrusSbmlImageView view, Canvas canvas, net.jalsavo.papyrus.sbml.Rect r);
    }

    private Renderer mRenderer;
    private Rect mImageRect;

    public PapyrusSbmlImageView(Context context, Rect frame) {
        super(context, frame);
    }

    @Override
    protected void initAttributes() {
        super.initAttributes();
        // Android skips onDraw for views marked as not drawing, so without this the renderer would
        // never be called.
        setWillNotDraw(false);
        setBackgroundColor(Color.TRANSPARENT);
        setUserInteractionEnabled(false);
    }

    public void setRenderer(Renderer renderer) {
        mRenderer = renderer;
        invalidate();
    }

    public void setImageRect(net.jalsavo.papyrus.sbml.Rect rect) {
        mImageRect = rect;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mRenderer != null) {
            mRenderer.sbmlImageViewDidRequestToDrawRect(this, canvas, mImageRect);
        }
    }
}
