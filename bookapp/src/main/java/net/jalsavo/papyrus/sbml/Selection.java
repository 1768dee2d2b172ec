package net.jalsavo.papyrus.sbml;

/**
 * A text range to show as selected: the range is painted with highlightColor behind, and its
 * text drawn in textColor. Native code reads the fields directly.
 */
public class Selection {
    public long offset = 0;
    public long length = 0;
    public int highlightColor = 0;
    public int textColor = 0;
}
