// Stand-in for AndroidPdfViewer's PDFView (com.github.barteksc.pdfviewer). The library is not served
// by Maven Central and its PDFium engine is Android-only native code. Plain stand-in: an empty view
// where the pages would be drawn; the app only creates and places it.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class PDFView extends RelativeLayout {
    public PDFView(Context context, AttributeSet set) {
        super(context, set);
    }
}
