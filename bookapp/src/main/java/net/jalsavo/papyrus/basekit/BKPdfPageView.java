/*
 * Hosts a PDFView from the AndroidPdfViewer library that fills this view's bounds and resizes with
 * it. It also stores a document URI and page number through loadWithURL, which can be read back
 * with getUrl and getPage. Bouncing is never reported: bounces always returns false, whatever was
 * passed to setBounces.
 */
package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;

import com.github.barteksc.pdfviewer.PDFView;

import net.jalsavo.papyrus.sbml.Rect;

/**
 * PDF 문서의 페이지를 표시하기 위해 쓰이는 BKView 그룹 클래스.
 */
public class BKPdfPageView extends BKView {

    //------------------------------------------------------------------------------
    // ### 비공개 멤버 변수
    //------------------------------------------------------------------------------
    private Uri mUrl;
    /**
     * Page number stored alongside the URI by loadWithURL.
     */
    private int mPage;

    private PDFView mPdfView;

    //------------------------------------------------------------------------------
    // ### 생성자(멤버 변수 초기화)
    //------------------------------------------------------------------------------
    public BKPdfPageView(Context context) {
        super(context);
    }

    public BKPdfPageView(Context context, Rect frame) {
        super(context, frame);
    }

    public BKPdfPageView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    //------------------------------------------------------------------------------
    // ### BKView 관련(초기화 및 레이아웃 코드)
    //------------------------------------------------------------------------------
    @Override
    protected void onCreateView(AttributeSet attributeSet) {
        // XML attributes given to this view are passed on to the PDF view.
        mPdfView = new PDFView(getContext(), attributeSet);
        setFrame(mPdfView, getBounds());
        // Flexible size keeps the PDF view matching this view's bounds as they change.
        setAutoresizingMask(mPdfView, BKViewAutoresizingFlexibleSize);
        mPdfView.setBackgroundColor(Color.TRANSPARENT);
        addView(mPdfView);
    }

    //------------------------------------------------------------------------------
    // ### 공개(public) 메소드
    //------------------------------------------------------------------------------
    public void setBounces(boolean bounces) {
    }

    public boolean bounces() {
        return false;
    }

    public void loadWithURL(Uri url, int page) {
        mUrl = url;
        // Only stores the values; no PDF is loaded here.
        mPage = page;
    }

    public Uri getUrl() {
        return mUrl;
    }

    public int getPage() {
        return mPage;
    }

}
