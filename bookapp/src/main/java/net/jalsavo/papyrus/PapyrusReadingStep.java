/*
 * Holds one reading step: an identifier, a source, a range given by location and length, and a
 * current position from which progress is derived.
 */
package net.jalsavo.papyrus;

import net.jalsavo.papyrus.basekit.Range;

public class PapyrusReadingStep {
    private String mIdentifier;
    private long mLocation;
    private long mLength;
    private long mPosition;
    private String mSource;

    public PapyrusReadingStep(String identifier) {
        mIdentifier = identifier;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public void setLocation(long location) {
        mLocation = location;
    }

    public long getLocation() {
        return mLocation;
    }

    public void setLength(long length) {
        mLength = length;
    }

    public long getLength() {
        return mLength;
    }

    public void setPosition(long position) {
        mPosition = position;
    }

    public long getPosition() {
        return mPosition;
    }

    public void setSource(String source) {
        mSource = source;
    }

    public String getSource() {
        return mSource;
    }

    public Range getRange() {
        return new Range(mLocation, mLength);
    }

    /**
     * Progress is measured from the start of the range: location 100 and position 130 give 30. It
     * is negative when the position lies before the location.
     */
    public long getProgress() {
        return mPosition - mLocation;
    }

    /**
     * Builds a Range from the location and length and delegates the test to it.
     */
    public boolean containsLocation(long location) {
        Range range = new Range(mLocation, mLength);
        return range.containsLocation(location);
    }
}
