/*
 * Draws one filled bar segment whose width is the measured width split evenly by the page count.
 * The segment sits at the slot given by the current page, and it is redrawn whenever the page
 * changes.
 */
package kr.co.obrinex.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

public class PageBar extends View{
	private int totalPage=0;
	private int nowPage=1;
	private int parentWidth=0;
	private int parentHeight=0;
	private Paint barPaint=null;

	public PageBar(Context context) {
		super(context);
	}

	public void setPageCount(int count){
		totalPage=count;
	}
	public void setCurrentPage(int page){
		nowPage=page;
		invalidate();
	}
	
	public int getCurrentPage(){
		return nowPage;
	}
	
	@Override
	public void draw(Canvas canvas) {
		// Nothing is drawn until a page count is set and a measure pass has stored a non-zero
		// size. This also avoids dividing by zero below.
		if(totalPage==0){
			return;
		}
		if(parentWidth==0 ||parentHeight==0){
			return;
		}
		// The position is computed with integer division and nowPage is used as the slot index.
		// For example, with width 310, 3 pages and nowPage 1, the width per page is 103 and the
		// bar covers x 103 to 206.
		int pagingWidth = parentWidth / totalPage;
		int startX = nowPage * pagingWidth;
		int endX = (nowPage+1) * pagingWidth;
		Rect rect = new Rect(startX, 0, endX, parentHeight);
		canvas.drawRect(rect,getBar());
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		parentWidth = MeasureSpec.getSize(widthMeasureSpec);
		parentHeight = MeasureSpec.getSize(heightMeasureSpec);
		
	}

	/**
	 * Creates the paint lazily on the first draw and reuses it afterwards.
	 */
	public Paint getBar(){
		if (barPaint==null) {
			barPaint = new Paint();
			int color = Color.parseColor("#FFA406");// 게이지바 색상
			barPaint.setColor(color);
			barPaint.setAntiAlias(true);
			barPaint.setStyle(Paint.Style.FILL);
		}
		return barPaint;
	}
}
