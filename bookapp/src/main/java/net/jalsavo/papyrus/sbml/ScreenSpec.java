package net.jalsavo.papyrus.sbml;

/**
 * The screen a book or page is compiled for, in pixels. density is in dpi and dpFactor is the
 * pixel count of 1 dp.
 */
public class ScreenSpec {
    public float width = 0;
    public float height = 0;
    public float density = 160;
    public float scale = 1;
    public float dpFactor = 1;
    public float statusBarHeight = 0;
    public float edgeBottom = 0;
}
