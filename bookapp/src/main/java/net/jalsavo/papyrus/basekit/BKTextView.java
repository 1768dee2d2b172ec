package net.jalsavo.papyrus.basekit;

import android.util.TypedValue;
import android.widget.TextView;

import net.jalsavo.papyrus.PapyrusFont;

//============================================================================
// basekit::BKTextView class
//============================================================================

public class BKTextView {

    //======================================================================
    // Configuring Font Type Characteristics
    //======================================================================

    public static void setFont(TextView textView, PapyrusFont font) {
        if( font != null ) {
            textView.setTypeface(font.getTypeface());
            // The font size is truncated to int and applied as dp: 13.6 becomes 13.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (int)font.size());
        }
    }


    public static PapyrusFont getFont(TextView textView) {
        // Always returns null; the font set above is not kept.
        return null;
    }

}
