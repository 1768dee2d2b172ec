/*
 * Thin subclass of PapyrusMarkTableViewHeader; each of its constructors forwards the arguments
 * unchanged to the superclass.
 */
package net.jalsavo.bookapp.bookview;

import android.content.Context;
import android.util.AttributeSet;

import net.jalsavo.papyrus.PapyrusMarkTableViewHeader;

public class MarkTableViewHeader extends PapyrusMarkTableViewHeader {

    public MarkTableViewHeader(final Context context) {
        super(context);
    }

    /**
     * This is the constructor used when the header is inflated from XML.
     */
    public MarkTableViewHeader(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public MarkTableViewHeader(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
