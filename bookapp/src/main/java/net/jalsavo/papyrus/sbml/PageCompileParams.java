package net.jalsavo.papyrus.sbml;

/**
 * What Compiler.compilePage needs: the files (or markup texts) to compile, the screen and the
 * root properties. The whole content goes on one page of the screen's width.
 */
public class PageCompileParams {
    public String[] fileNames;
    public ScreenSpec screenSpec;
    public PropMap props = new PropMap();

    public PageCompileParams(String[] fileNames, ScreenSpec screenSpec) {
        this.fileNames = fileNames;
        this.screenSpec = screenSpec;
    }
}
