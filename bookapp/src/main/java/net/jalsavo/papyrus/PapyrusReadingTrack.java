/*
 * Presents an SBML section as a reading track. Its length is the section volume minus one, so a
 * volume of 50 gives 49.
 */
package net.jalsavo.papyrus;

import net.jalsavo.papyrus.sbml.Section;

public class PapyrusReadingTrack {
    private Section mSection;

    public PapyrusReadingTrack(Section section) {
        mSection = section;
    }

    public String getIdentifier() {
        return mSection.getProperty("reading-track");
    }

    public long getLocation() {
        return mSection.getOffset();
    }

    public long getLength() {
        return mSection.getVolume() - 1;
    }
}
