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
            // The font size is applied as dp with its fractional part kept: 13.6 stays 13.6.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, font.size());
        }
    }


    public static PapyrusFont getFont(TextView textView) {
        // Always returns null; the font set above is not kept.
        return null;
    }

}
