/*
 * Read-only view of an audio track stored as properties on a document section. Each getter reads
 * one named property from the wrapped Section on every call. Begin and end times are parsed into
 * time intervals and are 0 when the property is absent.
 */
package net.jalsavo.papyrus;

import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.sbml.Section;

public class PapyrusAudioTrack {

    private Section mSection;

    public PapyrusAudioTrack(Section section) {
        mSection = section;
    }

    public String getIdentifier() {
        return mSection.getProperty("audio-track");
    }

    public String getSection() {
        return mSection.getProperty("id");
    }

    public String getTitle() {
        return mSection.getProperty("title");
    }

    public String getArtist() {
        return mSection.getProperty("artist");
    }

    public String getFilename() {
        return mSection.getProperty("filename");
    }

    public long getBeginTime() {
        String value = mSection.getProperty("begin-time");
        return value != null ? BKString.toTimeInterval(value) : 0L;
    }

    public long getEndTime() {
        String value = mSection.getProperty("end-time");
        return value != null ? BKString.toTimeInterval(value) : 0L;
    }

    public String getPreviewText() {
        // The preview is 100 units of the document's text, starting at the section's offset.
        return mSection.getDocument().getText(mSection.getOffset(), 100L);
    }
}
