/*
 * Draws one dot bitmap per page in a horizontally centred row, with centres spaced a fixed
 * density-scaled gap apart. The current page is 1-based and is drawn with a different bitmap.
 * onMeasure stores the size that draw relies on, and setCurrentPage triggers a redraw.
 */
package kr.co.obrinex.common.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import eco.app.libropia.v2.R;

public class PagePoint extends View
{
	private Bitmap currBitmap = null;
	private Bitmap readyBitmap = null;
	private int totalPage = 0;
	private int nowPage = 1;
	private int parentWidth = 0;
	private int parentHeight = 0;
	private Paint currentPoint = null;
	private Paint borderPaint = null;
	private Paint normalPoint = null;
	private int pointInterval = 0; // 포인트 간격

	public PagePoint(Context context)
	{
		super(context);

		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();

		display.getMetrics(dm);
		// The gap is 12 density-independent pixels converted to pixels, so a density of 2 gives
		// 24.
		pointInterval = (int) (12 * dm.density);

		Resources resource = context.getResources();

		currBitmap = BitmapFactory.decodeResource(resource, R.drawable.point_show);
		readyBitmap = BitmapFactory.decodeResource(resource, R.drawable.point_hidden);
	}

	public void setPageCount(int count)
	{
		totalPage = count;
	}

	public void setCurrentPage(int page)
	{
		nowPage = page;
		invalidate();
	}

	public int getCurrentPage()
	{
		return nowPage;
	}

	@Override
	public void draw(Canvas canvas)
	{
		// A page value of 0 or an empty count draws nothing.
		if (totalPage == 0 || nowPage == 0)
			return;


		// 페이지 수만큼 점을 가운데 정렬로 그리고, 현재 페이지만 다른 이미지로 표시한다.
		for (int i = 0; i < totalPage; i++)
		{
			// If no measure pass has happened yet, the loop exits before drawing any dot.
			if (parentWidth == 0 || parentHeight == 0)
			{
				break;
			}

			if (nowPage == (i + 1))
			{
				// The row of centres is centred first, and the half bitmap width is then
				// subtracted to get the left edge. For example, with width 200, 3 pages and a gap
				// of 24, the first centre is (200 - 48) / 2 = 76, giving centres at 76, 100 and
				// 124. The top edge is half the height minus half the bitmap width.
				int startX = (parentWidth - ((totalPage - 1) * pointInterval)) / 2 + (pointInterval * i) - currBitmap.getWidth() / 2;
				canvas.drawBitmap(currBitmap, startX, (parentHeight / 2 - currBitmap.getWidth() / 2), null);
			}
			else
			{
				int startX = (parentWidth - ((totalPage - 1) * pointInterval)) / 2 + (pointInterval * i) - readyBitmap.getWidth() / 2;
				canvas.drawBitmap(readyBitmap, startX, (parentHeight / 2 - readyBitmap.getWidth() / 2), null);
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		parentWidth = MeasureSpec.getSize(widthMeasureSpec);
		parentHeight = MeasureSpec.getSize(heightMeasureSpec);

	}

	/**
	 * Builds the fill paint on first call and caches it in a field, so later calls return the same
	 * instance. The two getters below work the same way for their stroke paints.
	 */
	public Paint getCurrentPoint()
	{
		if (currentPoint == null)
		{
			currentPoint = new Paint();

			int red = Integer.parseInt("5A", 16);
			int green = Integer.parseInt("75", 16);
			int blue = Integer.parseInt("A8", 16);

			currentPoint.setARGB(255, red, green, blue);
			currentPoint.setAntiAlias(true);
			currentPoint.setStyle(Paint.Style.FILL);
		}
		return currentPoint;
	}

	/**
	 * Stroke paint one pixel wide, created once and then reused.
	 */
	public Paint getCurrentPointBorder()
	{
		if (borderPaint == null)
		{
			borderPaint = new Paint();

			int red = Integer.parseInt("26", 16);
			int green = Integer.parseInt("53", 16);
			int blue = Integer.parseInt("8F", 16);

			borderPaint.setARGB(255, red, green, blue);
			borderPaint.setAntiAlias(true);
			borderPaint.setStyle(Paint.Style.STROKE);
			borderPaint.setStrokeWidth(1);
		}
		return borderPaint;
	}

	/**
	 * Cached one-pixel stroke paint, kept in the normalPoint field.
	 */
	public Paint getNormalPointBorder()
	{
		if (normalPoint == null)
		{
			normalPoint = new Paint();

			int red = Integer.parseInt("7C", 16);
			int green = Integer.parseInt("89", 16);
			int blue = Integer.parseInt("94", 16);

			normalPoint.setARGB(255, red, green, blue);
			normalPoint.setAntiAlias(true);
			normalPoint.setStyle(Paint.Style.STROKE);
			normalPoint.setStrokeWidth(1);
		}
		return normalPoint;
	}

}
