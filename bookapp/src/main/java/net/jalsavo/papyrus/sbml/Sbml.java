package net.jalsavo.papyrus.sbml;

/**
 * Facts about the sbml engine as a whole.
 */
public class Sbml {

    private static final String SBML_VERSION = "2.0";

    /**
     * The markup version this engine reads. Sent to the servers and used as the version of pages
     * that are not part of a book; it must parse as a float.
     */
    public static String getSbmlVersion() {
        return SBML_VERSION;
    }
}
