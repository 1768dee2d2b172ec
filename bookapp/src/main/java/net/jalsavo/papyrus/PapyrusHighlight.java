/*
 * Highlight reading mark with a colour chosen by index from a fixed palette and an optional note
 * text. Equality extends the parent's check to compare the colour index and the note.
 */
package net.jalsavo.papyrus;

import android.graphics.Color;

public class PapyrusHighlight extends PapyrusReadingMark {

    private static int sColors[];

    private int mColorIndex;
    private String mNoteText;

    public static String getMarkType() {
        return "highlight";
    }

    /**
     * The palette is built on first call and reused: five colours at alpha 204 of 255, about 80%
     * opaque, followed by opaque red, giving valid indexes 0 to 5.
     */
    public static int[] getAvailableColors() {
        if (sColors == null) {
            int C90 = Color.argb(204, 255, 219, 76);
            int C80 = Color.argb(204, 190, 221, 91);
            int C70 = Color.argb(204, 168, 203, 241);
            int C60 = Color.argb(204, 236, 171, 202);
            int C50 = Color.argb(204, 197, 164, 212);
            int C40 = Color.RED;
            sColors = new int[]{C90, C80, C70, C60, C50, C40};
        }
        return sColors;
    }

    public PapyrusHighlight() {
        super(PapyrusHighlight.getMarkType());
    }

    /**
     * An index outside 0 to 5 is ignored silently and the previous index is kept. A new highlight
     * starts at index 0.
     */
    public void setColorIndex(int colorIndex) {
        if (mColorIndex != colorIndex) {
            if (colorIndex >= 0 && colorIndex < PapyrusHighlight.getAvailableColors().length)
                mColorIndex = colorIndex;
        }
    }

    public int getColorIndex() {
        return mColorIndex;
    }

    public void setNoteText(String noteText) {
        mNoteText = noteText;
    }

    /**
     * Null is reported as an empty string, so equals treats a missing note and an empty note as
     * the same.
     */
    public String getNoteText() {
        return mNoteText != null ? mNoteText : "";
    }

    public int getColor() {
        return getAvailableColors()[mColorIndex];
    }

    @Override
    public boolean equals(Object obj) {
        if (super.equals(obj)) {
            // The cast relies on super.equals having returned true for obj.
            PapyrusHighlight other = (PapyrusHighlight)obj;
            return (this.mColorIndex == other.getColorIndex() && this.getNoteText().equals(other.getNoteText()));
        }
        return false;
    }

}
