package net.jalsavo.papyrus.sbml;

/**
 * Box that spans the part of one section that lies on a page.
 */
public class SectionBox extends Box {

    protected SectionBox(long pNativeBox) {
        super(pNativeBox);
    }
}
