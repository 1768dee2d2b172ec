/*
 * Draws the highlight marks for one page as a transparent overlay the size of its page view. On
 * each draw it asks the page's book for the highlights on this page index, then for each highlight
 * asks for the text rectangles of its range. It paints every rectangle as three images: a left
 * cap, a middle stretched over the text and a right cap. The images are multiply-tinted with the
 * highlight color and kept in the shared image cache. Exact opaque red selects underline artwork,
 * and vertical text uses rotated images with the caps above and below.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.ImageUtils;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.TextRect;

public class PapyrusHighlightView extends BKView {

	private PapyrusPageView mPageView;
	
	public PapyrusHighlightView(Context context, PapyrusPageView pageView) {
		super(context, pageView.getBounds());
		mPageView = pageView;
	}
	
	@Override
	public void initAttributes() {
		super.initAttributes();
		// Without this the view would skip onDraw, because it only paints through that callback.
		setWillNotDraw(false);
		setAutoresizingMask(BKViewAutoresizingFlexibleSize);
		setBackgroundColor(Color.TRANSPARENT);
	}
	
	public void setTheme(PapyrusPageView.PapyrusPageViewTheme theme) {
		if (theme == PapyrusPageView.PapyrusPageViewTheme.NIGHT) {
			// Night theme dims every highlight to 30% opacity instead of changing the tint.
			setAlpha(0.3f);
		} else {
			setAlpha(1.0f);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mPageView == null) {
			return;
		}
		
		PapyrusBookView containingBookView = mPageView.getContainingBookView();
		if (containingBookView == null) {
			return;
		}

		// Draw highlights.
		ArrayList<PapyrusHighlight> highlights = mPageView.getBook().getHighlightsInPageAtIndex(mPageView.getIndex());
		for (int i = 0; i < highlights.size(); i++) {
			PapyrusHighlight highlight = highlights.get(i);
			ArrayList<TextRect> textRects = mPageView.getBook().queryTextRectsForRange(highlight.getRange(), mPageView.getIndex());
			
			if (textRects == null || textRects.size() == 0) {
				continue;
			}
			
			for (int j = 0; j < textRects.size(); j++) {
				// Select an image index from 0 through 3.
				TextRect textRect = textRects.get(j);
				// Adding page, highlight and rectangle indices varies the artwork between
				// neighbours; for example page 5, highlight 1, rectangle 2 gives (5+1+2) % 4 = 0.
				int imageIndex = (mPageView.getIndex() + i + j) % 4;
				
				// Each save here pairs with the canvas.restore() at the end of drawHighlight, so
				// the two must stay together.
				canvas.save();
				drawHighlight(canvas, highlight, imageIndex, textRect);
			}
		}
	}
	
	private void drawHighlight(Canvas canvas, PapyrusHighlight highlight, int imageIndex, TextRect textRect) {
		int color = highlight.getColor();
		PapyrusImage leftImage = getImageWithIndex(imageIndex, "b", color);
		PapyrusImage centerImage = getImageWithIndex(imageIndex, "m", color);
		PapyrusImage rightImage = getImageWithIndex(imageIndex, "e", color);

		// The left cap sits just outside the text on the left with the text's top and height; for
		// example minX 100 and a cap 12 wide give x = 88.
		Rect leftRect = new Rect(textRect.getMinX()-leftImage.getWidth(), textRect.getMinY(), leftImage.getWidth(), textRect.height);
		// The right cap starts at the text's right edge; maxY minus height gives the same top as
		// the left cap.
		Rect rightRect = new Rect(textRect.getMaxX(), textRect.getMaxY()-textRect.height, rightImage.getWidth(), textRect.height);
		
		if (textRect.isVertical) {
			// Rotate the cap and center images for vertical text.
			if (isUnderlineColor(color) == true) {
				leftImage = leftImage.getRotatedImage(90f);
				centerImage = centerImage.getRotatedImage(90f);
				rightImage = rightImage.getRotatedImage(90f);
			}
			else {
				leftImage = leftImage.getRotatedImage(-90f);
				centerImage = centerImage.getRotatedImage(-90f);
				rightImage = rightImage.getRotatedImage(-90f);				
			}
			// For vertical text the caps go above and below the rectangle, as wide as the text and
			// as tall as the rotated cap images.
			leftRect = new Rect(textRect.getMinX(), textRect.getMinY()-leftImage.getHeight(), textRect.width, leftImage.getHeight());
			rightRect = new Rect(textRect.getMinX(), textRect.getMaxY(), textRect.width, rightImage.getHeight());
		}
		
		ImageDrawInRect(canvas, leftImage, leftRect);
		ImageDrawInRect(canvas, centerImage, textRect);
		ImageDrawInRect(canvas, rightImage, rightRect);
		
		canvas.restore();
	}
	
	private void ImageDrawInRect(Canvas canvas, PapyrusImage image, Rect rect) {
		Drawable drawable = image.getDrawable();
		drawable.setBounds((int)rect.x, (int)rect.y, (int)(rect.x+rect.width), (int)(rect.y+rect.height));
		drawable.draw(canvas);
	}
	
	protected PapyrusImage getImageWithIndex(int index, String suffix, int color) {
		// The key is built from the highlight name before any underline swap, and the color in it
		// keeps every tint as its own cache entry.
		String imageName = String.format("bookview_highlight_%d_%s", index, suffix);
		String imageKey = String.format("%s:%d", imageName, color);
		
		if (isUnderlineColor(color)) {
			imageName = String.format("bookview_underline_%d_%s", index, suffix);
		}
		
		PapyrusImageCache cache = PapyrusImageCache.getSharedCache();
		PapyrusImage image = cache.getImageForKey(imageKey);
		
		if (image == null) {
			// The resource is wrapped at scale 1.0 and tinted once, so later draws with the same
			// color reuse the cached result.
			image = new PapyrusImage(ImageUtils.getResourceImageNamed(imageName), 1.0f);
			if (image != null) {
				image = image.getBlendedImage(color, PorterDuff.Mode.MULTIPLY);
				cache.setImageForKey(imageKey, image);
			}
		}
		
		return image;
	}
	
	/**
	 * Only the exact value ARGB(255, 255, 0, 0) counts, so any other alpha or shade of red draws
	 * as a normal highlight.
	 */
	protected boolean isUnderlineColor(int color) {
		int underlineColor = Color.argb(255, 255, 0, 0);
		return (color == underlineColor) ? true : false;
	}
}
