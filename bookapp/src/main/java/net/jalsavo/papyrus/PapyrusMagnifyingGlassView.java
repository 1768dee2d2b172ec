/*
 * A loupe that floats over a book page. The constructor draws the book's content view once into a
 * bitmap, and an inner MirrorView paints that bitmap enlarged through a shader. Each
 * updateWithViewPoint call sets the shape and power, places the loupe next to the touch point
 * within the parent's frame, and recentres the mirror on the view point. Because the bitmap is
 * captured only at construction, the loupe shows the content as it was at that moment.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BitmapUtils;
import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;

public class PapyrusMagnifyingGlassView extends BKView {
	protected PapyrusBookView mBookView;
	private MirrorView mMirrorView;
	private ImageView mBezelView;

    public static enum PapyrusMagnifyingGlassShape {
        HORIZONTAL_RECT,
        VERTICAL_RECT,
    };

	private PapyrusMagnifyingGlassShape mGlassShape;
	private int mCircleImageResID;
	private int mHRectImageResID;
	private int mVRectImageResID;
	private RectF mCirclePadding;
	private RectF mHRectPadding;
	private RectF mVRectPadding;
	private float mVercialRectOffset;

	public PapyrusMagnifyingGlassView(Context context, PapyrusBookView bookView) {
		super(context);
		mBookView = bookView;
		mMirrorView = new MirrorView(getContext(), mBookView);
		addView(mMirrorView);
		mBezelView = new ImageView(getContext());
		addView(mBezelView);
		// The alpha starts at 1 so that changeAlpha's equality check has a known starting value.
		mAlpha = 1;
        View contentView = mBookView.getContentView();
		mCapturedBitmap = BitmapUtils.createBitmap(contentView, Bitmap.Config.ARGB_8888);
		mCapturedCanvas = new Canvas(mCapturedBitmap);
		contentView.draw(mCapturedCanvas);
		mMirrorView.setBitmap(mCapturedBitmap);
	}

	private float mAlpha;
	public float getAlphaValue() {
		return mAlpha;
	}
	
	/**
	 * A zero-length AlphaAnimation that keeps its end state applies the alpha at once. Repeating
	 * the current value starts no animation.
	 */
	public void changeAlpha(float alpha) {
		if (mAlpha != alpha) {
			mAlpha = alpha;
			AlphaAnimation animation = new AlphaAnimation(alpha, alpha);
			animation.setDuration(0);
			animation.setFillAfter(true);
			startAnimation(animation);
		}
	}
	
	/**
	 * Finds the bezel drawables by resource name, and turns the padding and offset values from
	 * density-independent units into pixels. At density 2, for example, the circle padding becomes
	 * 6, 4, 6, 18.
	 */
	private void init(Context context) {
		Resources res = getResources();
		mCircleImageResID = res.getIdentifier("magnifying_glass_circle","drawable", getContext().getPackageName());
		mHRectImageResID = res.getIdentifier("magnifying_glass_rect_h","drawable", getContext().getPackageName());
		mVRectImageResID = res.getIdentifier("magnifying_glass_rect_v","drawable", getContext().getPackageName());
		float padding, density = res.getDisplayMetrics().density;
		padding = 3.0f*density; mCirclePadding = new RectF(padding,2*density,padding,9*density);
		padding = 3.0f*density; mHRectPadding = new RectF(padding,1*density,padding,16*density);
		padding = 1.0f*density; mVRectPadding = new RectF(padding,3*density,16*density,3*density);
		mVercialRectOffset = 10.0f*density;
	}
		
	private Canvas mCapturedCanvas;
	private Bitmap mCapturedBitmap;
	/**
	 * The loupe starts centred above the touch point. Horizontal shape: it is pulled back inside
	 * the parent's width, raised 20 more and kept at y 0 or below. Any other shape: it moves one
	 * width to the left and half a height down. For example, with bounds 100 by 80 and a touch at
	 * (50, 200), the start is (0, 120). Horizontal gives (0, 100). Other shapes give x = -100,
	 * clamped to 0, and y = 160.
	 */
	private void delayedUpdateWithViewPoint(Point viewPoint, Point touchPoint) {
		Rect frame = new Rect(touchPoint.x-getBounds().width/2, touchPoint.y-getBounds().height, getBounds().width, getBounds().height);
		if (mGlassShape == PapyrusMagnifyingGlassShape.HORIZONTAL_RECT) {
			if (frame.x < 0) {
				frame.x = 0;
			}
			else if (frame.getMaxX() > BKView.getFrame((View)getParent()).getMaxX()) {
				frame.x -= frame.getMaxX() - BKView.getFrame((View)getParent()).getMaxX();
			}
			frame.y -= 20;
			if (frame.y < 0) {
				frame.y = 0;
			}
		}
		else {
			frame.x -= getBounds().width;
			if (frame.x < 0) {
				frame.x = 0;
			}
			else if (frame.getMaxX() > BKView.getFrame((View)getParent()).getMaxX()) {
				frame.x -= frame.getMaxX() - BKView.getFrame((View)getParent()).getMaxX();
			}
			frame.y += getBounds().height/2;
			if (frame.y < 0) {
				frame.y = 0;
			}
		}
		setFrame(frame);
		
		mMirrorView.updateWithMirrorPoint(viewPoint);
	}
		
	public void updateWithViewPoint(Point viewPoint, Point touchPoint, float magnifyingPower, PapyrusMagnifyingGlassShape glassShape) {
		if (mGlassShape != glassShape) {
			mGlassShape = glassShape;
		}
		
		// A power of 0 or less keeps the previous power, which starts at 1.2.
		if (magnifyingPower > 0) {
			mMirrorView.setMagnifyingPower(magnifyingPower);
		}
		
		delayedUpdateWithViewPoint(viewPoint, touchPoint);
	}
	
	private class MirrorView extends View {
		private float mRadius;
		protected PapyrusBookView mBookView;
		protected Point mMirrorPoint;
		protected float mMagnifyingPower;
		private Matrix mMatrix;
		private Paint mPaint;
		
		public MirrorView(Context context, PapyrusBookView bookView) {
			super(context);
			setWillNotDraw(false);
			setBackgroundColor(Color.WHITE);
			mBookView = bookView;
			mMagnifyingPower = 1.2f;
			mMatrix = new Matrix();
			mPaint = new Paint();
		}

		public void updateWithMirrorPoint(Point mirrorPoint) {
			mMirrorPoint = mirrorPoint;
			invalidate();
		}
		
		@Override
		protected void onDraw(Canvas canvas) {
			// Nothing is drawn until a mirror point and a bitmap shader exist, so the white
			// background shows until then.
			if (mMirrorPoint != null && mPaint.getShader() != null) {
				// Scale around the mirror point so that it lands at the center of the glass
				Point point = getBounds().getCenter();
				float sx = mMagnifyingPower, sy = mMagnifyingPower;
				// The matrix sends a point p to p*s plus (center minus m*s), which puts the mirror
				// point m at the centre. For example, with power 2, mirror point (100, 50) and
				// centre (40, 40), the translation is (-160, -60), and (100, 50) maps to (40, 40).
				float tx = point.x - mMirrorPoint.x*sx, ty = point.y - mMirrorPoint.y*sy;
				mMatrix.reset(); mMatrix.postScale(sx, sy); mMatrix.postTranslate(tx, ty);
				mPaint.getShader().setLocalMatrix(mMatrix);
				canvas.save();
				canvas.drawRect(0, 0, getWidth(), getHeight(), mPaint);
				canvas.restore();
			}
		}
		
		public void setRadius(float radius) {
			mRadius = radius;
		}
		
		public void setFrame(RectF frame) {
		}
		
		public void setMagnifyingPower(float magnifyingPower) {
			mMagnifyingPower = magnifyingPower;
		}
		
		public void setBitmap(Bitmap bitmap) {
			// CLAMP repeats the bitmap's edge pixels past its borders, so magnifying near a page
			// edge shows stretched edges instead of empty space.
			Shader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
			mPaint.setShader(shader);
		}
	}
}
